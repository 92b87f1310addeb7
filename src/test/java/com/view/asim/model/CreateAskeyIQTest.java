/*
 * Checks that a CreateAskeyIQ is a SET request whose child XML starts with the createaskeydata
 * element and carries the four constructor arguments as a base64 protobuf. It also checks that the
 * Provider turns a result element into an OpBaseResult, while an element with no result leaves the
 * response null.
 */
package com.view.asim.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Xml;

import com.asim.protobuf.Akeychat;
import com.view.asim.comm.ApplicationContext;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Base64;

/** A new key binding: the request as the server reads it, and the reply the app checks. */
@RunWith(RobolectricTestRunner.class)
public class CreateAskeyIQTest {

    @Before
    public void setUp() {
        // ApplicationContext is given the Robolectric application before each IQ is built.
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void requestCarriesTheBindingAndReplyGivesTheReturnCode() throws Exception {
        CreateAskeyIQ iq = new CreateAskeyIQ("u1", "SN0001", "123456", "akey.tf");
        assertEquals(IQ.Type.SET, iq.getType());
        String xml = iq.getChildElementXML();
        // Index 0 means nothing precedes the element. The namespace is in single quotes here, so
        // the expected text must match exactly.
        assertEquals(0, xml.indexOf("<createaskeydata xmlns='" + CreateAskeyIQ.NAMESPACE + "'><req>"));
        String req = xml.substring(xml.indexOf("<req>") + 5, xml.indexOf("</req>"));
        Akeychat.OfAskeyDataRequestForCU sent = Akeychat.OfAskeyDataRequestForCU.parseFrom(
                Base64.getMimeDecoder().decode(req));
        assertEquals("u1", sent.getUsername());
        assertEquals("SN0001", sent.getSn());
        assertEquals("123456", sent.getPasscode());
        assertEquals("akey.tf", sent.getKeydata());

        // Whatever return code is set here must come back unchanged through the provider.
        Akeychat.OpBaseResult result = Akeychat.OpBaseResult.newBuilder().setReturnCode(3).build();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<createaskeydata xmlns=\"" + CreateAskeyIQ.NAMESPACE + "\"><result>"
                + Base64.getEncoder().encodeToString(result.toByteArray()) + "</result></createaskeydata>"));
        parser.next();
        CreateAskeyIQ reply = (CreateAskeyIQ) new CreateAskeyIQ.Provider().parseIQ(parser);
        assertEquals(3, reply.getResponse().getReturnCode());

        // A self-closing element carries no result, so the response stays null rather than
        // becoming an empty result.
        parser.setInput(new StringReader("<createaskeydata xmlns=\"" + CreateAskeyIQ.NAMESPACE + "\"/>"));
        parser.next();
        assertNull(((CreateAskeyIQ) new CreateAskeyIQ.Provider().parseIQ(parser)).getResponse());
    }
}
