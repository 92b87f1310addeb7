/*
 * Optional settings for one upload: request parameters, content type, and a CRC32 mode with its
 * value. A new instance has an empty parameter map and CRC checking turned off.
 */
package com.view.asim.qiniu.io;

import java.util.HashMap;

public class PutExtra {
	// 上传请求的params
	public HashMap<String, String> params;

	// 上传请求的mimeType
	public String mimeType;

	// 上传文件的 crc32 值
	// 当checkCrc==2时，使用用户指定的crc32对内容进行校验
	// 当checkCrc==1时，自动对所有数据计算crc32并进行校验
	// 当checkCrc==0时，将不使用crc32检查
	public long crc32;

	// checkCrc 的取值
	public static final int UNUSE_CRC32 = 0;
	public static final int AUTO_CRC32 = 1;
	public static final int SPECIFY_CRC32 = 2;
	public int checkCrc;

	public PutExtra() {
		this.params = new HashMap<String,String>();
		this.checkCrc = UNUSE_CRC32;
	}
}
