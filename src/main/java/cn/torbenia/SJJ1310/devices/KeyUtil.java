/*
 * Holds lookup tables for key algorithm flags and key type codes, and turns key references into
 * the strings passed on to the device layer. getKey accepts either a cipher string, which is
 * checked by isKeyCipher and returned unchanged, or an Integer index, which paddingLeft pads to
 * four digits before a prefix is added. getKeyType turns a key type given as a code or as a
 * KeyType name into a three-character code. Lookups in both enums scan values() in declaration
 * order, so the first matching constant wins.
 */
package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Validator;

public class KeyUtil {
	
	public enum keyAlg{
		
		Z('Z',8), X('X',16), U('U',16), Y('Y',24), T('T',24),
		P('P',16), R('R',16), L('L',16), M('M',24), N('N',32);      
		
		private char algFlag;
	    private int keyLength;

	    keyAlg(char algFlag,int keyLength){
	        this.algFlag = algFlag;
	        this.keyLength = keyLength;
	        
	    }

	    /**
	     * Scans the constants for a matching flag, so 'X' gives 16 and 'N' gives 32; a flag with
	     * no constant, including a lowercase letter, gives -1 rather than an exception.
	     */
	    public static int getKeyLength(char algFlag){
	    	
	        for(keyAlg a:keyAlg.values()){
	            if(a.algFlag==algFlag){
	                return a.keyLength;
	            }
	        }
	        return -1;
	    }

	}
	/**
	 * Each key type appears twice, once under its mnemonic and once under its three-digit code as
	 * name, and several mnemonics share one value, so value lookups are not one-to-one:
	 * getObject(0x002) returns PVK, the first declared, never TPK, TMK or PVK_TPK_TMK.
	 */
	public enum KeyType
	{
	    ZMK("ZMK",0x000),
	    KEK("KEK",0x000),
	    ZPK("ZPK",0x001),
	    PVK("PVK",0x002),
	    TPK("TPK",0x002),
	    TMK("TMK",0x002),
	    TAK("TAK",0x003),
	    BDK("BDK",0x009),
	    MK_AC("MK_AC",0x109),
	    MDK("MDK",0x109),
	    /**
	     * The name holds a hyphen where the constant uses an underscore, so name lookups accept
	     * "MK-SMI" in any case but reject "MK_SMI"; the same holds for MK_SMC, MK_DAK and MK_DN.
	     */
	    MK_SMI("MK-SMI",0x209),
	    MK_SMC("MK-SMC",0x309),
	    CVK("CVK",0x402),
	    MK_DAK("MK-DAK",0x409),
	    MK_DN("MK-DN",0x509),
	    ZEK("ZEK",0x00A),
	    HMAC("HMAC",0x10C),
	    DEK("DEK",0x00A),
	    KMC("KMC",0x011),
	    ZAK("ZAK",0x008),
	    TEK("TEK",0x00B),
	    EDK("EDK",0x007),
	    
	    ZMK_KEK("000",0x000),
	    ZPK1("001",0x001),
		PVK_TPK_TMK("002",0x002),
		TAK1("003",0x003),
		BDK1("009",0x009),
		MK_AC1_MDK1("109",0x109),
		MK_SMI1("209",0x209),
		MK_SMC1("309",0x309),
		CVK1("402",0x402),
		MK_DAK1("409",0x409),
		MK_DN1("509",0x509),
		ZEK_DEK("00A",0x00A),
		HMAC1("10C",0x10C),
		KMC1("011",0x011),
		ZAK1("008",0x008),
		TEK1("00B",0x00B),
		EDK1("007",0x007);
		
		
		private KeyType(String name,int value){
			this.name = name;
			this.value = value;
		}
		private String name;
		private int value;
		 
		public String getName() {
			return name;
		}
	 
		public int getValue() {
			return value;
		}
	 
		public static boolean hasValue(int i){
			for(KeyType nt:KeyType.values()){
				if(nt.value == i){
					return true;
				}
			}
			return false;
		}
		public static boolean hasValue(String s){
			
			if(s==null) return false;
			for(KeyType nt:KeyType.values()){
				// Both sides are upper-cased, so matching ignores case, and it compares the name
				// field rather than the constant identifier.
				if(nt.name.toUpperCase().equals(s.toUpperCase())){
					return true;
				}
			}
			return false;
		}
		/**
		 * 通过密钥类别编号取得密钥类别名称
		 * @param i 密钥类别编号
		 * @return
		 */
		public static String getName(int i) throws TAException
		{
			for(KeyType nt:KeyType.values()){
				if(nt.value == i){
					return nt.name;
				}
			}
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Invalid KeyType <%03X>.", i);
		}
		public static int getValue(String s) throws TAException
		{
			// A null name is reported with its own error code, separate from an unknown name.
			if(s==null) throw new TAException(ErrorCodes.FRMERR_MEM_NULL,"KeyType name is null.");
			for(KeyType nt:KeyType.values()){
				if(nt.name.toUpperCase().equals(s.toUpperCase())){
					return nt.value;
				}
			}
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Invalid KeyType <%s>.", s);
		}
		public static KeyType getObject(int i) throws TAException {
			for(KeyType nt:KeyType.values()){
				if(nt.value == i){
					return nt;
				}
			}
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Invalid KeyType <%03X>.", i);
		}
		public static KeyType getObject(String s) throws TAException {
			if(s == null) throw new TAException(ErrorCodes.FRMERR_MEM_NULL,"KeyType name is null.");
			for(KeyType nt:KeyType.values()){
				if(nt.name.toUpperCase().equals(s.toUpperCase())){
					return nt;
				}
			}
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Invalid KeyType <%s>.", s);
		}

	}
	/**
	 * 获取密钥字符串，底层接口支持索引或密文
	 * @param key 密钥索引或密文
	 * @return 密钥字符串。整数索引返回大写字母“K”加四位数字；字符串密文校验格式后原样返回。
	 * @throws TAException 
	 */
	public static final String getKey(Object key) throws TAException {

		/**密文或密文的算法标识**/
		if (key instanceof String) {

			if (((String) key == null) || ((String) key == "")) {
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"null Valud of Key.");
			}
			String key1 = (String) key;

			// The string is accepted only if it matches isKeyCipher, and it is returned exactly as
			// given, with no case change or padding.
			if (!KeyUtil.isKeyCipher(key1.toString())) {
				/** 密钥密文必须为十六进制数 **/
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Formate of KeyCipher Invalid.");
			} else {
				return key1;

			}

		}
		/**密钥索引**/
		if (key instanceof Integer) {
			// Every exception in this block, including the TAException for a non-numeric index, is
			// caught below and replaced by one "Value of Key Invalid." error, so callers never see
			// the inner message.
			try {
				if (!Validator.isNumStr(key.toString())) {
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of KeyIndex Invalid.");

				}
				String deskey;
				// Index 7 becomes "0007" and the result "K0007"; paddingLeft decides what happens
				// to indexes longer than four digits.
				deskey = KeyUtil.paddingLeft(key.toString(), "0", 4);
				
				return "K"+deskey;

			} catch (Exception e) {
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of Key Invalid.");
			}
		}
		// Only a key that is neither an Integer nor a String gets this far, null included, and it
		// ends in the exception below.
		if ((key instanceof Integer) || (key instanceof String)) {
			return "";

		} else {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid of Key.");
		}
	}
    /**
	 * 获取密钥字符串，底层接口支持索引或密文
	 * @param key 密钥索引或密文
	 * @param prefix 密钥索引前缀
	 * @return 密钥字符串。整数索引返回前缀加四位数字；字符串密文校验格式后原样返回。
	 * @throws TAException 
	 */
	public static final String getKey(Object key, String prefix)
			throws Exception {

		/**密文或密文的算法标识**/
		if (key instanceof String) {

			if (((String) key == null) || ((String) key == "")) {
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"null Valud of Key.");
			}
			String key1 = (String) key;

			if (!KeyUtil.isKeyCipher(key1.toString())) {
				/** 密钥密文必须为十六进制数 **/
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Formate of KeyCipher Invalid.");
			} else {
				return key1;

			}

		}
		/**密钥索引**/
		if (key instanceof Integer) {
			try {
				if (!Validator.isNumStr(key.toString())) {
					throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
							"Value of KeyIndex Invalid.");

				}
				String deskey;
				deskey = KeyUtil.paddingLeft(key.toString(), "0", 4);
				
				// Works like the one-argument form but uses the caller's prefix, so prefix "K"
				// gives the same result; a null prefix is joined as the text "null".
				return prefix + deskey;

			} catch (Exception e) {
				throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,
						"Value of Key Invalid.");
			}
		}
		if ((key instanceof Integer) || (key instanceof String)) {
			return "";

		} else {
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Invalid of Key.");
		}
	}


  
    /**
     * Prepends padchar until the length reaches expectedLen, and a null or empty padchar falls
     * back to "0"; paddingLeft("12","0",4) gives "0012".
     */
    public static String paddingLeft(String des, String padchar, int expectedLen){
        StringBuilder sb = new StringBuilder(des);
        if(padchar == null||padchar == "") {
        	padchar = "0";
        }
        int len = expectedLen-des.length();
        // When the shortfall is negative or not a whole number of pads, the loop is skipped and
        // one pad is prepended once: paddingLeft("12345","0",4) gives "012345" and
        // paddingLeft("1","ab",4) gives "ab1".
        if(len%padchar.length()!=0 || len/padchar.length()<0) {
        	return padchar + des;
        }
        while(sb.length() < expectedLen) {
            sb.insert(0,padchar);
        }
        return sb.toString();
    }
  
    /**
     * Mirrors paddingLeft but appends instead, with the same fallback and the same single-pad
     * result when the shortfall cannot be filled exactly.
     */
    public static String paddingRight(String des, String padchar, int expectedLen){
        StringBuilder sb = new StringBuilder(des);
        if(padchar == null||padchar == "") {
        	padchar = "0";
        }
        int len = expectedLen-des.length();
        if(len%padchar.length()!=0 || len/padchar.length()<0) {
        	return des + padchar;
        }
        while(sb.length() < expectedLen) {
            sb.append(padchar);
        }
        return sb.toString();
    }
    
    /**
     * 密钥密文格式验证：可选的一位算法标志加16到64位十六进制字符
     * */
    public static final boolean isKeyCipher(String str){
    	// The optional leading \w can itself be a hex digit, so a plain hex string of 16 to 65
    	// characters matches, while 66 hex digits do not. A null argument throws
    	// NullPointerException from matches.
    	return str.matches("^\\w{0,1}[0-9a-fA-F]{16,64}$");
    }
    
    public static String getKeyType(String keyType)throws TAException {
		
		if(Validator.isNullOrEmpty(keyType)){
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"KeyType Cannot be null");
		}
		// Input that Validator accepts as hex or decimal is treated as a code and is only
		// left-padded to three characters, with its case kept.
		if(Validator.isHexStr(keyType) || Validator.isNumStr(keyType)){
			return KeyUtil.paddingLeft(keyType, "0", 3);	
		}else if(KeyType.hasValue(keyType)){
			// Names map through their value and Integer.toHexString, which writes lowercase, so
			// "ZEK" gives 10, then "a", then "00a".
			return KeyUtil.paddingLeft(Integer.toHexString(KeyType.getValue(keyType))+"", "0", 3);
		}		
		throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Invalid KeyType.");
	}
}
