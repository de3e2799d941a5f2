/*
 * Apache HttpClient socket factory that makes sockets from its own TLS SSLContext. Certificates
 * are checked by trust managers from the platform's default trust store; the truststore argument
 * only goes to the superclass constructor. Layered sockets are checked against the host with the
 * superclass's hostname verifier before they are returned.
 */
package jp.norrato.jigtwi.android.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TLS の SSLContext からソケットを生成する SSLSocketFactory。
 * サーバ証明書はシステム既定のトラストストアで検証する。
 */
public final class TlsSocketFactory extends SSLSocketFactory {
	/**
	 * This initializer runs after super(truststore) and before the constructor body, so the
	 * context exists before init below.
	 */
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	/**
	 * コンストラクタ。
	 * @param truststore 親クラスに渡す KeyStore
	 * @throws KeyStoreException KeyStore 関連エラー
	 * @throws NoSuchAlgorithmException NoSuchAlgorithm
	 * @throws KeyManagementException KeyMngr 関連エラー
	 * @throws UnrecoverableKeyException UnrecoverableKey
	 */
	public TlsSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		super(truststore);

		// システム既定のトラストストアで証明書を検証する
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);

		// Null key managers mean no client certificate is offered; null SecureRandom selects the
		// default source.
		sslContext.init(null, tmf.getTrustManagers(), null);
	}

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    	SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    	// A host name mismatch makes verify throw an IOException, which reaches the caller instead
    	// of the socket.
    	getHostnameVerifier().verify(host, sslSocket);
    	return sslSocket;
    }

    @Override
    public final Socket createSocket() throws IOException {
    	// This socket is unconnected, and no host name check happens in this method.
    	return sslContext.getSocketFactory().createSocket();
    }
}
