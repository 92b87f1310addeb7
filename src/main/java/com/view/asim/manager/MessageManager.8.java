package com.view.asim.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.view.asim.R;
import com.view.asim.dbg.Log;
import com.view.asim.model.Attachment;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.User;
import com.view.asim.utils.DateUtil;
import com.view.asim.utils.FileUtil;
import com.view.asim.utils.ImageUtil;
import com.view.asim.utils.StringUtil;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import org.jivesoftware.smack.packet.Message;

public class MessageManager {

    /**
     * 解析 截屏 消息
     */
    public static ChatMessage parseSingleScreenShotMessage(Message mRawMsg){
        // The resource part after "/" is removed, so only the bare address is kept as the sender.
        String from = mRawMsg.getFrom().split("/")[0];
        String time = (String) mRawMsg.getProperty("message.prop.time");
        String uniqueId = (String) mRawMsg.getProperty("message.prop.id");
        String timestamp= (String) mRawMsg.getProperty("message.prop.timestamp");

        String body = mRawMsg.getBody();	//body里面放的是截屏的类型

        String seqNOstr = (String) mRawMsg.getProperty("message.prop.seqNo");
        // -1 marks a sequence number that is missing or not numeric. The message is still built
        // and only logged.
        long seqNO=-1;
        try{
            seqNO = Long.parseLong(seqNOstr);
        }catch(Exception e){
            e.printStackTrace();
            Log.w("MessageManager","this message is:"+mRawMsg.toXML());
        }
        ChatMessage newMessage = new ChatMessage();
        newMessage.setmSeqNO(seqNO);

        String myname = AppConfigManager.getInstance().getUsername();		//自己名字
        // Only the local part before "@" is compared with our own username.
        boolean isMsgFromMe = myname.equals(from.split("@")[0]);
        String with;
        if (isMsgFromMe) {
            // For our own message, from is ourselves, so the other end comes from the "with"
            // property.
            with = (String) mRawMsg.getProperty("message.prop.with"); //消息另一端
        } else {
            with = from;
        }

        // A body other than the three known types leaves content, chat type, destroy and security
        // unset. Direction and status are still set below.
        if ("single_chat".equals(body)) {	//单人截屏

            newMessage.setUniqueId(uniqueId);
            newMessage.setDir("recv_message");	//消息方向
            newMessage.setFrom(from);	//谁发送的
            newMessage.setWith(with);			//对方(对方接收消息,自己名字;自己接收消息，对方名字)
            Log.i("MessageManager", "recv one screen shot,with:" + with.length());
            newMessage.setType("tips");	//设置消息类型
            newMessage.setDestroy("never_burn");    //是否阅后即焚
            newMessage.setChatType("single");
            newMessage.setTime(time);
            newMessage.setSecurity("plain");

        } else if ("unstable_chat".equals(body)) {

            newMessage.setUniqueId(uniqueId);
            newMessage.setDir("recv_message");
            newMessage.setFrom(from);
            newMessage.setWith(with);

            newMessage.setType("tips");
            newMessage.setDestroy("never_burn");
            newMessage.setChatType("unstable");
            newMessage.setSecurity("plain");
            newMessage.setTime(time);
            newMessage.setUnStableChatOwner(
                    (String) mRawMsg.getProperty("message.prop.unstablechatowner"));
        } else if ("burn_message".equals(body)){		//阅后即焚消息

            newMessage.setUniqueId(uniqueId);
            newMessage.setDir("recv_message");
            newMessage.setFrom(from);
            newMessage.setWith(with);

            newMessage.setChatType("single");
            newMessage.setType("tips");
            newMessage.setDestroy("never_burn");
            newMessage.setSecurity("plain");
            newMessage.setTime(time);
        }

        //设置timestamp
        if(timestamp==null||timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }
        newMessage.setTimestamp(timestamp);

        //设置content
        if ("single_chat".equals(body)) {
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_recv_a_screenshot_single));
        } else if ("unstable_chat".equals(body)) {
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_recv_a_screenshot_unstable));
        }else if("burn_message".equals(body)){
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_recv_a_screenshot_burn));
        }

        // This must come after the content is set from the body. It overrides the direction and
        // content for every body type when we sent the screenshot.
        if (isMsgFromMe) {
            newMessage.setDir("send_message");
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_screenshot));
        }

        newMessage.setStatus("success");
        return newMessage;
    }

    /**
     * 解析 群聊 截屏 消息
     */
    public static ChatMessage parseGroupScreenShotMessage(Message mRawMsg) {
        // In a group the sender's name is the resource after "/", not the room address. A from
        // without "/" throws.
        String from = StringUtil.getJidByName(mRawMsg.getFrom().split("/")[1]);
        String time = (String) mRawMsg.getProperty("message.prop.time");
        String with = (String) mRawMsg.getProperty("message.prop.with");
        String chatType = (String) mRawMsg.getProperty("message.prop.chattype");

        String uniqueId = (String) mRawMsg.getProperty("message.prop.id");
        String timestamp= (String) mRawMsg.getProperty("message.prop.timestamp");

        String seqNOstr = (String) mRawMsg.getProperty("message.prop.seqNo");
        String body = mRawMsg.getBody();

        long seqNO=-1;
        try{
            seqNO = Long.parseLong(seqNOstr);
        }catch(Exception e){
            e.printStackTrace();
            Log.w("MessageManager","this message is:"+mRawMsg.toXML());
        }

        ChatMessage newMessage = new ChatMessage();
        newMessage.setmSeqNO(seqNO);

        newMessage.setUniqueId(uniqueId);
        newMessage.setDir("recv_message");
        newMessage.setFrom(from);
        newMessage.setWith(with);

        newMessage.setType("tips");
        newMessage.setDestroy("never_burn");
        newMessage.setChatType(chatType);
        newMessage.setSecurity("plain");
        // The chat type from the property is kept unless the body names a known type.
        if ("group_chat".equals(body)) {
            newMessage.setChatType("group");
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_recv_a_screenshot_group));
        }else if("burn_message".equals(body)){
            newMessage.setChatType("group");
            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_recv_a_screenshot_burn));
        }

        newMessage.setStatus("success");
        // The time falls back to the local clock before the timestamp is derived. That way an
        // absent timestamp is never built from an empty time.
        if(time==null||time.length()==0){
            time = DateUtil.getCurDateStr();
            Log.e("MessageManager", "time is error!  local time:" + time);
        }

        //设置timestamp
        if(timestamp==null||timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }

        newMessage.setTime(time);
        newMessage.setTimestamp(timestamp);
        return newMessage;
    }

    /**
     * 解析 群聊 文件 消息
     */
    private static ChatMessage parseGroupFileMessage(Message mRawMsg) {
        String fromName = mRawMsg.getFrom().split("/")[1]; //消息from用户的名字
        String myName = AppConfigManager.getInstance().getUsername();	//自己名字

        String from = StringUtil.getJidByName(fromName);
        String time = (String) mRawMsg.getProperty("message.prop.time");
        String with = (String) mRawMsg.getProperty("message.prop.with");
        String destroy = (String) mRawMsg.getProperty("message.prop.destroy");

        String attention = (String) mRawMsg.getProperty("message.prop.attention");
        String security = (String) mRawMsg.getProperty("message.prop.security");
        String chatType = (String) mRawMsg.getProperty("message.prop.chattype");
        String recvType = (String) mRawMsg.getProperty("message.prop.ctrl.msgtype");
        String uniqueId = (String) mRawMsg.getProperty("message.prop.id");
        String akeyType = (String) mRawMsg.getProperty("message.prop.akey");

        String timestamp= (String) mRawMsg.getProperty("message.prop.timestamp");
        String beAtJids = (String) mRawMsg.getProperty("message.prop.at");

        //消息来源设备
        String sourceDevice = (String) mRawMsg.getProperty("message.prop.source_device");

        String  refUid = (String) mRawMsg.getProperty("message.prop.ref_uid");
        String  refSrc = (String) mRawMsg.getProperty("message.prop.ref_src");
        String  refBody = (String) mRawMsg.getProperty("message.prop.ref_body");
        String refType=(String) mRawMsg.getProperty("message.prop.ref_original_msg_type");
        String seqNOstr = (String) mRawMsg.getProperty("message.prop.seqNo");

        String ref_content=null;

        final ChatMessage newMessage = new ChatMessage();	//生成chatmessage
        newMessage.setUniqueId(uniqueId);
        // The comparison is with the resource name, so our own messages echoed by the group count
        // as sent and read.
        boolean isFromMe=myName.equals(fromName);
        if(isFromMe){	//自己发送
            newMessage.setDir("send_message");
            newMessage.setReadStatus("read");
        }else{
            newMessage.setDir("recv_message");
        }

        long seqNO=-1;
        try{
            seqNO = Long.parseLong(seqNOstr);
        }catch(Exception e){
            e.printStackTrace();
            Log.w("MessageManager","this message is:"+mRawMsg.toXML());
        }

        newMessage.setmSeqNO(seqNO);

        newMessage.setFrom(from);
        newMessage.setWith(with);
        newMessage.setDestroy(destroy);
        newMessage.setmAttention(attention);
        newMessage.setFromHD(sourceDevice);
        if ("attention".equals(attention)) {
            // For an "attention" message the received at-list is replaced by a one-element JSON
            // array holding our own username. For a user u1 that is ["u1"].
            beAtJids="[\"" + AppConfigManager.getInstance().getUsername() + "\"]";	//@别人做自己的名字
        }

        try {
            JSONArray beAtjids = (JSONArray) JSONArray.parse(beAtJids);
            newMessage.setmBeAtJidsList(beAtjids);
        } catch (JSONException e) {
            Log.w("MessageManager", "recv one at_message,parse be at jids failed");
        }
        newMessage.setChatType(chatType);
        newMessage.setSecurity(security);
        newMessage.setAKeyType(akeyType);
        newMessage.setContent("");

        if(time==null||time.length()==0){
            time = DateUtil.getCurDateStr();
            Log.e("MessageManager", "time is error!  local time:" + time);
        }


        //设置timestamp
        if(timestamp==null||timestamp.isEmpty()){
            timestamp = DateUtil.dateToStr(time);
        }

        newMessage.setTime(time);
        newMessage.setTimestamp(timestamp);
        newMessage.setType(recvType);

        // 解密
        String content;
        // A missing security value is only logged. The message then goes through the plain branch
        // below.
        if (security == null) {
            Log.w("MessageManager", "this illegal message" + mRawMsg.toXML());
        }
        // Encrypted content ends one of three ways. With no binding, the message is dropped. If
        // the sender is unknown, it is dropped too. With no working key, or when decryption throws
        // NoWorkingAKey or NoUser, the body stays undecrypted, security becomes "raw_encryption"
        // and status becomes "hide".
        if ("encryption".equals(newMessage.getSecurity())) {
            //解密消息
            String bindingId = ContacterManager.getInstance().getUserMe().getBindingID();
            if(TextUtils.isEmpty(bindingId)){
                Log.i("MessageManager","recv encryption fiel message but no binding, ignore it."+mRawMsg.toXML());
                return null;
            }
            if (AKeyManager.getInstance().getWorkingAKey()!=null) {
                try {
                    User u;
                    if(isFromMe){ //自己ID
                        u = ContacterManager.getInstance().getUserMe();
                    }else{
                        u = ContacterManager.getInstance().getUserInfoByName(fromName,false,true);
                    }
                    if(u==null)	{	//没有该用户
                        Log.w("MessageManager","this guy do not in this group,ignore this message"+mRawMsg.toXML());
                        return null;
                    }
                    // Decrypted text is trimmed. The quoted body is decrypted with the same user
                    // and type.
                    content = AKeyManager.getInstance().decryptData(u, mRawMsg.getBody(),newMessage.getType()).trim();
                    newMessage.setSecurity(security);
                    if(!TextUtils.isEmpty(refBody))
                        ref_content=AKeyManager.getInstance().decryptData(u, refBody,newMessage.getType()).trim();
                } catch (AKeyManager.NoWorkingAKey e) {
                    e.printStackTrace();
                    content = mRawMsg.getBody();
                    newMessage.setSecurity("raw_encryption");
                    newMessage.setStatus("hide");
                    if(!TextUtils.isEmpty(refBody))
                        ref_content=refBody;
                } catch (AKeyManager.NoUser e) {
                    e.printStackTrace();
                    newMessage.setSecurity("raw_encryption");
                    content = mRawMsg.getBody();
                    newMessage.setStatus("hide");
                    if(!TextUtils.isEmpty(refBody))
                        ref_content=refBody;
                }
            }else {
                newMessage.setSecurity("raw_encryption");
                content = mRawMsg.getBody();
                newMessage.setStatus("hide");
                if(!TextUtils.isEmpty(refBody))
                    ref_content=refBody;
            }
        } else {
            content = mRawMsg.getBody();
            Log.i("MessageManager", "not encryption");
            newMessage.setSecurity(security);
            if(!TextUtils.isEmpty(refBody))
                ref_content=refBody;
        }

        newMessage.setContent(content);
        if(!"raw_encryption".equals(security)){
            Log.i("MessageManager", "recv file handle content "+ content);
            // Content is expected to be a serialized Attachment. The reply and media handling
            // below use the parsed result.
            Attachment att = Attachment.loads(content);
            if(!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc)&& !TextUtils.isEmpty(ref_content)) {
                if (AppConfigManager.getInstance().getUsername().equals(refSrc.split("@")[0])) {
                    newMessage.setReplyInfo("replyMe");
                }

                //解析回复消息
                handleFileReplyMessageAttachment(newMessage, att,refUid, refSrc,ref_content, refType);
            }
            if ("image".equals(recvType) ||"video".equals(recvType)) { //图片  视频
                // Only when anti-screenshot is exactly 1 is the origin URI kept. Any other value
                // clears it.
                if(att.getAntiShot()!=1){    //不开启防截屏（即确实是原图），将原始图置空
                    att.setOriginUri("");
                }
                String fileSavePath; //文件储存路径
                if ("video".equals(recvType)) {
                    fileSavePath = FileUtil.getVideoPathByWith(with);
                    if ("recv_message".equals(newMessage.getDir())) {
                        newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_video));
                    }else{
                        newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_video));
                    }
                    // The video source is the key plus ".decr" inside this chat's video folder.
                    att.setSrcUri(FileUtil.getVideoPathByWith(with)+ att.getKey() + ".decr");
                }else{
                    fileSavePath = FileUtil.getImagePathByWith(with);
                    if (att.getOriginTextLen() != 0){   //长文本图片
                        if ("recv_message".equals(newMessage.getDir())) {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_text_message));
                        }else{
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_text));
                        }
                    }else{
                        if ("recv_message".equals(newMessage.getDir())) {
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_picture));
                        }else{
                            newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_picture));
                        }
                    }
                    String key;
                    // With anti-screenshot on, the local file is named after the origin key rather
                    // than the display key.
                    if(att.getAntiShot()==1){
                        key = att.getOriginKey();  //若开启防截屏，储存路径应为原图key
                    }else{
                        key = att.getKey();
                    }
                    String imageName = ImageUtil.getLocalSrcImageNameByKey(key);
                    att.setSrcUri(FileUtil.getImagePathByWith(with) + imageName);
                }
                // The thumbnail always goes in the same folder as the source, named by the
                // thumbnail key plus ".decr".
                final String thumbSaveName = fileSavePath + att.getThumbKey() + ".decr";
                // Keys come from the received content. A key holding ".." or separators could
                // resolve outside the chat's folder. Both the source and the thumbnail path are
                // checked before either is stored on the attachment, and the whole message is
                // dropped if either leaves the folder.
                if (!isInsideFolder(fileSavePath, att.getSrcUri())
                        || !isInsideFolder(fileSavePath, thumbSaveName)) {
                    Log.w("MessageManager", "attachment path leaves its folder, ignore this message");
                    return null;
                }
                att.setThumbUri(thumbSaveName);
                newMessage.setAttachment(att);	//设置附件
                newMessage.setStatus("success");
                return newMessage;
            }

            if ("audio".equals(recvType)){
                if ("recv_message".equals(newMessage.getDir())) {
                    newMessage.setContent(StringUtil.getStringFromResource(R.string.get_a_voice));
                }else{
                    newMessage.setContent(StringUtil.getStringFromResource(R.string.you_send_a_voice));
                }
                String audioFolder = FileUtil.getAudioPathByWith(with);
                // The check is made on the path without ".decr". That suffix only extends the last
                // name and cannot move the file to another folder.
                if (!isInsideFolder(audioFolder, audioFolder + att.getKey())) {
                    Log.w("MessageManager", "attachment path leaves its folder, ignore this message");
                    return null;
                }
                // Encrypted audio is stored with ".decr". Plain audio uses the bare key. Any other
                // security value leaves the source unset.
                if ("encryption".equals(security)) {
                    att.setSrcUri(audioFolder + att.getKey() + ".decr");
                }else if("plain".equals(security)){
                    att.setSrcUri(audioFolder + att.getKey());
                }else{
                    Log.w("MessageManager", "other security type:" + security);
                }
            }else if ("file".equals(recvType)){
                recvFile(recvType, att, newMessage);
            }

            newMessage.setAttachment(att);
        }
        if(!"raw_encryption".equals(security)){
            newMessage.setStatus("success");
        }
        return newMessage;
    }

    private static void handleFileReplyMessageAttachment(ChatMessage newMessage, Attachment att, String refUid,
                                                         String refSrc, String refContent, String refMsgType) {
        if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc)&& !TextUtils.isEmpty(refContent)) {
            Log.i("MessageManager", "recv reply-message and package local message.");
            // The quoted type is taken in this order: the received property, then the type of the
            // stored local message with that id, then "file".
            if(TextUtils.isEmpty(refMsgType)){
                ChatMessage replyMsg = MessageManager.getInstance().getOneMessageByUniqueId(refUid);
                if(replyMsg != null){
                    refMsgType = replyMsg.getType();
                    Log.i("MessageManager", "find local replyMsg, and its type is "+refMsgType);
                }
            }
            if(TextUtils.isEmpty(refMsgType)){
                refMsgType = "file";
                Log.i("MessageManager", "not find local replyMsg, default type is file");
            }

            att.setRefUid(refUid);
            att.setRefSrc(refSrc);
            att.setRefMsgType(refMsgType);

            //如果是Attachment对象的content，则重新序列化后setRefBody
            Attachment att_bodyAtt = Attachment.loads(refContent);
            if(att_bodyAtt!=null){
                att.setRefBody(att_bodyAtt.dumps());
            }else{
                att.setRefBody(refContent);
            }
            newMessage.setAttachment(att);
        }
    }

    /**
     * Canonical paths resolve "." and ".." segments and symbolic links before comparing. The
     * appended separator keeps a sibling such as "/x/img2/a" from passing for folder "/x/img". An
     * IOException counts as outside, so the caller drops the message.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static void recvFile(String type,Attachment att,ChatMessage msg){
        String downloadUrl;
        try {
            String key = att.getKey();
            Log.d("MessageManager", "download image key:" + key);
            downloadUrl = FileUtil.getDownloadUrlByKey(
                    URLEncoder.encode(key, "UTF-8").replaceAll("\\+", "%20"));
            Log.i("MessageManager","download image url at downloadImage(Attachment att, ChatMessage msg):"+downloadUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            msg.setStatus("error");
            return;
        }

        // Only the "file" type gets display text. Other types keep the content already set.
        if("file".equals(type)){
            if("recv_message".equals(msg.getDir()))
                msg.setContent(StringUtil.getStringFromResource(R.string.get_a_file));
            else
                msg.setContent(StringUtil.getStringFromResource(R.string.you_send_a_file));
        }else{
            Log.w("MessageManager", "type is null ,you can check it");
        }
        // For files the source is the download URL, not a local path. "undownload" marks that
        // nothing has been fetched yet.
        att.setSrcUri(downloadUrl);
        att.setFileStatus("undownload");
        msg.setAttachment(att);
    }

}
