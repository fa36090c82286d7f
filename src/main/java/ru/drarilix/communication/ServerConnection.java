/*
 * Opens a CommunicationChannel, either over WebSocket through the relay host (optionally via a
 * proxy) or, when that is skipped or fails, by direct TCP, then runs a line-based handshake on it
 * under a class-wide lock. The handshake announces the encoding, may activate an internet-key
 * device by an HTTPS request trusting only bundled certificates, checks the serial status,
 * reconciles the session journal with the server and picks a data mode before optional encryption
 * starts. The thin wrappers then forward to the channel; those moving data throw IOException while
 * no channel exists, while stop, disconnect and initCrypto just return.
 */
package ru.drarilix.communication;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import kotlin.text.Charsets;

import ru.drarilix.communication.Communication.DataExchangeModeEnum;
import ru.drarilix.communication.Communication.MessageReceiver;
import ru.drarilix.communication.Communication.Server;
import ru.drarilix.communication.websocket.ProxyConfig;
import ru.drarilix.communication.websocket.WsChannel;
import ru.drarilix.communication.websocket.WsChannel3;
import ru.drarilix.multiversion.DrariLixEditionEnum;

class ServerConnection
{
	/**
	 * Null until a connect method runs, which the wrappers below check.
	 */
	private CommunicationChannel channel;
	
	private Context context;
	/**
	 * Applied to the channel after connecting; in the proxy path only once the handshake, which
	 * runs with 60, has succeeded.
	 */
	final int timeout;
	/**
	 * Gates protocol features: from 20 UTF-8 plus the encoding, key-ID and activation steps; from
	 * 14 the host-ID request.
	 */
	final int protocolVersion;
	
	/**
	 * Used by both WebSocket connects; static and public, so a change affects every instance.
	 */
	public static String skyHost = "relay.example";
	public static Integer skyPort = 80;
	
	public static String primaryHost = "relay1.example";
	public static String secondaryHost = "relay2.example";
	public static String fallbackHost = "relay1.example";
	
	/**
	 * Static, so handshakes from all instances run one at a time.
	 */
	private static final Object lock = new Object();
	
	public ServerConnection(Context context, int protocolVersion, int timeout)
	{
		this.protocolVersion = protocolVersion;
		this.context = context;
		this.timeout = timeout;
	}
	
	/**
	 * Returns null when the resource cannot be parsed as a certificate; the parse error is
	 * swallowed and the stream is closed in every case, and the caller skips null results.
	 */
	private Certificate loadCertificate(CertificateFactory cf, int certResID)
	{
		BufferedInputStream caInput = new BufferedInputStream(context.getResources().openRawResource(certResID));
		Certificate cert = null;
		
		try {
			cert = cf.generateCertificate(caInput);
		} catch (Exception e) {
		} finally {
			try {
				caInput.close();
			} catch (Exception e) {
			}
		}
		
		return cert;
	}
	
	/**
	 * The trust store holds only the certificates listed in resources, so the server must chain to
	 * one of them rather than to the system CAs. Any failure becomes a CommunicationException
	 * carrying only the message.
	 */
	private SSLSocketFactory createSslSocketFactory() throws CommunicationException
	{
		try {
			// Creating a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with null creates an empty store before certificates are added.
			keyStore.load(null, null);
			addCertificates(keyStore);
			
			// Creating a TrustManager that trusts the CAs in our KeyStore.
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
			
			// Creating an SSLSocketFactory that uses our TrustManager
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, tmf.getTrustManagers(), null);
			
			return sslContext.getSocketFactory();
		} catch (Exception e) {
			throw new CommunicationException(context, e.getMessage());
		}
	}
	
	public void initCrypto(String password, String journal1, String journal2)
	{
		if (channel == null)
			return;
		
		channel.initCrypto(password, journal1, journal2);
	}
	
	public void flush() throws IOException
	{
		if (channel == null)
			throw new IOException("Server not connected");
		
		channel.Flush();
	}
	
	
	public String receiveString() throws IOException
	{
		if (channel == null)
			throw new IOException("Server not connected");
		
		return channel.ReceiveString();
	}
	
	public void sendFinish() throws IOException 
	{
		if (channel == null)
			throw new IOException("Server not connected");
		
		channel.SendFinish();
	}

	public void stop()
	{
		if (channel == null)
			return;
		
		channel.stop();
	}
	
	public void disconnect() throws IOException
	{
		if (channel == null)
			return;
		
		channel.Disconnect();
	}
	
	public void sendData(byte[] dataArr, int length) throws IOException
	{
		if (channel == null)
			throw new IOException("Server not connected");
		
		channel.SendData(dataArr, length);
	}
	
	/**
	 * Each entry of the certificates array names a raw resource and also becomes the keystore
	 * alias, so a repeated name replaces the earlier entry; an unparseable certificate is reported
	 * on stderr and skipped.
	 */
	private void addCertificates(KeyStore keyStore) throws KeyStoreException, CertificateException
	{
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		String[] certificates = context.getResources().getStringArray(R.array.certificates);
		
		for (String name : certificates) {
			int certResID = context.getResources().getIdentifier(name, "raw", context.getPackageName());
			Certificate cert = loadCertificate(cf, certResID);
			if (cert == null)
				System.err.println("Failed certificate: " + name);
			else
				keyStore.setCertificateEntry(name, cert);
		}
	}
	
	/**
	 * Registers the device for an internet key by POSTing data as JSON with device and agent
	 * details in the query string, and returns the device ID from the reply. The body must have at
	 * least two CRLF-separated lines; OK first yields line two, otherwise line two is the error,
	 * using the text after its first tab when present. Exceptions thrown inside, including the
	 * CommunicationExceptions above, are caught below and rewrapped with a formatted activation
	 * error.
	 */
	protected String activateDevice(String keyId, String firms, String agentCode, String data, ProxyConfig proxyConfig) throws CommunicationException
	{
		HttpURLConnection urlConnection = null;
		
		try {
			DeviceInfo deviceInfo = new DeviceInfo();
			String imei = "";
			
			// An unreadable IMEI is logged and the request goes on with an empty value.
			try {
				imei = deviceInfo.getImei(context);
			} catch (Exception e) {
				Assert.logError(e);
			}
			String nameDevice = Build.MANUFACTURER + " " + Build.MODEL;
			String urlString = "https://activation.example/components/com_licensing/licensing.php"
					+ "?cmd=activateDevice"
					+ "&platformId=1"
					+ "&keyId=" + URLEncoder.encode(keyId, "UTF-8")
					+ "&imei=" + URLEncoder.encode(imei, "UTF-8")
					+ "&nameDevice=" + URLEncoder.encode(nameDevice, "UTF-8")
					+ "&codeAgent=" + URLEncoder.encode(agentCode, "UTF-8")
					+ "&firms=" + URLEncoder.encode(firms, "UTF-8");
			
			URL url = new URL(urlString);
			
			if(proxyConfig != null) {
				urlConnection = (HttpURLConnection)url.openConnection(proxyConfig.toProxy());
			}
			else {
				urlConnection = (HttpURLConnection)url.openConnection();
			}

			((HttpsURLConnection)urlConnection).setSSLSocketFactory(createSslSocketFactory());
			String userCredentials = "device:PASSWORD_PLACEHOLDER";
			byte[] b = userCredentials.getBytes();
			String basicAuth = android.util.Base64.encodeToString(b, 0);
			
			// Base64 flag 0 appends a line break, which must not end up in the header value.
			if (basicAuth.endsWith("\n"))
				basicAuth = basicAuth.substring(0, basicAuth.length() - 1);
			
			urlConnection.setRequestProperty("Authorization", "Basic " + basicAuth);
			
			// Enabling output makes the connection send a POST carrying the body written below.
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
			
			writer.write(data);
			writer.flush();
			
			// Any status other than 200 is reported with its numeric code appended.
			if (urlConnection.getResponseCode() != 200) {
				urlConnection.disconnect();
				
				int code = urlConnection.getResponseCode();
				String status = Integer.toString(code);
				
				throw new CommunicationException(context, context.getString(R.string.msgInvalidActivationAnswer) + ": " + status);
			}
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			InputStream is = urlConnection.getInputStream();
			byte[] buf = new byte[4096];
			int readed;
			
			// Reads until read returns -1 (or 0), collecting the whole body before parsing.
			while ((readed = is.read(buf, 0, buf.length)) > 0)
				bos.write(buf, 0, readed);
			
			bos.close();
			
			String res = bos.toString("utf-8");
			// Example: "OK\r\n12345" gives [OK, 12345] and returns 12345; "ERR\r\n7\tKey blocked"
			// throws with "Key blocked"; a single line throws the invalid-answer message.
			String[] reply = res.split("\r\n");
			
			if (reply.length <= 1)
				throw new CommunicationException(context, R.string.msgInvalidActivationAnswer);
			
			if (reply[0].equals("OK")) {
				String deviceId = reply[1];
				
				return deviceId;
			} else {
				String[] values = reply[1].split("\t");
				
				if (values.length > 1)
					throw new CommunicationException(context, values[1]);
				
				throw new CommunicationException(context, reply[1]);
			}
		} catch (IOException e1) {
			Assert.logError(e1);
			throw new CommunicationException(context, String.format(context.getString(R.string.msgActivationIoError), e1.getMessage()));
		} catch (Exception e) {
			Assert.logError(e);
			throw new CommunicationException(context, String.format(context.getString(R.string.msgActivationError), e.getMessage()));
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	/**
	 * Each step sends a CRLF-terminated command, closes it with sendFinish and, where an answer is
	 * expected, reads one string. The order is fixed: encoding, device identification, serial
	 * check, journal recovery, last-session check, a GetSessionId transaction, data mode, then
	 * optional crypto. IOExceptions other than ProtocolException and ConnectException are logged
	 * and replaced by a connection-lost IOException without the original as cause.
	 */
	private void runSession(DataExchangeModeEnum dataMode, String sessionId, MessageReceiver receiver, String encodePassword, String firms, String data, ProxyConfig proxyConfig) throws IOException, CommunicationException
	{
		synchronized (lock) {
			DeviceInfo deviceInfo = new DeviceInfo();
			
			try {
				if (protocolVersion >= 20) {
					sendString("Encoding=UTF-8\r\n");
					sendFinish();
				}
				
				String realDeviceId = deviceInfo.getDeviceId(context);
				// Internet-key devices identify as keyId_deviceId; others send the stored device
				// ID unchanged.
				boolean deviceIsInternetKey = deviceInfo.getDeviceIdType(context).equals("INTERNET");
				String deviceId = realDeviceId;
				boolean isDemo = false;
				
				if (deviceIsInternetKey) {
					String keyId = "";
					
					// Before protocol 20 no key ID is requested, so keyId stays empty and the
					// session runs as demo.
					if (protocolVersion >= 20) {
						sendString("GetKeyIDAgent=" + sessionId + "\r\n");
						sendFinish();
						keyId = receiveString();
					}
					
					if (keyId.equals("")) {
						isDemo = true;
						
						// An empty key ID only informs the receiver, which may be null on this
						// branch.
						if (receiver != null)
							receiver.showMessage(context.getString(R.string.msgNoInternetKeyDemo));
					} else {
						CommunicationPreferences prefs = new CommunicationPreferences(context, false);
						
						// A key ID differing from the stored one clears the stored device ID,
						// forcing activation below.
						if (!keyId.equals(deviceInfo.getInternetKeyId(context))) {
							prefs.setInternetKeyId(keyId);
							prefs.setInternetDeviceId("");
							prefs.save();
							realDeviceId = "";
						} 
						
						// Activation calls receiver without a null check, so this branch needs a
						// non-null receiver.
						if (realDeviceId.equals("")) {
							receiver.showMessage(context.getString(R.string.activatingDevice) + "...");
							
							// The new device ID is saved before the server confirms it; a non-OK
							// confirmation leaves it saved and tells the user to reset keys.
							realDeviceId = activateDevice(keyId, firms, sessionId, data, proxyConfig);
							
							prefs.setInternetDeviceId(realDeviceId);
							prefs.save();
							sendString("DeviceActivatedKeyId=" + keyId + "\r\n");
							sendFinish();
							String ok = receiveString();
							
							if (!ok.equals("OK"))
								throw new CommunicationException(context, R.string.msgActivationFailureResetKeys);
							else 
								receiver.showMessage(context.getString(R.string.ok) + "\n");
						}
					}
					
					// Example: key ID K7 and device ID 42 give K7_42; in demo keyId is empty,
					// giving an underscore before the real ID.
					deviceId = keyId + "_" + realDeviceId;
				}
				
				sendString("DeviceID=" + deviceId + "\tCommandMode\r\n");
				sendFinish();

				sendString("CheckSN\r\n");
				sendFinish();
				String snStatus = receiveString();
				
				CommunicationPreferences prefs = new CommunicationPreferences(context, true);
				
				// Maps the serial status to the stored edition: 0 Demo, 1 Pro, 2 Normal; the
				// literal text is the server's invalid-device-code answer, and any other answer is
				// thrown as the error message.
				if (snStatus.equals("0"))
					prefs.setEdition(DrariLixEditionEnum.Demo);
				else if (snStatus.equals("1"))
					prefs.setEdition(DrariLixEditionEnum.Pro);
				else if (snStatus.equals("2"))
					prefs.setEdition(DrariLixEditionEnum.Normal);
				else if (snStatus.equals("Неверный код устройства")) {
					String errorTitle;
					
					if (deviceIsInternetKey) {
						// In demo this is a plain ProtocolException; with a real key an
						// InternetKeyException is thrown instead.
						if (isDemo)
							throw new ProtocolException(context.getString(R.string.msgInvalidDeviceIdInternetKey));
						
						throw new InternetKeyException(context, R.string.msgInvalidDeviceIdInternetKey);
					} else {
						errorTitle = String.format(context.getString(R.string.msgInvalidDeviceIdDeviceKey), deviceId);
						
						throw new ProtocolException(errorTitle);
					}
				} else {
					throw new ProtocolException(snStatus);
				}
				
				// Before protocol 14 all sessions share one journal slot under this constant host
				// code.
				String hostId = "no_host_code";
				
				if (protocolVersion >= 14) {
					sendString("HostID\r\n");
					sendFinish();
					hostId = receiveString();
				}
				
				SessionJournal sessionJournal = new SessionJournal(context, hostId);
				
				// A journal still stored from an earlier run is committed first; only after an OK
				// is it taken and stored as the host's last session ID, and a non-OK answer ends
				// the session as a ConnectException.
				if (sessionJournal.hasJournal(context)) {
					sendString("TranCommit\r\n");
					sendFinish();
					String ok = receiveString();
					
					if (!ok.equals("OK")) {
						String errorTitle = context.getString(R.string.msgAccessRestricted, ok);

						throw new ConnectException(errorTitle);
					}
					
					String journal = sessionJournal.takeJournal(context);
					
					prefs.setLastSessionId(hostId, journal);
				}
				
				// BadDeviceID, DeviceLimitExceeded and any other non-OK answer each end the
				// session with their own message.
				sendString("LastSessionId\t" + prefs.getLastSessionId(hostId) + "\r\n");
				sendFinish();
				
				String lastSessionIdStatus = receiveString();
				
				if (lastSessionIdStatus.equals("BadDeviceID")) {
					if (deviceIsInternetKey)
						throw new ProtocolException(context.getString(R.string.msgInvalidDeviceIdInternetKey));
					
					String errorTitle = String.format(context.getString(R.string.msgInvalidDeviceIdDeviceKey), deviceId);
					
					throw new ProtocolException(errorTitle);
				} else
					if (lastSessionIdStatus.equals("DeviceLimitExceeded")) {
						String errorTitle = context.getString(R.string.msgDemoLimitBreak);
						
						throw new ProtocolException(errorTitle);
					} else if (!lastSessionIdStatus.equals("OK")) {
						String errorTitle = context.getString(R.string.msgAccessRestricted, lastSessionIdStatus);
						
						throw new ProtocolException(errorTitle);
					}
				
				sendString("TranStart\r\n");
				sendFinish();
				String status = receiveString();
				
				if (!status.equals("OK"))
					throw new ProtocolException(context.getString(R.string.msgInvalidServerAnswer));
				
				// The new session ID is written to the journal before the commit, so if the commit
				// answer never arrives it is still stored and gets committed by the recovery step
				// above on the next run.
				sendString("TranData\tGetSessionId\r\n");
				sendFinish();
				
				String sendedSession = receiveString();
				
				sessionJournal.setJournal(context, sendedSession);
				sendString("TranCommit\r\n");
				sendFinish();
				status = receiveString();
				
				if (!status.equals("OK"))
					throw new ProtocolException(context.getString(R.string.msgInvalidServerAnswer));
				
				// The journal taken here is the session ID just received; it becomes the stored
				// last session ID and feeds the encryption setup below.
				String journal = sessionJournal.takeJournal(context);
				
				prefs.setLastSessionId(hostId, journal);
				
				// A mode not listed here sends no mode command.
				switch (dataMode) {
					case StringData:
						sendString("DataMode\r\n");
						sendFinish();
						break;
					case File:
						sendString("FileMode\r\n");
						sendFinish();
						break;
					case Download:
						sendString("DownloadMode\r\n");
						sendFinish();
						break;
				}
				
				// Without an encryption password the session needs no password confirmation
				if (encodePassword == null || encodePassword.length() <= 0)
					return;
				
				// The password, session ID and device ID go to the channel's crypto setup; a
				// failed read or non-OK reply afterwards is reported with the password-answer
				// error.
				channel.initCrypto(encodePassword, journal, deviceId);

				try {
					status = receiveString();
				} catch (IOException e1) {
					throw new ProtocolException(context.getString(R.string.msgInvalidServerAnswerPassword));
				}
				
				if (!status.equals("OK"))
					throw new ProtocolException(context.getString(R.string.msgInvalidServerAnswerPassword));
			}catch (ProtocolException | ConnectException e) {
				throw e;
			} catch (IOException e) {
				Assert.logError(e);
				throw new IOException(context.getString(R.string.msgConnectionLost));
			}
		}
	}
	
	protected void connectDirect(String host, int port) throws IOException
	{	
		// Charset follows the protocol version: utf-8 from 20, cp1251 below.
		channel = new TcpChannel(context, ((this.protocolVersion >= 20) ? "utf-8" : "cp1251"), 8, host, port, null, null);
		channel.Connect();		
	}
	
	/**
	 * Connects to skyHost through proxyConfig; no port is passed, unlike the default variant,
	 * which uses skyPort.
	 */
	public void connectWsWithProxy(String login, String deviceId, String skyPassword, ProxyConfig proxyConfig) throws IOException
	{	
        Charset encoding = protocolVersion >= 20 ? Charsets.UTF_8 : Charset.forName("cp1251");
		channel = new WsChannel3(context, encoding, 8, skyHost, login, deviceId, skyPassword, proxyConfig);
		channel.Connect();
	}
	
	public void connectWsDefault(String login, String deviceId, String skyPassword) throws IOException
	{
        Charset encoding = protocolVersion >= 20 ? Charsets.UTF_8 : Charset.forName("cp1251");
		channel = new WsChannel(context, encoding, 8, skyHost, skyPort, login, deviceId, skyPassword);
		channel.Connect();
	}
	
	/**
	 * The encryption password is passed as the WebSocket login and firms as the relay password, in
	 * that argument order.
	 */
	private boolean connectToSkyServer(String encodePassword, String firms, MessageReceiver receiver) throws IOException, CommunicationException
	{
		Assert.logUserAction(context, String.format(context.getString(R.string.msgConnectSkyServer), skyHost));
		receiver.showMessage(String.format(context.getString(R.string.msgConnectSkyServer), skyHost) + " ");
		
		DeviceInfo deviceInfo = new DeviceInfo();
		String deviceId = deviceInfo.getDeviceId(context);
		
		connectWsDefault(encodePassword, deviceId, firms);
		
		return true;
	}

	/**
	 * Same as connectToSkyServer, but the WebSocket goes through proxyConfig.
	 */
	private boolean connectToSkyServerWithProxy(String encodePassword, String firms, MessageReceiver receiver, ProxyConfig proxyConfig) throws IOException, CommunicationException
	{
		Assert.logUserAction(context, String.format(context.getString(R.string.msgConnectSkyServer), skyHost));
		receiver.showMessage(String.format(context.getString(R.string.msgConnectSkyServer), skyHost) + " ");
		
		DeviceInfo deviceInfo = new DeviceInfo();
		String deviceId = deviceInfo.getDeviceId(context);
		
		connectWsWithProxy(encodePassword, deviceId, firms, proxyConfig);
		
		return true;
	}
	
	/**
	 * Tries the relay first when useSkyServer is set and a password exists; any exception is shown
	 * to the user and the direct server is tried instead. Only a relay connection turns encryption
	 * on by passing encodePassword2 to the session; direct connections run unencrypted. The
	 * handshake runs with a 60 timeout, and the configured timeout applies only if it succeeds.
	 */
	public void connectWithProxyFallback(String encodePassword, String encodePassword2, boolean useSkyServer,
			ProxyConfig proxyConfig, Server server, DataExchangeModeEnum dataExchangeMode, String codeAgent, String firms, String data,
			MessageReceiver messages) throws IOException, CommunicationException
	{
		boolean encrypted = false;
		boolean connected = false;
		String errorMessage = "";
		
		if (useSkyServer && (encodePassword != null)) {
			try {
				connected = connectToSkyServerWithProxy(encodePassword, firms, messages, proxyConfig);
				encrypted = true;
			} catch (Exception e) {
				encrypted = false;
				errorMessage = e.getMessage();
				
				if (errorMessage == null)
					errorMessage = e.toString();
				
				messages.showMessage(errorMessage);
			}
		}
		
		if (!connected) {
			// With no direct server, the relay error becomes the message; it is empty when the
			// relay was not attempted.
			if (server == null)
				throw new CommunicationException(context, errorMessage);
			
			messages.showMessage(String.format(context.getString(R.string.msgConnectServerPort), server.descr, server.address, server.port) + " ");
			Assert.logUserAction(context, String.format(context.getString(R.string.msgConnectServerPort), server.descr, server.address, server.port));
			connectDirect(server.address, server.port);
		}
		channel.setTimeout(60);

		runSession(dataExchangeMode, codeAgent, messages, encrypted ? encodePassword2 : null, firms, data, proxyConfig);
        channel.setTimeout(this.timeout);
	}	

	/**
	 * Same fallback as the proxy variant, but the configured timeout is set before the handshake
	 * and activation requests use no proxy.
	 */
	public void connectWithFallback(String encodePassword, String encodePassword2, boolean useSkyServer, Server server,
			DataExchangeModeEnum dataExchangeMode, String codeAgent, String firms, String data,
			MessageReceiver messages) throws IOException, CommunicationException
	{
		boolean encrypted = false;
		boolean connected = false;
		String errorMessage = "";
		
		if (useSkyServer && (encodePassword != null)) {
			try {
				connected = connectToSkyServer(encodePassword, firms, messages);
				encrypted = true;
			} catch (Exception e) {
				encrypted = false;
				errorMessage = e.getMessage();
				
				if (errorMessage == null)
					errorMessage = e.toString();
				
				messages.showMessage(errorMessage);
			}
		}
		
		if (!connected) {
			if (server == null)
				throw new CommunicationException(context, errorMessage);
			
			messages.showMessage(String.format(context.getString(R.string.msgConnectServerPort), server.descr, server.address, server.port) + " ");
			Assert.logUserAction(context, String.format(context.getString(R.string.msgConnectServerPort), server.descr, server.address, server.port));
			connectDirect(server.address, server.port);
		}
	 
		channel.setTimeout(this.timeout);

		runSession(dataExchangeMode, codeAgent, messages, encrypted ? encodePassword2 : null, firms, data, null);
	}
	
	public int receiveData(byte[] dataArr, int length) throws IOException
	{
		if (channel == null)
			throw new IOException("Server not connected");
		
		return channel.ReceiveData(dataArr, length);
	}
	
	public void sendString(String str) throws IOException
	{
		if (channel == null)
			throw new IOException("Server not connected");
		
		channel.SendString(str);
	}
	
	/**
	 * Reports false rather than throwing when no channel exists.
	 */
	public boolean dataPresent()
	{
		if (channel == null)
			return false;
		
		return channel.DataPresent();
	}
}
