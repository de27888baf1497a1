/*
 * Keeps one shared, static log writer for the whole run. IniciaLOG opens NFDestinadas.log in the
 * given folder in append mode and writes a start banner, GeraLog adds timestamped lines, and
 * FinalizaLOG writes the end banner and closes the file. IniciaLOG must be called first, or the
 * writer is still null when the other two use it.
 */
package zaldeVex;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class  PrintLogManifest {

	private static PrintWriter arquivoLog; 
	
	//Abre e incrementa LOG centralizado por Arquivo
	public void IniciaLOG(String PastaDestino) throws IOException {

		 arquivoLog = new PrintWriter(new FileWriter(PastaDestino + "/" + "NFDestinadas" + ".log",true));		
		 Date dateTime = GregorianCalendar.getInstance().getTime();
		 // Timestamps read day-month-year, then a literal T, then 24-hour time.
		 SimpleDateFormat format = new SimpleDateFormat ("dd-MM-yyyy'T'HH:mm:ss");
		 arquivoLog.println(format.format(dateTime) + " " + "************ Iniciando Processamento - Distribuição de DF-e de Interesse - V.017 ************");		
		 arquivoLog.println(format.format(dateTime));

	}
	
	public void FinalizaLOG(String cParte) throws IOException {
			 
		 Date dateTime = GregorianCalendar.getInstance().getTime();
		 SimpleDateFormat format = new SimpleDateFormat ("dd-MM-yyyy'T'HH:mm:ss");

		 arquivoLog.println(format.format(dateTime) + " " + cParte);		
		 arquivoLog.println(format.format(dateTime) + " " + "*************** Fim Processamento ***************");
		 // Closes the shared writer, so nothing logged after this reaches the file until IniciaLOG
		 // opens it again.
		 arquivoLog.close();

	}
	
	// Procedimento utilizado para geracao de LOG
	public static String GeraLog(String mensagem) throws IOException {
		 
		 Date dateTime = GregorianCalendar.getInstance().getTime();
		 SimpleDateFormat format = new SimpleDateFormat ("dd-MM-yyyy'T'HH:mm:ss");
		 	
		 arquivoLog.println(format.format(dateTime) + " " + mensagem);		

		// Always returns null; callers use it only for the line it writes.
		return null;
	}
}
