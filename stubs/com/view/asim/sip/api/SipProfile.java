package com.view.asim.sip.api;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Stand-in for the account of the SIP voice engine (the engine and its account provider cannot be
 * had here). A profile holds the registration settings that ContacterManager builds; the stand-in
 * keeps the one account the app sets in SipManager.account in memory, and getAllProfiles lists it.
 */
public class SipProfile {
	/** Base of the account URIs; no provider answers it, so a delete through it changes nothing. */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://com.view.asim.sip.profiles/account");

	public long id = -1;
	public String display_name;
	public boolean active;
	public String acc_id;
	public String reg_uri;
	public String[] proxies;
	public String realm;
	public String username;
	public String data;
	public String scheme;
	public int datatype;
	public int transport;
	public boolean allow_via_rewrite;
	public boolean allow_contact_rewrite;
	public boolean mwi_enabled;
	public boolean use_rfc5626;
	public String rfc5626_instance_id;

	/**
	 * The stored accounts: the current SipManager.account, when set (and active, if onlyActive).
	 */
	public static ArrayList<SipProfile> getAllProfiles(Context context, boolean onlyActive) {
		ArrayList<SipProfile> profiles = new ArrayList<SipProfile>();
		SipProfile account = SipManager.account;
		if (account != null && (account.active || !onlyActive)) {
			profiles.add(account);
		}
		return profiles;
	}

	/**
	 * The SIP domain of acc_id, e.g. "<sip:13800000000@sip.example>" gives "sip.example"; null
	 * when acc_id holds no '@'.
	 */
	public String getDomain() {
		if (acc_id == null || acc_id.indexOf('@') < 0) {
			return null;
		}
		String domain = acc_id.substring(acc_id.indexOf('@') + 1);
		return domain.endsWith(">") ? domain.substring(0, domain.length() - 1) : domain;
	}
}
