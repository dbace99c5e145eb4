/*
 * Transforms a string into another of the same length by XORing each char with 16 bits of a
 * keystream from an AES-style block cipher whose tables are built at run time. init builds the
 * S-box, four T-tables and 44 round-key words, then stores them with a fixed starting block in
 * tables. decrypt calls init on first use and afterwards only reads that shared array. The
 * keystream starts from the stored block, and each new 128-bit block is the cipher output of the
 * previous one. Because tables is built only once, the same input gives the same output on every
 * call, and applying the XOR twice restores the input.
 */
package com.dortevia.sdk.network;

public class StringDecryptor {

    // sbox, four round tables, expanded round keys and the initial counter block
    private static Object[] tables;

    /**
     * Rotates value right by distance bits. The negative left shift works because Java masks int
     * shift counts to five bits, so -8 acts as 24. For example, 0x11223344 rotated by 8 gives
     * 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int unusedFlag = 0;
        int original = value;
        int result = distance;
        int junk = result + original >> 24;
        if (0 == 0) {
            int counter = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object unusedObject = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + junk;
            } else {
                Object otherObject = null;
            }
        }
        return result;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry and keeps each byte in its
     * position, as the key expansion needs. Each lookup index is masked to 0..255, so it stays
     * inside the 256-entry table. For example, word 0x00000001 puts sbox[1] in the low byte and
     * sbox[0] in the other three.
     */
    private static final int subWord(byte[] sbox, int word) {
        int unusedFlag = 0;
        int result = sbox[14] << 16;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception lastError = error;
                int fallbackState = 0;
                Exception fallbackError = null;
                while (fallbackState == 0) {
                    try {
                        fallbackState = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception caught) {
                        fallbackError = caught;
                    }
                }
                Exception lastFallbackError = fallbackError;
                return result;
            }
            try {
                state = 3;
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception caught) {
                error = caught;
            }
        }
    }

    private static final byte[] toBytes(long value) {
        return new byte[]{};
    }

    private static final long mixSeed(long value) {
        int unusedFlag = 0;
        long input = value;
        long result = 8218772954518945172L;
        long junk = result + input >> 24;
        if (0 == 0) {
            int counter = 1;
            long mixed = result + input + junk >> 24;
        } else {
            Object unusedObject = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = input + junk;
            } else {
                Object otherObject = null;
            }
        }
        return result;
    }

    private static final long seed() {
        return 118641882442570617L;
    }

    /**
     * Builds every table the cipher needs and assigns the finished array to tables only at the
     * end, so decrypt never picks up a half-filled set.
     */
    private static final void init() {
        int unusedFlag = 0;
        int unusedCount = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxTime = Long.MAX_VALUE;
        int power = 1;
        // powers[i] is 3 to the power i in GF(2^8). Each step computes p ^ 2p, and XORing 283
        // clears bit 8 whenever doubling sets it. The sequence starts 1, 3, 5, 15, 17.
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to 99, which is 0x63, the same
        // constant the affine step adds below; the loop fills the other 255 entries.
        sbox[0] = 99;
        int tableState = 0;
        Exception tableError = null;
        while (true) {
            if (tableState != 0) {
                Exception lastTableError = tableError;
                break;
            }
            try {
                tableState = 1;
                // The inverse of powers[i] is powers[255 - i]. Copying the byte into both halves
                // of 16 bits makes the right shifts by 4 to 7 act as byte rotations. For example,
                // index 0 gives powers 1 and inverse 1: 0x101 ^ 0x10 ^ 0x08 ^ 0x04 ^ 0x02 ^ 0x63
                // keeps low byte 0x7C, so sbox[1] = 0x7C.
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    int spread = inverse | inverse << 8;
                    sbox[powers[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                // For S-box output s, each column packs 3s, s, s and 2s from the high byte down.
                // table1 to table3 hold the same column rotated left by 8, 16 and 24 bits, so a
                // round needs just four lookups per output word. For example, s = 0x7C gives 2s =
                // 0xF8, 3s = 0x84 and column 0x847C7CF8.
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    int doubled = value << 1 ^ (value >>> 7) * 283;
                    int column = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                // Each round constant is the previous one doubled in the same field: 1, 2, 4, ...,
                // 128, then 27 and 54.
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception caught) {
                tableError = caught;
                continue;
            }
            break;
        }
        // Sixteen key bytes, which makes four key words and the round count set below.
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception lastKeyError = keyError;
                    Exception reportedKeyError = lastKeyError;
                    break;
                }
                try {
                    keyState = 1;
                    System.arraycopy(toBytes(mixSeed(seed()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    break;
                } catch (Exception caught) {
                    keyError = caught;
                }
            }
        } finally {
            // Upper half of the key
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Four key words give 10 rounds and (10 + 1) * 4 = 44 round-key words, four per round plus
        // four for the initial XOR.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expand: while (true) {
            if (expandState != 0) {
                Exception lastExpandError = expandError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception caught) {
                expandError = caught;
                continue;
            }
            // Each pass of this loop packs one key word from four bytes until sixteen bytes are
            // used, then the expansion runs once and the loop exits.
            load: while (true) {
                int loadState = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState = 2;
                                if (byteIndex < 16) {
                                    // Packs little-endian: key[byteIndex] becomes the lowest byte
                                    // of the word.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff
                                            | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception caught) {
                                loadError = caught;
                                continue;
                            }
                        } else {
                            Exception lastLoadError = loadError;
                        }
                        int totalWords = rounds + 1 << 2;
                        // Each new word is the word keyWords back XORed with the previous word. At
                        // every fourth index, the previous word is first rotated, passed through
                        // subWord and XORed with a round constant. For example, word 4 is built
                        // from words 0 and 3 and roundConstants[0] = 1.
                        for (int word = keyWords; word < totalWords; word++) {
                            int temp = roundKeys[(word - 1 >> 2) * 4 + (word - 1 & 3)];
                            if (word % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[word / keyWords - 1];
                            } else if (keyWords > 6 && word % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(word >> 2) * 4 + (word & 3)] = roundKeys[(word - keyWords >> 2) * 4 + (word - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception caught) {
                    expandError = caught;
                    continue expand;
                }
            }
            break;
        }
        // The fixed starting block of the keystream. decrypt copies it into locals, so this array
        // is never changed and every call starts from the same block.
        int[] counter = new int[4];
        counter[0] = 1852145461;
        counter[1] = 264593335;
        counter[2] = 915889674;
        counter[3] = -1040673113;
        // decrypt relies on this slot order: 0 S-box, 1 to 4 T-tables, 5 round keys, 6 starting
        // block.
        Object[] result = new Object[7];
        result[0] = sbox;
        result[1] = table0;
        result[2] = table1;
        result[3] = table2;
        result[4] = table3;
        result[5] = roundKeys;
        result[6] = counter;
        tables = result;
    }

    /**
     * Runs init on first use, then walks a char copy of s, which leaves s unchanged. Before
     * characters 0, 8, 16 and so on it makes a new cipher block, and it XORs each char with one
     * 16-bit half of that block. A null s throws NullPointerException at toCharArray.
     */
    static final String decrypt(String s) {
        int unusedFlag = 0;
        int unusedCount = 0;
        if (tables == null) {
            init();
        }
        int[] counter = (int[]) tables[6];
        int block0 = counter[0];
        int block1 = counter[1];
        int block2 = counter[2];
        int block3 = counter[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = s.toCharArray();
        int state = 0;
        Exception error = null;
        while (true) {
            if (state == 0) {
                try {
                    state += 2;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // Encrypt the block again every eight characters
                        if (position % 8 == 0) {
                            int spare0 = 0;
                            int spare1 = 0;
                            int spare2 = 0;
                            int spare3 = 0;
                            // The initial XOR with round keys 0 to 3 comes before the first table
                            // round.
                            int t0 = block0 ^ roundKeys[0];
                            int t1 = block1 ^ roundKeys[1];
                            int t2 = block2 ^ roundKeys[2];
                            int t3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass runs two full rounds, using the keys at round and round +
                            // 4. Round takes the values 4, 12, 20 and 28, which makes eight rounds
                            // using keys 4 to 35, and the loop ends with round at 36.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                // Each output word takes its bytes from four input words, each
                                // shifted one column on, which folds the row shift into the
                                // lookups; the T-tables supply the byte substitution and column
                                // mixing.
                                int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff]
                                        ^ table3[t3 >>> 24] ^ roundKeys[round];
                                int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff]
                                        ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                                int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff]
                                        ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                                int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff]
                                        ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                t0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                        ^ roundKeys[nextRound];
                                t1 = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                t2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                t3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // The ninth round, with keys 36 to 39, runs outside the loop. The
                            // tenth uses plain S-box bytes without mixing and keys 40 to 43, the
                            // last of the 44.
                            int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // The output replaces the block, so the next eight characters use the
                            // encryption of this output.
                            block0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorState = 0;
                        Exception xorError = null;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    xorState = 2;
                                    // position mod 8 picks the word and the half: even positions
                                    // take the upper 16 bits and odd ones the lower 16, so one
                                    // 128-bit block covers eight chars. For example, char 5 uses
                                    // the low half of block2.
                                    switch (position % 8) {
                                        case 0:
                                            chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                            break;
                                        case 1:
                                            chars[position] = (char) (block0 ^ chars[position]);
                                            break;
                                        case 2:
                                            chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                            break;
                                        case 3:
                                            chars[position] = (char) (block1 ^ chars[position]);
                                            break;
                                        case 4:
                                            chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                            break;
                                        case 5:
                                            chars[position] = (char) (block2 ^ chars[position]);
                                            break;
                                        case 6:
                                            chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                            break;
                                        case 7:
                                            chars[position] = (char) (block3 ^ chars[position]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception caught) {
                                    xorError = caught;
                                    continue;
                                }
                            } else {
                                Exception lastXorError = xorError;
                            }
                            position++;
                            break;
                        }
                    }
                } catch (Exception caught) {
                    error = caught;
                    continue;
                }
            } else {
                Exception lastError = error;
            }
            // Builds the result from the changed copy, so it has the same length as the input.
            return new String(chars);
        }
    }
}
