// Stand-in for the SEFAZ "NF-e Distribuicao DF-e" web service (NFeDistribuicaoDFe.asmx), which
// can't be reached from here: a small HTTPS server (JDK only) with mutual TLS that answers
// nfeDistDFeInteresse from the documents of a folder. Not the real service.
//
// Uso: java stubs/SefazDistribuicaoDFe.java <pasta-certificados> <senha> <pasta-documentos> [porta]
//   pasta-certificados: made by stubs/gera-certificados.sh (servidor.p12, clientes.jks)
//   pasta-documentos:   every *.xml, in name order; the NSU of a document is its position (1, 2, ...)
//   porta:              443 by default

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves the query from the XML files of one folder through an HTTPS server that demands a client
 * certificate. Every caller whose certificate CNPJ-base matches the queried CNPJ gets the same
 * documents and the same maxNSU, unlike the real service, which returns only the documents of
 * interest to that CNPJ.
 */
public class SefazDistribuicaoDFe {

	static final String NFE = "http://www.portalfiscal.inf.br/nfe";
	static final String WSDL = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe";
	static final int MAX_DOCUMENTOS = 50;

	static File[] documentos;

	public static void main(String[] args) throws Exception {
		char[] senha = args[1].toCharArray();
		documentos = new File(args[2]).listFiles((pasta, nome) -> nome.endsWith(".xml"));
		Arrays.sort(documentos);
		int porta = args.length > 3 ? Integer.parseInt(args[3]) : 443;

		KeyStore chave = KeyStore.getInstance("PKCS12");
		KeyStore clientes = KeyStore.getInstance("JKS");
		try (FileInputStream a = new FileInputStream(new File(args[0], "servidor.p12"));
				FileInputStream b = new FileInputStream(new File(args[0], "clientes.jks"))) {
			chave.load(a, senha);
			clientes.load(b, senha);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(chave, senha);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(clientes);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer servidor = HttpsServer.create(new InetSocketAddress(porta), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		servidor.createContext("/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx", troca -> {
			byte[] resposta;
			int status = 200;
			try {
				X509Certificate cliente = (X509Certificate) ((HttpsExchange) troca).getSSLSession().getPeerCertificates()[0];
				String host = troca.getRequestHeaders().getFirst("Host");
				resposta = responde(troca.getRequestBody().readAllBytes(), cliente, host).getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				status = 500;
				resposta = e.toString().getBytes(StandardCharsets.UTF_8);
			}
			troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			troca.sendResponseHeaders(status, resposta.length);
			try (OutputStream saida = troca.getResponseBody()) {
				saida.write(resposta);
			}
		});
		servidor.start();
		System.out.println("Stand-in SEFAZ DF-e: porta " + porta + ", " + documentos.length + " documento(s)");
	}

	// Trata o distDFeInt do corpo SOAP e monta o retDistDFeInt
	static String responde(byte[] pedido, X509Certificate cliente, String host) throws Exception {
		Element dist = (Element) le(pedido).getElementsByTagNameNS(NFE, "distDFeInt").item(0);
		String tpAmb = valor(dist, "tpAmb");
		String cnpj = valor(dist, "CNPJ");
		String cn = cliente.getSubjectX500Principal().getName().replaceAll("^.*CN=([^,]*).*$", "$1");
		String cnpjCertificado = cn.substring(cn.lastIndexOf(':') + 1);
		String ambienteHost = (host != null && host.startsWith("hom")) ? "2" : "1";

		int maxNSU = documentos.length;
		StringBuilder lote = new StringBuilder();
		String cStat, xMotivo;
		long ultNSU;
		if (!ambienteHost.equals(tpAmb)) {
			cStat = "252"; xMotivo = "Rejeicao: Ambiente informado diverge do Ambiente de recebimento";
			ultNSU = 0;
		} else if (cnpj == null || cnpj.length() < 8 || !cnpjCertificado.startsWith(cnpj.substring(0, 8))) {
			cStat = "593"; xMotivo = "Rejeicao: CNPJ-Base consultado difere do CNPJ-Base do Certificado Digital";
			ultNSU = 0;
		} else {
			String nsu = valor(dist, "NSU");
			long primeiro, ultimo;
			if (nsu != null) { // consNSU: um documento
				primeiro = ultimo = Long.parseLong(nsu);
				ultNSU = primeiro;
			} else {           // distNSU: os seguintes ao ultimo NSU
				ultNSU = Long.parseLong(valor(dist, "ultNSU"));
				primeiro = ultNSU + 1;
				ultimo = ultNSU + MAX_DOCUMENTOS;
			}
			for (long n = Math.max(primeiro, 1); n <= Math.min(ultimo, maxNSU); n++) {
				lote.append(docZip(n));
				ultNSU = n;
			}
			cStat = lote.length() > 0 ? "138" : "137";
			xMotivo = lote.length() > 0 ? "Documento(s) localizado(s)" : "Nenhum documento localizado";
		}

		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
				+ "<nfeDistDFeInteresseResponse xmlns=\"" + WSDL + "\"><nfeDistDFeInteresseResult>"
				+ "<retDistDFeInt xmlns=\"" + NFE + "\" versao=\"1.01\">"
				+ "<tpAmb>" + ambienteHost + "</tpAmb><verAplic>STANDIN_1.0</verAplic>"
				+ "<cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo>"
				+ "<dhResp>" + OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS) + "</dhResp>"
				+ "<ultNSU>" + String.format("%015d", ultNSU) + "</ultNSU>"
				+ "<maxNSU>" + String.format("%015d", maxNSU) + "</maxNSU>"
				+ (lote.length() > 0 ? "<loteDistDFeInt>" + lote + "</loteDistDFeInt>" : "")
				+ "</retDistDFeInt></nfeDistDFeInteresseResult></nfeDistDFeInteresseResponse>"
				+ "</soap:Body></soap:Envelope>";
	}

	// Documento de NSU n: schema pelo elemento raiz, conteudo em GZIP e Base64
	static String docZip(long n) throws Exception {
		byte[] conteudo = Files.readAllBytes(documentos[(int) n - 1].toPath());
		Element raiz = le(conteudo).getDocumentElement();
		String nome = raiz.getLocalName().equals("nfeProc") ? "procNFe" : raiz.getLocalName();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zip)) {
			gz.write(conteudo);
		}
		return "<docZip NSU=\"" + String.format("%015d", n) + "\" schema=\"" + nome + "_v" + raiz.getAttribute("versao")
				+ ".xsd\">" + Base64.getEncoder().encodeToString(zip.toByteArray()) + "</docZip>";
	}

	static Document le(byte[] xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static String valor(Element pai, String tag) {
		NodeList lista = pai.getElementsByTagNameNS(NFE, tag);
		return lista.getLength() > 0 ? lista.item(0).getTextContent().trim() : null;
	}
}
