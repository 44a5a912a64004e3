/*
 * Frames requests and responses for a device reached through a Communication link, and defines the
 * command, key-type, padding and error-code tables it uses. Outgoing commands are wrapped as a
 * two-byte big-endian length, the inherited msgHead, the command bytes and msgTail, and
 * parseRspMsg checks and strips that frame on the way back. A Commands constant starts each
 * request with its two-character code. In checkResponse it expects a reply whose code has the
 * second character raised by one, followed by a two-digit decimal status. sendCommand joins these
 * steps: it concatenates validated parameters, swaps the buffer, turns a nonzero status into an
 * ErrorCodes-tagged TAException and returns the bytes after the four-byte reply header.
 */
package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.HsmCommonCmdParam;
import cn.torbenia.common.HsmCommonResponse;
import cn.torbenia.common.inf.CommandsInf;
import cn.torbenia.common.inf.ErrorCodesInf;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import cn.torbenia.net.HsmDriver;

import java.util.Arrays;
import java.util.List;

/**
 * CommunicateDriver for SJJ1310
 */
public class Driver extends HsmDriver {
	/**
	 * Index bounds kept as constants: 1 to 2048 for the SYMMKEY pair and 1 to 0x40 (64) for the
	 * USYMMKEY pair below.
	 */
	public static final int MAXINDEX_SYMMKEY = 2048;
	public static final int MININDEX_SYMMKEY = 1;
	public static final int MAXINDEX_USYMMKEY = 0x40;
	public static final int MININDEX_USYMMKEY = 1;
	/**
	 * 0x2000 is 8192 and 0x1000 is 4096.
	 */
	public static final int MAXLENGTH_STRING = 0x2000;
	public static final int MAXLENGTH_BYTEARRAY = 0x1000;
	/**
	 * Thirty-two '0' characters.
	 */
	public static final String STR_ZERO = "00000000000000000000000000000000";

	public Driver() throws TAException {
		super("SJJ1310", null, (short) 2);
	}

	/**
	 * Package Length
	 */
	@Override
	protected int parseRspLength(byte[] lengthHead) throws TAException {
		// At least two bytes are required, and the first is the high byte. Masking each byte with
		// 0xff stops sign extension, so {0x01, 0x2C} gives 256 + 44 = 300 and {0x80, 0x00} gives
		// 32768 rather than a negative value.
		if (null == lengthHead || lengthHead.length < 2)
			throw new TAException("length Head Invalid.");
		return ((((int) lengthHead[0]) & 0xff) << 8) + ((int) lengthHead[1] & 0xff);
	}

	/**
	 * Package Length
	 */
	@Override
	protected byte[] calcLengthHead(int cmdLength) {
		byte[] head = new byte[2];
		// The counted length covers head, command and tail but not these two length bytes. For
		// example, an 8-byte head, a 20-byte command and no tail give 28, written as {0x00, 0x1C}.
		// Only the low 16 bits are kept, so totals must stay under 65536.
		int totalLength = msgHeadLength + cmdLength + msgTailLength;

		head[1] = (byte) ((totalLength >> 0) & 0x00ff);// Low
		head[0] = (byte) ((totalLength >> 8) & 0x00ff);// High

		return head;
	}

	@Override
	protected byte[] packageGetSerial() {
		// The serial request is the bare two-byte NC code with no parameters.
		return Commands.CommandNC.getCmdCode();
	}

	@Override
	protected String parseGetSerial(byte[] response) {
		// The serial is the last 12 bytes of the reply. A reply of 16 bytes or fewer leaves the
		// array zero-filled, so the returned string is 12 NUL characters. Bytes are decoded with
		// the platform default charset.
		byte[] baSerial = new byte[12];
		if (response.length > 16) {
			System.arraycopy(response, response.length - baSerial.length, baSerial, 0, baSerial.length);
		}
		return new String(baSerial);
	}

	@Override
	protected byte[] packageHeartbeat() {
		// Sends the CR code followed by the text 0016; the format string has no placeholders, so
		// no arguments are passed.
		return Commands.CommandCR.packageBuffer("0016").getBytes();
	}

	@Override
	protected boolean parseHeartbeat(byte[] response) {
		// Starting at -1 means any TAException from checkResponse reports the heartbeat as failed
		// instead of propagating. That includes a short reply or a reply code other than CS, and
		// the exception is logged first.
		int rc = -1;
		try {
			rc = Commands.CommandCR.checkResponse(response);
		} catch (TAException e) {
			Logger.appendError(e, "PackageCommand of CR Failed");
		}
		return rc == 0;
	}

	@Override
	protected byte[] packageSendMsg(byte[] command) {
		// A null command yields null rather than a frame.
		if (null == command) {
			return null;
		}
		// Package len
		byte[] lengthHead = calcLengthHead(command.length);

		// The msg that contains msgHead and msgTail
		byte[] msg = new byte[lengthHead.length + msgHeadLength + command.length + msgTailLength];
		// Layout is [length high][length low][msgHead][command][msgTail]. Each copy advances
		// offset so the next part lands right after the previous one, ending exactly at
		// msg.length.
		int offset = 0;
		System.arraycopy(lengthHead, 0, msg, offset, lengthHead.length);
		offset += lengthHead.length;
		System.arraycopy(msgHead, 0, msg, offset, msgHeadLength);
		offset += msgHeadLength;

		// Buff Context for command
		System.arraycopy(command, 0, msg, offset, command.length);
		offset += command.length;

		System.arraycopy(msgTail, 0, msg, offset, msgTailLength);
		offset += msgTailLength;

		return msg;
	}

	@Override
	protected byte[] parseRspMsg(byte[] response) throws TAException {
		int offset = 0;
		// The response must hold at least the two length bytes, read big-endian as in
		// parseRspLength.
		int len = ((((int) response[0]) & 0xff) << 8) + ((int) response[1] & 0xff);

		offset += 2;

		// The declared length must match the bytes that follow it exactly. len is then reassigned
		// to the payload length, which must be at least 4 so checkResponse can read a two-byte
		// code and a two-byte status. Example: a 32-byte response declaring 30, with an 8-byte
		// head and no tail, leaves a 22-byte payload.
		if (len != response.length - 2
				|| ((len = len - msgHeadLength - msgTailLength) < 4)) {
			throw new TAException("Response Length Error.");
		}

		byte[] tmpMsg = new byte[msgHeadLength];
		System.arraycopy(response, offset, tmpMsg, 0, msgHeadLength);
		offset += msgHeadLength;
		// The echoed head must equal msgHead byte for byte; a mismatch is logged and thrown with
		// the head shown as text.
		if (!Arrays.equals(msgHead, tmpMsg)) {
			Logger.appendError("Response msgHead [%s] Error.", new String(tmpMsg));
			throw new TAException("Response msgHead [" + new String(tmpMsg) + "] Error.");
		}

		tmpMsg = new byte[msgTailLength];
		// The tail is read from the end of the buffer, independently of len.
		System.arraycopy(response, response.length - msgTailLength, tmpMsg, 0, msgTailLength);
		if (!Arrays.equals(msgTail, tmpMsg)) {
			Logger.appendError("Response msgTail [%s] Error.", new String(tmpMsg));
			throw new TAException("Response msgTail [" + new String(tmpMsg) + "] Error.");
		}

		tmpMsg = new byte[len];
		// The payload starts right after the head, so the result excludes the length bytes, head
		// and tail.
		System.arraycopy(response, offset, tmpMsg, 0, len);

		return tmpMsg;
	}

	/**
	 * Key types of SJJ1310 and their codes
	 */
	public enum KeyType {
		/**
		 * Several names share a code: ZMK and KEK at 0x00; PVK, TPK and TMK at 0x02; MK_AC and MDK
		 * at 0x109; ZEK and DEK at 0x0a. Every lookup by value therefore returns the first
		 * declared match, so getName(0x02) gives "PVK" and getObject(0x0a) gives ZEK.
		 */
		ZMK("ZMK", 0x00),
		KEK("KEK", 0x00),
		ZPK("ZPK", 0x01),
		PVK("PVK", 0x02),
		TPK("TPK", 0x02),
		TMK("TMK", 0x02),
		TAK("TAK", 0x03),
		BDK("BDK", 0x09),
		MK_AC("MK_AC", 0x109),
		MDK("MDK", 0x109),
		/**
		 * The stored names of the MK- entries use a hyphen, so name lookups must pass "MK-SMI";
		 * "MK_SMI" finds nothing.
		 */
		MK_SMI("MK-SMI", 0x209),
		MK_SMC("MK-SMC", 0x309),
		CVK("CVK", 0x402),
		MK_DAK("MK-DAK", 0x409),
		MK_DN("MK-DN", 0x509),

		ZEK("ZEK", 0x0a),
		HMAC("HMAC", 0x10c),
		DEK("DEK", 0x0a),
		KMC("KMC", 0x11),
		ZAK("ZAK", 0x08),
		TEK("TEK", 0x0b),
		EDK("EDK", 0x07);
		/**
		 * This field, not Enum.name(), is what getName() returns and what the string lookups
		 * compare.
		 */
		private String name;
		private int value;

		KeyType(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Each lookup is a linear scan over values(). Name lookups compare case-insensitively by
		 * upper-casing both sides, and a null name throws NullPointerException.
		 */
		public static boolean hasValue(int value) {
			for (KeyType t : KeyType.values()) {
				if (t.value == value) {
					return true;
				}
			}
			return false;
		}

		public static boolean hasValue(String name) {
			for (KeyType t : KeyType.values()) {
				if (t.name.toUpperCase().equals(name.toUpperCase())) {
					return true;
				}
			}
			return false;
		}

		public static String getName(int value) {
			for (KeyType t : KeyType.values()) {
				if (t.value == value) {
					return t.name;
				}
			}
			return null;
		}

		/**
		 * Returns -1 for an unknown name, while getName and getObject return null on a miss.
		 */
		public static int getValue(String name) {
			for (KeyType t : KeyType.values()) {
				if (t.name.toUpperCase().equals(name.toUpperCase())) {
					return t.value;
				}
			}
			return -1;
		}

		public static KeyType getObject(int value) {
			for (KeyType t : KeyType.values()) {
				if (t.value == value) {
					return t;
				}
			}
			return null;
		}

		public static KeyType getObject(String name) {
			for (KeyType t : KeyType.values()) {
				if (t.name.toUpperCase().equals(name.toUpperCase())) {
					return t;
				}
			}
			return null;
		}
	}

	public enum PaddingMode {
		/**
		 * Codes are shared: PBOC2_MAC and ISO_9797_1_2 are both 1, and ANSI_X919 and ISO_9797_1_1
		 * are both 2, so getObject(1) returns PBOC2_MAC. ANSI_X923 carries the name
		 * "ISOX923PADDING", which is what getObject(String) matches.
		 */
		PBOC2_ENC("PBOC2ENCPADDING", 0),
		PBOC2_MAC("PBOC2MACPADDING", 1),
		ISO_9797_1_2("ISO9797-1PADDING2", 1),
		ANSI_X919("ANSIX919PADDING", 2),
		ISO_9797_1_1("ISO9797-1PADDING1", 2),
		ANSI_X923("ISOX923PADDING", 3),
		PKCS_5("PKCS5PADDING", 4),
		NONE("NOPADDING", 5),
		PBOC3_ENC("PBOC3ENCPADDING", 0x10);

		private String name;
		private int value;

		PaddingMode(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public String getName() {
			return name;
		}

		public static boolean hasValue(int value) {
			for (PaddingMode p : PaddingMode.values()) {
				if (p.value == value) {
					return true;
				}
			}
			return false;
		}

		public static PaddingMode getObject(int value) {
			for (PaddingMode p : PaddingMode.values()) {
				if (p.value == value) {
					return p;
				}
			}
			return null;
		}

		public static PaddingMode getObject(String name) {
			// Only the argument is upper-cased. The stored names are already upper case, so the
			// match is case-insensitive, and a null name throws NullPointerException.
			name = name.toUpperCase();
			for (PaddingMode p : PaddingMode.values()) {
				if (p.name.equals(name)) {
					return p;
				}
			}
			return null;
		}
	}

	public enum Commands implements CommandsInf {

		/**
		 * Each code text becomes two bytes. The expected reply code keeps the first byte and adds
		 * one to the second, so CR expects CS, A0 expects A1, and M9 expects M: because '9' + 1 is
		 * ':'.
		 */
		Command3A("Command3A", "3A"),
		Command3B("Command3B", "3B"),
		Command3C("Command3C", "3C"),
		CommandA0("CommandA0", "A0"),
		CommandA2("CommandA2", "A2"),
		CommandA4("CommandA4", "A4"),
		CommandA6("CommandA6", "A6"),
		CommandA8("CommandA8", "A8"),
		CommandAM("CommandAM", "AM"),
		CommandAN("CommandAN", "AN"),
		CommandAQ("CommandAQ", "AQ"),
		CommandAY("CommandAY", "AY"),
		CommandBA("CommandBA", "BA"),
		CommandC7("CommandC7", "C7"),
		CommandCA("CommandCA", "CA"),
		CommandCB("CommandCB", "CB"),
		CommandCC("CommandCC", "CC"),
		CommandCL("CommandCL", "CL"),
		CommandCP("CommandCP", "CP"),
		CommandCR("CommandCR", "CR"),
		CommandCW("CommandCW", "CW"),
		CommandCY("CommandCY", "CY"),
		CommandD0("CommandD0", "D0"),
		CommandD1("CommandD1", "D1"),
		CommandD3("CommandD3", "D3"),
		CommandD4("CommandD4", "D4"),
		CommandD7("CommandD7", "D7"),
		CommandDA("CommandDA", "DA"),
		CommandDE("CommandDE", "DE"),
		CommandDG("CommandDG", "DG"),
		CommandDS("CommandDS", "DS"),
		CommandE0("CommandE0", "E0"),
		CommandE1("CommandE1", "E1"),
		CommandE2("CommandE2", "E2"),
		CommandE3("CommandE3", "E3"),
		CommandE4("CommandE4", "E4"),
		CommandE5("CommandE5", "E5"),
		CommandE6("CommandE6", "E6"),
		CommandE7("CommandE7", "E7"),
		CommandE8("CommandE8", "E8"),
		CommandEA("CommandEA", "EA"),
		CommandEC("CommandEC", "EC"),
		CommandED("CommandED", "ED"),
		CommandEE("CommandEE", "EE"),
		CommandEF("CommandEF", "EF"),
		CommandEH("CommandEH", "EH"),
		CommandEI("CommandEI", "EI"),
		CommandEJ("CommandEJ", "EJ"),
		CommandEK("CommandEK", "EK"),
		CommandEL("CommandEL", "EL"),
		CommandEM("CommandEM", "EM"),
		CommandEO("CommandEO", "EO"),
		CommandER("CommandER", "ER"),
		CommandEW("CommandEW", "EW"),
		CommandEY("CommandEY", "EY"),
		CommandF1("CommandF1", "F1"),
		CommandF2("CommandF2", "F2"),
		CommandF3("CommandF3", "F3"),
		CommandF4("CommandF4", "F4"),
		CommandF5("CommandF5", "F5"),
		CommandF7("CommandF7", "F7"),
		CommandF8("CommandF8", "F8"),
		CommandF9("CommandF9", "F9"),
		CommandFA("CommandFA", "FA"),
		CommandFI("CommandFI", "FI"),
		CommandFK("CommandFK", "FK"),
		CommandFM("CommandFM", "FM"),
		CommandFS("CommandFS", "FS"),
		CommandFV("CommandFV", "FV"),
		CommandFX("CommandFX", "FX"),
		CommandG0("CommandG0", "G0"),
		CommandG1("CommandG1", "G1"),
		CommandG2("CommandG2", "G2"),
		CommandG3("CommandG3", "G3"),
		CommandG4("CommandG4", "G4"),
		CommandG5("CommandG5", "G5"),
		CommandG6("CommandG6", "G6"),
		CommandG7("CommandG7", "G7"),
		CommandG8("CommandG8", "G8"),
		CommandGC("CommandGC", "GC"),
		CommandGD("CommandGD", "GD"),
		CommandGF("CommandGF", "GF"),
		CommandGI("CommandGI", "GI"),
		CommandGK("CommandGK", "GK"),
		CommandGM("CommandGM", "GM"),
		CommandGS("CommandGS", "GS"),
		CommandH1("CommandH1", "H1"),
		CommandH2("CommandH2", "H2"),
		CommandH3("CommandH3", "H3"),
		CommandHA("CommandHA", "HA"),
		CommandHC("CommandHC", "HC"),
		CommandHI("CommandHI", "HI"),
		CommandHT("CommandHT", "HT"),
		CommandHX("CommandHX", "HX"),
		CommandI3("CommandI3", "I3"),
		CommandI4("CommandI4", "I4"),
		CommandIA("CommandIA", "IA"),
		CommandJA("CommandJA", "JA"),
		CommandJC("CommandJC", "JC"),
		CommandJE("CommandJE", "JE"),
		CommandJG("CommandJG", "JG"),
		CommandJI("CommandJI", "JI"),
		CommandJJ("CommandJJ", "JJ"),
		CommandJK("CommandJK", "JK"),
		/**
		 * getCmdName returns the first argument, which for some constants differs from the
		 * constant name. CommandJY reports "CommandJZ", CommandNFr reports "CommandNEr" while
		 * sending NY, and CommandTU reports "CommandTT".
		 */
		CommandJY("CommandJZ", "JY"),
		CommandK2("CommandK2", "K2"),
		CommandK4("CommandK4", "K4"),
		CommandK6("CommandK6", "K6"),
		CommandKA("CommandKA", "KA"),
		CommandKD("CommandKD", "KD"),
		CommandKE("CommandKE", "KE"),
		CommandKF("CommandKF", "KF"),
		CommandKG("CommandKG", "KG"),
		CommandKH("CommandKH", "KH"),
		CommandKI("CommandKI", "KI"),
		CommandKJ("CommandKJ", "KJ"),
		CommandKR("CommandKR", "KR"),
		CommandKW("CommandKW", "KW"),
		CommandKX("CommandKX", "KX"),
		CommandKY("CommandKY", "KY"),
		CommandLA("CommandLA", "LA"),
		CommandLB("CommandLB", "LB"),
		CommandLR("CommandLR", "LR"),
		CommandM0("CommandM0", "M0"),
		CommandM1("CommandM1", "M1"),
		CommandM2("CommandM2", "M2"),
		CommandM3("CommandM3", "M3"),
		CommandM4("CommandM4", "M4"),
		CommandM5("CommandM5", "M5"),
		CommandM6("CommandM6", "M6"),
		CommandM7("CommandM7", "M7"),
		CommandM8("CommandM8", "M8"),
		CommandM9("CommandM9", "M9"),

		CommandB1("CommandB1", "B1"),
		CommandB2("CommandB2", "B2"),
		CommandB3("CommandB3", "B3"),
		CommandB4("CommandB4", "B4"),
		CommandB5("CommandB5", "B5"),
		CommandB6("CommandB6", "B6"),

		CommandMA("CommandMA", "MA"),
		CommandMB("CommandMB", "MB"),
		CommandMC("CommandMC", "MC"),
		CommandMI("CommandMI", "MI"),
		CommandMQ("CommandMQ", "MQ"),
		CommandMS("CommandMS", "MS"),
		CommandMU("CommandMU", "MU"),

		CommandN5("CommandN5", "N5"),
		CommandN6("CommandN6", "N6"),
		CommandN7("CommandN7", "N7"),
		CommandN8("CommandN8", "N8"),
		CommandNC("CommandNC", "NC"),
		CommandNF("CommandNF", "NF"),
		CommandNFr("CommandNEr", "NY"),
		CommandNG("CommandNG", "NG"),
		CommandNP("CommandNP", "NP"),
		CommandP0("CommandP0", "P0"),
		CommandP1("CommandP1", "P1"),
		CommandP6("CommandP6", "P6"),
		CommandP7("CommandP7", "P7"),
		CommandPA("CommandPA", "PA"),
		CommandPC("CommandPC", "PC"),
		CommandPD("CommandPD", "PD"),
		CommandPE("CommandPE", "PE"),
		CommandPH("CommandPH", "PH"),
		CommandPT("CommandPT", "PT"),
		CommandPY("CommandPY", "PY"),
		CommandPZ("CommandPZ", "PZ"),
		CommandQ4("CommandQ4", "Q4"),
		CommandRY("CommandRY", "RY"),
		CommandS0("CommandS0", "S0"),
		CommandS3("CommandS3", "S3"),
		CommandS4("CommandS4", "S4"),
		CommandS5("CommandS5", "S5"),
		CommandS6("CommandS6", "S6"),
		CommandS7("CommandS7", "S7"),
		CommandS8("CommandS8", "S8"),
		CommandSD("CommandSD", "SD"),
		CommandSG("CommandSG", "SG"),
		CommandSH("CommandSH", "SH"),
		CommandSI("CommandSI", "SI"),
		CommandSP("CommandSP", "SP"),
		CommandSW("CommandSW", "SW"),
		CommandT2("CommandT2", "T2"),
		CommandT3("CommandT3", "T3"),
		CommandT4("CommandT4", "T4"),

		CommandE9("CommandE9", "E9"),
		CommandTA("CommandTA", "TA"),
		CommandKS("CommandKS", "KS"),
		CommandTB("CommandTB", "TB"),
		CommandTC("CommandTC", "TC"),
		CommandTH("CommandTH", "TH"),
		CommandTI("CommandTI", "TI"),
		CommandTP("CommandTP", "TP"),
		CommandTQ("CommandTQ", "TQ"),
		CommandNR("CommandNR", "NR"),
		CommandTR("CommandTR", "TR"),
		CommandTS("CommandTS", "TS"),
		CommandTT("CommandTT", "TT"),
		CommandTU("CommandTT", "TU"),
		CommandTV("CommandTV", "TV"),
		CommandTW("CommandTW", "TW"),
		CommandTX("CommandTX", "TX"),
		CommandTY("CommandTY", "TY"),
		CommandUQ("CommandUQ", "UQ"),
		CommandXA("CommandXA", "XA"),
		CommandXB("CommandXB", "XB"),
		CommandXC("CommandXC", "XC"),
		CommandXD("CommandXD", "XD"),
		CommandXE("CommandXE", "XE"),
		CommandXF("CommandXF", "XF"),
		CommandZJ("CommandZJ", "ZJ"),
		CommandZK("CommandZK", "ZK"),
		CommandZS("CommandZS", "ZS"),
		CommandZT("CommandZT", "ZT"),
		CommandZU("CommandZU", "ZU"),
		CommandZV("CommandZV", "ZV"),
		CommandZW("CommandZW", "ZW"),
		CommandZX("CommandZX", "ZX");
		/**
		 * Name feeds logging and error messages through getCmdName. Command is the request prefix
		 * and rCommand the expected reply prefix.
		 */
		private String Name;
		private byte[] Command;
		private byte[] rCommand;

		/**
		 * The given array is stored without copying and must hold at least two bytes; a null
		 * leaves both codes null.
		 */
		Commands(String name, byte[] cmd) {
			Name = name;
			if (cmd != null) {
				this.Command = cmd;
				this.rCommand = new byte[2];
				rCommand[0] = cmd[0];
				rCommand[1] = (byte) (cmd[1] + 1);
			} else {
				rCommand = null;
				Command = null;
			}
		}

		Commands(String name, String CmdText) {
			Name = name;
			if (CmdText != null) {
				// getBytes uses the platform default charset; the codes are ASCII letters and
				// digits, so each yields two bytes.
				this.Command = CmdText.getBytes();
				this.rCommand = new byte[2];
				rCommand[0] = Command[0];
				rCommand[1] = (byte) (Command[1] + 1);
			} else {
				rCommand = null;
				Command = null;
			}
		}

		/**
		 * The result starts with the command code and appends each parameter in order. Null
		 * entries are skipped, and a null array gives the code alone.
		 */
		public Bytes packageBuffer(byte[]... parameters) {
			int size = 0;
			if (parameters != null) {
				size = parameters.length;
			}

			Bytes bytes = new Bytes(getCmdCode());
			for (int i = 0; i < size; i++) {
				if (parameters[i] != null) {
					bytes.writeBytes(parameters[i]);
				}
			}
			return bytes;
		}

		/**
		 * A null format gives just the command code; otherwise Bytes.writeString appends the
		 * formatted text.
		 */
		public Bytes packageBuffer(String format, Object... args) {
			Bytes bytes = new Bytes(getCmdCode());
			if (format != null) {
				bytes.writeString(format, args);
			}
			return bytes;
		}

		public int checkResponse(byte[] response) throws TAException {
			// Four bytes is the minimum: two for the reply code and two for the status.
			if (response == null || response.length < 4) {
				throw new TAException("Response Data Error.");
			}
			int offset = 0;
			byte[] rCmdCode = new byte[2];
			System.arraycopy(response, offset, rCmdCode, 0, rCmdCode.length);
			offset += rCmdCode.length;
			// A reply for a different command is rejected before the status is read.
			if (!Arrays.equals(rCmdCode, getRCmdCode())) {
				throw new TAException("Response Command Error [" + new String(rCmdCode) + "].");
			}
			// The same two-byte buffer is reused for the status, which is parsed as decimal text.
			// "CS00" returns 0, and "CS17" returns 17, which ErrorCodes.getInstance maps to 0x11,
			// Unauthorised.
			System.arraycopy(response, offset, rCmdCode, 0, rCmdCode.length);
			offset += rCmdCode.length;
			int ret = Integer.parseInt(new String(rCmdCode));
			return ret;
		}

		@Override
		public byte[] getCmdCode() {
			return Command;
		}

		public byte[] getRCmdCode() {
			return rCommand;
		}

		public String getCmdName() {
			return Name;
		}
	}

	/**
	 * 发送指令给密码机
	 * 
	 * @param communicate
	 *            密码机连接
	 * @param command
	 *            指令
	 * @param cmdParamList
	 *            参数
	 */
	public static HsmCommonResponse sendCommand(Communication communicate, CommandsInf command,
			List<HsmCommonCmdParam> cmdParamList) throws TAException {
		// The returned response carries a code and result only on success; any nonzero status
		// throws instead.
		HsmCommonResponse commonResponse = new HsmCommonResponse();

		Bytes cmdByte = new Bytes(command.getCmdCode());
		StringBuffer logInfo = new StringBuffer();
		// Every parameter must pass selfCheck before its bytes are appended in list order, and its
		// toString goes into logInfo for the failure message. A null list throws
		// NullPointerException.
		for (HsmCommonCmdParam hsmCommonCmdParam : cmdParamList) {
			if (!hsmCommonCmdParam.selfCheck()) {
				Logger.appendError("Parameter format error <%s>", hsmCommonCmdParam.toString());
				throw new TAException("Parameter format error <%s>", hsmCommonCmdParam.toString());
			}
			cmdByte.writeBytes(hsmCommonCmdParam.getData());
			logInfo.append(hsmCommonCmdParam.toString() + "\n");
		}

		// If the buffer is null, the empty response is returned without calling buffSwap.
		if (null == cmdByte.getBytes()) {
			return commonResponse;
		}

		// checkResponse reads this reply from offset 0, so it must begin with the reply code.
		byte[] rsp = communicate.buffSwap(cmdByte.getBytes());

		// A CommandsInf that is not a Driver.Commands is only logged; the call still goes on to
		// that object's own checkResponse.
		if (!(command instanceof Driver.Commands)) {
			Logger.appendError(cn.torbenia.common.ErrorCodes.FRMERR_CHECK,
					"command<%s> instanceof <%s> invalid.",
					command.getCmdName(),
					command.getClass().getName());
		}

		int rc = command.checkResponse(rsp);
		commonResponse.setCode(rc);
		if (rc != 0) {
			// ErrorCodes.getInstance turns the status into a code, falling back to UnknownError
			// for values not in the table.
			Logger.appendError(ErrorCodes.getInstance(rc), "CMD<%s> Failed by format <%s>", command.getCmdName(),
					logInfo.toString());
			throw new TAException(ErrorCodes.getInstance(rc), "CMD<%s> Failed by format <%s>",
					command.getCmdName(),
					logInfo.toString());
		}

		Bytes bytes = new Bytes(rsp);
		// Skips the two-byte reply code and two-byte status. What ReadByteArray then reads is
		// defined by Bytes, and a null result is treated as an error.
		bytes.setOffset(4);
		byte[] result = bytes.ReadByteArray();
		if (null == result) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		commonResponse.setResult(result);

		return commonResponse;
	}

	/**
	 * 将两个byte数组合并为一个数组
	 * 
	 * @param srcData
	 *            原数据源数
	 * @param newData
	 *            新增数据
	 * @return 合并后的数组
	 */
	private static byte[] expandArray(byte[] srcData, byte[] newData) {
		// Null inputs count as empty: two nulls give a zero-length array, and {1, 2} with {3}
		// gives {1, 2, 3}.
		if (null == srcData && null == newData) {
			return new byte[0];
		}

		byte[] dest = new byte[(null == srcData ? 0 : srcData.length) + (null == newData ? 0 : newData.length)];

		int srcLength = null == srcData ? 0 : srcData.length;
		if (null != srcData) {
			System.arraycopy(srcData, 0, dest, 0, srcLength);
		}
		if (null != newData) {
			System.arraycopy(newData, 0, dest, srcLength, newData.length);
		}

		return dest;
	}

	public enum ErrorCodes implements ErrorCodesInf {
		Ok("没有错误", 0x00),
		VerifyOrOE("验证错误或密钥奇校验错误", 0x01),
		AlgKeyLength("算法的密钥长度不符合", 0x02),
		AlgType("无效的算法模式", 0x03),
		KeyTypeCode("无效的密钥类型代码", 0x04),
		KeyLengthFlag("无效的密钥长度标识", 0x05),
		KeyComponent("无效的密钥成份个数或非法的偏移量", 0x06),
		KcvComparsion("密钥校验值对比失败", 0x07),
		DataType("输入数据类型无效", 0x08),
		ExpKeyNum("导出的密钥个数无效", 0x09),
		SrckeyOddCheck("源密钥奇校验错误", 0x0a),
		KeyArea("用户存储区内容无效。复位、重启或覆盖", 0x0c),
		Lmk("LMK 错误", 0x0d),
		Pin_lmk("LMK组003-005 下加密的PIN无效", 0x0e),
		DataInvalid("无效的输入数据 (无效的格式，无效的字符，或输入的数据长度不够等)", 0x0f),
		OutputDevice("控制台或打印机没有准备好/没有连接", 0x10),
		Unauthorised("加密机没有在授权状态，或不允许输出明文PIN", 0x11),
		FormatNotInit("文档格式定义没有加载", 0x12),
		DieboldInvalid("指定的 Diebold 表无效", 0x13),
		PinInvalid("PIN数据块没有包含有效的值", 0x14),
		IndexInvalid("无效的索引值，或索引/数据长度数溢出", 0x15),
		PanInvalid("无效的帐号", 0x16),
		PinFormat("无效的PIN数据块格式代码", 0x17),
		PinLength("PIN 的长度不到4位或超过12位", 0x18),
		TransTable("十进制转换表不正确", 0x19),
		KeyFlag("密钥标识错", 0x1a),
		KeyLength("密钥长度错", 0x1b),
		KeyType("无效的密钥类型", 0x1c),
		FunctionInvalid("密码功能不允许", 0x1d),
		RefNo("无效的用户参考号", 0x1e),
		OutofPinSpace("PIN申请函批处理空间不足", 0x1f),
		TypeInput("输入类型无效，RSA算法标识、MAC报文块模式，ICV模式，交易模式等", 0x20),
		LmkSpaceError("LMK密钥交换存储区有故障", 0x21),
		MacMode("MAC算法模式无效", 0x22),
		MacValueMode("MAC取值方式无效", 0x23),
		DispLevel("密钥分散级数无效", 0x24),
		FactorType("会话密钥类型无效", 0x25),
		FactorMode("会话密钥算法类型错误", 0x26),
		PaddingMode("非法的数据padding类型", 0x27),
		DeviceCV("无效的固件校验值", 0x28),
		DeviceError("内在的硬件/软件错误。RAM损坏，无效的错误代码等", 0x29),
		OperationError("密码运算失败", 0x2a),
		DeDERError("DER解码失败", 0x2b),
		KeyNotExit("密钥不存在", 0x2d),
		KeyError("密钥错误", 0x31),
		MsgHeaderInvalid("无效的消息头", 0x33),
		AsymKeyInvalid("非对称密钥密钥用法（签名、加密）错误", 0x34),
		AsymKeyLength("非对称密钥长度非法(RSA 512-2048. ECC 256)", 0x35),
		DERTypeInvalid("DER编码类型非法", 0x36),
		OutofKeyIndex("密钥索引超限", 0x37),
		RsaKeyExponent("RSA密钥指数非法", 0x38),
		AsymDataInvalid("非对称密钥数据非法", 0x39),
		ECCcurveError("ECC密钥曲线标识错误", 0x3a),
		TransIDsNULL("交易密钥标识设置为NULL", 0x41),
		UnauthorisedCMD("命令码没有授权", 0x43),
		DisableCMD("命令码禁用", 0x44),
		DisablePINBLOCK("PINBLOCK禁用", 0x45),
		CipherDataInvalid("无效的密文数据，解密后去PADDING失败，或密钥头验证失败", 0x46),
		HashMode("摘要Hash模式不支持", 0x4a),
		SinggleKeyWrongUse("单长度的密钥用作双长度或三长度", 0x4b),
		PublicKeyLength("公钥长度错误", 0x4c),
		PlaintextError("明文数据块错误", 0x4d),
		KeyCipherLength("密文密钥长度错误", 0x4e),
		HashIDsError("哈希算法对象标识符错误", 0x4f),
		BufferLengthError("报文数据长度错误", 0x50),
		AuthHeadInvalid("无效的证书头", 0x51),
		KCVLength("无效的校验值长度", 0x52),
		KeyFormat("密钥格式错误", 0x53),
		KcvError("密钥校验值错误", 0x54),
		OAEPAlgInvalid("无效的OAEP掩码产生算法", 0x55),
		OAEPHashAlgInvalid("无效的OAEP掩码产生算法的摘要算法", 0x56),
		OAEPParamError("OAEP参数错", 0x57),
		DataCheckError("密码机接受的请求数据校验错误", 0x5a),
		LRCError("纵向冗余校验(LRC) 字符和通过输入数据计算的值不匹配", 0x5b),
		OperationValueError("命令/数据域中的计数值不正确或不在规定的范围内", 0x5c),
		PKeyFlagVerError("公钥标识验证失败", 0x5d),
		PKeyAbstractVerError("公钥摘要验证失败", 0x5e),
		KeyTagLength("密钥标签长度错误", 0x60),
		ParamInsideError("内部参数错(如会话密钥模式与源密钥类型冲突)", 0x61),
		BufferPackageError("报文封装错", 0x62),
		OperationInsideError("内部运算错误", 0x63),
		UnknownError("未知错误", 0x64);
		private int errorCode;
		private String describe;

		ErrorCodes(String describe, int errorCode) {
			this.describe = describe;
			this.errorCode = errorCode;
		}

		/**
		 * Matches on errorCode and returns UnknownError (0x64) for codes not listed, such as 0x0b
		 * or 0x2c.
		 */
		public static ErrorCodesInf getInstance(int errorcode) {
			for (ErrorCodes er : ErrorCodes.values()) {
				if (er.errorCode == errorcode) {
					return er;
				}
			}
			return ErrorCodes.UnknownError;
		}

		@Override
		public String toString() {
			// The code is printed in decimal, so DataInvalid shows as " Error [15] ," followed by
			// its description.
			return " Error [" + errorCode + "] ," + describe;
		}

		@Override
		public int getCode() {
			return errorCode;
		}

		@Override
		public String getDescribe() {
			return describe;
		}
	}

}
