/*
 * Exchanges framed messages with a device over a TSocket, using the HsmDriver for framing, for
 * length parsing and for reply parsing. Streams are taken from the socket once, in the
 * constructor. bufferWrite sends, bufferRead receives, and bufferSwap does both in order on the
 * same streams. An I/O failure is logged with the device host and rethrown as a TAException with
 * FRMERR_SOCKET, and a parsing TAException is logged and wrapped with the host.
 */
package cn.torbenia.net;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Session {
	protected TSocket socket;
	protected int hsmNO;

	protected OutputStream ops = null;
	protected InputStream ips = null;

	protected HsmDriver device = null;

	public Session(HsmDriver device, TSocket socket) throws IOException {
		this.device = device;
		this.socket = socket;

		this.ips = this.socket.getInputStream();
		this.ops = this.socket.getOutputStream();
	}

	private void buffWrite(byte[] msg) throws IOException {
		this.ops.write(msg);
		this.ops.flush();
		return;
	}

	/**
	 * Reads one reply: first a header of lengthHeadSize bytes, looping because read may return
	 * fewer bytes than asked, then the body length given by parseRspLength. With a 2-byte header
	 * and a length of 5, a 7-byte array is made, the header is copied in and the body is read from
	 * offset 2; the header stays in the returned array.
	 */
	private byte[] buffRead() throws IOException, TAException {
		byte[] lengthHead = new byte[this.device.lengthHeadSize];
		int offset = 0;
		int cmdLen;
		int rspLength = 0;
		do {
			rspLength = this.ips.read(lengthHead, offset,
					this.device.lengthHeadSize - offset);
			if (rspLength < 0)
				throw new EOFException("Connection closed while reading response header.");
			offset += rspLength;
		} while (offset < this.device.lengthHeadSize);
		cmdLen = this.device.parseRspLength(lengthHead);
		// Rejects a negative length, and any length whose sum with the header size would overflow
		// int.
		if (cmdLen < 0 || cmdLen > Integer.MAX_VALUE - this.device.lengthHeadSize)
			throw new IOException("Invalid response length <" + cmdLen + ">.");
		byte[] ret = new byte[cmdLen + this.device.lengthHeadSize];
		System.arraycopy(lengthHead, 0, ret, 0, this.device.lengthHeadSize);
		while (offset < ret.length) {
			rspLength = this.ips.read(ret, offset, ret.length - offset);
			if (rspLength < 0)
				throw new EOFException("Connection closed while reading response body.");
			offset += rspLength;
		}
		return ret;
	}

	/**
	 * A null or empty command sends nothing; bufferSwap returns null for the same input.
	 */
	public void bufferWrite(byte[] command) throws TAException {
		byte[] msg;
		if (command == null || command.length == 0)
			return;

		this.device.log.debug("Using Hsm<%d> QueueLength=<%d>", this.hsmNO,
				this.device.q.size());

		msg = this.device.packageSendMsg(command);
		try {
			this.buffWrite(msg);

		} catch (IOException e1) {
			this.device.log.error(e1, "Failed by " + this.device.getHost());
			throw new TAException(e1, ErrorCodes.FRMERR_SOCKET, "Failed by "
					+ this.device.getHost());
		}
	}

	public byte[] bufferRead() throws TAException {

		this.device.log.debug("Using Hsm<%d> QueueLength=<%d>", this.hsmNO,
				this.device.q.size());

		try {
			byte[] ret = this.buffRead();
			return this.device.parseRspMsg(ret);
		} catch (IOException e1) {
			this.device.log.error(e1, "Failed by " + this.device.getHost()
					);
			throw new TAException(e1, ErrorCodes.FRMERR_SOCKET, "Failed by "
					+ this.device.getHost());
		} catch (TAException e) {
			this.device.log.error(e, "Failed by " + this.device.getHost()
					);
			throw new TAException(e, "Failed by "
					+ this.device.getHost());
		}
	}

	public byte[] bufferSwap(byte[] command) throws TAException {
		byte[] msg;
		if (command == null || command.length == 0)
			return null;
		this.device.log.debug("Using Hsm<%d> QueueLength=<%d>", this.hsmNO,
				this.device.q.size());

		msg = this.device.packageSendMsg(command);
		
		try {
			// Writes and then reads on the same streams, so the reply taken is the next frame on
			// the connection.
			this.buffWrite(msg);
			byte[] ret = this.buffRead();
			return this.device.parseRspMsg(ret);
		} catch (IOException e1) {
			this.device.log.error(e1, "Failed by " + this.device.getHost()
					);
			throw new TAException(e1, ErrorCodes.FRMERR_SOCKET, "Failed by "
					+ this.device.getHost());
		} catch (TAException e) {
			this.device.log.error(e, "Failed by " + this.device.getHost()
					);
			throw new TAException(e, "Failed by "
					+ this.device.getHost());
		}

	}

	@Override
	public void finalize() {
		this.socket = null;
		try{
			super.finalize();
		}catch(Throwable e){}
	}

}
