/*
 * Constructing it changes process-wide state: the default HTTPS socket factory and the proxy
 * properties that every later HttpsURLConnection uses. It must therefore exist before the code
 * under test connects. answer and request keep responses and recorded requests in step, each
 * exchange being a CONNECT followed by the tunnelled request.
 */
package jp.gr.light;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The studio's server (www.studio.example) in the tests: MockWebServer over HTTPS with a
 * certificate made for that name, trusted by the test. The app's URLs stay as they are:
 * the JVM's proxy setting points them at this machine, where the server serves as the proxy.
 */
class StudioServer {
	final MockWebServer server = new MockWebServer();

	StudioServer() throws IOException {
		HeldCertificate certificate = new HeldCertificate.Builder()
				.addSubjectAlternativeName("www.studio.example").build();
		// true makes MockWebServer act as a tunnelling proxy: it answers a plain CONNECT first and
		// switches to TLS afterwards.
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
				.sslSocketFactory(), true);
		server.start();
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
				.addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
		// Without keep-alive every request opens a new tunnel, so each one takes one CONNECT
		// answer and one real answer, matching how answer queues them.
		System.setProperty("http.keepAlive", "false");
	}

	// Answers the next request: first the proxy's CONNECT, then the tunnelled one.
	void answer(MockResponse response) {
		// This entry answers the CONNECT and then turns the same socket into TLS for the next
		// queued response.
		server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
		server.enqueue(response);
	}

	// The next request that went through the tunnel.
	RecordedRequest request() throws InterruptedException {
		RecordedRequest request = server.takeRequest();
		// A request that arrives without a CONNECT is returned as it is.
		return "CONNECT".equals(request.getMethod()) ? server.takeRequest() : request;
	}

	static MockResponse json(String body) {
		return new MockResponse().addHeader("Content-type", "application/json; charset=utf-8").setBody(body);
	}
}
