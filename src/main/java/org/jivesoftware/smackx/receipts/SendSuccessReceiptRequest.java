/*
 * Represents a request for a server receipt in the receipts namespace, carrying only an optional
 * id, which is the only value that toXML serializes.
 */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;

public class SendSuccessReceiptRequest implements PacketExtension {
    public static final String ELEMENT = "request";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/extend/server-receipts";
    /**
     * Stays null until setId is called; in that case toXML writes id='null'.
     */
    String id = null;

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return "http://akey.im/protocol/xmpp/extend/server-receipts";
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toXML() {
        return "<received xmlns='http://akey.im/protocol/xmpp/extend/server-receipts' id='" + this.id + "'/>";
    }
}
