/*
 * Exposes random generation and blockchain key operations as a process-wide singleton that
 * forwards each call to a HardLib device handle. The first successful getInstance call fixes the
 * handle; later calls return that instance and ignore their arguments, whichever overload they
 * use. Key, sign, verify and derive methods pass their arguments straight to the matching HardLib
 * method and return its result unchanged.
 */
package cn.torbenia.hsmApi.blockChainApi;

import cn.torbenia.SJJ1310.devices.HardLib;
import cn.torbenia.common.ErrorCodes;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.kits.Forms;
import cn.torbenia.logger.Logger;

import java.util.ArrayList;

public class blockChainApi {

	private static blockChainApi instance = null;
	private HardLib hardLib = null;

	/* ~~~~~~~~~~~~~~~~~~~~~~~~~~ private functions */

	private blockChainApi(String conf) throws TAException {

		// Any failure from HardLib, not only TAException, is wrapped; because the wrapping
		// constructor copies a TAException cause's code, device error codes are kept.
		try {
			this.hardLib = HardLib.getInstance(conf);
		} catch (Exception e) {
			throw new TAException("initialization failed...", e);
		}

	}

	private blockChainApi(String conf, String pwd) throws TAException {

		try {
			this.hardLib = HardLib.getInstance(conf, pwd);
		} catch (TAException e) {
			throw new TAException("initialization failed...", e);
		}

	}

	/* ~~~~~~~~~~~~~~~~~~~~~~~~~~ public functions */

	public static synchronized blockChainApi getInstance(String conf) throws TAException {
		// A failed construction leaves instance null, so the next call tries again.
		if (instance == null) {
			instance = new blockChainApi(conf);
		}
		return instance;

	}

	public static synchronized blockChainApi getInstance(String conf, String pwd) throws TAException {
		if (instance == null) {
			instance = new blockChainApi(conf, pwd);
		}
		return instance;

	}

	public synchronized boolean updateConfigure(String config) throws TAException {
		boolean updated = false;
		updated = hardLib.updateConfigure(config);
		return updated;
	}

	public void genRandom(byte[] random) throws TAException {
		if (random == null)
			return;

		// The device returns at most 2048 random bytes per request
		int length = 0;
		int offset = 0;
		// Fills the array in place in slices: 5000 bytes take requests of 2048, 2048 and 904. An
		// empty array makes no request.
		while (offset < random.length) {
			length = (random.length - offset) > 2048 ? 2048 : (random.length - offset);
			byte[] chunk = hardLib.generateRandom(length);
			System.arraycopy(chunk, 0, random, offset, chunk.length);
			offset += length;
		}
	}

	public String genRandom(int length) throws TAException {

		// Negative lengths are logged and rejected; the bytes come back as hex text.
		if (length < 0) {
			Logger.appendError(ErrorCodes.FRMERR_PARAMETER_VALUE, "the length must larger than 0 ...");
			throw new TAException(ErrorCodes.FRMERR_PARAMETER_VALUE, "the length must larger than 0 ...");
		}

		byte[] random = hardLib.generateRandom(length);
		return Forms.byteToHexString(random);
	}

	public ArrayList<String> B1_generateRootKey(int keyCipherLeng, String keyCipher, byte[] seed) throws TAException {
		return hardLib.B1_generateRootKey( keyCipherLeng, keyCipher,seed);
	}
	public ArrayList<String> B2_deriveKeyWithBlockchain(int parentKeyType, String parentKeyCipher, String seed) throws TAException {
		return hardLib.B2_deriveSubkey( parentKeyType, parentKeyCipher, seed);
	}
	public byte[] B3_signatureWithBlockchain(String privateKey, byte[] data, int code) throws TAException {

		return hardLib.B3( privateKey,  data,  code);
	}
	public boolean B4_verifyWithBlockchain( String publicKey, byte[] data, int code,byte[] signResult)
	throws TAException {

		return hardLib.B4( publicKey,  data,  code, signResult);
	}
	public byte[] B5_signatureWithBlockchain( String privateKey, byte[] h, byte[] r,byte[] k,byte[] q) throws TAException {

		return hardLib.B5_blockChainSign( privateKey, h, r,k,q);
	}
	
	public ArrayList<String> B6_deriveKeyWithBlockchain(int parentKeyType, String parentKeyCipher,
			String seed) throws TAException {
		return hardLib.B6_sendChildKey(parentKeyType, parentKeyCipher, seed);
	}
	@Override
	public void finalize() throws TAException {
		try {
			// Releases the device handle; any failure is rethrown as a TAException without its
			// cause.
			this.hardLib.finalize();
		} catch (Exception e) {
			throw new TAException("释放资源失败");
		}
	}
}
