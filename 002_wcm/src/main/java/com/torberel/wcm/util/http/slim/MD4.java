/*
 * Computes MD4 in one call, as a fresh instance with no state between calls. It pads the input,
 * runs three rounds of sixteen steps over each 64-byte block, and writes the four state words out
 * as the digest.
 */
package com.torberel.wcm.util.http.slim;

/**
 * The MD4 message digest (RFC 1320), which NTLM hashes passwords with; the JDK offers none.
 */
final class MD4
{
	private MD4()
	{
	}

	public static MD4 getInstance()
	{
		return new MD4();
	}

	/**
	 * The 16-byte digest of input.
	 */
	public byte[] digest(byte[] input)
	{
		int n = input.length;
		// pad: 0x80, zeros up to 56 mod 64, then the bit length little-endian
		int padded = ((n + 8) / 64 + 1) * 64;
		// The 0x80 byte and the 8 length bytes need 9 free bytes: n=55 fits in 64 bytes, while
		// n=56 takes 128.
		byte[] msg = new byte[padded];
		System.arraycopy(input, 0, msg, 0, n);
		msg[n] = (byte) 0x80;
		long bits = (long) n * 8;
		for (int i = 0; i < 8; i++)
			msg[padded - 8 + i] = (byte) (bits >>> (8 * i));

		int a = 0x67452301, b = 0xefcdab89, c = 0x98badcfe, d = 0x10325476;
		int[] x = new int[16];
		for (int off = 0; off < padded; off += 64)
		{
			for (int i = 0; i < 16; i++)
			{
				int p = off + i * 4;
				// Each block is read as sixteen 32-bit words, least significant byte first.
				x[i] = (msg[p] & 0xff) | (msg[p + 1] & 0xff) << 8 | (msg[p + 2] & 0xff) << 16 | (msg[p + 3] & 0xff) << 24;
			}
			int aa = a, bb = b, cc = c, dd = d;

			final int[] s1 = { 3, 7, 11, 19 };
			for (int i = 0; i < 16; i++)
			{
				int f = (b & c) | (~b & d);
				int t = Integer.rotateLeft(a + f + x[i], s1[i % 4]);
				// Shifting the registers after each step puts the next step's target in a, so one
				// formula serves all sixteen steps.
				a = d; d = c; c = b; b = t;
			}
			final int[] s2 = { 3, 5, 9, 13 };
			for (int i = 0; i < 16; i++)
			{
				// The second round takes the words column by column: 0, 4, 8, 12, 1, 5 and so on.
				int k = (i % 4) * 4 + i / 4;
				int g = (b & c) | (b & d) | (c & d);
				int t = Integer.rotateLeft(a + g + x[k] + 0x5a827999, s2[i % 4]);
				a = d; d = c; c = b; b = t;
			}
			final int[] s3 = { 3, 9, 11, 15 };
			final int[] order = { 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15 };
			for (int i = 0; i < 16; i++)
			{
				int h = b ^ c ^ d;
				int t = Integer.rotateLeft(a + h + x[order[i]] + 0x6ed9eba1, s3[i % 4]);
				a = d; d = c; c = b; b = t;
			}
			// The state from before the block is added back before the next block is read.
			a += aa; b += bb; c += cc; d += dd;
		}

		byte[] out = new byte[16];
		int[] state = { a, b, c, d };
		// Each state word goes out least significant byte first, a to d, making 16 bytes.
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				out[i * 4 + j] = (byte) (state[i] >>> (8 * j));
		return out;
	}
}
