/*
 * Queries the national NF-e distribution web service for documents addressed to a taxpayer. It
 * returns the raw XML reply as a string, or the literal "Error" after logging the cause.
 * Configuration comes through setters that write static fields, so every instance and the static
 * proxy setter share one set of values. The environment, paths, password and query fields must be
 * set before ConsultaDocumentos runs. That method loads the PKCS#12 certificate, registers a
 * client-certificate HTTPS socket factory, builds a distDFeInt request from the stored values and
 * sends it through the generated SOAP stub.
 */
package zaldeVex;

import br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class ConsultaDestinadas {

	/**
	 * Port handed to the commons-httpclient Protocol, so the custom socket factory serves HTTPS
	 * connections on 443.
	 */
	private static int            SSL_PORT     = 443;
	/**
	 * Holds the latest successful reply; it is assigned only after the stub call returns.
	 */
	private static String         RetornoXML	 = null;
	private static String         pIdCliente,
				  cPastaConfig,
				  senhaDoCertificadoDoCliente,
	                          caminhoDoCertificadoDoCliente,
	                          NumberUltNSU,
	                          NumberNSUDownload,
	                          UFIBGE;
	/**
	 * Both are unboxed in == 1 comparisons, so a null value throws NullPointerException, which the
	 * outer catch turns into "Error".
	 */
	private static Integer        TipoDownload,
                                      indTipoAmbiente;
	
	static PrintLogManifest   Log = new PrintLogManifest();
	
	/**
	 * Stored as given and forwarded unchanged to SocketFactoryDinamico, which decides how they are
	 * used.
	 */
	private static String  UsaProxy     = null;
	private static String  ServerProxy  = null;
	private static String  PortaProxy   = null;
	private static String  UserProxy    = null;
	private static String  SenhaProxy   = null;
	
	// Passa Dados de Proxy
	public static void setDadosProxy(String UtilizaProxy, String Server, String Porta
			                , String User, String Senha){
		UsaProxy    = UtilizaProxy;
		ServerProxy = Server;
		PortaProxy  = Porta;
		UserProxy   = User;
		SenhaProxy  = Senha;
	}
	
	/**
	 * An instance method writing a static field, so a value set through one instance is seen by
	 * every other.
	 */
	public void setSIdCliente(String idCliente) {
	  pIdCliente = idCliente;
	}
	
	public void setPastaConfig(String pasta) {
	  cPastaConfig = pasta;
	}

	public void setSenhaCertificado(String senha) {
		senhaDoCertificadoDoCliente  = senha;
	}
 
	public void setCaminhoCertificado(String caminho) {
	  caminhoDoCertificadoDoCliente = caminho;
	}

	public void setNSU(String nsu) {
	  NumberUltNSU = nsu;
	}

	public void setNSUDownload(String nsu) {
	  NumberNSUDownload = nsu;
	}

	public void setOperaDownload(Integer tipo) {
	  TipoDownload = tipo;
	}

	public void setUFIBGE(String uf) {
	  UFIBGE = uf ;
	}
	
	public void setAmbiente(Integer ambiente) {
	  indTipoAmbiente = ambiente ;
    }
	
	// Faz a Consulta de NF-e Destinadas
	public static String ConsultaDocumentos(String[] args) throws IOException {
		try {
			String urlAdress = null;
		// 1 = Homologação, demais = Produção
		if (indTipoAmbiente == 1){
		    urlAdress = "https://hom.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx";
		} else {
			urlAdress = "https://www1.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx";
		}
		
		URL url = new URL(urlAdress);
		// Trust-store path built from the configuration folder, e.g. folder "/cfg" gives
		// "/cfg/NFeCacertsAll".
		String arquivoCacertsGeradoParaCadaEstado = cPastaConfig + "/" + "NFeCacertsAll";
		InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
		KeyStore ks = KeyStore.getInstance("pkcs12");
		try {
		  ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
		} catch (IOException e) {
		  PrintLogManifest.GeraLog(" Senha do Certificado Digital esta incorreta ou Certificado inválido.");
	  	  return "Error";
		}
	    String alias = "";
		// Usa o primeiro alias que contém chave privada
		Enumeration<String> aliasesEnum = ks.aliases();

		// Stops at the first alias holding a key entry; if none does, alias keeps the last name
		// listed.
		while (aliasesEnum.hasMoreElements()) {
			alias = aliasesEnum.nextElement();
			if (ks.isKeyEntry(alias)) {
				break;
			}
		}
		
		X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
		PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());
		
		// Only expiry is caught here; a certificate not yet valid throws another exception that
		// reaches the outer catch.
		try {
            // Verifica se o certificado é valido
            certificate.checkValidity();
		} catch (CertificateExpiredException e) {
          PrintLogManifest.GeraLog(" Certificado Expirado!");
          return "Error";
        }

		try {
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(
			certificate, privateKey);
			socketFactoryDinamico
			.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
			// Dados do Proxy
			socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
			// registerProtocol replaces the https handler for every later commons-httpclient
			// connection in the JVM, so each query changes global state.
			Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			Protocol.registerProtocol("https", protocol);
		} catch (Exception e) {
		  PrintLogManifest.GeraLog(e.toString());
		  return "Error";	
		}
		
		
		String Dados = null;
        // Homologação
		if (indTipoAmbiente == 1){
	        Dados = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	    	            "<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\" " +
	            	    "versao=\"1.00\">"+
                        "<tpAmb>2</tpAmb>"+
                        "<cUFAutor>"+UFIBGE+"</cUFAutor>"+
                        "<CNPJ>"+pIdCliente+"</CNPJ>";
	                // TipoDownload 1 asks for one document by its NSU through consNSU; any other
	                // value asks for documents after NumberUltNSU through distNSU. For example,
	                // with TipoDownload 1 and NSU "123", the request ends with
	                // <consNSU><NSU>123</NSU></consNSU></distDFeInt>.
	                if (TipoDownload == 1)  {
	                	Dados = Dados+"<consNSU>"+
                                          "<NSU>"+NumberNSUDownload+"</NSU>"+
                                      "</consNSU>" +
                                      "</distDFeInt>";
	                } else { 
	                	Dados = Dados+"<distNSU>" +
	                			      "<ultNSU>"+NumberUltNSU+"</ultNSU>"+
	                			      "</distNSU>"+
	                                  "</distDFeInt>";
	                }
	                // Produção
		} else  {
	        Dados = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	    	            "<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\" " +
	            	    "versao=\"1.00\">"+
	            	    "<tpAmb>1</tpAmb>"+
	            	    "<cUFAutor>"+UFIBGE+"</cUFAutor>"+
	            	    "<CNPJ>"+pIdCliente+"</CNPJ>";
   	                if (TipoDownload == 1)  {
   	                	Dados = Dados+"<consNSU>"+
                                          "<NSU>"+NumberNSUDownload+"</NSU>"+
                                      "</consNSU>" +
                                      "</distDFeInt>";
   	                } else { 
   	                	Dados = Dados+"<distNSU>" +
   	                			      "<ultNSU>"+NumberUltNSU+"</ultNSU>"+
   	                			      "</distNSU>"+
   	                                  "</distDFeInt>";
   	                }
		}
		
		// Parsing the built text fails on malformed content, and that exception is caught by the
		// outer catch.
		OMElement ome = AXIOMUtil.stringToOM(Dados);
		try {
			NFeDistribuicaoDFeStub.NfeDadosMsg_type0 DadosMsg = new NFeDistribuicaoDFeStub.NfeDadosMsg_type0();
			DadosMsg.setExtraElement(ome);
			
			NFeDistribuicaoDFeStub.NfeDistDFeInteresse comando = new NFeDistribuicaoDFeStub.NfeDistDFeInteresse();
			comando.setNfeDadosMsg(DadosMsg);
			
			// The stub posts to the selected endpoint over the https protocol registered above.
			NFeDistribuicaoDFeStub stub = new NFeDistribuicaoDFeStub(url.toString());
						
			NFeDistribuicaoDFeStub.NfeDistDFeInteresseResponse result = stub.nfeDistDFeInteresse(comando);
			// The reply's payload element is serialized to text with toString.
			RetornoXML = result.getNfeDistDFeInteresseResult().getExtraElement().toString();
			
		} catch (Exception e) {
			PrintLogManifest.GeraLog( e.toString());
			return "Error";
		}
		} catch (Exception e) {
		PrintLogManifest.GeraLog(e.toString());
		return "Error";
		}
 	    // Reached only after the stub call succeeded, so it returns the reply just stored.
 	    return RetornoXML;
	}

}
