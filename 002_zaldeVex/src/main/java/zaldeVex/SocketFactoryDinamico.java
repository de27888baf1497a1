/*
 * Supplies commons-httpclient with client sockets. Each createSocket first opens a plain TCP
 * connection, either straight to host:port or, when the proxy flag is "S", to the proxy followed
 * by an HTTP CONNECT handshake, and then layers TLS over that socket. The TLS side comes from one
 * SSLContext built lazily on first use from the constructor's certificate and key and the JKS
 * trust file named by setFileCacerts. setFileCacerts must therefore be called before the first
 * connection, and later calls have no effect once the context exists. Proxy data, by contrast, is
 * read again on every connection.
 */
package zaldeVex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

// Sockets TLS com autenticacao mutua: apresenta o certificado A1 da empresa e confia nos
// servidores do arquivo cacerts (NFeCacertsAll). Com proxy, abre um tunel CONNECT antes do TLS.
public class SocketFactoryDinamico implements ProtocolSocketFactory {

	/**
	 * Password for the in-memory key store only; the same value must be used for setKeyEntry and
	 * kmf.init, or the key manager cannot recover the key.
	 */
	private static final char[] SENHA_INTERNA = "certificado".toCharArray();

	private X509Certificate certificate;
	private PrivateKey      privateKey;
	private String          fileCacerts;
	private SSLContext      ssl = null;

	/**
	 * Only the exact string "S" turns the proxy on; PortaProxy is parsed on each proxied
	 * connection, so a non-numeric port throws NumberFormatException there.
	 */
	private String  UsaProxy     = null;
	private String  ServerProxy  = null;
	private String  PortaProxy   = null;
	private String  UserProxy    = null;
	private String  SenhaProxy   = null;

	public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey  = privateKey;
	}

	public void setFileCacerts(String fileCacerts) {
		this.fileCacerts = fileCacerts;
	}

	// Passa Dados de Proxy
	public void setDadosProxy(String UtilizaProxy, String Server, String Porta
			                , String User, String Senha) {
		UsaProxy    = UtilizaProxy;
		ServerProxy = Server;
		PortaProxy  = Porta;
		UserProxy   = User;
		SenhaProxy  = Senha;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// With no params the timeout is 0, which makes connect wait without limit.
		int timeout = (params == null) ? 0 : params.getConnectionTimeout();
		Socket socket = new Socket();
		// Binding happens before connect; localPort 0 lets the system choose a free port.
		if (localAddress != null) {
			socket.bind(new InetSocketAddress(localAddress, localPort));
		}
		// The tunnel must be open before TLS starts, because the proxy speaks plain HTTP; a
		// refusal throws from abreTunelProxy and no TLS socket is created.
		if ("S".equals(UsaProxy)) {
			socket.connect(new InetSocketAddress(ServerProxy, Integer.parseInt(PortaProxy)), timeout);
			abreTunelProxy(socket, host, port);
		} else {
			socket.connect(new InetSocketAddress(host, port), timeout);
		}
		// autoClose true means closing the TLS socket also closes the TCP socket; host and port
		// name the real server, so the handshake targets it even when connected through the proxy.
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, true);
	}

	/**
	 * Both shorter overloads pass null params, so they connect with no timeout.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return createSocket(host, port, localAddress, localPort, null);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return createSocket(host, port, null, 0, null);
	}

	// Pede ao proxy HTTP um tunel ate host:port; qualquer resposta diferente de 200 e erro
	private void abreTunelProxy(Socket socket, String host, int port) throws IOException {
		StringBuilder pedido = new StringBuilder();
		pedido.append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.1\r\n")
		      .append("Host: ").append(host).append(":").append(port).append("\r\n");
		// Credentials are sent only when a user name is set; a null password becomes empty, so
		// user "u" with no password sends Basic of "u:".
		if (UserProxy != null && UserProxy.length() > 0) {
			String credencial = UserProxy + ":" + (SenhaProxy == null ? "" : SenhaProxy);
			pedido.append("Proxy-Authorization: Basic ")
			      .append(Base64.encodeBase64String(credencial.getBytes("UTF-8"))).append("\r\n");
		}
		pedido.append("\r\n");
		OutputStream saida = socket.getOutputStream();
		// HTTP header bytes are written as ISO-8859-1; the Basic token is already ASCII.
		saida.write(pedido.toString().getBytes("ISO-8859-1"));
		saida.flush();

		// Le o cabecalho da resposta byte a byte, para nao consumir o inicio do TLS
		InputStream entrada = socket.getInputStream();
		StringBuilder resposta = new StringBuilder();
		int c;
		// The end-of-headers test runs before each read, so reading stops right after the blank
		// line, or earlier at end of stream; each byte becomes one char, which suits ASCII
		// headers.
		while (!resposta.toString().endsWith("\r\n\r\n") && (c = entrada.read()) != -1) {
			resposta.append((char) c);
		}
		// Only the status line is checked: for "HTTP/1.0 401 Unauthorized", partes[1] is "401", so
		// the socket is closed and the exception carries that line; a stream that ends at once
		// gives an empty line, one part, and also fails.
		String statusLine = resposta.toString().split("\r\n")[0];
		String[] partes = statusLine.split(" ");
		if (partes.length < 2 || !partes[1].equals("200")) {
			socket.close();
			throw new IOException("Proxy " + ServerProxy + ":" + PortaProxy + " recusou o tunel: " + statusLine);
		}
	}

	// Um unico SSLContext com o certificado da empresa e os certificados confiaveis do cacerts
	private synchronized SSLContext getSSLContext() throws IOException {
		if (ssl == null) {
			try {
				KeyStore chaves = KeyStore.getInstance("JKS");
				// load(null, null) creates an empty store, which must happen before setKeyEntry
				// can be used.
				chaves.load(null, null);
				chaves.setKeyEntry("certificado", privateKey, SENHA_INTERNA, new Certificate[] { certificate });
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(chaves, SENHA_INTERNA);

				KeyStore cacerts = KeyStore.getInstance("JKS");
				InputStream entrada = new FileInputStream(fileCacerts);
				try {
					// A null password loads the JKS certificates without checking the file's
					// integrity.
					cacerts.load(entrada, null);
				} finally {
					entrada.close();
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(cacerts);

				SSLContext contexto = SSLContext.getInstance("TLS");
				contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				// ssl is assigned only after init succeeds, so a failure leaves it null and the
				// next connection tries again; a missing cacerts file escapes directly as
				// FileNotFoundException.
				ssl = contexto;
			} catch (GeneralSecurityException e) {
				// Security errors are rethrown as IOException carrying only their toString text.
				throw new IOException(e.toString());
			}
		}
		return ssl;
	}
}
