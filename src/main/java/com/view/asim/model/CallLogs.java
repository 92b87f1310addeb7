/*
 * Plain record for one call-log row, filled field by field by the code that reads or writes the
 * table.
 */
package com.view.asim.model;

/**
 * 一条通话记录(calllogs表)：对方用户名、呼叫类型、时间、时长(秒)和安全模式(plain/encryption)
 */
public class CallLogs {

	private String id;
	private String name;
	private String type;
	private String time;
	/**
	 * Stored in seconds as a long, and 0 is left as-is when no time was recorded.
	 */
	private long duration;
	private String security;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}
}
