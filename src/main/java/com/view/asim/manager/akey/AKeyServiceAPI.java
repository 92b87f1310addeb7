/*
 * Declares the operations a key device object offers: starting and stopping commands, reporting
 * MTU, block and cipher-block sizes and the device serial number, binding a user under a numeric
 * operation type, loading an identity and a public or private key, generating and storing an
 * identity key, encrypting and decrypting messages and files, and converting data, files and keys
 * between the formats of the device types named by type strings.
 */
package com.view.asim.manager.akey;

import com.view.asim.abkey.model.ConnectionDisconnectedException;
import com.view.askey.api.ASKeyWrapper;

public interface AKeyServiceAPI {

    boolean startCommand();

    boolean stopCommand();

    int getDataMtuSize();

    int getDataBlkSize();

    byte[] getDeviceSN();

    int getCipherBlkSize();

    boolean binding(int operType, String userId, String userPassword, String deviceName) throws ASKeyWrapper.AVObjectNullList,
            ASKeyWrapper.AVOSConnectionError, ConnectionDisconnectedException;

    byte[] challenge(byte[] data);

    boolean setId(byte[] data);

    boolean setPublicKey(byte[] data);

    boolean setPrivateKey(byte[] data);

    byte[] generateIdKey(String userKeyPara);

    boolean storeIdKey(String userKeyPara, byte[] encryKeyCipher);

    byte[] messageEncrypt(byte[] plainMessageByteArray);

    byte[] messageDecrypt(byte[] cipherMessageByteArray);

    boolean fileEncrypt(String plainFile, String cipherFile);

    boolean fileDecrypt(String cipherFile, String plainFile);

    byte[] convertDataFormatBeforeDecryption(String originAkeyType, String targetAkeyType, byte[] originDataArray);

    byte[] convertDataFormatAfterDecryption(String originAkeyType, String targetAkeyType, byte[] originDataArray);

    boolean convertFileFormatBeforeDecryption(String originAkeyType, String targetAkeyType, String originFile, String targetFile);

    /**
     * The last argument is a byte count; AKey's implementation takes it modulo the cipher block
     * size and cuts a short final block of the output file to that many bytes.
     */
    boolean convertFileFormatAfterDecryption(String originAkeyType, String targetAkeyType, String originFile, String targetFile, long originFileLessBlkSizeDataNum);

    byte[] convertKeyFormat(byte[] key);
}
