/*
 * Plain mutable bean: every getter returns its field unchanged and every setter stores its
 * argument without checks. Any defaults or validation must come from the code that fills it. The
 * four boolean flags start as false, and the strings and the server start as null until they are
 * set.
 */
package com.view.asim.model;

/**
 * 登录配置：账号、密码、国家区号、数据目录、设备uuid、服务器配置和登录过程中的状态标志。
 * 由AppConfigManager从SharedPreferences读出和保存。
 */
public class LoginConfig {

	/**
	 * setServer stores the reference it is given without copying, so changes made through the
	 * object returned by getServer are seen by every holder of that same object.
	 */
	private Server server;
	private String username;
	private String password;
	private String countryCode;
	private String countryName;
	private String rootPath;
	private String uuid;
	/**
	 * This flag and the three below are independent booleans; nothing here enforces any order or
	 * dependency between them.
	 */
	private boolean online;
	private boolean complete;
	private boolean contactersComplete;
	private boolean dbisInit;
	/**
	 * Stored as text, not a boolean, and no value is checked here.
	 */
	private String collect_log;
	private String reSendCollectLogNotice;

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public boolean isContactersComplete() {
		return contactersComplete;
	}

	public void setContactersComplete(boolean contactersComplete) {
		this.contactersComplete = contactersComplete;
	}

	public boolean isDbisInit() {
		return dbisInit;
	}

	public void setDbisInit(boolean dbisInit) {
		this.dbisInit = dbisInit;
	}

	public String getCollect_log() {
		return collect_log;
	}

	public void setCollect_log(String collect_log) {
		this.collect_log = collect_log;
	}

	public String getReSendCollectLogNotice() {
		return reSendCollectLogNotice;
	}

	public void setReSendCollectLogNotice(String reSendCollectLogNotice) {
		this.reSendCollectLogNotice = reSendCollectLogNotice;
	}
}
