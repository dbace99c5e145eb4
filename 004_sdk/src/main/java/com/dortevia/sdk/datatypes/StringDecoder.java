package com.dortevia.sdk.datatypes;

/**
 * Decoder for strings stored in encrypted form inside the SDK.
 */
public class StringDecoder {

    private static Object[] tables;

    /**
     * Circular-rotation right.
     * 
     * @param i
     *            value
     * @param distance
     *            number of places to shift
     */
    private static final int rotateRight(int i, int distance) {
        return (i << -distance) | (i >>> distance);
    }

    /**
     * Applies the S-box to each byte of a word.
     * 
     * @param bArr
     *            S-box
     * @param i1
     *            word
     */
    private static final int subWord(byte[] bArr, int i1) {
        try {
            return (bArr[(i1 >> 24) & 0xFF] << 24) | ((bArr[(i1 >> 16) & 0xFF] & 0xFF) << 16) | ((bArr[(i1 >> 8) & 0xFF] & 0xFF) << 8) | (bArr[(i1 & 0xFF)] & 0xFF);
        } catch (Exception e) {
            return bArr[(i1 & 0x7F)] >> 8;
        }
    }

    /**
     * Always returns an empty array; the argument is ignored.
     * 
     * @param l1
     *            ignored
     * @return empty byte array
     */
    private static final byte[] toByteArray(long l1) {
        return new byte[] {  };
    }

    /**
     * Returns a fixed value; the argument does not affect the result.
     * 
     * @param l
     *            ignored
     * @return fixed long
     */
    private static final long mixLong(long l) {
        long mixed = 5175747393406360500L;
        return mixed;
    }

    private static final long seedConstant() {
        return -1450742415858759343L;
    }

    /**
     * Initialize tables incl. s-box, T tables and the expanded key.
     */
    private static final void initTables() {
        int[] pow = new int[256];
        byte[] sBox = new byte[256];
        int[] t0 = new int[256], t1 = new int[256], t2 = new int[256],
                t3 = new int[256], roundConstants = new int[30];

        long l1 = Long.MAX_VALUE;

        /* Powers of 3 in GF(2^8) */
        int x = 1;
        for (int i = 0; i < 256; ++i) {
            pow[i] = x;
            x ^= (x << 1) ^ (((x >>> 7) * 0x11b));
        }

        /* Compute S-box */
        sBox[0] = 0x63;
        try {
            for (int i = 0; i < (256 - 1); ++i) {
                int inv = pow[((256 - 1) - i)];
                inv |= (inv << 8);
                sBox[pow[i]] = (byte) (inv ^ ((inv >> 4) ^ (inv >> 5) ^ (inv >> 6) ^ (inv >> 7)) ^ 0x63);
            }

            /* Compute T tables */
            for (int i = 0; i < 256; ++i) {
                int s = (sBox[i] & 0xFF);
                int doubled = (s << 1) ^ ((s >>> 7) * 0x11B);
                int shifted = s << 8;
                int t = ((s ^ doubled) << 24) ^ (shifted) ^ (shifted << 8) ^ doubled;
                t0[i] = t;
                t1[i] = (t << 8) | (t >>> -8);
                t2[i] = (t << 16) | (t >>> -16);
                t3[i] = (t << 24) | (t >>> -24);
            }

            /* Compute round constants */
            x = 1;
            for (int i = 0; i < 30; ++i) {
                roundConstants[i] = x;
                x = (x << 1) ^ (((x >>> 7) * 0x11b));
            }
        } catch (Exception e) {
        }

        byte[] key = new byte[16];
        try {
            /* The seed array is empty, so this copy fails and the first eight key bytes stay zero. */
            System.arraycopy(toByteArray(mixLong(seedConstant()) ^ l1 - System.currentTimeMillis() >> 63 & 0x1L), 0, key, 0, 8);
        } catch (Exception e) {
        } finally {
            /* Remaining key bytes (placeholder values) */
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }

        int nk = 4;
        int nr = nk + 6;

        /* Expand the key into 4*(nr+1) words. */
        int[] Ke = new int[(nr + 1) << 2];
        try {
            for (int i = 0, w = 0; i < 16; i += 4, w++) {
                Ke[w >> 2 << 2 | w & 3] = key[i] & 0xFF | (key[i + 1] & 0xFF) << 8
                        | (key[i + 2] & 0xFF) << 16 | key[i + 3] << 24;
            }

            for (int i = nk, words = (nr + 1) << 2; i < words; ++i) {
                int temp = Ke[(i - 1) >> 2 << 2 | (i - 1) & 3];
                if (i % nk == 0) {
                    temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[i / nk - 1];
                } else if (nk > 6 && i % nk == 4) {
                    temp = subWord(sBox, temp);
                }
                Ke[i >> 2 << 2 | i & 3] = Ke[(i - nk) >> 2 << 2 | (i - nk) & 3] ^ temp;
            }
        } catch (Exception e) {
        }

        /* Initial feedback block */
        int[] iv = new int[] { -62106361, -2013261118, 1744979694, 1008792030 };

        tables = new Object[] { sBox, t0, t1, t2, t3, Ke, iv };
    }

    /**
     * Decrypts a string by XOR-ing each 16-bit char with a keystream made by
     * repeatedly encrypting a feedback block with AES-128 (output feedback).
     * 
     * @param aeCrypt encrypted string
     * @return decrypted string
     */
    static final String decrypt(String aeCrypt) {
        int iv0, iv1, iv2, iv3;
        if (tables == null)
            initTables(); 
        int[] iv = (int[]) tables[6];
        iv0 = iv[0];
        iv1 = iv[1];
        iv2 = iv[2];
        iv3 = iv[3];
        int Nr = 10;
        int[] Ke = (int[]) tables[5];
        int[] t0 = (int[]) tables[1];
        int[] t1 = (int[]) tables[2];
        int[] t2 = (int[]) tables[3];
        int[] t3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        int[] q;
        int s0, s1, s2, s3;
        char[] crypt = aeCrypt.toCharArray();
        for (int i = 0, iLen = crypt.length; i < iLen; i++) {
            if ((i % 8) == 0) {
                /* Encrypt the feedback block for the next eight chars of keystream */
                s0 = iv0 ^ Ke[0];
                s1 = iv1 ^ Ke[1];
                s2 = iv2 ^ Ke[2];
                s3 = iv3 ^ Ke[3];
                int k = 4;
                for (int r = Nr - 1; r > 1; r -= 2) {
                    iv0 = t0[s0 & 0xFF] ^ t1[(s1 >> 8) & 0xFF] ^ t2[(s2 >> 16) & 0xFF] ^ t3[(s3 >>> 24)] ^ Ke[k];
                    iv1 = t0[s1 & 0xFF] ^ t1[(s2 >> 8) & 0xFF] ^ t2[(s3 >> 16) & 0xFF] ^ t3[(s0 >>> 24)] ^ Ke[k + 1];
                    iv2 = t0[s2 & 0xFF] ^ t1[(s3 >> 8) & 0xFF] ^ t2[(s0 >> 16) & 0xFF] ^ t3[(s1 >>> 24)] ^ Ke[k + 2];
                    iv3 = t0[s3 & 0xFF] ^ t1[(s0 >> 8) & 0xFF] ^ t2[(s1 >> 16) & 0xFF] ^ t3[(s2 >>> 24)] ^ Ke[k + 3];
                    k += 4;
                    s0 = t0[iv0 & 0xFF] ^ t1[(iv1 >> 8) & 0xFF] ^ t2[(iv2 >> 16) & 0xFF] ^ t3[(iv3 >>> 24)] ^ Ke[k];
                    s1 = t0[iv1 & 0xFF] ^ t1[(iv2 >> 8) & 0xFF] ^ t2[(iv3 >> 16) & 0xFF] ^ t3[(iv0 >>> 24)] ^ Ke[k + 1];
                    s2 = t0[iv2 & 0xFF] ^ t1[(iv3 >> 8) & 0xFF] ^ t2[(iv0 >> 16) & 0xFF] ^ t3[(iv1 >>> 24)] ^ Ke[k + 2];
                    s3 = t0[iv3 & 0xFF] ^ t1[(iv0 >> 8) & 0xFF] ^ t2[(iv1 >> 16) & 0xFF] ^ t3[(iv2 >>> 24)] ^ Ke[k + 3];
                    k += 4;
                }
                iv0 = t0[s0 & 0xFF] ^ t1[(s1 >> 8) & 0xFF] ^ t2[(s2 >> 16) & 0xFF] ^ t3[(s3 >>> 24)] ^ Ke[k];
                iv1 = t0[s1 & 0xFF] ^ t1[(s2 >> 8) & 0xFF] ^ t2[(s3 >> 16) & 0xFF] ^ t3[(s0 >>> 24)] ^ Ke[k + 1];
                iv2 = t0[s2 & 0xFF] ^ t1[(s3 >> 8) & 0xFF] ^ t2[(s0 >> 16) & 0xFF] ^ t3[(s1 >>> 24)] ^ Ke[k + 2];
                iv3 = t0[s3 & 0xFF] ^ t1[(s0 >> 8) & 0xFF] ^ t2[(s1 >> 16) & 0xFF] ^ t3[(s2 >>> 24)] ^ Ke[k + 3];
                k += 4;
                s0 = (sBox[iv0 & 0xFF] & 0xFF) ^ ((sBox[(iv1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(iv2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[(iv3 >>> 24)] << 24) ^ Ke[k];
                s1 = (sBox[iv1 & 0xFF] & 0xFF) ^ ((sBox[(iv2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(iv3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[(iv0 >>> 24)] << 24) ^ Ke[k + 1];
                s2 = (sBox[iv2 & 0xFF] & 0xFF) ^ ((sBox[(iv3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(iv0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[(iv1 >>> 24)] << 24) ^ Ke[k + 2];
                s3 = (sBox[iv3 & 0xFF] & 0xFF) ^ ((sBox[(iv0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sBox[(iv1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sBox[(iv2 >>> 24)] << 24) ^ Ke[k + 3];
                /* The encrypted block becomes the next feedback block */
                iv0 = s0;
                iv1 = s1;
                iv2 = s2;
                iv3 = s3;
            }
            crypt[i] ^= ((q = new int[] { iv0, iv1, iv2, iv3 })[i % 8 / 2] >> (16 * (1 - i % 2)));
        }
        return new String(crypt);
    }
}
