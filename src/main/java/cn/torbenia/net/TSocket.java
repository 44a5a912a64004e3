/*
 * Holds one client connection, either plain TCP or SSL/TLS through the SunJSSE provider, with its
 * connect and read timeouts and a valid flag. The first constructor resolves the host and connects
 * at once. connect builds the socket, applies the read timeout and a zero linger, and sets the
 * flag only if all of that succeeds. close releases streams and socket and clears the flag, and
 * reSet runs close and then connect. Streams are fetched lazily and cached, while bufferSwap does
 * one request and framed reply on its own stream references.
 */
package cn.torbenia.net;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TSocket {
	protected Socket sock;

	protected InputStream ips = null;
	protected OutputStream ops = null;

	private InetAddress netAddr;
	private int port;
	private int connTimeout;
	private int readTimeout;
	private String protocol;
	private String cipherSuites = null;
	private boolean status;
	private KeyManager[] KeyManagers;
	private TrustManager[] TrustManagers = null;
	/**
	 * Provider of the first context made by the SSL branch without key managers, shared by every
	 * instance.
	 */
	public static Provider pvd = null;
	
	private enum PROTOCOL {
		TCP("TCP"), SSL("SSL"), TLS("TLS");
		String name;

		private PROTOCOL(String name) {
			this.name = name;
		}
	}

	public String[] tlsSuite = null;

	public TSocket(String sockProtocol, String cipherSuites,
			String host, int port, int connTimeout,
			int readTimeout, KeyManager[] KeyManager,
			TrustManager[] TrustManager) throws TAException {

		// An unknown host fails here with FRMERR_SOCKET_SERVERPORT before any connection is tried.
		try {
			this.netAddr = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			throw new TAException(e,
					ErrorCodes.FRMERR_SOCKET_SERVERPORT,
					"Cannot find host [" + host + "].");
		}
		this.port = port;
		this.connTimeout = connTimeout;
		this.readTimeout = readTimeout;
		this.protocol = sockProtocol;
		this.cipherSuites = cipherSuites;
		this.KeyManagers = KeyManager;
		this.TrustManagers = TrustManager;
		this.connect();
	}

	/*
	 * for AcceptClient Socket;
	 */
	public TSocket(Socket s) throws SocketException {
		this.sock = s;
		this.port = this.sock.getPort();
		this.netAddr = this.sock.getInetAddress();
		this.connTimeout = this.sock.getSoTimeout();
		this.readTimeout = this.sock.getSoTimeout();
	}

	private Socket CretateSocket() throws NoSuchAlgorithmException,
	KeyManagementException, IOException, KeyStoreException,
	CertificateException, UnrecoverableKeyException,
	NoSuchProviderException  {
		// The protocol is matched by case-insensitive substring, and TCP is tested first.
		// "TLSv1.2" with no key managers takes the first SSL branch, the same name with key
		// managers takes the second, and any name containing SSL but not TCP takes the first.
		if (this.protocol.toUpperCase().contains(
				PROTOCOL.TCP.name.toUpperCase())) {
			this.sock = new Socket();
			this.sock.connect(
					new InetSocketAddress(this.netAddr, this.port),
					this.connTimeout);
		} else if (this.protocol.toUpperCase().contains(
				PROTOCOL.SSL.name.toUpperCase())
				|| (this.protocol.toUpperCase().contains(
						PROTOCOL.TLS.name.toUpperCase())
						&& this.KeyManagers == null)) {
			 // The protocol string goes to SSLContext.getInstance unchanged, so it must be a name
			 // the SunJSSE provider knows; otherwise NoSuchAlgorithmException reaches connect.
			 SSLContext context = SSLContext.getInstance(this.protocol,"SunJSSE"); 
			 if(pvd== null)
				 pvd = context.getProvider();
			 context.init(this.KeyManagers, this.TrustManagers, new SecureRandom());

			 SSLSocketFactory factory = context.getSocketFactory();

			 // A non-empty cipherSuites string is split on commas without trimming, so names must
			 // be given without spaces between them. Otherwise the factory's default suites are
			 // enabled.
			 if (this.cipherSuites != null && this.cipherSuites.length() != 0) {
				 this.tlsSuite = this.cipherSuites.split(",");
			 } else
			 {
				 this.tlsSuite = factory.getDefaultCipherSuites();
			 }


			 this.sock = (SSLSocket) factory.createSocket();
			 ((SSLSocket) this.sock).setEnabledCipherSuites(this.tlsSuite);


			 this.sock.connect(new InetSocketAddress(this.netAddr, this.port),
					 this.connTimeout);

		} else if (this.protocol.toUpperCase().contains(
				PROTOCOL.SSL.name.toUpperCase())
				|| (this.protocol.toUpperCase().contains(
						PROTOCOL.TLS.name.toUpperCase())
						&& (this.KeyManagers != null)
						)) {
			
			SSLContext sslContext = SSLContext.getInstance(this.protocol,
					"SunJSSE");
			sslContext.init(this.KeyManagers, this.TrustManagers,
					new SecureRandom());
			SSLSocketFactory factory = sslContext.getSocketFactory();

			this.sock = (SSLSocket) factory.createSocket();

			// The default enabled suites are kept here, and the cipherSuites setting is ignored.
			String[] pwdsuits = ((SSLSocket) this.sock)
					.getEnabledCipherSuites();
			((SSLSocket) this.sock).setEnabledCipherSuites(pwdsuits);
			((SSLSocket) this.sock).setUseClientMode(true);

			// Client mode is already set at this point; the TLS handshake itself starts with the
			// first read or write.
			this.sock.connect(new InetSocketAddress(this.netAddr, this.port),
					this.connTimeout);

		} else {
			
			// Any other protocol falls back to plain TCP.
			this.sock = new Socket();
			this.sock.connect(
					new InetSocketAddress(this.netAddr, this.port),
					this.connTimeout);
		}
		return this.sock;
	}

	public void connect() throws TAException {

		try {
			this.CretateSocket();
		} catch (IOException e) {
			this.setInvalid();
			throw new TAException(
					e,
					ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {"
							+ this.netAddr.toString() + ":" + this.port
							+ "} failed for a I/O problem.");
		}
		catch (SecurityException e1) {
			this.setInvalid();
			throw new TAException(
					e1,
					ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":"
							+ this.port
							+ "} failed for a Security problem.");
		} catch (KeyManagementException e) {
			throw new TAException(
					e,
					ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":"
							+ this.port
							+ "} failed for a Security problem.");
		} catch (NoSuchAlgorithmException e) {
			throw new TAException(
					e,
					ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":"
							+ this.port
							+ "} failed for a Security problem.");
		} catch (KeyStoreException e) {
			this.setInvalid();
			throw new TAException(
					e,
					ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":"
							+ this.port
							+ "} failed for a KeyStore problem.");
		} catch (CertificateException e) {
			this.setInvalid();
			throw new TAException(
					e,
					ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":"
							+ this.port
							+ "} failed for a Certificate problem.");
		} catch (UnrecoverableKeyException e) {
			this.setInvalid();
			throw new TAException(
					e,
					ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":"
							+ this.port
							+ "} failed for a UnrecoverableKey problem.");
		} catch (NoSuchProviderException e) {
			this.setInvalid();
			throw new TAException(
					e,
					ErrorCodes.FRMERR_SOCKET_CONNECT,
					"Connect to {" + this.netAddr.toString() + ":"
							+ this.port
							+ "} failed for a NoSuchProvider+'SunJSEE'+ problem.");
		}

		try {
			// Reads block for at most readTimeout ms, where 0 means no limit, and a timeout
			// surfaces as an IOException from read. Linger on with 0 makes close drop unsent data
			// and reset the connection at once.
			this.sock.setSoTimeout(this.readTimeout);
			this.sock.setSoLinger(true, 0);

		} catch (SocketException e) {
			this.setInvalid();
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_SET,
					"Set parameters Failed.");
		}

		this.setValid();
	}

	/**
	 * Closes input, output and socket in turn. Any exception is logged with the FRMERR_SOCKET
	 * code, and status is cleared in finally either way. Clearing the fields lets the next connect
	 * get fresh streams. Does nothing when no socket is held.
	 */
	public void close() {
		if (this.sock != null) {
			try {
				if (null != this.ips) {
					this.ips.close();
				}
				if (null != this.ops) {
					this.ops.close();
				}
				if (null != this.sock)
					this.sock.close();
			} catch (Exception e) {
				Logger.appendError("close socket error . %d",ErrorCodes.FRMERR_SOCKET.getCode());
			} finally {
				this.setInvalid();

			}
			this.sock = null;
			this.ips = null;
			this.ops = null;
		}
	}

	/**
	 * Reconnects with the stored address, port, timeouts, protocol and key material.
	 */
	public void reSet() throws TAException {
		this.close();
		this.connect();
	}

	/**
	 * True only while a socket is held and the last connect succeeded with no later close or
	 * setInvalid.
	 */
	public boolean isOK() {
		return (this.sock != null) && this.getStatus();
	}

	/**
	 * Scratch buffer reused by every bufferSwap call on this instance, so calls on one instance
	 * must not overlap; each read takes at most 2048 bytes.
	 */
	private byte[] rspBa = new byte[2048];

	/**
	 * Cached after the first call, so close must null it for a reconnect to use the new socket's
	 * stream.
	 */
	public InputStream getInputStream() throws IOException {
		if (this.ips == null)
			this.ips = this.sock.getInputStream();
		return this.ips;
	}

	/**
	 * Returns null while no socket is held.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (this.ops == null && this.sock != null)
			this.ops = this.sock.getOutputStream();
		return this.ops;
	}

	/**
	 * Takes streams from the socket directly rather than the cached ones. Each failing step maps
	 * to its own error code: stream creation and flush to FRMERR_SOCKET, write to
	 * FRMERR_SOCKET_SEND and read to FRMERR_SOCKET_RECEIVE.
	 */
	public byte[] bufferSwap(byte[] ba) throws TAException {
		int retLength = 0;
		int rspLength = 0;
		byte[] retBa = null;

		InputStream ips = null;
		try {
			ips = this.sock.getInputStream();
		} catch (IOException e) {
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET,
					"Create InputStream failed.");
		}
		OutputStream ops = null;
		try {
			ops = this.sock.getOutputStream();
		} catch (IOException e) {
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET,
					"Create OutputStream failed.");
		}

		try {
			ops.write(ba);
		} catch (IOException e) {
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET_SEND,
					"Write data failed.");
		}
		try {
			ops.flush();
		} catch (IOException e) {
			throw new TAException(e, ErrorCodes.FRMERR_SOCKET,
					"Flush socket failed.");
		}

		// The reply is framed as Driver frames it: a 2-byte big-endian length, then that many
		// bytes. Reading goes on until the whole frame is in, however the reads split it, or until
		// end of stream.
		do {
			try {
				rspLength = ips.read(this.rspBa);
			} catch (IOException e) {
				throw new TAException(e,
						ErrorCodes.FRMERR_SOCKET_RECEIVE,
						"Read data failed.");
			}
			// The result grows by copying the old bytes into a new array of the combined size. For
			// a header of 0x01 0x2C the frame is 2 + 300 = 302 bytes, so reads of 100 and then 202
			// bytes end the loop. At end of stream the bytes read so far are returned, or null if
			// there are none; bytes past the frame stay in the result.
			if (rspLength >= 0) {
				if (retLength > 0) {
					byte[] tmp = new byte[retLength];
					System.arraycopy(retBa, 0, tmp, 0, retLength);
					retBa = new byte[retLength + rspLength];
					System.arraycopy(tmp, 0, retBa, 0, retLength);
				} else
					retBa = new byte[rspLength];
				System.arraycopy(this.rspBa, 0, retBa, retLength, rspLength);
				retLength += rspLength;
			}
		} while (rspLength >= 0 && (retLength < 2
				|| retLength < 2 + (((retBa[0] & 0xff) << 8) | (retBa[1] & 0xff))));

		return retBa;
	}

	public void setInvalid() {
		this.status = false;
	}

	public void setValid() {
		this.status = true;
	}

	public boolean getStatus() {

		return this.status;
	}

	@Override
	public String toString() {

		return (this.netAddr.getHostAddress() + ":" + this.port
				+ " readTimeout=" + this.readTimeout + " socket:" + this.sock
				+ "{" + this.getStatus() + "}");

	}
}
