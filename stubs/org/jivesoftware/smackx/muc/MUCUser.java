package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for MUCUser of the Android build of Smack, whose item carries the two version codes that
 * the app's server adds to the muc#user item as attributes "versioncode" and
 * "mucroomlistversioncode". Smack 3.2.1's MUCUser.Item has neither, so this subclass's Item
 * carries them, and its Provider (registered for "x" in "http://jabber.org/protocol/muc#user",
 * in place of Smack's) parses the whole element (XEP-0045) into it.
 */
public class MUCUser extends org.jivesoftware.smackx.packet.MUCUser {

    @Override
    public Item getItem() {
        return (Item) super.getItem();
    }

    public static class Item extends org.jivesoftware.smackx.packet.MUCUser.Item {
        private final String versionCode;
        private final String mucRoomListVersionCode;

        public Item(String affiliation, String role, String versionCode, String mucRoomListVersionCode) {
            super(affiliation, role);
            this.versionCode = versionCode;
            this.mucRoomListVersionCode = mucRoomListVersionCode;
        }

        /** The group's version code, or null when the server sent none. */
        public String getVersionCode() {
            return versionCode;
        }

        /** The version code of the user's group list, or null when the server sent none. */
        public String getMucRoomListVersionCode() {
            return mucRoomListVersionCode;
        }
    }

    public static class Provider implements PacketExtensionProvider {
        @Override
        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            MUCUser x = new MUCUser();
            int depth = parser.getDepth();
            // the child element whose <reason/> or <actor/> comes next
            Object parent = null;
            while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if ("item".equals(name)) {
                    Item item = new Item(attr(parser, "affiliation"), attr(parser, "role"),
                            attr(parser, "versioncode"), attr(parser, "mucroomlistversioncode"));
                    item.setJid(attr(parser, "jid"));
                    item.setNick(attr(parser, "nick"));
                    x.setItem(item);
                    parent = item;
                } else if ("actor".equals(name) && parent instanceof Item) {
                    ((Item) parent).setActor(attr(parser, "jid"));
                } else if ("invite".equals(name)) {
                    Invite invite = new Invite();
                    invite.setFrom(attr(parser, "from"));
                    invite.setTo(attr(parser, "to"));
                    x.setInvite(invite);
                    parent = invite;
                } else if ("decline".equals(name)) {
                    Decline decline = new Decline();
                    decline.setFrom(attr(parser, "from"));
                    decline.setTo(attr(parser, "to"));
                    x.setDecline(decline);
                    parent = decline;
                } else if ("destroy".equals(name)) {
                    Destroy destroy = new Destroy();
                    destroy.setJid(attr(parser, "jid"));
                    x.setDestroy(destroy);
                    parent = destroy;
                } else if ("status".equals(name)) {
                    x.setStatus(new Status(attr(parser, "code")));
                } else if ("password".equals(name)) {
                    x.setPassword(parser.nextText());
                } else if ("reason".equals(name)) {
                    String reason = parser.nextText();
                    if (parent instanceof Item) {
                        ((Item) parent).setReason(reason);
                    } else if (parent instanceof Invite) {
                        ((Invite) parent).setReason(reason);
                    } else if (parent instanceof Decline) {
                        ((Decline) parent).setReason(reason);
                    } else if (parent instanceof Destroy) {
                        ((Destroy) parent).setReason(reason);
                    }
                }
            }
            return x;
        }

        private static String attr(XmlPullParser parser, String name) {
            return parser.getAttributeValue("", name);
        }
    }
}
