package ru.drarilix.communication;

import android.content.Context;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes through unchanged until initCrypto; after it, every byte written is XORed with the
 * session keystream. Nothing is buffered: each write goes straight to the socket, because the
 * channel finishes its compressed streams without calling flush.
 */
public class EncryptedOutputStream extends FilterOutputStream
{
	private AesCtrStream crypto = null;

	public EncryptedOutputStream(OutputStream out)
	{
		super(out);
	}

	public synchronized void initCrypto(Context context, String key, String gp, String pp)
	{
		AesCtrStream stream = new AesCtrStream();
		stream.init(context, key, gp, pp);
		crypto = stream;
	}

	@Override
	public void write(int b) throws IOException
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (crypto == null) {
			out.write(b, off, len);
			return;
		}
		byte[] copy = new byte[len];
		System.arraycopy(b, off, copy, 0, len);
		crypto.xorBytes(copy, 0, len);
		out.write(copy, 0, len);
	}
}
