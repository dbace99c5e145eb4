/*
 * Recovers string constants by XORing their characters with a keystream from AES-128 encryption.
 * On first use, initTables builds the S-box, four round tables, the round constants and a 44-word
 * expanded key from a 16-byte seed, and caches them with a fixed IV in the static tables array.
 * decrypt encrypts the IV block and uses the 128-bit result, 16 bits per character, for the next
 * eight characters. It then feeds that result back as the next block, in output-feedback fashion.
 * Because XOR undoes itself, the same routine converts in both directions, and the output length
 * always equals the input length.
 */
package com.dortevia.sdk.utils;

public class StringDecryptor {

    /**
     * Holds, in order, sbox, t0 to t3, the expanded key w and the four IV words; decrypt reads
     * them by these positions. Null until the first decrypt call.
     */
    private static Object[] tables;

    /**
     * Java masks shift counts to five bits, so w << -n equals w << (32 - n);
     * rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int w, int n) {
        return (w >>> n) | (w << -n);
    }

    /**
     * Substitutes each of the four bytes of w through the S-box, keeping byte positions. The top
     * byte needs no mask because shifting by 24 discards its sign extension.
     */
    private static final int subWord(byte[] sbox, int w) {
        return (sbox[w & 255] & 255)
                | ((sbox[(w >> 8) & 255] & 255) << 8)
                | ((sbox[(w >> 16) & 255] & 255) << 16)
                | (sbox[(w >> 24) & 255] << 24);
    }

    private static final byte[] toBytes(long n) {
        return new byte[] {};
    }

    // Ignores its argument and always yields the same value.
    private static final long mixLong(long n) {
        return 8370606390544697094L;
    }

    private static final long seedConstant() {
        return -708934086624170453L;
    }

    private static final void initTables() {
        int[] exp = new int[256];
        byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        byte[] seed = new byte[16];
        long time = Long.MAX_VALUE;
        int i;
        int t;
        int idx;
        int y;

        // sbox
        int x2 = 0x01;
        // exp[i] is 3 to the power i in GF(2^8), computed by adding twice x2 reduced by 0x11B: 1,
        // 3, 5, 15, and so on.
        for (i = 0; i < 256; i++) {
            exp[i] = x2;
            x2 ^= (x2 << 1) ^ ((x2 >>> 7) * 0x11B);
        }
        // Zero has no inverse, so its entry is set directly to the affine constant.
        sbox[0] = 0x63;
        // Since exp repeats every 255 steps, exp[255 - i] is the inverse of exp[i]. The shifts of
        // y then apply the S-box's affine map to that inverse.
        for (i = 0; i < 255; i++) {
            x2 = exp[255 - i];
            y = x2 | (x2 << 8);
            y = y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7);
            sbox[exp[i]] = (byte) ((y ^ 0x63) & 255);
        }

        // t0/t1/t2/t3
        for (i = 0; i < 256; i++) {
                // Packs S-box byte s times 2, 1, 1 and 3 into one word, low byte first; s = 0x63
                // gives idx 0xC6 and word 0xA56363C6.
                x2 = sbox[i] & 255;
                idx = (x2 << 1) ^ ((x2 >>> 7) * 0x11B);
                y = (x2 ^ idx) << 24;
                y = y ^ (x2 << 16);
                y = y ^ (x2 << 8);
                y = y ^ idx;
                t0[i] = y &= 0xFFFFFFFF;
                // t1 to t3 are this word rotated by 8, 16 and 24 bits, so each byte position of a
                // column has its own lookup.
                t1[i] = (y << 8) | (y >>> (32 - 8));
                t2[i] = (y << 16) | (y >>> (32 - 16));
                t3[i] = (y << 24) | (y >>> (32 - 24));
        }

        // rcon
        for (i = 0, x2 = 1; i < rcon.length; i++) {
            rcon[i] = x2;
            x2 = (x2 << 1) ^ ((x2 >>> 7) * 0x11B);
        }

        // seed; the copy fails on the empty array and leaves the first eight bytes zero
        try {
            System.arraycopy(toBytes(mixLong(seedConstant()) ^ ((time - System.currentTimeMillis()) >> 63 & 1L)),
                    0, seed, 0, 8);
        } catch (Exception e) {
        }
        seed[8] = -10;
        seed[9] = 41;
        seed[10] = 92;
        seed[11] = 52;
        seed[12] = 77;
        seed[13] = -103;
        seed[14] = -82;
        seed[15] = 43;

        // w
        int secure = 4;
        // With 4 key words and 10 rounds, w holds (10 + 1) * 4 = 44 words: the initial key plus
        // one 4-word key per round.
        int iv = secure + 6;
        int[] w = new int[((iv + 1) << 2)];

        // expansion
        for (i = 0, idx = 0; i < 16;) {
            // Packs the 16 seed bytes little-endian into w[0] to w[3].
            w[idx] =
                (seed[i] & 255)
                        | ((seed[i + 1] & 255) << 8)
                        | ((seed[i + 2] & 255) << 16)
                        | ((seed[i + 3]) << 24);
            i += 4;
            idx += 1;
        }
        for (i = secure; i < w.length; i++) {
            // The index reduces to i - 1, e.g. i = 5 gives (4 >> 2) * 4 + (4 & 3) = 4, so t is the
            // previous word.
            t = w[(((i - 1) >> 2) * 4) + ((i - 1) & 3)];
            // Only words at multiples of 4 (4, 8, up to 40) get rotation, substitution and a round
            // constant. The secure > 6 branch cannot run while secure is 4.
            if (!(i % secure != 0)) {
                t = subWord(sbox, rotateRight(t, 8)) ^ rcon[(i / secure) - 1];
            } else if (secure > 6 && i % secure == 4) {
                t = subWord(sbox, t);
            }
            // These indices reduce to w[i] = w[i - 4] ^ t.
            w[((i >> 2) * 4) + (i & 3)] =
                    w[(((i - secure) >> 2) * 4) + ((i - secure) & 3)] ^ t;
        }

        // iv
        int[] ivw = new int[] { -2133236608, -1807504667, -1290823945, -1382454832 };

        tables = new Object[] { sbox, t0, t1, t2 ,t3, w, ivw };
    }

    public static final String decrypt(String s) {

        // The tables are built on the first call and reused afterwards.
        if (tables == null) {
            initTables();
        }

        int chunk = 8;
        // A null argument throws NullPointerException here.
        int tldIndex = s.length();
        int r;
        int c0;
        int c1;
        int c2;
        int c3;
        int sf0;
        int sf1;
        int sf2;
        int sf3;
        char[] chars = s.toCharArray();

        // extract
        int[] ivw = (int[]) tables[6];
        int iv0 = ivw[0];
        int iv1 = ivw[1];
        int iv2 = ivw[2];
        int iv3 = ivw[3];

        // extract
        int[] w = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];

        for (int i = 0; i < tldIndex; i++) {

            // A fresh 128-bit block is made every eight characters, at i = 0, 8, 16 and so on. A
            // 10-character string uses two blocks, and the second covers indices 8 and 9.
            if (i % chunk == 0) {

                // The initial round: the block is XORed with the first key, w[0] to w[3].
                c0 = iv0 ^ w[0];
                c1 = iv1 ^ w[1];
                c2 = iv2 ^ w[2];
                c3 = iv3 ^ w[3];

                // two rounds per pass
                for (r = 4; r < 36; r += 8) {
                    sf0 = t0[c0 & 255]
                            ^ t1[(c1 >> 8) & 255]
                                ^ t2[(c2 >> 16) & 255]
                                    ^ t3[(c3 >>> 24)]
                                        ^ w[r];

                    sf1 = t0[c1 & 255]
                            ^ t1[(c2 >> 8) & 255]
                                ^ t2[(c3 >> 16) & 255]
                                    ^ t3[(c0 >>> 24)]
                                        ^ w[r+1];

                    sf2 = t0[c2 & 255]
                            ^ t1[(c3 >> 8) & 255]
                                ^ t2[(c0 >> 16) & 255]
                                    ^ t3[(c1 >>> 24)]
                                        ^ w[r+2];

                    sf3 = t0[c3 & 255]
                            ^ t1[(c0 >> 8) & 255]
                                ^ t2[(c1 >> 16) & 255]
                                    ^ t3[(c2 >>> 24)]
                                        ^ w[r+3];

                    c0 = t0[sf0 & 255]
                            ^ t1[(sf1 >> 8) & 255]
                                ^ t2[(sf2 >> 16) & 255]
                                    ^ t3[(sf3 >>> 24)]
                                        ^ w[r+4];

                    c1 = t0[sf1 & 255]
                            ^ t1[(sf2 >> 8) & 255]
                                ^ t2[(sf3 >> 16) & 255]
                                    ^ t3[(sf0 >>> 24)]
                                        ^ w[r+5];

                    c2 = t0[sf2 & 255]
                            ^ t1[(sf3 >> 8) & 255]
                                ^ t2[(sf0 >> 16) & 255]
                                    ^ t3[(sf1 >>> 24)]
                                        ^ w[r+6];

                    c3 = t0[sf3 & 255]
                            ^ t1[(sf0 >> 8) & 255]
                                ^ t2[(sf1 >> 16) & 255]
                                    ^ t3[(sf2 >>> 24)]
                                        ^ w[r+7];
                }

                // The ninth full round, using w[36] to w[39].
                sf0 = t0[c0 & 255]
                        ^ t1[(c1 >> 8) & 255]
                            ^ t2[(c2 >> 16) & 255]
                                ^ t3[(c3 >>> 24)]
                                    ^ w[r];
                sf1 = t0[c1 & 255]
                        ^ t1[(c2 >> 8) & 255]
                            ^ t2[(c3 >> 16) & 255]
                                ^ t3[(c0 >>> 24)]
                                    ^ w[r+1];
                sf2 = t0[c2 & 255]
                        ^ t1[(c3 >> 8) & 255]
                            ^ t2[(c0 >> 16) & 255]
                                ^ t3[(c1 >>> 24)]
                                    ^ w[r+2];
                sf3 = t0[c3 & 255]
                        ^ t1[(c0 >> 8) & 255]
                            ^ t2[(c1 >> 16) & 255]
                                ^ t3[(c2 >>> 24)]
                                    ^ w[r+3];

                // The last round uses plain S-box bytes without the column tables. w[r += 4] moves
                // r to 40, so iv0 to iv3 take keys w[40] to w[43]. The result replaces the IV, so
                // the next block encrypts this output.
                iv0 = (sbox[sf0 & 255] & 255
                        ^ ((sbox[(sf1 >> 8) & 255] & 255) << 8)
                            ^ ((sbox[(sf2 >> 16) & 255] & 255) << 16)
                                ^ (sbox[(sf3 >>> 24)] << 24)
                                    ^ w[r+=4]);

                iv1 = (sbox[sf1 & 255] & 255
                        ^ ((sbox[(sf2 >> 8) & 255] & 255) << 8)
                            ^ ((sbox[(sf3 >> 16) & 255] & 255) << 16)
                                ^ (sbox[(sf0 >>> 24)] << 24)
                                    ^ w[r+1]);

                iv2 = (sbox[sf2 & 255] & 255
                        ^ ((sbox[(sf3 >> 8) & 255] & 255) << 8)
                            ^ ((sbox[(sf0 >> 16) & 255] & 255) << 16)
                                ^ (sbox[(sf1 >>> 24)] << 24)
                                    ^ w[r+2]);

                iv3 = (sbox[sf3 & 255] & 255
                        ^ ((sbox[(sf0 >> 8) & 255] & 255) << 8)
                            ^ ((sbox[(sf1 >> 16) & 255] & 255) << 16)
                                ^ (sbox[(sf2 >>> 24)] << 24)
                                    ^ w[r+3]);

            }

            try {
                // Even positions use the high 16 bits of a word and odd positions the low 16 bits,
                // since the char cast keeps only those. For example, i = 9 gives case 1, the low
                // half of iv0 from the second block.
                switch (i % chunk) {
                    case 0:
                        chars[i] = (char) ((iv0 >> 16) ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) ((iv0) ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) ((iv1 >> 16) ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) ((iv1) ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) ((iv2 >> 16) ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) ((iv2) ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) ((iv3 >> 16) ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) ((iv3) ^ chars[i]);
                        break;
                }
            } catch (Exception e) {

            }

        }

        return new String(chars);
    }

}
