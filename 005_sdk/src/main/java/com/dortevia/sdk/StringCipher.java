/*
 * Decodes strings by running a block cipher as a key-stream generator. On first use, initTables
 * builds a substitution box, four 256-entry round lookup tables, 44 round-key words and a fixed
 * four-word starting block, and stores them all in the shared keyTables array. decrypt then
 * repeatedly encrypts that block and XORs each 16-bit char of its input with half a word of the
 * result, so applying it to its own output gives back the input.
 */
package com.dortevia.sdk;

public class StringCipher {
    /**
     * Holds, in order, the S-box, table0 to table3, the round keys and the starting block; it
     * stays null until the first decrypt call fills it.
     */
    private static Object[] keyTables;

    /**
     * Java masks int shift counts to their low five bits, so -distance acts as 32 - distance; for
     * distance 8 the left shift is by 24.
     */
    private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry while keeping byte positions,
     * so 0x00000001 gets sBox[1] in its low byte and sBox[0] in the other three.
     */
    private static final int subWord(byte[] sBox, int word) {
        int fallback = sBox[14] << 16;
        try {
            return sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8
                    | (sBox[word >> 16 & 0xff] & 0xff) << 16 | sBox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            try {
                return sBox[word & 0x7f] >> 8;
            } catch (Exception e1) {
                return fallback;
            }
        }
    }

    /**
     * emptyBytes, mixLong and seedConstant ignore their arguments; the first always returns a
     * zero-length array and the other two return fixed values.
     */
    private static final byte[] emptyBytes(long seed) {
        return new byte[]{};
    }

    private static final long mixLong(long seed) {
        return 8644843143122603766L;
    }

    private static final long seedConstant() {
        return 7165277015399448734L;
    }

    /**
     * Builds the S-box, the round lookup tables and the expanded key used to
     * decode strings.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxTime = Long.MAX_VALUE;
        int power = 1;
        // Each step multiplies power by 3 in the byte field these tables use, so powers lists the
        // nonzero bytes as successive powers, and powers[255] wraps back to 1.
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse in that field, so its entry is set directly instead of in the loop
        // below.
        sBox[0] = 99;
        try {
            for (int index = 0; index < 255; index++) {
                // powers[255 - index] is the inverse of powers[index] because their exponents sum
                // to 255; for index 0 both are 1.
                int inverse = powers[255 - index];
                int doubled = inverse | inverse << 8;
                sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            // table0 holds one column-mixing word per S-box output, and table1 to table3 hold the
            // same word rotated left by 8, 16 and 24 bits, so each round needs only four lookups
            // and XORs per output word.
            for (int index = 0; index < 256; index++) {
                int value = sBox[index] & 0xff;
                int times2 = value << 1 ^ (value >>> 7) * 283;
                int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                table0[index] = column;
                table1[index] = column << 8 | column >>> -8;
                table2[index] = column << 16 | column >>> -16;
                table3[index] = column << 24 | column >>> -24;
            }
            // Only the first 10 of the 30 constants are read, at key-word indexes 4, 8 and so on
            // up to 40.
            int roundConstant = 1;
            for (int index = 0; index < 30; index++) {
                roundConstants[index] = roundConstant;
                roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
            }
        } catch (Exception ignored) {
        }
        byte[] key = new byte[16];
        try {
            // the source array is empty, so this copy always throws
            System.arraycopy(emptyBytes(mixLong(seedConstant()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
        } catch (Exception ignored) {
        } finally {
            // These bytes are written in finally, so they are set whatever the copy above does.
            key[8] = 99;
            key[9] = 112;
            key[10] = 45;
            key[11] = 123;
            key[12] = 116;
            key[13] = 39;
            key[14] = -64;
            key[15] = -98;
        }
        int keyWords = 4;
        int rounds = keyWords + 6;
        // Ten rounds plus the initial key XOR need 11 groups of four words, 44 in all.
        int[] roundKeys = new int[(rounds + 1) * 4];
        try {
            int wordIndex = 0;
            // Packs the 16 key bytes little-endian into the first four words; because + binds
            // tighter than &, the index is (0 + wordIndex) & 3, which equals wordIndex for 0 to 3.
            for (int byteIndex = 0; byteIndex < 16; byteIndex += 4) {
                roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                        | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                wordIndex++;
            }
            // Shift binds looser than +, so this is 11 << 2 = 44.
            int totalWords = rounds + 1 << 2;
            for (int index = keyWords; index < totalWords; index++) {
                // (i >> 2) * 4 + (i & 3) is simply i, e.g. 5 gives 4 + 1; each new word is the
                // word four back XORed with the previous word, which is rotated, substituted and
                // mixed with a constant at every fourth index.
                int word = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                if (index % keyWords == 0) {
                    word = subWord(sBox, rotateRight(word, 8)) ^ roundConstants[index / keyWords - 1];
                } else if (keyWords > 6 && index % keyWords == 4) {
                    word = subWord(sBox, word);
                }
                roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ word;
            }
        } catch (Exception ignored) {
        }
        int[] block = new int[4];
        block[0] = 1190866367;
        block[1] = -1916935656;
        block[2] = 882008909;
        block[3] = 1696606671;
        Object[] tables = new Object[7];
        tables[0] = sBox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = block;
        keyTables = tables;
    }

    /**
     * Decodes a string by XORing its chars with a key stream made by
     * repeatedly encrypting a fixed block.
     */
    public static final String decrypt(String cipherText) {
        // Tables are built on the first call and reused by later ones.
        if (keyTables == null) {
            initTables();
        }
        // The block is copied into locals, so keyTables[6] never changes and every call restarts
        // the same key stream.
        int[] block = (int[]) keyTables[6];
        int block0 = block[0];
        int block1 = block[1];
        int block2 = block[2];
        int block3 = block[3];
        int[] roundKeys = (int[]) keyTables[5];
        int[] table0 = (int[]) keyTables[1];
        int[] table1 = (int[]) keyTables[2];
        int[] table2 = (int[]) keyTables[3];
        int[] table3 = (int[]) keyTables[4];
        byte[] sBox = (byte[]) keyTables[0];
        // A null cipherText throws here, outside the try; an empty one skips the loop and returns
        // an empty string.
        char[] chars = cipherText.toCharArray();
        try {
            int length = chars.length;
            for (int index = 0; index < length; index++) {
                // One encryption yields 128 bits, enough for eight 16-bit chars, so the block is
                // re-encrypted at indexes 0, 8, 16 and so on, each time from its previous output.
                if (index % 8 == 0) {
                    int state0 = block0 ^ roundKeys[0];
                    int state1 = block1 ^ roundKeys[1];
                    int state2 = block2 ^ roundKeys[2];
                    int state3 = block3 ^ roundKeys[3];
                    int round;
                    int nextRound;
                    // round advances by 8 because each pass applies two rounds, keys 4-7 then
                    // 8-11; four passes cover keys 4 to 35 and exit with round at 36.
                    for (round = 4; round < 36; round = nextRound + 4) {
                        int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                ^ table3[state3 >>> 24] ^ roundKeys[round];
                        int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                        int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                        int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                        nextRound = round + 4;
                        state0 = table0[temp0 & 0xff] ^ table1[temp1 >> 8 & 0xff] ^ table2[temp2 >> 16 & 0xff] ^ table3[temp3 >>> 24]
                                ^ roundKeys[nextRound];
                        state1 = table0[temp1 & 0xff] ^ table1[temp2 >> 8 & 0xff] ^ table2[temp3 >> 16 & 0xff] ^ table3[temp0 >>> 24]
                                ^ roundKeys[nextRound + 1];
                        state2 = table0[temp2 & 0xff] ^ table1[temp3 >> 8 & 0xff] ^ table2[temp0 >> 16 & 0xff] ^ table3[temp1 >>> 24]
                                ^ roundKeys[nextRound + 2];
                        state3 = table0[temp3 & 0xff] ^ table1[temp0 >> 8 & 0xff] ^ table2[temp1 >> 16 & 0xff] ^ table3[temp2 >>> 24]
                                ^ roundKeys[nextRound + 3];
                    }
                    // One more table round uses keys 36-39, and the final round below uses only
                    // the S-box with keys 40-43, giving ten rounds after the initial XOR with keys
                    // 0-3.
                    int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
                            ^ roundKeys[round];
                    int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
                            ^ roundKeys[round + 1];
                    int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
                            ^ roundKeys[round + 2];
                    int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
                            ^ roundKeys[round + 3];
                    int lastRound = round + 4;
                    block0 = sBox[temp0 & 0xff] & 0xff ^ (sBox[temp1 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                    block1 = sBox[temp1 & 0xff] & 0xff ^ (sBox[temp2 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                    block2 = sBox[temp2 & 0xff] & 0xff ^ (sBox[temp3 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                    block3 = sBox[temp3 & 0xff] & 0xff ^ (sBox[temp0 >> 8 & 0xff] & 0xff) << 8
                            ^ (sBox[temp1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                }
                // Even indexes take the high 16 bits of a word and odd ones the low 16, which the
                // char cast keeps; index 10 gives 10 % 8 = 2, the high half of block1.
                switch (index % 8) {
                    case 0:
                        chars[index] = (char) (block0 >> 16 ^ chars[index]);
                        break;
                    case 1:
                        chars[index] = (char) (block0 ^ chars[index]);
                        break;
                    case 2:
                        chars[index] = (char) (block1 >> 16 ^ chars[index]);
                        break;
                    case 3:
                        chars[index] = (char) (block1 ^ chars[index]);
                        break;
                    case 4:
                        chars[index] = (char) (block2 >> 16 ^ chars[index]);
                        break;
                    case 5:
                        chars[index] = (char) (block2 ^ chars[index]);
                        break;
                    case 6:
                        chars[index] = (char) (block3 >> 16 ^ chars[index]);
                        break;
                    case 7:
                        chars[index] = (char) (block3 ^ chars[index]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {
        }
        // Any exception inside the loop ends it, and the chars decoded so far are returned with
        // the rest left unchanged.
        return new String(chars);
    }
}
