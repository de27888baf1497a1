/*
 * Integration tests that drive MainManifestDFE.main end to end against a local mutual-TLS DF-e
 * server and a tinyproxy process, both started once in @BeforeAll and stopped in @AfterAll. A
 * shell script first creates keys and certificates in a temporary folder shared by every test.
 * executa calls main with 16 positional arguments, keeps what it printed in impresso and returns
 * the program's NFDestinadas.log. Assertions then read the XML files main writes into the per-test
 * output folder: the summary resultado.xml, the raw return Ret_resultado.xml, and one file per
 * document key. Expected NSUs depend on the server numbering its document files by their sorted
 * position.
 */
package zaldeVex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeCallbackHandler;
import br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub;

// Runs the program against the stand-in of stubs/ (port 443, hosts mapped in /etc/hosts) and tinyproxy.
class MainManifestDFETest {

	/**
	 * Company CNPJ given to the certificate script and used in queries; the server compares its
	 * first 8 digits with the CNPJ at the end of the client certificate's CN.
	 */
	static final String CNPJ = "11222333000181";
	/**
	 * Protects empresa.p12 and the server's key stores; executa passes it Base64-encoded to main.
	 */
	static final String SENHA = "senha123";
	/**
	 * Keys of documents in the server's folder, used to find output files and summary entries;
	 * CHAVE_RESEVENTO must never show up in the output.
	 */
	static final String CHAVE_PROCNFE = "35261299888777000166550010000001011000007073";
	static final String CHAVE_RESNFE = "35261299888777000166550010000001021000007143";
	static final String CHAVE_RESEVENTO = "35261255444333000122550010000000071000000492";

	static File certificados;
	static Process standIn, proxy;
	static String portaProxy;

	/**
	 * A new empty folder for each test, so existence checks see only that test's files; the
	 * certificates folder, by contrast, lasts for the whole class.
	 */
	@TempDir
	File saida;
	/**
	 * Console output of the latest executa call.
	 */
	String impresso;

	@BeforeAll
	static void iniciaServicos() throws Exception {
		certificados = Files.createTempDirectory("nfe").toFile();
		// The relative ../stubs paths require the module folder as working directory; the script
		// must exit with 0.
		Process gera = new ProcessBuilder("bash", "../stubs/gera-certificados.sh", certificados.getPath(), CNPJ, SENHA)
				.inheritIO().start();
		assertEquals(0, gera.waitFor());
		// Runs the server source file with this JVM's java launcher; reading its first line waits
		// until it has started listening, and String.valueOf turns a missing line into "null" so
		// the assertion fails with a message.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/SefazDistribuicaoDFe.java",
				certificados.getPath(), SENHA, "../stubs/documentos").redirectErrorStream(true).start();
		String inicio = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		assertTrue(String.valueOf(inicio).startsWith("Stand-in"), "stand-in: " + inicio);

		// Binding port 0 yields a free port, which is released right away for tinyproxy to use.
		try (ServerSocket livre = new ServerSocket(0)) {
			portaProxy = String.valueOf(livre.getLocalPort());
		}
		File conf = new File(certificados, "tinyproxy.conf");
		// tinyproxy listens on loopback only and requires Basic auth usuario/segredo, the pair
		// consultaPeloProxy sends correctly and then with a wrong password.
		Files.write(conf.toPath(), ("Port " + portaProxy + "\nListen 127.0.0.1\nBasicAuth usuario segredo\n").getBytes());
		// -d keeps tinyproxy in the foreground so destroy() stops it; consultaPeloProxy reads its
		// log.
		proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(certificados, "tinyproxy.log")).start();
		// Up to 51 connect attempts 100 ms apart (about 5 s) until tinyproxy accepts; the last
		// failure is rethrown.
		for (int tentativa = 0; ; tentativa++) {
			try (Socket s = new Socket("127.0.0.1", Integer.parseInt(portaProxy))) {
				break;
			} catch (Exception e) {
				if (tentativa == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void paraServicos() {
		standIn.destroy();
		proxy.destroy();
	}

	// Runs the program with its 16 arguments; keeps what it printed and returns what it logged
	String executa(String tipo, String certificado, String senha, String nsu, String cnpj, String ambiente,
			String... dadosProxy) throws Exception {
		// Without proxy data the five proxy arguments become "N" and empty strings.
		String[] p = dadosProxy.length > 0 ? dadosProxy : new String[] { "N", "", "", "", "" };
		// Deleted first so the returned text covers this run only; if main writes no log,
		// readAllBytes throws.
		File log = new File(certificados, "NFDestinadas.log");
		log.delete();
		PrintStream console = System.out;
		ByteArrayOutputStream capturado = new ByteArrayOutputStream();
		// Autoflush keeps the capture complete, and the finally block restores the console even
		// when main throws.
		System.setOut(new PrintStream(capturado, true));
		try {
			// Positions as passed: type, Base64 password, certificate path, output folder, "0" for
			// type 1 or CHAVE_RESNFE otherwise, base name "resultado", NSU, CNPJ, certificates
			// folder, "35", environment, then proxy flag, host, port, user and Base64 proxy
			// password.
			MainManifestDFE.main(new String[] { tipo, base64(senha), new File(certificados, certificado).getPath(),
					saida.getPath(), tipo.equals("1") ? "0" : CHAVE_RESNFE, "resultado", nsu, cnpj,
					certificados.getPath(), "35", ambiente, p[0], p[1], p[2], p[3], p[4] });
		} finally {
			System.setOut(console);
		}
		impresso = capturado.toString();
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	String le(String arquivo) throws Exception {
		return new String(Files.readAllBytes(new File(saida, arquivo).toPath()), StandardCharsets.UTF_8);
	}

	static String base64(String texto) {
		return Base64.getEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
	}

	static int quantosDFE(String resumo) {
		// Limit -1 keeps trailing empty pieces, so "a<DFE>b<DFE>" splits into 3 and counts 2.
		return resumo.split("<DFE>", -1).length - 1;
	}

	@Test
	void consultaPeloUltimoNSU() throws Exception {
		// From NSU 0 the server sends documents 1 to 3; only 2 DFE entries and 2 files come out,
		// so the program leaves the third out.
		executa("1", "empresa.p12", SENHA, "0", CNPJ, "1");
		String resumo = le("resultado.xml");
		assertTrue(resumo.contains("<cStat>138</cStat>"), resumo);
		assertEquals(2, quantosDFE(resumo));
		assertTrue(resumo.contains("<DadoRetorno>procNFe_v4.00.xsd</DadoRetorno><ChaveDoc>" + CHAVE_PROCNFE), resumo);
		assertTrue(resumo.contains("<NSU>000000000000002</NSU><DadoRetorno>resNFe_v1.01.xsd</DadoRetorno><ChaveDoc>" + CHAVE_RESNFE), resumo);
		assertFalse(resumo.contains(CHAVE_RESEVENTO));
		assertTrue(le(CHAVE_PROCNFE + ".xml").contains("<protNFe"));
		assertTrue(le(CHAVE_RESNFE + ".xml").contains("<resNFe"));
		assertFalse(new File(saida, CHAVE_RESEVENTO + ".xml").exists());

		// (?s) lets .* cross line breaks so only the ultNSU digits remain; sending back
		// 000000000000003 asks for NSU 4 onward, past the last document, hence cStat 137 and no
		// DFE.
		String ultNSU = le("Ret_resultado.xml").replaceAll("(?s).*<ultNSU>(\\d+)</ultNSU>.*", "$1");
		assertEquals("000000000000003", ultNSU);
		executa("1", "empresa.p12", SENHA, ultNSU, CNPJ, "1");
		resumo = le("resultado.xml");
		assertTrue(resumo.contains("<cStat>137</cStat>"), resumo);
		assertEquals(0, quantosDFE(resumo));
	}

	@Test
	void downloadPorNSUEmProducao() throws Exception {
		// Type 4 with environment "2" fetches the single document with NSU 2 from the production
		// host, whose answer carries tpAmb 1.
		executa("4", "empresa.p12", SENHA, "000000000000002", CNPJ, "2");
		assertTrue(le("Ret_resultado.xml").contains("<tpAmb>1</tpAmb>"));
		String resumo = le("resultado.xml");
		assertTrue(resumo.contains("<cStat>138</cStat>"), resumo);
		assertEquals(1, quantosDFE(resumo));
		assertTrue(resumo.contains("<NSU>000000000000002</NSU><DadoRetorno>resNFe_v1.01.xsd</DadoRetorno><ChaveDoc>" + CHAVE_RESNFE), resumo);
		assertTrue(new File(saida, CHAVE_RESNFE + ".xml").exists());
		assertFalse(new File(saida, CHAVE_PROCNFE + ".xml").exists());
	}

	@Test
	void consultaPeloProxy() throws Exception {
		// The proxy password is passed Base64-encoded like the certificate password; tinyproxy's
		// log shows the tunnel went to the hom host on 443.
		executa("1", "empresa.p12", SENHA, "0", CNPJ, "1", "S", "127.0.0.1", portaProxy, "usuario", base64("segredo"));
		assertEquals(2, quantosDFE(le("resultado.xml")));
		assertTrue(new String(Files.readAllBytes(new File(certificados, "tinyproxy.log").toPath()))
				.contains("CONNECT hom.nfe.fazenda.gov.br:443"));

		// Deleted so the later absence check proves the failing run wrote no return.
		new File(saida, "Ret_resultado.xml").delete();
		// With the wrong password tinyproxy answers 401, and the program prints Error and logs the
		// refused status line.
		String log = executa("1", "empresa.p12", SENHA, "0", CNPJ, "1",
				"S", "127.0.0.1", portaProxy, "usuario", base64("errada"));
		assertTrue(impresso.contains("Retorno  : Error"), impresso);
		assertTrue(log.contains("recusou o tunel: HTTP/1.0 401"), log);
		assertFalse(new File(saida, "Ret_resultado.xml").exists());
	}

	/**
	 * Calls the generated client's async method without main; the callback completes the future,
	 * and the test waits up to 60 s.
	 */
	@Test
	void chamadaAssincronaChegaAoCallbackHandler() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream entrada = new FileInputStream(new File(certificados, "empresa.p12"))) {
			ks.load(entrada, SENHA.toCharArray());
		}
		SocketFactoryDinamico fabrica = new SocketFactoryDinamico((X509Certificate) ks.getCertificate("empresa"),
				(PrivateKey) ks.getKey("empresa", SENHA.toCharArray()));
		fabrica.setFileCacerts(new File(certificados, "NFeCacertsAll").getPath());
		// This registration is global to commons-httpclient and stays for tests that run later in
		// this JVM.
		Protocol.registerProtocol("https", new Protocol("https", fabrica, 443));

		NFeDistribuicaoDFeStub.NfeDadosMsg_type0 dados = new NFeDistribuicaoDFeStub.NfeDadosMsg_type0();
		// consNSU for NSU 1 in environment 2, matching the hom host of the URL; the CNPJ must
		// match the client certificate.
		dados.setExtraElement(AXIOMUtil.stringToOM("<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">"
				+ "<tpAmb>2</tpAmb><cUFAutor>35</cUFAutor><CNPJ>" + CNPJ + "</CNPJ>"
				+ "<consNSU><NSU>000000000000001</NSU></consNSU></distDFeInt>"));
		NFeDistribuicaoDFeStub.NfeDistDFeInteresse comando = new NFeDistribuicaoDFeStub.NfeDistDFeInteresse();
		comando.setNfeDadosMsg(dados);

		CompletableFuture<String> resposta = new CompletableFuture<String>();
		new NFeDistribuicaoDFeStub("https://hom.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx")
				.startnfeDistDFeInteresse(comando, new NFeDistribuicaoDFeCallbackHandler() {
					@Override
					public void receiveResultnfeDistDFeInteresse(NFeDistribuicaoDFeStub.NfeDistDFeInteresseResponse result) {
						resposta.complete(result.getNfeDistDFeInteresseResult().getExtraElement().toString());
					}

					@Override
					public void receiveErrornfeDistDFeInteresse(Exception e) {
						resposta.completeExceptionally(e);
					}
				});
		String retorno = resposta.get(60, TimeUnit.SECONDS);
		assertTrue(retorno.contains("<cStat>138</cStat>") && retorno.contains("NSU=\"000000000000001\""), retorno);
	}

	@Test
	void errosSaoRegistradosNoLog() throws Exception {
		// Tipo de solicitacao invalido: registrado, nenhuma consulta feita
		assertTrue(executa("2", "empresa.p12", SENHA, "110110", CNPJ, "1").contains("Erro no envio da Informa"));
		// The invalid type stops the run before any query, so no raw return is written.
		assertFalse(new File(saida, "Ret_resultado.xml").exists());

		assertTrue(executa("1", "empresa.p12", "errada", "0", CNPJ, "1").contains("Senha do Certificado Digital esta incorreta"));
		assertTrue(impresso.contains("Retorno  : Error"), impresso);

		// expirado.p12 comes from the script; an expired certificate ends the run before any
		// request.
		assertTrue(executa("1", "expirado.p12", SENHA, "0", CNPJ, "1").contains("Certificado Expirado!"));
		assertTrue(impresso.contains("Retorno  : Error"), impresso);
		assertFalse(new File(saida, "Ret_resultado.xml").exists());

		// CNPJ de outra empresa: rejeicao 593, retorno completo registrado no log
		String log = executa("1", "empresa.p12", SENHA, "0", "99888777000166", "1");
		assertTrue(log.contains("<cStat>593</cStat><xMotivo>Rejeicao: CNPJ-Base"), log);
		// A rejected query still writes resultado.xml, with no DFE entries.
		assertEquals(0, quantosDFE(le("resultado.xml")));
	}
}
