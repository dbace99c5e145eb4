/*
 * Recovers strings by XORing their chars with a keystream from a block cipher built entirely in
 * memory. On first use, initTables builds a substitution box and four lookup tables over GF(2^8).
 * It also expands a 16-byte key into 44 round-key words and caches everything with a fixed
 * four-word starting state. Each decrypt call copies that state into locals, so equal inputs give
 * equal outputs, and applying decrypt twice restores the input.
 */
package com.dortevia.sdk.datatypes;

public class StringDecrypter
{

	// Cached S-box, round tables, expanded key and initial state; filled lazily by initTables().
	private static Object[] tables;

	/**
	 * A shift left by -j acts as a shift by 32 - j, so j = 8 turns 0x11223344 into 0x44112233.
	 * With the little-endian packing below, this moves a word's first byte to the last position.
	 */
	private static final int rotateRight(int k, int j)
	{
		return k >>> j | k << -j;
	}

	private static final int subWord(byte abyte0[], int k)
	{
		try
		{
			// Substitutes each of the four bytes of k through the S-box. The top byte needs no
			// mask because shifting it left by 24 drops its sign-extended bits.
			return abyte0[k & 0xff] & 0xff | (abyte0[k >> 8 & 0xff] & 0xff) << 8 | (abyte0[k >> 16 & 0xff] & 0xff) << 16 | abyte0[k >> 24 & 0xff] << 24;
		}
		catch(Exception exception)
		{
			try
			{
				return abyte0[k & 0x7f] >> 8;
			}
			catch(Exception exception1)
			{
				return abyte0[14] << 16;
			}
		}
	}

	// Yields no bytes, so the copy into the key fails and its first half stays zero.
	private static final byte[] longToBytes(long l)
	{
		return new byte[] {};
	}

	private static final long seedConstant()
	{
		return -899545520090948108L;
	}

	// Ignores its argument and always returns the same value.
	private static final long mixLong(long l)
	{
		return 4170350796589917617L;
	}

	private static final void initTables()
	{
		byte abyte0[] = new byte[256];
		int ai[] = new int[256];
		int ai1[] = new int[256];
		int ai2[] = new int[256];
		int ai3[] = new int[256];
		int ai4[] = new int[30];
		int k = 1;
		// ai1 first holds successive powers of 3 modulo 283: k ^= 2k multiplies by 3, giving 1, 3,
		// 5, 15 and so on. The loop at 267 overwrites it.
		for(int l = 0; l < 256; l++)
		{
			ai1[l] = k;
			k ^= ((k << 1) ^ ((k >>> 7) * 283)) & 0xff;
		}

		try
		{
			abyte0[0] = 99;
			for(int i1 = 0; i1 < 255; i1++)
			{
				// ai1[255 - i1] is the inverse of ai1[i1] because their exponents sum to 255.
				// Doubling the byte into 16 bits lets the right shifts act as byte rotations.
				int j2 = ai1[255 - i1] |  (ai1[255 - i1] << 8);
				j2 ^= (j2 >> 4) ^ (j2 >> 5) ^ (j2 >> 6) ^ (j2 >> 7);
				abyte0[ai1[i1]] = (byte)(0x63 ^ (j2 & 0xff));
			}

		}
		catch(Exception exception)
		{
		}
		// Each entry packs S-box output s with 2s and 3s into one column word, and the next three
		// tables hold it rotated left by 8, 16 and 24 bits. Doubling reduces by 283 on overflow: s
		// = 128 gives 256 ^ 283 = 27.
		for(int j1 = 0; j1 < 256; j1++)
		{
			int k2 = abyte0[j1] & 0xff;
			int i4 = (k2 << 1) ^ ((k2 >>> 7) * 283);
			i4 = ((k2 ^ i4) << 24) ^ k2 << 16 ^ k2 << 8 ^ i4;
			ai[j1] = i4;
			ai1[j1] = i4 << 8 | i4 >>> -8;
			ai2[j1] = i4 << 16 | i4 >>> -16;
			ai3[j1] = i4 << 24 | i4 >>> -24;
		}

		k = 1;
		for(int k1 = 0; k1 < 30; k1++)
		{
			ai4[k1] = k;
			k = (k << 1) ^ ((k >>> 7) * 283);
		}

		byte abyte1[] = new byte[16];
		try
		{
			System.arraycopy(longToBytes(mixLong(seedConstant()) ^ ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L)), 0, abyte1, 0, 8);
		}
		catch(Exception exception)
		{
		}
		finally
		{
			// The finally block sets bytes 8 to 15 whether or not the copy above throws.
			abyte1[8] = -13;
			abyte1[9] = -124;
			abyte1[10] = 44;
			abyte1[11] = 29;
			abyte1[12] = -113;
			abyte1[13] = -81;
			abyte1[14] = 93;
			abyte1[15] = -12;
		}
		int l1 = 4;
		int l3 = l1 + 6;
		int al1[] = new int[4 * (l3 + 1)];
		int l5 = 0;
		for(int l4 = 0; l4 < 16; l5++)
		{
			// Packs the key bytes little-endian, with byte l4 lowest. l5 leaves the loop at 4,
			// where the expansion starts.
			al1[(l5 >> 2) * 4 + l5 & 3] = (abyte1[l4] & 0xff) | ((abyte1[l4 + 1] & 0xff) << 8) | ((abyte1[l4 + 2] & 0xff) << 16) | (abyte1[l4 + 3] << 24);
			l4 += 4;
		}

		for(int i6 = l5; i6 < ((l3 + 1) << 2); i6++)
		{
			int k6 = al1[(i6 - 1 >> 2) * 4 + (i6 - 1 & 3)];
			// Every fourth word is rotated, substituted and XORed with a round constant before it
			// is mixed with the word four places back. For example, word 4 = word 0 ^
			// subWord(rotateRight(word 3, 8)) ^ ai4[0].
			if(i6 % l1 == 0)
				k6 = subWord(abyte0, rotateRight(k6, 8)) ^ ai4[(i6 / l1) - 1];
			else if(l1 > 6 && i6 % l1 == 4)
				k6 = subWord(abyte0, k6);
			al1[(i6 >> 2) * 4 + (i6 & 3)] = al1[(i6 - l1 >> 2) * 4 + (i6 - l1 & 3)] ^ k6;
		}

		// decrypt reads the slots by index, so their order is fixed: 0 is the S-box, 1 to 4 the
		// round tables, 5 the expanded key and 6 the starting state.
		tables = new Object[] {
			abyte0, ai, ai1, ai2, ai3, al1, new int[] {
				1382661966, -1091397337, 2077659036, 2130579563
			}
		};
	}

	// XORs each char with a keystream made by repeatedly encrypting the state block.
	static final String decrypt(String s)
	{
		if(tables == null)
			initTables();
		int l = 4;
		int ai[] = (int[])tables[6];
		int k = ai[0];
		int k1 = ai[1];
		int l1 = ai[2];
		int i2 = ai[3];
		ai = (int[])tables[5];
		int ai1[] = (int[])tables[1];
		int ai2[] = (int[])tables[2];
		int ai3[] = (int[])tables[3];
		int ai4[] = (int[])tables[4];
		byte abyte0[] = (byte[])tables[0];
		char ac[] = s.toCharArray();
		// One block gives four 32-bit words, which is eight 16-bit chars. Each new block encrypts
		// the previous output, so block n is the nth encryption of the starting state.
		byte byte0 = 8;
		for(int l2 = 0; l2 < ac.length; l2++)
		{
			if(l2 % byte0 == 0)
			{
				k ^= ai[0];
				k1 ^= ai[1];
				l1 ^= ai[2];
				i2 ^= ai[3];
				int j1;
				// Each pass does two table rounds using eight key words. Passes at 4, 12, 20 and
				// 28 give eight rounds after the whitening with words 0 to 3, leaving j1 at 36.
				for(j1 = l; j1 < 36; j1 += 8)
				{
					int j5 = ai1[k & 0xff] ^ ai2[(k1 >> 8) & 0xff] ^ ai3[(l1 >> 16) & 0xff] ^ ai4[i2 >>> 24] ^ ai[j1];
					int k5 = ai1[k1 & 0xff] ^ ai2[(l1 >> 8) & 0xff] ^ ai3[(i2 >> 16) & 0xff] ^ ai4[k >>> 24] ^ ai[j1 + 1];
					int l5 = ai1[l1 & 0xff] ^ ai2[(i2 >> 8) & 0xff] ^ ai3[(k >> 16) & 0xff] ^ ai4[k1 >>> 24] ^ ai[j1 + 2];
					int i6 = ai1[i2 & 0xff] ^ ai2[(k >> 8) & 0xff] ^ ai3[(k1 >> 16) & 0xff] ^ ai4[l1 >>> 24] ^ ai[j1 + 3];
					k = ai1[j5 & 0xff] ^ ai2[(k5 >> 8) & 0xff] ^ ai3[(l5 >> 16) & 0xff] ^ ai4[i6 >>> 24] ^ ai[j1 + 4];
					k1 = ai1[k5 & 0xff] ^ ai2[(l5 >> 8) & 0xff] ^ ai3[(i6 >> 16) & 0xff] ^ ai4[j5 >>> 24] ^ ai[j1 + 5];
					l1 = ai1[l5 & 0xff] ^ ai2[(i6 >> 8) & 0xff] ^ ai3[(j5 >> 16) & 0xff] ^ ai4[k5 >>> 24] ^ ai[j1 + 6];
					i2 = ai1[i6 & 0xff] ^ ai2[(j5 >> 8) & 0xff] ^ ai3[(k5 >> 16) & 0xff] ^ ai4[l5 >>> 24] ^ ai[j1 + 7];
				}

				int l7 = ai1[k & 0xff] ^ ai2[(k1 >> 8) & 0xff] ^ ai3[(l1 >> 16) & 0xff] ^ ai4[i2 >>> 24] ^ ai[j1];
				int i8 = ai1[k1 & 0xff] ^ ai2[(l1 >> 8) & 0xff] ^ ai3[(i2 >> 16) & 0xff] ^ ai4[k >>> 24] ^ ai[j1 + 1];
				int j8 = ai1[l1 & 0xff] ^ ai2[(i2 >> 8) & 0xff] ^ ai3[(k >> 16) & 0xff] ^ ai4[k1 >>> 24] ^ ai[j1 + 2];
				int j6 = ai1[i2 & 0xff] ^ ai2[(k >> 8) & 0xff] ^ ai3[(k1 >> 16) & 0xff] ^ ai4[l1 >>> 24] ^ ai[j1 + 3];
				// The final round uses the S-box alone with key words 40 to 43. The unmasked top
				// byte is correct because its sign bits are shifted out.
				j1 += 4;
				k = ((abyte0[l7 & 0xff] & 0xff) ^ ((abyte0[(i8 >> 8) & 0xff] & 0xff) << 8) ^ ((abyte0[(j8 >> 16) & 0xff] & 0xff) << 16) ^ (abyte0[j6 >>> 24] << 24) ^ ai[j1]);
				k1 = ((abyte0[i8 & 0xff] & 0xff) ^ ((abyte0[(j8 >> 8) & 0xff] & 0xff) << 8) ^ ((abyte0[(j6 >> 16) & 0xff] & 0xff) << 16) ^ (abyte0[l7 >>> 24] << 24) ^ ai[j1 + 1]);
				l1 = ((abyte0[j8 & 0xff] & 0xff) ^ ((abyte0[(j6 >> 8) & 0xff] & 0xff) << 8) ^ ((abyte0[(l7 >> 16) & 0xff] & 0xff) << 16) ^ (abyte0[i8 >>> 24] << 24) ^ ai[j1 + 2]);
				i2 = ((abyte0[j6 & 0xff] & 0xff) ^ ((abyte0[(l7 >> 8) & 0xff] & 0xff) << 8) ^ ((abyte0[(i8 >> 16) & 0xff] & 0xff) << 16) ^ (abyte0[j8 >>> 24] << 24) ^ ai[j1 + 3]);
			}
			// Each word supplies two chars, high half first. Char 9 has 9 % 8 = 1, so it is XORed
			// with the low 16 bits of k from the second block.
			switch(l2 % byte0)
			{
			case 0:
				ac[l2] = (char)(ac[l2] ^ (k >> 16) & 0xffff);
				break;

			case 1:
				ac[l2] = (char)(ac[l2] ^ k & 0xffff);
				break;

			case 2:
				ac[l2] = (char)(ac[l2] ^ (k1 >> 16) & 0xffff);
				break;

			case 3:
				ac[l2] = (char)(ac[l2] ^ k1 & 0xffff);
				break;

			case 4:
				ac[l2] = (char)(ac[l2] ^ (l1 >> 16) & 0xffff);
				break;

			case 5:
				ac[l2] = (char)(ac[l2] ^ l1 & 0xffff);
				break;

			case 6:
				ac[l2] = (char)(ac[l2] ^ (i2 >> 16) & 0xffff);
				break;

			case 7:
				ac[l2] = (char)(ac[l2] ^ i2 & 0xffff);
				break;
			}
		}

		return new String(ac);
	}

}
