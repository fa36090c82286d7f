/*
 * Decrypts an incoming byte stream with a cipher that can be switched on partway through a
 * connection. Both read methods apply xorBytes only to the bytes the wrapped stream actually
 * returned, once each and in order. For the same reason, skip reads the bytes instead of skipping
 * them, and mark is refused.
 */
package ru.drarilix.communication;

import android.content.Context;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes bytes through unchanged until initCrypto; after it, every byte read is XORed with the
 * session keystream (AesCtrStream).
 */
public class EncryptedInputStream extends FilterInputStream
{
	private AesCtrStream crypto = null;

	public EncryptedInputStream(InputStream in)
	{
		super(in);
	}

	public synchronized void initCrypto(Context context, String key, String gp, String pp)
	{
		AesCtrStream stream = new AesCtrStream();
		stream.init(context, key, gp, pp);
		crypto = stream;
	}

	@Override
	public int read() throws IOException
	{
		int b = in.read();
		if (b < 0 || crypto == null)
			return b;
		byte[] one = new byte[] {(byte) b};
		crypto.xorBytes(one, 0, 1);
		// The mask turns the signed byte back into the 0..255 range that read() must return: a
		// decrypted byte of -1 becomes 255 instead of looking like end of stream.
		return one[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = in.read(b, off, len);
		if (n > 0 && crypto != null)
			crypto.xorBytes(b, off, n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		// Skipped bytes must still advance the keystream.
		byte[] buf = new byte[4096];
		long skipped = 0;
		while (skipped < n) {
			int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
			if (r <= 0)
				break;
			skipped += r;
		}
		return skipped;
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}
}
