/*
 * Turns encoded string constants back into text by XORing each char with a key stream from an
 * AES-128 block cipher built inside this class. initTables runs on the first decrypt call. It
 * computes the S-box, four round tables, the round constants and the expanded key, and stores them
 * with a starting block in cache. decrypt encrypts that block repeatedly, feeding each output back
 * in, and uses each 128-bit output for the next eight 16-bit chars. Because the stream depends
 * only on char position, the same call also encodes.
 */
package com.dortevia.sdk.analytics;

public class StringCipher {

    /**
     * Holds the S-box, the four round tables, the expanded key and the starting block, in that
     * order. decrypt reads them by index 0 to 6, so the order must match initTables.
     */
    private static Object[] cache;

    /**
     * For an int, Java uses only the low five bits of a shift distance, so -steps acts as 32 -
     * steps. rotateRight(w, 8) moves the low byte to the top.
     */
    private static final int rotateRight(int i, int steps) {
        return i >>> steps | i << -steps;
    }

    /**
     * Replaces each byte of word with its S-box entry. The top byte needs no mask because shifting
     * the sign-extended byte left by 24 drops the extra bits.
     */
    private static final int subWord(byte[] sbox, int word) {
        try {
            return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                    | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
        } catch (Exception e) {
            return sbox[word & 0x7f] >> 8;
        }
    }

    // Always empty, so the first eight key bytes stay zero
    private static final byte[] toBytes(long value) {
        return new byte[]{};
    }

    /**
     * Returns a fixed value whatever the argument.
     */
    private static final long mix(long value) {
        return 3098617617558730493L;
    }

    private static final long seed() {
        return 1773133934076763441L;
    }

    private static final void initTables() {
        int[] expTbl = new int[256];
        byte[] S = new byte[256];
        int[] e0 = new int[256];
        int[] e1 = new int[256];
        int[] e2 = new int[256];
        int[] e3 = new int[256];
        int[] Rcon = new int[30];

        int i = 1;
        // Fills expTbl with successive powers of 3 in GF(2^8). i << 1 doubles, XOR with i gives
        // the triple, and (i >>> 7) * 0x11b clears bit 8 on overflow. Example: 1, 3, 5, 15, 17.
        for (int x = 0; x < 256; x++) {
            expTbl[x] = i;
            i ^= i << 1 ^ (i >>> 7) * 0x11b;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant.
        S[0] = 0x63;
        try {
            for (int x = 0; x < 255; x++) {
                // expTbl[255 - x] is the inverse of expTbl[x] because the powers repeat every 255
                // steps. Copying v into the upper byte makes the right shifts act as 8-bit
                // rotations.
                int v = expTbl[255 - x];
                v |= v << 8;
                S[expTbl[x]] = (byte) (v ^ (v >> 4 ^ v >> 5 ^ v >> 6 ^ v >> 7) ^ 0x63);
            }

            for (int x = 0; x < 256; x++) {
                int sv = S[x] & 0xff;
                // doubled is the field product by 2. Each packed word holds 3s in the top byte,
                // then s, s, and 2s in the low byte. Example: S[0] = 0x63 gives doubled 0xc6 and
                // temp 0xa56363c6.
                int doubled = sv << 1 ^ (sv >>> 7) * 0x11b;
                int temp = (sv ^ doubled) << 24 ^ sv << 16 ^ sv << 8 ^ doubled;
                e0[x] = temp;
                // e1 to e3 are the same word rotated left by 8, 16 and 24 bits, so each round
                // looks up any byte position without rotating at run time.
                e1[x] = temp << 8 | temp >>> -8;
                e2[x] = temp << 16 | temp >>> -16;
                e3[x] = temp << 24 | temp >>> -24;
            }

            int rcon = 1;
            // Successive doublings in the field: after 0x80 comes 0x100 ^ 0x11b = 0x1b. With a
            // four-word key, only the first ten are read.
            for (int x = 0; x < 30; x++) {
                Rcon[x] = rcon;
                rcon = rcon << 1 ^ (rcon >>> 7) * 0x11b;
            }
        } catch (Exception ignored) {
        }

        byte[] rawKey = new byte[16];
        try {
            System.arraycopy(toBytes(mix(seed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, rawKey, 0, 8);
        } catch (Exception ignored) {
        } finally {
            rawKey[8] = 0;
            rawKey[9] = 0;
            rawKey[10] = 0;
            rawKey[11] = 0;
            rawKey[12] = 0;
            rawKey[13] = 0;
            rawKey[14] = 0;
            rawKey[15] = 0;
        }

        // Key set up
        int nk = 4;
        // Four key words give ten rounds and an expanded key of (10 + 1) * 4 = 44 words.
        int nr = nk + 6;
        int[] Ke = new int[(nr + 1) * 4];
        try {
            // Packs each group of four key bytes into one word, with the first byte lowest.
            for (int k = 0, offset = 0; offset < 16; offset += 4, k++) {
                Ke[(k >> 2) * 4 + k & 3] = rawKey[offset] & 0xff | (rawKey[offset + 1] & 0xff) << 8
                        | (rawKey[offset + 2] & 0xff) << 16 | rawKey[offset + 3] << 24;
            }

            // Shift binds more loosely than addition, so total is (nr + 1) << 2 = 44.
            int total = nr + 1 << 2;
            for (int k = nk; k < total; k++) {
                int temp = Ke[(k - 1 >> 2) * 4 + (k - 1 & 3)];
                // Every fourth word is the previous word rotated by a byte, passed through the
                // S-box and XORed with the next round constant; k / nk - 1 runs from 0 to 9.
                if (k % nk == 0) {
                    temp = subWord(S, rotateRight(temp, 8)) ^ Rcon[k / nk - 1];
                } else if (nk > 6 && k % nk == 4) {
                    temp = subWord(S, temp);
                }
                // The index works out to k itself. Each new word is the word four places back
                // XORed with temp.
                Ke[(k >> 2) * 4 + (k & 3)] = Ke[(k - nk >> 2) * 4 + (k - nk & 3)] ^ temp;
            }
        } catch (Exception ignored) {
        }

        // Starting block for the key stream
        int[] key = new int[4];
        key[0] = 0;
        key[1] = 0;
        key[2] = 0;
        key[3] = 0;
        cache = new Object[]{S, e0, e1, e2, e3, Ke, key};
    }

    static final String decrypt(String s) {
        if (cache == null) initTables();

        int[] key = (int[]) cache[6];
        int s0 = key[0];
        int s1 = key[1];
        int s2 = key[2];
        int s3 = key[3];

        int[] Ke = (int[]) cache[5];
        int[] e0 = (int[]) cache[1];
        int[] e1 = (int[]) cache[2];
        int[] e2 = (int[]) cache[3];
        int[] e3 = (int[]) cache[4];
        byte[] S = (byte[]) cache[0];

        char[] str = s.toCharArray();
        try {
            for (int x = 0; x < str.length; x++) {
                // A 128-bit block yields eight 16-bit chars, so a new block is made at positions
                // 0, 8, 16 and so on.
                if (x % 8 == 0) {
                    // Encrypt the running block to get the next eight key-stream chars
                    int t0 = s0 ^ Ke[0];
                    int t1 = s1 ^ Ke[1];
                    int t2 = s2 ^ Ke[2];
                    int t3 = s3 ^ Ke[3];

                    // Declared outside the loop because the rounds after it pick their round keys
                    // from where k stopped.
                    int k;
                    // Each pass does two table rounds. Passes with k = 4, 12, 20 and 28 give eight
                    // rounds, and the loop exits with k = 36.
                    for (k = 4; k < 36; k += 8) {
                        int u0 = e0[t0 & 0xff] ^ e1[t1 >> 8 & 0xff] ^ e2[t2 >> 16 & 0xff] ^ e3[t3 >>> 24] ^ Ke[k];
                        int u1 = e0[t1 & 0xff] ^ e1[t2 >> 8 & 0xff] ^ e2[t3 >> 16 & 0xff] ^ e3[t0 >>> 24] ^ Ke[k + 1];
                        int u2 = e0[t2 & 0xff] ^ e1[t3 >> 8 & 0xff] ^ e2[t0 >> 16 & 0xff] ^ e3[t1 >>> 24] ^ Ke[k + 2];
                        int u3 = e0[t3 & 0xff] ^ e1[t0 >> 8 & 0xff] ^ e2[t1 >> 16 & 0xff] ^ e3[t2 >>> 24] ^ Ke[k + 3];

                        t0 = e0[u0 & 0xff] ^ e1[u1 >> 8 & 0xff] ^ e2[u2 >> 16 & 0xff] ^ e3[u3 >>> 24] ^ Ke[k + 4];
                        t1 = e0[u1 & 0xff] ^ e1[u2 >> 8 & 0xff] ^ e2[u3 >> 16 & 0xff] ^ e3[u0 >>> 24] ^ Ke[k + 5];
                        t2 = e0[u2 & 0xff] ^ e1[u3 >> 8 & 0xff] ^ e2[u0 >> 16 & 0xff] ^ e3[u1 >>> 24] ^ Ke[k + 6];
                        t3 = e0[u3 & 0xff] ^ e1[u0 >> 8 & 0xff] ^ e2[u1 >> 16 & 0xff] ^ e3[u2 >>> 24] ^ Ke[k + 7];
                    }

                    // Ninth table round, using round keys 36 to 39.
                    int u0 = e0[t0 & 0xff] ^ e1[t1 >> 8 & 0xff] ^ e2[t2 >> 16 & 0xff] ^ e3[t3 >>> 24] ^ Ke[k];
                    int u1 = e0[t1 & 0xff] ^ e1[t2 >> 8 & 0xff] ^ e2[t3 >> 16 & 0xff] ^ e3[t0 >>> 24] ^ Ke[k + 1];
                    int u2 = e0[t2 & 0xff] ^ e1[t3 >> 8 & 0xff] ^ e2[t0 >> 16 & 0xff] ^ e3[t1 >>> 24] ^ Ke[k + 2];
                    int u3 = e0[t3 & 0xff] ^ e1[t0 >> 8 & 0xff] ^ e2[t1 >> 16 & 0xff] ^ e3[t2 >>> 24] ^ Ke[k + 3];
                    int last = k + 4;

                    // The final round uses the S-box alone plus round keys 40 to 43. The results
                    // replace s0 to s3, so the next block is the encryption of this one.
                    s0 = S[u0 & 0xff] & 0xff ^ (S[u1 >> 8 & 0xff] & 0xff) << 8
                            ^ (S[u2 >> 16 & 0xff] & 0xff) << 16 ^ S[u3 >>> 24] << 24 ^ Ke[last];
                    s1 = S[u1 & 0xff] & 0xff ^ (S[u2 >> 8 & 0xff] & 0xff) << 8
                            ^ (S[u3 >> 16 & 0xff] & 0xff) << 16 ^ S[u0 >>> 24] << 24 ^ Ke[last + 1];
                    s2 = S[u2 & 0xff] & 0xff ^ (S[u3 >> 8 & 0xff] & 0xff) << 8
                            ^ (S[u0 >> 16 & 0xff] & 0xff) << 16 ^ S[u1 >>> 24] << 24 ^ Ke[last + 2];
                    s3 = S[u3 & 0xff] & 0xff ^ (S[u0 >> 8 & 0xff] & 0xff) << 8
                            ^ (S[u1 >> 16 & 0xff] & 0xff) << 16 ^ S[u2 >>> 24] << 24 ^ Ke[last + 3];
                }
                // Each word gives two chars, high half first, and the char cast keeps only the low
                // 16 bits. Example: x = 9 uses the low half of s0 from the second block.
                switch (x % 8) {
                    case 0:
                        str[x] = (char) (s0 >> 16 ^ str[x]);
                        break;
                    case 1:
                        str[x] = (char) (s0 ^ str[x]);
                        break;
                    case 2:
                        str[x] = (char) (s1 >> 16 ^ str[x]);
                        break;
                    case 3:
                        str[x] = (char) (s1 ^ str[x]);
                        break;
                    case 4:
                        str[x] = (char) (s2 >> 16 ^ str[x]);
                        break;
                    case 5:
                        str[x] = (char) (s2 ^ str[x]);
                        break;
                    case 6:
                        str[x] = (char) (s3 >> 16 ^ str[x]);
                        break;
                    case 7:
                        str[x] = (char) (s3 ^ str[x]);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {
        }
        // The starting block in cache is never written, so every call restarts the same stream,
        // and applying decrypt to its own result gives back the input.
        return new String(str);
    }

}
