package org.jivesoftware.smack;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Stand-in for the four-argument Roster.createEntry of Smack's Android build, which Smack 3.2.1 lacks:
 * the contact is added to the roster, then asked for a subscription whose presence carries a status
 * text (the app puts the friend request's message there, and reads it back from the presence's status).
 */
public final class RosterEntryRequest {

    private RosterEntryRequest() {
    }

    public static void createEntry(Connection connection, String user, String name, String[] groups,
            String status) throws XMPPException {
        RosterPacket roster = new RosterPacket();
        roster.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(user, name);
        if (groups != null) {
            for (String group : groups) {
                if (group != null && group.trim().length() > 0) {
                    item.addGroupName(group);
                }
            }
        }
        roster.addRosterItem(item);
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(roster.getPacketID()));
        connection.sendPacket(roster);
        IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (reply == null) {
            throw new XMPPException("No response from the server.");
        } else if (reply.getType() == IQ.Type.ERROR) {
            throw new XMPPException(reply.getError());
        }
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(user);
        subscribe.setStatus(status);
        connection.sendPacket(subscribe);
    }
}
