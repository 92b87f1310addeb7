/*
 * Sends a "read_receipts" control message to one peer for each given unstable-chat message id. The
 * constructor maps the peer address and opens a Chat only when a connection exists, is connected
 * and is authenticated. execute builds one packet per id, with the id as body and the device taken
 * from the stored message. When no chat exists or the send throws, the packet gets an explicit
 * recipient and chat type and goes to MessageReliabilityWorker's offline list.
 */
package com.view.asim.worker;

import com.view.asim.dbg.Log;
import com.view.asim.manager.NewUnStableChatManager;
import com.view.asim.manager.XmppConnectionManager;
import com.view.asim.model.ChatMessage;
import com.view.asim.utils.DateUtil;

import java.util.ArrayList;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class UnstableMessageReadReceiptsHandler implements BaseHandler {

    private static final String TAG = "UnstableMessageReadReceiptsHandler";

    private final Chat mChat;
	private String to;
	private XMPPConnection connection;
    private ArrayList<String> messages;

    public UnstableMessageReadReceiptsHandler(final String to,final ArrayList<String> messages) {
        this.messages = messages;
        
        String sendto = "";
        // Uses the same rewrite as outgoing chat messages: "customerservice." plus the address
        // from index 13 onward.
        if (to.contains("10000000000")) {
			sendto = "customerservice."
					+ to.substring(13,
							to.length());

		} else {
			sendto = to;
		}
        
        this.to = sendto;
        this.connection = XmppConnectionManager.getInstance().getConnection();
        if(connection != null){
			
			if (connection.isConnected() && connection.isAuthenticated()) {
		        mChat = connection.getChatManager().createChat(sendto, null);
			}else{
				
				mChat = null;
			}
			
		}else{
			
			mChat = null;
		}
    }

    @Override
    public void execute() {
    	Log.d(TAG, "Handler execute");

        // Read once, so every receipt in this batch carries the same time.
        final String time = DateUtil.getCurDateStr();
        for (final String msgId : messages) {
        	try{
		        final Message message = new Message();
		
		        // set more message properties
		        message.setProperty("message.prop.id", msgId);
		        message.setProperty("message.prop.type", "message.prop.type.ctrl");
		        message.setProperty("message.prop.time", time);
		        message.setProperty("message.prop.with", to);
		        message.setProperty("message.prop.ctrl.msgtype", "read_receipts");
		        
		        
		        final ChatMessage chatmessage = NewUnStableChatManager.getIntance().getUnstableMessageByUniqueID(msgId);
		        if(chatmessage != null){
		        	
		        	// The device comes from the locally stored message; an id not found locally
		        	// gets "unknow-device".
		        	message.setProperty("message.prop.with_divice", chatmessage.getFromHD());
		        	
		        }else{
		        	
		        	message.setProperty("message.prop.with_divice", "unknow-device");
		        	
		        }
		        message.setBody(msgId);
		        if(mChat == null){
		        	// no live chat: queue the receipt for later delivery
		        	message.setTo(to);
		        	message.setType(Message.Type.chat);
	                MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
		        }else{
		        	try{
		        		mChat.sendMessage(message);
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        		// sending failed: queue the receipt for later delivery
		        		message.setTo(to);
		        		message.setType(Message.Type.chat);
		        		MessageReliabilityWorker.getInstance().addOFFLineMessage(message);
		        	}
		        }
        	} catch (Exception e) {
                e.printStackTrace();
            }
    	}
    
    }

}
