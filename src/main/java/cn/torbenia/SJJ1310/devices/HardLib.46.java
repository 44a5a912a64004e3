package cn.torbenia.SJJ1310.devices;

import cn.torbenia.common.hsm.BaseHardLib;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.kits.structures.Bytes;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

/**
 * Each public method packs one device command, exchanges it through the comm channel from
 * BaseHardLib, and rejects non-zero response codes. It then reads the response fields in the exact
 * order they appear. Optional request fields are written only under their flag, so the write order
 * must match the command layout.
 */
public class HardLib extends BaseHardLib{

	/**
	 * 
	 * @param checkItem INT，检测项目：0:不检测，1:检测 
	 * @param counts INT，数据长度：00-99
	 * @return String，符合顺序规则的字符串： num1|num2, 其中num1表示测试时间，num2表示错误数量 
	 * 	
		标签：<name>TB_SelfCheck</name>
		<cmd>6B21006D00</cmd>
		<eng>
			<desc>Self-test</desc>
		</eng>
		<chs>
			<desc>自检</desc>
		</chs>
		<format>
			<parents>
				<name>checkItem</name>
				<eng>
					<length>
						<min>00</min>
						<max>00</max>
					</length>
					<desc>Check item: 
0:don't check
1:check</desc>
				</eng>
				<chs>
					<length>
						<min>00</min>
						<max>00</max>
					</length>
					<desc>检测项目: 0:不检测，1:检测</desc>
				</chs>
			</parents>
			<parents>
				<name>counts</name>
				<eng>
					<length>
						<min>00</min>
						<max>00</max>
					</length>
					<desc>Data length</desc>
				</eng>
				<chs>
					<length>
						<min>00</min>
						<max>00</max>
					</length>
					<desc>数据长度</desc>
				</chs>
			</parents>
		</format>
		<recv_format>
			<parents>
				<name>num1</name>
				<eng>
					<length>
						<min>00</min>
						<max>00</max>
					</length>
					<desc>Test time</desc>
				</eng>
				<chs>
					<length>
						<min>00</min>
						<max>00</max>
					</length>
					<desc>测试时间</desc>
				</chs>
			</parents>
			<parents>
				<name>num2</name>
				<eng>
					<length>
						<min>00</min>
						<max>00</max>
					</length>
					<desc>Number of errors</desc>
				</eng>
				<chs>
					<length>
						<min>00</min>
						<max>00</max>
					</length>
					<desc>错误数量</desc>
				</chs>
			</parents>
		</recv_format>
	 * @throws TAException
	 */
	public String TB_SelfCheck(int checkItem,int counts) throws TAException{
		Bytes bytes = null;
		// %02d is a minimum width, not a limit. Values above 99 widen their field to three digits
		// and shift the fields after them. checkItem 1 with counts 5 writes "0105".
		bytes = Driver.Commands.CommandTB.packageBuffer("%02d%02d",checkItem,counts);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTB.checkResponse(rsp);
		// Every non-zero device code is logged and then thrown as TAException with the matching
		// ErrorCodes entry. This means no partial result is ever parsed.
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		// The parsed fields begin at byte 4 of the response.
		bytes.setOffset(4);
		// The 32-bit run time is formatted in decimal and the error count is kept as raw text.
		// 1200 with "00" returns "1200|00".
		int timelast = bytes.Read32Bits();
		// The error count stays a 2-character string, so leading zeros survive into the result.
		String errorCount = bytes.ReadString(2);
		return String.format("%d|%s", timelast,errorCount);
	}

	/**
	 * 
	 * 
		标签：<name>TC_SelfCheckFinal</name>
		<cmd>6B21006D01</cmd>
		<eng>
			<desc>Self-test completed</desc>
		</eng>
		<chs>
			<desc>自检完成</desc>
		</chs>
		<format>
		</format>
		<recv_format>
		</recv_format>
	 * @throws TAException 
	 */
	public void TC_SelfCheckFinal() throws TAException{
		Bytes bytes = null;
		// The command has no parameters. Only the response code matters, and no response body is
		// read.
		bytes = Driver.Commands.CommandTC.packageBuffer();
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTC.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
	}

	/**
	 * 
	 * @param pubAlgType INT，秘钥类型1：RSA,7:SM2
	 * @param priKey Object，传入INT类型时秘钥索引:1~64, 传入string时为传输密钥16进制字符串
	 * @param padd INT，RSA密钥填充模式:1：PKCS1_v1.5 2：PKCS1_OAEP,SM2时不用传
	 * @param encAlgMode INT， 选择加解密算法：0：sm1-ECB 1：sm1-CBC 2：siv 3：des
	 * @param srcKeyType INT 秘钥类型：1：SM1 福卡 2：DES
	 * @param srcKey Object 秘钥，传入int类型时密钥索引 1~2048，传入String类型时密钥原文
	 * @param deriveFactor String 分散因子 0~8组hex
	 * @param sessionKeyFlag INT 会话密钥标志位，0：不写 1：使用CPU卡的会话密钥 2：使用传入的sessionFactor和CPU的masterFactor生成的CPU卡会话密钥 5：传原文
	 * @param sessionKeyFactor String 会话密钥因子 0:不写sessionKeyFactor 1或2或5：NE+sessionFactor（8组hex）  
	 * @param paddingFlag INT 填充标志,加密数据是否填充 0：不填充，1：填充 当选SM2时不读取该参数。
	 * @param iv String 偏移量  0：不写IV 1或2：N0~N10+IV 3：N0~N10+IV+IV
	 * @param data byte[] 加密数据  当0<paddingFlag<2时，该参数最大值为512字节。当paddingFlag=2：该参数最大值为522字节
	 * @return byte[] 加密的数据
	 * 
	 * 
		标签：<name>S8_TransferEnc</name>
		<cmd>6B21006100</cmd>
		<eng>
			<desc>SM1 Key Encryption/Decryption</desc>
		</eng>
		<chs>
			<desc>SM1密钥加解密</desc>
		</chs>
		<format>
			<parents>
				<name>pubAlgType</name>
				<eng>
					<length>00</length>
					<desc>Public key algorithm:1、RSA
7、SM2</desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>公钥算法标志 1、rsa加密
7、SM2加密</desc>
				</chs>
			</parents>
			<parents>
				<name>priKeyIndex</name>
				<eng>
					<length>00</length>
					<desc>RSA Private Key Index</desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>私钥索引</desc>
				</chs>
			</parents>
			<parents>
				<name>padd</name>
				<eng>
					<length>00</length>
					<desc>Fill mode: 1:PKCS1_v1.5  2:PKCS1_OAEP
*This field is only for RSA 
*When the public key algorithm is SM2, this field is not required</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>00</mask>
				</child>
				<chs>
					<length>00</length>
					<desc>填充模式: 1:PKCS1_v1.5  2:PKCS1_OAEP
*此字段仅对RSA有效
*当公钥算法标志为SM2时，不需要该字段</desc>
				</chs>
			</parents>
			<parents>
				<name>encAlgMode</name>
				<eng>
					<length>00</length>
					<desc>Encryption algorithm: 0:sm1-ECB  1:sm1-CBC  2: siv  3: des</desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>加密算法标志 0：sm1-ECB，1：sm1-CBC，2：siv，3：des</desc>
				</chs>
			</parents>
			<parents>
				<name>srcKeyType</name>
				<eng>
					<length>000</length>
					<desc>Transport key type
01：SM1 key(unfloored key) 
other values are reserved</desc>
				</eng>
				<chs>
					<length>000</length>
					<desc>传输密钥类型 
01：SM1密钥(福卡密钥)
其他值保留</desc>
				</chs>
			</parents>
			<parents>
				<name>rsaKey</name>
				<eng>
					<length>0000</length>
					<desc>Encryption key index: 0001~0200</desc>
				</eng>
				<chs>
					<length>0000</length>
					<desc>加密密钥索引:0001~0200</desc>
				</chs>
			</parents>
			<parents>
				<name>deriveFactorLength</name>
				<eng>
					<length>00</length>
					<desc>Length of deriving factor(bytes)</desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>分散因子长度(字节)</desc>
				</chs>
			</parents>
			<parents>
				<name>deriveFactor</name>
				<eng>
					<length>0</length>
					<desc>deriveFactor
SM1 key 0 or 8 deriving factor
DES key: 16 hexadecimal string</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>分散因子
SM1密钥:0或8组分散因子
DES密钥:16字节16进制字符串</desc>
				</chs>
			</parents>
			<parents>
				<name>sessionKeyFlag</name>
				<eng>
					<length>00</length>
					<desc>sessionKeyFlag
0: sessionKey1 = keyData 
1: sessionKey1 = CPU Card Generate(sessionFactor)
2: sessionKey1 = Card Plain(sessionFactor) 
5: sessionKey1 = Plain（传递原文，需要秘钥通道解密）</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>00</mask>
				</child>
				<chs>
					<length>00</length>
					<desc>密钥标志
0：sessionKey1 = 传递的加密密钥
1：sessionKey1 = 传递的会话密钥因子在CPU卡二次发散
2：sessionKey1 = 传递的会话密钥因子取其高8字节
5: sessionKey1 = Plain</desc>
				</chs>
			</parents>
			<parents>
				<name>sessionFactor</name>
				<eng>
					<length>0</length>
					<desc>session key:
0: None
1/2/5:NE+sessionFactor
N0~N9+sessionFactor</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>会话密钥:
0：None
1/2/5：NE+sessionFactor
N0~N9+sessionFactor</desc>
				</chs>
			</parents>
			<parents>
				<name>pad</name>
				<eng>
					<length>00</length>
					<desc>Pad flag：
0：no padding
1：padding</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>00</mask>
				</child>
				<chs>
					<length>00</length>
					<desc>填充标志
0：不填充
1：填充</desc>
				</chs>
			</parents>
			<parents>
				<name>IV</name>
				<eng>
					<length>0</length>
					<desc>iv
mode    description 
0         No IV 
1 / 2     iv=n1~n10 + IV[16]
3         IV[16]</desc>
				</eng>
				<child>
					<sh>2</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>IV
mode    描述 
0       無 
1 / 2   iv=n1~n10 + IV[16]
3       IV[16]</desc>
				</chs>
			</parents>
			<parents>
				<name>dataLen</name>
				<eng>
					<length>0000</length>
					<desc>Data length:
0000~03E8 (1000)
When paddingFlag is 0,it has to be integer multiples of 16 bytes
</desc>
				</eng>
				<chs>
					<length>0000</length>
					<desc>数据长度:
0000~03E8 (1000)
paddingFlag=0时必须是16字节的整数倍
</desc>
				</chs>
			</parents>
			<parents>
				<name>dataPlainText</name>
				<eng>
					<length>[400]</length>
					<desc>Data to be encrypted</desc>
				</eng>
				<child>
					<sh>2</sh> 
					<mask>[400]</mask>
				</child>
				<chs>
					<length>[400]</length>
					<desc>要加密的数据</desc>
				</chs>
			</parents>
		</format>
		<recv_format>
			<parents>
				<name>dataCipher</name>
				<eng>
					<length>[400]</length>
					<desc>Encrypted data</desc>
				</eng>
				<chs>
					<length>[400]</length>
					<desc>加密后的数据</desc>
				</chs>
			</parents>
		</recv_format>
	 * @throws TAException 
	 */
	public byte[] S8_TransferEnc(int pubAlgType, Object priKey,
				int padd, int encAlgMode, int srcKeyType, Object srcKey,
				String deriveFactor, int sessionKeyFlag, String sessionKeyFactor,int paddingFlag,String iv, byte[] data) throws TAException{
		
		//检测各项参数合理性
		if (pubAlgType != 1 && pubAlgType != 7) {
			Logger.appendError("Value of parameter pubAlgType <%d> Invalid, 1 or 7",pubAlgType);
			throw new TAException("Value of parameter pubAlgType <%d> Invalid, 1 or 7",pubAlgType);
		}
		Bytes bytes = Driver.Commands.CommandS8.packageBuffer("%02d",pubAlgType);
		// An Integer index 1 to 64 is sent as "K0001" to "K0064". A String is sent as the "K9999"
		// marker followed by its bytes in the platform default charset.
		if (priKey instanceof Integer) {
			if(((Integer) priKey).intValue() > 64 || ((Integer) priKey).intValue() <1){
				Logger.appendError("Value of parameter priKey Invalid, between '1' and '64'");
				throw new TAException("Value of parameter priKey Invalid, between '1' and '64'");
			}
			bytes.writeString("K%04d",priKey);
		}else if(priKey instanceof String){
			bytes.writeString("K9999");
			bytes.writeBytes(((String)priKey).getBytes());
		}else{
			Logger.appendError("Type of parameter priKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter priKey Invalid, 'int' or 'String'.");
		}
		
		// The padding mode field exists only for RSA (1). For SM2 the field is omitted and padd is
		// ignored, which shifts every later field forward.
		if (pubAlgType == 1) {
			bytes.writeString("%02d",padd);
		}
		if (encAlgMode < 0 || encAlgMode  > 3) {
			Logger.appendError("Value of parameter encAlgMode Invalid, between '0' and '3'");
			throw new TAException("Value of parameter encAlgMode Invalid, between '0' and '3'");
		}
		// encAlgMode is written as two decimal digits and srcKeyType as three lowercase hex
		// digits. srcKeyType 1 gives "001" and 10 gives "00a".
		bytes.writeString("%02d%03x",encAlgMode,srcKeyType);
		String srcKeyStr = null;
		// An Integer index 1 to 2048 becomes "K0001" to "K2048". A String is written verbatim,
		// with no K prefix and no length check.
		if (srcKey instanceof Integer) {
			if(((Integer) srcKey).intValue() > 2048 || ((Integer) srcKey).intValue() <1){
				Logger.appendError("Value of parameter rsaKey Invalid, between '1' and '1024'");
				throw new TAException("Value of parameter rsaKey Invalid, between '1' and '1024'");
			}
			srcKeyStr = String.format("K%04d", srcKey);
		}else if(srcKey instanceof String){
			srcKeyStr = (String)srcKey;
		}else{
			Logger.appendError("Type of parameter srcKey Invalid, 'int' or 'String'.");
			throw new TAException("Type of parameter rsaKey Invalid, 'int' or 'String'.");
		}
		bytes.writeString("%s", srcKeyStr);
		// The null check must stay ahead of the length computation below, which would otherwise
		// throw NullPointerException.
		if (deriveFactor == null) {
			Logger.appendError("Value of parameter deriveFactor <null> Invalid.");
			throw new TAException("Value of parameter deriveFactor <null> Invalid.");
		}
		// The count field is the character length divided by 32 using integer division, and the
		// factor text follows unchanged. A 64-character factor writes "02" and a 20-character one
		// writes "00".
		bytes.writeString("%02d%s",deriveFactor.length()/32,deriveFactor);
		// Values 3 and 4 pass this check and, like 0, send no session factor.
		if (sessionKeyFlag < 0 || sessionKeyFlag > 5) {
			Logger.appendError("Value of parameter sessionKeyFlag Invalid, between '0' and '5'");
			throw new TAException("Value of parameter sessionKeyFlag Invalid, between '1' and '5'");
		}
		bytes.writeString("%02d",sessionKeyFlag);
		// The factor field is present only for flags 1, 2 and 5. For the other flags it is omitted
		// entirely, so sessionKeyFactor is ignored.
		if (sessionKeyFlag == 1 || sessionKeyFlag == 2 || sessionKeyFlag == 5) {
			bytes.writeString("%s",sessionKeyFactor);
		}
		// paddingFlag is always written, as two digits, with no range check.
		bytes.writeString("%02d",paddingFlag);
		// Only modes 1 to 3 carry an IV field. For mode 0 the iv argument is ignored and nothing
		// is written in its place.
		if (encAlgMode == 1 || encAlgMode == 2 || encAlgMode == 3) {
			bytes.writeString("%s",iv);
		}
		// The data length is written as four uppercase hex digits before the raw data. 512 bytes
		// writes "0200" and 1000 writes "03E8". Null data throws NullPointerException here.
		bytes.writeString("%04X",data.length);
		bytes.writeBytes(data);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandS8.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		bytes = new Bytes(rsp);
		// The cipher data is read from byte 8, four bytes later than the other responses in this
		// class start their fields.
		bytes.setOffset(8);
		byte[] ret = bytes.ReadByteArray();
		return ret;
	}

	/**
	 * 
	 * @param algorithm INT，获取密钥类型0为RSA，1为SM类型
	 * @param index INT ，密钥索引i，范围：1~2048:内部密钥；4001~4512:外部密钥
	 * @return ArrayList: RSA时为[privateKeyLen,rsaPublickeyIndex,name,publickey,data]，SM时为[curve,name,publickey,data]
	 * [RSA密钥对长度,RSA公钥索引,名称,RSA公钥,数据] / [曲线,名称,公钥,数据]
	 *  
	 * 
		标签：<name>TP_getPublickeyInfo</name>
		<cmd>6B21006B00</cmd>
		<eng>
			<desc>Obtain public key information</desc>
		</eng>
		<chs>
			<desc>获取公钥信息</desc>
		</chs>
		<format>
			<parents>
				<name>type</name>
				<eng>
					<length>0</length>
					<desc>algorithm 0 for RSA key 1 for sm key</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>算法类型0为RSA密钥，1为SM类型.</desc>
				</chs>
			</parents>
			<parents>
				<name>index</name>
				<eng>
					<length>0000</length>
					<desc>Key index: i range: 1~2048:Internal Key  4001~4512:External Key</desc>
				</eng>
				<chs>
					<length>0000</length>
					<desc>密钥索引i，范围：1~2048:内部密钥   4001~4512:外部密钥</desc>
				</chs>
			</parents>
		</format>
		<recv_format>
			<parents>
				<name>privateKeyLen</name>
				<eng>
					<length>0000</length>
					<desc>Sm does not exist</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0000</mask>
				</child>
				<chs>
					<length>0000</length>
					<desc>若为sm，此字段为0000</desc>
				</chs>
			</parents>
			
			<parents>
				<name>rsaPublickeyIndex</name>
				<eng>
					<length>00000000</length>
					<desc>Sm does not exist</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>00000000</mask>
				</child>
				<chs>
					<length>00000000</length>
					<desc>若为sm，此字段为00000000</desc>
				</chs>
			</parents>
			<parents>
				<name>nameLen</name>
				<eng>
					<length>0000</length>
					<desc>Name length </desc>
				</eng>
				<chs>
					<length>0000</length>
					<desc>名称长度</desc>
				</chs>
			</parents>
			<parents>
				<name>name</name>
				<eng>
					<length>0</length>
					<desc>Name</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>名称</desc>
				</chs>
			</parents>
			<parents>
				<name>publicKeyLen</name>
				<eng>
					<length>00000000</length>
					<desc>The length of public key(bit length):
      RSA(1024):         256 hexadecimal
      RSA(2048):         512 hexadecimal
      SM2:                       128 hexadecimal	</desc>
				</eng>
				<chs>
					<length>00000000</length>
					<desc>公钥长度（bit长度）:
      RSA(1024):         256 hexadecimal
      RSA(2048):         512 hexadecimal
      SM2:                       128 hexadecimal	</desc>
				</chs>
			</parents>
			<parents>
				<name>publicKey</name>
				<eng>
					<length>0</length>
					<desc>publicKey content</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>公钥内容</desc>
				</chs>
			</parents>
			<parents>
				<name>dataLen</name>
				<eng>
					<length>0000</length>
					<desc>Data field length</desc>
				</eng>
				<chs>
					<length>0000</length>
					<desc>数据字段长度</desc>
				</chs>
			</parents>
			<parents>
				<name>data</name>
				<eng>
					<length>0</length>
					<desc>data field content</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>数据字段内容</desc>
				</chs>
			</parents>
		</recv_format>
	 * @throws TAException 
	 */
	public ArrayList<String> TP_getPublickeyInfo(int algorithm, int index) throws TAException{
		// algorithm is one digit and index four. Algorithm 0 with index 12 writes "00012". Neither
		// value is range-checked, and an index above 9999 widens the field.
		Bytes bytes = Driver.Commands.CommandTP.packageBuffer("%01d%04d",algorithm, index);
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandTP.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		// The resulting list is [privateKeyLen, index hex, name, public key hex, trailing field]
		// for RSA and [curve, name, public key hex, trailing field] for SM.
		ArrayList<String> ret = new ArrayList<String>();
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// The fields are read strictly in sequence, and each length prefix sizes the next read, so
		// the reads must stay in response order. RSA (0) adds a 4-wide private key length and a
		// 4-byte public key index, which is returned as hex.
		if (algorithm == 0) {
			int privateKeyLen = bytes.ReadInteger(4);
			byte[] rsaPublickeyIndex = bytes.ReadByteArray(4);
			ret.add(String.valueOf(privateKeyLen));
			ret.add(Forms.byteToHexString(rsaPublickeyIndex));
		}
		// SM (1) adds only a 2-wide curve field. Any other algorithm value reads neither block,
		// and parsing starts directly at the name length.
		if(algorithm == 1){
			int curve = bytes.ReadInteger(2);
			ret.add(String.valueOf(curve));
		}
		int labelLen = bytes.ReadInteger(2);
		String label = bytes.ReadString(labelLen);
		ret.add(label);
		int publicKeyLen = bytes.ReadInteger(4);
		byte[] publicKey = bytes.ReadByteArray(publicKeyLen);
		ret.add(Forms.byteToHexString(publicKey));
		// The final length-prefixed field is returned as text and becomes the last list element.
		int timelen = bytes.ReadInteger(2);
		String time = bytes.ReadString(timelen);
		ret.add(time);
		return ret;
		
	}

	/**
	 * 
	 * @param keyType String，密钥类型, 03：SM4密钥，04：AES密钥，05：国标密钥
	 * @param key Object,密钥 传INT时，为K+INT密钥索引，范围1~2048；传输String时为密钥原文，具体密钥按照keyType
	 * @param disperFactor String,分散因子，8组hex
	 * @param sessionType INT,会话密钥：0：无会话密钥，1：卡因子加密输入 2：卡因子加密求hash 3：NE+会话密钥
	 * @param sessionFactor String,卡因子，长度为4个byte
	 * @param inData byte[], 明文数据，长度最大为1968byte
	 * @param algType INT,对称密钥算法：0：AES-GMAC，1：AES-GCM，2：AES-GMAC
	 * @param generalIVType INT，IV类型：0：外联传入 1：生成内ara
	 * @param ivLen INT，IV长度，取值范围（1~256）
	 * @param iv String IV，16组hex(0：外联传入时使用此字段)
	 * @param addIden INT，附加数据标志位 0：没有附加数据，1：需要进行运算的附加数据
	 * @param addData byte[]，附加数据 当addIden＝0时无此字段
	 * @param TAG INT,TAG长度 取值范围（0~16）
	 * @return ArrayList<Object> [byte[] enData ,byte[] iv, byte[] mac]
	 * enData:传入值为1或2时存在此字段,长度最大为1984字节
	 * iv:仅当generalIVType=1时存在此字段，取值范围（1~32组byte）
	 * mac:仅当algType=0或1时存在此字段，取值范围（1~16组byte）
	 
		标签：<name>AES_GCM_ENC_LA</name>
		<cmd>6B210065A0</cmd>
		<eng>
			<desc>AES-GCM Encryption</desc>
		</eng>
		<chs>
			<desc>AES-GCM加密</desc>
		</chs>
		<format>
			<parents>
				<name>keyType</name>
				<eng>
					<length>00</length>
					<desc>Key type 
03 SM4 key 
04 AES key 
05 State key</desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>密鑰類型 
03：SM4密钥 
04：AES密钥 
05：国标密钥</desc>
				</chs>
			</parents>
			 <parents>
				<name>key</name>
				<eng>
					<length>001</length>
					<desc>Key to decrypt the password：  001~200 </desc>
				</eng>
				<chs>
					<length>001</length>
					<desc>对密码解密的密钥：  001~200 </desc>
				</chs>
			</parents>
			 <parents>
				<name>disperFactor</name>
				<eng>
					<length>00</length>
					<desc>Length of deriving factor  </desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>分散因子长度 </desc>
				</chs>
			</parents>
			 <parents>
				<name>disperFactors</name>
				<eng>
					<length>0</length>
					<desc>Deriving factor  </desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>分散因子 </desc>
				</chs>
			</parents>
			 <parents>
				<name>sessionType</name>
				<eng>
					<length>00</length>
					<desc>session key type :0 no session key,  1 card fact  2 NE + session key </desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>会话密钥：0：无会话密钥，1：card fact , 2：NE + session key</desc>
				</chs>
			</parents>
			 <parents>
				<name>sessionFactor</name>
				<eng>
					<length>0</length>
					<desc>Card factor, CPU deriving factor (iType 00, 01, 04 is invalid ) </desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>卡因子，CPU发散因子 （iType为00，01，04时无效）</desc>
				</chs>
			</parents>
			 <parents>
				<name>paddingFlag</name>
				<eng>
					<length>0000</length>
					<desc>Fill flag, whether to fill the data(plaintext length), the plaintext to be processed, 0: no padding, 1: padding </desc>
				</eng>
				<chs>
					<length>0000</length>
					<desc>填充标志，是否填充数据(明文长度)，待处理明文，0：不填充，1：填充  </desc>
				</chs>
			</parents>
			<parents>
				<name>IV</name>
				<eng>
					<length>0</length>
					<desc>Offset (internal random number, external input function)(16bytes)</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>偏移量(内部随机数，外部输入功能)(16字节)</desc>
				</chs>
			</parents>
			<parents>
				<name>algorithm</name>
				<eng>
					<length>0</length>
					<desc>Symmetric key algorithm
0: AES-GMAC
1: AES-GCM
2: AES-GMAC</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>对称密钥算法
0：AES-GMAC
1：AES-GCM
2：AES-GMAC</desc>
				</chs>
			</parents>
			<parents>
				<name>sourceDataLen</name>
				<eng>
					<length>0</length>
					<desc>Length of the original data</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>原始数据长度</desc>
				</chs>
			</parents>
			<parents>
				<name>sourceData</name>
				<eng>
					<length>0</length>
					<desc>The data of the original data should be at least 4096 bytes (and contain a maximum of 12 bytes of a frame of AES-GCM data)</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>原始数据数据，至少为4096字节(包含最多12字节的AES-GCM的一帧数据)</desc>
				</chs>
			</parents>
			<parents>
				<name>IVMode</name>
				<eng>
					<length>0</length>
					<desc>IV type:
0：From the outside,
1：Internal generation</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>IV类型:
0：外联输入,
1：内部生成</desc>
				</chs>
			</parents>
			<parents>
				<name>IVLen</name>
				<eng>
					<length>00000000</length>
					<desc>IV length:  1 ~ 256 bytes</desc>
				</eng>
				<chs>
					<length>00000000</length>
					<desc>IV長度：1 ~ 256字节 </desc>
				</chs>
			</parents>
			<parents>
				<name>IVT</name>
				<eng>
					<length>[200]</length>
					<desc>iv</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>[200]</mask>
				</child>
				<chs>
					<length>[200]</length>
					<desc>IV</desc>
				</chs>
			</parents>
			<parents>
				<name>addDataIdx</name>
				<eng>
					<length>0</length>
					<desc>Attached Data identity:  
0:no additional data,
1:additional Data needs to be computed.</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>辅助数据标志位：
0：没有辅助数据，
1：需要计算的辅助数据</desc>
				</chs>
			</parents>
			<parents>
				<name>addDataLen</name>
				<eng>
					<length>0000</length>
					<desc>Additional Data Length: 
0 - 256 bytes</desc>
				</eng>
				<chs>
					<length>0000</length>
					<desc>辅助数据长度
如果addDataIdx=0则无此字段
0～256字节</desc>
				</chs>
			</parents>
			<parents>
				<name>addDatas</name>
				<eng>
					<length>00</length>
					<desc>Additional Data: 
255 bytes</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>00</mask>
				</child>
				<chs>
					<length>00</length>
					<desc>辅助数据：
255字节</desc>
				</chs>
			</parents>
			<parents>
				<name>TAG</name>
				<eng>
					<length>00</length>
					<desc>96 bytes</desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>6字节</desc>
				</chs>
			</parents>
		</format>
		<recv_format>
			<parents>
				<name>cipherDataLenLA</name>
				<eng>
					<length>00000000</length>
					<desc>The data length of the cipher text is at least 4096 by default. If the original data length is greater than 4096, the ciphertext data length will exceed 4096</desc>
				</eng>
				<chs>
					<length>00000000</length>
					<desc>密文的数据长度默认至少为4096，如果原始数据长度大于4096，密文数据长度将超过4096</desc>
				</chs>
			</parents>
			<parents>
				<name>cipherDataLA</name>
				<eng>
					<length>0</length>
					<desc>Decrypted ciphertext data, after base64 encoding,The default length is 4096</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>解密后密文数据，经过base64编码后的,默认长度为4096字节</desc>
				</chs>
			</parents>
			<parents>
				<name>IVOut</name>
				<eng>
					<length>0</length>
					<desc>When IVModel=1 (based on internal state generation), this field exists</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>当IVModel=1(基于内部状态生成)时，此字段存在</desc>
				</chs>
			</parents>
			<parents>
				<name>TAGOut</name>
				<eng>
					<length>00</length>
					<desc>When algorithm=0 or 1, this field exists.The value range is (TAG = 0) ~ (TAG=16),default length is 6</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>00</mask>
				</child>
				<chs>
					<length>00</length>
					<desc>TAG</desc>
				</chs>
			</parents>
		</recv_format>
	 * @throws TAException 
	 */
	public ArrayList<Object> AES_GCM_ENC_LA(String keyType, Object key,String disperFactor, int sessionType,
			String sessionFactor, byte[] inData, int algType, int generalIVType,
			int ivLen, String iv, int addIden, byte[] addData, int TAG) throws TAException{
		// A fixed "00" precedes the key type in every request.
		Bytes bytes = Driver.Commands.CommandLA.packageBuffer("%s",	"00");
		if (Driver.KeyType.hasValue(keyType)) {
			Logger.appendError("Value of parameter keyType <%s> Invalid.",keyType);
			throw new TAException("Value of parameter keyType <%s> Invalid.",keyType);
		}
		// keyType is written verbatim with no width padding.
		bytes.writeString(keyType);
		String KeyStr = null;
		// An Integer key index 1 to 2048 is sent as "K0001" to "K2048". A String key is sent
		// verbatim, with no prefix.
		if (key instanceof Integer) {
			if(((Integer) key).intValue() > 2048 || ((Integer) key).intValue() <1){
				Logger.appendError("Value of parameter key Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			KeyStr = String.format("K%04d",(Integer)key);
		}else if (key instanceof String) {
			KeyStr = (String)key;
		}else{
			Logger.appendError("Type of parameter key Invalid,it must be 'int' or 'String'.");
			throw new TAException("Type of parameter key Invalid, it must be 'int' or 'String'.");
		}
		bytes.writeString(KeyStr);
		if(((disperFactor.length()/16) > 8) || ((disperFactor.length()/16) < 0)){
			Logger.appendError("Length of parameter disperFactor <%d> Invalid,it must be '0' and '8'",disperFactor.length());
			throw new TAException("Length of parameter disperFactor <%d> Invalid,it must be '0' and '8'",disperFactor.length());
		}
		bytes.writeString("%02d%s", disperFactor.length()/32,disperFactor);
		// sessionType 0 to 4 is accepted, but a factor is sent only for 1 and 2, and it must then
		// be exactly 4 characters. For those two types a null sessionFactor throws
		// NullPointerException.
		if (sessionType < 0 || sessionType > 4) {
			Logger.appendError("Value of parameter sessionType <%d> Invalid.",sessionType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.",sessionType);
		}
		bytes.writeString("%02d",sessionType);
		if (sessionType == 1 || sessionType == 2) {
			if (sessionFactor.length() != 4) {
				Logger.appendError("Value of parameter sessionFactor <%s> Invalid.",sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.",sessionFactor);
			}
			bytes.writeString("%s",sessionFactor);
		}
		// inData may be 0 to 1968 bytes. Its length goes out as four hex digits before the bytes,
		// so 1968 writes "07B0".
		if (inData.length < 0 || inData.length > 1968) {
			Logger.appendError("Length of parameter inData <%d> Invalid,it must be '0' and '1968'",inData.length);
			throw new TAException("Length of parameter inData <%d> Invalid,it must be '0' and '1968'",inData.length);
		}
		bytes.writeString("%04X",inData.length);
		bytes.writeBytes(inData);
		// Both flags are validated before the combined write below, so either invalid value aborts
		// before any part of that field is written.
		if (algType < 0 || algType > 2) {
			Logger.appendError("Value of parameter algType Invalid,it must be '0' or '1' or '2'.");
			throw new TAException("Value of parameter algType Invalid, it must be '0' or '1' or '2'.");
		}
		if (generalIVType < 0 || generalIVType > 1) {
			Logger.appendError("Value of parameter generalIVType Invalid,it must be '0' or '1'.");
			throw new TAException("Value of parameter generalIVType Invalid, it must be '0' or '1'.");
		}
		// algType and generalIVType are one digit each, then ivLen as four hex digits. algType 1,
		// generalIVType 0 and ivLen 12 give "10000C". ivLen itself is not range-checked.
		bytes.writeString("%d%d%04X",algType,generalIVType,ivLen);
		// IV text is sent only when supplied externally (0), and must be 1 to 128 characters. With
		// 1 the device generates it and returns it in the response.
		if (generalIVType == 0) {
			if (iv.length() < 1 || iv.length() > 128) {
				Logger.appendError("Length of parameter iv <%d> Invalid,it must be '1' and '128'", iv.length());
				throw new TAException("Length of parameter iv <%d> Invalid,it must be '1' and '128'", iv.length());
			}
			bytes.writeString("%s",iv);
		}
		if (addIden < 0 || addIden > 1) {
			Logger.appendError("Value of parameter addIden Invalid,it must be '0' or '1' or '2'.");
			throw new TAException("Value of parameter addIden Invalid, it must be '0' or '1' or '2'.");
		}
		bytes.writeString("%d", addIden);
		if (addIden == 1) {
			if (addData.length < 0 || addData.length > 256) {
				Logger.appendError("Length of parameter addData <%d> Invalid,it must be '1' and '256'", addData.length);
				throw new TAException("Length of parameter addData <%d> Invalid,it must be '1' and '256'", addData.length);
			}
			// The additional data length is written as four decimal digits, whereas the data
			// lengths above use hex. 200 bytes writes "0200" and 256 writes "0256".
			bytes.writeString("%04d", addData.length);
			bytes.writeBytes(addData);
		}
		// The tag length is sent only for GMAC/GCM (0 or 1), as two hex digits, so 16 writes "10".
		if (algType == 0 || algType == 1) {
			if (TAG > 16 || TAG < 0) {
				Logger.appendError("Value of parameter TAG <%d> Invalid,it must be '0' and '16'", TAG);
				throw new TAException("Value of parameter TAG <%d> Invalid,it must be '0' and '16'", TAG);
			}
			bytes.writeString("%02X",TAG);
		}
		
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandLA.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		// The list holds up to three elements, always in the order ciphertext, IV, tag, and each
		// is present only under its own condition. Positions therefore shift: algType 1 with a
		// generated IV gives three elements, while algType 0 with an external IV gives only the
		// tag at index 0.
		ArrayList<Object> ret = null;
		ret = new ArrayList<Object>();
		bytes = new Bytes(rsp);
		// The encryption outputs begin at byte 4 of the response.
		bytes.setOffset(4);
		if (algType == 1 || algType == 2) {
			int cipher_len = bytes.ReadInteger(4, 16);
			ret.add(bytes.ReadByteArray(cipher_len));
		}
		// The IV comes back only when the device generated it. It is read as ivLen*2 bytes, two
		// per IV byte, and returned undecoded, unlike the tag below. An ivLen of 12 reads 24
		// bytes.
		if (generalIVType == 1) {
			ret.add(bytes.ReadByteArray(ivLen*2));
		}
		// The tag arrives as TAG*2 hex characters and is decoded to bytes. A TAG of 16 reads 32
		// characters and yields 16 bytes.
		if (algType == 0 || algType == 1) {
			ret.add(Forms.hexStringToByteArray(bytes.ReadString(TAG*2)));
		}
		return ret;
	}

	/**
	 * 
	 * @param key Object,密钥 传INT时，为K+INT密钥索引，范围1~2048；传输String时为密钥原文，具体密钥按照keyType
	 * @param disperFactor String,分散因子，8组hex
	 * @param sessionType INT,会话密钥：0：无会话密钥，1：卡因子加密输入 2：卡因子加密求hash 3：NE+会话密钥
	 * @param sessionFactor String,卡因子，长度为4个byte
	 * @param inData byte[], 密文数据，长度最大为1984byte
	 * @param algType INT,对称密钥算法：0：AES-GMAC，1：AES-GCM，2：AES-GMAC
	 * @param iv String，16组hex
	 * @param addIden INT，附加数据标志位 0：没有附加数据，1：需要进行运算的附加数据
	 * @param addData byte[]，附加数据 当addIden＝0时无此字段
	 * @param TAG String,TAG长度 取值范围（1~16）
	 * @return byte[] 解密后的数据,长度为1984字节
	 * 
	 * 
		标签：<name>AES_GCM_DEC_LB</name>
		<cmd>6B210065B0</cmd>
		<eng>
			<desc>AES-GCM DECRYPTION</desc>
		</eng>
		<chs>
			<desc>AES-GCM 解密</desc>
		</chs>
		<format>
			<parents>
				<name>keyType</name>
				<eng>
					<length>00</length>
					<desc>Key type 
03 SM4 key 
04 AES key 
05 State key</desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>密鑰類型 
03：SM4密钥 
04：AES密钥 
05：国标密钥</desc>
				</chs>
			</parents>
			<parents>
				<name>key</name>
				<eng>
					<length>001</length>
					<desc>Encrypted password key(key to decrypt the password)： 001~512  </desc>
				</eng>
				<chs>
					<length>001</length>
					<desc>加密的密码密钥(对密码解密的密钥)： 001~512  </desc>
				</chs>
			</parents>
			 <parents>
				<name>disperFactor</name>
				<eng>
					<length>00</length>
					<desc>Length of deriving factor  </desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>分散因子长度 </desc>
				</chs>
			</parents>
			 <parents>
				<name>disperFactors</name>
				<eng>
					<length>0</length>
					<desc>Deriving factor  </desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>分散因子 </desc>
				</chs>
			</parents>
			 <parents>
				<name>sessionType</name>
				<eng>
					<length>00</length>
					<desc>session key type :0 no session key,  1 card fact  2 NE + session key</desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>会话密钥：0：无会话密钥，1：card fact，2：NE + session key</desc>
				</chs>
			</parents>
			 <parents>
				<name>session</name>
				<eng>
					<length>0</length>
					<desc>Card factor, CPU deriving factor (iSessionkeyType 00, 01 is invalid ) </desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>卡因子，CPU发散因子 （iSessionkeyType为00，01时无效）</desc>
				</chs>
			</parents>
			 <parents>
				<name>cipherDataLen</name>
				<eng>
					<length>0000</length>
					<desc>Ciphertext length： ≤1984 bytes</desc>
				</eng>
				<chs>
					<length>0000</length>
					<desc>密文长度： ≤1984字节</desc>
				</chs>
			</parents>
			<parents>
				<name>cipherData</name>
				<eng>
					<length>0</length>
					<desc>Ciphertext, Started from big endian</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>密文，大端模式开始</desc>
				</chs>
			</parents>
			<parents>
				<name>algType</name>
				<eng>
					<length>0</length>
					<desc>Symmetric key algorithm
0: AES-GMAC
1: AES-GCM
2: AES-GMAC</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>对称密钥算法
0：AES-GMAC
1：AES-GCM
2：AES-GMAC</desc>
				</chs>
			</parents>
			<parents>
				<name>IV</name>
				<eng>
					<length>00000000</length>
					<desc>The length of IV, Default is 12 bytes</desc>
				</eng>
				<chs>
					<length>00000000</length>
					<desc>IV的长度, 默认为12字节</desc>
				</chs>
			</parents>
			<parents>
				<name>addDataIdx</name>
				<eng>
					<length>0</length>
					<desc>Attached Data identity:  
0:no additional data,
1:additional Data needs to be computed.o</desc>
				</eng>
				<chs>
					<length>0</length>
					<desc>辅助数据标志位：
0：没有辅助数据，
1：需要计算的辅助数据</desc>
				</chs>
			</parents>
			<parents>
				<name>addDataLen</name>
				<eng>
					<length>0000</length>
					<desc>Additional Data Length: 
0 - 256 bytes</desc>
				</eng>
				<chs>
					<length>0000</length>
					<desc>辅助数据长度：0～256字节</desc>
				</chs>
			</parents>
			<parents>
				<name>addDatas</name>
				<eng>
					<length>00</length>
					<desc>Additional Data: 
255 bytes</desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>00</mask>
				</child>
				<chs>
					<length>00</length>
					<desc>辅助数据：
255字节</desc>
				</chs>
			</parents>
			<parents>
				<name>TAG</name>
				<eng>
					<length>00</length>
					<desc>96 bytes</desc>
				</eng>
				<chs>
					<length>00</length>
					<desc>6字节</desc>
				</chs>
			</parents>
		</format>
		<recv_format>
			<parents>
				<name>plainDataLenLB</name>
				<eng>
					<length>00000000</length>
					<desc>The length of the original data is ＜ 1984 bytes</desc>
				</eng>
				<chs>
					<length>00000000</length>
					<desc>原始数据的数据长度＜1984字节</desc>
				</chs>
			</parents>
			<parents>
				<name>plainDatalB</name>
				<eng>
					<length>0</length>
					<desc>Decrypted plain text(Ciphertext data) </desc>
				</eng>
				<child>
					<sh>1</sh> 
					<mask>0</mask>
				</child>
				<chs>
					<length>0</length>
					<desc>解密后的明文(密文数据)</desc>
				</chs>
			</parents>
		</recv_format>
	 * @throws TAException 
	 */
	public byte[] AES_GCM_DEC_LB(Object key, String disperFactor, int sessionType, 
			String sessionFactor, byte[] inData, int algType, String iv, 
			int addIden, byte[] addData, String TAG) throws TAException{
		Bytes bytes = Driver.Commands.CommandLB.packageBuffer("%s%s", "00","00A");
		String KeyStr = null;
		// Key handling matches the encryption command: an index becomes K plus four digits, and a
		// String is passed through unchanged.
		if (key instanceof Integer) {
			if(((Integer) key).intValue() > 2048 || ((Integer) key).intValue() <1){
				Logger.appendError("Value of parameter key Invalid, between '1' and '2048'");
				throw new TAException("Value of parameter key Invalid, between '1' and '2048'");
			}
			KeyStr = String.format("K%04d",(Integer)key);
		}else if (key instanceof String) {
			KeyStr = (String)key;
		}else{
			Logger.appendError("Type of parameter key Invalid,it must be 'int' or 'String'.");
			throw new TAException("Type of parameter key Invalid, it must be 'int' or 'String'.");
		}
		bytes.writeString(KeyStr);
		if(((disperFactor.length()/16) > 8) || ((disperFactor.length()/16) < 0)){
			Logger.appendError("Length of parameter disperFactor <%d> Invalid,it must be '0' and '8'",disperFactor.length());
			throw new TAException("Length of parameter disperFactor <%d> Invalid,it must be '0' and '8'",disperFactor.length());
		}
		bytes.writeString("%02d%s", disperFactor.length()/32,disperFactor);
		if (sessionType < 0 || sessionType > 4) {
			Logger.appendError("Value of parameter sessionType <%d> Invalid.",sessionType);
			throw new TAException("Value of parameter sessionType <%d> Invalid.",sessionType);
		}
		bytes.writeString("%02d",sessionType);
		// As in encryption, a 4-character factor is required and sent only for session types 1 and
		// 2.
		if (sessionType == 1 || sessionType == 2) {
			if (sessionFactor.length() != 4) {
				Logger.appendError("Value of parameter sessionFactor <%s> Invalid.",sessionFactor);
				throw new TAException("Value of parameter sessionFactor <%s> Invalid.",sessionFactor);
			}
			bytes.writeString("%s",sessionFactor);
		}
		if (inData.length < 0 || inData.length > 1968) {
			Logger.appendError("Length of parameter inData <%d> Invalid,it must be '0' and '1968'",inData.length);
			throw new TAException("Length of parameter inData <%d> Invalid,it must be '0' and '1968'",inData.length);
		}
		bytes.writeString("%04X",inData.length);
		bytes.writeBytes(inData);
		if (algType < 0 || algType > 2) {
			Logger.appendError("Value of parameter algType Invalid,it must be '0' or '1' or '2'.");
			throw new TAException("Value of parameter algType Invalid, it must be '0' or '1' or '2'.");
		}
		if(iv.length() < 1 || iv.length() > 296){
			Logger.appendError("Length of parameter iv <%d> Invalid,it must be '0x1' and '0x128'", iv.length());
			throw new TAException("Length of parameter iv <%d> Invalid,it must be '0x1' and '0x128'", iv.length());
		}
		// The IV is sent as text, preceded by its byte length: characters / 2, as four hex digits.
		// A 24-character IV writes "000C". Integer division drops the last character's count when
		// the length is odd.
		bytes.writeString("%d%04X%s",algType,iv.length()/2,iv);
		
		if (addIden < 0 || addIden > 1) {
			Logger.appendError("Value of parameter addIden Invalid,it must be '0' or '1' or '2'.");
			throw new TAException("Value of parameter addIden Invalid, it must be '0' or '1' or '2'.");
		}
		bytes.writeString("%d", addIden);
		if (addIden == 1) {
			if (addData.length < 0 || addData.length > 256) {
				Logger.appendError("Length of parameter addData <%d> Invalid,it must be '1' and '256'", addData.length);
				throw new TAException("Length of parameter addData <%d> Invalid,it must be '1' and '256'", addData.length);
			}
			bytes.writeString("%04d", addData.length);
			bytes.writeBytes(addData);
		}
		if (algType == 0 || algType == 1) {
			if ( TAG.length()/2 <1 || TAG.length()/2 > 16) {
				Logger.appendError("Length of parameter TAG <%d> Invalid,it must be '0' and '16'", TAG);
				throw new TAException("Length of parameter TAG <%d> Invalid,it must be '0' and '16'", TAG);
			}
			// TAG is a hex string. Its byte length is written first as two hex digits, then the
			// text. A 32-character tag writes "10". It is sent only for algType 0 or 1.
			bytes.writeString("%02X%s",TAG.length()/2,TAG);
		}
		byte[] msg = bytes.getBytes();
		byte[] rsp = comm.buffSwap(msg);
		int rc = Driver.Commands.CommandLB.checkResponse(rsp);
		if (rc != 0) {
			Logger.appendError(Driver.ErrorCodes.getInstance(rc),"Failed.");
			throw new TAException(Driver.ErrorCodes.getInstance(rc),"Failed.");
		}
		ArrayList<byte[]>ret = null;
		ret = new ArrayList<byte[]>();
		bytes = new Bytes(rsp);
		bytes.setOffset(4);
		// Plaintext is returned only for algType 1 or 2. For algType 0 the method returns null
		// even after a successful response code, so callers must handle null.
		if (algType == 1 || algType == 2) {
			int cipher_len = bytes.ReadInteger(4, 16);
			return bytes.ReadByteArray(cipher_len);
		}
		return null;
	}

}
