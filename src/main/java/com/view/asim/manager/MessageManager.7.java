package com.view.asim.manager;
import android.text.TextUtils;
import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;
import com.view.asim.utils.StringUtil;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

import java.io.File;
import java.io.IOException;

/**
 * 消息管理器，单例模式。负责新消息接收数据的解析
 */
public class MessageManager {
    /**
     * Dispatches on the chat type and control type properties. Returns null for non-Message
     * packets, unknown types, or when the chosen parser drops the message.
     */
    public static ChatMessage parseSingleChatMessage(Packet packet, boolean autoDownLoad) {
        ChatMessage newMessage = null ;
        if (!(packet instanceof Message)) {
            Log.w("MessageManager" , "packet is not message cancel parse single message");
            return newMessage;
        }
        Message mRawMsg = (Message) packet;
        //解析 chat  message  scree_shot图片  audio  video file
        String chatType = (String)mRawMsg.getProperty("message.prop.type");
        String msgType = (String)mRawMsg.getProperty("message.prop.ctrl.msgtype");
        // A "card" control type goes to the text parser even when the chat type is not chat; this
        // check runs before the screenshot and file checks.
        if("message.prop.type.chat".equals(chatType) || "card".equals(msgType)){
            newMessage = parseSingleTextChatMessage(mRawMsg) ;
        }else if("screenshot".equals(msgType)){
            newMessage = parseSingleScreenShotMessage(mRawMsg);
        }else if("image".equals(msgType) || "audio".equals(msgType)||"video".equals(msgType)||"file".equals(msgType)){
            newMessage = parseSingleFileMessage(mRawMsg) ;
            // The attachment is fetched right after parsing, only when autoDownLoad is set.
            if(autoDownLoad){
                FileUtil.downloadMessageAttachment(newMessage) ;
            }
        }else{
            //未知格式 无处理
            Log.w("MessageManager" , "unknow mesage:" + mRawMsg.toXML());
        }
        return newMessage ;
    }

    /**
     * Same dispatch as the single-chat parser, except that unknown types return null without
     * logging.
     */
    public static ChatMessage parseGroupChatMessage(Packet packet, boolean autoDownLoad) {
        ChatMessage newMessage = null ;
        if (!(packet instanceof Message)) {
            Log.w("MessageManager" , "packet is not message cancel parse single message");
            return newMessage;
        }
        Message mRawMsg = (Message) packet;
        //解析 chat  message  scree_shot图片  audio  video file
        String chatType = (String)mRawMsg.getProperty("message.prop.type");
        String msgType = (String)mRawMsg.getProperty("message.prop.ctrl.msgtype");
        if("message.prop.type.chat".equals(chatType) || "card".equals(msgType)){
            newMessage = parseGroupTextChatMessage(mRawMsg) ;
        }else if("screenshot".equals(msgType)){
            newMessage = parseGroupScreenShotMessage(mRawMsg);
        }else if("image".equals(msgType) || "audio".equals(msgType)||"video".equals(msgType)||"file".equals(msgType)){
            newMessage = parseGroupFileMessage(mRawMsg) ;
            if(autoDownLoad){
                FileUtil.downloadMessageAttachment(newMessage) ;
            }
        }
        return newMessage ;
    }
    
    /**
     * 解析并存储接收到的单聊文字消息
     */
    private static ChatMessage parseSingleTextChatMessage(Message mRawMsg){
        //解析消息属性 如 from to
        if(mRawMsg == null){
            Log.w("MessageManager" , "raw message is null ,cancel parse");
            return null ;
        }
        String from = null ;
        String fromHD = null;
        String[] fromAndHD = mRawMsg.getFrom().split("/");
        from = fromAndHD[0] ;
        if (fromAndHD.length> 1) {
            fromHD = fromAndHD[1] ;
        }

        //处理客服消息，替换处理
        if(from.contains("customerservice")) {
            from = StringUtil.getJidByName("u10000000000") ;
        }

        String ctrlType = (String)mRawMsg.getProperty("message.prop.ctrl.msgtype");
        String time = (String)mRawMsg.getProperty("message.prop.time");
        String destroy = (String)mRawMsg.getProperty("message.prop.destroy");
        String security = (String)mRawMsg.getProperty("message.prop.security");
        String chatType = (String)mRawMsg.getProperty("message.prop.chattype");
        String uniqueId = (String)mRawMsg.getProperty("message.prop.id");
        String timestamp = (String)mRawMsg.getProperty("message.prop.timestamp");
        String sourceDevice = (String)mRawMsg.getProperty("message.prop.source_device");

        String refUid = (String)mRawMsg.getProperty("message.prop.ref_uid");
        String refSrc = (String)mRawMsg.getProperty("message.prop.ref_src");
        String refBody = (String)mRawMsg.getProperty("message.prop.ref_body");
        String refMsgType = (String)mRawMsg.getProperty("message.prop.ref_original_msg_type");

        // A missing seqNo becomes -1, the same value kept when parsing fails.
        String seqNOstr = (String)mRawMsg.getProperty("message.prop.seqNo");
        if(seqNOstr == null){
            seqNOstr = "-1";
        }
        String content = null ;
        String ref_content = null ;
        String with = (String)mRawMsg.getProperty("message.prop.with") ;

        ChatMessage newMessage = new ChatMessage() ;
        //根据到消息的方向标记消息的方向
        boolean isMsgFromMe = AppConfigManager.getInstance().getUsername().equals(from.split("@")[0]);

        if(isMsgFromMe){
            newMessage.setDir("send_message");
            newMessage.setReadStatus("read");
        }else{
            newMessage.setDir("recv_message");
        }

        // For received messages the conversation partner is the sender's bare JID. For own
        // messages, echoed from another device, the "with" property names the partner.
        if(!isMsgFromMe){
            //收到别人发来的消息 with消息字段替换为from
            with = from ;
        }
        // The JID resource is preferred as the sender device. Without one, the source_device
        // property is used, except for the 10000000000 account, which gets "".
        if (fromHD == null || fromHD.equals("")){
            if (!from.contains("10000000000")) {
                fromHD = sourceDevice ;
            } else {
                fromHD = "";
            }
        }
        newMessage.setUniqueId(uniqueId);
        newMessage.setFrom(from);
        newMessage.setFromHD(fromHD);
        newMessage.setWith(with);
        newMessage.setDestroy(destroy);
        newMessage.setChatType(chatType);

        long seqNO = -1;
        try{
            seqNO = Long.parseLong(seqNOstr);
        }catch (Exception e){
            e.printStackTrace();
            Log.w("MessageManager" , "this message is:" + mRawMsg.toXML());
        }
        newMessage.setmSeqNO(seqNO);

        String akeyType = null;
        if(security.contains("encryption")){
            try {
                User u;
                if (!isMsgFromMe) {
                    u = ContacterManager.getInstance().getUserIncontacters(from);
                } else {
                    u = ContacterManager.getInstance().getUserMe();
                }
                akeyType = (String) mRawMsg.getProperty("message.prop.akey");
                // A missing akey, or one whose text contains "null", means an old client sent it.
                // The body is then stored as received and no decryption is tried.
                if (null == akeyType || (null != akeyType && akeyType.contains("null"))){
                    //兼容老用户，存在老版本客户端的消息会出现akeyType为null
                    Log.i("MessageManager", "recv encr message from old app ver " + u.getAppVer() + " user");
                    content = mRawMsg.getBody();
                    newMessage.setSecurity(security);
                    if(!TextUtils.isEmpty(refBody)){
                        ref_content = refBody;
                    }
                }else if (AKeyManager.getInstance().getWorkingAKey() != null){
                    //AKey存在，解密消息
                    Log.i("MessageManager", "recv encryption message and akey online, decrypt it.");
                    content = AKeyManager.getInstance().decryptData(u, mRawMsg.getBody(), akeyType).trim();
                    newMessage.setSecurity(security);
                    if(!TextUtils.isEmpty(refBody)){
                        ref_content = AKeyManager.getInstance().decryptData(u, refBody, akeyType).trim();
                    }
                }else {
                    //AKey不存在，直接保存原始消息
                    Log.i("MessageManager", "recv encryption message and akey offline, save the raw data.");
                    // With no working AKey the ciphertext is kept and the message is marked
                    // "raw_encryption" and "hide". Status is never set to "success" later, because
                    // of the checks on getSecurity().
                    content = mRawMsg.getBody();
                    newMessage.setSecurity("raw_encryption");
                    newMessage.setStatus("hide");
                    if(!TextUtils.isEmpty(refBody)){
                        ref_content = refBody;
                    }
                }
            }catch (Exception e){
                Log.e("MessageManager" , "decrypt the received message error.");
                e.printStackTrace();
                // Any failure while resolving the user or decrypting the body or quote discards
                // the message entirely; the caller gets null.
                return null ; //解密失败 消息丢弃
            }
        }else {
            //不是加密消息 直接存储
            content = mRawMsg.getBody();
            newMessage.setSecurity(security);
            if(!TextUtils.isEmpty(refBody)){
                ref_content = refBody;
            }
        }
        newMessage.setContent(content);

        if("card".equals(ctrlType)){
            //设置消息类型为名片
            newMessage.setType("card");
            // Card details are parsed from the content after any decryption.
            newMessage.loadsCardInfo(content);
        }else {
            //设置消息类型为聊天
            newMessage.setType("text");
        }
        newMessage.setAKeyType(akeyType);
        if (!"raw_encryption".equals(newMessage.getSecurity())) {
            newMessage.setStatus("success");
            Log.i("MessageManager", "get message status success");
        }

        // Without a sender time the local current time is used, and the timestamp is then derived
        // from it.
        if(time == null || time.length() == 0){
            time = DateUtil.getCurDateStr() ;
            Log.e("MessageManager" , "time is error!  local time:" + time);
        }

        if(timestamp == null || timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }

        newMessage.setTime(time);
        newMessage.setTimestamp(timestamp);

        handleTextReplyMessageAttachment(newMessage, refUid, refSrc, ref_content, refMsgType);

        return newMessage ;
    }

    /**
     * 对文本消息携带引用的处理
     */
    private static void handleTextReplyMessageAttachment(ChatMessage newMessage, String refUid,
            String refSrc, String ref_content, String refMsgType) {
        // A quote is attached only when its uid, source and body are all non-empty.
        if (TextUtils.isEmpty(refUid) || TextUtils.isEmpty(refSrc) || TextUtils.isEmpty(ref_content)) {
            return;
        }

        Log.i("MessageManager", "recv reply-message and package local message.");
        if (TextUtils.isEmpty(refMsgType)) {
            // If the sender gave no original type, the quoted message is looked up locally by uid.
            // If that also fails, "file" is assumed.
            ChatMessage replyMsg = MessageManager.getInstance().getOneMessageByUniqueId(refUid);
            if (null != replyMsg) {
                refMsgType = replyMsg.getType();
                Log.i("MessageManager", "find local replyMsg, and its type is " + refMsgType);
            }
        }
        if (TextUtils.isEmpty(refMsgType)) {
            refMsgType = "file";
            Log.i("MessageManager", "not find local replyMsg, default type is file");
        }

        Attachment att = new Attachment();
        att.setRefUid(refUid);
        att.setRefSrc(refSrc);
        att.setRefMsgType(refMsgType);
        // A quote body that parses as an Attachment is stored in its re-serialized form; otherwise
        // the text is kept as is.
        Attachment bodyAtt = Attachment.loads(ref_content);
        if (null != bodyAtt) {
            Log.i("MessageManager", "reference message body:" + bodyAtt.dumps());
            att.setRefBody(bodyAtt.dumps());
        } else {
            att.setRefBody(ref_content);
        }
        newMessage.setAttachment(att);
    }

    /**
     * Parses image, video, audio and file messages. Returns null when decryption fails, a path
     * escapes its directory, or a newer-format message has an unknown type.
     */
    private static ChatMessage parseSingleFileMessage(Message mRawMsg){
        //解析消息属性 如 from to
        if(mRawMsg == null){
            Log.w("MessageManager" , "raw message is null ,cancel parse");
            return null ;
        }
        String from = null ;
        String fromHD =null;
        // Customer-service senders keep the full from string with no resource split, and are then
        // mapped to the fixed account below.
        if (mRawMsg.getFrom().contains("customerservice")){
            from = mRawMsg.getFrom();
            fromHD = "";
        } else {
            String[] fromAndHD = mRawMsg.getFrom().split("/");
            from = fromAndHD[0];
            if (fromAndHD.length > 1) {
                fromHD = fromAndHD[1];
            }
        }
       if(from.contains("customerservice")) {
            from = StringUtil.getJidByName("u10000000000") ;
        }
        String time = (String)mRawMsg.getProperty("message.prop.time");
        String destroy = (String)mRawMsg.getProperty("message.prop.destroy");
        String security = (String)mRawMsg.getProperty("message.prop.security");
        String chatType = (String)mRawMsg.getProperty("message.prop.chattype");
        String recvType = (String)mRawMsg.getProperty("message.prop.ctrl.msgtype");
        String uniqueId =(String)mRawMsg.getProperty("message.prop.id");
        String timestamp = (String)mRawMsg.getProperty("message.prop.timestamp");
        String sourceDevice = (String)mRawMsg.getProperty("message.prop.source_device");

        String refUid = (String)mRawMsg.getProperty("message.prop.ref_uid");
        String refSrc = (String)mRawMsg.getProperty("message.prop.ref_src");
        String refBody = (String)mRawMsg.getProperty("message.prop.ref_body");
        String refType = (String)mRawMsg.getProperty("message.prop.ref_original_msg_type");

        String seqNOstr = (String)mRawMsg.getProperty("message.prop.seqNo");
        String content = null ;
        String with = (String)mRawMsg.getProperty("message.prop.with") ;
        // Unlike the text path there is no else here, so the 10000000000 account keeps a null or
        // empty fromHD.
        if (fromHD == null || fromHD.equals("")){
            if (!from.contains("10000000000")) {
                fromHD = sourceDevice;
            }
        }
        String ref_content = null ;

        ChatMessage newMessage = new ChatMessage() ;
        //根据从自己还是他人发来的判断消息的方向
        boolean isMsgFromMe = AppConfigManager.getInstance().getUsername().equals(from.split("@")[0]);
        if(isMsgFromMe){
            newMessage.setDir("send_message");
            newMessage.setReadStatus("read");
        }else{
            newMessage.setDir("recv_message");
        }
        String akeyType = null;

        if(!isMsgFromMe){
            //收到别人发来的消息with消息字段替换为from
            with = from ;
        }
        newMessage.setUniqueId(uniqueId);
        newMessage.setFrom(from);
        newMessage.setFromHD(fromHD);
        newMessage.setWith(with);
        newMessage.setDestroy(destroy);
        newMessage.setChatType(chatType);
        
        long seqNo = -1;
        try{
            // A null seqNo makes parseLong throw NumberFormatException, which leaves seqNo at -1.
            seqNo = Long.parseLong(seqNOstr);
        }catch (NumberFormatException e){
            e.printStackTrace();
            Log.w("MessageManager" , "this message is:" + mRawMsg.toXML());
        }
        newMessage.setmSeqNO(seqNo);

        if(security.contains("encryption")){
            try {
                User u;
                if (!isMsgFromMe) {
                    u = ContacterManager.getInstance().getUserIncontacters(from);
                } else {
                    u = ContacterManager.getInstance().getUserMe();
                }
                akeyType = (String) mRawMsg.getProperty("message.prop.akey");
                if (null == akeyType || (null != akeyType && akeyType.contains("null"))) {
                    //兼容老用户，存在老版本客户端的消息会出现akeyType为null
                    Log.i("MessageManager", "recv encr file message from old app ver " + u.getAppVer() + " user");
                    content = mRawMsg.getBody();
                    newMessage.setSecurity(security);
                    if (!TextUtils.isEmpty(refBody)) {
                        ref_content = refBody;
                    }
                } else if (AKeyManager.getInstance().getWorkingAKey() != null) {
                    //AKey存在，解密消息
                    Log.i("MessageManager", "recv encryption file message and akey online, decrypt it.");
                    content = AKeyManager.getInstance().decryptData(u, mRawMsg.getBody(), akeyType).trim();
                    newMessage.setSecurity(security);
                    if (!TextUtils.isEmpty(refBody)) {
                        ref_content = AKeyManager.getInstance().decryptData(u, refBody, akeyType).trim();
                    }
                } else {
                    //AKey不存在，直接保存原始消息
                    Log.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                    content = mRawMsg.getBody();
                    newMessage.setSecurity("raw_encryption");
                    newMessage.setStatus("hide");
                    if (!TextUtils.isEmpty(refBody)) {
                        ref_content = refBody;
                    }
                }
            }catch (Exception e){
                Log.e("MessageManager" , "decrypt the received file message error.");
                e.printStackTrace();
                return null ; //解密失败 消息丢弃
            }
        }else {
            //不是加密消息 直接存储
            content = mRawMsg.getBody();
            newMessage.setSecurity(security);
            if(!TextUtils.isEmpty(refBody)){
                ref_content = refBody;
            }
        }
        newMessage.setAKeyType(akeyType);
        newMessage.setContent(content);
        if(time == null || time.length() == 0){
            time = DateUtil.getCurDateStr() ;
            Log.e("MessageManager" , "time is error!  local time:" + time);
        }
        if(timestamp == null || timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }
        newMessage.setTime(time);
        newMessage.setTimestamp(timestamp);

        newMessage.setType(recvType);
        // Under "raw_encryption" the content is still ciphertext, so no attachment is parsed and
        // no paths are built.
        if (!"raw_encryption".equals(newMessage.getSecurity())) {
            Log.i("MessageManager", "recv file handler content " + content);
            Attachment att = Attachment.loads(content);
            Log.i("MessageManager", "recv file handler content,att: " + att);

            handleFileReplyMessageAttachment(newMessage, att, refUid, refSrc, ref_content, refType);
            //图片和视频消息
            if ("image".equals(recvType) || "video".equals(recvType)) {
                // Unless the image is anti-screenshot (1), the origin URI is cleared, so only the
                // thumbnail is fetched.
                if (att.getAntiShot() != 1) {
                    //非截图只下缩略图 将原始大图的路径置为空
                    att.setOriginUri("");
                }
                String savePath ;
                String dir = newMessage.getDir();
                if ("video".equals(recvType)) {
                    savePath = FileUtil.getVideoPathByWith(with);
                    if ("recv_message".equals(dir)) {
                        // The body is replaced by a localized placeholder for display; the media
                        // itself is reached through the attachment.
                        newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_video));
                    } else {
                        newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_video));
                    }
                    att.setSrcUri(savePath+ att.getKey() + ".decr");
                } else {
                    savePath = FileUtil.getImagePathByWith(with);
                   
                    // A non-zero origin text length means the image carries quoted text, so the
                    // text placeholder is shown instead of the picture one.
                    if(att.getOriginTextLen()!=0) {//有引用文字
                  	   if ("recv_message".equals(dir)) {
                           newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_text_message));
                       } else {
                           newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_text));
                       }
                     } else if ("recv_message".equals(dir)) {
                         newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_picture));
                     } else {
                         newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_picture));
                     }

                    String localKey;
                    // Anti-screenshot images are named locally by their origin key; others are
                    // named by their thumbnail-side key.
                    if (att.getAntiShot() == 1) {
                        localKey = att.getOriginKey();
                    } else {
                        localKey = att.getKey();
                    }
                    String imageName = ImageUtil.getLocalSrcImageNameByKey(localKey);
                    att.setSrcUri(savePath + imageName);
                }
                String thumbSaveName = savePath + att.getThumbKey() + ".decr";
                att.setThumbUri(thumbSaveName);
                // Both names are built from keys carried in the received content, so a key holding
                // ".." could point outside savePath. Either path failing the check drops the whole
                // message.
                if (!isInsideDir(savePath, att.getSrcUri()) || !isInsideDir(savePath, thumbSaveName)) {
                    Log.w("MessageManager" , "attachment path is outside of " + savePath);
                    return null;
                }
                newMessage.setAttachment(att);
                newMessage.setStatus("success");
                return newMessage;
            }

            try {
                // A non-empty thumbSize marks the newer attachment format. Without it, the older
                // audio naming below applies.
                if(att.getThumbSize() != null && att.getThumbSize().length() != 0){
                    Log.i("MessageManager" , "recv file from new app ver user." );
                    if("audio".equals(recvType)){
                        //收到的是语音文件
                        if (isMsgFromMe) {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_voice));
                        } else {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_voice));
                        }
                    }
                    else if("file".equals(recvType)){
                        Log.i("MessageManager" , "RECV A FILE");
                        recvFile(recvType , att , newMessage);
                    }
                    else{
                        Log.i("MessageManager" , "RECV A UNKWON");
                        // In the newer format an unknown type discards the message. The older
                        // branch returns the message with no attachment and no "success" status.
                        return null ;
                    }
                }else {
                    //没有缩略图的文件为老版本文件
                    if("audio".equals(recvType)){
                        //收到的是语音文件
                        if ("recv_message".equals(newMessage.getDir())) {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_voice));
                        } else {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_voice));
                        }
                        // Old encrypted audio is saved as key + ".decr" and plain audio as key.
                        // Any other security value leaves srcUri unset.
                        if("encryption".equals(security)){
                            //解密后的保存文件名和加密后的key一致
                            String audioDir = FileUtil.getAudioPathByWith(with);
                            String audioSrc = audioDir + att.getKey() + ".decr";
                            // Old-version audio builds its path from the received key too, so it
                            // gets the same containment check before the path is stored.
                            if (!isInsideDir(audioDir, audioSrc)) {
                                Log.w("MessageManager" , "attachment path is outside of " + audioDir);
                                return null;
                            }
                            att.setSrcUri(audioSrc);
                        }
                        else if("plain".equals(security)){
                            String audioDir = FileUtil.getAudioPathByWith(with);
                            String audioSrc = audioDir + att.getKey();
                            if (!isInsideDir(audioDir, audioSrc)) {
                                Log.w("MessageManager" , "attachment path is outside of " + audioDir);
                                return null;
                            }
                            att.setSrcUri(audioSrc);
                        }
                        else{
                            Log.w("MessageManager" , "other security type:" + security);
                        }
                    }
                    else if("file".equals(recvType)){
                        Log.i("MessageManager" , "RECV A FILE");
                        recvFile(recvType , att , newMessage);
                    }
                    else{
                        Log.i("MessageManager" , "RECV A UNKWON");
                        return newMessage ;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                newMessage.setStatus("error");
                return newMessage;
            }
            newMessage.setAttachment(att);
        }
        if (!"raw_encryption".equals(newMessage.getSecurity())) {
            newMessage.setStatus("success");
        }

        return newMessage ;
    }

    /**
     * Checks that path resolves to a location under dir once "..", "." and symlinks are resolved.
     * The separator is appended so that dir "/a/img" does not accept "/a/img2/x". A path such as
     * "/a/img/../x" becomes "/a/x" and is rejected. If either path cannot be resolved, the answer
     * is false and the caller drops the attachment.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
