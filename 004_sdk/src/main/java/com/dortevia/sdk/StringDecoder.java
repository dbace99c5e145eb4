/*
 * Turns an encoded string back into text by XORing each character with 16 bits of a keystream. The
 * keystream comes from encrypting a four-word block with AES-style table lookups under a ten-round
 * expanded key; each output block is fed back as the next input, so every eight characters use one
 * fresh 128-bit block. initTables builds all tables on the first decryptString call and stores
 * them in the static keys array, which decryptString reads by fixed index. Each call starts again
 * from the same initial block, so the output depends only on the input string.
 */
package com.dortevia.sdk;

public class StringDecoder
{
  // Substitution box, four round tables, expanded key and initial block; built on first use.
  private static Object[] keys;

  /**
   * Java uses only the low five bits of a shift count, so value << -distance shifts left by 32 -
   * distance; with distance 8 the low byte moves to the top.
   */
  private static final int rotateRight(final int value, final int distance) {
    return value >>> distance | value << -distance;
  }

  /**
   * Substitutes each of the four bytes on its own and puts it back in the same position. The top
   * byte needs no mask because shifting it left by 24 drops the sign-extended bits.
   */
  private static final int subWord(final byte[] sbox, final int word) {
    try {
      return
        sbox[word & 0xff] & 0xff |
        (sbox[word >> 8 & 0xff] & 0xff) << 8 |
        (sbox[word >> 16 & 0xff] & 0xff) << 16 |
        sbox[word >> 24 & 0xff] << 24;
    }
    catch (final Exception e) {
      return sbox[word & 0x7f] >> 8;
    }
  }

  private static final byte[] zeroBytes(long value) {
    return new byte[]{};
  }

  private static final long mixLong(final long input) {
    return 4405554839387369013L;
  }

  private static final long seedValue() {
    return 3977232610097039704L;
  }

  private static final void initTables() {
    final int[] exp = new int[256];
    final byte[] sbox = new byte[256];
    final int[] te0 = new int[256];
    final int[] te1 = new int[256];
    final int[] te2 = new int[256];
    final int[] te3 = new int[256];
    final int[] rcon = new int[30];

    // Each step computes x ^ 2x, which is 3x in GF(2^8) reduced by 283 (0x11B), so exp[i] holds
    // the i-th power of 3 and covers all 255 nonzero bytes.
    int x = 1;
    for (int i = 0; i < 256; i++) {
      exp[i] = x;
      x ^= x << 1 ^ (x >>> 7) * 283;
    }

    // Zero has no multiplicative inverse, so its entry is set to the affine constant directly. The
    // loop pairs exp[i] with exp[255 - i], its inverse, then applies the rotate-and-XOR affine
    // step.
    sbox[0] = 99;
    for (int i = 0; i < 255; i++) {
      int v = exp[255 - i];
      v = v | v << 8;
      sbox[exp[i]] = (byte) (v ^ (v >> 4 ^ v >> 5 ^ v >> 6 ^ v >> 7) ^ 0x63);
    }

    // Packs the column-mix products 3s, s, s and 2s into one word. te1 to te3 are the same word
    // rotated by one, two and three bytes.
    for (int i = 0; i < 256; i++) {
      final int s = sbox[i] & 0xff;
      final int doubled = s << 1 ^ (s >>> 7) * 283;
      final int t = (s ^ doubled) << 24 ^ s << 16 ^ s << 8 ^ doubled;
      te0[i] = t;
      te1[i] = t << 8 | t >>> 24;
      te2[i] = t << 16 | t >>> 16;
      te3[i] = t << 24 | t >>> 8;
    }

    // Successive doublings reduced by 283 give the round constants 1, 2, 4 and onward. Only the
    // first ten are read during expansion.
    int r = 1;
    for (int i = 0; i < 30; i++) {
      rcon[i] = r;
      r = r << 1 ^ (r >>> 7) * 283;
    }

    final byte[] key = new byte[16];
    try {
      System.arraycopy(zeroBytes(mixLong(seedValue()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
    }
    catch (final Exception e) {
      // the source array is empty, so the first eight key bytes stay zero
    }
    finally {
      key[8] = 0x00; key[9] = 0x00; key[10] = 0x00; key[11] = 0x00; key[12] = 0x00; key[13] = 0x00; key[14] = 0x00; key[15] = 0x00;
    }

    // A four-word key gives ten rounds and (10 + 1) * 4 = 44 expanded words.
    final int nk = 4;
    final int nr = nk + 6;
    final int[] w = new int[(nr + 1) * 4];
    for (int i = 0, j = 0; j < 16; j += 4, i++) {
      w[((i >> 2) * 4 + i) & 3] = key[j] & 0xff | (key[j + 1] & 0xff) << 8 | (key[j + 2] & 0xff) << 16 | key[j + 3] << 24;
    }
    final int end = nr + 1 << 2;
    // (i >> 2) * 4 + (i & 3) equals i, so this is the plain sequential expansion. Every fourth
    // word is rotated, substituted and XORed with a round constant. The nk > 6 branch is for
    // longer keys and does not run here.
    for (int i = nk; i < end; i++) {
      int temp = w[(i - 1 >> 2) * 4 + (i - 1 & 3)];
      if (i % nk == 0) {
        temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / nk - 1];
      } else if (nk > 6 && i % nk == 4) {
        temp = subWord(sbox, temp);
      }
      w[(i >> 2) * 4 + (i & 3)] = w[(i - nk >> 2) * 4 + (i - nk & 3)] ^ temp;
    }

    final int[] block = new int[]{
            1071936696, 1048156398, 1824141245, -156714653
    };
    keys = new Object[]{ sbox, te0, te1, te2, te3, w, block };
  }

  /**
   * Output length equals input length, and an empty input returns an empty string without any
   * encryption. A null input throws from toCharArray.
   */
  static final String decryptString(final String hexString) {
    if (keys == null) initTables();
    final int[] block = (int[]) keys[6];
    int b0 = block[0];
    int b1 = block[1];
    int b2 = block[2];
    int b3 = block[3];
    final int[] w = (int[]) keys[5];
    final int[] te0 = (int[]) keys[1];
    final int[] te1 = (int[]) keys[2];
    final int[] te2 = (int[]) keys[3];
    final int[] te3 = (int[]) keys[4];
    final byte[] sbox = (byte[]) keys[0];

    final char[] chars = hexString.toCharArray();
    final int length = chars.length;
    for (int i = 0; i < length; i++) {
      // Runs at i = 0, 8, 16 and so on: first the XOR with w[0..3], then eight table rounds in the
      // loop using w[4..35], one more at w[36..39], and a final substitution-only round with
      // w[40..43].
      if (i % 8 == 0) {
        // encrypt the block again to get the keystream for the next eight characters
        int t0 = b0 ^ w[0];
        int t1 = b1 ^ w[1];
        int t2 = b2 ^ w[2];
        int t3 = b3 ^ w[3];
        int round;
        for (round = 4; round < 36; round += 8) {
          final int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24] ^ w[round];
          final int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24] ^ w[round + 1];
          final int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24] ^ w[round + 2];
          final int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24] ^ w[round + 3];
          final int next = round + 4;
          t0 = te0[u0 & 0xff] ^ te1[u1 >> 8 & 0xff] ^ te2[u2 >> 16 & 0xff] ^ te3[u3 >>> 24] ^ w[next];
          t1 = te0[u1 & 0xff] ^ te1[u2 >> 8 & 0xff] ^ te2[u3 >> 16 & 0xff] ^ te3[u0 >>> 24] ^ w[next + 1];
          t2 = te0[u2 & 0xff] ^ te1[u3 >> 8 & 0xff] ^ te2[u0 >> 16 & 0xff] ^ te3[u1 >>> 24] ^ w[next + 2];
          t3 = te0[u3 & 0xff] ^ te1[u0 >> 8 & 0xff] ^ te2[u1 >> 16 & 0xff] ^ te3[u2 >>> 24] ^ w[next + 3];
        }
        final int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24] ^ w[round];
        final int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24] ^ w[round + 1];
        final int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24] ^ w[round + 2];
        final int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24] ^ w[round + 3];
        final int last = round + 4;
        b0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ w[last];
        b1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24 ^ w[last + 1];
        b2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ w[last + 2];
        b3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ w[last + 3];
      }
      // Each word gives two characters, high half first, and the char cast keeps 16 bits. For
      // example, i = 3 takes the low half of b1. XOR undoes itself, so the same routine also
      // encodes.
      switch (i % 8) {
        case 0:
          chars[i] = (char) (b0 >> 16 ^ chars[i]);
          break;
        case 1:
          chars[i] = (char) (b0 ^ chars[i]);
          break;
        case 2:
          chars[i] = (char) (b1 >> 16 ^ chars[i]);
          break;
        case 3:
          chars[i] = (char) (b1 ^ chars[i]);
          break;
        case 4:
          chars[i] = (char) (b2 >> 16 ^ chars[i]);
          break;
        case 5:
          chars[i] = (char) (b2 ^ chars[i]);
          break;
        case 6:
          chars[i] = (char) (b3 >> 16 ^ chars[i]);
          break;
        case 7:
          chars[i] = (char) (b3 ^ chars[i]);
          break;
        default:
          break;
      }
    }
    return new String(chars);
  }
}
