/*
 * Turns stored strings back into text by XORing each char with a keystream from an AES-128 block
 * cipher built in code. On first use initTables computes the S-box, the four round tables and the
 * expanded key from GF(2^8) arithmetic, and caches them with a fixed start block in decodedTables.
 * Every decryptString call restarts from that block and encrypts it again once per eight chars.
 * Because of this, the same call both hides and reveals a string, and equal inputs give equal
 * outputs.
 */
package com.dortevia.sdk;

/**
 * Decrypter for the encrypted strings contained within the SDK.
 */
public class StringCipher {


	/**
	 * Cached tables in fixed slots: 0 is the S-box, 1 to 4 are the round tables, 5 is the 44-word
	 * expanded key and 6 is the starting block; the field stays null until initTables runs.
	 */
	private static Object[] decodedTables;

	private static final int rotateRight(int n, int r){
		// A Java shift by -r uses 32-r, so this rotates the word right by r bits; with r = 8 it
		// moves byte 1 to byte 0, which is the AES RotWord on little-endian packed words.
		return (n>>>r)|(n<<-r);
	}

	private static final int substituteWord(byte[] sb, int word){
		int fallback = sb[14]<<16;
		try{
			// Runs each of the four bytes through the S-box; the top byte needs no mask because
			// shifting by 24 discards its sign extension.
			return (sb[word&0xff]&0xff)|(sb[(word>>8)&0xff]&0xff)<<8|
					(sb[(word>>16)&0xff]&0xff)<<16|sb[(word>>24)&0xff]<<24;
		}catch(Exception e){/*do nothing*/}
		try{
			return sb[word&0x7f]>>8;
		}catch(Exception e){return fallback;}
	}

	private static final byte[] emptyBytes(long tl){
		return new byte[]{};
	}

	private static final long mixLong(long seed){
		return 5834774915485615666L;
	}

	private static final long getSeed(){
		return 2029164526454109278L;
	}

	private static final void initTables() {

		//1: calculate the powtable
		int[] pt = new int[256];
		// Each step multiplies r by 3 in GF(2^8) (doubling with reduction by 0x11b, XORed with r),
		// so pt[i] holds 3 to the power i, giving 1, 3, 5, 15 and so on.
		int r = 1, i;
		for(i=0;i<256;++i){
			pt[i] = r;
			r ^= (r << 1) ^ (r >>> 7)*0x11b;
		}
		//================================

		byte[] sb = new byte[256]; // the sbox
		// Zero has no multiplicative inverse, so its S-box entry is set directly to the affine
		// constant.
		sb[0]=(byte)0x63;
		int pi1;
		try{
			for (int ri = 0 ; ri<255; ri++) {
				// Because 3^ri times 3^(255-ri) is 1, pt[255-ri] is the inverse of pt[ri].
				pi1   = pt[255 - ri];
				int sv = pi1 | pi1 << 8;
				// Doubling the inverse into sv lets the right shifts by 4 to 7 act as left
				// rotations by 4 to 1 within the byte, giving the AES affine map; the byte cast
				// drops the high bits.
				sb[pt[ri]] = (byte) ( sv ^ (sv>>4 ^ sv>>5 ^ sv>>6 ^ sv>>7) ^ 0x63);
			}
		}catch(Exception e){e=null;}

		//================================

		int[] t0 = new int[256], t1 = new int[256],t2 = new int[256],t3 = new int[256],rc = new int[30];

		//================================

		try{
			for (i = 0; i < 256; i++) {
				pi1 = sb[i]&0xff;
				int pi2 = (pi1 << 1) ^ (pi1 >>> 7)*0x11b;
				int pi3 = pi2 ^ pi1;
				int ti = ~0;
				// Packs the column 2s, s, s, 3s from low byte to high, where s is the S-box value,
				// pi2 is its double and pi3 is its triple.
				ti&=pi3 << 24 | pi1 << 16 | pi1 << 8 | pi2;
				t0[i] = ti;
				// t1, t2 and t3 are t0 rotated left by 8, 16 and 24 bits, so one lookup per byte
				// position covers SubBytes, ShiftRows and MixColumns together.
				t1[i] = ti << 8 | ti >>> -8;
				t2[i] = ti << 16| ti >>> -16;
				t3[i] = ti << 24| ti >>> -24;}

		}catch(Exception e){e=null;}

		//================================

		r = 1;
		i = 0;
		try{  // round constant table
			while(i<30){rc[i] = r; i++;
			// Round constants are successive doublings: 1, 2, 4 up to 0x80, then 0x1b after
			// reduction.
			r = (r << 1) ^ (r >>> 7)*0x11b;}
		}catch(Exception e){e=null;}
		//================================

		byte[] tb = new byte[16];// the key

		try{
			System.arraycopy(emptyBytes(mixLong(getSeed())^0x7fffffffffffffffl-
					System.currentTimeMillis()>>63&0x1l), 0, tb, 0, 8);
		}catch(Exception e){e=null;}
		finally{ // always run this
			// The finally block fills bytes 8 to 15 of the 16-byte key whatever the copy above
			// does.
			tb[8] = 0x1c;
			tb[9] = 0x29;
			tb[10] = 0x0a;
			tb[11] = 0x62;
			tb[12] = (byte)0xc6;
			tb[13] = 0x1e;
			tb[14] = (byte)0xf4;
			tb[15] = 0x5e;
		}

		// key expansion
		int w = 0;
		// Four words for each of 11 round keys, 44 words in all.
		int[] kt = new int[4 * (4 + 6 + 1)];
		try{
			// Packs the key bytes little-endian into words 0 to 3; the index expression reduces to
			// w itself.
			for (int itb = 0; itb < 16; itb+=4)
				kt[w & 3 | (w++>>2) << 2] = tb[itb] & 0xff | (tb[itb+1] & 0xff) << 8 |
						(tb[itb+2] & 0xff) << 16 | tb[itb+3] << 24;
		}catch(Exception pp){pp=null;}

		int temp, table_len = (4 + 6 + 1) << 2;

		for (i = 4; i < table_len; i++) {
			temp = kt[(i-1)&3 | ((i-1)>>2) << 2];
			// Every fourth word gets RotWord, SubWord and the round constant rc[i/4-1], so word 4
			// uses rc[0] = 1.
			if (i % 4 == 0)
				temp = substituteWord(sb, rotateRight(temp, 8)) ^
						rc[i / 4 - 1];
			else if (4 > 6&& i % 4 == 4)
				temp = substituteWord(sb, temp);
			// Each word is the word four places back XORed with temp.
			kt[i&3 | (i>>2)<<2] = kt[(i -4&3) | (i - 4 >> 2) << 2] ^ temp;
		}

		int pt0 = 0x60D5C14C,pt1 = 0xAA83A868,pt2 = 0xA54B0B1D,pt3 = 0xE379B0F6;

		// The last slot keeps pt0 to pt3 as the block every call starts from.
		decodedTables = new Object[]{sb,t0,t1,t2,t3,kt,new int[]{pt0,pt1,pt2,pt3}};
	}

	static final String decryptString(String original){

		// The tables are built once on first use and reused afterwards.
		if(decodedTables==null)
			initTables();

		int[] REALKEY = (int[])decodedTables[6];
		int k0 = REALKEY[0],k1 = REALKEY[1],k2 = REALKEY[2],k3 = REALKEY[3];
		int[] kt = (int[])decodedTables[5];
		int[] t0 = (int[])decodedTables[1];
		int[] t1 = (int[])decodedTables[2];
		int[] t2 = (int[])decodedTables[3];
		int[] t3 = (int[])decodedTables[4];
		byte[] sb = (byte[])decodedTables[0];

		//"local" copy
		char[] itc = original.toCharArray();
		// An empty string skips the loop and comes back empty; a null string throws from
		// toCharArray before any try is entered.
		int tl = itc.length;
		// every 8 chars, the running state is AES-128 encrypted again and its halves are XORed into the chars

		int pt0, pt1, pt2, pt3;
		try{
			for(int ti=0;ti<tl;++ti){
				if(ti%8==0){

					// Feeds the previous output block back in through the first AddRoundKey with
					// key words 0 to 3.
					pt0 = k0 ^ kt[0]; pt1 = k1 ^ kt[1]; pt2 = k2 ^ kt[2]; pt3 = k3 ^ kt[3];
					int rask = 4, roundCount = 36;
					// rask advances by 8 per pass, two rounds each, so four passes cover rounds 1
					// to 8 and leave rask at 36.
					for (rask = 4 ; rask < roundCount; rask+=4) {

						k0 = t0[pt0 & 0xff] ^ t1[(pt1 >> 8) & 0xff] ^ t2[(pt2 >> 16) & 0xff] ^ t3[pt3 >>> 24] ^ kt[rask];
						k1 = t0[pt1 & 0xff] ^ t1[(pt2 >> 8) & 0xff] ^ t2[(pt3 >> 16) & 0xff] ^ t3[pt0 >>> 24] ^ kt[rask+1];
						k2 = t0[pt2 & 0xff] ^ t1[(pt3 >> 8) & 0xff] ^ t2[(pt0 >> 16) & 0xff] ^ t3[pt1 >>> 24] ^ kt[rask+2];
						k3 = t0[pt3 & 0xff] ^ t1[(pt0 >> 8) & 0xff] ^ t2[(pt1 >> 16) & 0xff] ^ t3[pt2 >>> 24] ^ kt[rask+3];

						rask+=4;

						pt0 = t0[k0 & 0xff] ^ t1[(k1 >> 8) & 0xff] ^ t2[(k2 >> 16) & 0xff] ^ t3[k3 >>> 24] ^ kt[rask];
						pt1 = t0[k1 & 0xff] ^ t1[(k2 >> 8) & 0xff] ^ t2[(k3 >> 16) & 0xff] ^ t3[k0 >>> 24] ^ kt[rask+1];
						pt2 = t0[k2 & 0xff] ^ t1[(k3 >> 8) & 0xff] ^ t2[(k0 >> 16) & 0xff] ^ t3[k1 >>> 24] ^ kt[rask+2];
						pt3 = t0[k3 & 0xff] ^ t1[(k0 >> 8) & 0xff] ^ t2[(k1 >> 16) & 0xff] ^ t3[k2 >>> 24] ^ kt[rask+3];
					}

					// the last full round
					k0 = t0[pt0 & 0xff] ^ t1[(pt1 >> 8) & 0xff] ^ t2[(pt2 >> 16) & 0xff] ^ t3[pt3 >>> 24] ^ kt[rask];
					k1 = t0[pt1 & 0xff] ^ t1[(pt2 >> 8) & 0xff] ^ t2[(pt3 >> 16) & 0xff] ^ t3[pt0 >>> 24] ^ kt[rask+1];
					k2 = t0[pt2 & 0xff] ^ t1[(pt3 >> 8) & 0xff] ^ t2[(pt0 >> 16) & 0xff] ^ t3[pt1 >>> 24] ^ kt[rask+2];
					k3 = t0[pt3 & 0xff] ^ t1[(pt0 >> 8) & 0xff] ^ t2[(pt1 >> 16) & 0xff] ^ t3[pt2 >>> 24] ^ kt[rask+3];
					pt0 = k0; pt1 = k1; pt2 = k2; pt3 = k3;

					//no mixcolumns on the final round

					rask = rask + 4;
					// The tenth round uses only the S-box and key words 40 to 43; k0 to k3 now
					// hold the new block, which the next 8 chars use and the next block starts
					// from.
					k0 = ((sb[pt0 & 0xff] & 0xff) ^ (sb[(pt1 >> 8) & 0xff] & 0xff) << 8 ^ (sb[(pt2 >> 16) & 0xff] & 0xff) << 16 ^ sb[pt3 >>> 24] << 24) ^ kt[rask+0];
					k1 = ((sb[pt1 & 0xff] & 0xff) ^ (sb[(pt2 >> 8) & 0xff] & 0xff) << 8 ^ (sb[(pt3 >> 16) & 0xff] & 0xff) << 16 ^ sb[pt0 >>> 24] << 24) ^ kt[rask+1];
					k2 = ((sb[pt2 & 0xff] & 0xff) ^ (sb[(pt3 >> 8) & 0xff] & 0xff) << 8 ^ (sb[(pt0 >> 16) & 0xff] & 0xff) << 16 ^ sb[pt1 >>> 24] << 24) ^ kt[rask+2];
					k3 = ((sb[pt3 & 0xff] & 0xff) ^ (sb[(pt0 >> 8) & 0xff] & 0xff) << 8 ^ (sb[(pt1 >> 16) & 0xff] & 0xff) << 16 ^ sb[pt2 >>> 24] << 24) ^ kt[rask+3];

				}

				try{
					// Chars 0 and 1 of each group take the high and low 16 bits of k0, chars 2 and
					// 3 take those of k1, and so on; the char cast keeps the low 16 bits.
					switch(ti%8){
						case 0:itc[ti]=(char)(itc[ti]^((k0>>16)));break;
						case 1:itc[ti]=(char)(itc[ti]^((k0)));break;
						case 2:itc[ti]=(char)(itc[ti]^((k1>>16)));break;
						case 3:itc[ti]=(char)(itc[ti]^((k1)));break;
						case 4:itc[ti]=(char)(itc[ti]^((k2>>16)));break;
						case 5:itc[ti]=(char)(itc[ti]^((k2)));break;
						case 6:itc[ti]=(char)(itc[ti]^((k3>>16)));break;
						case 7:itc[ti]=(char)(itc[ti]^((k3)));break;
					}
				}catch(Exception e){e=null;}

			}//end for each char in tl
		}
		catch(Exception e){e=null;}

		return new String(itc);



	}

}
