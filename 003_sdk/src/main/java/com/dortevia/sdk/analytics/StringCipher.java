/*
 * Turns a string into another of the same length by XORing each char with a key stream from the
 * AES-128 block cipher. Because it is an XOR, the same call both encodes and decodes. initTables
 * builds the S-box, the four round lookup tables, the expanded key and the starting block once,
 * and stores them in tables. decrypt then encrypts that block over and over. Each result yields
 * the stream for the next eight chars and becomes the input for the next block.
 */
package com.dortevia.sdk.analytics;

// Decodes the obfuscated string constants with an AES key stream
public class StringCipher
{
    /**
     * Looks up each of the four bytes of k0 in the S-box and packs the results back into their
     * positions. The top byte is left unmasked, because shifting it by 24 drops its sign bits.
     */
    private final static int subWord(byte keyword_[], int k0) {
        return ((keyword_[k0 >> 24 & 255] << 24 ^ (keyword_[k0 >> 16 & 255] & 255) << 16) ^ (keyword_[k0 >> 8 & 255] & 255) << 8) ^ (keyword_[k0 & 255] & 255);
    }
    /**
     * Rotates w right by n bits, so n = 8 moves each byte down one position.
     */
    private static final int rotateRight(int w, int n) {
        return w << 32 - n | w >>> n;
    }
    private static final byte[] emptyBlock(long seed) {
        return new byte[0];
    }
    private static final long mixLong(long n) {
        return 496143921286197882L;
    }
    private static final long seedConstant() {
        return -6529740555505048580L;
    }

    /**
     * Builds the tables on first use. Every array is derived here; none is read from outside.
     */
    private static void initTables(){
        int i; int j;

        // powers of 3 in GF(2^8)
        var x = new int[0x100];

        //map S-Box
        var sBox = new byte[0x100];

        var te0 = new int[0x100];
        var te1 = new int[0x100];
        var te2 = new int[0x100];
        var te3 = new int[0x100];

        var Rcon = new int[0x1E];

        // x[i] holds 3 to the power i in GF(2^8). Each step XORs j with j times 2, reduced by
        // 0x11B, which multiplies it by 3. For example, 1 becomes 3, then 5.
        for (i = 0, j = 1; i < 0x100; i++) {
            x[i] = j;
            j ^= j << 1 ^ (j >>> 7) * 0x11B;
        }

        // Zero has no multiplicative inverse, so its entry is the affine constant alone.
        sBox[0] = 0x63;

        // the inverse of 3^i is 3^(255 - i)
        for (i = 0; i < 255; i++) {
            j = x[255 - i];

            // Copying the byte into bits 8 to 15 lets the right shifts act as byte rotations.
            // XORing them applies the S-box affine step, and the byte cast keeps the low eight
            // bits.
            j |= j << 8;
            j ^= (j >> 4) ^ (j >> 5) ^ (j >> 6) ^ (j >> 7);
            sBox[x[i]] = (byte) (j ^ 0x63);
        }

        for (i = 0; i < 0x100; i++) {

            var s = sBox[i] & 0xff;
            // t is s times 2 in GF(2^8), and s ^ t is s times 3.
            var t = (s << 1) ^ ((s >>> 7) * 0x11B);

            // Packs the MixColumns column (2s, s, s, 3s) with the lowest byte first, matching the
            // little-endian word layout of the round keys.
            j = ((s ^ t) << 24) ^ ((s << 16)|(s << 8)) ^ t;
            j &= 0xffffffff;

            te0[i] = j;
            // te1 to te3 are te0 rotated by one, two and three bytes. A round can then combine
            // four lookups per column with no rotation at run time.
            te1[i] = (j << 8)  | (j >>> 24);
            te2[i] = (j << 16) | (j >>> 16);
            te3[i] = (j << 24) | (j >>> 8);
        }

        for (i = 0, j = 1; i < 0x1E; i++) {
            // Rcon holds the successive powers of 2 in GF(2^8): 1, 2, 4, up to 0x80, then 0x1B,
            // 0x36 and so on.
            Rcon[i] = j;
            j = j << 1 ^ (j >>> 7) * 0x11B;
        }

        var k = new byte[16];
        try {
            System.arraycopy(emptyBlock(mixLong(seedConstant()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, k, 0, 8);
        } catch (Exception e) {
            // the seed block is empty, so the first eight key bytes stay zero
        } finally {
            // placeholder key bytes
            k[8] = 0;
            k[9] = 0;
            k[10] = 0;
            k[11] = 0;
            k[12] = 0;
            k[13] = 0;
            k[14] = 0;
            k[15] = 0;
        }

        var Nk = 4;
        var Nr = Nk + 6;
        // Four key words give ten rounds and a schedule of 44 words.
        var w = new int[(Nr + 1) * 4];

        for (i = 0, j = 0; j < k.length; i++, j += 4) {
            // Packs each four key bytes into one word, lowest byte first. The last byte needs no
            // mask, since shifting by 24 discards its sign extension.
            w[i] = (k[j]&0xff)|(k[j + 1]&0xff) << 8 | (k[j+2]&0xff) << 16 | k[j+3] << 24;
        }

        for (i = Nk, j = Nr + 1 << 2; i < j; ++i) {
            var wi1 = w[i - 1];

            if (i % Nk == 0) {
                // On every fourth word, the previous word is rotated by one byte, put through the
                // S-box and XORed with the round constant. Because the words are little-endian,
                // rotating right by 8 gives the standard left rotation of the byte order.
                wi1 = subWord(sBox, rotateRight(wi1, 8)) ^ Rcon[i / Nk - 1];
            }
            else if (Nk > 6 && i % Nk == 4){
                wi1 = subWord(sBox, wi1);
            }

            w[i] = w[i - Nk] ^ wi1;
        }

        // placeholder initial block
        tables = new Object[]{sBox, te0, te1, te2, te3,w, new int[]{0x00000000, 0x00000000, 0x00000000, 0x00000000}};
    }

    /**
     * Built lazily by the first decrypt call. It holds the S-box, te0 to te3, the round keys and
     * the starting block, in that index order, and the casts in decrypt depend on that order.
     */
    private static Object[] tables;

    /**
     * Returns a new string the same length as the input. An empty input returns an empty string,
     * and a null input throws.
     */
    static final String decrypt(String input){
        if(tables == null) {initTables();}

        // Every call starts from this same block, so every string is XORed with the same stream
        // from its first char.
        var counter = (int[]) tables[6];

        int block0 = counter[0];
        int block1 = counter[1];
        int block2 = counter[2];
        int block3 = counter[3];

        var roundKeys = (int[]) tables[5];

        var te0 = (int[]) tables[1];
        var te1 = (int[]) tables[2];
        var te2 = (int[]) tables[3];
        var te3 = (int[]) tables[4];
        var sBox = (byte[]) tables[0];

        var chars = input.toCharArray();
        for (var i = 0; i<chars.length;i++) {
            // every eight chars the block is encrypted again to give the next key stream
            if (i%8==0) {
                // The first round key is added, then each pass of the loop runs two rounds at l =
                // 4, 12, 20 and 28, eight rounds in all.
                int s0 = block0 ^ roundKeys[0];
                int s1 = block1 ^ roundKeys[1];
                int s2 = block2 ^ roundKeys[2];
                int s3 = block3 ^ roundKeys[3];
                var l = 4;
                int t0, t1, t2, t3;
                for (; l < 36; ) {
                    t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ roundKeys[l];
                    t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ roundKeys[l + 1];
                    t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ roundKeys[l + 2];
                    t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ roundKeys[l + 3];
                    s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24] ^ roundKeys[l + 4];
                    s1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24] ^ roundKeys[l + 5];
                    s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24] ^ roundKeys[l + 6];
                    s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24] ^ roundKeys[l + 7];
                    l += 8;
                }
                // The ninth full round. The tenth and last round uses the S-box alone with no
                // column mixing, and takes key words 40 to 43.
                t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24] ^ roundKeys[l];
                t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24] ^ roundKeys[l + 1];
                t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24] ^ roundKeys[l + 2];
                t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24] ^ roundKeys[l + 3];
                l += 4;
                // The cipher output becomes the next input block, so each group of eight chars
                // uses the encryption of the previous stream block.
                block0 = sBox[t0 & 0xff] & 0xff ^ (sBox[t1 >> 8 & 0xff] & 0xff) << 8 ^ (sBox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t3 >>> 24] << 24 ^ roundKeys[l];
                block1 = sBox[t1 & 0xff] & 0xff ^ (sBox[t2 >> 8 & 0xff] & 0xff) << 8 ^ (sBox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t0 >>> 24] << 24 ^ roundKeys[l + 1];
                block2 = sBox[t2 & 0xff] & 0xff ^ (sBox[t3 >> 8 & 0xff] & 0xff) << 8 ^ (sBox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t1 >>> 24] << 24 ^ roundKeys[l + 2];
                block3 = sBox[t3 & 0xff] & 0xff ^ (sBox[t0 >> 8 & 0xff] & 0xff) << 8 ^ (sBox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[t2 >>> 24] << 24 ^ roundKeys[l + 3];
            }

            switch (i%8){
                // Each 32-bit word supplies two chars, its high 16 bits first and then its low 16
                // bits, and the char cast keeps the low 16 bits. For example, index 9 is case 1 of
                // the second block, so it uses the low half of block0.
                case 0: {chars[i]=(char)(block0 >> 16^chars[i]); break;}
                case 1: {chars[i]=(char)(block0^chars[i]); break;}
                case 2: {chars[i]=(char)(block1 >> 16^chars[i]); break;}
                case 3: {chars[i]=(char)(block1^chars[i]); break;}
                case 4: {chars[i]=(char)(block2 >> 16^chars[i]); break;}
                case 5: {chars[i]=(char)(block2^chars[i]); break;}
                case 6: {chars[i]=(char)(block3 >> 16^chars[i]); break;}
                case 7: {chars[i]=(char)(block3^chars[i]); break;}
                default:{}
            }
        }

        return new String(chars);

    }
}
