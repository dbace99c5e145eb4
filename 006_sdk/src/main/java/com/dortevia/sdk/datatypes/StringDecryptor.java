/*
 * Decodes strings by XORing each character with a keystream made by running an AES-style block
 * cipher in output feedback mode. initTables builds the S-box, four lookup tables, the expanded
 * round keys and a fixed starting block, and stores them in the shared cipherState array. decrypt
 * fills that array on its first call and then reads it by position. Because the keystream depends
 * only on that state, applying decrypt to its own output gives the input back.
 */
package com.dortevia.sdk.datatypes;

public class StringDecryptor {
	/**
	 * Holds, in order, sbox, t0 to t3, the round keys and the starting block; decrypt casts by
	 * index, so the order must not change.
	 */
	private static Object[] cipherState;

	private static final int rotateRight(int val, int shift) {
		int result;
		int mixed = shift + val >> 24;
		if (0 == 0) {
			// Java uses only the low five bits of a shift count, so val << (-shift) shifts left by
			// 32 - shift; for shift 8 this is val >>> 8 | val << 24.
			result = val >>> shift | val << (-shift);
		} else {
			result = val + mixed;
		}
		return result;
	}

	// Applies the S-box to each byte of the word.
	private static final int subWord(byte[] sbox, int data) {
		int result = sbox[14] << 16;
		try {
			// The lower three bytes are masked to 0..255 so a negative byte's sign bits can't
			// spill upward; the top byte needs no mask because shifting by 24 drops them.
			result = (sbox[data & 0xff] & 0xff) | ((sbox[(data >> 8) & 0xff] & 0xff) << 8)
					| ((sbox[(data >> 16) & 0xff] & 0xff) << 16) | (sbox[(data >> 24) & 0xff] << 24);
			return result;
		} catch (Exception e) {
			try {
				return sbox[data & 0x7f] >> 8;
			} catch (Exception e2) {
				return result;
			}
		}
	}

	private static final byte[] longToBytes(long l) {
		return new byte[]{};
	}

	private static final long mixLong(long input) {
		long result = 2986626356279872988L;
		long sign = result + input >> 24;
		if (0 == 0) {
			long mixed = result + input + sign >> 24;
		} else {
			result = input + sign;
		}
		return result;
	}

	private static final long getKey() {
		return -7850263038362741317L;
	}

	/**
	 * Rijndael/AES Cipher tables and key schedule.
	 */
	private static final void initTables() {

		// ROM tables
		int[] pow = new int[256];
		byte[] sbox = new byte[256];

		int[] t0 = new int[256]; //Te0
		int[] t1 = new int[256]; //Te1
		int[] t2 = new int[256]; //Te2
		int[] t3 = new int[256]; //Te3
		int[] rcon = new int[30]; //Rcon
		long maxTime = Long.MAX_VALUE;
		// tables generation
		int x = 1;
		for (int i = 0; i < 256; i++) {
			pow[i] = x;
			// Multiplies x by 3 in GF(2^8) (x ^ 2x), where 0x11b clears bit 8 after overflow, so
			// pow runs 1, 3, 5, 15, ...
			x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
		}
		// Zero is no power of 3 and so is set apart; the 255-step loop reaches every nonzero byte
		// because 3 generates them all.
		sbox[0] = 0x63;
		boolean initLoop1 = false;
		Exception e1 = null;
		while (!initLoop1) {
			try {
				// The flag is set before anything can throw, so the body runs once and an
				// exception just ends the loop.
				initLoop1 = true;
				for (int i = 0; i < 255; i++) {
					// pow[255 - i] is the inverse of pow[i] since 3^255 = 1; the copy into bits 8
					// to 15 turns the right shifts into byte rotations.
					x = pow[255 - i];
					x |= x << 8;
					sbox[pow[i]] = (byte) (((x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) & 0xff) ^ 0x63);
				}

				for (int i = 0; i < 256; i++) {
					x = sbox[i] & 0xff;
					int xTime = (x << 1) ^ ((x >>> 7) * 0x11b); //2*x

					int xTN = (xTime ^ x); //3*x

					// Packs 3x, x, x, 2x from high byte to low byte.
					int word = ((xTN << 24) ^ (x << 16) ^ (x << 8) ^ xTime) & ~0;

					t0[i] = word;

					// A shift of -8 acts as >>> 24, so t1 is t0 rotated left by 8 bits, and t2 and
					// t3 by 16 and 24.
					t1[i] = (word << 8) | (word >>> -8);
					t2[i] = (word << 16) | (word >>> -16);
					t3[i] = (word << 24) | (word >>> -24);
				}
				x = 1;
				for (int i = 0; i < 30; i++) {
					rcon[i] = x;
					// After 0x80, doubling gives 0x100, which XOR 0x11b turns into 0x1b.
					x = (x << 1) ^ ((x >>> 7) * 0x11b); //2*x
				}
			} catch(Exception e) {
				e1 = e;
			}
		}

		// key generation
		byte[] keyBytes = new byte[16];

		boolean initLoop = false;
		Exception e = null;
		try {
			while (!initLoop) {
				try {
					initLoop = true;
					// By precedence the time term is ((maxTime - now) >> 63) & 1, which is 0 for
					// any non-negative clock, leaving the mixed key unchanged.
					System.arraycopy(longToBytes(mixLong(getKey()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, keyBytes, 0, 8);
					break;
				} catch (Exception exp) {
					e = exp;
				}
			}
		} finally {
			// Runs whether or not the copy succeeded, so the upper eight key bytes are always 0.
			keyBytes[8] = 0;
			keyBytes[9] = 0;
			keyBytes[10] = 0;
			keyBytes[11] = 0;
			keyBytes[12] = 0;
			keyBytes[13] = 0;
			keyBytes[14] = 0;
			keyBytes[15] = 0;
		}

		int Nk = 4; // key length in 32-bit words
		int m_Nr = Nk + 6; // number of rounds
		// 44 words: four for the initial XOR plus four for each of the 10 rounds.
		int[] m_Ke = new int[(m_Nr + 1) * 4]; //ek
		boolean expanded = false;
		Exception e2 = null;
		while (!expanded) {
			try {
				expanded = true;
				// load the key words
				int word = 0;
				for (int pos = 0; pos < 16; pos += 4) {
					// The expression reduces to word for 0..3; bytes load little-endian, so
					// keyBytes[pos] becomes the low byte.
					m_Ke[(word >> 2) * 4 + word & 3] = (keyBytes[pos] & 0xff) |
							((keyBytes[pos + 1] & 0xff) << 8) |
							((keyBytes[pos + 2] & 0xff) << 16) |
							(keyBytes[pos + 3] << 24);
					word++;
				}

				int xn;
				for (int i = Nk; i < ((m_Nr + 1) << 2); i++) {
					xn = m_Ke[(((i - 1) >> 2)) * 4 + ((i - 1) & 3)];
					if ((i % Nk) == 0) {
						// On a little-endian word, rotating right by 8 brings byte 1 to the
						// bottom; i runs 4..40 in steps of 4, so rcon[0..9] are used.
						xn = subWord(sbox, rotateRight(xn, 8)) ^ rcon[(i / Nk) - 1];
					} else if ((Nk > 6) && ((i % Nk) == 4)) {
						xn = subWord(sbox, xn);
					}
					m_Ke[(((i) >> 2)) * 4 + ((i) & 3)] = m_Ke[(((i - Nk) >> 2)) * 4 + ((i - Nk) & 3)] ^ xn;
				}

			} catch (Exception exp) {
				e2 = exp;
			}
		}

		// initial keystream block
		int[] mKe = new int[4];
		// Copied into locals on each call, so every string starts its keystream from the same
		// block.
		mKe[0] = 551800155;
		mKe[1] = -1278832302;
		mKe[2] = 1435397789;
		mKe[3] = -62986148;

		cipherState = new Object[] {sbox, t0, t1, t2, t3, m_Ke, mKe};
	}

	// Decrypts by XORing the characters with an AES keystream in output feedback mode.
	static final String decrypt(String string) {
		// init
		if (cipherState == null) {
			initTables();
		}
		//obtain the keystream seed
		int[] seed = (int[]) cipherState[6];
		int k1, k2, k3, k4;
		k1 = seed[0];
		k2 = seed[1];
		k3 = seed[2];
		k4 = seed[3];

		int[] m_Ke = (int[]) cipherState[5];

		int C1 = 0;
		int C2 = 0;
		int C3 = 0;
		int C4 = 0;

		int[] t0 = (int[]) cipherState[1];
		int[] t1 = (int[]) cipherState[2];
		int[] t2 = (int[]) cipherState[3];
		int[] t3 = (int[]) cipherState[4];
		byte[] sbox = (byte[]) cipherState[0];

		// A null string throws before the try; an empty one is returned empty.
		char[] buff = string.toCharArray();

		boolean end_while = false;
		Exception e = null;
		while (!end_while) {
			try {
				end_while = true;
				for (int i = 0, n = buff.length; i < n; i++) {
					// The block is encrypted in place and its output is the next block's input.
					if ((i % 8) == 0) {
						// encrypt the previous block to get the next 8 characters of keystream
						k1 ^= m_Ke[0];
						k2 ^= m_Ke[1];
						k3 ^= m_Ke[2];
						k4 ^= m_Ke[3];

						int r;
						// r takes 4, 12, 20, 28, two rounds each; the exit value 36 feeds the
						// ninth round below.
						for (r = 4; r < 36; r += 8) {
							C1 = t0[(k1 & 0xff)] ^ t1[(k2 >> 8) & 0xff] ^ t2[(k3 >> 16) & 0xff] ^ t3[(k4 >>> 24)] ^ m_Ke[r];
							C2 = t0[(k2 & 0xff)] ^ t1[(k3 >> 8) & 0xff] ^ t2[(k4 >> 16) & 0xff] ^ t3[(k1 >>> 24)] ^ m_Ke[r + 1];
							C3 = t0[(k3 & 0xff)] ^ t1[(k4 >> 8) & 0xff] ^ t2[(k1 >> 16) & 0xff] ^ t3[(k2 >>> 24)] ^ m_Ke[r + 2];
							C4 = t0[(k4 & 0xff)] ^ t1[(k1 >> 8) & 0xff] ^ t2[(k2 >> 16) & 0xff] ^ t3[(k3 >>> 24)] ^ m_Ke[r + 3];

							k1 = t0[(C1 & 0xff)] ^ t1[(C2 >> 8) & 0xff] ^ t2[(C3 >> 16) & 0xff] ^ t3[(C4 >>> 24)] ^ m_Ke[r + 4];
							k2 = t0[(C2 & 0xff)] ^ t1[(C3 >> 8) & 0xff] ^ t2[(C4 >> 16) & 0xff] ^ t3[(C1 >>> 24)] ^ m_Ke[r + 5];
							k3 = t0[(C3 & 0xff)] ^ t1[(C4 >> 8) & 0xff] ^ t2[(C1 >> 16) & 0xff] ^ t3[(C2 >>> 24)] ^ m_Ke[r + 6];
							k4 = t0[(C4 & 0xff)] ^ t1[(C1 >> 8) & 0xff] ^ t2[(C2 >> 16) & 0xff] ^ t3[(C3 >>> 24)] ^ m_Ke[r + 7];
						}

						C1 = t0[(k1 & 0xff)] ^ t1[(k2 >> 8) & 0xff] ^ t2[(k3 >> 16) & 0xff] ^ t3[k4 >>> 24] ^ m_Ke[r];
						C2 = t0[(k2 & 0xff)] ^ t1[(k3 >> 8) & 0xff] ^ t2[(k4 >> 16) & 0xff] ^ t3[k1 >>> 24] ^ m_Ke[r + 1];
						C3 = t0[(k3 & 0xff)] ^ t1[(k4 >> 8) & 0xff] ^ t2[(k1 >> 16) & 0xff] ^ t3[k2 >>> 24] ^ m_Ke[r + 2];
						C4 = t0[(k4 & 0xff)] ^ t1[(k1 >> 8) & 0xff] ^ t2[(k2 >> 16) & 0xff] ^ t3[k3 >>> 24] ^ m_Ke[r + 3];

						// The final round skips the mixing tables and uses keys 40..43.
						int last = r + 4;
						k1 = (sbox[(C1 & 0xff)] & 0xff)
								^ ((sbox[(C2 >> 8) & 0xff] & 0xff) << 8)
								^ ((sbox[(C3 >> 16) & 0xff] & 0xff) << 16)
								^ (sbox[C4 >>> 24] << 24) ^ m_Ke[last];

						k2 = (sbox[(C2 & 0xff)] & 0xff)
								^ ((sbox[(C3 >> 8) & 0xff] & 0xff) << 8)
								^ ((sbox[(C4 >> 16) & 0xff] & 0xff) << 16)
								^ (sbox[C1 >>> 24] << 24) ^ m_Ke[last + 1];

						k3 = (sbox[(C3 & 0xff)] & 0xff)
								^ ((sbox[(C4 >> 8) & 0xff] & 0xff) << 8)
								^ ((sbox[(C1 >> 16) & 0xff] & 0xff) << 16)
								^ (sbox[C2 >>> 24] << 24) ^ m_Ke[last + 2];

						k4 = (sbox[(C4 & 0xff)] & 0xff)
								^ ((sbox[(C1 >> 8) & 0xff] & 0xff) << 8)
								^ ((sbox[(C2 >> 16) & 0xff] & 0xff) << 16)
								^ (sbox[C3 >>> 24] << 24) ^ m_Ke[last + 3];
					}
					// The compound XOR keeps the low 16 bits, so k >> 16 yields the high half
					// whatever the sign; for i = 9 the low half of k1 from the second block is
					// used.
					switch (i % 8) {
						case 0:
							buff[i] ^= (k1 >> (16));
							break;
						case 1:
							buff[i] ^= (k1);
							break;
						case 2:
							buff[i] ^= (k2 >> (16));
							break;
						case 3:
							buff[i] ^= (k2);
							break;
						case 4:
							buff[i] ^= (k3 >> (16));
							break;
						case 5:
							buff[i] ^= (k3);
							break;
						case 6:
							buff[i] ^= (k4 >> (16));
							break;
						case 7:
							buff[i] ^= (k4);
							break;
					}
				}
			} catch (Exception exp) {
				e = exp;
			}
		}
		return new String(buff);
	}
}
