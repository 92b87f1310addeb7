package com.novell.sasl.client;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * Stand-in for the DIGEST-MD5 SASL client that the Android build of Smack carries: the JDK's
 * javax.security.sasl does DIGEST-MD5, so getClient hands on to it.
 */
public class DigestMD5SaslClient {
    private DigestMD5SaslClient() {
    }

    /** A DIGEST-MD5 client, or null when none is available. */
    public static SaslClient getClient(String authorizationId, String protocol, String serverName,
            Map<String, ?> props, CallbackHandler cbh) throws SaslException {
        return Sasl.createSaslClient(new String[] { "DIGEST-MD5" }, authorizationId, protocol,
                serverName, props, cbh);
    }
}
