package com.view.asim.model;

import com.view.asim.dbg.Log;

import org.json.JSONObject;

/**
 * 服务器地址配置：XMPP、SIP、应用服务器和七牛文件域名。由发现服务器(或调试文件)返回的JSON解析得到，
 * 解析成功的配置即为有效(effective)。
 */
public class Server {
	private static final String TAG = "Server";

	private String xmppHost;
	private int xmppPort = -1;
	private String xmppServiceName;
	private String sipHost;
	private int sipPort = -1;
	private String sipDomain;
	private String stunHost;
	private String appSrvHost;
	private int appSrvPort = -1;
	private String svrUrltype = "https://";
	private String qiniuFile;
	private String qiniuPublicHtml;
	/**
	 * False on a new object; loads sets it true only after the host check passes.
	 */
	private boolean effective = false;

	/**
	 * 解析服务器配置JSON，例如
	 * {"xmpp_host":"h","xmpp_port":5222,"xmpp_service_name":"s","sip_host":"h","sip_port":5060,
	 * "sip_domain":"d","stun_host":"h","app_srv_host":"h","app_srv_port":443,"svr_url_type":"https://",
	 * "qiniu_file":"f","qiniu_public_html":"p"}
	 *
	 * @return 解析得到的有效配置；不是JSON或缺少xmpp_host、app_srv_host时返回null
	 */
	public static Server loads(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			Server srv = new Server();
			srv.xmppHost = obj.optString("xmpp_host", null);
			// A missing xmpp_port falls back to 5222, while sip_port and app_srv_port fall back to
			// -1.
			srv.xmppPort = obj.optInt("xmpp_port", 5222);
			// Falls back to the XMPP host when absent, which works only because xmppHost is read
			// on the line above.
			srv.xmppServiceName = obj.optString("xmpp_service_name", srv.xmppHost);
			srv.sipHost = obj.optString("sip_host", null);
			srv.sipPort = obj.optInt("sip_port", -1);
			srv.sipDomain = obj.optString("sip_domain", null);
			srv.stunHost = obj.optString("stun_host", null);
			srv.appSrvHost = obj.optString("app_srv_host", null);
			srv.appSrvPort = obj.optInt("app_srv_port", -1);
			srv.svrUrltype = obj.optString("svr_url_type", "https://");
			srv.qiniuFile = obj.optString("qiniu_file", null);
			srv.qiniuPublicHtml = obj.optString("qiniu_public_html", null);
			// For example, {"xmpp_host":"h"} on its own parses but is rejected here because
			// app_srv_host is missing. The caller then gets null, not a half-filled Server.
			if (srv.xmppHost == null || srv.appSrvHost == null) {
				Log.w(TAG, "server config without xmpp or app server host:" + json);
				return null;
			}
			srv.effective = true;
			return srv;
		} catch (Exception e) {
			Log.w(TAG, "parse server config failed:" + e.getMessage());
			return null;
		}
	}

	public String getXmppHost() {
		return xmppHost;
	}

	public void setXmppHost(String xmppHost) {
		this.xmppHost = xmppHost;
	}

	public int getXmppPort() {
		return xmppPort;
	}

	public void setXmppPort(int xmppPort) {
		this.xmppPort = xmppPort;
	}

	public String getXmppServiceName() {
		return xmppServiceName;
	}

	public void setXmppServiceName(String xmppServiceName) {
		this.xmppServiceName = xmppServiceName;
	}

	public String getSipHost() {
		return sipHost;
	}

	public void setSipHost(String sipHost) {
		this.sipHost = sipHost;
	}

	public int getSipPort() {
		return sipPort;
	}

	public void setSipPort(int sipPort) {
		this.sipPort = sipPort;
	}

	public String getSipDomain() {
		return sipDomain;
	}

	public void setSipDomain(String sipDomain) {
		this.sipDomain = sipDomain;
	}

	public String getStunHost() {
		return stunHost;
	}

	public void setStunHost(String stunHost) {
		this.stunHost = stunHost;
	}

	public String getAppSrvHost() {
		return appSrvHost;
	}

	public void setAppSrvHost(String appSrvHost) {
		this.appSrvHost = appSrvHost;
	}

	public int getAppSrvPort() {
		return appSrvPort;
	}

	public void setAppSrvPort(int appSrvPort) {
		this.appSrvPort = appSrvPort;
	}

	public String getSvrUrltype() {
		return svrUrltype;
	}

	public void setSvrUrltype(String svrUrltype) {
		this.svrUrltype = svrUrltype;
	}

	public String getQiniuFile() {
		return qiniuFile;
	}

	public String getQiniuPublicHtml() {
		return qiniuPublicHtml;
	}

	public boolean isEffective() {
		return effective;
	}

	public void setEffective(boolean effective) {
		this.effective = effective;
	}

	@Override
	public String toString() {
		return "Server [xmpp=" + xmppHost + ":" + xmppPort + "(" + xmppServiceName + "), sip=" + sipHost + ":"
				+ sipPort + "(" + sipDomain + "), stun=" + stunHost + ", app=" + svrUrltype + appSrvHost + ":"
				+ appSrvPort + ", qiniu=" + qiniuFile + ", effective=" + effective + "]";
	}
}
