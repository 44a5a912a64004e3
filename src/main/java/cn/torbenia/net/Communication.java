/*
 * Builds one driver per numbered HOST configuration section whose model matches the requested one,
 * setting each driver's timeouts, link counts, message framing and optional TLS key material, and
 * keeps them in an array. Requests are then routed over that array: buffSwap, Execute and
 * openSession pick a healthy device from a shared cursor, rotating in balanced mode or staying on
 * one device in standby mode, and buffSwap retries on other devices for a bounded time. Other
 * overloads target one device by host name or by 1-based position, and the two broadcast methods
 * send to every healthy device. Key and trust managers are static and overwritten by every load,
 * and updateConfigure swaps in a newly loaded array before finalizing the old drivers.
 */
package cn.torbenia.net;

import cn.torbenia.common.ErrorCodes;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.ConfigurationException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Every constructor loads the device list at once, and loading throws when no device is usable, so
 * a built instance always holds a non-empty array and the modulo arithmetic in the device pickers
 * is defined.
 */
public class Communication {
	// HSM_MODEL;_DRIVER_CLASS_PACKAGE
	private static final String ENGINEPACKAGE = "cn.torbenia.%s.devices.Driver";
	// Name of configuration domain
	protected final static String cfgDomainGlobal = "GLOBAL";
	// Name of configuration item "workType"
	protected final static String cfgItemGWorkType = "workType";
	/**
	 * Values of GLOBAL/workType; getDeviceNo treats any value other than 1 like 0, so unknown
	 * values give balanced rotation.
	 */
	private final static int WorkTypeBalanced = 0;
	private final static int WorkTypeStandby = 1;

	/**
	 * Section names are this prefix plus a 1-based counter, so the loaders read HOST1, HOST2 and
	 * so on until one has no model.
	 */
	protected final static String cfgDomain = "HOST";
	// Name of configuration item HSMModel
	protected final static String cfgItemHsmModel = "hsmModel";
	// Name of configuration item host
	protected final static String cfgItemHost = "host";
	// Name of configuration item port
	protected final static String cfgItemPort = "port";
	/**
	 * The general timeout sets both connect and read values; connTimeout and readTimeout are read
	 * after it, so they override it one side at a time.
	 */
	protected final static String cfgItemTimeOut = "timeout";
	protected final static String cfgItemConnTimeOut = "connTimeout";
	protected final static String cfgItemReadTimeOut = "readTimeout";
	/**
	 * In loadHSMinfo the sign of this value carries the static flag: negative means a static link
	 * count of its absolute value.
	 */
	protected final static String cfgItemLinkNum = "linkNum";
	protected final static String cfgItemStaticLink = "ifStaticLinkNum";
	protected final static String cfgItemMaxParallel = "maxParallel";
	/**
	 * Head and tail may be given as literal text or, only when that key is absent, as a length
	 * under the matching Length key.
	 */
	protected final static String cfgItemMsgHead = "msgHead";
	protected final static String cfgItemMsgHeadLen = "msgHeadLength";
	protected final static String cfgItemMsgTail = "msgTail";
	protected final static String cfgItemMsgTailLen = "msgTailLength";
	protected final static String cfgItemEncodeType = "encodeType";
	/**
	 * Only read for http and https services, where it becomes the path after host:port in the
	 * service URL.
	 */
	protected final static String cfgItemUrlPath = "UrlPath";
	protected final static String cfgItemSockProtocol = "socketProtocol";
	/**
	 * Section and item that give the keystore file path; one path is shared by every host that
	 * uses TLS.
	 */
	private final static String tlsProtocol = "TLS";
	protected final static String cfgItemCipherSuites = "cipherSuites";
	private final static String clientKeyStoreFile = "keystorefile";
	protected final static String DefaultSockProtocol = "TCP";
	/**
	 * Negative on purpose: with the sign rule in loadHSMinfo an unset linkNum gives 10 static
	 * links.
	 */
	protected final static int DefaultLinkNum = -10;
	/**
	 * Milliseconds, used when no timeout key is set; the timeout variables live for the whole
	 * load, so a value parsed for one section stays in force for later sections that set none.
	 */
	protected final static int DefaultTimeout = 6000;
	/**
	 * Used as maxParallel only when linkNum is 0; otherwise the default is linkNum itself.
	 */
	protected final static int DefaultMaxParallel = 64;
	protected final static boolean DefaultIfStaticLinkNum = true;
	/**
	 * Keys under which the manager arrays are placed in the argument map passed to
	 * HsmDriver.initalize.
	 */
	protected final static String cfgNameKeyManagers = "argKeyManagers";
	protected final static String cfgNameTrustManagers = "argTrustManagers";
	/**
	 * Static, so shared by all instances; each TLS section overwrites them, and sections that do
	 * not touch them pass on whatever the last load left.
	 */
	private static KeyManager[] KeyManagers = null;
	private static TrustManager[] TrustManagers = null;

	private Configuration conf;
	private Logger log;

	/**
	 * Position in this array is the routing index used by the pickers and sessions; it is not the
	 * configuration section number stored in hsmNO.
	 */
	private HsmDriver hsms[];
	/**
	 * Start position for the next device search; only balanced mode moves it forward.
	 */
	private Integer next = 0;
	// working Type of HSMs
	// In WorkTypeBalanced, HSMs share works
	// In WorkTypeStandby, HSMs only work when current HSM
	// unhealthy
	private int workType = WorkTypeBalanced;
	/**
	 * Created by the loaders only when a non-null password is given; loadKeyStore and the TLS
	 * branch of loadHSMinfo use them and need them to exist first.
	 */
	private KeyStore JKSKeyStore;
	private FileInputStream jks = null;
	private KeyManagerFactory kmf;
	private TrustManagerFactory tmf;
	// Timeout value patterns: milliseconds, seconds, plain number of seconds
	private final static String msPattern = "^(\\s+)?[0-9]+(\\s+)?[m,M][s,S](\\s+)?$";
	private final static String sPattern = "^(\\s+)?[0-9]+(\\s+)?[s,S](\\s+)?$";
	private final static String nPattern = "^(\\s)?[0-9]+(\\s+)?$";
	/**
	 * Heartbeat switch per host; only yes or no, in any letter case, is accepted, and empty means
	 * yes.
	 */
	protected final static String cfgItemHeartBeat = "ifHeart";
	private final static String DefaultHeartBeat = "yes";

	/**
	 * Seconds the retry loop in buffSwap may run; elapsed time is divided down to whole seconds,
	 * so the loop gives up once at least 7000 ms have passed.
	 */
	private final static int TIMEOUT = 6;
	
	
	/**
	 * Walks the HOST sections in order, skips those for other models, and stops at the first one
	 * with no model or with an unreadable model or host. A driver whose initalize throws is
	 * counted but still added, and the list is rejected only when every added driver failed or
	 * none was added.
	 */
	public ArrayList<HsmDriver> loadHSMinfo(String driverModel, String password) throws TAException,
			ConfigurationException {
		String host, hsmModel, strTimeout;
		int port;
		int conntimeout = this.DefaultTimeout;
		int readtimeout = this.DefaultTimeout;
		String socketProtocol = null;
		String cipherSuites = null;
		int linkNum;
		int maxParallel;
		int msgHeadLen, msgTailLen, encodeType;
		boolean ifStaticLinkNum = this.DefaultIfStaticLinkNum;
		String clientKeyStore = null;
		String msg;
		String ifHeart = null;

		// A null password means no keystore objects are made, and later TLS sections run without
		// client keys or trust managers.
		if (password == null) {
			password = "";
		} else {
			try {
				// Failure to get any of the three factories aborts the whole load, before any
				// section is read.
				JKSKeyStore = KeyStore.getInstance("JKS", "SUN");
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm(),"SunJSSE");
			} catch (KeyStoreException e2) {
				Logger.appendError("When keyStore.getInstance Faild.", "JKS");
				throw new TAException("When keyStore.getInstance Faild.", "JKS");
			} catch (NoSuchProviderException e2) {
				Logger.appendError("When keyStore.getInstance  Provider Faild.", "SUN");
				throw new TAException("When keyStore.getInstance Provider Faild.", "SUN");
			} catch (NoSuchAlgorithmException e) {
				Logger.appendError("When ManagerFactory.getInstance  DefaultAlgorithm Faild.",
						KeyManagerFactory.getDefaultAlgorithm());
				throw new TAException("When ManagerFactory.getInstance DefaultAlgorithm Faild.",
						KeyManagerFactory.getDefaultAlgorithm());
			}
		}

		ArrayList<HsmDriver> alHsms = new ArrayList<HsmDriver>();
		HsmDriver hsm = null;
		// Read once per load; it steers every later getDeviceNo call.
		workType = conf.getValueInt(cfgDomainGlobal, cfgItemGWorkType,
				WorkTypeBalanced);

		int ercnt = 0;
		// Open-ended loop: only a missing or unreadable model, or a failed driver lookup, ends it.
		for (int i = 1;; i++) {
			try {
				hsmModel = conf.getValue(cfgDomain + i, cfgItemHsmModel);
				if (null == hsmModel) {
					break;
				} else if (!hsmModel.equals(driverModel)) {
					continue;
				}

				hsm = initHsm(hsmModel);
				// Keeps the configuration section number on the driver, e.g. 3 for HOST3, whatever
				// its position in the list.
				hsm.hsmNO = i;
			} catch (ConfigurationException e) {
				Logger.appendError("HOST[%d] Get configuration [hsmModel] Failed.", i);
				break;
			} catch (TAException e) {
				Logger.appendError(e.getMessage());
				break;
			}

			try {
				host = conf.getValue(cfgDomain + i, cfgItemHost);
			} catch (ConfigurationException e) {
				Logger.appendError("Get configuration [host] Failed.");
				break;
			}
			// Port 8018 is used when the section sets none.
			port = conf.getValueInt(cfgDomain + i, cfgItemPort, 8018);
			try {
				// When the lookup throws ConfigurationException the catch leaves both timeouts
				// unchanged; a string that matches no pattern also leaves them unchanged.
				strTimeout = conf.getValue(cfgDomain + i, cfgItemTimeOut)
						.toUpperCase();
				if (Pattern.matches(msPattern, strTimeout)) {
					// Cut before "MS": "1500MS" gives 1500 for both timeouts, with no scaling.
					conntimeout = readtimeout = Integer.parseInt(strTimeout
							.substring(0, strTimeout.indexOf("MS")).trim());
				} else if (Pattern.matches(sPattern, strTimeout)) {
					conntimeout = Integer.parseInt(strTimeout.substring(0,
							strTimeout.indexOf("S")).trim());
					// Scales the seconds value once and copies it: "3S" gives 3000 ms for both.
					readtimeout = conntimeout *= 1000;
				} else if (Pattern.matches(nPattern, strTimeout)) {
					conntimeout = readtimeout = Integer.parseInt(strTimeout.trim());
					// The parsed seconds are multiplied by 1000 into both values, so "3" also
					// gives 3000 ms.
					readtimeout = conntimeout *= 1000;
				}

			} catch (ConfigurationException e) {

			}
			// Runs after the general timeout on purpose, so a specific connect value replaces the
			// shared one.
			try {
				strTimeout = conf.getValue(cfgDomain + i, cfgItemConnTimeOut)
						.toUpperCase();
				if (Pattern.matches(msPattern, strTimeout)) {
					conntimeout = Integer.parseInt(strTimeout.substring(0,
							strTimeout.indexOf("MS")).trim());
				} else if (Pattern.matches(sPattern, strTimeout)) {
					conntimeout = Integer.parseInt(strTimeout.substring(0,
							strTimeout.indexOf("S")).trim());
					conntimeout *= 1000;
				} else if (Pattern.matches(nPattern, strTimeout)) {
					conntimeout = Integer.parseInt(strTimeout.trim());
					conntimeout *= 1000;
				}
			} catch (ConfigurationException e) {

			}
			// Same parsing as above for the read side only; it must stay last so it wins over the
			// general value.
			try {
				strTimeout = conf.getValue(cfgDomain + i, cfgItemReadTimeOut)
						.toUpperCase();
				if (Pattern.matches(msPattern, strTimeout)) {
					readtimeout = Integer.parseInt(strTimeout.substring(0,
							strTimeout.indexOf("MS")).trim());
				} else if (Pattern.matches(sPattern, strTimeout)) {
					readtimeout = Integer.parseInt(strTimeout.substring(0,
							strTimeout.indexOf("S")).trim());
					readtimeout *= 1000;
				} else if (Pattern.matches(nPattern, strTimeout)) {
					readtimeout = Integer.parseInt(strTimeout.trim());
					readtimeout *= 1000;
				}
			} catch (ConfigurationException e) {

			}	

			linkNum = conf.getValueInt(cfgDomain + i, cfgItemLinkNum,DefaultLinkNum);
			// Examples: -10 gives 10 static links, 4 gives 4 dynamic links, 0 gives 0 dynamic
			// links.
			if (linkNum < 0) {
				ifStaticLinkNum = true;
				linkNum *= -1;
			} else
				ifStaticLinkNum = false;
			// With linkNum 0 the default becomes 64; with 8 links it becomes 8.
			maxParallel = conf.getValueInt(cfgDomain + i, cfgItemMaxParallel,
					linkNum == 0 ? DefaultMaxParallel : linkNum);

			// Get socket protocol of HSM server.
			socketProtocol = conf.getValue(cfgDomain + i,
					cfgItemSockProtocol, DefaultSockProtocol);

			if (null == socketProtocol) {
				socketProtocol = DefaultSockProtocol;
			}
 
			// An invalid value here throws out of the whole load, not just this section, so one
			// bad section stops every host from loading.
			ifHeart = conf.getValue(cfgDomain + i, cfgItemHeartBeat,
					DefaultHeartBeat);
			if (ifHeart == null || ifHeart.equals("")) {
				ifHeart = DefaultHeartBeat;
			}
			if (!ifHeart.equalsIgnoreCase("yes")
					&& !ifHeart.equalsIgnoreCase("no")) {
				Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,
						"the value of ifHeart is Invalid", ifHeart);
				throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER,
						"the value of ifHeart is Invalid", ifHeart);
			}

			// Case-sensitive match on "TLSv1.2"; the same password opens both the store and its
			// private keys.
			if (socketProtocol.equals("TLSv1.2") && !password.equals("")) {
				// A null path aborts the whole load rather than skipping this host.
				clientKeyStore = conf.getValue(tlsProtocol, clientKeyStoreFile);
				if (null == clientKeyStore) {
					Logger.appendError(
							"TLS communication keyStoreFile can'not be null",
							clientKeyStore);
					throw new TAException(
							"TLS communication keyStoreFile can'not be null",
							clientKeyStore);
				}

				try {
					jks = new FileInputStream(clientKeyStore);
					// The store must be loaded before the factories are initialised from it, and
					// both manager arrays are read only after init.
					JKSKeyStore.load(jks, password.toCharArray());
					kmf.init(JKSKeyStore, password.toCharArray());
					tmf.init(JKSKeyStore);

					KeyManagers = kmf.getKeyManagers();
					TrustManagers = tmf.getTrustManagers();

					// A store with at most one entry has no separate CA entry, so only a log line
					// is written and loading goes on.
					if (JKSKeyStore.size() <= 1) {
						Logger.appendError(
								"Length of TrustManagers is %d, keystore holds no separate CA entry.",
								TrustManagers.length);
					}
					jks.close();
				} catch (FileNotFoundException e) {
					Logger.appendError("load KeyStoreFile Faild.<%s>",
							clientKeyStore);
					throw new TAException("load KeyStoreFile Faild.<%s>",
							clientKeyStore);
				} catch (KeyStoreException e) {
					Logger.appendError("Key/Trust ManagerFactory.init Faild.<%s>",
							e);
					throw new TAException("Key/Trust ManagerFactory.init Faild.<%s>",
							e);
				} catch (CertificateException e) {
					Logger.appendError("keyStore.load Faild.<%s>", e);
					throw new TAException("keyStore.load Faild.<%s>", e);
				} catch (UnrecoverableKeyException e) {
					Logger.appendError("KeyManagerFactory.init Faild.<%s>", e);
					throw new TAException("KeyManagerFactory.init Faild.<%s>", e);
				} catch (IOException e) {
					Logger.appendError("FileInputStream reader Faild.<%s>", e);
					throw new TAException("FileInputStream reader Faild.<%s>", e);
				} catch (NoSuchAlgorithmException e) {
					Logger.appendError("When TLSsocket at KeyStore.load() or KeyManagerFactory.init() Faild.<%s>",
							e);
					throw new TAException("When TLSsocket at KeyStore.load() KeyManagerFactory.init() Faild.<%s>",
							e);
				}
			} else if (socketProtocol.equals("TLSv1.2") && password == "") {
				// No keystore without a password: no client keys, and no trust managers, so SSLContext
				// verifies the server against the platform trust store
				Logger.appendDebug("Create null keyManagers & default trustList for null password");
				KeyManagers = null;
				TrustManagers = null;
			}

			// Null means the driver gets no explicit suite list.
			cipherSuites = conf
					.getValue(cfgDomain + i, cfgItemCipherSuites, null);

			// If setting the head or tail is rejected, the section is skipped with continue, so it
			// is neither added nor counted as a failure.
			try {
				msg = conf.getValue(cfgDomain + i, cfgItemMsgHead);
				hsm.setMsgHead(msg);
			} catch (ConfigurationException e) {
				// Reached only when the msgHead key lookup throws; the length defaults to 0.
				msgHeadLen = conf.getValueInt(cfgDomain + i,
						cfgItemMsgHeadLen, 0);
				try {
					hsm.setMsgHead(msgHeadLen);
				} catch (TAException e1) {
					Logger.appendError(e1, "Connect with Device[%s:%d] Failed.", host,
							port);
					continue;
				}
			} catch (TAException e) {
				Logger.appendError(e, "Connect with Device[%s:%d] Failed.", host,
						port);
				continue;
			}
			try {
				msg = conf.getValue(cfgDomain + i, cfgItemMsgTail);
				hsm.setMsgTail(msg);
			} catch (ConfigurationException e) {
				msgTailLen = conf.getValueInt(cfgDomain + i, cfgItemMsgTailLen,
						0);
				try {
					hsm.setMsgTail(msgTailLen);
				} catch (TAException e1) {
					Logger.appendError(e1, "Connect with Device[%s:%d] Failed.", host,
							port);
					continue;
				}
			} catch (TAException e) {
				Logger.appendError(e, "Connect with Device[%s:%d] Failed.", host,
						port);
				continue;
			}
			// Encoding type defaults to 0 when the section sets none.
			encodeType = conf.getValueInt(cfgDomain + i, cfgItemEncodeType,
					0);
			hsm.setEncodeType(encodeType);

			try {
				// Keys are the configuration item names, so the driver reads each setting under
				// the same name it has in the file.
				Map<String, Object> arguments = new HashMap<String, Object>();
				arguments.put(cfgItemHost, host);
				arguments.put(cfgItemPort, port);
				arguments.put(cfgItemHeartBeat, ifHeart);
				arguments.put(cfgItemSockProtocol, socketProtocol);
				arguments.put(cfgItemCipherSuites, cipherSuites);
				arguments.put(cfgItemConnTimeOut, conntimeout);
				arguments.put(cfgItemReadTimeOut, readtimeout);
				arguments.put(cfgItemStaticLink, ifStaticLinkNum);
				arguments.put(cfgItemLinkNum, linkNum);
				arguments.put(cfgItemMaxParallel, maxParallel);
				arguments.put(cfgNameKeyManagers, KeyManagers);
				arguments.put(cfgNameTrustManagers, TrustManagers);

				hsm.initalize(arguments);
				Logger.appendDebug("loadHSMinfo of hsm.init :<%s>","host:"+host+"port:"+port+"socketProtocol:"+socketProtocol);
			} catch (TAException e) {
				// The driver is still added after a failed initalize; the count decides only
				// whether the whole list is rejected below.
				ercnt++;
			}

			alHsms.add(hsm);
		}

		// E.g. three drivers added and three failed throws; three added with two failed returns
		// all three, the failed one included.
		if ((ercnt >= alHsms.size()) || alHsms.isEmpty()) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No Device can use.");
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No Device can use.");
		}
		return alHsms;
	}

	class MyHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	/**
	 * Needs JKSKeyStore, kmf and tmf to be created beforehand. Loads the store named in the TLS
	 * section with the store password, unlocks private keys with the key password, and overwrites
	 * the static manager arrays. Each checked failure is logged and rethrown as TAException
	 * carrying its cause.
	 */
	private void loadKeyStore(String storePassword, String keyPassword)
			throws TAException, ConfigurationException {
		String clientKeyStore = null;

		clientKeyStore = conf.getValue(tlsProtocol, clientKeyStoreFile);

		if (null == clientKeyStore) {
			Logger.appendError(ErrorCodes.FRMERR_CONFIG_INFO_NULL,
					"needs parameter '%s'.", clientKeyStoreFile);
			throw new TAException(ErrorCodes.FRMERR_CONFIG_INFO_NULL,
					"needs parameter '%s'.", clientKeyStoreFile);
		}

		try {
			jks = new FileInputStream(clientKeyStore);
			JKSKeyStore.load(jks, storePassword.toCharArray());
			// The stream is closed right after the store is read, before the factories are
			// initialised.
			jks.close();
			kmf.init(JKSKeyStore, keyPassword.toCharArray());
			tmf.init(JKSKeyStore);
			KeyManagers = kmf.getKeyManagers();
			TrustManagers = tmf.getTrustManagers();

			// Only a debug line here, where loadHSMinfo logs the same case as an error.
			if (JKSKeyStore.size() <= 1) {
				Logger.appendDebug(
						"Length of TrustManagers is %d, keystore holds no separate CA entry.",
						TrustManagers.length);
			}
		} catch (FileNotFoundException e) {
			Logger.appendError(e, "Failed loading keyStore <%s>",	clientKeyStore);
			throw new TAException(e, "Failed loading keyStore <%s>",clientKeyStore);
		} catch (NoSuchAlgorithmException e) {
			Logger.appendError(e, "Failed loading keyStore <%s>",	clientKeyStore);
			throw new TAException(e, "Failed loading keyStore <%s>",clientKeyStore);
		} catch (CertificateException e) {
			Logger.appendError(e, "Failed loading keyStore <%s>",	clientKeyStore);
			throw new TAException(e, "Failed loading keyStore <%s>",clientKeyStore);
		} catch (IOException e) {
			Logger.appendError(e, "Failed loading keyStore <%s>",	clientKeyStore);
			throw new TAException(e, "Failed loading keyStore <%s>",clientKeyStore);
		} catch (KeyStoreException e) {
			Logger.appendError(e, "Failed loading keyStore <%s>",	clientKeyStore);
			throw new TAException(e, "Failed loading keyStore <%s>",clientKeyStore);
		} catch (UnrecoverableKeyException e) {
			Logger.appendError(e, "Failed loading keyStore <%s>",	clientKeyStore);
			throw new TAException(e, "Failed loading keyStore <%s>",clientKeyStore);
		}
	}

	/**
	 * Same section walk as loadHSMinfo, with four differences: TLSv1.2 or HTTPS in any case
	 * selects TLS, key material comes from loadKeyStore, linkNum is taken as is with default 10,
	 * and http and https sections get a URL-based service. Any error while building a connection
	 * throws out of the whole load instead of being counted.
	 */
	public ArrayList<HsmDriver> loadSignServiceinfoBBB(String driverModel, String password) throws TAException,
			ConfigurationException {
		ArrayList<HsmDriver> alHsms;
		String host, hsmModel, strTimeout;
		int port;
		int conntimeout = this.DefaultTimeout;
		int readtimeout = this.DefaultTimeout;
		String socketProtocol = null;
		String cipherSuites = null;
		int linkNum;
		int msgHeadLen, msgTailLen, encodeType;
		String msg;
		String ifHeart = null;
		if (password == null) {
			password = "";
		} else {

			// Each factory has its own try block so the log names exactly which one could not be
			// created.
			try {
				JKSKeyStore = KeyStore.getInstance("JKS", "SUN");
			} catch (KeyStoreException e2) {
				Logger.appendError(e2,"getInstance of JSK with Provider \"SUN\" failed .");
				throw new TAException(e2,"getInstance of JSK with Provider \"SUN\" failed .");

			} catch (NoSuchProviderException e2) {
				Logger.appendError(e2,"getInstance of JSK with Provider \"SUN\" failed .");
				throw new TAException(e2,"getInstance of JSK with Provider \"SUN\" failed .");

			}
			try {
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory
						.getDefaultAlgorithm(), "SunJSSE");
			} catch (NoSuchProviderException e2) {
				Logger.appendError(e2,"getInstance of KeyManagerFactory with Provider \"SunJSSE\" failed .");
				throw new TAException(e2,"getInstance of KeyManagerFactory with Provider \"SunJSSE\" failed .");
			} catch (NoSuchAlgorithmException e) {
				Logger.appendError(e,"getInstance of KeyManagerFactory with Provider \"SunJSSE\" failed .");
				throw new TAException(e,"getInstance of KeyManagerFactory with Provider \"SunJSSE\" failed .");
			}
			try {
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory
						.getDefaultAlgorithm(), "SunJSSE");
			} catch (NoSuchProviderException e2) {
				Logger.appendError(e2,"getInstance of TrustManagerFactory with Provider \"SunJSSE\" failed .");
				throw new TAException(e2,"getInstance of TrustManagerFactory with Provider \"SunJSSE\" failed .");
			} catch (NoSuchAlgorithmException e) {
				Logger.appendError(e,"getInstance of TrustManagerFactory with Provider \"SunJSSE\" failed .");
				throw new TAException(e,"getInstance of TrustManagerFactory with Provider \"SunJSSE\" failed .");
			}
		}

		alHsms = new ArrayList<HsmDriver>();
		HsmDriver hsm = null;
		workType = conf.getValueInt(cfgDomainGlobal, cfgItemGWorkType,WorkTypeBalanced);

		int ercnt = 0;
		for (int i = 1;; i++) {
			try {
				hsmModel = conf.getValue(cfgDomain + i, cfgItemHsmModel);
				if (null == hsmModel) {
					break;
				} else if (!hsmModel.equals(driverModel)) {
					continue;
				}
				hsm = initHsm(hsmModel);
				hsm.hsmNO = i;
			} catch (ConfigurationException e) {
				Logger.appendError("HOST[%d] Get configuration [hsmModel] Failed.",	i);
				break;
			} catch (TAException e) {
				Logger.appendError(e.getMessage());
				break;
			}
			try {
				host = conf.getValue(cfgDomain + i, cfgItemHost);
			} catch (ConfigurationException e) {
				Logger.appendError("Get configuration [host] Failed.");
				break;
			}
			port = conf.getValueInt(cfgDomain + i, cfgItemPort, 8018);
			try {
				strTimeout = conf.getValue(cfgDomain + i, cfgItemTimeOut)
						.toUpperCase();
				if (Pattern.matches(msPattern, strTimeout)) {
					conntimeout = readtimeout = Integer.parseInt(strTimeout
							.substring(0, strTimeout.indexOf("MS")).trim());
				} else if (Pattern.matches(sPattern, strTimeout)) {
					conntimeout = Integer.parseInt(strTimeout.substring(0,
							strTimeout.indexOf("S")).trim());
					readtimeout = conntimeout *= 1000;
				} else if (Pattern.matches(nPattern, strTimeout)) {
					conntimeout = readtimeout = Integer.parseInt(strTimeout.trim());
					readtimeout = conntimeout *= 1000;
				}

			} catch (ConfigurationException e) {

			}
			try {
				strTimeout = conf.getValue(cfgDomain + i, cfgItemConnTimeOut)
						.toUpperCase();
				if (Pattern.matches(msPattern, strTimeout)) {
					conntimeout = Integer.parseInt(strTimeout.substring(0,
							strTimeout.indexOf("MS")).trim());
				} else if (Pattern.matches(sPattern, strTimeout)) {
					conntimeout = Integer.parseInt(strTimeout.substring(0,
							strTimeout.indexOf("S")).trim());
					conntimeout *= 1000;
				} else if (Pattern.matches(nPattern, strTimeout)) {
					conntimeout = Integer.parseInt(strTimeout.trim());
					conntimeout *= 1000;
				}
			} catch (ConfigurationException e) {

			}
			try {
				strTimeout = conf.getValue(cfgDomain + i, cfgItemReadTimeOut)
						.toUpperCase();
				if (Pattern.matches(msPattern, strTimeout)) {
					readtimeout = Integer.parseInt(strTimeout.substring(0,
							strTimeout.indexOf("MS")).trim());
				} else if (Pattern.matches(sPattern, strTimeout)) {
					readtimeout = Integer.parseInt(strTimeout.substring(0,
							strTimeout.indexOf("S")).trim());
					readtimeout *= 1000;
				} else if (Pattern.matches(nPattern, strTimeout)) {
					readtimeout = Integer.parseInt(strTimeout.trim());
					readtimeout *= 1000;
				}
			} catch (ConfigurationException e) {

			}

			// No sign handling here, unlike loadHSMinfo: the value is passed on as the link count.
			linkNum = conf.getValueInt(cfgDomain + i, cfgItemLinkNum, 10);

			// Get socket protocol of HSM server.
			socketProtocol = conf.getValue(cfgDomain + i,
					cfgItemSockProtocol, DefaultSockProtocol);
			if (null == socketProtocol) {
				socketProtocol = DefaultSockProtocol;
			}
			ifHeart = conf.getValue(cfgDomain + i, cfgItemHeartBeat,DefaultHeartBeat);
			if (ifHeart == null || ifHeart.equals("")) {
				ifHeart = DefaultHeartBeat;
			}

			if (!ifHeart.equalsIgnoreCase("yes") && !ifHeart.equalsIgnoreCase("no")) {
				Logger.appendError(ErrorCodes.FRMERR_CONFIG_PARAMETER,
						"the value of ifHeart is Invalid", ifHeart);
				throw new TAException(ErrorCodes.FRMERR_CONFIG_PARAMETER,
						"the value of ifHeart is Invalid", ifHeart);

			}
			if (socketProtocol.equalsIgnoreCase("TLSv1.2")
					|| socketProtocol.equalsIgnoreCase("HTTPS")) {
				// An empty password sets both arrays to null, so no SSL socket factory is built
				// for this host below.
				if (password.equals("")) {
					// No keystore without a password: no client keys, and no trust managers, so the
					// server is verified against the platform trust store
					KeyManagers = null;
					TrustManagers = null;
				} else
					loadKeyStore(password, password);
			}
			cipherSuites = conf
					.getValue(cfgDomain + i, cfgItemCipherSuites, null);

			try {
				msg = conf.getValue(cfgDomain + i, cfgItemMsgHead);
				hsm.setMsgHead(msg);
			} catch (ConfigurationException e) {
				msgHeadLen = conf.getValueInt(cfgDomain + i, cfgItemMsgHeadLen,
						0);
				try {
					hsm.setMsgHead(msgHeadLen);
				} catch (TAException e1) {
					Logger.appendError(e1, "Connect with Device[%s:%d] Failed.", host,
							port);
					continue;
				}
			} catch (TAException e) {
				Logger.appendError(e, "Connect with Device[%s:%d] Failed.", host,
						port);

				continue;
			}

			try {
				msg = conf.getValue(cfgDomain + i, cfgItemMsgTail);
				hsm.setMsgTail(msg);
			} catch (ConfigurationException e) {
				msgTailLen = conf.getValueInt(cfgDomain + i, cfgItemMsgTailLen,
						0);
				try {
					hsm.setMsgTail(msgTailLen);
				} catch (TAException e1) {
					Logger.appendError(e1, "Connect with Device[%s:%d] Failed.", host,
							port);

					continue;
				}
			} catch (TAException e) {
				Logger.appendError(e, "Connect with Device[%s:%d] Failed.", host,
						port);

				continue;
			}

			encodeType = conf.getValueInt(cfgDomain + i, cfgItemEncodeType,0);
			hsm.setEncodeType(encodeType);

			try {
				SSLContext sslContext = null;
				// Built only when trust managers are present; a null key manager array means the
				// client sends no certificate.
				if (TrustManagers != null) {
					sslContext = SSLContext.getInstance("TLS");
					sslContext.init(KeyManagers, TrustManagers,
							new SecureRandom());

					// For this host's connections only, with the default host name check
					hsm.sslSocketFactory = sslContext.getSocketFactory();
				}
				// Only TCP and http or https are dispatched here; each uses a different driver
				// initialiser.
				if (socketProtocol.equalsIgnoreCase("TCP")) {
					hsm.initalize(host, port, socketProtocol, cipherSuites,conntimeout,readtimeout,linkNum,KeyManagers,TrustManagers, ifHeart);
					Logger.appendDebug("loadHSMinfo of hsm.init :<%s>","host:"+host+"port:"+port+"socketProtocol:"+socketProtocol);
				} else if(socketProtocol.equalsIgnoreCase("http")||socketProtocol.equalsIgnoreCase("https"))
				{
					String path = conf.getValue(cfgDomain + i, cfgItemUrlPath, "");
					host = String.format("%s://%s:%d/%s", socketProtocol.toLowerCase(), host,port, path);
					URL url = new URL(host);
					// Every service connection uses POST, keep-alive and UTF-8 with the parsed
					// timeouts.
					hsm.initSignService(url,"POST", "keep-alive",conntimeout,readtimeout, "UTF-8");
				}
			} catch (Exception e) {
				// The increment is followed by a throw, so the first failed connection ends the
				// whole load.
				ercnt++;
				Logger.appendError("create httpUrlConnection Faild.<%s>",
						e.getMessage());
				throw new TAException("create httpUrlConnection Faild.<%s>",
						e.getMessage());
			}

			alHsms.add(hsm);
		}

		if ((ercnt >= alHsms.size()) || alHsms.isEmpty()) {
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No Device can use.");
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE, "No Device can use.");
		}
		return alHsms;
	}

	/**
	 * Passes a null password, so TLS hosts get no client keys and the platform trust store
	 * decides.
	 */
	public Communication(String driverModel, Configuration conf) throws TAException,
			ConfigurationException {
		this.conf = conf;

		ArrayList<HsmDriver> alHsms = loadHSMinfo(driverModel, null);
		hsms = new HsmDriver[alHsms.size()];
		alHsms.toArray(hsms);
	}

	/**
	 * Also keeps the given logger; loading is the same as in the two-argument form.
	 */
	@Deprecated
	public Communication(String driverModel, Configuration conf, Logger log)
			throws TAException, ConfigurationException {
		this.conf = conf;
		this.log = log;

		ArrayList<HsmDriver> alHsms = loadHSMinfo(driverModel, null);
		hsms = new HsmDriver[alHsms.size()];
		alHsms.toArray(hsms);
	}

	/**
	 * Non-null password enables keystore loading for TLSv1.2 sections.
	 */
	@Deprecated
	public Communication(String driverModel, Configuration conf, Logger log,
			String password) throws TAException, ConfigurationException {
		this.conf = conf;
		this.log = log;

		ArrayList<HsmDriver> alHsms = loadHSMinfo(driverModel, password);
		hsms = new HsmDriver[alHsms.size()];
		alHsms.toArray(hsms);
	}

	/**
	 * Same as above without a logger; a null password behaves like the two-argument form.
	 */
	public Communication(String driverModel, Configuration conf, String password)
			throws TAException, ConfigurationException {
		this.conf = conf;

		ArrayList<HsmDriver> alHsms = loadHSMinfo(driverModel, password);
		hsms = new HsmDriver[alHsms.size()];
		alHsms.toArray(hsms);
	}

	private static class NullX509TrustManager implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}

	/**
	 * Loads the new list first, so if loading throws the old array stays in use. The swap is done
	 * under the old array's lock, and the old drivers are finalized only afterwards, outside that
	 * lock. Passes a null password, so no keystore is loaded.
	 */
	@Deprecated
	public synchronized void updateConfigure(String driverModel,
			Configuration conf, Logger log) throws TAException,
			ConfigurationException {
		this.conf = conf;
		this.log = log;
		ArrayList<HsmDriver> alHsms = loadHSMinfo(driverModel, null);
		HsmDriver tmpHsms[] = this.hsms;
		synchronized (this.hsms) {
			this.hsms = new HsmDriver[alHsms.size()];
			alHsms.toArray(this.hsms);
		}
		for (int i = 0; i < tmpHsms.length; i++) {
			tmpHsms[i].finalize();
			tmpHsms[i] = null;
		}
	}

	/**
	 * Same load-then-swap order as above without a logger; a load failure leaves the current
	 * drivers untouched.
	 */
	public synchronized void updateConfigure(String driverModel,
			Configuration conf) throws TAException, ConfigurationException {
		this.conf = conf;
		ArrayList<HsmDriver> alHsms = loadHSMinfo(driverModel, null);
		HsmDriver tmpHsms[] = this.hsms;
		synchronized (this.hsms) {
			this.hsms = new HsmDriver[alHsms.size()];
			alHsms.toArray(this.hsms);
		}
		for (int i = 0; i < tmpHsms.length; i++) {
			tmpHsms[i].finalize();
			tmpHsms[i] = null;
		}
	}

	/**
	 * Like the other forms, but keystore loading follows the given password.
	 */
	@Deprecated
	public synchronized void updateConfigure(String driverModel,
			Configuration conf, Logger log, String password)
			throws TAException, ConfigurationException {
		this.conf = conf;
		this.log = log;
		ArrayList<HsmDriver> alHsms = loadHSMinfo(driverModel, password);
		HsmDriver tmpHsms[] = this.hsms;
		synchronized (this.hsms) {
			this.hsms = new HsmDriver[alHsms.size()];
			alHsms.toArray(this.hsms);
		}
		for (int i = 0; i < tmpHsms.length; i++) {
			tmpHsms[i].finalize();
			tmpHsms[i] = null;
		}
	}

	/**
	 * Finalizes every driver, then the configuration; any Throwable from the superclass finalizer
	 * is swallowed.
	 */
	@Override
	public void finalize() {
		for (int i = 0; i < this.hsms.length; i++) {
			this.hsms[i].finalize();
		}
		this.conf.finalize();
		try {
			super.finalize();
		} catch (Throwable e) {}
	}

	/**
	 * One entry per device in array order, unhealthy devices included.
	 */
	public String[] getDeviceSerial() {
		String[] ret = new String[hsms.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = hsms[i].getSerial();
		}
		return ret;
	}
	
	/**
	 * Needs a public no-argument constructor on the driver class. A missing class maps to
	 * FRMERR_DEVMODEL_INVALID; instantiation or access errors map to FRMERR_FAILED and keep the
	 * cause.
	 */
	public static HsmDriver initHsm(String hsmModel) throws TAException {
		try {
			String className = String.format(ENGINEPACKAGE,
					hsmModel.toUpperCase());
			return (HsmDriver) Class.forName(className).newInstance();

		} catch (InstantiationException e) {
			throw new TAException(e, ErrorCodes.FRMERR_FAILED,
					"Cannot Find DriverClass of Model[" + hsmModel + "].");
		} catch (IllegalAccessException e) {
			throw new TAException(e, ErrorCodes.FRMERR_FAILED,
					"Cannot Find DriverClass of Model[" + hsmModel + "].");
		} catch (ClassNotFoundException e) {
			throw new TAException(ErrorCodes.FRMERR_DEVMODEL_INVALID,
					"Cannot Find DriverClass of Model[" + hsmModel + "].");
		}
	}

	public static String[] getModelList() {
		return null;
	}

	/**
	 * Scans at most once round the array from the cursor and returns the first healthy device
	 * whose host matches, ignoring letter case. Every device passed over, healthy ones with
	 * another host too, gets repaireStatusCheck, and the cursor is not moved; -1 means no match.
	 */
	private int getDeviceNo(String ipAddr) {
		int i, num = this.next % this.hsms.length;
		for (i = 0; i < this.hsms.length; i++) {
			if (this.hsms[num].isHealthy() && ipAddr.equalsIgnoreCase(this.hsms[num].getHost()) ) {
				return num;
			} else {
				hsms[num].repaireStatusCheck();
				num = (num + 1) % this.hsms.length;
			}
		}
		return -1;
	}
	/**
	 * Takes a 0-based array index that must lie within the array; an unhealthy device gets a
	 * repair check and the result is -1.
	 */
	private int getDeviceNo(int hsmNo) {
		 
			if (this.hsms[hsmNo].isHealthy()  ) {
				return hsmNo;
			} else {
				hsms[hsmNo].repaireStatusCheck();
				 hsmNo = -1;
			}
		 
		return hsmNo;
	}
	

	/**
	 * Returns the first healthy device at or after the cursor, checking each unhealthy one on the
	 * way. In balanced mode the cursor moves to the next healthy device after the chosen one: with
	 * three devices, cursor 0, device 1 down and device 2 up, it returns 0 and leaves the cursor
	 * at 2. In standby mode the cursor stays, so the same device is chosen while it is healthy.
	 */
	private int getDeviceNo() {
		int i, num = this.next % this.hsms.length;
		for (i = 0; i < this.hsms.length; i++) {
			if (this.hsms[num].isHealthy()) {
				synchronized (this.next) {
					switch (this.workType) {
					case WorkTypeStandby:
						break;
					case WorkTypeBalanced:
					default:
						this.next = (num + 1) % this.hsms.length;
						while (!this.hsms[this.next].isHealthy()) {
							this.next = (this.next + 1) % this.hsms.length;
							if (this.next == num) {
								break;
							}
						}
					}
				}
				return num;
			} else {
				hsms[num].repaireStatusCheck();
				num = (num + 1) % this.hsms.length;
			}
		}
		return -1;
	}

	
	/**
	 * A null command returns null without contacting any device. One attempt is made, then retries
	 * on devices picked by getDeviceNo until a non-null reply arrives, no device is healthy, or
	 * TIMEOUT passes. A driver that returns null is retried just like one that throws.
	 */
	public byte[] buffSwap(byte[] command) throws TAException {
		byte[] ret = null;
		if (null == command) {
			return null;
		}
		Logger.appendDebug("MessageLength[%d] send tp HSM",
				command.length);
		int num = this.getDeviceNo(); 
		
		if(num<0||num>hsms.length)
		{
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",this.hsms.length,num));
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",this.hsms.length,num));
		}
			try {
				ret = hsms[num].buffSwap(command);
			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", num, hsms[num].toString());
				ret = null;
			}
			// Retry on the next usable device until one answers or TIMEOUT seconds pass
			Date d1 = new Date();
			Date d2 = null;
			while (null == ret) {
				d2 = new Date();
				if((d2.getTime()-d1.getTime())/1000>Communication.TIMEOUT)
				{
					Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Timeout when select device."));
					throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Timeout when select device."));
				}
				// Picking again moves the cursor in balanced mode, so retries spread over the
				// devices; in standby mode they stay on the same device while it reports healthy.
				num = this.getDeviceNo();
				if(num<0)
				{
					Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Length fo DeviceList <%d>, No Device Can Use.", this.hsms.length));
					throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Length fo DeviceList <%d>, No Device Can Use.", this.hsms.length));
				}
				try {
					Logger.appendDebug("Relink with equipment to send data.");
					ret = hsms[num].buffSwap(command);
				} catch (TAException e) {
					Logger.appendError(ErrorCodes.FRMERR_SOCKET_RETRY_FAIL, "Communicat with HSM<%d>[%s] Faild.", num, hsms[num].toString());
					ret = null;
				}
			}
			// The loop exits only with a non-null reply, so its length can be read here.
			Logger.appendDebug("MessageLength[%d] return from HSM", ret.length);
		return ret;
	}
	
	/**
	 * Single attempt on the first healthy device with that host; a driver failure is logged and
	 * returns null instead of throwing.
	 */
	public byte[] buffSwap(String hostName,byte[] command) throws TAException {
		byte[] ret = null;
		if (null == command) {
			return null;
		}
		Logger.appendDebug("MessageLength[%d] send tp HSM",
				command.length);
		int num = this.getDeviceNo(hostName); 
		
		if(num<0||num>hsms.length)
		{
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",this.hsms.length,num));
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Length fo DeviceList <%d>, getDeviceNo returned <%d>.",this.hsms.length,num));
		}
			try {
				ret = hsms[num].buffSwap(command);
			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", num, hsms[num].toString());
				ret = null;
			}  	
		return ret;
	}
	
	/**
	 * Takes a 1-based position in the device array, so 1 means index 0; this is not the
	 * configuration section number. One attempt only, and a driver failure returns null.
	 */
	public byte[] buffSwap(int hostNo,byte[] command) throws TAException {
		byte[] ret = null;
		if (null == command) {
			return null;
		}
		Logger.appendDebug("MessageLength[%d] send tp HSM",
				command.length);
		int num =  this.getDeviceNo(hostNo-1) ; 
		
		if(num<0||num>hsms.length)
		{
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Length fo DeviceList <%d>, hostNo <%d> abnormal <%d>.",this.hsms.length,hostNo,num));
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Length fo DeviceList <%d>, hostNo <%d> abnormal <%d>.",this.hsms.length,hostNo,num));
		}
			try {
				ret = hsms[num].buffSwap(command);
			} catch (TAException e) {
				Logger.appendError(e, "Communicat with HSM<%d>[%s] Faild.", num, hsms[num].toString());
				ret = null;
			}  	
		return ret;
	}
	/**
	 * Sends a text command to one device picked like buffSwap, with no retry; a null reply becomes
	 * an exception, so callers always get non-null text or a throw.
	 */
	public String Execute(String command) throws TAException {

		String ret = null;
		if (null == command) {
			return null;
		}
		Logger.appendDebug("MessageLength[%d] send tp SignService",
				command.length());
		if (null == this.hsms || this.hsms.length == 0) {
			Logger.appendError("loadSignServices Faild.");
			throw new TAException("loadSignServices Faild.");
		}
		int num = this.getDeviceNo();
		if(num<0)
		{
			Logger.appendError(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Length fo DeviceList <%d>, No Device Can Use.", this.hsms.length) );
			throw new TAException(ErrorCodes.FRMERR_SOCKET_NODEVICE,String.format("Length fo DeviceList <%d>, No Device Can Use.", this.hsms.length));
		}
		ret = hsms[num].Execute(command);
		if (null == ret) {
			Logger.appendError("Execute With signService Faild");
			throw new TAException("Execute With signService Faild");
		}

		return ret;
	}
	


	/**
	 * Pairs a reply with a "host:H port:P" label built from the driver that gave it.
	 */
	public class Ret {
		String name; // connection information
		byte[] hsmReturn; // return package from hsm

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public byte[] getHsmReturn() {
			return hsmReturn;
		}

		public void setHsmReturn(byte[] hsmReturn) {
			this.hsmReturn = hsmReturn;
		}
	}

	/**
	 * Returns one entry per device in array order, so index i always refers to hsms[i]. Unhealthy
	 * devices, failures and null replies all give a null entry, and a null command returns null.
	 */
	public ArrayList<Ret> bufferSwapAll(byte[] command) {
		if (null == command) {
			return null;
		}

		ArrayList<Ret> hsmReturn = new ArrayList<Ret>();
		for (int i = 0; i < this.hsms.length; i++) {
			byte[] thisBytes = null;
			if (this.hsms[i].isHealthy()) {
				try {
					thisBytes = hsms[i].buffSwap(command);
					if (thisBytes == null) {
						Logger.appendError("message of hsmReturn is null");
						// Thrown only to reach the catch below, which records the null entry.
						throw new TAException(ErrorCodes.FRMERR_MEM_NULL,
								"message of hsmReturn is null");
					}
					Ret ret = new Ret();
					ret.setName("host:"
							+ hsms[i].getHost() + " port:"
							+ hsms[i].getPort());
					ret.setHsmReturn(thisBytes);
					hsmReturn.add(ret);
				} catch (TAException e1) {
					hsmReturn.add(null);
				}
			} else {
				hsmReturn.add(null);
			}
		}
		return hsmReturn;
	}

	/**
	 * Same order and null rules as bufferSwapAll, holding raw replies without labels.
	 */
	public ArrayList<byte[]> bufferSwap2All(byte[] command) {
		if (null == command) {
			return null;
		}

		ArrayList<byte[]> bytes = new ArrayList<byte[]>();
		for (int i = 0; i < this.hsms.length; i++) {
			byte[] thisBytes = null;
			if (this.hsms[i].isHealthy()) {
				try {
					thisBytes = hsms[i].buffSwap(command);
				} catch (TAException e1) {
					bytes.add(null);
					continue;
				}
				if (thisBytes == null) {
					bytes.add(null);
				} else {
					bytes.add(thisBytes);
				}
			} else {
				bytes.add(null);
			}
		}
		return bytes;
	}

	/**
	 * Picks a device like buffSwap, moving the cursor in balanced mode, and stores the array index
	 * on the session so closeSession can find the same driver.
	 */
	public Session openSession() throws TAException {
		Session thisDialog;
		int num = this.getDeviceNo();
		if (num < 0) {
			Logger.appendError(ErrorCodes.FRMERR_DEVMODEL_INVALID,
					String.format("Length fo DeviceList <%d>, No Device Can Use.", this.hsms.length));
			throw new TAException(ErrorCodes.FRMERR_DEVMODEL_INVALID,
					String.format("Length fo DeviceList <%d>, No Device Can Use.", this.hsms.length));
		} else {
			Logger.appendDebug("Got DeviceNo=<%d>", num);
			thisDialog = this.hsms[num].openSession();
			thisDialog.hsmNO = num;
		}

		return thisDialog;
	}

	/**
	 * Uses the array index stored by openSession; if updateConfigure has replaced the array in
	 * between, that index refers to the new array.
	 */
	public void closeSession(Session s) {
		hsms[s.hsmNO].closeSession(s);
	}

	/**
	 * Returns the internal array itself, or a new empty array when it is null.
	 */
	public HsmDriver[] getHsms() {
		return null == hsms ? new HsmDriver[0]:hsms;
	}
}
