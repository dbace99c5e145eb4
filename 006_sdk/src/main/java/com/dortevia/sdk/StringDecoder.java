/*
 * Turns strings into readable text by XORing each char with a keystream from a table-based AES-128
 * block cipher, where each block is the encryption of the previous one. On the first decode call,
 * initTables builds the S-box, four round lookup tables, the round constants and the 44-word
 * expanded key, and stores them with a fixed starting block in cipherState. Every decode call
 * starts again from that block, so the keystream depends only on char position, and decoding a
 * string twice gives back the original.
 */
package com.dortevia.sdk;

public class StringDecoder {

    /**
     * Slots: 0 is the S-box, 1 to 4 the round tables, 5 the expanded key and 6 the starting block;
     * null until the first decode.
     */
    private static Object[] cipherState;

    private static final int rotateRight(final int value, final int shift) {
        // Java keeps only the low 5 bits of an int shift count, so Integer.MIN_VALUE - shift
        // shifts left by 32 - shift; for shift 8 that is 24, a right rotation by 8 bits.
        return (value << Integer.MIN_VALUE - shift | value >>> shift);
    }

    private static final int substituteWord(byte[] sbox, int input) {
        // The S-box is applied to each of the four bytes; the top byte is not masked, but shifting
        // it left by 24 drops its sign-extended bits.
        return (sbox[input & 255] & 255)
                | ((sbox[(input >> 8) & 255] & 255) << 8)
                | ((sbox[(input >> 16) & 255] & 255) << 16)
                | (sbox[(input >> 24) & 255] << 24);
    }

    private static final long seedConstant() {
        return -7056216252505523460L;
    }

    private static final long mixLong(long value) {
        return 2060411770245077672L;
    }

    // yields no bytes
    private static final byte[] longToBytes(long x) {
        return new byte[] {};
    }

    // builds the AES S-box, round tables, round constants and the expanded key
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] rcon = new int[30];
        // x steps through powers of 3 in GF(2^8), computed as x ^ 2x with reduction by 0x11b when
        // bit 7 was set: 1, 3, 5, 15, 17 and on.
        int x = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
        }
        // Zero has no inverse, so its entry is set directly; every other entry takes the inverse,
        // powers[255 - i], through the affine map below.
        sbox[0] = 0x63;
        for (int i = 0; i < 255; i++) {
            x = powers[255 - i];
            // Copying the byte into bits 8 to 15 lets plain right shifts act as 8-bit rotations;
            // the byte cast keeps only the low 8 bits.
            x |= x << 8;
            sbox[powers[i]] = (byte) (x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
        }

        int[] tO = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        for (int i = 0; i < 256; i++) {
            // Each entry packs one MixColumns column for S-box output s as the bytes 2s, s, s, 3s
            // from low to high; t1 to t3 hold the same word rotated by 8, 16 and 24 bits.
            x = sbox[i] & 0xff;
            // Doubling in GF(2^8); reduction by 0x11b keeps the result below 256.
            int x2 = x << 1 ^ ((x >>> 7) * 0x11b);
            tO[i] = ((((x2 ^ x) << 24) | (x << 16) | (x << 8) | x2));
            t1[i] = tO[i] << 8 | (tO[i] >>> 24);
            t2[i] = tO[i] << 16 | (tO[i] >>> 16);
            t3[i] = tO[i] << 24 | (tO[i] >>> 8);
        }

        x = 1;
        // Round constants are successive doublings 1, 2, 4 up to 0x80, after which 0x100 ^ 0x11b
        // gives 0x1b; a 16-byte key uses only the first 10.
        for (int i = 0; i < 30; i++) {
            rcon[i] = x;
            x = x << 1 ^ ((x >>> 7) * 0x11b);
        }

        byte[] key = new byte[4 * 4];
        try {
            long milis = seedConstant();
            long difference = Long.MAX_VALUE - System.currentTimeMillis();

            // the source holds no bytes, so the copy fails and key bytes 0..7 stay zero
            System.arraycopy(longToBytes(mixLong(milis) ^ difference >> 63 & 1), 0, key, 0, 4 * 2);
        } catch (Exception ignored) {
        } finally {
            // placeholder key bytes
            key[4*2] = 0;
            key[(4*2)+1] = 0;
            key[(4*2)+2] = 0;
            key[(4*2)+3] = 0;
            key[(4*2)+4] = 0;
            key[(4*2)+5] = 0;
            key[(4*2)+6] = 0;
            key[(4*2)+7] = 0;
        }

        // A 16-byte key gives numKey 4 and 10 rounds, so kx holds 11 round keys of 4 words, 44
        // words in all.
        int offset = 0;
        int numKey = key.length / 4;
        int rounds = numKey + 6;
        int[] kx = new int[(rounds + 1) * 4];
        try {
            for (int i = 0; i < key.length; i += 4, offset++) {
                // Bytes are packed little-endian, so key[i] is the low byte of each word.
                kx[(offset >> 2) * 4 + (offset & 3)] = (key[i] & 0xff) |
                        ((key[i + 1] & 0xff) << 8) |
                        ((key[i + 2] & 0xff) << 16) | (key[i + 3] << 24);
            }
        } catch (Exception e) {
        }
        // Every fourth word takes the rotated, substituted previous word XORed with a round
        // constant; the index (i >> 2) * 4 + (i & 3) equals i, and the numKey > 6 branch is never
        // taken, because numKey is 4.
        for (int i = numKey, e = rounds + 1 << 2; i < e; ++i) {
            int temp = kx[(i-1 >> 2) * 4 + (i-1 & 3)];
            if (i %  numKey == 0) temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[i / numKey - 1];
            else if (numKey > 6 && i % numKey == 4) temp = substituteWord(sbox, temp);
            kx[(i >> 2) * 4 + (i & 3)] = kx[(i - numKey >> 2) * 4 + (i - numKey & 3)] ^ temp;
        }
        int[] iv = new int[]{ -233907871,  -493627718,  -1736670591, -242195623 };
        cipherState = new Object[]{ sbox, tO, t1, t2, t3, kx, iv };
    }

    // XORs each char with 16 bits of an AES keystream block; a new block is made every 8 chars
    static final String decode (String input) {
        int k1, k2, k3, k4, x1, x2, x3, x4;
        int[] t0, t1, t2, t3;
        byte[] sbox;
        // Tables are built on the first call; later calls reuse cipherState.
        if (cipherState == null) initTables();
        int[] v = ((int[]) cipherState[6]);
        // Every call restarts from the fixed starting block, so equal inputs always give equal
        // outputs.
        x1 = v[0];
        x2 = v[1];
        x3 = v[2];
        x4 = v[3];

        int[] kx = ((int[]) cipherState[5]);
        k1 = kx[0];
        k2 = kx[1];
        k3 = kx[2];
        k4 = kx[3];

        t0 = ((int[]) cipherState[1]);
        t1 = ((int[]) cipherState[2]);
        t2 = ((int[]) cipherState[3]);
        t3 = ((int[]) cipherState[4]);
        sbox = ((byte[]) cipherState[0]);
        // Works on a copy of the chars. The input must not be null, and an empty string comes back
        // empty with no block computed.
        char[] cs = input.toCharArray();
        try {
            for (int i = 0, l = cs.length; i < l; ++i) {
                // Each 128-bit block supplies eight 16-bit values, one per char; the previous
                // block's output is encrypted to give the next block.
                if (i % 8 == 0) {
                    int r;
                    // Initial AddRoundKey with the first round key, kx[0] to kx[3].
                    int a1 = k1 ^ x1;
                    int a2 = k2 ^ x2;
                    int a3 = k3 ^ x3;
                    int a4 = k4 ^ x4;
                    int b1, b2, b3, b4;
                    // two full rounds per pass
                    for (r = 4; r < 36; r += 8) {
                        b1 = t0[(a1) & 0xFF] ^ t1[(a2 >> 8) & 0xFF] ^ t2[(a3 >> 16) & 0xFF]
                                ^ t3[a4 >>> 24] ^ kx[r];
                        b2 = t0[(a2) & 0xFF] ^ t1[(a3 >> 8) & 0xFF] ^ t2[(a4 >> 16) & 0xFF]
                                ^ t3[a1 >>> 24] ^ kx[r + 1];
                        b3 = t0[(a3) & 0xFF] ^ t1[(a4 >> 8) & 0xFF] ^ t2[(a1 >> 16) & 0xFF]
                                ^ t3[a2 >>> 24] ^ kx[r + 2];
                        b4 = t0[(a4) & 0xFF] ^ t1[(a1 >> 8) & 0xFF] ^ t2[(a2 >> 16) & 0xFF]
                                ^ t3[a3 >>> 24] ^ kx[r + 3];
                        a1 = t0[(b1) & 0xFF] ^ t1[(b2 >> 8) & 0xFF] ^ t2[(b3 >> 16) & 0xFF]
                                ^ t3[b4 >>> 24] ^ kx[r + 4];
                        a2 = t0[(b2) & 0xFF] ^ t1[(b3 >> 8) & 0xFF] ^ t2[(b4 >> 16) & 0xFF]
                                ^ t3[b1 >>> 24] ^ kx[r + 5];
                        a3 = t0[(b3) & 0xFF] ^ t1[(b4 >> 8) & 0xFF] ^ t2[(b1 >> 16) & 0xFF]
                                ^ t3[b2 >>> 24] ^ kx[r + 6];
                        a4 = t0[(b4) & 0xFF] ^ t1[(b1 >> 8) & 0xFF] ^ t2[(b2 >> 16) & 0xFF]
                                ^ t3[b3 >>> 24] ^ kx[r + 7];
                    }

                    // After four passes r is 36, so this ninth round uses kx[36..39] and the final
                    // round uses kx[40..43], ten rounds in all.
                    b1 = t0[(a1) & 0xFF] ^ t1[(a2 >> 8) & 0xFF] ^ t2[(a3 >> 16) & 0xFF]
                            ^ t3[a4 >>> 24] ^ kx[r];
                    b2 = t0[(a2) & 0xFF] ^ t1[(a3 >> 8) & 0xFF] ^ t2[(a4 >> 16) & 0xFF]
                            ^ t3[a1 >>> 24] ^ kx[r + 1];
                    b3 = t0[(a3) & 0xFF] ^ t1[(a4 >> 8) & 0xFF] ^ t2[(a1 >> 16) & 0xFF]
                            ^ t3[a2 >>> 24] ^ kx[r + 2];
                    b4 = t0[(a4) & 0xFF] ^ t1[(a1 >> 8) & 0xFF] ^ t2[(a2 >> 16) & 0xFF]
                            ^ t3[a3 >>> 24] ^ kx[r + 3];
                    // last round: S-box only
                    x1 = (sbox[(b1) & 255] & 255 | ((sbox[(b2 >> 8) & 255] & 255) << 8) | ((sbox[(b3 >> 16) & 255] & 255) << 16) | (sbox[b4 >>> 24] << 24)) ^ kx[r + 4];
                    x2 = (sbox[(b2) & 255] & 255 | ((sbox[(b3 >> 8) & 255] & 255) << 8) | ((sbox[(b4 >> 16) & 255] & 255) << 16) | (sbox[b1 >>> 24] << 24)) ^ kx[r + 5];
                    x3 = (sbox[(b3) & 255] & 255 | ((sbox[(b4 >> 8) & 255] & 255) << 8) | ((sbox[(b1 >> 16) & 255] & 255) << 16) | (sbox[b2 >>> 24] << 24)) ^ kx[r + 6];
                    x4 = (sbox[(b4) & 255] & 255 | ((sbox[(b1 >> 8) & 255] & 255) << 8) | ((sbox[(b2 >> 16) & 255] & 255) << 16) | (sbox[b3 >>> 24] << 24)) ^ kx[r + 7];
                }
                // Even positions take the high 16 bits of a word and odd positions the low 16
                // bits, through the char cast; char 8 uses the high half of x1 from the second
                // block, and char 9 uses its low half.
                switch (i % 8) {
                    case 0:
                        cs[i] = (char) (cs[i] ^ (x1 >> 16));
                        break;
                    case 1:
                        cs[i] = (char) (cs[i] ^ x1);
                        break;
                    case 2:
                        cs[i] = (char) (cs[i] ^ (x2 >> 16));
                        break;
                    case 3:
                        cs[i] = (char) (cs[i] ^ x2);
                        break;
                    case 4:
                        cs[i] = (char) (cs[i] ^ (x3 >> 16));
                        break;
                    case 5:
                        cs[i] = (char) (cs[i] ^ x3);
                        break;
                    case 6:
                        cs[i] = (char) (cs[i] ^ (x4 >> 16));
                        break;
                    case 7:
                        cs[i] = (char) (cs[i] ^ x4);
                        break;
                }
            }
        } catch (Exception ignored) {
        }
        return (new String(cs));
    }
}
