package org.jivesoftware.smack;

/**
 * Stand-in for the public SASLAuthentication.authenticationFailed(String) of the Android build of
 * Smack: in Smack 3.2.1 the method is package-private, so a SASL mechanism outside this package
 * reports its failure through here.
 */
public final class SASLFailure {
    private SASLFailure() {
    }

    /** Ends the SASL negotiation of auth as failed with the given condition. */
    public static void authenticationFailed(SASLAuthentication auth, String condition) {
        auth.authenticationFailed(condition);
    }
}
