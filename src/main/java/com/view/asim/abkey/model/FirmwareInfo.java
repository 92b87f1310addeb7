/*
 * Plain holder of a firmware file's path, version, type and two MD5 byte arrays; it neither checks
 * nor copies values, so the getters return the very arrays that were set.
 */
package com.view.asim.abkey.model;

/**
 * 下载到本地、待写入ABKey的固件：文件路径、版本，以及文件前后两半的MD5(md5A/md5B)
 */
public class FirmwareInfo {

	private String filePath;
	private String version;
	private String type;
	private byte[] md5A;
	private byte[] md5B;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public byte[] getMd5A() {
		return md5A;
	}

	public void setMd5A(byte[] md5a) {
		md5A = md5a;
	}

	public byte[] getMd5B() {
		return md5B;
	}

	public void setMd5B(byte[] md5b) {
		md5B = md5b;
	}
}
