/*
 * Starts the service as a separate Process in an empty folder and polls its database until the
 * service status is 1 and the log shows that the AtualizaBdDominioWeb engine started. It then
 * stops the service with a second run and expects the first process to exit within 20 seconds,
 * after logging the stop message once.
 */
package e.robot;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import jpkj.Db;
import jpkj.List;
import jpkj.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServicoTest extends Base {

    @Test
    void iniciarEParar() throws Exception {
        File pasta = Files.createTempDirectory("erobo").toFile();
        Process servico = erobot(pasta, "iniciar");
        Db db = new Db("jdbc:sqlite:" + new File(pasta, "banco.sqlite"));
        try {
            // Both lists are null-checked because the condition is polled while the service may
            // still be creating its database.
            esperar(() -> {
                List<Map<String, String>> status = db.get("SELECT VALOR FROM CONFIG WHERE CHAVE = 'STATUS SERVICO'");
                List<Map<String, String>> engine = db.get("SELECT * FROM LOG WHERE DESCRICAO = 'Iniciado o engine AtualizaBdDominioWeb'");
                return status != null && engine != null && !engine.isEmpty() && "1".equals(status.get(0).get("VALOR"));
            });
            assertEquals(0, erobot(pasta, "parar").waitFor());
            assertTrue(servico.waitFor(20, TimeUnit.SECONDS));
            assertEquals(1, db.get("SELECT * FROM LOG WHERE DESCRICAO = 'Serviço parado'").size());
        } finally {
            // destroyForcibly runs even after a clean stop, so a failed assertion never leaves the
            // service process running.
            servico.destroyForcibly().waitFor();
            db.conexao.close();
        }
    }
}
