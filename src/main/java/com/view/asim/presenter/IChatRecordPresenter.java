/*
 * Presenter contract for one chat's message history. It covers loading older and newer pages from
 * the database and keeping a message pool that is turned into display items. It also handles
 * sends, refresh events, sync completion and remote destruction of a session or a Jid. Display
 * items are either timestamps, a header, a bottom item or a wrapped message, each built by one of
 * the create methods.
 */
package com.view.asim.presenter;

import com.view.asim.event.RefreshMessageEvent;
import com.view.asim.model.ChatMessage;
import com.view.asim.model.ChatMessageItem;
import com.view.asim.model.MessagePool;
import com.view.asim.model.SessionExtension;

import java.util.List;

public interface IChatRecordPresenter {

    void jumpToMessage(ChatMessage msg);

    void handleSessionRemoteDestroy(Object message);

    void handleJidRemoteDestroy(String srcJid, long sessionId);

    void jumpToMessageListBottom();

    void pushUpChatRecord();

    void refreshItem(ChatMessageItem item);

    void sendOneMessage(ChatMessage msg);

    void handleRefreshEvent(RefreshMessageEvent event);

    boolean isDonotDisplayMessage(ChatMessage msg);

    SessionExtension getSessionInfo();

    void updateOneMessage(ChatMessage entry);

    /**
     * Takes the first and last visible row indexes of the list; handleUpDragEvent takes the same
     * pair.
     */
    void handleDownDragEvent(int visibleFirstRow, int visibleLastRow);

    void handleUpDragEvent(int visibleFirstRow, int visibleLastRow);

    void loadMessageFromDatabase(String mJid, boolean showSessionHeader);

    void handleSyncAllFinishEvent();

    void handleMsgPoolAfterSend(ChatMessage msg);

    void loadOneNewerPage(ChatMessage begin, ChatMessage end);

    /**
     * Takes the same begin and end messages as loadOneNewerPage, plus a flag for a downward drag.
     */
    void loadOneOlderPage(ChatMessage begin, ChatMessage end, boolean isDragDown);

    void handleSessionSyncFinishEvent();

    void destroy();

    void displayMessageByData(List<ChatMessageItem> itemList);

    void addMessageIntoMessagePool(ChatMessage msg);

    boolean isSkipThisMessage(ChatMessage msg);

    void justReplaceThisMsg(ChatMessage entry);

    int getMessagePosition(ChatMessage msg);

    void removeMessage(ChatMessage msg);

    void removeMessageBySrc(String thisMsgSrc);

    /**
     * generateChatItems yields display items, while assembleMessageList yields plain messages from
     * the same kind of pool.
     */
    List<ChatMessageItem> generateChatItems(MessagePool messagePool);

    ChatMessage getOneMessageByUid(String msgUid);

    void displayAllMessageInPool();

    List<ChatMessage> assembleMessageList(MessagePool messagePool);

    boolean needShowEncryption();

    void computeUnreadCount(String mJid);

    List<ChatMessage> getAllImageMessage();

    ChatMessageItem createTimestampItem(String content, long timestamp);

    ChatMessageItem createBottomItem();

    ChatMessageItem createHeaderItem();

    ChatMessageItem createMessageItem(ChatMessage msg);

    List<ChatMessage> readOlderPageMessageFromDB(String mJid, String uid);

    List<ChatMessage> readNewerPageMessageFromDB(String mJid, String uid);
}
