/*
 * Starts the program in one of two modes chosen by the command-line arguments. With arguments it
 * runs as a shell command: ServicoNovo.getStatus is called first, then "iniciar" starts the
 * service and "parar" sets its status to SCRIPT_EXECUTADO, while any other word does nothing more.
 * With no arguments it sets Config.gui before Dbs.initValid so that no Sybase connection is
 * opened, seeds three configuration keys and opens the Main window.
 */
package e.robot;

import e.robot.gui.Main;

import java.io.PrintStream;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

import lombok.val;

@SuppressWarnings("SpellCheckingInspection")
public class ERobot {

    public static void main(String[] args) throws Exception {

        if (args.length > 1) {
            Config.debug = true;
        }
        if (args.length > 0) { // Programa em modo shell
            val cmd = args[0];
            ServicoNovo.getStatus();

            switch (cmd.trim()) {
                case "iniciar":
                    ServicoNovo servico = new ServicoNovo();
                    servico.start();
                    break;
                case "parar":
                    ServicoNovo.setStatus(Constantes.SCRIPT_EXECUTADO);
                    break;
                default:
                    break;
            }
        } else { // Programa em modo gráfico
            Config.gui = true;
            Dbs.initValid();

            // Cria as configurações padrão do programa
            if (Dbs.sqlite.get("SELECT  * FROM CONFIG WHERE CHAVE='CADASTRO'").size() == 0) {
                Dbs.sqlite.exec("INSERT INTO CONFIG (CHAVE,VALOR) VALUES(?,?)", new String[]{"CADASTRO", ""});
            }
            if (Dbs.sqlite.get("SELECT  * FROM CONFIG WHERE CHAVE='AGENDADO_TOTAL'").size() == 0) {
                Dbs.sqlite.exec("INSERT INTO CONFIG (CHAVE,VALOR) VALUES(?,?)", new String[]{"AGENDADO_TOTAL", ""});
            }
            if (Dbs.sqlite.get("SELECT  * FROM CONFIG WHERE CHAVE='AGENDADO_ATRASADO'").size() == 0) {
                Dbs.sqlite.exec("INSERT INTO CONFIG (CHAVE,VALOR) VALUES(?,?)", new String[]{"AGENDADO_ATRASADO", ""});
            }

            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            Main main = new Main();
        }
    }

    /**
     * Reports whether the process may write to the system preferences root: the write, remove and
     * flush either all succeed, giving true, or one throws, giving false. System.err is silenced
     * during the probe and restored in finally, and the block is synchronized on the original
     * stream.
     */
    public static boolean isAdmin() {
        Preferences prefs = Preferences.systemRoot();
        PrintStream systemErr = System.err;
        synchronized (systemErr) {
            System.setErr(null);
            try {
                prefs.put("foo", "bar");
                prefs.remove("foo");
                prefs.flush();
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                System.setErr(systemErr);
            }
        }
    }
}
