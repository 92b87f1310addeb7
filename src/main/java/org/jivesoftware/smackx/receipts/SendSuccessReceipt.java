/*
 * Models a server receipt extension carrying a message id, a type and a timestamp, all kept as
 * plain strings. The nested Provider builds it from the parsed element's attributes, and toXML
 * writes the same three attributes back out under the receipts namespace.
 */
package org.jivesoftware.smackx.receipts;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.provider.EmbeddedExtensionProvider;

public class SendSuccessReceipt implements PacketExtension {
    public static final String ELEMENT = "received";
    public static final String NAMESPACE = "http://akey.im/protocol/xmpp/extend/server-receipts";
    private String id;
    private String timestamp;
    private String type;

    public static class Provider extends EmbeddedExtensionProvider {
        @Override
        protected PacketExtension createReturnExtension(String currentElement, String currentNamespace, Map<String, String> attributeMap, List<? extends PacketExtension> content) {
            // Reads attributes by name, so an attribute missing from the element gives a null
            // field; embedded child content is not used.
            return new SendSuccessReceipt(attributeMap.get("id"), attributeMap.get("type"), attributeMap.get("timestamp"));
        }
    }

    public String getTimestamp() {
        return this.timestamp;
    }

    public SendSuccessReceipt(String id, String type, String timestamp) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
    }

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        // Fields are concatenated straight into the attribute values, so a null field is written
        // as the text null.
        return "<received xmlns='http://akey.im/protocol/xmpp/extend/server-receipts' id='" + this.id + "' type='" + this.type + "' timestamp='" + this.timestamp + "'/>";
    }
}
