/*
 * Writes timestamped log lines to standard output and to the LOG table of Dbs.sqlite. It also
 * prunes that table on a timer that the caller drives by passing back the Date returned by
 * checkDeleteOldLogs on each check.
 */
package e.robot;

import java.util.Date;

import org.joda.time.DateTime;

public class Log {

    /**
     * Set when the class loads, so insert reports whole minutes since then; for example, 150000 ms
     * later MINUTOS is "2".
     */
    private static final long inicio = System.currentTimeMillis();

    /**
     * Grava a linha na tabela LOG e a imprime na saída padrão.
     */
    public static void insert(int tipo, String descricao) {
        String momento = new DateTime().toString("yyyy-MM-dd HH:mm:ss");
        String minutos = String.valueOf((System.currentTimeMillis() - inicio) / 60000);
        System.out.println(momento + " [" + tipo + "] " + descricao);
        Dbs.sqlite.exec("INSERT INTO LOG (TIPO,MOMENTO,DESCRICAO,MINUTOS,ENVIADO) VALUES(?,?,?,?,0)",
                new String[]{String.valueOf(tipo), momento, descricao, minutos});
    }

    /**
     * Passados TEMPO_LIMPEZA_LOG_SQLITE minutos da última limpeza, apaga os logs com mais de
     * DIAS_LOG_SQLITE dias e devolve o momento atual.
     */
    public static Date checkDeleteOldLogs(Date ultimaLimpeza) {
        if (System.currentTimeMillis() - ultimaLimpeza.getTime() < Constantes.TEMPO_LIMPEZA_LOG_SQLITE * 60000L) {
            return ultimaLimpeza;
        }
        String limite = new DateTime().minusDays(Constantes.DIAS_LOG_SQLITE).toString("yyyy-MM-dd HH:mm:ss");
        // MOMENTO is stored as yyyy-MM-dd HH:mm:ss text, so comparing it as a string against
        // limite orders rows by time.
        Dbs.sqlite.exec("DELETE FROM LOG WHERE MOMENTO < ?", new String[]{limite});
        return new Date();
    }
}
