/*
 * Builds the all-info sync request, which asks the XMPP service for changes since given version
 * codes, and decodes the reply into an AllSyncResponse protobuf. A caller passes a SparseArray
 * that maps sync types to version codes. getChildElementXML turns each recognised type into a
 * sub-request of one AllSyncRequest, serialises it and puts it Base64-encoded inside a req
 * element. Replies go through the nested Provider, which creates an instance with the no-argument
 * constructor and hands each text event to parseResults.
 */
package com.view.asim.model;

import android.util.SparseArray;

import com.asim.protobuf.Akeychat;
import com.view.asim.dbg.Log;
import com.view.asim.manager.AppConfigManager;
import com.view.asim.utils.Base64;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AllSyncIQ extends IQ {

    private final static String TAG = AllSyncIQ.class.getSimpleName();

    public final static String ELEMENT = "allinfosync";
    public final static String NAMESPACE = "http://akey.im/protocol/xmpp/iq/allinfosync";

    /**
     * sync type (1-5) mapped to the version code to sync from.
     */
    private SparseArray<Long> mSyncInfo;

    /**
     * 加载返回的数据对象
     */
    private Akeychat.AllSyncResponse mAllSyncResponse;
    /**
     * 请求发送返回的服务端结果数据
     */
    private String mResult;

    /**
     * True only for instances made by the info constructor. It decides whether getChildElementXML
     * writes a req element or puts the raw reply text in a result element.
     */
    private boolean isSend;

    /**
     * The info map is the only source of version codes, so a null argument throws
     * IllegalArgumentException.
     */
    public AllSyncIQ(SparseArray<Long> info) {
        if (info == null) {
            throw new IllegalArgumentException("sync info shouldnot be null");
        }
        isSend = true;
        mSyncInfo = info;

        setType(Type.GET);
        setTo(AppConfigManager.getInstance().getServer().getXmppServiceName());
    }

    /**
     * Used by the Provider for replies. mSyncInfo stays null and isSend stays false, so an element
     * built from this instance holds the received text instead of a request.
     */
    public AllSyncIQ() {

    }

    @Override
    public String getChildElementXML() {
        Akeychat.AllSyncRequest.Builder allSyncBuilder = Akeychat.AllSyncRequest.newBuilder();
        if (mSyncInfo != null) {
            for (int i = 0; i < mSyncInfo.size(); i++) {// 遍历需要同步的类型
                int key = mSyncInfo.keyAt(i);// 同步类型

                // Keys 1 to 5 select public info, private info, the AkeyXiaomi object, friends and
                // MUC rooms; any other key is skipped. For example, {1: 5, 4: 12} yields a request
                // with a public sync at version 5 and a friends sync at version 12.
                switch (key) {// 同步类型
                    case 1:
                        Akeychat.SingleObjectSyncRequest.Builder basebuilder = Akeychat.SingleObjectSyncRequest.newBuilder();
                        // The stored Long is unboxed when passed to the protobuf setter, so every
                        // key present must map to a non-null value.
                        basebuilder.setVersioncode(mSyncInfo.get(key));// VersionCode
                        allSyncBuilder.setMyPublicSync(basebuilder);
                        break;





                    case 2:
                        Akeychat.SingleObjectSyncRequest.Builder privateinfoBuilder = Akeychat.SingleObjectSyncRequest
                                .newBuilder();
                        privateinfoBuilder.setVersioncode(mSyncInfo.get(key));// VersionCode
                        allSyncBuilder.setMyPrivateSync(privateinfoBuilder);
                        break;


                    case 3:
                        Akeychat.SingleObjectSyncRequest.Builder akeyxiaoMiBuilder = Akeychat.SingleObjectSyncRequest
                                .newBuilder();
                        akeyxiaoMiBuilder.setVersioncode(// VersionCode
                                mSyncInfo.get(key));
                        allSyncBuilder.setAkeyXiaomiSync(akeyxiaoMiBuilder);
                        break;




                    case 4:
                        Akeychat.FriendsSyncRequest.Builder friendsBuilder = Akeychat.FriendsSyncRequest
                                .newBuilder();
                        friendsBuilder.setVersioncode(mSyncInfo.get(key));// VersionCode
                        allSyncBuilder.setFriendsSyncRequest(friendsBuilder);
                        break;





                    case 5:
                        Akeychat.MucRoomsSyncRequest.Builder mucRommBuilder = Akeychat.MucRoomsSyncRequest
                                .newBuilder();
                        mucRommBuilder.setVersioncode(mSyncInfo.get(key));// VersionCode
                        allSyncBuilder.setMucroomsSyncRequest(mucRommBuilder);
                        break;

                }

            }
        }

        StringBuilder sbuilder = new StringBuilder();
        sbuilder.append("<" + ELEMENT + " xmlns=\"" + NAMESPACE + "\">");
        if (isSend) {
            // The whole AllSyncRequest is serialised to protobuf bytes and Base64-encoded so that
            // it can travel as XML text.
            sbuilder.append("<req>" + Base64.encodeBytes(allSyncBuilder.build().toByteArray()) + "</req>");
        } else {
            sbuilder.append("<result>" + mResult + "</result>");
        }
        sbuilder.append("</" + ELEMENT + ">");
        return sbuilder.toString();
    }

    protected void parseResults(XmlPullParser parser) throws Exception {

        try {
            // Keeps the raw Base64 text, then decodes and parses it. On failure the exception is
            // printed and mAllSyncResponse keeps its earlier value, which is null for a fresh
            // reply object.
            this.mResult = parser.getText();

            mAllSyncResponse = Akeychat.AllSyncResponse.parseFrom(Base64.decode(mResult));

            Log.i(TAG, "we get result:" + mResult + mAllSyncResponse.getUserPublicSyncResponse().getRemark() + ",ver_code:" + mAllSyncResponse.getUserPublicSyncResponse().getVersioncode());


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Akeychat.AllSyncResponse getmAllSyncResponse() {
        return mAllSyncResponse;
    }

    public static class Provider implements IQProvider {

        public Provider() {
            super();
        }

        public IQ parseIQ(XmlPullParser parser) throws Exception {
            AllSyncIQ result = new AllSyncIQ();
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                    result.parseResults(parser);

                } else if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals(ELEMENT)) {
                    done = true;
                }
            }
            return result;
        }
    }
}
