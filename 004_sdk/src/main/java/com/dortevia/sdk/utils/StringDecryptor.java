/*
 * Decodes string constants with an AES-128-style block cipher run in output-feedback mode.
 * initTables builds the S-box, four rotated round tables, round constants and a 44-word expanded
 * key, then stores them with a four-word starting block in cipherState. decrypt builds these
 * lazily on its first call and reads them back by array position. Each call restarts from the same
 * starting block, so the keystream never depends on the input and equal inputs give equal outputs.
 */
package com.dortevia.sdk.utils;

public class StringDecryptor {
    /**
     * Holds, in order, s, t0 to t3, expandedKey and aes; decrypt casts by these positions, so the
     * order in initTables must match.
     */
    static private Object[] cipherState;

    private static final int rotateRight(int _rdwrd, int _rnum) {
        // Java masks int shift counts to five bits, so << -n acts as << (32 - n); e.g.
        // rotateRight(x, 8) moves the low byte of x to the top.
        return ((_rdwrd >>> _rnum) | (_rdwrd << (-_rnum)));
    }

    /**
     * Replaces each of the four bytes of a word with its S-box entry, keeping byte positions; the
     * top byte needs no mask because << 24 drops the sign-extended bits.
     */
    private static final int subWord(byte[] _sarr, int _sdwrd) {
        final int fallback = _sarr[14] << 16;
        try {
            return (((_sarr[_sdwrd & (0xff << 0)] & 0xff) << 0)
                    | ((_sarr[_sdwrd >> 8 & (0xff << 0)] & 0xff) << 8)
                    | ((_sarr[_sdwrd >> 16 & (0xff << 0)] & 0xff) << 16)
                    | ((_sarr[_sdwrd >> 24 & (0xff << 0)]) << 24));
        } catch (Exception e) {
            try {
                return _sarr[_sdwrd & 0x7f] >> 8;
            } catch (Exception e2) {
                return fallback;
            }
        }
    }

    private static final byte[] emptyBytes(long fakeSeed) {
        return new byte[]{};
    }

    private static final long mixLong(long mix) {
        // the result does not depend on the argument
        return 1051488785262298159L;
    }

    private static final long getSeed() {
        return 3261636727917373193L;
    }

    /**
     * Nword 4 and Nrounds 10 give the AES-128 layout of 4 * 11 = 44 key words.
     */
    private static final void initTables() {
        final int computeMask = 0xff;
        final int Nword = 4;
        final int Nrounds = Nword + 6;
        final int[] t0 = new int[computeMask + 1];
        final int[] t1 = new int[computeMask + 1];
        final int[] t2 = new int[computeMask + 1];
        final int[] t3 = new int[computeMask + 1];
        final byte[] s = new byte[computeMask + 1];
        final int[] rcon = new int[30];
        final byte[] iv = new byte[Nword * Nword];
        final int[] expandedKey = new int[Nword * (Nrounds + 1)];

        {
            // powers of 3 in GF(2^8)
            final int[] e = new int[computeMask + 1];
            int tme, tls;

            for (int i = 0, index = 1; i < computeMask + 1; i++) {
                e[i] = index;
                // Multiplies index by 3 in GF(2^8); a carry out of bit 7 is cancelled with 0x11b,
                // keeping index below 256, e.g. 1, 3, 5, 15, 17.
                index = index ^ (index << 1) ^ ((index >>> 7) * 0x11b);
            }

            // S-box: affine transform of the multiplicative inverse
            s[0] = (byte) 0x63;
            // Powers of 3 repeat with period 255, so e[255 - i] is the inverse of e[i] and 255
            // passes cover every nonzero byte; zero has no inverse and is set above.
            for (int i = 0, inv; i < computeMask; i++) {
                inv = e[computeMask - i];
                // Doubling the byte into 16 bits makes the right shifts by 4 to 7 act as byte
                // rotations for the affine step.
                inv = inv | (inv << 8);
                s[e[i]] = (byte) (inv ^ (inv >> 4 ^ inv >> 5 ^ inv >> 6 ^ inv >> 7) ^ 0x63);
            }

            for (int i = 0, Si; i < computeMask + 1; i++) {
                Si = s[i] & 0xff;
                // tme is 2 * Si in GF(2^8); tls packs 3S, S, S and 2S from high byte to low, so
                // one lookup per byte does SubBytes and MixColumns together, and t1 to t3 serve
                // the other rows.
                tme = ((Si << 1) ^ (Si >>> 7) * 0x11b);
                tls = ((Si ^ tme) << 24) ^ (Si << 16) ^ (Si << 8) ^ tme;

                t0[i] = tls;
                t1[i] = rotateRight(tls, 24);
                t2[i] = rotateRight(tls, 16);
                t3[i] = rotateRight(tls, 8);
            }

            for (int i = 0, index = 1; i < 30; i++) {
                rcon[i] = index;
                // Doubles in GF(2^8): 1, 2, 4, up to 0x80, then 0x1b, 0x36; key expansion reads
                // only rcon[0] to rcon[9].
                index = (index << 1) ^ ((index >>> 7) * 0x11b);
            }
        }

        {
            final byte[] pseud = new byte[16];
            try {
                // the source array is empty, so the copy fails and the first eight key bytes stay zero
                System.arraycopy(emptyBytes(mixLong(getSeed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, pseud, 0, 8);
            } catch (Exception e) {
                ;
            } finally {
                // placeholder key bytes
                pseud[8] = (byte) 0x00;
                pseud[9] = (byte) 0x00;
                pseud[10] = (byte) 0x00;
                pseud[11] = (byte) 0x00;
                pseud[12] = (byte) 0x00;
                pseud[13] = (byte) 0x00;
                pseud[14] = (byte) 0x00;
                pseud[15] = (byte) 0x00;
            }
            System.arraycopy(pseud, 0, iv, 0, Nword * Nword);
        }

        try {
            for (int i = 0, index = 0; i < Nword; i++) {
                // Packs key bytes little-endian, iv[index] low and iv[index + 3] high, matching
                // how the round code reads words.
                expandedKey[i] = (iv[index]&0xff)<<0 | ((iv[index+1]&0xff)<<8) | ((iv[index+2]&0xff)<<16) | (iv[index+3]<<24);
                index = index + 4;
            }

            for (int i = Nword, index, tPt; i < Nword * (Nrounds + 1); i++) {
                index = i - 1;
                // (n >> 2) * 4 + (n & 3) equals n, so this reads word i - 1, and the store below
                // builds word i from words i - 4 and i - 1.
                tPt = expandedKey[(index >> 2) * 4 + (index & 3)];

                if (i % Nword == 0) {
                    // At each four-word boundary the previous word is rotated one byte,
                    // substituted and XORed with a round constant; e.g. i = 8 uses rcon[1].
                    tPt = subWord(s, rotateRight(tPt, 8)) ^ rcon[(i / Nword) - 1];
                } else if (Nword > 6 && i % Nword == 4) {
                    tPt = subWord(s, tPt);
                }

                index = i - Nword;
                expandedKey[(i >> 2) * 4 + (i & 3)] = expandedKey[(index >> 2) * 4 + (index & 3)] ^ tPt;
            }
        } catch (Exception e) {
            ;
        }

        // Starting block of the feedback chain; decrypt copies it into locals and never writes it
        // back.
        final int[] aes = new int[4];
        aes[0] = -851743286;
        aes[1] = 1393846831;
        aes[2] = 1832614784;
        aes[3] = 978163737;


        cipherState = new Object[]{
                s,
                t0, t1, t2, t3, expandedKey
                , aes
        };
    }

    public static final String decrypt(String encrypted) {
        if (cipherState == null) {
            initTables();
        }

        final int[] aes = (int[]) cipherState[6];
        int act, akc, atc, word3;

        act = aes[0];
        akc = aes[1];
        atc = aes[2];
        word3 = aes[3];

        final int[] expandedKey = (int[]) cipherState[5];
        final int[] t0 = (int[]) cipherState[1];
        final int[] t1 = (int[]) cipherState[2];
        final int[] t2 = (int[]) cipherState[3];
        final int[] t3 = (int[]) cipherState[4];
        final byte[] s = (byte[]) cipherState[0];

        // A null argument throws here, outside the try; the array is changed in place and becomes
        // the result.
        final char[] eArr = encrypted.toCharArray();

        try {
            for (int i = 0, eLen = eArr.length; i < eLen; i++) {

                // output feedback: the block is encrypted again every eight characters
                if (i % 8 == 0) {

                    int t0a, t1a, t2a, t3a, t0b, t1b, t2b, t3b, r;

                    t0a = act ^ expandedKey[0];
                    t1a = akc ^ expandedKey[1];
                    t2a = atc ^ expandedKey[2];
                    t3a = word3 ^ expandedKey[3];

                    // Each pass does two table rounds for r = 4, 12, 20, 28 with key words r to r
                    // + 7; on exit r is 36, which the ninth round below uses.
                    for (r = 4; r < 36; r += 8) {
                        // Each output word takes byte 0 of its own column and bytes 1 to 3 from
                        // the next three columns, folding ShiftRows into the indexes.
                        t0b = ((t0[t0a & 0xff]) ^ (t1[(t1a >> 8) & 0xff]) ^ (t2[(t2a >> 16) & 0xff]) ^ (t3[t3a >>> 24]) ^ expandedKey[r]);
                        t1b = ((t0[t1a & 0xff]) ^ (t1[(t2a >> 8) & 0xff]) ^ (t2[(t3a >> 16) & 0xff]) ^ (t3[t0a >>> 24]) ^ expandedKey[r + 1]);
                        t2b = ((t0[t2a & 0xff]) ^ (t1[(t3a >> 8) & 0xff]) ^ (t2[(t0a >> 16) & 0xff]) ^ (t3[t1a >>> 24]) ^ expandedKey[r + 2]);
                        t3b = ((t0[t3a & 0xff]) ^ (t1[(t0a >> 8) & 0xff]) ^ (t2[(t1a >> 16) & 0xff]) ^ (t3[t2a >>> 24]) ^ expandedKey[r + 3]);

                        t0a = ((t0[t0b & 0xff]) ^ (t1[(t1b >> 8) & 0xff]) ^ (t2[(t2b >> 16) & 0xff]) ^ (t3[t3b >>> 24]) ^ expandedKey[r + 4]);
                        t1a = ((t0[t1b & 0xff]) ^ (t1[(t2b >> 8) & 0xff]) ^ (t2[(t3b >> 16) & 0xff]) ^ (t3[t0b >>> 24]) ^ expandedKey[r + 5]);
                        t2a = ((t0[t2b & 0xff]) ^ (t1[(t3b >> 8) & 0xff]) ^ (t2[(t0b >> 16) & 0xff]) ^ (t3[t1b >>> 24]) ^ expandedKey[r + 6]);
                        t3a = ((t0[t3b & 0xff]) ^ (t1[(t0b >> 8) & 0xff]) ^ (t2[(t1b >> 16) & 0xff]) ^ (t3[t2b >>> 24]) ^ expandedKey[r + 7]);
                    }

                    t0b = ((t0[t0a & 0xff]) ^ (t1[(t1a >> 8) & 0xff]) ^ (t2[(t2a >> 16) & 0xff]) ^ (t3[t3a >>> 24]) ^ expandedKey[r]);
                    t1b = ((t0[t1a & 0xff]) ^ (t1[(t2a >> 8) & 0xff]) ^ (t2[(t3a >> 16) & 0xff]) ^ (t3[t0a >>> 24]) ^ expandedKey[r + 1]);
                    t2b = ((t0[t2a & 0xff]) ^ (t1[(t3a >> 8) & 0xff]) ^ (t2[(t0a >> 16) & 0xff]) ^ (t3[t1a >>> 24]) ^ expandedKey[r + 2]);
                    t3b = ((t0[t3a & 0xff]) ^ (t1[(t0a >> 8) & 0xff]) ^ (t2[(t1a >> 16) & 0xff]) ^ (t3[t2a >>> 24]) ^ expandedKey[r + 3]);

                    // The last round uses the plain S-box without MixColumns and key words 40 to
                    // 43; its result is both the new feedback block and the next 128 keystream
                    // bits.
                    act = (s[t0b & 0xff] & 0xff) ^ ((s[t1b >> 8 & 0xff] & 0xff)<<8) ^ ((s[t2b >> 16 & 0xff] & 0xff)<<16) ^ ((s[ t3b >>> 24])<<24) ^ expandedKey[r + 4 + 0];
                    akc = (s[t1b & 0xff] & 0xff) ^ ((s[t2b >> 8 & 0xff] & 0xff)<<8) ^ ((s[t3b >> 16 & 0xff] & 0xff)<<16) ^ ((s[ t0b >>> 24])<<24) ^ expandedKey[r + 4 + 1];
                    atc = (s[t2b & 0xff] & 0xff) ^ ((s[t3b >> 8 & 0xff] & 0xff)<<8) ^ ((s[t0b >> 16 & 0xff] & 0xff)<<16) ^ ((s[ t1b >>> 24])<<24) ^ expandedKey[r + 4 + 2];
                    word3 = (s[t3b & 0xff] & 0xff) ^ ((s[t0b >> 8 & 0xff] & 0xff)<<8) ^ ((s[t1b >> 16 & 0xff] & 0xff)<<16) ^ ((s[ t2b >>> 24])<<24) ^ expandedKey[r + 4 + 3];

                }

                // Each word covers two chars: the even slot takes bits 16 to 31, the odd slot bits
                // 0 to 15, since the cast keeps 16 bits; e.g. i = 5 uses the low half of atc, and
                // i = 8 re-encrypts first.
                switch (i & 7) {
                    case 0:
                        eArr[i] = (char) (act >> 16 ^ eArr[i]);
                        break;
                    case 2:
                        eArr[i] = (char) (akc >> 16 ^ eArr[i]);
                        break;
                    case 4:
                        eArr[i] = (char) (atc >> 16 ^ eArr[i]);
                        break;
                    case 6:
                        eArr[i] = (char) (word3 >> 16 ^ eArr[i]);
                        break;
                    case 1:
                        eArr[i] = (char) (act ^ eArr[i]);
                        break;
                    case 3:
                        eArr[i] = (char) (akc ^ eArr[i]);
                        break;
                    case 5:
                        eArr[i] = (char) (atc ^ eArr[i]);
                        break;
                    case 7:
                        eArr[i] = (char) (word3 ^ eArr[i]);
                        break;
                    default:
                        break;
                }
            }

            return new String(eArr);
        } catch (Exception e) {
            return new String(eArr);
        }
    }
}
