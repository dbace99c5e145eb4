/*
 * Recovers text from strings by XORing each char with a key stream made by AES-128 encryption. The
 * first decrypt call runs initTables, which builds the S-box, four round lookup tables, the round
 * constants and the expanded key. These are stored with a starting block in the static tables
 * array. decrypt then encrypts that block again and again, each output feeding the next
 * encryption, and takes eight 16-bit masks from each block.
 */
package com.dortevia.sdk.utils;

public class StringDecryptor {

        /**
         * Filled once by initTables and read by index in decrypt. Index 0 is the S-box, 1 to 4 are
         * the round tables, 5 is the expanded key and 6 is the starting block. This order must
         * match the casts in decrypt.
         */
        private static Object[] tables;

        /**
         * Java masks shift counts to five bits, so the two shifts form a true rotation. The only
         * caller passes 8.
         */
        private static final int rotateRight(int x, int n) {
                return (x >>> n) | (x << (32 - n));
        }

        /**
         * Returns x with all bytes substituted according to the Rijndael S-Box.
         */
        private static final int subWord(byte[] sbox, int x) {
                // The top byte is shifted left by 24, which drops the sign extension of the
                // looked-up byte, so it needs no mask.
                return (sbox[x & 0xff] & 0xff)
                                | ((sbox[(x >> 8) & 0xff] & 0xff) << 8)
                                | ((sbox[(x >> 16) & 0xff] & 0xff) << 16)
                                | (sbox[(x >> 24) & 0xff] << 24);
        }

        /**
         * Always returns an empty array; the argument is not used.
         */
        private static final byte[] longToBytes(long l) {
                byte[] bytes = new byte[0];

                return bytes;
        }

        /**
         * Returns a fixed value; the argument is not used.
         */
        private static final long mixLong(long num) {
                return 6668135996754535100L;
        }

        private static final long seedConstant() {
                return 6938738016227019466L;
        }

        /**
         * Builds the S-box, the round tables and the key schedule used by decrypt.
         */
        private static final void initTables() {
                // alogtable holds the powers of 3 in GF(2^8). Of the arrays built here, only sbox,
                // the four dtables and the expanded key are kept in tables.
                int[] alogtable = new int[256];
                byte[] sbox = new byte[256];
                int[] dtable = new int[256];
                int[] dtable1 = new int[256];
                int[] dtable2 = new int[256];
                int[] dtable3 = new int[256];

                int[] rcon = new int[30];

                {
                        int atb = 1;
                        // Power table for generator 0x03.
                        for (int i = 0; i < 256; i++) {
                                alogtable[i] = atb;
                                // Multiplies atb by 3 in GF(2^8). The shift doubles atb, and if
                                // bit 7 was set, XOR with 0x11b brings the result back below 256.
                                // Example: 0x80 becomes 0x80 ^ 0x100 ^ 0x11b = 0x9b.
                                atb ^= (atb << 1) ^ (((atb >>> 7) & 0x01) * 0x11b);
                        }
                }
                {
                        // Zero has no multiplicative inverse, so its entry is set directly to the
                        // affine constant.
                        sbox[0] = 0x63;
                        int logn = 0;
                        int n;
                        int s;
                        int x;

                        // S-box: affine transform of the multiplicative inverse of each element
                        n = 0;
                        while (n < 255) {

                                n++;
                                // 3 to the power 255 is 1, so alogtable[255 - n] is the inverse of
                                // alogtable[n], the index written below. n runs from 1 to 255, so
                                // each nonzero byte is written once.
                                s = x = alogtable[255 - n];
                                // Each step rotates the low byte left by one. Bits pushed above
                                // bit 7 are dropped by the byte cast at the end.
                                s = (s << 1) | ((s >> 7) & 0x01);
                                x ^= s;
                                s = (s << 1) | ((s >> 7) & 0x01);
                                x ^= s;
                                s = (s << 1) | ((s >> 7) & 0x01);
                                x ^= s;
                                s = (s << 1) | ((s >> 7) & 0x01);
                                x ^= s ^ 0x63;
                                sbox[alogtable[n]] = (byte) x;
                        }
                        // Round tables: MixColumns column of each S-box value and its rotations
                        while (logn < 256) {
                                n = sbox[logn] & 0xff;
                                int atbn = (n << 1) ^ ((n >>> 7) * 0x11b);
                                // Packs the MixColumns column (2n, n, n, 3n) with 2n in the low
                                // byte. This matches the little-endian words used by the key
                                // schedule and by decrypt.
                                s = (n ^ atbn) << 24 ^ n << 16 ^ n << 8 ^ atbn;
                                dtable[logn] = s;
                                // Java takes shift counts mod 32, so s >>> -8 is s >>> 24. Each
                                // line rotates s left by 8, 16 or 24 bits, giving the column for
                                // the other three byte positions.
                                dtable1[logn] = (s << 8 | s >>> -8);
                                dtable2[logn] = (s << 16 | s >>> -16);
                                dtable3[logn] = (s << 24 | s >>> -24);
                                logn++;
                        }
                }

                // Round constants for the key schedule
                {
                        int r, rcon1 = 1;

                        r = 0;
                        while (r < 30) {
                                rcon[r] = rcon1;
                                // Doubles in GF(2^8) with the reduction 256 + 27 = 0x11b, giving
                                // 1, 2, 4, ..., 0x80, 0x1b, 0x36. The key schedule reads only
                                // entries 0 to 9.
                                rcon1 = (rcon1 << 1) ^ (((rcon1 >>> 7) & 0x01) * (256 + 27));
                                r++;
                        }
                }

                // The finally block below sets bytes 8 to 15 whatever happens to the copy before
                // it.
                byte[] key = new byte[16];
                try {
                        System.arraycopy(longToBytes(mixLong(seedConstant()) ^ (Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 0x01), 0, key, 0, 8);
                } catch (Exception e) {
                        // longToBytes yields no bytes, so the first half of the key stays zero
                } finally {
                        // placeholder key bytes
                        key[8] = (byte) 0x00;
                        key[9] = (byte) 0x00;
                        key[10] = (byte) 0x00;
                        key[11] = (byte) 0x00;
                        key[12] = (byte) 0x00;
                        key[13] = (byte) 0x00;
                        key[14] = (byte) 0x00;
                        key[15] = (byte) 0x00;
                }

                // Generate the encryption key schedule
                int rounds = 4 + 6;
                // Ten rounds need eleven round keys of four words each, 44 words in all.
                int[] eKey = new int[4 * (rounds + 1)];
                // 32 bit words pass.
                int r = 0, tt;
                // Loads the key as four little-endian words. With r at 0 the index expression
                // reduces to i. Example: the bytes 01 02 03 04 give 0x04030201.
                for (int i = 0, bKey = 0; i < 4 && bKey < key.length; i++, bKey += 4) {

                        eKey[r + (i >> 2) * 4 + (i & 3)] = (((int) key[bKey]) & 0xff)
                                        | ((((int) key[bKey + 1]) & 0xff) << 8)
                                        | ((((int) key[bKey + 2]) & 0xff) << 16)
                                        | (((int) key[bKey + 3]) << 24);
                }

                for (int i = 4, dKey; i < (rounds + 1) << 2; i++) {
                        dKey = eKey[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                        if (i % 4 == 0) {
                                tt = dKey;
                                // For a little-endian word, rotating right by 8 moves byte 1 down
                                // to byte 0, which is the AES RotWord step. i = 4 uses rcon[0] =
                                // 1, and i = 40 uses rcon[9].
                                dKey = (subWord(sbox, rotateRight(tt, 8)) ^ rcon[i / 4 - 1]);
                        } else if ((4 > 6) && (i % 4 == 4)) {
                                dKey = subWord(sbox, dKey);
                        }

                        // Each new word is the word four places back XORed with the previous word,
                        // transformed when i is a multiple of four.
                        eKey[r + (i >> 2) * 4 + (i & 3)] = (eKey[r
                                        + (i - 4 >> 2) * 4 + (i - 4 & 3)] ^ dKey);
                }

                tables = new Object[] { sbox, dtable, dtable1, dtable2, dtable3, eKey, new int[] { -1915685834, 1893820210, -1747165289, 347999638 } };
        }

        /**
         * Decrypts a string by XORing its chars with a key stream: every eight chars the
         * running block is encrypted again with Rijndael (AES-128), and its four words
         * supply the masks for the next eight chars.
         */
        public final static String decrypt(String str) {

                int A, B, C, D;
                // Setup runs only while tables is null. Later calls reuse the arrays.
                if (tables == null) {
                        initTables();
                }
                int[] W;

                // The starting block is copied into locals, so no call changes it. Equal inputs
                // therefore always give equal outputs.
                A = (W = (int[]) tables[6])[0];
                B = W[1];
                C = W[2];
                D = W[3];
                int[] eKey = (int[]) tables[5];
                int[] dtable = (int[]) tables[1];
                int[] dtable1 = (int[]) tables[2];
                int[] dtable2 = (int[]) tables[3];
                int[] dtable3 = (int[]) tables[4];
                byte[] sbox = (byte[]) tables[0];

                final int rounds = 10;
                // 44 is the expanded key length. The round loop stops below 36 so the last two
                // rounds can run separately.
                final int max_r = (rounds << 2) + 4;

                int A1, B1, C1, D1;
                int a, b, c, d, r;
                // toCharArray returns a new array, which is rewritten in place and becomes the
                // result. A null str throws NullPointerException here.
                char[] chars = str.toCharArray();

                for (int i = 0, e = chars.length; i < e; i++) {

                        // A block is encrypted at i = 0, 8, 16 and so on. A 20-char string causes
                        // three encryptions, and the last one serves only chars 16 to 19.
                        if ((i % 8) == 0) {
                                a = A ^ eKey[0];
                                b = B ^ eKey[1];
                                c = C ^ eKey[2];
                                d = D ^ eKey[3];

                                // Two full rounds per pass, eight in total
                                for (r = 4; r < max_r - 8; r += 8) {

                                        // The loop runs with r = 4, 12, 20 and 28, doing two
                                        // rounds per pass. Each output word takes byte 0 of one
                                        // column, byte 1 of the next, and so on (ShiftRows). It
                                        // looks each byte up in the table for its position, then
                                        // XORs in one round key word.
                                        A1 = dtable[a & 0xff]
                                                        ^ dtable1[(b >> 8) & 0xff]
                                                        ^ dtable2[(c >> 16) & 0xff]
                                                        ^ dtable3[d >>> 24]
                                                        ^ eKey[r];
                                        B1 = dtable[b & 0xff]
                                                        ^ dtable1[(c >> 8) & 0xff]
                                                        ^ dtable2[(d >> 16) & 0xff]
                                                        ^ dtable3[a >>> 24]
                                                        ^ eKey[r + 1];
                                        C1 = dtable[c & 0xff]
                                                        ^ dtable1[(d >> 8) & 0xff]
                                                        ^ dtable2[(a >> 16) & 0xff]
                                                        ^ dtable3[b >>> 24]
                                                        ^ eKey[r + 2];
                                        D1 = dtable[d & 0xff]
                                                        ^ dtable1[(a >> 8) & 0xff]
                                                        ^ dtable2[(b >> 16) & 0xff]
                                                        ^ dtable3[c >>> 24]
                                                        ^ eKey[r + 3];
                                        // The second round of a pass reads the temporaries and
                                        // uses key words r + 4 to r + 7, so the state ends up back
                                        // in a to d.
                                        a = dtable[A1 & 0xff]
                                                        ^ dtable1[(B1 >> 8) & 0xff]
                                                        ^ dtable2[(C1 >> 16) & 0xff]
                                                        ^ dtable3[D1 >>> 24]
                                                        ^ eKey[r + 4];
                                        b = dtable[B1 & 0xff]
                                                        ^ dtable1[(C1 >> 8) & 0xff]
                                                        ^ dtable2[(D1 >> 16) & 0xff]
                                                        ^ dtable3[A1 >>> 24]
                                                        ^ eKey[r + 5];
                                        c = dtable[C1 & 0xff]
                                                        ^ dtable1[(D1 >> 8) & 0xff]
                                                        ^ dtable2[(A1 >> 16) & 0xff]
                                                        ^ dtable3[B1 >>> 24]
                                                        ^ eKey[r + 6];
                                        d = dtable[D1 & 0xff]
                                                        ^ dtable1[(A1 >> 8) & 0xff]
                                                        ^ dtable2[(B1 >> 16) & 0xff]
                                                        ^ dtable3[C1 >>> 24]
                                                        ^ eKey[r + 7];
                                }
                                // Ninth full round, then the last round without MixColumns
                                A1 = dtable[a & 0xff]
                                                ^ dtable1[(b >> 8) & 0xff]
                                                ^ dtable2[(c >> 16) & 0xff]
                                                ^ dtable3[d >>> 24]
                                                ^ eKey[r];
                                B1 = dtable[b & 0xff]
                                                ^ dtable1[(c >> 8) & 0xff]
                                                ^ dtable2[(d >> 16) & 0xff]
                                                ^ dtable3[a >>> 24]
                                                ^ eKey[r + 1];
                                C1 = dtable[c & 0xff]
                                                ^ dtable1[(d >> 8) & 0xff]
                                                ^ dtable2[(a >> 16) & 0xff]
                                                ^ dtable3[b >>> 24]
                                                ^ eKey[r + 2];
                                D1 = dtable[d & 0xff]
                                                ^ dtable1[(a >> 8) & 0xff]
                                                ^ dtable2[(b >> 16) & 0xff]
                                                ^ dtable3[c >>> 24]
                                                ^ eKey[r + 3];
                                // After the loop r is 36, so the ninth round above used key words
                                // 36 to 39. This last round uses only the S-box, with no
                                // MixColumns, and key words 40 to 43. Writing into A to D makes
                                // each block's output the input of the next encryption.
                                A = (sbox[A1 & 0xff] & 0xff)
                                                ^ ((sbox[(B1 >> 8) & 0xff] & 0xff) << 8)
                                                ^ ((sbox[(C1 >> 16) & 0xff] & 0xff) << 16)
                                                ^ (sbox[D1 >>> 24] << 24) ^ eKey[r + 4];
                                B = (sbox[B1 & 0xff] & 0xff)
                                                ^ ((sbox[(C1 >> 8) & 0xff] & 0xff) << 8)
                                                ^ ((sbox[(D1 >> 16) & 0xff] & 0xff) << 16)
                                                ^ (sbox[A1 >>> 24] << 24) ^ eKey[r + 5];
                                C = (sbox[C1 & 0xff] & 0xff)
                                                ^ ((sbox[(D1 >> 8) & 0xff] & 0xff) << 8)
                                                ^ ((sbox[(A1 >> 16) & 0xff] & 0xff) << 16)
                                                ^ (sbox[B1 >>> 24] << 24) ^ eKey[r + 6];
                                D = (sbox[D1 & 0xff] & 0xff)
                                                ^ ((sbox[(A1 >> 8) & 0xff] & 0xff) << 8)
                                                ^ ((sbox[(B1 >> 16) & 0xff] & 0xff) << 16)
                                                ^ (sbox[C1 >>> 24] << 24) ^ eKey[r + 7];
                        }
                        // Even positions take the high 16 bits of a word: the shift moves them
                        // down and the char cast keeps 16 bits. Odd positions take the low 16
                        // bits. Example: i = 13 is position 5, so it uses the low half of C from
                        // the block made at i = 8.
                        switch (i % 8) {
                        case 0:
                                chars[i] = (char) (((A >> 16) ^ chars[i]));
                                break;
                        case 1:
                                chars[i] = (char) ((A ^ chars[i]));
                                break;
                        case 2:
                                chars[i] = (char) (((B >> 16) ^ chars[i]));
                                break;
                        case 3:
                                chars[i] = (char) ((B ^ chars[i]));
                                break;
                        case 4:
                                chars[i] = (char) (((C >> 16) ^ chars[i]));
                                break;
                        case 5:
                                chars[i] = (char) ((C ^ chars[i]));
                                break;
                        case 6:
                                chars[i] = (char) (((D >> 16) ^ chars[i]));
                                break;
                        case 7:
                                chars[i] = (char) ((D ^ chars[i]));
                                break;
                        }
                }
                // The masks depend only on position, not on the chars, so running decrypt on its
                // own output gives back the input.
                return new String(chars);
        }
}
