/*
 * Runs one request to the tax authority's document distribution service, driven by command-line
 * arguments, and saves the reply. main reads up to sixteen positional arguments into static
 * fields, opens the log, decodes the passwords, configures a ConsultaDestinadas and calls
 * ConsultaDocumentos. The raw reply is saved as Ret_<name>.xml. readXmlFromStringArquivo then
 * parses it, unpacks each returned NFe document through GzipUnpack and writes a summary retDFE
 * file named <name>.xml. The log must be opened first, because every later step reports errors
 * through PrintLogManifest.GeraLog, which writes to the file that IniciaLOG opens.
 */
package zaldeVex;

import biz.source_code.base64Coder.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Consulta (iTipoSolic = 1) e Download de NFE via XML da Autorizadora (iTipoSolic = 4).
// Parametros: Tipo de Solicitacao / Senha do Certificado / Caminho Certificado / Local para salvar Retorno / Indicador NFe
// Ultimo NSU / NSU - Numero sequencial Documento DFE SEFAZ

public class  MainManifestDFE {

	/**
	 * One instance serves IniciaLOG and FinalizaLOG, while GeraLog is static and called through
	 * the class; all three write to the same log file.
	 */
	static PrintLogManifest Log = new PrintLogManifest();

	static File				XmlParam 				= null;
	static String 			DeCriptoSenhaCertif		= null;
	static String 			DeCriptoCaminhoCert		= null;
	static Integer 			iTipoSolic				= null;
	
	static String 			CriptoSenhaCertif		= null;
	static String 			CriptoCaminhoCert		= null;
	static String 			cPastaSalva				= null;
	static Integer 			iIndicNFe				= null;
	static String		 	NomeArqRetorno			= null;
	static String 			NumUltNSU				= null;
	static String 			cNumCNPJ				= null;
	static String 			cPastaArqConf			= null;
	static String 			contRetorno 			= null;
	static String 			cUFEstabelec 			= null;
	static Integer 			iAmbiente				= null;
	static String  			cChaveNFe 				= null;
	static Integer 			iCodEvento				= null;
	static String 			cAttribElemento			= null;
	static String 			cAttribSchema			= null;
	static String NSUDownload	   					= null;	
	static String cTipoArqRetorno					= null;

// Parametros Proxy
	static String UsaProxy							= null;
	static String ServerProxy	   					= null;
	static String PortaProxy	   					= null;
	static String UserProxy	   						= null;
	static String CriptoSenhaProxy	   				= null;
	static String DeCriptoSenhaProxy	   			= null;

    public static void main(String [] args) throws Exception{

	// Arguments are positional, so a missing one leaves its field null and anything past index 15
	// is ignored. Indexes 4 and 6 change meaning with the request type read at index 0. For type 1
	// they are the NFe indicator and the last NSU, for type 4 the access key and the NSU to
	// download, and for other types the access key and an event code.
	for (int i = 0; i < args.length; i++) {
	      if (i==0) {	iTipoSolic 	= Integer.parseInt(args[i]); }			
	      if (i==1) {	CriptoSenhaCertif 	= args[i]; }			
	      if (i==2) {	CriptoCaminhoCert 	= args[i]; }			
	      if (i==3) {	cPastaSalva 	= args[i]; }	
	      if (i==4) { 
	    	  	if (iTipoSolic == 1) { iIndicNFe = Integer.parseInt(args[i]); }
	   	  		else {  cChaveNFe 	= args[i]; }	
	    	  	}
	      if (i==5) {	NomeArqRetorno = args[i];}
	      if (i==6) {
	    	  	if (iTipoSolic == 1) {NumUltNSU = args[i];} 
	    	  	else {
	    	  		if (iTipoSolic == 4) { NSUDownload = args[i];} // Recebe NSU para Fazer Download de NF-e
	    	  		else {iCodEvento	= Integer.parseInt(args[i]);}
	    	  }}
	      if (i==7) {	cNumCNPJ 		= args[i]; }			
	      if (i==8) {	cPastaArqConf	= args[i]; }		
	      if (i==9) {	cUFEstabelec	= args[i]; }		
	      if (i==10) {	iAmbiente	    = Integer.parseInt(args[i]); }	
	      if (i==11) {	UsaProxy	    = args[i]; }	
	      if (i==12) {	ServerProxy	    = args[i]; }	
	      if (i==13) {	PortaProxy	    = args[i]; }	
	      if (i==14) {	UserProxy	    = args[i]; }	
	      if (i==15) {	CriptoSenhaProxy= args[i]; }	
	    }
		Log.IniciaLOG(cPastaArqConf);
		// Must run after the argument loop, because it reads the encoded values that the loop
		// stored.
		descriptoGrafaArquivo(null);
		
        // Only types 1 (query) and 4 (download) are sent; any other type is logged as an error,
        // and the program then just closes the log.
        if (iTipoSolic == 1 || iTipoSolic == 4 ) {

        	ConsultaDestinadas ConsultaDocDestinado = new ConsultaDestinadas();
			ConsultaDocDestinado.setSIdCliente(cNumCNPJ);
			ConsultaDocDestinado.setPastaConfig(cPastaArqConf);
			ConsultaDocDestinado.setSenhaCertificado(DeCriptoSenhaCertif);  
			ConsultaDocDestinado.setCaminhoCertificado(DeCriptoCaminhoCert);
			ConsultaDocDestinado.setNSU(NumUltNSU);
			ConsultaDocDestinado.setUFIBGE(cUFEstabelec);
			ConsultaDocDestinado.setAmbiente(iAmbiente);

			ConsultaDocDestinado.setNSUDownload(NSUDownload);
			// Dados de conexao via Proxy
			ConsultaDestinadas.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, DeCriptoSenhaProxy);
			
			// Type 4 turns on download mode (1), and type 1 keeps plain query mode (0).
			if (iTipoSolic == 4){
				ConsultaDocDestinado.setOperaDownload(1);
			}
			else{
				ConsultaDocDestinado.setOperaDownload(0);
			}
		 
			try {
				contRetorno = ConsultaDestinadas.ConsultaDocumentos(null);
				 
				System.out.println("Retorno  : " + contRetorno);
				 
				if( contRetorno == "Error") {
					Log.FinalizaLOG("");
				 } else {
					 try {
						 	// The unprocessed reply is kept as Ret_<name>.xml in the save folder,
						 	// apart from the summary <name>.xml that readXmlFromStringArquivo
						 	// writes beside it.
						 	Writer writer = new OutputStreamWriter(new FileOutputStream(new File(cPastaSalva + "/Ret_" + NomeArqRetorno + ".xml")), "UTF-8");
							PrintWriter saida = new PrintWriter(writer);	
							saida.print(contRetorno);
							saida.close();
							writer.close(); 
							System.out.println("Arquivo: " + cPastaSalva + "/Ret_" + NomeArqRetorno + ".xml");
							// Trata Retorno ************************************************************
							String RetFuncao = readXmlFromStringArquivo(contRetorno);
							// Any result other than OK copies the whole reply into the log. That
							// includes a parse failure and any status other than 137 or 138.
							if (!RetFuncao.equals("OK")) {   // Grava Log de Erro
								PrintLogManifest.GeraLog(contRetorno);
							}
					 } catch (Exception e) {
					 
					     PrintLogManifest.GeraLog(e.toString());

					 }	
				 }
	     } catch (Exception e) {
	     	PrintLogManifest.GeraLog(e.toString());
		 } 
		} else {
			PrintLogManifest.GeraLog("Erro no envio da Informação de Tipo de Transação - Entre em contato com a Acme Sistemas");}
		
		Log.FinalizaLOG("");
	}	
	
	
	// Decodifica as senhas do certificado e do proxy e limpa os parametros
	public static void descriptoGrafaArquivo(String[] args) throws IOException {
			
			DeCriptoSenhaCertif		= Base64Coder.decodeString(CriptoSenhaCertif);
			// The certificate path is not Base64-decoded; it is only copied, so that the same
			// cleanup below applies to it.
			DeCriptoCaminhoCert		= CriptoCaminhoCert;
			DeCriptoSenhaProxy		= Base64Coder.decodeString(CriptoSenhaProxy);
		// Elimina caracteres de controle e caracteres nulos resultantes da decodificacao

			DeCriptoSenhaCertif =  DeCriptoSenhaCertif.replaceAll("\\p{Cc}", "");
			DeCriptoCaminhoCert =  DeCriptoCaminhoCert.replaceAll("\\p{Cc}", "");
			DeCriptoSenhaProxy =  DeCriptoSenhaProxy.replaceAll("\\p{Cc}", "");

			// Also removes the literal text "&#0;". \p{Cc} does not match it because it is made of
			// ordinary characters.
			DeCriptoSenhaCertif =  DeCriptoSenhaCertif.replaceAll("&#0;", "");
			DeCriptoCaminhoCert =  DeCriptoCaminhoCert.replaceAll("&#0;", "");	
			DeCriptoSenhaProxy =  DeCriptoSenhaProxy.replaceAll("&#0;", "");	
	}
	
	
	 /**
	  * Parses the reply and writes the summary file. It returns OK for status 138 (documents
	  * returned) and 137 (none returned), and NOK for any other status or any failure inside the
	  * try, since those are caught and logged here.
	  */
	 private static String readXmlFromStringArquivo(String contRetorno) throws ParserConfigurationException, SAXException, IOException {
	    
	  String RetStatus 	= null;
	  String RetStatusDesc =null;
	  String RetTime	=null;   
	  String cMotivoOFF	=null;   
	  String cArqGZIP 	=null;
	  String NomeArqUnzip =null;
	  String ChaveDocumSAVE =null;

	  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	  dbf.setNamespaceAware(true);
	  // Bloqueia DOCTYPE para evitar entidades externas no retorno
	  dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

	  try {
	     DocumentBuilder builder = dbf.newDocumentBuilder();
	  // Utilizado Encode UTF8 com inputstream
	     Document docXML = builder.parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));

	     NodeList nlConsultaStat = docXML.getElementsByTagName("retDistDFeInt");
	       // If the reply holds more than one retDistDFeInt element, the values from the last one
	       // are kept; if it holds none, all three stay null.
	       for (int temp1 = 0; temp1 < nlConsultaStat.getLength(); temp1++) {
	       	Node nNode = nlConsultaStat.item(temp1);
	       	if (nNode.getNodeType() == Node.ELEMENT_NODE) {
		      Element eElement = (Element) nNode;
	          RetStatus 		= getTagValue("cStat", eElement);		// status
	          RetStatusDesc 	= getTagValue("xMotivo", eElement);		// Descrição Status
	          RetTime      		= getTagValue("dhResp", eElement);		// Data de recebimento na SEFAZ
	       	  }
	       }   

	       // The constant comes first, so a null status (missing element or missing cStat) goes to
	       // the else branch, where the StringBuilder writes the text null into the tags.
	       if ( "138".equals(RetStatus)  ) { // Documentos Fiscais Retornados - Processa com Sucesso

	    	  NodeList nlConsulta 		= docXML.getElementsByTagName("docZip");
		      StringBuilder  xmlDFE = new StringBuilder();
		
		      // Insere TAG de retorno da chamada DFE
	           xmlDFE.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
	                .append("<retDFE versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
	                .append("<RetornoDFE>")
	                .append("<cStat>").append(RetStatus).append("</cStat>")
	                .append("<xMotivo>").append(RetStatusDesc).append("</xMotivo>")
	                .append("<dhResp>").append(RetTime).append("</dhResp>")
	                .append("</RetornoDFE>");
	           

		      for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
		         Node nNode = nlConsulta.item(temp);
		         if (nNode.getNodeType() == Node.ELEMENT_NODE) {
		            Element eElement = (Element) nNode;
		            // Trace: an attribute rendered as NSU="000123" becomes NSU_000123 after the
		            // three replacements, which drops the equals sign and quotes so the value fits
		            // in a file name. A docZip without an NSU or schema attribute yields a null
		            // node, the call throws, and the catch below returns NOK.
		            cAttribElemento = eElement.getAttributeNode("NSU").toString(); 
		            cAttribElemento = cAttribElemento.replaceAll("NSU=", "NSU_");
		            cAttribElemento = cAttribElemento.replace('"', ' ');
		            cAttribElemento = cAttribElemento.replace(" ", "");

					cAttribSchema = eElement.getAttributeNode("schema").toString(); 
					cAttribSchema = cAttribSchema.replaceAll("schema=", "SCHEMA_");
					cAttribSchema = cAttribSchema.replace('"', ' ');
					cAttribSchema = cAttribSchema.replace(" ", "");

					// For example, SCHEMA_procNFe_x.xsd becomes procNFe_x.xsd. Only documents
					// whose schema mentions procNFe or resNFe are unpacked and listed; others are
					// skipped without any log entry.
					cTipoArqRetorno = cAttribSchema.replaceAll("SCHEMA_", "");
					
					if (cTipoArqRetorno.contains("procNFe") || cTipoArqRetorno.contains("resNFe")) {
						cArqGZIP = nNode.getTextContent();
						
		            	NomeArqUnzip = cPastaSalva + "/NFEDownload_" + cAttribElemento + ".xml";
		            	// The output name and folder reach GzipUnpack through static setters, so
		            	// both must be set for each document before descompacta is called with the
		            	// element's text.
		            	GzipUnpack.setArquivoGrava(NomeArqUnzip);
		            	GzipUnpack.setPastaGrava(cPastaSalva);

		            	// Descompacta o documento e obtem a chave do retorno
		            	ChaveDocumSAVE = GzipUnpack.descompacta(cArqGZIP);
					    		 // StringBuilder para guardar dados do retorno
						 xmlDFE.append("<DFE>")
					     			.append("<NSU>").append(cAttribElemento.replaceAll("NSU_", "")).append("</NSU>")
					     			.append("<DadoRetorno>").append(cAttribSchema.replaceAll("SCHEMA_", "")).append("</DadoRetorno>")
									.append("<ChaveDoc>").append(ChaveDocumSAVE).append("</ChaveDoc>")
									.append("<pastaSave>").append(cPastaSalva).append("</pastaSave>")
									.append("</DFE>");
							 
					 }

		         }
		      }	      

		      xmlDFE.append("</retDFE>");
			 // Grava arquivo de retorno com o nome recebido por parametro
			 
			 File returnDFE = new File(cPastaSalva+"/"+NomeArqRetorno + ".xml");				 
			 // The summary is written to <name>.xml, and any existing file of that name is deleted
			 // before the new content is written.
			 if(returnDFE.exists()&&returnDFE.isFile())
			 {
			    returnDFE.delete();
			 }
		  	 Writer writer = new OutputStreamWriter(new FileOutputStream(returnDFE), "UTF-8");
		     PrintWriter saida = new PrintWriter(writer);	
		  	 saida.print(xmlDFE);
		  	 saida.close();
		  	 writer.close();

			 return "OK";
	       
	   } else { // Retorno sem Documentos
	      // Insere TAG de retorno da chamada DFE
           StringBuilder  xmlDFE = new StringBuilder();
           xmlDFE.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<retDFE versao=\"2.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">")
                .append("<RetornoDFE>")
                .append("<cStat>").append(RetStatus).append("</cStat>")
                .append("<xMotivo>").append(RetStatusDesc).append("</xMotivo>")
                .append("<dhResp>").append(RetTime).append("</dhResp>")
                .append("</RetornoDFE>")
                .append("</retDFE>");

				 // Uses the same file name as the success branch, but this summary holds only the
				 // status block, with no DFE entries.
				 File returnDFE = new File(cPastaSalva+"/"+NomeArqRetorno + ".xml");  
				 if(returnDFE.exists()&&returnDFE.isFile())
				 {
				    returnDFE.delete();
				 }
			  	 Writer writer = new OutputStreamWriter(new FileOutputStream(returnDFE), "UTF-8");
			     PrintWriter saida = new PrintWriter(writer);	
			  	 saida.print(xmlDFE);
			  	 saida.close();
			  	 writer.close();

				 // The status description is logged in this branch even when the status is 137 and
				 // the call counts as OK.
				 PrintLogManifest.GeraLog(RetStatusDesc);

				 if ( "137".equals(RetStatus)  ) { // Processada com Sucesso Sem dados Retornados, retorna OK 
					 return "OK";
				} else {
	         		return "NOK";
				}
	   }	   
	         
	     } catch (Exception e) {
     	 // Reached by a parse error, a missing attribute or a failed write; it logs the exception
     	 // and the method name, then returns NOK.
     	 PrintLogManifest.GeraLog(e.toString());
	         PrintLogManifest.GeraLog("Função readXmlFromStringStat");
	         PrintLogManifest.GeraLog(cMotivoOFF);
	         return "NOK";   	 
	     }
	 }
	 
	 /**
	  * Returns the text of the first child of the first descendant named sTag. A missing tag, or
	  * an element with no children, throws inside the try; the exception is logged and null is
	  * returned, so callers get null instead of an exception.
	  */
	 private static String getTagValue(String sTag, Element eElement) throws IOException
	 {
	     String cRetorno = null;
	     try {
	         NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
	         Node nValue     = nlList.item(0);
	         cRetorno        = nValue.getNodeValue();
	     } catch (Exception e) {
	         PrintLogManifest.GeraLog(e.toString());
	         PrintLogManifest.GeraLog("Função getTagValue - TAG: " + sTag);
	     }
	     // Retorna o valor da TAG passada como parametro
	     return cRetorno;
	 }		
}
