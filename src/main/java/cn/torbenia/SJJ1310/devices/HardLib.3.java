package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

public class HardLib extends BaseHardLib{

	public byte[] rsaDecryptData(Object rsaKey,int padFlag,byte[] data)throws TAException
	{
		if (padFlag != 0 && padFlag != 1) {
			Logger.appendError("Value of parameter padFlag Invalid, '0' or '1'.");
			throw new TAException("Type of parameter rsaKey Invalid, '0' or '1'.");
		}
		
		if (data == null) {
			Logger.appendError("Value of parameter data Invalid, cannot be null.");
			throw new TAException("Value of parameter data Invalid, cannot be null.");
		}
		
		// Header is "01", padFlag in two digits and the data length in four decimal digits, e.g.
		// padFlag 1 with 256 bytes gives "01010256". A length above 9999 prints five digits.
		Bytes bytes = Driver.Commands.Command3B.packageBuffer(String.format("01%02d%04d", padFlag,data.length).getBytes(),data);

		byte[] msg = null;
		if (rsaKey instanceof Integer) {
			if ((Integer)rsaKey > 64 || (Integer)rsaKey < 1) {
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
			}
			// A stored key is named by its index in four digits, e.g. 7 gives ";K0007". The range
			// check above keeps it to 1..64.
			bytes.writeString(String.format(";K%04d", (Integer)rsaKey));
			msg = bytes.getBytes();
		}
		else if (rsaKey instanceof byte[]) {
			// A key passed as bytes is sent under the index marker 9999, followed by its length in
			// four digits and then the key itself. For example, a 600-byte key gives ";K99990600".
			bytes.appendBuffer(String.format(";K9999%04d",((byte[])rsaKey).length).getBytes(),(byte[]) rsaKey);
			msg = bytes.getBytes();
		}
		else {
			Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = Driver.Commands.Command3B.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		bytes = new Bytes(rsp);
		// Fields of the response start at offset 4.
		bytes.setOffset(4);
		
		// The result is prefixed by a four-character length. A result whose size differs from it
		// is rejected instead of being returned short or padded.
		int length = bytes.ReadInteger(4);
		byte[] ret = bytes.ReadByteArray();
		
		if (ret.length != length) {
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}
	
	public byte[] rsaDecryptData_3B(int MgfHashAlg,byte[]OAEPdata,Object rsaKey,byte[] inData)throws TAException
	{
		byte[] msg=null;
		
		// Only these MGF hash codes build a request. Any other value falls to the default branch
		// and throws.
		switch (MgfHashAlg) {
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
		case 8:
			// OAEPdata is sent with a two-digit length, so more than 99 bytes cannot be encoded.
			if(OAEPdata.length>99)
			{
				Logger.appendError("Value of parameter OAEPdata <%d> Invalid ",OAEPdata.length);
				throw new TAException("Type of parameter OAEPdata <%d> Invalid ",OAEPdata.length);
			}
			if(inData == null || inData.length == 0){
				Logger.appendError("Value of parameter inData Invalid, cannot be null.");
				throw new TAException("Value of parameter inData Invalid, cannot be null.");
			}
			// Header "010201" is followed by MgfHashAlg and the OAEPdata length, each in two
			// digits. For example, code 2 with 20 bytes gives "0102010220".
			Bytes bytes = Driver.Commands.Command3B.packageBuffer(String.format("010201%02d%02d",MgfHashAlg,OAEPdata.length).getBytes(),OAEPdata);
			bytes.writeString(";");
			bytes.writeString("%04d",inData.length);
			bytes.writeBytes(inData);
			
			if (rsaKey instanceof Integer) {
				if ((Integer)rsaKey > 64 || (Integer)rsaKey < 1) {
					Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '64'");
					throw new TAException("Value of parameter rsaKey Invalid, between '1' and '64'");
				}
				bytes.writeString(String.format(";K%04d", (Integer)rsaKey));
				msg = bytes.getBytes();
			}
			else if (rsaKey instanceof byte[]) {
				bytes.appendBuffer(String.format(";K9999%04d",((byte[])rsaKey).length).getBytes(),(byte[]) rsaKey);
				msg = bytes.getBytes();
			}
			else {
				Logger.appendError("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
				throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
			}
			
			byte[] rsp = comm.buffSwap(msg);
			
			int rc = Driver.Commands.Command3B.checkResponse(rsp);
			if (rc != 0) {
				Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
				throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
			}
			
			bytes = new Bytes(rsp);
			bytes.setOffset(4);
			
			int length = bytes.ReadInteger(4);
			byte[] ret = bytes.ReadByteArray();
			
			if (ret.length != length) {
				Logger.appendError("Response Buffer abnormal.");
				throw new TAException("Response Buffer abnormal.");
			}
			return ret;
		default:
			Logger.appendError("Value of parameter MgfHashAlg <%d> Invalid",MgfHashAlg);
			throw new TAException("Value of parameter MgfHashAlg <%d> Invalid",MgfHashAlg);
		}	
	}
	
	/**
	 * @return byte[] dataExport,String srcKeyCV
	 */
	public Object[] rsaExportSymmKey(Object rsaPublicKey,byte[]publickeyAuthData,byte[] publickeyMac,int paddingMode,int tarKeyType,Object tarKey, String tarKeyDeriveFactor)throws TAException
	{
		// Only padding mode 1 is accepted, and it is sent as "01".
		if(paddingMode != 1){
			Logger.appendError("Value of parameter paddingMode <%02d> Invalid.",paddingMode);
			throw new TAException("Value of parameter paddingMode <%02d> Invalid.",paddingMode);
		}
		// Only KEK, DEK and MDK keys can be exported this way.
		if(tarKeyType != Driver.KeyType.KEK.getValue() && tarKeyType != Driver.KeyType.DEK.getValue() && tarKeyType != Driver.KeyType.MDK.getValue()){
			Logger.appendError("Value of parameter tarKeyType <%03X> Invalid.",tarKeyType);
			throw new TAException("Value of parameter tarKeyType <%03X> Invalid.",tarKeyType);
		}

		String keyStr = null;
		if(tarKey instanceof Integer){
			keyStr = String.format("K%04d", (Integer)tarKey);
		}
		else if(tarKey instanceof String){
			keyStr = (String) tarKey;
		}
		else{
			Logger.appendError("Type of parameter tarKey Invalid.");
			throw new TAException("Type of parameter tarKey Invalid.");
		}
		// A null derive factor is treated as none, so the count field below becomes "00".
		tarKeyDeriveFactor = tarKeyDeriveFactor == null ? "" : tarKeyDeriveFactor;
		if(tarKeyDeriveFactor.length()%32 != 0){
			Logger.appendError("Value(length) of parameter tarKeyDeriveFactor Invalid.");
		}
		// The factor count is its length divided by 32, in two hex digits. For example, 64
		// characters give "02".
		Bytes bytes = Driver.Commands.CommandTV.packageBuffer("%02d%03X%s%02X%s",paddingMode,tarKeyType,keyStr,(tarKeyDeriveFactor.length() / 32),tarKeyDeriveFactor);

		if (rsaPublicKey instanceof Integer) {
			bytes.writeString("K%04d",(Integer)rsaPublicKey);
		}
		else if (rsaPublicKey instanceof byte[]) {
			bytes.writeString("K9999");
			// Order matters: the key bytes come first, then the auth data, then ";", then the MAC.
			bytes.appendBuffer((byte[])rsaPublicKey,publickeyAuthData,";".getBytes(),publickeyMac);
		}
		else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = Driver.Commands.CommandTV.checkResponse(rsp);
		if(rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}
		
		Object[] ret = new Object[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);

		// The exported data is preceded by its length. Whatever follows it must be exactly a
		// 16-character check value.
		int length = bytes.ReadInteger(4,16);
		ret[0] = bytes.ReadByteArray(length);
		if(ret[0] == null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();
		if(ret[1] == null || ((String) ret[1]).length() != 16){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}
	
	public String[] rsaImportSymmKey(Object rsaPrivateKey, int paddingMode, int tarKeyType, char tarKeyAlg,
						 int tarKeyIndex, String tarKeyTag, String tarKeyCV, byte[] tarKeyCipher) throws TAException{
		if(paddingMode != 1){
			Logger.appendError("Value of parameter paddingMode <%02d> Invalid.",paddingMode);
			throw new TAException("Value of parameter paddingMode <%02d> Invalid.",paddingMode);
		}
		// Only KEK, DEK and MDK keys can be imported.
		if(tarKeyType != Driver.KeyType.KEK.getValue() && tarKeyType != Driver.KeyType.DEK.getValue() && tarKeyType != Driver.KeyType.MDK.getValue()){
			Logger.appendError("Value of parameter tarKeyType <%03X> Invalid.",tarKeyType);
			throw new TAException("Value of parameter tarKeyType <%03X> Invalid.",tarKeyType);
		}
		if(tarKeyTag == null){
			tarKeyTag = "";
		}

		if(tarKeyCV == null){
			tarKeyCV = "";
		}
		else if(tarKeyCV.length() > 16){
			Logger.appendError("Length of parameter tarKeyCV <%d> Invalid.",tarKeyCV.length());
			throw new TAException("Length of parameter tarKeyCV <%d> Invalid.",tarKeyCV.length());
		}

		if(tarKeyCipher == null){
			Logger.appendError("Value of parameter tarKeyCipher <null> Invalid.");
			throw new TAException("Value of parameter tarKeyCipher <null> Invalid.");
		}
		Bytes bytes = Driver.Commands.CommandTW.packageBuffer("%02d%03X%c",paddingMode,tarKeyType,tarKeyAlg);
		// An index outside 1..2048 leaves out the storage fields entirely. The key is then only
		// returned and not stored. The tag goes in with a two-digit length.
		if(tarKeyIndex >= 1 && tarKeyIndex <= 2048) {
			bytes.writeString("K%04d%02d%s", tarKeyIndex, tarKeyTag.length(), tarKeyTag);
		}

		// The check value is always sent as exactly 16 characters, padded with '0'. For example,
		// "ABCD" becomes "ABCD000000000000".
		tarKeyCV = (tarKeyCV + "00000000000000000000000000000000").substring(0,16);
		// The cipher length is written in four hex digits, e.g. 256 bytes gives "0100".
		bytes.writeString("%s%04X",tarKeyCV,tarKeyCipher.length);
		bytes.writeBytes(tarKeyCipher);

		if (rsaPrivateKey instanceof Integer) {
			bytes.writeString("K%04d",(Integer)rsaPrivateKey);
		}
		else if (rsaPrivateKey instanceof byte[]) {
			bytes.writeString("K9999%04d", ((byte[])rsaPrivateKey).length);
			bytes.writeBytes((byte[])rsaPrivateKey);
		}
		else {
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'byte[]'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'byte[]'.");
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);

		int rc = Driver.Commands.CommandTW.checkResponse(rsp);
		if(rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The last 16 characters of the response are the check value. Everything before them is
		// the key cipher.
		ret[0] = bytes.ReadString(bytes.remainLength() - 16);
		if(ret[0] == null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		
		ret[1] = bytes.ReadString();
		if(ret[1] == null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}

		return ret;
	}
	
	public String[] genWorkKey_A0(int genType,int keyType,char lmkKeyFlag, char storFlag,int keyIndex, String keyLable) throws TAException{
		if(genType != 0 && genType != 1){
			Logger.appendError("Value of parameter genType <%d> Invalid.",genType);
			throw new TAException("Value of parameter genType <%d> Invalid.",genType);
		}

		if(!Driver.KeyType.hasValue(keyType)){
			Logger.appendError("Value of parameter keyType <%#X> Invalid.",keyType);
			throw new TAException("Value of parameter keyType <%#X> Invalid.",keyType);
		}

		// Index and label are only checked when the key is to be stored ('K'). Otherwise they are
		// not sent.
		if(storFlag ==  'K'){
			if(Integer.valueOf(keyIndex) > 2048 || Integer.valueOf(keyIndex) < 1){
				Logger.appendError("Value of parameter keyIndex <%d> Invalid.",keyIndex);
				throw new TAException("Value of parameter keyIndex<%d> Invalid.",keyIndex);
			}

			if(keyLable == null){
				keyLable = "";
			}

			// A label longer than 16 characters is rejected here. The A0_GenWorkKey methods cut it
			// to 16 instead.
			if(keyLable.length() > 16){
				Logger.appendError("Value of parameter keyLable <%s> Invalid.",keyLable);
				throw new TAException("Value of parameter keyLable <%s> Invalid.",keyLable);
			}
		}

		Bytes bytes = null;

		if(storFlag == 'K'){
			// Layout: a one-digit generation type, the key type in three hex digits, the LMK flag,
			// the storage flag, a four-digit index and a two-digit label length, then the label.
			// For example, index 5 with label "AB" gives "0005" "02" "AB".
			bytes = Driver.Commands.CommandA0.packageBuffer("%1d%03X%c%c%04d%02d%s",0,keyType,lmkKeyFlag,storFlag,keyIndex,keyLable.length(),keyLable);
		}
		else{
			bytes = Driver.Commands.CommandA0.packageBuffer("%1d%03X%c",0,keyType,lmkKeyFlag);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandA0.checkResponse(rsp);
		if( rc != 0){
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc), "Failed.");
		}

		String[] ret = new String[2];
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The response ends in a 16-character check value, and the cipher is everything before it.
		ret[0] = bytes.ReadString(bytes.remainLength() - 16);
		if(ret[0] == null){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		ret[1] = bytes.ReadString();
		if(ret[1] == null || ret[1].length() != 16){
			Logger.appendError("Response Buffer abnormal.");
			throw new TAException("Response Buffer abnormal.");
		}
		return ret;
	}
	public String[] A0_GenWorkKey(int keyType,char keyFlag,int keyIndex,String keyLable) throws TAException{
		if (!Driver.KeyType.hasValue(keyType)) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter keyType <%#X> Invalid.",keyType);
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter keyType <%#X> Invalid.",keyType);
		}
		Bytes bytes = null;
		// Inside this range the key is also stored with a label of at most 16 characters. Longer
		// labels are truncated rather than rejected.
		if(keyIndex > 0 && keyIndex < 2048){
			if(keyLable == null){
				keyLable = "";
			}
			if(keyLable.length() > 16){
				keyLable = keyLable.substring(0, 16);
			}
			// The leading "0" selects generation under the LMK only.
			bytes = Driver.Commands.CommandA0.packageBuffer("0%03X%cK%04d%02d%s",keyType,keyFlag,keyIndex,keyLable.length(),keyLable);
		}
		else{
			bytes = Driver.Commands.CommandA0.packageBuffer("0%03X%c",keyType,keyFlag);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		
		int rc = Driver.Commands.CommandA0.checkResponse(rsp);
		if(rc != 0)
		{
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		
		String[] ret=new String[2];
		bytes= new Bytes(rsp);
		bytes.setOffset(4);
		ret[0] = bytes.ReadString(bytes.remainLength() - 16);
		if(ret[0] == null){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
			throw new TAException(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
		}
		
		ret[1] = bytes.ReadString();
		if(ret[1] == null){
			Logger.appendError(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
			throw new TAException(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
		}
		
		return ret;
	}
    //Generate key cipher under Lmk and Zmk
    public String[] A0_GenWorkKey(int keyType, Object zmk,char keyFlag, int keyIndex, String keyLable) throws TAException{
        // Leading "1" selects generation under both LMK and the given ZMK. keyFlag is written
        // twice, once after the key type and once after the ZMK.
        if(!Driver.KeyType.hasValue(keyType)){
            Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE,"Value of parameter keyType <%#X> Invalid.", keyType);
            throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "Value of parameter keyType <%#X> Invalid.", keyType);
        }

        Bytes bytes = null;
        if(keyIndex > 0 && keyIndex < 2048){
            if(keyLable == null){
                keyLable = "";
            }
            if(keyLable.length() > 16){
                keyLable = keyLable.substring(0, 16);
            }

            bytes = Driver.Commands.CommandA0.packageBuffer("1%03X%c%s%cK%04d%02d%s",keyType,keyFlag,KeyUtil.getKey(zmk),keyFlag,keyIndex,keyLable.length(),keyLable);
        }
        else{
            bytes = Driver.Commands.CommandA0.packageBuffer("1%03X%c%s%c",keyType,keyFlag,KeyUtil.getKey(zmk),keyFlag);
        }

        byte[] msg = bytes.getBytes();
        byte[] rsp = comm.buffSwap(msg);
        int rc =Driver.Commands.CommandA0.checkResponse(rsp);
        if(rc != 0){
            Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
            throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
        }

        String[] ret = new String[3];
        bytes = new Bytes(rsp);
        bytes.setOffset(4);
        // The response holds two ciphers of equal length followed by a 16-character check value.
        // For example, 48 remaining characters split into 16 + 16 + 16.
        ret[0] = bytes.ReadString((bytes.remainLength() - 16) / 2);
        if(ret[0] == null){
            Logger.appendError(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
            throw new TAException(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
        }
        ret[1] = bytes.ReadString(bytes.remainLength() - 16);  //keyCipher
        if(ret[0] == null){
            Logger.appendError(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
            throw new TAException(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
        }
        ret[2] = bytes.ReadString();  //keyCV
        // The check value must be exactly 16 characters. Anything else means the response was cut
        // or misread.
        if(ret[2] == null || ret[2].length() != 16){
            Logger.appendError(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
            throw new TAException(ErrorCodes.FRMERR_SOCKET,"Response Buffer abnormal.");
        }

        return ret;
    }

}
