package ru.drarilix.communication;

import android.content.Context;

/**
 * Direct TCP connection to the exchange server: the compressed (and, after initCrypto, encrypted)
 * socket channel.
 */
class TcpChannel extends CompressedCryptoSocketChannel
{
	public TcpChannel(Context context, String charset, int timeout, String host, int port, String userName, String password)
	{
		super(context, charset, timeout, host, port, userName, password);
	}
}
