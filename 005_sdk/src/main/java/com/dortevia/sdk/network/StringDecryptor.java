/*
 * Turns a stored string back into text by XORing each character with a keystream from an AES-128
 * style block cipher implemented entirely in this class. init computes a substitution box, four
 * round tables, round constants and a 44-word key schedule, and caches them with a starting block
 * in tables. decrypt builds them on first use, encrypts the running block once per eight
 * characters and applies that block's 16-bit halves to those characters in turn. decrypt works on
 * local copies of the starting block, so every call begins from the same block and the output
 * depends only on the input text.
 */
package com.dortevia.sdk.network;

/**
 * Decrypts obfuscated strings with a table-driven block cipher in counter-like mode.
 */
public class StringDecryptor {
    /**
     * Holds seven entries after init: the substitution box, the four round tables, the key
     * schedule and the starting block, at indexes 0 to 6. decrypt casts each one back by index, so
     * the order here must match init.
     */
    private static Object[] tables;

    /**
     * Returns value rotated right by distance bits. Java uses only the low five bits of a shift
     * count, so value << -distance equals value << (32 - distance). Example: rotating 0x000000FF
     * by 8 gives 0xFF000000.
     */
    private static final int rotateRight(int value, int distance) {
        int unused = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int rounds = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object placeholder = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    private static final int subWord(byte[] sbox, int word) {
        int unused = 0;
        int result = sbox[14] << 16;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception previous = failure;
                int retry = 0;
                Exception retryFailure = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception e) {
                        retryFailure = e;
                    }
                }
                Exception last = retryFailure;
                return result;
            }
            try {
                attempt = 3;
                // Replaces each of the four bytes of word with its box entry at the same byte
                // position. Every index is masked to 0..255. The top byte is left unmasked, but
                // shifting it left by 24 drops its sign bits.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
                failure = e;
            }
        }
    }

    private static final byte[] seedBytes(long value) {
        return new byte[]{};
    }

    private static final long mixSeed(long value) {
        int unused = 0;
        long input = value;
        long result = 2901056958798752894L;
        long shifted = result + input >> 24;
        if (0 == 0) {
            int rounds = 1;
            long combined = result + input + shifted >> 24;
        } else {
            Object placeholder = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = input + shifted;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    private static final long seed() {
        return -6258303644141985733L;
    }

    /**
     * Builds the substitution box, the lookup tables, the round constants and the expanded key.
     */
    private static final void init() {
        int unused = 0;
        int unusedToo = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxValue = Long.MAX_VALUE;
        int element = 1;
        for (int index = 0; index < 256; index++) {
            // Each step XORs element with its doubled value, and (element >>> 7) * 283 cancels bit
            // 8 when the top bit shifts out, so every entry stays within 0..255. Tracing from 1
            // gives 1, 3, 5, 15, and the first 255 entries visit each nonzero byte once.
            powers[index] = element;
            element ^= element << 1 ^ (element >>> 7) * 283;
        }
        // Zero has no entry in powers, so its box value is set directly; the loop below fills the
        // other 255.
        sbox[0] = 99;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception previous = failure;
                break;
            }
            try {
                attempt = 1;
                for (int index = 0; index < 255; index++) {
                    // powers[255 - index] is the inverse of powers[index] because powers[255] is 1
                    // again. Copying the byte into both halves of a 16-bit value makes the right
                    // shifts act as 8-bit rotations, and the cast keeps the low byte.
                    int power = powers[255 - index];
                    int doubled = power | power << 8;
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    // Each entry packs one mixed column for substitution value v, low byte first:
                    // 2v, v, v, 3v. Here times2 is v doubled with the same bit-8 reduction used
                    // for powers. table1 to table3 hold the same word rotated left by 8, 16 and 24
                    // bits, because an unsigned shift by a negative count counts from 32.
                    int value = sbox[index] & 0xff;
                    int times2 = value << 1 ^ (value >>> 7) * 283;
                    int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                int roundConstant = 1;
                // Doubling from 1 gives 1, 2, 4 up to 128, then 256 ^ 283 = 27. The key expansion
                // reads only the first ten of these 30 entries, at index / 4 - 1 for index 4 to
                // 43.
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                failure = e;
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int copyAttempt = 0;
        Exception copyFailure = null;
        try {
            while (true) {
                if (copyAttempt != 0) {
                    Exception previous = copyFailure;
                    Exception last = previous;
                    break;
                }
                try {
                    copyAttempt = 1;
                    // By operator precedence this is mixSeed(seed()) ^ (((maxValue -
                    // currentTimeMillis) >> 63) & 1). The shifted term is the sign bit of that
                    // difference, which is 0 for any non-negative clock reading.
                    System.arraycopy(seedBytes(mixSeed(seed()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    break;
                } catch (Exception e) {
                    copyFailure = e;
                }
            }
        } finally {
            // Because this runs in finally, the upper eight key bytes get these values whether or
            // not the copy above throws.
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int keyWords = 4;
        // Four key words and ten rounds give (10 + 1) * 4 = 44 schedule words: one four-word round
        // key for the initial XOR and one for each round.
        int rounds = keyWords + 6;
        int[] schedule = new int[(rounds + 1) * 4];
        int expandAttempt = 0;
        Exception expandFailure = null;
        outer: while (true) {
            if (expandAttempt != 0) {
                Exception previous = expandFailure;
                break;
            }
            int word;
            int offset;
            try {
                expandAttempt++;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                expandFailure = e;
                continue;
            }
            copy: while (true) {
                int step = 0;
                Exception stepFailure = null;
                try {
                    while (true) {
                        if (step == 0) {
                            try {
                                step = 2;
                                if (offset < 16) {
                                    // Loads the key four bytes per word, lowest byte first. Each
                                    // pass of the copy loop loads one word, until offset reaches
                                    // 16 and control falls through to the expansion. For words 0
                                    // to 3 the index expression equals word.
                                    schedule[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                stepFailure = e;
                                continue;
                            }
                        } else {
                            Exception previous = stepFailure;
                        }
                        int total = rounds + 1 << 2;
                        // Each new word is the word four places back XORed with the previous word.
                        // At every fourth index, the previous word is first rotated by 8, passed
                        // through subWord and XORed with a round constant. Example: word 4 = word
                        // 0 ^ subWord(rotateRight(word 3, 8)) ^ 1.
                        for (int index = keyWords; index < total; index++) {
                            int temp = schedule[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            schedule[(index >> 2) * 4 + (index & 3)] = schedule[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break copy;
                    }
                } catch (Exception e) {
                    expandFailure = e;
                    continue outer;
                }
            }
            break;
        }
        // decrypt copies these four words into locals and never writes them back, so every call
        // starts from this block.
        int[] counter = new int[4];
        counter[0] = 0;
        counter[1] = 0;
        counter[2] = 0;
        counter[3] = 0;
        Object[] built = new Object[7];
        built[0] = sbox;
        built[1] = table0;
        built[2] = table1;
        built[3] = table2;
        built[4] = table3;
        built[5] = schedule;
        built[6] = counter;
        tables = built;
    }

    static final String decrypt(String text) {
        int unused = 0;
        int unusedToo = 0;
        if (tables == null) {
            init();
        }
        int[] counter = (int[]) tables[6];
        int block0 = counter[0];
        int block1 = counter[1];
        int block2 = counter[2];
        int block3 = counter[3];
        int[] schedule = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // Characters are changed in place and returned as a new String. An empty text skips the
        // loop and returns an empty string.
        char[] chars = text.toCharArray();
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt == 0) {
                try {
                    attempt += 2;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // every 8 characters, encrypt the running block to get a fresh keystream
                        if (position % 8 == 0) {
                            int pad0 = 0;
                            int pad1 = 0;
                            int pad2 = 0;
                            int pad3 = 0;
                            int state0 = block0 ^ schedule[0];
                            int state1 = block1 ^ schedule[1];
                            int state2 = block2 ^ schedule[2];
                            int state3 = block3 ^ schedule[3];
                            int round;
                            int nextRound;
                            // The block is first XORed with schedule words 0 to 3. Each pass then
                            // applies two table rounds while round goes 4, 12, 20, 28, so the loop
                            // covers eight rounds using schedule words 4 to 35.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                // Byte j of each output word comes from state word K + j, wrapping
                                // around. This performs the row shift, while the tables add the
                                // column mix.
                                int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                        ^ table3[state3 >>> 24] ^ schedule[round];
                                int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                        ^ table3[state0 >>> 24] ^ schedule[round + 1];
                                int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                        ^ table3[state1 >>> 24] ^ schedule[round + 2];
                                int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                        ^ table3[state2 >>> 24] ^ schedule[round + 3];
                                nextRound = round + 4;
                                state0 = table0[temp0 & 0xff] ^ table1[temp1 >> 8 & 0xff] ^ table2[temp2 >> 16 & 0xff] ^ table3[temp3 >>> 24]
                                        ^ schedule[nextRound];
                                state1 = table0[temp1 & 0xff] ^ table1[temp2 >> 8 & 0xff] ^ table2[temp3 >> 16 & 0xff] ^ table3[temp0 >>> 24]
                                        ^ schedule[nextRound + 1];
                                state2 = table0[temp2 & 0xff] ^ table1[temp3 >> 8 & 0xff] ^ table2[temp0 >> 16 & 0xff] ^ table3[temp1 >>> 24]
                                        ^ schedule[nextRound + 2];
                                state3 = table0[temp3 & 0xff] ^ table1[temp0 >> 8 & 0xff] ^ table2[temp1 >> 16 & 0xff] ^ table3[temp2 >>> 24]
                                        ^ schedule[nextRound + 3];
                            }
                            // After the loop, round is 36, so this ninth table round uses schedule
                            // words 36 to 39.
                            int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
                                    ^ schedule[round];
                            int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
                                    ^ schedule[round + 1];
                            int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
                                    ^ schedule[round + 2];
                            int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
                                    ^ schedule[round + 3];
                            int lastRound = round + 4;
                            // The last round uses the substitution box alone, with schedule words
                            // 40 to 43. Its output replaces the block, so the next eight
                            // characters use the encryption of this result.
                            block0 = sbox[temp0 & 0xff] & 0xff ^ (sbox[temp1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[temp2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[temp3 >>> 24] << 24 ^ schedule[lastRound + 0];
                            block1 = sbox[temp1 & 0xff] & 0xff ^ (sbox[temp2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[temp3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[temp0 >>> 24] << 24 ^ schedule[lastRound + 1];
                            block2 = sbox[temp2 & 0xff] & 0xff ^ (sbox[temp3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[temp0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[temp1 >>> 24] << 24 ^ schedule[lastRound + 2];
                            block3 = sbox[temp3 & 0xff] & 0xff ^ (sbox[temp0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[temp1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[temp2 >>> 24] << 24 ^ schedule[lastRound + 3];
                        }
                        int step = 0;
                        Exception stepFailure = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 2;
                                    // Characters 0 to 7 of each group take, in turn, the high and
                                    // low 16 bits of block0 to block3. The char cast keeps the low
                                    // 16 bits, so block >> 16 gives the high half even for a
                                    // negative word. Example: position 9 uses the low half of the
                                    // second group's block0.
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
                                } catch (Exception e) {
                                    stepFailure = e;
                                    continue;
                                }
                            } else {
                                Exception previous = stepFailure;
                            }
                            position++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    failure = e;
                    continue;
                }
            } else {
                Exception previous = failure;
            }
            return new String(chars);
        }
    }
}
