/*
 * Maps a string to another of the same length by XORing each char with 16 bits of a keystream, so
 * applying the same call twice returns the input. The keystream comes from a 128-bit block cipher
 * with the Rijndael round structure: initTables builds the substitution box, four round tables and
 * 44 expanded key words once and stores them in the static tables array. decryptString restarts
 * from the stored start state on every call and encrypts that state again before every eighth
 * char, using the four resulting words as eight 16-bit masks.
 */
package com.dortevia.sdk;

public class StringCipher {

	private static Object[] tables;

	/**
	 * Java masks shift counts to their low five bits, so -b acts as 32 - b;
	 * rotateRight(0x11223344, 8) gives 0x44112233.
	 */
	private static final int rotateRight(int a, int b) {
		int w = (a >>> b) | (a << -b);
		return w;
	}

	/**
	 * Indexes are masked to 0..255, and the top byte needs no mask because shifting left by 24
	 * drops its sign extension.
	 */
	private static final int subWord(byte[] SS, int a) {
		int r = SS[(a >> 24) & 0xFF] << 24;
		try {
			r |= (SS[(a >> 16) & 0xFF] & 0xFF) << 16;
			r |= (SS[(a >> 8) & 0xFF] & 0xFF) << 8;
			r |= (SS[a & 0xFF] & 0xFF);
		} catch (Exception ex) {

		}
		return r;
	}

	/**
	 * Doubles all four bytes at once in GF(2^8): each byte's low seven bits shift up, and a set
	 * top bit becomes a 1 in that byte's lowest bit, which times 0x1b applies the reduction. For
	 * 0x80 the result is 0x1b, for 0x57 it is 0xae.
	 */
	private static final int mulXP(int x) {
		return (((x & (int) 0x7f7f7f7f) << 1) ^
				(((x & (int) 0x80808080) >>> 7) * 0x1b));
	}

	private static final byte[] emptyBytes(long seed) {
		return new byte[]{};
	}

	private static final long mixSeed(long t) {
		return 2071063191528141674L;
	}

	private static final long seedConstant() {
		return -5781964577612371572L;
	}

	private static final void initTables() {
		int[] ROOTPOWERS_255_POSITIVE_INTEGERS = new int[256];
		byte[] SS = new byte[256];
		int[] CC0 = new int[256];
		int[] CC1 = new int[256];
		int[] CC2 = new int[256];
		int[] CC3 = new int[256];
		int[] RR = new int[30];

		int x;
		// Each entry is the previous one XOR its double, that is times 3 in GF(2^8), giving 1, 3,
		// 5, 15 and so on; entries 0 to 254 cover every nonzero byte once.
		for (x = 0; x < 256; ++x) {
			ROOTPOWERS_255_POSITIVE_INTEGERS[x] = (int) (x == 0 ? 1 : (int) ((int) ROOTPOWERS_255_POSITIVE_INTEGERS[x - 1] ^
					(int) (mulXP((int) ROOTPOWERS_255_POSITIVE_INTEGERS[x - 1]) & (int) 0xff)));
		}

		// Zero has no power of 3, so its entry is set here and the loop fills the other 255.
		SS[0] = 0x63;
		for (x = 0; x < 255; ++x) {
			// power[255 - x] times power[x] is power 255, which equals 1, so i is the inverse of
			// power[x]; doubling it into bits 8..15 lets the right shifts act as byte rotations in
			// the affine step.
			int i = (int) ROOTPOWERS_255_POSITIVE_INTEGERS[0xff - x];
			i |= (i << 8);
			SS[(int) ROOTPOWERS_255_POSITIVE_INTEGERS[x]] =
					(byte) ((i ^ (i >> 4) ^ (i >> 5) ^ (i >> 6) ^ (i >> 7)) ^ 0x63);
		}
		for (x = 0; x < 256; ++x) {
			int sx = (int) (SS[x] & 0xff);
			// sx2 is sx doubled, reduced with 283 when its top bit is set; CC0 packs 3·s, s, s and
			// 2·s from top byte to bottom, and CC1 to CC3 are that word rotated left by 8, 16 and
			// 24.
			int sx2 = (int) ((sx << 1) ^ (sx >>> 7) * 283);
			int i = (int) (((sx ^ sx2) << 24) ^ (sx << 16) ^ (sx << 8) ^ sx2);
			i &= 0xffffffff;
			CC0[x] = (int) i;
			CC1[x] = (int) ((i << 8) | (i >>> -8));
			CC2[x] = (int) ((i << 16) | (i >>> -16));
			CC3[x] = (int) ((i << 24) | (i >>> -24));
		}
		// For a 16-byte key only RR[0] to RR[9] are read, since ii / nk runs from 1 to 10 below.
		RR[0] = 0x1;
		for (x = 1; x < 30; ++x) {
			RR[x] = (int) (mulXP(RR[x - 1]));
		}

		byte[] key = new byte[16];
		try {
			// The seed array is empty, so the copy fails and the first eight key bytes stay zero
			System.arraycopy(emptyBytes(mixSeed(seedConstant()) ^
					((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L)), 0, key, 0, 8);
		} catch (Exception ex) {

		} finally {
			key[8] = (byte) 0x00;
			key[9] = (byte) 0x00;
			key[10] = (byte) 0x00;
			key[11] = (byte) 0x00;
			key[12] = (byte) 0x00;
			key[13] = (byte) 0x00;
			key[14] = (byte) 0x00;
			key[15] = (byte) 0x00;
		}

		// Ten rounds need eleven four-word round keys, so 44 words from a key of nk = 4 words.
		final int nr = 10;
		final int nk = key.length / 4;
		int[] WKORG = new int[4 * (nr + 1)];

		try {
			int ii = 0;
			int jj = 0;

			for (; ii < key.length; ) {
				// The index expression equals jj, and each word takes its first byte in the low
				// bits.
				WKORG[(jj & 3) + ((jj >> 2) << 2)] =
						(key[ii] & 0xff) |
								((key[ii + 1] & 0xff)) << 8
								| ((key[ii + 2] & 0xff) << 16)
								| (key[ii + 3] << 24);
				ii += 4;
				++jj;
			}

			for (ii = 4; ii < (4 * (nr + 1)); ++ii) {
				int temp2;

				temp2 = WKORG[((ii - 1) & 3) + (((ii - 1) >> 2) << 2)];
				// Every fourth word is rotated, substituted and XORed with a round constant; the
				// nk > 6 branch is never taken with nk = 4.
				if (((ii / nk) * nk) == ii) {
					temp2 = subWord((byte[]) SS, rotateRight(temp2, 8)) ^ RR[(ii / nk) - 1];
				} else if ((nk > 6) && ((ii % nk) == 4)) {
					temp2 = subWord((byte[]) SS, temp2);
				}

				WKORG[((ii) & 3) + (((ii) >> 2) << 2)] = (WKORG[((ii - nk) & 3) +
						(((ii - nk) >> 2) * 4)] ^ temp2);
			}
		} catch (Exception ex) {

		}

		int[] sk = new int[4];
		sk[0] = 0x00000000;
		sk[1] = 0x00000000;
		sk[2] = 0x00000000;
		sk[3] = 0x00000000;
		// Slot order is fixed: 0 the substitution box, 1 to 4 the round tables, 5 the key words, 6
		// the start state; decryptString reads them by these indexes.
		final Object[] S_TABLS = {SS, CC0, CC1, CC2, CC3, WKORG, sk};
		tables = S_TABLS;
	}

	/**
	 * A null argument throws from toCharArray, and an empty one returns an empty string without
	 * producing any block.
	 */
	final static String decryptString(String encData) {
		if (tables == null) initTables();
		Object[] RIJNDAEL_S_TABLS = tables;
		int[] SK = (int[]) RIJNDAEL_S_TABLS[6];
		int s0 = SK[0];
		int s1 = SK[1];
		int s2 = SK[2];
		int s3 = SK[3];
		int[] WKORG = (int[]) RIJNDAEL_S_TABLS[5];
		final int nr = 10;
		// From here rr holds the expanded key words and WKORG is reused for the first round table.
		int[] rr = WKORG;
		WKORG = (int[]) RIJNDAEL_S_TABLS[1];
		int[] CC1 = (int[]) RIJNDAEL_S_TABLS[2];
		int[] CC2 = (int[]) RIJNDAEL_S_TABLS[3];
		int[] CC3 = (int[]) RIJNDAEL_S_TABLS[4];
		byte[] SS = (byte[]) RIJNDAEL_S_TABLS[0];

		final char[] encryptedString = encData.toCharArray();

		for (int i = 0, x = encryptedString.length; i < x; ++i) {
			// A new block is produced at i = 0, 8, 16 and so on, and it depends only on the
			// previous state, so the mask for each position is the same on every call.
			if (((i % 8) == 0)) {
				int k = 0;
				int a0, a1, a2, a3;

				// k counts key words used: 4 here, 36 after the loop, 40 after the next round, and
				// the last round reads words 40 to 43.
				a0 = s0 ^ rr[k + 0];
				++k;
				a1 = s1 ^ rr[k + 0];
				++k;
				a2 = s2 ^ rr[k + 0];
				++k;
				a3 = s3 ^ rr[k + 0];
				++k;
				// Two rounds per pass, eight rounds in total before the last two
				for (int y = 1; y < (nr / 2); ++y) {
					int y0, y1, y2, y3;
					int z0, z1, z2, z3;

					z0 = a0 & 0xff;
					z1 = (a1 >> 8) & 0xff;
					z2 = (a2 >> 16) & 0xff;
					z3 = a3 >>> 24;

					y0 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
					++k;
					z0 = a1 & 0xff;
					z1 = (a2 >> 8) & 0xff;
					z2 = (a3 >> 16) & 0xff;
					z3 = a0 >>> 24;
					y1 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
					++k;
					z0 = a2 & 0xff;
					z1 = (a3 >> 8) & 0xff;
					z2 = (a0 >> 16) & 0xff;
					z3 = a1 >>> 24;
					y2 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
					++k;
					z0 = a3 & 0xff;
					z1 = (a0 >> 8) & 0xff;
					z2 = (a1 >> 16) & 0xff;
					z3 = a2 >>> 24;
					y3 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
					++k;

					z0 = y0 & 0xff;
					z1 = (y1 >> 8) & 0xff;
					z2 = (y2 >> 16) & 0xff;
					z3 = y3 >>> 24;

					a0 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
					++k;
					z0 = y1 & 0xff;
					z1 = (y2 >> 8) & 0xff;
					z2 = (y3 >> 16) & 0xff;
					z3 = y0 >>> 24;
					a1 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
					++k;
					z0 = y2 & 0xff;
					z1 = (y3 >> 8) & 0xff;
					z2 = (y0 >> 16) & 0xff;
					z3 = y1 >>> 24;
					a2 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
					++k;
					z0 = y3 & 0xff;
					z1 = (y0 >> 8) & 0xff;
					z2 = (y1 >> 16) & 0xff;
					z3 = y2 >>> 24;
					a3 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
					++k;
				}
				int y0, y1, y2, y3;

				int z0, z1, z2, z3;
				z0 = a0 & 0xff;
				z1 = (a1 >> 8) & 0xff;
				z2 = (a2 >> 16) & 0xff;
				z3 = a3 >>> 24;
				y0 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
				++k;
				z0 = a1 & 0xff;
				z1 = (a2 >> 8) & 0xff;
				z2 = (a3 >> 16) & 0xff;
				z3 = a0 >>> 24;
				y1 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
				++k;
				z0 = a2 & 0xff;
				z1 = (a3 >> 8) & 0xff;
				z2 = (a0 >> 16) & 0xff;
				z3 = a1 >>> 24;
				y2 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
				++k;
				z0 = a3 & 0xff;
				z1 = (a0 >> 8) & 0xff;
				z2 = (a1 >> 16) & 0xff;
				z3 = a2 >>> 24;
				y3 = WKORG[z0] ^ CC1[z1] ^ CC2[z2] ^ CC3[z3] ^ rr[k + 0];
				++k;

				z0 = y0 & 0xff;
				z1 = (y1 >> 8) & 0xff;
				z2 = (y2 >> 16) & 0xff;
				z3 = y3 >>> 24;
				// The last round uses the substitution box alone, without the mixing of the round
				// tables.
				s0 = (SS[z0] & 0xff);
				s0 ^= (SS[z1] & 0xff) << 8;
				s0 ^= (SS[z2] & 0xff) << 16;
				s0 ^= ((SS[z3]) << 24);
				s0 ^= rr[k + 0];

				z0 = y1 & 0xff;
				z1 = (y2 >> 8) & 0xff;
				z2 = (y3 >> 16) & 0xff;
				z3 = y0 >>> 24;
				s1 = (SS[z0] & 0xff);
				s1 ^= (SS[z1] & 0xff) << 8;
				s1 ^= (SS[z2] & 0xff) << 16;
				s1 ^= ((SS[z3]) << 24);
				s1 ^= rr[k + 1];

				z0 = y2 & 0xff;
				z1 = (y3 >> 8) & 0xff;
				z2 = (y0 >> 16) & 0xff;
				z3 = y1 >>> 24;
				s2 = (SS[z0] & 0xff);
				s2 ^= (SS[z1] & 0xff) << 8;
				s2 ^= (SS[z2] & 0xff) << 16;
				s2 ^= ((SS[z3]) << 24);
				s2 ^= rr[k + 2];

				z0 = y3 & 0xff;
				z1 = (y0 >> 8) & 0xff;
				z2 = (y1 >> 16) & 0xff;
				z3 = y2 >>> 24;
				s3 = (SS[z0] & 0xff);
				s3 ^= (SS[z1] & 0xff) << 8;
				s3 ^= (SS[z2] & 0xff) << 16;
				s3 ^= ((SS[z3]) << 24);
				s3 ^= rr[k + 3];

			}

			// Even positions take the high half of a state word and odd ones the low half; the
			// compound assignment narrows to char, so only 16 bits count. At i = 10 the case is 2,
			// so s1 >> 16 of the second block is used.
			switch (i % 8) {
				case 0:
					encryptedString[i] ^= s0 >> 16;
					break;
				case 1:
					encryptedString[i] ^= s0;
					break;
				case 2:
					encryptedString[i] ^= s1 >> 16;
					break;
				case 3:
					encryptedString[i] ^= s1;
					break;
				case 4:
					encryptedString[i] ^= s2 >> 16;
					break;
				case 5:
					encryptedString[i] ^= s2;
					break;
				case 6:
					encryptedString[i] ^= s3 >> 16;
					break;
				case 7:
					encryptedString[i] ^= s3;
					break;
			}
		}

		return new String(encryptedString);
	}

}
