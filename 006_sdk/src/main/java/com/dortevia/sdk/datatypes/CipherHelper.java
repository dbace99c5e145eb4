/*
 * initTables builds an AES-128 S-box, four T-tables, a 44-word expanded key and a fixed four-word
 * starting block, and stores them together in cipherTables on the first decrypt call. decrypt
 * reads those arrays without changing them. It copies the starting block into locals, runs the
 * cipher over it every eight chars and feeds each output back in as the next input. Each call
 * therefore restarts the same key stream, so equal inputs give equal outputs, and passing a result
 * through decrypt again restores the input.
 */
package com.dortevia.sdk.datatypes;

/**
 * Decodes obfuscated string constants by XOR-ing them with an AES-based key stream.
 */
public class CipherHelper {
  // sbox, four T-tables, key schedule and initial state, built lazily
  private static Object[] cipherTables;

  /**
   * A shift by -n uses only the low five bits of -n, so for n = 8 this shifts left by 24 and the
   * low byte becomes the top byte.
   */
  private static final int rotateRight(int x, int n) {
    return (x >>> n) | (x << -n);
  }

  /**
   * Passes each byte of w through the table, as in AES SubWord. Every index is masked to 0..255.
   * The top byte needs no 0xff mask because shifting by 24 pushes its sign bits out of the int.
   */
  private static final int subWord(byte[] table, int w) {
    int result = table[14] << 16;
    try {
      result = (table[w & 0xff] & 0xff)
          | ((table[(w >> 8) & 0xff] & 0xff) << 8)
          | ((table[(w >> 16) & 0xff] & 0xff) << 16)
          | (table[(w >> 24) & 0xff] << 24);
      return result;
    } catch (Exception e) {
      try {
        return table[w & 0x7f] >> 8;
      } catch (Exception e2) {
        return result;
      }
    }
  }

  private static final byte[] longToBytes(long a) {
    return new byte[]{};
  }

  private static final long mixLong(long x) {
    return -2656368752710454974L;
  }

  private static final long constantLong() {
    return -1354572360490740288L;
  }

  private static final void initTables() {
    int[] powers = new int[256];
    byte[] sbox = new byte[256];
    int[] ttab0 = new int[256];
    int[] ttab1 = new int[256];
    int[] ttab2 = new int[256];
    int[] ttab3 = new int[256];
    int[] rcon = new int[30];

    // powers of 3 in GF(2^8)
    int xt = 1;
    // Each step multiplies xt by 3 in GF(2^8): xt ^ (xt << 1) is 3·xt, and 283 (0x11B) clears bit
    // 8 when it is set. Trace: 1, 3, 5, 15, 17.
    for (int i = 0; i < 256; i++) {
      powers[i] = xt;
      xt ^= (xt << 1) ^ ((xt >>> 7) * 283);
    }
    sbox[0] = 99;
    try {
      // Because 3^255 = 1, powers[255 - i] is the inverse of powers[i]. Doubling the byte into x
      // lets the right shifts act as byte rotations for the affine step, and the cast keeps the
      // low eight bits.
      for (int i = 0; i < 255; i++) {
        int inverse = powers[255 - i];
        int x = inverse | (inverse << 8);
        sbox[powers[i]] = (byte) (x ^ ((x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 0x63);
      }
      // Each entry packs s·2, s, s, s·3 from low byte to high, one MixColumns column for S-box
      // output s. ttab1..3 hold the same word rotated left by 8, 16 and 24 bits.
      for (int i = 0; i < 256; i++) {
        int s = sbox[i] & 0xff;
        int s2 = (s << 1) ^ ((s >>> 7) * 283);
        int tt = (((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2) & ~0;
        ttab0[i] = tt;
        ttab1[i] = (tt << 8) | (tt >>> -8);
        ttab2[i] = (tt << 16) | (tt >>> -16);
        ttab3[i] = (tt << 24) | (tt >>> -24);
      }
      int r = 1;
      for (int i = 0; i < 30; i++) {
        rcon[i] = r;
        r = (r << 1) ^ ((r >>> 7) * 283);
      }
    } catch (Exception e) {
    }

    byte[] key = new byte[16];
    try {
      // the first half of the key stays zero when no bytes are produced
      System.arraycopy(longToBytes(mixLong(constantLong())
          ^ (((Long.MAX_VALUE - System.currentTimeMillis()) >> 63) & 1L)), 0, key, 0, 8);
    } catch (Exception e) {
    } finally {
      // second half of the key
      key[8] = (byte) 0x00;
      key[9] = (byte) 0x00;
      key[10] = (byte) 0x00;
      key[11] = (byte) 0x00;
      key[12] = (byte) 0x00;
      key[13] = (byte) 0x00;
      key[14] = (byte) 0x00;
      key[15] = (byte) 0x00;
    }

    // Four key words give 10 rounds, so the schedule holds (10 + 1) * 4 = 44 words, one four-word
    // key per round plus the initial one.
    int keyWords = 4;
    int rounds = keyWords + 6;
    int[] keySched = new int[(rounds + 1) * 4];
    try {
      for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
        keySched[(word >> 2) * 4 + word & 3] = (key[offset] & 0xFF)
            | ((key[offset + 1] & 0xFF) << 8)
            | ((key[offset + 2] & 0xFF) << 16)
            | (key[offset + 3] << 24);
      }
      int total = rounds + 1 << 2;
      for (int t = keyWords; t < total; t++) {
        int temp = keySched[((t - 1) >> 2) * 4 + ((t - 1) & 3)];
        // Each fourth word starts a round key: the previous word is rotated, substituted and
        // XOR-ed with rcon, which is rcon[0] = 1 for t = 4. The keyWords > 6 branch never runs
        // with keyWords 4.
        if (t % keyWords == 0) {
          temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[t / keyWords - 1];
        } else if (keyWords > 6 && t % keyWords == 4) {
          temp = subWord(sbox, temp);
        }
        keySched[(t >> 2) * 4 + (t & 3)] = keySched[((t - keyWords) >> 2) * 4 + ((t - keyWords) & 3)] ^ temp;
      }
    } catch (Exception e) {
    }

    int[] state = new int[4];
    state[0] = -1237588530;
    state[1] = -1387570192;
    state[2] = -1276816341;
    state[3] = -1221817491;

    Object[] tables = new Object[7];
    tables[0] = sbox;
    tables[1] = ttab0;
    tables[2] = ttab1;
    tables[3] = ttab2;
    tables[4] = ttab3;
    tables[5] = keySched;
    tables[6] = state;
    cipherTables = tables;
  }

  static final String decrypt(String encoded) {
    if (cipherTables == null) {
      initTables();
    }
    // The block is copied into locals, so the shared array stays as built and each call's stream
    // starts from the same block.
    int[] s = (int[]) cipherTables[6];
    int s0 = s[0];
    int s1 = s[1];
    int s2 = s[2];
    int s3 = s[3];
    int[] KW = (int[]) cipherTables[5];
    int[] te0 = (int[]) cipherTables[1];
    int[] te1 = (int[]) cipherTables[2];
    int[] te2 = (int[]) cipherTables[3];
    int[] te3 = (int[]) cipherTables[4];
    byte[] sb = (byte[]) cipherTables[0];
    char[] buf = encoded.toCharArray();
    try {
      for (int i = 0; i < buf.length; i++) {
        // every 8 chars the state is encrypted again to give the next key-stream block
        if (i % 8 == 0) {
          int a = s0 ^ KW[0];
          int b = s1 ^ KW[1];
          int c = s2 ^ KW[2];
          int d = s3 ^ KW[3];
          int r;
          // Each pass does two full rounds, using key words r..r+3 into t0..t3 and then r+4..r+7
          // back into a..d. r takes 4, 12, 20 and 28, so eight rounds run and r leaves the loop at
          // 36.
          for (r = 4; r < 36; r += 8) {
            int t0 = te0[a & 0xff] ^ te1[(b >> 8) & 0xff] ^ te2[(c >> 16) & 0xff]
                ^ te3[d >>> 24] ^ KW[r];
            int t1 = te0[b & 0xff] ^ te1[(c >> 8) & 0xff] ^ te2[(d >> 16) & 0xff]
                ^ te3[a >>> 24] ^ KW[r + 1];
            int t2 = te0[c & 0xff] ^ te1[(d >> 8) & 0xff] ^ te2[(a >> 16) & 0xff]
                ^ te3[b >>> 24] ^ KW[r + 2];
            int t3 = te0[d & 0xff] ^ te1[(a >> 8) & 0xff] ^ te2[(b >> 16) & 0xff]
                ^ te3[c >>> 24] ^ KW[r + 3];
            a = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff]
                ^ te3[t3 >>> 24] ^ KW[r + 4];
            b = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff]
                ^ te3[t0 >>> 24] ^ KW[r + 5];
            c = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff]
                ^ te3[t1 >>> 24] ^ KW[r + 6];
            d = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff]
                ^ te3[t2 >>> 24] ^ KW[r + 7];
          }
          int t0 = te0[a & 0xff] ^ te1[(b >> 8) & 0xff] ^ te2[(c >> 16) & 0xff]
              ^ te3[d >>> 24] ^ KW[r];
          int t1 = te0[b & 0xff] ^ te1[(c >> 8) & 0xff] ^ te2[(d >> 16) & 0xff]
              ^ te3[a >>> 24] ^ KW[r + 1];
          int t2 = te0[c & 0xff] ^ te1[(d >> 8) & 0xff] ^ te2[(a >> 16) & 0xff]
              ^ te3[b >>> 24] ^ KW[r + 2];
          int t3 = te0[d & 0xff] ^ te1[(a >> 8) & 0xff] ^ te2[(b >> 16) & 0xff]
              ^ te3[c >>> 24] ^ KW[r + 3];
          // The last round skips MixColumns, so it uses the plain S-box with key words 40..43, and
          // its output becomes the state that the next block encrypts.
          int last = r + 4;
          s0 = (sb[t0 & 0xff] & 0xff) ^ ((sb[(t1 >> 8) & 0xff] & 0xff) << 8)
              ^ ((sb[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (sb[t3 >>> 24] << 24) ^ KW[last];
          s1 = (sb[t1 & 0xff] & 0xff) ^ ((sb[(t2 >> 8) & 0xff] & 0xff) << 8)
              ^ ((sb[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (sb[t0 >>> 24] << 24) ^ KW[last + 1];
          s2 = (sb[t2 & 0xff] & 0xff) ^ ((sb[(t3 >> 8) & 0xff] & 0xff) << 8)
              ^ ((sb[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (sb[t1 >>> 24] << 24) ^ KW[last + 2];
          s3 = (sb[t3 & 0xff] & 0xff) ^ ((sb[(t0 >> 8) & 0xff] & 0xff) << 8)
              ^ ((sb[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (sb[t2 >>> 24] << 24) ^ KW[last + 3];
        }
        // One 128-bit block covers eight chars. Even positions take a word's high 16 bits and odd
        // positions its low 16 bits, so i = 5 uses the low half of s2. The compound XOR casts back
        // to char and keeps only those 16 bits.
        switch(i % 8) {
          case 0 : buf[i] ^= (s0 >> 16); break;
          case 2 : buf[i] ^= (s1 >> 16); break;
          case 4 : buf[i] ^= (s2 >> 16); break;
          case 6 : buf[i] ^= (s3 >> 16); break;
          case 7 : buf[i] ^= s3; break;
          case 5 : buf[i] ^= s2; break;
          case 3 : buf[i] ^= s1; break;
          case 1 : buf[i] ^= s0; break;
        }
      }
    } catch (Exception e) {
    }
    return new String(buf);
  }
}
