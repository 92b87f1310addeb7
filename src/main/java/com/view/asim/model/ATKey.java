/*
 * Wraps an SD-card key device for the AKey interface. scanDevice probes sysfs for a matching card,
 * builds an ATKey and rewrites the card's raw serial through convertSN. Key, ID-key, file and
 * message crypto calls go to the ASKeyWrapper instance, and each encryption or decryption opens a
 * device index with connectDev and releases it with disconnectDev. Cloud binding operations use
 * the same wrapper, chosen by an operation code. A two-line binding file under the card's app
 * directory holds MD5 hashes of a name and passcode; writeTFFile writes it, and readTFFile and
 * judgeIdentity read it back.
 */
package com.view.asim.model;

import android.annotation.SuppressLint;

import com.ISI.ISISD.SDCObj;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.MD5;
import com.view.asim.utils.StringUtil;
import com.view.askey.api.ASKeyWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class ATKey extends AKey {

	public static final String TAG = "ATKey";

	private static final String ATKEY_NAME_OLD = "SA02G";

	private static final String ATKEY_NAME_NEW = "AS";

	private static final String ATKEY_TYPE = "SD";

	private static final String SYS_SDCARD_PATH1 = "/sys/block/mmcblk0/device";

	private static final String SYS_SDCARD_PATH2 = "/sys/block/mmcblk1/device";

	private static final String SYS_SDCARD_PATH3 = "/sys/block/mmcblk2/device";

	/**
	 * scanDevice probes these in this order and stops at the first block device whose type and
	 * name match.
	 */
	private static final String[] SYS_SDCARD_PATHS = { SYS_SDCARD_PATH1,
			SYS_SDCARD_PATH2, SYS_SDCARD_PATH3 };

	private static final String SYS_SDCARD_TYPE = "/type";

	private static final String SYS_SDCARD_NAME = "/name";

	private static final String SYS_SDCARD_SERIAL = "/serial";

	/**
	 * The map is static but only the constructor fills it, so convertSN finds a capacity code only
	 * after some ATKey has been built. scanDevice constructs one before calling it. Capacities not
	 * listed give null.
	 */
	private static final Map<Integer, String> capacity = new HashMap<Integer, String>();

	public static final int ATKEY_DATA_MTU = 512;

	/**
	 * fileEncrypt reads plaintext in chunks of this many bytes; fileDecrypt reads chunks of this
	 * size plus ATKEY_IV_LEN.
	 */
	public static final int ATKEY_DATA_BLOCK_LEN = ATKEY_DATA_MTU;

	public static final int ATKEY_IV_LEN = 16;

	final ASKeyWrapper sd = ASKeyWrapper.getInstance();
	final SDCObj sdif = SDCObj.getInstance();

	public ATKey(String path) {
		this.path = path;

		type = "akey.tf";
		status = "detached";

		// capacity (GB) -> capacity code used in the converted serial number
		capacity.put(8, "8");
		capacity.put(16, "9");
		capacity.put(32, "A");
		capacity.put(64, "B");
		capacity.put(128, "C");
		capacity.put(256, "D");
		capacity.put(512, "E");
	}

	/**
	 * Instance field initializers run before the constructor body, so constructing an ATKey needs
	 * ApplicationContext.get() to return a context. Both paths are relative and are appended to
	 * getPath() where they are used.
	 */
	final String bindingPath = "/Android/data/"
			+ ApplicationContext.get().getPackageName() + "/files";
	final String bindingFile = bindingPath + "/.data";

	/**
	 * Normalises a serial read from sysfs. A leading "0X" is dropped, then the serial is either
	 * kept with a suffix or re-encoded from its hex digits together with the capacity number taken
	 * from the card name.
	 */
	public static String convertSN(String name, String serial) {
		if (serial.startsWith("0X")) {
			serial = serial.substring(2, serial.length());
		}
		String strSerial;
		// These serials skip re-encoding and only get "0001" appended, e.g. "0123ABCD" becomes
		// "0123ABCD0001".
		if (serial.startsWith("0") || serial.contains("31201B78")) {
			strSerial = serial + "0001";
		} else {
			// Example: name "AS16" and serial "3A1F00FF" give capacity 16 → code "9", first char
			// "3", month hex "A" = 10, day hex "1F" = 31 and number hex "00FF" = 255. The parts
			// "0","9","1","3","10","31","0255" join to "091310310255". The name must be "AS" plus
			// a decimal number and the serial must have at least eight hex characters, otherwise
			// valueOf or substring throws.
			int iCapIdx = Integer.valueOf(name.replace(ATKEY_NAME_NEW, ""));
			String strCapIdx = capacity.get(iCapIdx);
			String strCID = serial.substring(0, 1);
			int iMonth = Integer.valueOf(serial.substring(1, 2), 16);
			int iDay = Integer.valueOf(serial.substring(2, 4), 16);
			String strNo = serial.substring(4, 8);
			int iNo = Integer.valueOf(strNo, 16);

			String strMonth = String.format("%02d", iMonth);
			String strDay = String.format("%02d", iDay);
			String strNum = String.format("%04d", iNo);

			strSerial = "0" + strCapIdx + "1" + strCID + strMonth + strDay
					+ strNum;

			Log.i(TAG, "name " + name + ", src serial: " + serial
					+ ", tgt serial: " + strSerial);
		}

		return strSerial;
	}

	/**
	 * Returns an attached ATKey for the first of the three devices whose type is "SD" and whose
	 * name is the old name or starts with the new prefix, or null when none matches.
	 */
	public static ATKey scanDevice() {
		String type = null;
		String name = null;
		String serial = null;
		FileReader fr = null;
		BufferedReader br = null;

		for (String sysPath : SYS_SDCARD_PATHS) {
			try {
				fr = new FileReader(sysPath + SYS_SDCARD_TYPE);
				br = new BufferedReader(fr);
				// readLine returns null for an empty file, so trim() throws and the catch moves on
				// to the next device, as it does for a missing file.
				type = br.readLine().trim().toUpperCase();
				br.close();

				fr = new FileReader(sysPath + SYS_SDCARD_NAME);
				br = new BufferedReader(fr);
				name = br.readLine().trim().toUpperCase();

				if (type.equals(ATKEY_TYPE)
						&& (name.equals(ATKEY_NAME_OLD) || name
								.startsWith(ATKEY_NAME_NEW))) {
					ATKey atkey = new ATKey("");
					atkey.setStatus("attached");
					br.close();

					fr = new FileReader(sysPath + SYS_SDCARD_SERIAL);
					br = new BufferedReader(fr);
					serial = br.readLine().trim().toUpperCase();
					String strSerial = convertSN(name, serial);
					atkey.setSerialNumber(strSerial);

					return atkey;
				}
			} catch (Exception e) {
				continue;
			} finally {
				// Runs on every exit, including the return above. If the first FileReader could
				// not be opened, fr is still null and close() throws; the empty catch absorbs
				// that.
				try {
					fr.close();
					br.close();
				} catch (Exception e) {
				}
			}
		}

		return null;
	}

	public String enumDev() {
		return sdif.enumDev();
	}

	@Override
	public boolean setId(byte[] id) {
		return sd.setId(id);
	}

	@Override
	public boolean setPrivateKey(byte[] PrivateKey) {
		sd.savePrivateKey(PrivateKey);
		return true;
	}

	@Override
	public boolean setPublicKey(byte[] PublicKey) {
		sd.savePublicKey(PublicKey);
		return true;
	}

	@Override
	public byte[] generateIdKey(String type) {
		byte[] IDKey;
		if (type.equals("akey.tf") || type.equals("akey.bt")) {
			IDKey = sd.generateIDKey();
		} else {
			IDKey = sd.generateIDKeyForAUKey();
		}

		Log.i(TAG, "IDKey: \r\n" + StringUtil.printableBytes(IDKey));
		return IDKey;
	}

	@Override
	public boolean storeIdKey(String type, byte[] idKey) {
		if (type.equals("akey.tf") || type.equals("akey.bt")) {
			sd.storeIDKey(idKey);
		} else {
			byte[] Y = new byte[128];
			System.arraycopy(idKey, 0, Y, 0, 128);
			byte[] S = new byte[128];
			System.arraycopy(idKey, 128, S, 0, 128);
			byte[] invertedY = StringUtil.revertByteArray(Y);
			byte[] invertedS = StringUtil.revertByteArray(S);
			byte[] newbyte = new byte[256];
			System.arraycopy(invertedY, 0, newbyte, 0, 128);
			System.arraycopy(invertedS, 0, newbyte, 128, 128);

			sd.storeIDKeyForAUKey(newbyte);
		}
		return true;
	}

	@Override
	public boolean fileEncrypt(String tgtFile, String srcFile) {
		// 建立文件交换渠道
		Log.i(TAG, "fileEncrypt plain file = " + tgtFile + ", encr file = "
				+ srcFile + " by thread " + Thread.currentThread().getId());
		File tf = new File(tgtFile);
		File sf = new File(srcFile);
		FileInputStream finput = null;
		FileOutputStream foutput;
		// If the output cannot be opened, the input that is already open gets closed. If the input
		// itself fails, finput is still null, which closeQuietly ignores.
		try {
			finput = new FileInputStream(tf);
			foutput = new FileOutputStream(sf);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			closeQuietly(finput);
			return false;
		}
		// 建立加密初始化参数
		byte[] oneBlk = new byte[ATKEY_DATA_BLOCK_LEN];
		long decryptLen = tf.length();
		long encrLen = 0;

		// One device index serves the whole file and is released in the finally block on every
		// path.
		int devIdx = sd.connectDev();
		int readLen;
		try {
			while ((readLen = finput.read(oneBlk)) != -1) {
				// A short read is trimmed so that only the bytes actually read are encrypted. For
				// example, a 1300-byte file goes out as 512, 512 and 276 bytes when each read
				// fills the buffer until the end.
				byte[] encrWords = sd.EncryptData(devIdx,
						readLen < oneBlk.length ? Arrays.copyOf(oneBlk, readLen) : oneBlk);
				foutput.write(encrWords, 0, encrWords.length);
				encrLen += encrWords.length;

				Log.i(TAG, "plain block len = " + readLen
						+ ", encr block len = " + encrWords.length);
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		} finally {
			sd.disconnectDev(devIdx);

			// If a close fails, the return false in this finally replaces whatever the try block
			// would have returned.
			try {
				finput.close();
				foutput.flush();
				foutput.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		Log.i(TAG, "file Encrypt: src len = " + decryptLen + ", tgt len = "
				+ encrLen);
		return true;
	}

	@Override
	public boolean fileDecrypt(String srcFile, String tgtFile) {
		// 建立文件交换渠道
		Log.i(TAG, "Decrypt encr file = " + srcFile + ", plain file = "
				+ tgtFile + " by thread " + Thread.currentThread().getId());
		File tf = new File(tgtFile);
		File sf = new File(srcFile);
		FileInputStream finput = null;
		FileOutputStream foutput;
		try {
			finput = new FileInputStream(sf);
			foutput = new FileOutputStream(tf);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			closeQuietly(finput);
			return false;
		}
		// 建立加密初始化参数
		byte[] oneBlk = new byte[ATKEY_DATA_BLOCK_LEN + ATKEY_IV_LEN];
		long encrLen = sf.length();
		long decryptLen = 0;

		// For an 1100-byte file, 1100 / 528 = 2 full chunks with remainder 44, so totalModBlkNum
		// becomes 1.
		int totalFullBlkNum = (int) encrLen / oneBlk.length;
		int totalModBlkNum = 0;
		if (encrLen % oneBlk.length > 0) {
			totalModBlkNum++;
		}

		int curFullBlkNum = 0;

		int devIdx = sd.connectDev();
		int readLen;
		try {
			while ((readLen = finput.read(oneBlk)) != -1) {
				byte[] plainWords = sd.DecryptData(devIdx,
						readLen < oneBlk.length ? Arrays.copyOf(oneBlk, readLen) : oneBlk);
				curFullBlkNum++;
				foutput.write(plainWords, 0, plainWords.length);
				decryptLen += plainWords.length;
			}
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		} finally {
			sd.disconnectDev(devIdx);

			try {
				finput.close();
				foutput.flush();
				foutput.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		Log.i(TAG, "file Decrypt: src len = " + encrLen + ", tgt len = "
				+ decryptLen);
		return true;
	}

	private static void closeQuietly(FileInputStream in) {
		if (in == null) {
			return;
		}
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getDataMtuSize() {
		return ATKEY_DATA_MTU;
	}

	@Override
	public int getDataBlkSize() {
		return ATKEY_DATA_BLOCK_LEN;
	}

	@Override
	public byte[] getDeviceSN() {
		return sdif.getDeviceSN();
	}

	/**
	 * Creates the rootPath directory, logging the result without acting on it. It then passes the
	 * same path as both root and key path, plus the config name "/sdif.dat", to the SDCObj
	 * instance as default-charset bytes, and returns that call's result.
	 */
	public boolean setRootPath(String rootPath) {
		String keypath = rootPath;
		String cfgFileName = "/sdif.dat";
		boolean ok = FileUtil.createDir(new File(keypath));
		Log.w(TAG, "create path: " + ok);
		byte[] root = rootPath.getBytes();
		byte[] path = keypath.getBytes();
		byte[] file = cfgFileName.getBytes();
		ok = sdif.setRootPath(root, path, file);
		return ok;
	}

	/**
	 * binding iskeytype: 0-new unbind to binded
	 */
	@Override
	public boolean binding(int iskeytype, String name1, String pin,
			String newPwd) throws ASKeyWrapper.AVObjectNullList,
			ASKeyWrapper.AVOSConnectionError {
		// lname stays null unless AppConfigManager.getAppType() is 1, in which case it is derived
		// from name1. name1 must be non-null because its length is logged. The value of getName()
		// is sent as the serial.
		String lname = null;

		if (AppConfigManager.getAppType() == 1) {
			lname = StringUtil.getCellphoneByName(name1);
		}
		
		Log.i(TAG,"before binding-atkey,name:"+lname+",len:"+name1.length());

		String serial = getName();
		boolean ret = false;
		// Two-step cases run the second cloud call only when the first returned true. BINDING
		// first checks cloudAKeyBinded. UPDATE_BINDING unbinds with the old pin and then binds
		// with newPwd, while FORCED_UPDATE unbinds without a pin. An unknown code leaves ret
		// false.
		switch (iskeytype) {
		case ACCESS_OPER_MATCH:
			ret = sd.cloudAKeySerialMatch(lname, serial);
			break;
		case ACCESS_OPER_BINDING:
			ret = sd.cloudAKeyBinded(lname, serial);
			if (ret) {
				ret = sd.cloudAKeyBinding(lname, pin, serial);
			}
			break;
		case ACCESS_OPER_ACTIVATE:
			ret = sd.cloudAKeyActivate(lname, pin);
			break;
		case ACCESS_OPER_UPDATE_BINDING:
			ret = sd.cloudAKeyUnbinding(lname, pin);
			if (ret) {
				ret = sd.cloudAKeyBinding(lname, newPwd, serial);
			}
			break;
		case ACCESS_OPER_FORCED_UPDATE:
			ret = sd.cloudAKeyForcedUnbind(lname);
			if (ret) {
				ret = sd.cloudAKeyBinding(lname, newPwd, serial);
			}
			break;
		case ACCESS_OPER_UNBINDING:
			ret = sd.cloudAKeyUnbinding(lname, pin);
			break;
		}

		return ret;
	}

	@Override
	public byte[] challenge(byte[] value) {
		return null;
	}

	@Override
	public boolean startCommand() {
		return true;
	}

	@Override
	public boolean stopCommand() {
		return true;
	}

	@Override
	public byte[] messageEncrypt(byte[] plainText) {
		System.out.println("src plain data(" + plainText.length + ")");
		int devIdx = sd.connectDev();
		byte[] encryptedData = sd.EncryptData(devIdx, plainText);

		sd.disconnectDev(devIdx);

		System.out.println("tgt encrypted data(" + encryptedData.length
				+ "): \r\n" + StringUtil.printableBytes(encryptedData));
		return encryptedData;
	}

	@Override
	public byte[] messageDecrypt(byte[] encryptedText) {
		System.out.println("src encrypted data(" + encryptedText.length
				+ "): \r\n" + StringUtil.printableBytes(encryptedText));

		int devIdx = sd.connectDev();
		byte[] plainData = sd.DecryptData(devIdx, encryptedText);

		sd.disconnectDev(devIdx);

		System.out.println("tgt plain data(" + plainData.length + ")");
		return plainData;
	}

	/**
	 * Creates the binding directory under getPath(); whether mkdirs succeeded, or the directory
	 * already existed, is ignored.
	 */
	private void checkAPPPath() {
		File appPath = new File(getPath() + bindingPath);
		appPath.mkdirs();
	}

	/**
	 * Empties the binding file by deleting and recreating it; when the file does not exist,
	 * nothing is created.
	 */
	private void clearTFFile() throws IOException {
		File bindFile = new File(getPath() + bindingFile);
		if (bindFile.exists()) {
			bindFile.delete();
			bindFile.createNewFile();
		}
	}

	/**
	 * Writes nameHash, a line separator, then passcodeHash, substituting the stored value for any
	 * field of bindInfo that is null or empty. The file is created first so that readTFFile does
	 * not throw TFFileNullException.
	 */
	private void writeTFFile(ATKeyBindInfo bindInfo) throws IOException {
		checkAPPPath();
		File bindFile = new File(getPath() + bindingFile);
		if (!bindFile.exists()) {
			bindFile.createNewFile();

		}
		if (bindInfo == null) {
			clearTFFile();
		}
		// The old values must be read before the FileOutputStream below, because opening it
		// truncates the file. If the stored line is also missing, the fallback is null and
		// getBytes() throws.
		ATKeyBindInfo info_old = readTFFile();
		FileOutputStream fops = new FileOutputStream(bindFile);
		if (bindInfo.nameHash == null || "".equals(bindInfo.nameHash)) {
			String nameHash = info_old.nameHash;
			fops.write(nameHash.getBytes());
		} else {
			fops.write(bindInfo.nameHash.getBytes());
		}
		fops.write(System.lineSeparator().getBytes());
		if (bindInfo.passcodeHash == null
				|| "".equals(bindInfo.passcodeHash)) {
			String passcodeHash = info_old.passcodeHash;
			fops.write(passcodeHash.getBytes());
		} else {
			fops.write(bindInfo.passcodeHash.getBytes());
		}
		fops.flush();
		fops.close();
	}

	/**
	 * read bind info from file
	 * 
	 * @return
	 * @throws IOException
	 */
	public ATKeyBindInfo readTFFile() throws IOException {
		// A missing file raises TFFileNullException, which lets callers such as judgeIdentity tell
		// an unbound card from other IO errors. Lines absent from the file leave their fields
		// null.
		checkAPPPath();
		ATKeyBindInfo info = new ATKeyBindInfo();
		File bindFile = new File(getPath() + bindingFile);
		if (!bindFile.exists()) {
			throw new TFFileNullException(("tf file not  exists!"));
		}
		FileInputStream fips = new FileInputStream(bindFile);
		BufferedReader read = new BufferedReader(new InputStreamReader(fips));
		String lineStr = null;

		// Only two slots exist, so a file with a third line overruns the array and throws
		// ArrayIndexOutOfBoundsException.
		String[] linesStr = new String[2];
		int index = 0;
		while ((lineStr = read.readLine()) != null) {
			linesStr[index] = lineStr;
			index++;
		}
		read.close();

		if (linesStr[0] != null) {
			info.nameHash = linesStr[0];
		}
		if (linesStr[1] != null) {
			info.passcodeHash = linesStr[1];
		}
		Log.e(TAG, "PasscodeHash" + info.passcodeHash);
		Log.e(TAG, "NameHash" + info.nameHash);
		return info;
	}

	@SuppressWarnings("serial")
	public static final class TFFileNullException extends IOException {
		public TFFileNullException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Stores MD5 hashes of the name and passcode rather than the plain values; write errors are
	 * only logged.
	 */
	private void onBindsuccess(String name, String passcode) {
		String nameHash = MD5.MD5Hash(name);
		String passcodeHash = MD5.MD5Hash(passcode);
		ATKeyBindInfo info = new ATKeyBindInfo(nameHash, passcodeHash);
		Log.e(TAG, "onBindsuccess!");
		try {
			writeTFFile(info);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Empties the binding file; its arguments are not used.
	 */
	private void onUnbindsuccess(String name, String passcode) {
		try {
			clearTFFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param name
	 * @param passcode
	 * @return true if the id is right else return false
	 */
	@SuppressWarnings("unused")
	private boolean judgeIdentity(String name, String passcode) {
		// A check passes when its stored hash is empty or equals the MD5 of the given value, so an
		// empty or freshly cleared file accepts any name and passcode. A missing file also passes;
		// any other read error fails.
		try {
			boolean isName = false;
			boolean isPasscode = false;

			ATKeyBindInfo info = readTFFile();
			Log.e(TAG, info.toString());

			int okCount = 0;

			// 不验证用户名
			if (info.nameHash == null || "".equals(info.nameHash)) {
				okCount++;
				Log.e(TAG, "NameHash ok");
			} else {
				// 用户名验证
				isName = info.nameHash.equals(MD5.MD5Hash(name));
				if (isName) {
					okCount++;
					Log.e(TAG, "NameHash ok");
				}
			}

			// 不验证密码
			if (info.passcodeHash == null
					|| "".equals(info.passcodeHash)) {
				okCount++;
				Log.e(TAG, "passcode ok");
			} else {
				isPasscode = (info.passcodeHash)
						.equals(MD5.MD5Hash(passcode));
				if (isPasscode) {
					okCount++;					
					Log.e(TAG, "passcode ok");
				}
			}

			// Both the name check and the passcode check must count, so okCount has to reach 2.
			if(2<=okCount)
				return true;
			else
				return false;
		} catch (TFFileNullException e1) {
			e1.printStackTrace();
			return true;
		} catch (IOException e1) {
			e1.printStackTrace();
			Log.e(TAG, e1.getMessage());
		}
		return false;
	}

    /**
     * Holds the two hashes read from or written to the binding file. The outer class reads its
     * private fields directly, which Java allows for nested classes.
     */
    public static class ATKeyBindInfo{
        private String nameHash;
        private String passcodeHash;
        public ATKeyBindInfo() {
        }
        public ATKeyBindInfo(String nameHash, String passcodeHash) {
            this.nameHash = nameHash;
            this.passcodeHash = passcodeHash;
        }

		@Override
		public String toString() {
			return "ATKeyBindInfo [NameHash=" + nameHash + ", PasscodeHash="
					+ passcodeHash + "]";
		}
    }
}
