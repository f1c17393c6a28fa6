package unnamed;

/**
 * Reversible cipher for request payloads (UpdateHandler: identity with AppConfig.identityKey,
 * the getLite body with AppConfig.requestKey; the stand-in server decodes with decrypt).
 * XTEA (64 rounds) in CBC mode with a zero IV and PKCS#7 padding to 8-byte blocks; the key is
 * the first 16 bytes of key, repeated when shorter.
 */
public final class PayloadCipher
{
	private static final int DELTA = 0x9E3779B9;

	public final byte[] encrypt( byte[] data, byte[] key )
	{
		int[] k = schedule(key);
		// Always adds 1 to 8 bytes, and a whole block when data is already aligned: 13 bytes
		// become 16, and 16 become 24.
		int pad = 8 - data.length % 8;
		byte[] out = new byte[data.length + pad];
		System.arraycopy(data, 0, out, 0, data.length);
		for( int i = data.length; i < out.length; i++ )
			out[i] = (byte)pad;
		// CBC with a zero IV: each plain block is XORed with the previous cipher block before it
		// is enciphered.
		int c0 = 0, c1 = 0;
		for( int off = 0; off < out.length; off += 8 )
		{
			int v0 = StringUtils.readInt(out, off) ^ c0, v1 = StringUtils.readInt(out, off + 4) ^ c1, sum = 0;
			// 32 passes of two half-rounds each make the 64 rounds.
			for( int r = 0; r < 32; r++ )
			{
				v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
				sum += DELTA;
				v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
			}
			writeInt(out, off, c0 = v0);
			writeInt(out, off + 4, c1 = v1);
		}
		return out;
	}

	/** The reverse of encrypt; null when data is no whole number of blocks or its padding is wrong. */
	public final byte[] decrypt( byte[] data, byte[] key )
	{
		if( data == null || data.length == 0 || data.length % 8 != 0 )
			return null;
		int[] k = schedule(key);
		byte[] out = new byte[data.length];
		int c0 = 0, c1 = 0;
		for( int off = 0; off < data.length; off += 8 )
		{
			int e0 = StringUtils.readInt(data, off), e1 = StringUtils.readInt(data, off + 4);
			// DELTA * 32 wraps in int arithmetic to the sum the encrypt loop ends with.
			int v0 = e0, v1 = e1, sum = DELTA * 32;
			for( int r = 0; r < 32; r++ )
			{
				v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
				sum -= DELTA;
				v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
			}
			writeInt(out, off, v0 ^ c0);
			writeInt(out, off + 4, v1 ^ c1);
			// Chains on the cipher block just read, not on the decrypted one.
			c0 = e0;
			c1 = e1;
		}
		// The last byte gives the pad length; a value outside 1..8, a negative byte included,
		// returns null.
		int pad = out[out.length - 1];
		if( pad < 1 || pad > 8 )
			return null;
		byte[] plain = new byte[out.length - pad];
		System.arraycopy(out, 0, plain, 0, plain.length);
		return plain;
	}

	private static int[] schedule( byte[] key )
	{
		int[] k = new int[4];
		for( int i = 0; i < 16; i++ )
		{
			// Bytes go in big-endian, and a short key repeats: a 4-byte key fills all four words
			// alike.
			int b = key == null || key.length == 0 ? 0 : key[i % key.length] & 0xFF;
			k[i >> 2] = (k[i >> 2] << 8) | b;
		}
		return k;
	}

	private static void writeInt( byte[] b, int off, int v )
	{
		b[off] = (byte)(v >>> 24);
		b[off + 1] = (byte)(v >>> 16);
		b[off + 2] = (byte)(v >>> 8);
		b[off + 3] = (byte)v;
	}
}
