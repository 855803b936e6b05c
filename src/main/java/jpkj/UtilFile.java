/*
 * Reads a whole file as UTF-8 text. When the file cannot be read, it prints the error and returns
 * an empty string instead of throwing.
 */
package jpkj;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UtilFile {

    /**
     * O texto do arquivo, ou vazio quando não pode ser lido.
     */
    public static String load(String arquivo) {
        try {
            return new String(Files.readAllBytes(Paths.get(arquivo)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("Não foi possível ler o arquivo " + arquivo + ": " + e);
            return "";
        }
    }
}
