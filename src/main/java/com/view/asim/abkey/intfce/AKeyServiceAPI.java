package com.view.asim.abkey.intfce;

public interface AKeyServiceAPI {

	/**
	 * bind akey device, every akey should be bind by a client at first time, when not bind, AKEY do not recv any message
	 */
	public boolean binding(int bindingTimeout, String bindingId, String publickey, String clientId);

	/**
	 * start recv command from akey
	 */
	public boolean startCommand();

	/**
	 * stop recv command, AKEY do not recv any message when stop
	 */
	public boolean stopCommand();

	/**
	 * set our app message identifier(unique identifies APP)
	 */
	public boolean setId(byte id[]);

	/**
	 * Get the Akey device's serial number
	 */
	public byte[] getDeviceSN();
	
	/**
	 * Store id key
	 */
	public boolean storeIdKey(String id, byte[] key);
	
	/**
	 * store ABKey's public key
	 */
	public boolean setPublicKey(byte[] key);
	
	/**
	 * store our APP private key
	 */
	public boolean setPrivateKey(byte[] key);
	
	/**
	 * get data max package size
	 */
	public int getDataMtuSize();
	
	/**
	 * get args for aes encrypt
	 */
	public int getDataBlkSize();
	
	/**
	 * get encrypto blocksize of aes
	 */
	public int getCipherBlkSize();
	
	/**
	 * perform hand shake with ABKey device, we are must do this step first, when setId finished
	 */
	public byte[] challenge(byte[] serverNonce);
	
	/**
	 * encrypt data, when handshake finished
	 */
	public byte[] messageEncrypt(byte msg[]);
	
	/**
	 * decrypt data, when handshake finished
	 */
	public byte[] messageDecrypt(byte msg[]);
	
	/**
	 * encrypt file
	 */
	public boolean fileEncrypt(String srcFile, String desFile);
	
	/**
	 * decrypt file
	 */
	public boolean fileDecrypt(String srcFile, String desFile);
	
	/**
	 * generate key for idencrypt
	 */
	public byte[] generateIdKey(String idString);
	
	/**
	 * covert key from one to another for encrypt _id_
	 */
	public byte[] convertKeyFormat(byte _id_[]);
	
	/**
	 * data format convert
     * 
     * [in]  in_format data format: "protobuffer"/ "xml"/ "json"
     * [in]  out_format data format: "protobuffer"/ "xml"/ "json"
     * [in]  data_src, source data
     *
     * @return   converted data
	 */
	public byte[] convertDataFormatBeforeDecryption(String in_format, String out_format, byte data_src[]);
	
	/**
	 * data format convert
     * 
     * [in]  in_format data format: "protobuffer"/ "xml"/ "json"
     * [in]  out_format data format: "protobuffer"/ "xml"/ "json"
     * [in]  data_src, source data
     *
     * @return   converted data
	 */
	public byte[] convertDataFormatAfterDecryption(String in_format, String out_format, byte data_src[]);
	
	/**
	 * file format convert
	 * 
     * [in]  in_format "protobuffer"/ "xml"/ "json"
     * [in]  out_format "protobuffer"/ "xml"/ "json"
     * [in]  srcFile, source file
	 */
	public boolean convertFileFormatBeforeDecryption(String srcFile, String desFile, String in_format, String out_format);
	
	/**
	 * file format convert
	 * 
     * [in]  in_format "protobuffer"/ "xml"/ "json"
     * [in]  out_format "protobuffer"/ "xml"/ "json"
     * [in]  srcFile, source file
	 */
	public boolean convertFileFormatAfterDecryption(String srcFile, String desFile, String in_format, String out_format, long last_time);
}
