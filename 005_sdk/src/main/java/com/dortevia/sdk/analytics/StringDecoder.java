/*
 * Turns a string into another of the same length by XOR-ing each character with 16 bits of a
 * keystream. On first use, buildTables fills the static tables array with a 256-entry substitution
 * box, four rotated lookup tables, a 44-word expanded key and a four-word starting block; decrypt
 * then runs a table-driven 10-round block transform over that block, uses the 128-bit output for
 * eight characters, and transforms the output again for the next eight. Each call starts from the
 * stored block, so within a process the same input gives the same output. The other private
 * methods serve only the table and key building.
 */
package com.dortevia.sdk.analytics;

public class StringDecoder
{
  // sbox, four round tables, expanded key and the initial counter block
  private static Object[] tables;

  /**
   * The if (0 == 0) branch always runs, so the result is value rotated right by distance bits;
   * Java masks shift counts, so -distance acts as 32 - distance. Example: 0x11223344 rotated by 8
   * gives 0x44112233.
   */
  private static final int rotateRight(int value, int distance)
  {
    int unused = 0;
    int original = value;
    int result = distance;
    int mixed = result + original >> 24;
    if (0 == 0)
    {
      int marker = 3;
      result = value >>> distance | value << -distance;
    }
    else
    {
      Object placeholder = null;
      int counter = 0;
      if (counter == 0)
      {
        counter++;
        result = original + mixed;
      }
      else
      {
        Object other = null;
      }
    }
    return result;
  }

  /**
   * Replaces each of the four bytes of word with its sbox entry, keeping byte positions; the state
   * != 0 branch is reached only if that first attempt throws.
   */
  private static final int subWord(byte[] sbox, int word)
  {
    int unused = 0;
    int result = sbox[14] << 16;
    int state = 0;
    Exception error = null;
    while (true)
    {
      if (state != 0)
      {
        Exception lastError = error;
        int attempt = 0;
        Exception innerError = null;
        while (attempt == 0)
        {
          try
          {
            attempt = 2;
            return sbox[word & 0x7f] >> 8;
          }
          catch (Exception e)
          {
            innerError = e;
          }
        }
        Exception lastInnerError = innerError;
        return result;
      }
      try
      {
        state = 3;
        // Each index is masked to 0 to 255, so every lookup stays inside the box; the top byte
        // needs no mask because shifting left by 24 drops the sign-extended bits.
        result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
            | sbox[word >> 24 & 0xff] << 24;
        return result;
      }
      catch (Exception e)
      {
        error = e;
      }
    }
  }

  private static final byte[] seedBytes(long seed)
  {
    return new byte[]{};
  }

  private static final long mixSeed(long seed)
  {
    int unused = 0;
    long original = seed;
    long result = -1522355263113063073L;
    long shifted = result + original >> 24;
    if (0 == 0)
    {
      int marker = 1;
      long mixed = result + original + shifted >> 24;
    }
    else
    {
      Object placeholder = null;
      int counter = 0;
      if (counter == 0)
      {
        counter++;
        result = original + shifted;
      }
      else
      {
        Object other = null;
      }
    }
    return result;
  }

  private static final long seedConstant()
  {
    return -56488962639737814L;
  }

  // Builds the substitution box, the round tables and the expanded key.
  private static final void buildTables()
  {
    int unusedA = 0;
    int unusedB = 0;
    int[] powers = new int[256];
    byte[] sbox = new byte[256];
    int[] table0 = new int[256];
    int[] table1 = new int[256];
    int[] table2 = new int[256];
    int[] table3 = new int[256];
    int[] roundConstants = new int[30];
    long maxValue = Long.MAX_VALUE;
    int generator = 1;
    // powers[i] holds the generator to the power i in the 256-element field: each step multiplies
    // by 3 as g ^ (g << 1), and when bit 7 is set the XOR with 283 keeps the result below 256.
    // Trace: 1, 3, 5, 15, 17.
    for (int index = 0; index < 256; index++)
    {
      powers[index] = generator;
      generator ^= generator << 1 ^ (generator >>> 7) * 283;
    }
    // Zero has no power, so its entry is set directly; the loop below fills the other 255 entries.
    sbox[0] = 99;
    int tableState = 0;
    Exception tableError = null;
    while (true)
    {
      if (tableState != 0)
      {
        Exception lastError = tableError;
        break;
      }
      try
      {
        tableState = 1;
        // powers[255 - i] is the inverse of powers[i] because the nonzero powers repeat every 255
        // steps; doubling the byte into 16 bits makes the right shifts act as rotations, and the
        // byte cast keeps the low eight bits.
        for (int index = 0; index < 255; index++)
        {
          int power = powers[255 - index];
          int doubled = power | power << 8;
          sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        // Each entry packs the sbox byte, its field double and their XOR into one column word;
        // table1 to table3 hold the same word rotated left by 8, 16 and 24 bits, so decrypt reads
        // each byte position from its own table.
        for (int index = 0; index < 256; index++)
        {
          int value = sbox[index] & 0xff;
          int twice = value << 1 ^ (value >>> 7) * 283;
          int column = ((value ^ twice) << 24 ^ value << 16 ^ value << 8 ^ twice) & ~0;
          table0[index] = column;
          table1[index] = column << 8 | column >>> -8;
          table2[index] = column << 16 | column >>> -16;
          table3[index] = column << 24 | column >>> -24;
        }
        int roundConstant = 1;
        // Successive field doublings from 1; the key expansion uses one per four words, so only
        // the first ten of the 30 are read.
        for (int index = 0; index < 30; index++)
        {
          roundConstants[index] = roundConstant;
          roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
        }
      }
      catch (Exception e)
      {
        tableError = e;
        continue;
      }
      break;
    }
    // The copy below targets the first eight bytes; the finally block sets bytes 8 to 15 to zero
    // whether or not the copy succeeds.
    byte[] key = new byte[16];
    int copyState = 0;
    Exception copyError = null;
    try
    {
      while (true)
      {
        if (copyState != 0)
        {
          Exception lastError = copyError;
          Exception ignoredError = lastError;
          break;
        }
        try
        {
          copyState = 1;
          System.arraycopy(seedBytes(mixSeed(seedConstant()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
          break;
        }
        catch (Exception e)
        {
          copyError = e;
        }
      }
    }
    finally
    {
      key[8] = 0;
      key[9] = 0;
      key[10] = 0;
      key[11] = 0;
      key[12] = 0;
      key[13] = 0;
      key[14] = 0;
      key[15] = 0;
    }
    // Four key words and ten rounds need eleven round keys of four words each, so roundKeys has 44
    // entries.
    int keyWords = 4;
    int rounds = keyWords + 6;
    int[] roundKeys = new int[(rounds + 1) * 4];
    int expandState = 0;
    Exception expandError = null;
    expansion: while (true)
    {
      if (expandState != 0)
      {
        Exception lastError = expandError;
        break;
      }
      int wordIndex;
      int byteIndex;
      try
      {
        expandState++;
        wordIndex = 0;
        byteIndex = 0;
      }
      catch (Exception e)
      {
        expandError = e;
        continue;
      }
      // Each pass loads one little-endian word from four key bytes and restarts; once all 16 bytes
      // are used the expansion below runs and the loop ends.
      loading: while (true)
      {
        int loadState = 0;
        Exception loadError = null;
        try
        {
          while (true)
          {
            if (loadState == 0)
            {
              try
              {
                loadState = 2;
                if (byteIndex < 16)
                {
                  roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                      | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                  byteIndex += 4;
                  wordIndex++;
                  break;
                }
              }
              catch (Exception e)
              {
                loadError = e;
                continue;
              }
            }
            else
            {
              Exception lastLoadError = loadError;
            }
            int totalWords = rounds + 1 << 2;
            // Every fourth word takes the previous word rotated by 8 bits, passed through subWord
            // and XOR-ed with the next round constant; each word then XORs with the word four
            // places back. The keyWords > 6 branch never runs because keyWords is 4.
            for (int index = keyWords; index < totalWords; index++)
            {
              int previous = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
              if (index % keyWords == 0)
              {
                previous = subWord(sbox, rotateRight(previous, 8)) ^ roundConstants[index / keyWords - 1];
              }
              else if (keyWords > 6 && index % keyWords == 4)
              {
                previous = subWord(sbox, previous);
              }
              roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ previous;
            }
            break loading;
          }
        }
        catch (Exception e)
        {
          expandError = e;
          continue expansion;
        }
      }
      break;
    }
    // Starting block; decrypt copies these words to locals, so this array itself is never changed.
    int[] counter = new int[4];
    counter[0] = -1278502678;
    counter[1] = -2145133508;
    counter[2] = 1494402560;
    counter[3] = -2136564049;
    // Slot order is what decrypt reads: 0 sbox, 1 to 4 the lookup tables, 5 round keys, 6 starting
    // block.
    Object[] built = new Object[7];
    built[0] = sbox;
    built[1] = table0;
    built[2] = table1;
    built[3] = table2;
    built[4] = table3;
    built[5] = roundKeys;
    built[6] = counter;
    tables = built;
  }

  // XORs the characters with a keystream made by repeatedly encrypting the counter block.
  static final String decrypt(String input)
  {
    int unusedA = 0;
    int unusedB = 0;
    // Tables are built on the first call and reused by later calls.
    if (tables == null)
      buildTables();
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
    // The result is built in this array in place; a null input throws here, and an empty input
    // returns an empty string without making a block.
    char[] chars = input.toCharArray();
    int state = 0;
    Exception error = null;
    while (true)
    {
      if (state == 0)
      {
        try
        {
          state += 2;
          int length = chars.length;
          int position = 0;
          while (position < length)
          {
            // A new 128-bit block is made every eight characters, since each character uses 16 of
            // its bits.
            if (position % 8 == 0)
            {
              int unusedC = 0;
              int unusedD = 0;
              int unusedE = 0;
              int unusedF = 0;
              // XOR with the first round key, then the loop runs two rounds per pass for four
              // passes, using round keys 4 to 35.
              int s0 = block0 ^ roundKeys[0];
              int s1 = block1 ^ roundKeys[1];
              int s2 = block2 ^ roundKeys[2];
              int s3 = block3 ^ roundKeys[3];
              int round;
              int nextRound;
              for (round = 4; round < 36; round = nextRound + 4)
              {
                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                    ^ table3[s3 >>> 24] ^ roundKeys[round];
                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                    ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                    ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                    ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                nextRound = round + 4;
                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                    ^ roundKeys[nextRound];
                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                    ^ roundKeys[nextRound + 1];
                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                    ^ roundKeys[nextRound + 2];
                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                    ^ roundKeys[nextRound + 3];
              }
              // Ninth full round with keys 36 to 39; the last round uses only sbox and keys 40 to
              // 43, and its output replaces block0 to block3, so the next block is this one
              // transformed again.
              int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                  ^ roundKeys[round];
              int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                  ^ roundKeys[round + 1];
              int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                  ^ roundKeys[round + 2];
              int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                  ^ roundKeys[round + 3];
              int finalRound = round + 4;
              block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[finalRound + 0];
              block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[finalRound + 1];
              block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[finalRound + 2];
              block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[finalRound + 3];
            }
            int xorState = 0;
            Exception xorError = null;
            while (true)
            {
              if (xorState == 0)
              {
                try
                {
                  xorState = 2;
                  // Even positions take the high 16 bits of a word and odd ones the low 16 bits,
                  // in word order. Example: position 11 gives 11 % 8 = 3, the low half of block1
                  // in the second block.
                  switch (position % 8)
                  {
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
                }
                catch (Exception e)
                {
                  xorError = e;
                  continue;
                }
              }
              else
              {
                Exception lastXorError = xorError;
              }
              position++;
              break;
            }
          }
        }
        catch (Exception e)
        {
          error = e;
          continue;
        }
      }
      else
      {
        Exception lastError = error;
      }
      return new String(chars);
    }
  }

}
