package com.view.asim.service;

/**
 * 核心服务对界面暴露的临时会话操作，由 AsimCoreService 的 binder 实现。
 */
interface IAsimCoreService {
	void make_unstablechat_call(String mejid, String otherjid, String callid);

	void unstablechat_hangup(String mejid, String otherjid, String callid);

	void unstablechat_busy(String mejid, String otherjid, String callid);

	void unstablechat_heart(String mejid, String otherjid, String callid);

	void unstablechat_destroy(String mejid, String otherjid, String callid);

	void unstablechat_accept(String mejid, String otherjid, String callid);

	void unstablechat_config(String mejid, String otherjid, String callid);
}
