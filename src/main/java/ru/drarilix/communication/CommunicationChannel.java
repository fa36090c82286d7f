package ru.drarilix.communication;

import java.io.IOException;

/**
 * A connection to the exchange server: a direct TCP socket or a relay WebSocket. Each command is
 * one compressed stream (SendString/SendData, then SendFinish or Flush); replies are read line by
 * line or as raw bytes.
 */
public interface CommunicationChannel
{
	void Connect() throws IOException;

	void initCrypto(String crypt0key, String gp, String pp);

	int ReceiveData(byte[] buffer, int maxLen) throws IOException;

	String ReceiveString() throws IOException;

	boolean DataPresent();

	void SendData(byte[] buffer, int len) throws IOException;

	void SendString(String s) throws IOException;

	void Disconnect() throws IOException;

	void setTimeout(int timeoutSeconds);

	void SendFinish() throws IOException;

	void Flush() throws IOException;

	void stop();
}
