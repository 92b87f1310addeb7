/*
 * Trust manager that pins server TLS certificates to a CA bundled as a raw resource. The
 * constructor records the target host and loads the pinned certificate. checkServerTrusted then
 * runs four checks in order, each throwing CertificateException on failure: chain linkage and
 * signatures, host name against the leaf subject, validity dates, and presence of the pinned
 * certificate. Both the constructor and the check skip all work when
 * AkeyChatUtils.isNeedVerifyCertificate returns false.
 */
package com.view.asim.abkey.model;

import android.util.Log;

import com.view.asim.R;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.utils.AkeyChatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

/**
 * method to implement certificate pinning
 */
public class AkeyChatX509 implements X509TrustManager {

	private static final String TAG = "AkeyChatX509";

	private X509Certificate pinnedCACert = null;

	private String domain;
	
	/**
	 * When verification is disabled, this returns early and leaves domain and pinnedCACert null.
	 */
	public AkeyChatX509(URL url) throws CertificateException {
		
		Log.i(TAG, "request url: " + url);
		if (!AkeyChatUtils.isNeedVerifyCertificate()) {
			Log.w(TAG, "do not need verify certificate");
			return ;
		}
		// The host saved here is later compared with the leaf certificate's subject name.
		domain = url.getHost();
		// load the pinned CA certificate from our raw resources
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		InputStream caFile = ApplicationContext.get().getResources().openRawResource(R.raw.intermediate_ca);
		// The finally block closes the resource stream even if parsing fails. A close failure is
		// only logged and does not abort construction.
		try {
			pinnedCACert = (X509Certificate) certFactory.generateCertificate(caFile);
		} finally {
			try {
				caFile.close();
			} catch (IOException e) {
				Log.w(TAG, "close pinned certificate stream failed");
			}
		}
		Log.i(TAG, "pinned certificate: " + pinnedCACert.getSubjectDN().getName());
		
	}

	public void checkClientTrusted(X509Certificate[] cert, String s)
			throws CertificateException
	{
	}
	
	/**
	 * The checks run in order and stop at the first failure. Index 0 is treated as the leaf, and
	 * higher indices as its issuers.
	 */
	public void checkServerTrusted(X509Certificate[] certArray, String authType)
			throws CertificateException {
		
		if (!AkeyChatUtils.isNeedVerifyCertificate()) {
			Log.w(TAG, "do not need verify certificate-check-server-trusted");
			return ;
		}
		
		// certification chain
		final int nSize = certArray.length;
		String domainStr = certArray[0].getSubjectDN().getName();

		// certificate chain
		Principal prevIssuer = null;
		// The loop walks from the last certificate down to the leaf, so each certificate is
		// checked against the one just above it, whose subject is held in prevIssuer.
		for (int i = nSize-1; i >= 0; i--) {
			X509Certificate cert = certArray[i];
			Principal thisSubject = cert.getSubjectDN();
			Principal thisIssuer = cert.getIssuerDN();
			// Every certificate except the leaf must be a CA; getBasicConstraints returns -1 for
			// non-CA certificates.
			if (i > 0 && cert.getBasicConstraints() < 0) {
				throw new CertificateException("issuer is not a CA of " + domainStr);
			}

			// compare issuer & subject
			if (prevIssuer != null) {
				// The issuer must match the previous certificate's subject, and the signature must
				// verify with that certificate's key at index i+1.
				if (thisIssuer.equals(prevIssuer) == false) {
					throw new CertificateException("subject/issuer verification failed of " + domainStr);
				}
				try {
					// verify the signature
					PublicKey prevKey = certArray[i+1].getPublicKey();
					cert.verify(prevKey);
				} catch (GeneralSecurityException e) {
					throw new CertificateException("signature verification failed of " + domainStr);
				}
			}
			prevIssuer = thisSubject;
		}
		Log.i(TAG, "cert chain trusted " + domainStr);

		// Example: the subject "CN=*.foo.test, O=X" loses "CN=", is cut at the comma to
		// "*.foo.test", and loses "*." to give "foo.test". The host "api.foo.test" then passes by
		// suffix, and "foo.test" passes by equality. A subject not starting with "CN=" is compared
		// whole.
		String subdomainStr = domainStr;
		String akmTestPrefix = "CN=";
		if (subdomainStr.startsWith(akmTestPrefix)) {
			subdomainStr = subdomainStr.substring(akmTestPrefix.length());
			int commaIdx = subdomainStr.indexOf(',');
			if (commaIdx >= 0) {
				subdomainStr = subdomainStr.substring(0, commaIdx).trim();
			}
			Log.i(TAG, "its our test domain check pass");
		}
		if (subdomainStr.startsWith("*.")) {
			subdomainStr = subdomainStr.substring(2);
		}
		String hostName = domain.toLowerCase(Locale.US);
		String certName = subdomainStr.toLowerCase(Locale.US);
		// Comparison is case-insensitive. An empty name always fails, and a host such as
		// "xfoo.test" does not match "foo.test" because the suffix must include the dot.
		if (certName.length() == 0
				|| (!hostName.equals(certName) && !hostName.endsWith("." + certName))) {
			throw new CertificateException("target verification failed of " + domainStr);
		}
		Log.i(TAG, "cert domain trusted " + domainStr);
		
		// check date
		final Date currentTime = new Date();
		// Every certificate in the chain, not just the leaf, must be valid at the current time.
		for (int i = 0; i < nSize; i++) {
			X509Certificate cert = certArray[i];
			try {
				cert.checkValidity(currentTime);
			} catch (GeneralSecurityException e) {
				throw new CertificateException("invalid date of " + domainStr);
			}
		}
		Log.i(TAG, "cert expired trusted " + domainStr);

		// check pinned certificate
		boolean foundPinnedCert = false;
		// The chain passes only if one of its certificates equals the pinned CA, where
		// Certificate.equals compares encoded forms.
		for (X509Certificate cert : certArray) {
			if (cert.equals(pinnedCACert)) {
				foundPinnedCert = true;
				break;
			}
		}
		if (!foundPinnedCert) {
			throw new CertificateException("no matching pinned certificate found of " + domainStr);
		}

		Log.i(TAG, "cert pinning trusted " + domainStr);
	}
	   
    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }
}
