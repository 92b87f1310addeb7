package com.view.asim.sip.api;

import android.os.Bundle;

/**
 * SIP 服务对界面暴露的通话操作，由 sip.service.SipService 的 binder 实现。
 */
interface ISipService {
	boolean hasSomeActiveAccount();

	boolean isCalling();

	void setCurrentCallType(String callType);

	void makeCallWithOptions(String callee, int accountId, in Bundle options);

	void hangup(int callId, int status);
}
