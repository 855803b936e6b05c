/*
 * Turns a throwable's stack trace into text for log entries, and runs an external command while
 * capturing its combined output.
 */
package jpkj;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Util {

    public static String exeptionToString(Throwable e) {
        StringWriter texto = new StringWriter();
        e.printStackTrace(new PrintWriter(texto));
        return texto.toString();
    }

    /**
     * Executa o comando, espera o fim e devolve o que ele imprimiu.
     */
    public static String cmd(String comando) throws Exception {
        // The command is split on whitespace, so no single argument can contain a space. stderr is
        // merged into stdout so that one read drains both streams.
        Process p = new ProcessBuilder(comando.split("\\s+")).redirectErrorStream(true).start();
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] b = new byte[1024];
            int n;
            while ((n = in.read(b)) != -1) {
                saida.write(b, 0, n);
            }
        }
        p.waitFor();
        // The bytes are decoded with the platform default charset.
        return saida.toString();
    }
}
