/*
 * Socket factory for HTTPS to the enterprise and config servers that hands out sockets built from
 * its own TLS context, whose only trust manager is an AkeyChatX509 bound to the target URL.
 * getFixedSocketFactory is the entry point: it first builds a fresh key store holding the bundled
 * intermediate CA with getKeystore, then passes that store to the parent constructor and the URL
 * to the trust manager. The parent keeps the store, but both createSocket overrides bypass it and
 * use sslContext.
 */
package com.view.asim.model;

import com.view.asim.R;
import com.view.asim.abkey.model.AkeyChatX509;
import com.view.asim.comm.ApplicationContext;
import com.view.asim.dbg.Log;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * 访问企业/配置服务器的https套接字工厂：信任库只含打包的中间CA证书(R.raw.intermediate_ca)，
 * 服务器证书链由AkeyChatX509校验(证书链、域名、有效期和证书固定)。
 */
public class AKeyChatSecureSocketFactory extends SSLSocketFactory {

	private static final String TAG = "AKeyChatSecureSocketFactory";

	/**
	 * Created per instance and initialised in the constructor. Any socket made before init would
	 * have no trust manager.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public AKeyChatSecureSocketFactory(KeyStore truststore, URL url) throws GeneralSecurityException {
		super(truststore);
		// Null key managers mean no client certificate is offered, and a null SecureRandom lets
		// the platform choose one.
		sslContext.init(null, new TrustManager[] { new AkeyChatX509(url) }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket, so the handshake is checked by AkeyChatX509
		// and not by the parent's store.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	/**
	 * 读取打包的中间CA证书，放入一个新的信任库
	 */
	public static KeyStore getKeystore() throws GeneralSecurityException, IOException {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null stream and password creates an empty store. The store must be loaded
		// before setCertificateEntry can be called.
		trustStore.load(null, null);
		InputStream caFile = ApplicationContext.get().getResources().openRawResource(R.raw.intermediate_ca);
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate ca = (X509Certificate) certFactory.generateCertificate(caFile);
			trustStore.setCertificateEntry("intermediate_ca", ca);
			Log.i(TAG, "trust store with ca: " + ca.getSubjectDN().getName());
		} finally {
			// Runs even when the certificate fails to parse, so the raw resource stream is never
			// left open.
			caFile.close();
		}
		return trustStore;
	}

	/**
	 * @param url 要访问的地址，证书的域名按它的主机名校验
	 */
	public static SSLSocketFactory getFixedSocketFactory(URL url) throws GeneralSecurityException, IOException {
		return new AKeyChatSecureSocketFactory(getKeystore(), url);
	}
}
