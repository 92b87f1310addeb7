/*
 * Constants for the upload server's base address and the client's user-agent string.
 */
package com.view.asim.qiniu.conf;

public class Conf {

	// 七牛 存储上传域名
	public static final String UP_HOST = "http://up.qiniu.com";

	// 版本及客户端信息，请不要修改
	public static final String USER_AGENT = "qiniu android-sdk v6.0.0";
}
