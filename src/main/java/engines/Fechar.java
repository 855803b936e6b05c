/*
 * Background watcher that checks the service status once a second. When it reads SCRIPT_EXECUTADO,
 * it sets the status to SCRIPT_PROGRAMADO, logs the stop and ends the whole JVM with
 * System.exit(0).
 */
package engines;

import e.robot.Constantes;
import e.robot.Log;
import e.robot.ServicoNovo;

public class Fechar extends Thread {
    /**
     * Verifica se o serviço precisa ser parado e encerra o processo.
     */
    @Override
    public void run() {
        System.gc();
        setName("Fechar");

        try {
            while (true) {
                int s = ServicoNovo.getStatus();
                if (s == Constantes.SCRIPT_EXECUTADO) {
                    System.out.println("Serviço parando");
                    ServicoNovo.setStatus(Constantes.SCRIPT_PROGRAMADO);
                    System.out.println("Serviço parado");
                    Log.insert(12, "Serviço parado");
                    System.exit(0);
                }
                sleep(1000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
