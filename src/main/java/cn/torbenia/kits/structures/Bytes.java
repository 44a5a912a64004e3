/*
 * Growable byte buffer with an append end (size) and a separate read cursor (offset). Every write
 * appends at size and enlarges the backing array when it runs out, and the Read methods consume
 * bytes from offset up to size. For fixed-width integers the letter case picks the byte order:
 * write16bit, write32bit, Read16bits and Read32bits are little-endian, while write16Bit,
 * write32Bit, Read16Bits and Read32Bits are big-endian. Text uses the platform default charset
 * unless a charset is named. Short reads mostly return a sentinel (null, 0, -1) instead of
 * throwing.
 */
package cn.torbenia.kits.structures;

import cn.torbenia.kits.Forms;

import java.io.UnsupportedEncodingException;

public class Bytes {
	
	/**
	 * Starting capacity of 5120 bytes and the step by which the fixed-width writers grow the
	 * array; shared by all instances and not reassigned in this class.
	 */
	private static int initSize = 5 * 1024;

	private byte[] bytes = null;
	/**
	 * Count of bytes written: valid data is bytes[0..size), and the next write lands at index
	 * size.
	 */
	private int size = 0;
	/**
	 * Read cursor, kept between 0 and size by the reads; reset returns it to 0.
	 */
	private int offset = 0;

	/**
	 * Starts with a fresh 5120-byte array and appends each non-null argument in order; a null
	 * argument array gives an empty buffer. A call with exactly one byte[] goes to the
	 * single-array constructor instead, by Java's overload rules.
	 */
	public Bytes(byte[]... parameters) {
		int count = 0;

		bytes = new byte[initSize];
		if (parameters != null)
			count = parameters.length;

		for (int i = 0; i < count; i++){
			if (parameters[i] == null)
				continue;
			writeBytes(parameters[i]);
		}
	}

	/**
	 * Uses the caller's array itself as storage and counts it as full, so reads see its contents
	 * and the first write that adds bytes moves the data into a new, larger array; null gives an
	 * empty 5120-byte buffer.
	 */
	public Bytes(byte[] bytes) {
		if (bytes != null) {
			this.bytes = bytes;
			this.size = bytes.length;
		} else
			this.bytes = new byte[initSize];
	}

	public Bytes() {
		this.bytes = new byte[initSize];
		offset = 0;
	}

	public int remainLength() {
		return size - offset;
	}

	/**
	 * Empties the buffer logically without shrinking or clearing the array; later writes overwrite
	 * the old bytes.
	 */
	public void reset() {
		this.size = 0;
		this.offset = 0;
	}

	/**
	 * Copies every written byte from index 0, whatever the read cursor is.
	 */
	public byte[] getBytes() {

		byte[] rt = new byte[this.size];
		System.arraycopy(this.bytes, 0, rt, 0, size);

		return rt;
	}

	public int offset() {
		return offset;
	}

	public void appendBuffer(byte[]... parameters) {
		int count = 0;

		if (parameters != null)
			count = parameters.length;

		for (int i = 0; i < count; i++){
			if (parameters[i] == null)
				continue;
			writeBytes(parameters[i]);
		}
		
	}

	public void writeBytes(byte[] ba) {
		if (ba != null) {

			// When free space is short, the new capacity is the old capacity plus ba.length: for
			// example, capacity 5120 with size 5000 and 200 bytes to add becomes capacity 5320
			// with size 5200.
			if (ba.length > bytes.length - size) {
				byte[] newba = new byte[bytes.length + ba.length];

				System.arraycopy(bytes, 0, newba, 0, size);
				System.arraycopy(ba, 0, newba, size, ba.length);
				bytes = newba;
				size += ba.length;

			} else {

				System.arraycopy(ba, 0, bytes, size, ba.length);
				size += ba.length;
			}
		}
	}

	/**
	 * Here offset indexes ba and hides the field, so the read cursor is untouched. Returns the
	 * count copied: 0 for null ba, for an offset at or past its end, or for zero length; otherwise
	 * length is clamped to what ba holds after offset, so 10 bytes, offset 7 and length 5 copy 3.
	 */
	public int writeBytes(byte[] ba, int offset, int length) {
		int inlen = 0;

		if (ba != null && offset < ba.length && length != 0) {

			if (length > ba.length - offset)
				inlen = ba.length - offset;
			else
				inlen = length;
			if (inlen > bytes.length - size) {
				byte[] newba = new byte[bytes.length + inlen];

				System.arraycopy(bytes, 0, newba, 0, size);
				System.arraycopy(ba, offset, newba, size, inlen);
				bytes = newba;
				size += inlen;

			} else {

				System.arraycopy(ba, offset, bytes, size, inlen);
				size += inlen;
			}

		}
		return inlen;
	}

	public void writeString(String str) {

		if (str != null) {
			
			if (str.getBytes().length > bytes.length - size) {
				byte[] ba = str.getBytes();
				byte[] newba = new byte[bytes.length + ba.length];
				
				System.arraycopy(bytes, 0, newba, 0, size);
				System.arraycopy(ba, 0, newba, size, ba.length);
				bytes = newba;
				size += ba.length;
				
			} else {
				byte[] ba = str.getBytes();
				
				System.arraycopy(ba, 0, bytes, size, ba.length);
				size += ba.length;
			}

		}
	}

	/**
	 * String.format throws on a bad format or a missing argument before anything is appended.
	 */
	public void writeString(String format, Object... args) {
		String str = String.format(format, args);
		if (str.getBytes().length > bytes.length - size) {
			byte[] ba = str.getBytes();
			byte[] newba = new byte[bytes.length + ba.length]; 
			
			System.arraycopy(bytes, 0, newba, 0, size);
			System.arraycopy(ba, 0, newba, size, ba.length);
			bytes = newba;
			size += ba.length;
		} else {
			byte[] ba = str.getBytes();
			
			System.arraycopy(ba, 0, bytes, size, ba.length);
			size += ba.length;
		}
	}

	/**
	 * An unsupported charset name prints a stack trace and appends nothing. The fit test counts
	 * chars rather than encoded bytes; the else branch hands off to writeBytes, which grows the
	 * array itself when the bytes need more room.
	 */
	public void writeStringBuffer(String format, String charset, Object... args) {
		String str = String.format(format, args);
		byte[] ba;
		if (str.length() > bytes.length - size) {
			
			try {
				ba = str.getBytes(charset);
				byte[] newba = new byte[bytes.length + ba.length];

				System.arraycopy(bytes, 0, newba, 0, size);
				System.arraycopy(ba, 0, newba, size, ba.length);
				bytes = newba;
				size += ba.length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
		} else {
			try {
				ba = str.getBytes(charset);

				writeBytes(ba);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public void write8bit(byte b) {
		// Grows by the fixed initSize step, always enough for the 1 to 4 bytes these writers add;
		// the whole old array is copied, written part included.
		if (bytes.length - size < 1) {
			byte[] newba = new byte[bytes.length + initSize];

			System.arraycopy(bytes, 0, newba, 0, bytes.length);

			bytes = newba;
		}

		bytes[size + 0] = (byte) (b & 0xFF);

		size++;
	}

	public void write16bit(short s) {
		if (bytes.length - size < 2) {
			byte[] newba = new byte[bytes.length + initSize];

			System.arraycopy(bytes, 0, newba, 0, bytes.length);

			bytes = newba;
		}

		// Low byte first: 0x1234 is stored as 34 12.
		bytes[size + 0] = (byte) (s >> 0 & 0xff);
		bytes[size + 1] = (byte) (s >> 8 & 0xff);

		size += 2;
	}
	
	public void write16Bit(short s) {
		if (bytes.length - size < 2) {
			byte[] newba = new byte[bytes.length + initSize];

			System.arraycopy(bytes, 0, newba, 0, bytes.length);

			bytes = newba;
		}

		// High byte first: 0x1234 is stored as 12 34.
		bytes[size + 1] = (byte) (s >> 0 & 0xff);
		bytes[size + 0] = (byte) (s >> 8 & 0xff);

		size += 2;
	}

	public void write32bit(int i) {
		if (bytes.length - size < 4) {
			byte[] newba = new byte[bytes.length + initSize];

			System.arraycopy(bytes, 0, newba, 0, bytes.length);

			bytes = newba;
		}

		// 0x01020304 is stored as 04 03 02 01.
		bytes[size + 0] = (byte) (i >> 0 & 0xff);
		bytes[size + 1] = (byte) (i >> 8 & 0xff);
		bytes[size + 2] = (byte) (i >> 16 & 0xff);
		bytes[size + 3] = (byte) (i >> 24 & 0xff);

		size += 4;
	}
	
	public void write32Bit(int i) {
		if (bytes.length - size < 4) {
			byte[] newba = new byte[bytes.length + initSize];

			System.arraycopy(bytes, 0, newba, 0, bytes.length);

			bytes = newba;
		}

		// 0x01020304 is stored as 01 02 03 04.
		bytes[size + 3] = (byte) (i >> 0 & 0xff);
		bytes[size + 2] = (byte) (i >> 8 & 0xff);
		bytes[size + 1] = (byte) (i >> 16 & 0xff);
		bytes[size + 0] = (byte) (i >> 24 & 0xff);

		size += 4;
	}
	
	public int setOffset(int offset) {
		// Accepts 0 up to the array capacity, not size; any other value is ignored and the current
		// cursor is returned.
		if (offset >= 0 && this.bytes.length >= offset)
			this.offset = offset;

		return this.offset;
	}
	
	/**
	 * Total length of a DER SEQUENCE at the cursor, which is not moved: tag 0x30, then a length
	 * byte. Up to 128 that byte is the content length, so 30 05 gives 5 + 2 = 7. Above 128, n =
	 * byte - 128 counts the length bytes that follow: more than 3 gives 0, otherwise the result is
	 * Forms.bytes2int over those n bytes plus 2 + n, so 30 82 xx xx adds 4. Any other tag gives 0.
	 */
	public int calcDerBuffLength(){
		int length = 0;
		
		if(bytes[offset] != 0x30)
			length = 0;
		else{
			length = bytes[offset + 1] & 0xFF;
			if(length <= 128)
				length += 2;
			else if(length - 128 > 3)
				length = 0;
			else{
				length = Forms.bytes2int(bytes, offset + 2, length - 128) + 2 + (length - 128);
			}
		}
		return length;
	}

	/**
	 * The length may be negative; the cursor moves only if the result stays within 0..size, and it
	 * is returned either way.
	 */
	public int skipBytes(int length) {
		if (length + offset >= 0 && size >= length + offset)
			offset += length;
		return offset;
	}

	/**
	 * Asking for more than remains returns the remainder instead, or null if nothing is left.
	 */
	public byte[] ReadByteArray(int length) {
		if(this.offset + length > size)
			return ReadByteArray();

		byte[] retBuff = new byte[length];

		System.arraycopy(bytes, offset, retBuff, 0, length);
		offset += length;

		return retBuff;
	}

	/**
	 * Returns null rather than an empty array when nothing is left.
	 */
	public byte[] ReadByteArray() {
		if(this.offset >= size)
			return null;
		
		int length = this.size - this.offset;
		
		byte[] retBuff = new byte[length];

		System.arraycopy(bytes, offset, retBuff, 0, length);
		offset += length;

		return retBuff;
	}

	/**
	 * Nothing is checked against size; it throws ArrayIndexOutOfBoundsException only once the
	 * cursor passes the array's end.
	 */
	public byte ReadByte() {
		byte ret = this.bytes[this.offset++];
		
		return ret;
	}
	
	
	/**
	 * A negative length means the rest of the buffer; with too few bytes it returns null and
	 * leaves the cursor unmoved.
	 */
	public String ReadString(int length) {
		if(length < 0)
			length = this.size - this.offset;
		
		if(this.offset + length > size)
			return null;
		
		byte[] tmp = new byte[length];
		
		System.arraycopy(bytes, offset, tmp, 0, length);
		String retString = new String(tmp);
		
		offset += length;

		return retString;
	}
	
	/**
	 * Same as ReadString(-1), except that it returns null rather than "" when nothing is left.
	 */
	public String ReadString() {
		if(this.offset >= size)
			return null;
		
		int length = this.size - this.offset;
		
		byte[] tmp = new byte[length];
		
		System.arraycopy(bytes, offset, tmp, 0, length);
		String retString = new String(tmp);
		
		offset += length;

		return retString;
	}


	/**
	 * Parses length bytes of decimal text, so "0042" gives 42. Returns -1 if too few bytes remain
	 * and -2 if the text is not a number; the cursor advances only on success.
	 */
	public int ReadInteger(int length) {
		if(this.offset + length > size)
			return -1;
		
		byte[] tmp = new byte[length];
		int retInteger = 0;
		
		System.arraycopy(bytes, offset, tmp, 0, length);
		try{
			retInteger = Integer.parseInt(new String(tmp));
		} catch(NumberFormatException e) {
			return -2;
		}

		offset += length;

		return retInteger;
	}

	/**
	 * As above with the given radix: "ff" with radix 16 gives 255.
	 */
	public int ReadInteger(int length, int radix) {
		if(this.offset + length > size)
			return -1;
		
		byte[] tmp = new byte[length];
		int retInteger = 0;
		
		System.arraycopy(bytes, offset, tmp, 0, length);
		try{
			retInteger = Integer.parseInt(new String(tmp), radix);
		} catch(NumberFormatException e) {
			return -2;
		}

		offset += length;

		return retInteger;
	}

	/**
	 * Big-endian: 01 02 03 04 gives 0x01020304. With fewer than 4 bytes left it returns 0 and
	 * leaves the cursor unmoved.
	 */
	public int Read32Bits() {
		if(this.offset + 4 > size)
			return 0;
		
		int rt = 0;
		rt = rt << 8 | (this.bytes[this.offset++] & 0xFF);
		rt = rt << 8 | (this.bytes[this.offset++] & 0xFF);
		rt = rt << 8 | (this.bytes[this.offset++] & 0xFF);
		rt = rt << 8 | (this.bytes[this.offset++] & 0xFF);
		
		return rt;
	}
	/**
	 * The cursor jumps ahead first and the bytes are taken back from the last one, so 01 02 03 04
	 * gives 0x04030201.
	 */
	public int Read32bits() {
		if(this.offset + 4 > size)
			return 0;
		
		this.offset += 4;
		int rt = 0;
		rt = rt << 8 | (this.bytes[this.offset - 1] & 0xFF);
		rt = rt << 8 | (this.bytes[this.offset - 2] & 0xFF);
		rt = rt << 8 | (this.bytes[this.offset - 3] & 0xFF);
		rt = rt << 8 | (this.bytes[this.offset - 4] & 0xFF);
		
		return rt;
	}
	
	/**
	 * Little-endian: 01 02 gives 0x0201; returns 0 when fewer than 2 bytes remain.
	 */
	public int Read16bits() {
		if(this.offset + 2 > size)
			return 0;
		
		this.offset += 2;
		int rt = 0;
		rt = rt << 8 | (this.bytes[this.offset - 1] & 0xFF);
		rt = rt << 8 | (this.bytes[this.offset - 2] & 0xFF);
		
		return rt;
	}
	/**
	 * Big-endian: 01 02 gives 0x0102.
	 */
	public int Read16Bits() {
		if(this.offset + 2 > size)
			return 0;
		
		int rt = 0;
		rt = rt << 8 | (this.bytes[this.offset++] & 0xFF);
		rt = rt << 8 | (this.bytes[this.offset++] & 0xFF);
		
		return rt;
	}

}
