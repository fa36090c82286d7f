package ru.drarilix.communication;

import android.content.Context;

import java.io.IOException;

import ru.drarilix.communication.websocket.ProxyConfig;

/**
 * One exchange session with the server: connects (relay first when configured, then the chosen
 * server directly), runs the licence handshake and then carries the requests and replies.
 */
public class Communication
{
	/** An exchange server the user can choose: name shown in lists, host and TCP port. */
	public static class Server
	{
		public String descr;
		public String address;
		public int port;

		public Server(String descr, String address, int port)
		{
			this.descr = descr;
			this.address = address;
			this.port = port;
		}

		@Override
		public String toString()
		{
			return descr;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
				return true;
			if (!(o instanceof Server))
				return false;
			Server other = (Server) o;
			return port == other.port && eq(descr, other.descr) && eq(address, other.address);
		}

		private static boolean eq(String a, String b)
		{
			return a == null ? b == null : a.equals(b);
		}

		@Override
		public int hashCode()
		{
			return (descr == null ? 0 : descr.hashCode()) * 31 * 31 + (address == null ? 0 : address.hashCode()) * 31 + port;
		}
	}

	/** Receives the progress messages of the connection. */
	public interface MessageReceiver
	{
		void showMessage(String message);
	}

	/** What the session carries after the handshake: text requests, uploaded files or downloads. */
	public enum DataExchangeModeEnum
	{
		StringData, File, Download
	}

	private final ServerConnection connection;

	/**
	 * @param protocolVersion 20 and above talks UTF-8, lower versions cp1251
	 * @param timeout         read timeout in seconds after the handshake (0 = none)
	 */
	public Communication(Context context, int protocolVersion, int timeout)
	{
		connection = new ServerConnection(context, protocolVersion, timeout);
	}

	/**
	 * Connects and runs the handshake. With useSkyServer and an accSystemCode the relay is tried
	 * first (through proxyConfig when given); the direct server is the fallback.
	 */
	public void Connect(String accSystemCode, String accSystemPassword, boolean useSkyServer, ProxyConfig proxyConfig,
			Server server, DataExchangeModeEnum mode, String codeAgent, String firms, String data,
			MessageReceiver receiver) throws IOException, CommunicationException
	{
		if (proxyConfig != null)
			connection.connectWithProxyFallback(accSystemCode, accSystemPassword, useSkyServer, proxyConfig, server, mode,
					codeAgent, firms, data, receiver);
		else
			connection.connectWithFallback(accSystemCode, accSystemPassword, useSkyServer, server, mode, codeAgent, firms,
					data, receiver);
	}

	public boolean DataPresent()
	{
		return connection.dataPresent();
	}

	public String ReceiveString() throws IOException
	{
		return connection.receiveString();
	}

	public int ReceiveData(byte[] data, int length) throws IOException
	{
		return connection.receiveData(data, length);
	}

	public void SendString(String s) throws IOException
	{
		connection.sendString(s);
	}

	/** Ends the current command: appends the terminating zero byte and finishes the stream. */
	public void SendFinish() throws IOException
	{
		connection.sendFinish();
	}

	public void SendData(byte[] data, int length) throws IOException
	{
		connection.sendData(data, length);
	}

	/** Finishes the current stream without the terminating zero (after raw file bytes). */
	public void Flush() throws IOException
	{
		connection.flush();
	}

	public void Disconnect() throws IOException
	{
		connection.disconnect();
	}

	/** Interrupts a blocked read and closes the socket. */
	public void stop()
	{
		connection.stop();
	}
}
