/*
 * Server stand-in: the app's IQs of the security settings: the emergency (security) phone, bound and
 * unbound with an SMS code sent to it (securityphone, cancelsecurityphone), and the reset of a lost
 * key or passcode, allowed with the SMS codes sent to the security phone and to the account's own
 * (securityoperation). The phone is kept in the account's private settings, whose version grows with
 * each change. A refused request gets the app's error form: code 500 with
 * {"return_code":…,"description":…}.
 */
package server;

import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class SecurityIqs {
	private static final String NS = AppIqs.NS;

	static void register(XmppServer xmpp) {
		xmpp.handle("securityphone", NS + "securityphone", SecurityIqs::securityPhone);
		xmpp.handle("cancelsecurityphone", NS + "cancelsecurityphone", SecurityIqs::cancelPhone);
		xmpp.handle("securityoperation", NS + "securityoperation", SecurityIqs::securityOperation);
	}

	static XmppServer.StanzaError refused(int code, String description) {
		return new XmppServer.StanzaError("cancel", "undefined-condition", 500,
				AppServer.json("return_code", code, "description", description));
	}

	/** The request's JSON payload (req), empty for none. */
	private static JSONObject req(Element child) {
		JSONObject req = JSON.parseObject(child.childText("req"));
		return req == null ? new JSONObject() : req;
	}

	/** A new request of the session's user whose SMS code goes to phone; returns the reply {"reqid":…}. */
	static String sms(Session s, String purpose, String phone, String reqid) {
		State.SmsRequest req = new State.SmsRequest(purpose);
		req.username = s.user;
		req.phone = phone;
		req.phoneCode = s.xmpp.state.newId(true);
		s.xmpp.state.smsRequests.put(reqid, req);
		s.xmpp.server.print("SMS to " + phone + ": " + req.phoneCode);
		return AppServer.json("reqid", reqid);
	}

	/** The request of the session's user that the payload names, if its SMS code matches. */
	static State.SmsRequest checked(Session s, String purpose, JSONObject req) throws XmppServer.StanzaError {
		State.SmsRequest sms = s.xmpp.state.smsRequests.get(req.getString("reqid"));
		if (sms == null || !sms.purpose.equals(purpose) || !s.user.equals(sms.username)) {
			throw refused(4, "request id is invalid");
		}
		if (!sms.phoneCode.equals(req.getString("smscode"))) {
			throw refused(2, "sms code is wrong");
		}
		s.xmpp.state.smsRequests.remove(req.getString("reqid"));
		return sms;
	}

	/** get {"phonenum"}: an SMS code to that phone; set {"smscode","reqid"}: the phone is bound. */
	private static String securityPhone(Session s, Element iq, Element child) throws Exception {
		JSONObject req = req(child);
		synchronized (s.xmpp.state) {
			if ("get".equals(iq.attr("type"))) {
				String phone = req.getString("phonenum");
				if (phone == null || phone.isEmpty()) {
					throw refused(1, "phone number is empty");
				}
				return AppIqs.result(child, sms(s, "securityphone", phone, s.xmpp.state.newId(false)));
			}
			State.SmsRequest sms = checked(s, "securityphone", req);
			return changed(s, child, sms.phone);
		}
	}

	/** The security phone set (or cleared for null): success, and the private settings' new version. */
	private static String changed(Session s, Element child, String phone) {
		State.Account a = AppIqs.account(s);
		if (phone == null) {
			a.priv.clearSecurityphone();
		} else {
			a.priv.setSecurityphone(phone);
		}
		a.priv.setVersioncode(a.priv.getVersioncode() + 1);
		s.xmpp.server.print("security phone of " + s.user + ": " + (phone == null ? "none" : phone));
		return "<" + child.name + " xmlns='" + child.ns + "'><result>success</result><versioncode>"
				+ a.priv.getVersioncode() + "</versioncode></" + child.name + ">";
	}

	/** get: an SMS code to the bound security phone; set {"smscode","reqid"}: the phone is unbound. */
	private static String cancelPhone(Session s, Element iq, Element child) throws Exception {
		synchronized (s.xmpp.state) {
			if ("get".equals(iq.attr("type"))) {
				String phone = AppIqs.account(s).priv.getSecurityphone();
				if (phone.isEmpty()) {
					throw refused(1, "no security phone is bound");
				}
				return AppIqs.result(child, sms(s, "cancelsecurityphone", phone, s.xmpp.state.newId(false)));
			}
			checked(s, "cancelsecurityphone", req(child));
			return changed(s, child, null);
		}
	}

	/**
	 * get {"operationtype"}: SMS codes to the security phone (seccode) and to the account's phone
	 * (regcode), and a request id of the form the app checks (with dashes); set {"seccode","regcode",
	 * "reqid"}: success when both codes match.
	 */
	private static String securityOperation(Session s, Element iq, Element child) throws Exception {
		JSONObject req = req(child);
		synchronized (s.xmpp.state) {
			if ("get".equals(iq.attr("type"))) {
				String phone = AppIqs.account(s).priv.getSecurityphone();
				if (phone.isEmpty()) {
					throw refused(1, "no security phone is bound");
				}
				String reqid = UUID.randomUUID().toString();
				String reply = sms(s, "securityoperation", phone, reqid);
				State.SmsRequest sms = s.xmpp.state.smsRequests.get(reqid);
				sms.code = s.xmpp.state.newId(true);
				s.xmpp.server.print("SMS to " + s.user.substring(1) + ": " + sms.code);
				return AppIqs.result(child, reply);
			}
			req.put("smscode", req.getString("seccode"));
			State.SmsRequest sms = s.xmpp.state.smsRequests.get(req.getString("reqid"));
			if (sms != null && sms.purpose.equals("securityoperation") && !sms.code.equals(req.getString("regcode"))) {
				throw refused(2, "sms code is wrong");
			}
			checked(s, "securityoperation", req);
			s.xmpp.server.print("key or passcode reset allowed: " + s.user);
			return "<" + child.name + " xmlns='" + child.ns + "'>success</" + child.name + ">";
		}
	}
}
