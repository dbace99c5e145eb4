/*
 * Turns an encoded string back into text by XORing each char with a keystream from a 128-bit block
 * cipher written in plain Java. initTables builds a substitution box, four lookup tables, round
 * constants and a 44-word key schedule, and caches them in tables. decodeString encrypts a 128-bit
 * block with these, takes eight 16-bit masks from it and XORs them into the next eight chars. It
 * then encrypts that block again for the following eight. Because XOR undoes itself, applying the
 * routine twice returns the starting text.
 */
package com.dortevia.sdk.network;

public class StringCipher {

    /**
     * Filled as {sbox, table0, table1, table2, table3, roundKeys, initialBlock}, and decodeString
     * reads these slots by index, so the order must not change.
     */
    private static Object[] tables;

    /*
     * Rotate value right by the given amount
     */
    private static final int rotateRight(int value, int bits) {
        int pad = 0;
        int original = value;
        int result = bits;
        int high = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            // A shift by -bits is taken mod 32, so this is a rotation: rotateRight(0x11223344, 8)
            // gives 0x44112233.
            result = value >>> bits | value << -bits;
        } else {
            Object holder = null;
            int marker = 0;
            if (marker == 0) {
                marker++;
                result = original + high;
            } else {
                Object spareHolder = null;
            }
        }
        return result;
    }

    /*
     * Apply the S-box to each byte of the word
     */
    private static final int subWord(byte[] sbox, int word) {
        int pad = 0;
        int result = sbox[14] << 16;
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt != 0) {
                Exception lastError = error;
                int retry = 0;
                Exception retryError = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception e) {
                        retryError = e;
                    }
                }
                Exception finalError = retryError;
                return result;
            }
            try {
                attempt = 3;
                // Each of the four bytes of word, lowest first, is replaced by its S-box entry and
                // put back in the same position. The top byte is not masked because its sign bits
                // shift out past bit 31.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception e) {
                error = e;
            }
        }
    }

    private static final byte[] emptyBytes(long key) {
        return new byte[]{};
    }

    private static final long scrambleLong(long value) {
        int pad = 0;
        long input = value;
        long result = 7230716925677196100L;
        long high = result + input >> 24;
        if (0 == 0) {
            int marker = 1;
            long mixed = result + input + high >> 24;
        } else {
            Object holder = null;
            int marker = 0;
            if (marker == 0) {
                marker++;
                result = input + high;
            } else {
                Object spareHolder = null;
            }
        }
        return result;
    }

    private static final long constantLong() {
        return -2691490570287338939L;
    }

    /*
     * Build the S-box, T-tables, round keys and initial block
     */
    private static final void initTables() {
        int pad0 = 0;
        int pad1 = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        long maxTime = Long.MAX_VALUE;
        int power = 1;
        // powers[i] holds 3 to the power i in the 256-element field. XORing power with its doubled
        // value multiplies it by 3, and (power >>> 7) * 283 clears bit 8 whenever the doubling
        // carries into it. The first values are 1, 3, 5, 15, 17.
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero never appears among the powers, so its entry is set apart. 99 is also the constant
        // XORed into every other entry below.
        sbox[0] = 99;
        // attempt is set before the work, so a caught exception ends the loop rather than
        // rebuilding the tables.
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt != 0) {
                Exception lastError = error;
                break;
            }
            try {
                attempt = 1;
                for (int index = 0; index < 255; index++) {
                    // powers[255 - index] is the inverse of powers[index] because the powers
                    // repeat every 255 steps, so each byte's inverse goes through the affine step.
                    // Copying value into the upper byte lets plain right shifts act as 8-bit
                    // rotations.
                    int value = powers[255 - index];
                    int doubled = value | value << 8;
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    // Each entry packs one column product: 3*s in the top byte, s in the two
                    // middle bytes and 2*s in the low byte. For s = 0x63, twice is 0xC6 and the
                    // entry is 0xA56363C6. table1 to table3 hold the same word rotated left by 8,
                    // 16 and 24 bits.
                    int sub = sbox[index] & 0xff;
                    int twice = sub << 1 ^ (sub >>> 7) * 283;
                    int entry = ((sub ^ twice) << 24 ^ sub << 16 ^ sub << 8 ^ twice) & ~0;
                    table0[index] = entry;
                    table1[index] = entry << 8 | entry >>> -8;
                    table2[index] = entry << 16 | entry >>> -16;
                    table3[index] = entry << 24 | entry >>> -24;
                }
                // Round constants double at each step with the same reduction: 1, 2, 4 up to 0x80,
                // then 0x80 << 1 ^ 283 gives 0x1B.
                int rconValue = 1;
                for (int index = 0; index < 30; index++) {
                    rcon[index] = rconValue;
                    rconValue = rconValue << 1 ^ (rconValue >>> 7) * 283;
                }
            } catch (Exception e) {
                error = e;
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int copied = 0;
        Exception copyError = null;
        try {
            while (true) {
                if (copied != 0) {
                    Exception lastError = copyError;
                    Exception keptError = lastError;
                    break;
                }
                try {
                    copied = 1;
                    System.arraycopy(emptyBytes(scrambleLong(constantLong()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    break;
                } catch (Exception e) {
                    copyError = e;
                }
            }
        } finally {
            // second half of the key
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Four key words give ten rounds and (10 + 1) * 4 = 44 schedule words, which is why
        // decodeString reads roundKeys up to index 43.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int pass = 0;
        Exception expandError = null;
        outer: while (true) {
            if (pass != 0) {
                Exception lastError = expandError;
                break;
            }
            int word;
            int offset;
            try {
                pass++;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                expandError = e;
                continue;
            }
            inner: while (true) {
                int step = 0;
                Exception stepError = null;
                try {
                    while (true) {
                        if (step == 0) {
                            try {
                                step = 2;
                                // load the key one word per pass
                                if (offset < 16) {
                                    // Bytes are packed little-endian, with key[offset] in the low
                                    // bits. After each word, control goes back to the inner loop
                                    // with step reset, until offset reaches 16 and the expansion
                                    // below runs instead.
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                stepError = e;
                                continue;
                            }
                        } else {
                            Exception lastStepError = stepError;
                        }
                        int total = rounds + 1 << 2;
                        // Each new word is the word four places back XORed with the previous word.
                        // On every fourth index, the previous word is first rotated by 8 bits,
                        // substituted and mixed with rcon[index / 4 - 1], so indexes 4 to 40 use
                        // rcon[0] to rcon[9].
                        for (int index = keyWords; index < total; index++) {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            // (i >> 2) * 4 + (i & 3) equals i, so the schedule is stored as a flat
                            // array.
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break inner;
                    }
                } catch (Exception e) {
                    expandError = e;
                    continue outer;
                }
            }
            break;
        }
        int[] initialBlock = new int[4];
        initialBlock[0] = 0;
        initialBlock[1] = 0;
        initialBlock[2] = 0;
        initialBlock[3] = 0;

        // The shared field is set only here, after the S-box, tables and schedule are all filled.
        tables = new Object[]{sbox, table0, table1, table2, table3, roundKeys, initialBlock};
    }

    /**
     * Decrypt method
     */
    static final String decodeString(String toDecode) {
        int pad0 = 0;
        int pad1 = 0;
        // The tables are built on the first call and reused by every later call.
        if (tables == null) {
            initTables();
        }
        // Every call starts from the same initial block, so equal inputs give equal outputs and
        // each string is decoded on its own.
        int[] initialBlock = (int[]) tables[6];
        int block0 = initialBlock[0];
        int block1 = initialBlock[1];
        int block2 = initialBlock[2];
        int block3 = initialBlock[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // toCharArray returns a new array, so the input String is unchanged and the result is
        // built from this array.
        char[] dec = toDecode.toCharArray();
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt == 0) {
                try {
                    // attempt is raised before the work, so a caught exception does not restart
                    // the loop. It falls through to the return, which gives back dec with only the
                    // chars already handled changed.
                    attempt += 2;
                    int length = dec.length;
                    int index = 0;
                    while (index < length) {
                        // encrypt the previous block to get the next eight key chars
                        if (index % 8 == 0) {
                            int spare0 = 0;
                            int spare1 = 0;
                            int spare2 = 0;
                            int spare3 = 0;
                            // Whitening with roundKeys[0..3] comes first. Each loop pass then does
                            // two full rounds, with round at 4, 12, 20 and 28, using keys 4 to 35.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            for (round = 4; round < 36; round = next + 4) {
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[next];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[next + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[next + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // The ninth round uses keys 36 to 39. The last round, at last = 40,
                            // uses the S-box alone, without the table mixing, plus keys 40 to 43.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int last = round + 4;
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int step = 0;
                        Exception stepError = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 2;
                                    // Each block word supplies two masks: its high 16 bits for the
                                    // even slot and its low 16 bits for the odd slot, and the char
                                    // cast keeps only 16 bits. For index 13, 13 % 8 is 5, so the
                                    // char is XORed with the low half of block2 from the block
                                    // made at index 8.
                                    switch (index % 8) {
                                        case 0:
                                            dec[index] = (char) (block0 >> 16 ^ dec[index]);
                                            break;
                                        case 1:
                                            dec[index] = (char) (block0 ^ dec[index]);
                                            break;
                                        case 2:
                                            dec[index] = (char) (block1 >> 16 ^ dec[index]);
                                            break;
                                        case 3:
                                            dec[index] = (char) (block1 ^ dec[index]);
                                            break;
                                        case 4:
                                            dec[index] = (char) (block2 >> 16 ^ dec[index]);
                                            break;
                                        case 5:
                                            dec[index] = (char) (block2 ^ dec[index]);
                                            break;
                                        case 6:
                                            dec[index] = (char) (block3 >> 16 ^ dec[index]);
                                            break;
                                        case 7:
                                            dec[index] = (char) (block3 ^ dec[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    stepError = e;
                                    continue;
                                }
                            } else {
                                Exception lastStepError = stepError;
                            }
                            // index advances only here, once per char, whether or not the switch
                            // raised an exception.
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    error = e;
                    continue;
                }
            } else {
                Exception lastError = error;
            }
            return new String(dec);
        }
    }
}
