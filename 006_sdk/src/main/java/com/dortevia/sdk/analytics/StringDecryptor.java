/*
 * Turns an encoded string into plain text by XOR-ing each char with a key stream made by an
 * AES-128 block cipher in output feedback mode. initTables builds the S-box, four combined round
 * tables and the expanded round keys on the first decrypt, and caches them together with a fixed
 * starting block. decrypt encrypts that block again every eight chars and spends its four 32-bit
 * words, two 16-bit halves each, on the next eight chars. XOR is its own inverse, so the same
 * routine also encodes.
 */
package com.dortevia.sdk.analytics;

public class StringDecryptor {
    /**
     * Slots by index: the S-box (0), the four round tables (1 to 4), the round keys (5) and the
     * starting block (6); decrypt casts each slot back by that index.
     */
    private static Object[] tables;

    /**
     * Java takes shift distances modulo 32, so value << -distance equals value << (32 - distance),
     * and OR-ing the two halves gives a rotation.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Passes each of the four bytes of the word through the S-box in place; the top byte needs no
     * mask because shifting it into the top position drops its sign extension.
     */
    private static final int subWord(byte[] sbox, int word) {
        return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                | sbox[word >> 24 & 0xff] << 24;
    }

    private static final byte[] toBytes(long value) {
        return new byte[]{};
    }

    private static final long scramble(long value) {
        return -1042593154751915784L;
    }

    private static final long seed() {
        return 3448053901239581326L;
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        long max = Long.MAX_VALUE;
        int power = 1;
        // Lists the powers of 3 in GF(2^8): power ^ (power << 1) multiplies by 3, and XOR-ing 283
        // (0x11B) when bit 7 was set reduces by the AES polynomial. The sequence starts 1, 3, 5,
        // 15.
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to the affine constant 99.
        sbox[0] = 99;
        // powers[255 - i] is the inverse of powers[i] because 3 has order 255; doubling the byte
        // into 16 bits makes the right shifts act as 8-bit rotations for the affine transform.
        for (int i = 0; i < 255; i++) {
            int inverse = powers[255 - i];
            int doubled = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        // Each entry packs the MixColumns column 2·s, s, s, 3·s for one S-box output; table1 to
        // table3 hold the same word rotated by 8, 16 and 24 bits, so each round column takes four
        // lookups and XORs.
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            int s2 = s << 1 ^ (s >>> 7) * 283;
            int word = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & ~0;
            table0[i] = word;
            table1[i] = word << 8 | word >>> -8;
            table2[i] = word << 16 | word >>> -16;
            table3[i] = word << 24 | word >>> -24;
        }
        int roundConstant = 1;
        // Successive doublings in GF(2^8) starting at 1; key expansion reads only the first ten.
        for (int i = 0; i < 30; i++) {
            rcon[i] = roundConstant;
            roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
        }

        byte[] key = new byte[16];
        try {
            System.arraycopy(toBytes(scramble(seed()) ^ max - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
        } catch (Exception e) {
            // the first eight key bytes stay zero
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }

        // AES-128 key expansion
        int keyWords = 4;
        // Ten rounds for a 4-word key, so 11 round keys of four words each.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        // Packs the 16 key bytes little-endian into the first four words.
        for (int i = 0, offset = 0; offset < 16; i++, offset += 4) {
            roundKeys[i] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }
        // Evaluates as (rounds + 1) * 4 = 44 because << binds more loosely than +.
        int total = rounds + 1 << 2;
        for (int i = keyWords; i < total; i++) {
            int temp = roundKeys[i - 1];
            // Every fourth word is rotated by one byte, substituted and XOR-ed with a round
            // constant; the keyWords > 6 branch applies only to longer keys and never runs with
            // keyWords fixed at 4.
            if (i % keyWords == 0) {
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
            } else if (keyWords > 6 && i % keyWords == 4) {
                temp = subWord(sbox, temp);
            }
            roundKeys[i] = roundKeys[i - keyWords] ^ temp;
        }

        // Every decrypt call starts its key stream from this block, so a given input always gives
        // the same output.
        int[] iv = new int[4];
        iv[0] = -1578773236;
        iv[1] = 2017664701;
        iv[2] = -2037247959;
        iv[3] = 304635236;
        tables = new Object[]{sbox, table0, table1, table2, table3, roundKeys, iv};
    }

    /**
     * Builds the tables on first use. Each call restarts the key stream, so the char at a given
     * position is always XOR-ed with the same 16 bits, whatever the string holds.
     */
    static final String decrypt(String encrypted) {
        if (tables == null) {
            initTables();
        }
        int[] iv = (int[]) tables[6];
        int block0 = iv[0];
        int block1 = iv[1];
        int block2 = iv[2];
        int block3 = iv[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = encrypted.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Each block yields eight 16-bit values. Example: a 10-char input uses the first block
            // for chars 0 to 7 and a second block for chars 8 and 9.
            if (i % 8 == 0) {
                // next key stream block: the previous block encrypted again (output feedback)
                int w0 = block0 ^ roundKeys[0];
                int w1 = block1 ^ roundKeys[1];
                int w2 = block2 ^ roundKeys[2];
                int w3 = block3 ^ roundKeys[3];
                int round;
                // Four passes of two rounds cover rounds one to eight with round keys 4 to 35; the
                // round after the loop uses keys 36 to 39, and the final round uses keys 40 to 43.
                for (round = 4; round < 36; round += 8) {
                    int v0 = table0[w0 & 0xff] ^ table1[w1 >> 8 & 0xff] ^ table2[w2 >> 16 & 0xff]
                            ^ table3[w3 >>> 24] ^ roundKeys[round];
                    int v1 = table0[w1 & 0xff] ^ table1[w2 >> 8 & 0xff] ^ table2[w3 >> 16 & 0xff]
                            ^ table3[w0 >>> 24] ^ roundKeys[round + 1];
                    int v2 = table0[w2 & 0xff] ^ table1[w3 >> 8 & 0xff] ^ table2[w0 >> 16 & 0xff]
                            ^ table3[w1 >>> 24] ^ roundKeys[round + 2];
                    int v3 = table0[w3 & 0xff] ^ table1[w0 >> 8 & 0xff] ^ table2[w1 >> 16 & 0xff]
                            ^ table3[w2 >>> 24] ^ roundKeys[round + 3];
                    w0 = table0[v0 & 0xff] ^ table1[v1 >> 8 & 0xff] ^ table2[v2 >> 16 & 0xff] ^ table3[v3 >>> 24]
                            ^ roundKeys[round + 4];
                    w1 = table0[v1 & 0xff] ^ table1[v2 >> 8 & 0xff] ^ table2[v3 >> 16 & 0xff] ^ table3[v0 >>> 24]
                            ^ roundKeys[round + 5];
                    w2 = table0[v2 & 0xff] ^ table1[v3 >> 8 & 0xff] ^ table2[v0 >> 16 & 0xff] ^ table3[v1 >>> 24]
                            ^ roundKeys[round + 6];
                    w3 = table0[v3 & 0xff] ^ table1[v0 >> 8 & 0xff] ^ table2[v1 >> 16 & 0xff] ^ table3[v2 >>> 24]
                            ^ roundKeys[round + 7];
                }
                int v0 = table0[w0 & 0xff] ^ table1[w1 >> 8 & 0xff] ^ table2[w2 >> 16 & 0xff] ^ table3[w3 >>> 24]
                        ^ roundKeys[round];
                int v1 = table0[w1 & 0xff] ^ table1[w2 >> 8 & 0xff] ^ table2[w3 >> 16 & 0xff] ^ table3[w0 >>> 24]
                        ^ roundKeys[round + 1];
                int v2 = table0[w2 & 0xff] ^ table1[w3 >> 8 & 0xff] ^ table2[w0 >> 16 & 0xff] ^ table3[w1 >>> 24]
                        ^ roundKeys[round + 2];
                int v3 = table0[w3 & 0xff] ^ table1[w0 >> 8 & 0xff] ^ table2[w1 >> 16 & 0xff] ^ table3[w2 >>> 24]
                        ^ roundKeys[round + 3];
                int last = round + 4;
                // Last round: S-box lookups with the byte shift but no column mixing, as in the
                // final AES round.
                block0 = sbox[v0 & 0xff] & 0xff ^ (sbox[v1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[v2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[v3 >>> 24] << 24 ^ roundKeys[last + 0];
                block1 = sbox[v1 & 0xff] & 0xff ^ (sbox[v2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[v3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[v0 >>> 24] << 24 ^ roundKeys[last + 1];
                block2 = sbox[v2 & 0xff] & 0xff ^ (sbox[v3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[v0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[v1 >>> 24] << 24 ^ roundKeys[last + 2];
                block3 = sbox[v3 & 0xff] & 0xff ^ (sbox[v0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[v1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[v2 >>> 24] << 24 ^ roundKeys[last + 3];
            }
            // Even positions use the high 16 bits of a word and odd positions the low 16 bits; the
            // char cast keeps the low 16 bits of the XOR. Example: i = 5 uses the low half of
            // block2.
            switch (i % 8) {
                case 0:
                    chars[i] = (char) (block0 >> 16 ^ chars[i]);
                    break;
                case 1:
                    chars[i] = (char) (block0 ^ chars[i]);
                    break;
                case 2:
                    chars[i] = (char) (block1 >> 16 ^ chars[i]);
                    break;
                case 3:
                    chars[i] = (char) (block1 ^ chars[i]);
                    break;
                case 4:
                    chars[i] = (char) (block2 >> 16 ^ chars[i]);
                    break;
                case 5:
                    chars[i] = (char) (block2 ^ chars[i]);
                    break;
                case 6:
                    chars[i] = (char) (block3 >> 16 ^ chars[i]);
                    break;
                case 7:
                    chars[i] = (char) (block3 ^ chars[i]);
                    break;
                default:
                    break;
            }
        }
        return new String(chars);
    }
}
