/*
 * Turns one base64-encoded, compressed document from a distribution reply into an XML file named
 * after its access key. descompacta decodes the text, passes it to GzipUtils.decompress and writes
 * the result to the temporary file set by setArquivoGrava. It then reads the chNFe value and the
 * return type from that text and moves the file into the folder set by setPastaGrava. Both paths
 * live in static fields and must be set before descompacta runs; failures are logged and reported
 * as "Error".
 */
package zaldeVex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GzipUnpack {
	/**
	 * Shared static state: pChaveDocumento and pTipoDocumento keep the values from the latest
	 * call.
	 */
	private static String ArquivoGravacao, PastaGravacao, pChaveDocumento, pTipoDocumento;

	// Passa Arquivo de Gravação
	public static void setArquivoGrava(String arquivo) {
	  ArquivoGravacao = arquivo;
	}

	// Passa Pasta de Gravação
	public static void setPastaGrava(String pasta) {
	  PastaGravacao = pasta;
	}
   
	// Descompacta o Arquivo
	public static String descompacta(String cConteudoGZIP) throws IOException {
	try {
		
      byte[] decoded = Base64.decodeBase64(cConteudoGZIP.getBytes());

      String texto = GzipUtils.decompress(decoded);
 
      // Doc Temporario
      File FileDFE = new File(ArquivoGravacao);
      // UTF-8 is named explicitly so the file encoding does not depend on the platform default.
      Writer writer = new OutputStreamWriter(new FileOutputStream(FileDFE), "UTF-8");
	  PrintWriter saida = new PrintWriter(writer);
	  saida.print(texto);
	  saida.close();
	  writer.close(); 	  

	  // Both readers parse the decompressed text again from memory, not the file just written.
	  pChaveDocumento = readChaveXML(texto);
	  pTipoDocumento  = readTipoRetorno(texto);
	  
	  // Target name is folder plus key, e.g. folder "/xml" and key K give "/xml/K.xml".
	  File RenFile = new File (PastaGravacao + "/" + pChaveDocumento + ".xml");
	    // Deleting an existing file first lets a document downloaded twice replace the earlier
	    // copy.
	    if (RenFile.exists() && RenFile.isFile()) {
	      RenFile.delete();
	    }
	    FileDFE.renameTo(RenFile);
	    PrintLogManifest.GeraLog("Gerado Arquivo " + RenFile + ".");	  
	    return pChaveDocumento;
	} catch (Exception e) {
		PrintLogManifest.GeraLog(e.toString());
		return "Error";
		}
	}

	/**
	 * Returns the text of the last chNFe element in document order, or null when there is none.
	 * Errors are logged and rethrown, so the catch in descompacta returns "Error".
	 */
	static private String readChaveXML(String ArquivoXMLDFE)
	throws ParserConfigurationException, SAXException, IOException {

	Node nNode;
    String cChaveDocumento = null;
    
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	dbf.setNamespaceAware(true);

	try {
		// Bloqueia DOCTYPE para evitar entidades externas
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

		// Trimming removes leading whitespace, which would make the parser reject the XML
		// declaration.
		byte[] buf = ArquivoXMLDFE.trim().getBytes("UTF8");

		Document docXML = dbf.newDocumentBuilder().parse(
				new ByteArrayInputStream(buf));

		NodeList nlConsulta = docXML.getElementsByTagName("chNFe");

		for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
		   nNode    = nlConsulta.item(temp);
		
		   if (nNode.getNodeType() == Node.ELEMENT_NODE) {
			   cChaveDocumento = nNode.getTextContent();
		   }
		
		}
	
		return cChaveDocumento;

	} catch (Exception e) {
		PrintLogManifest.GeraLog(e.toString());
		PrintLogManifest.GeraLog("Função readChaveXML");
		throw e;
	}
	}

	/**
	 * Checks by presence, in order of precedence: procEventoNFe gives "Manifest", otherwise
	 * resEvento gives "Evento", otherwise "OK". Unlike readChaveXML, errors come back as "Error"
	 * instead of being rethrown.
	 */
	static private String readTipoRetorno(String ArquivoXMLDFE)
			throws ParserConfigurationException, SAXException, IOException {

		boolean logManif = false, logInfEve = false;
	    String TipoArquivo  = "";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		try {
			// Bloqueia DOCTYPE para evitar entidades externas
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			byte[] buf = ArquivoXMLDFE.trim().getBytes("UTF8");
			Document docXML = dbf.newDocumentBuilder().parse(
			new ByteArrayInputStream(buf));
			NodeList nodeManif = docXML.getElementsByTagName("procEventoNFe");
			NodeList nodeInfEve = docXML.getElementsByTagName("resEvento");
			// Verifica se tem algum Nó procEventoNFe
			logManif = nodeManif.getLength() > 0;
			// Verifica se tem algum Nó resEvento
			logInfEve = nodeInfEve.getLength() > 0;
			// Define o tipo do arquivo conforme os nós encontrados
			if (logManif == true) { TipoArquivo = "Manifest"; } else { if (logInfEve == true) {TipoArquivo = "Evento";} else { TipoArquivo = "OK"; }}
			
			return TipoArquivo;
		} catch (Exception e) {
			PrintLogManifest.GeraLog(e.toString());
			PrintLogManifest.GeraLog("Função readTipoRetorno");
			return "Error";		}
	}

}
