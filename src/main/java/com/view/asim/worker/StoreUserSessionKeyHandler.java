/*
 * Stores a session encryption key that a contact sent in a message body. The sender's bare JID
 * selects the contact. The key is stored through AKeyManager only when the message's akey type
 * equals the type derived from that contact's current binding id; otherwise it is logged and
 * dropped.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.AKeyManager;
import com.view.asim.manager.ContacterManager;
import com.view.asim.model.User;
import com.view.asim.utils.StringUtil;

import org.jivesoftware.smack.packet.Message;

public class StoreUserSessionKeyHandler implements BaseHandler {

	private static final String TAG = "StoreUserSessionKeyHandler";
	
	private final Message msg;
	
	public StoreUserSessionKeyHandler(final Message msg) {
		this.msg = msg;
	}

	@Override
	public void execute() {
		Log.i(TAG, "handler execute");
        // The sender address must contain a resource: "a@b/phone" gives "a@b".
        String fromsdk = msg.getFrom().substring(0, msg.getFrom().indexOf("/"));
        User fuser = ContacterManager.getInstance().getUserIncontacters(fromsdk);
        if (fuser == null) {
            Log.w(TAG, "store user session failed, in 38 for null user.");
        } else {
        	
        	 String sekAkeyType = (String) msg.getProperty("message.prop.akey");
        	 String nowAkeyType=StringUtil.getAKeyTypeByName(fuser.getBindingID());
        	 // A type mismatch means the key was made for a binding the contact no longer has, so
        	 // it is not stored.
        	 if(!sekAkeyType.equals(nowAkeyType)){
        		 Log.w(TAG, "recv the SEK from "+fromsdk+" with "+sekAkeyType+
        				 ", but now the binding akey type is changed to "+nowAkeyType);
        	 }else{
        		 String sek = msg.getBody();
                 AKeyManager.getInstance().storeUserSEK(fuser, sek);
        	 }
        }
	}

}
