/*
 * Inflates a whole GZIP byte array in memory, copying it through a 4096-byte buffer, and decodes
 * the result as UTF-8 text; bytes without a valid GZIP header make the GZIPInputStream constructor
 * throw IOException.
 */
package zaldeVex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtils {

	// Descompacta o conteudo GZIP e retorna o texto (documentos XML em UTF-8)
	public static String decompress(byte[] compactado) throws IOException {
		GZIPInputStream entrada = new GZIPInputStream(new ByteArrayInputStream(compactado));
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int lidos;
		while ((lidos = entrada.read(buffer)) > 0) {
			saida.write(buffer, 0, lidos);
		}
		entrada.close();
		return saida.toString("UTF-8");
	}
}
