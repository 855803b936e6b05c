/*
 * Runs the background service thread. It records itself as running in CONFIG, starts a fixed set
 * of engine threads and reports the start. It then loops once a second, launching a LimparLogs
 * thread whenever the cleanup interval has passed and a new UploadLog whenever the previous one
 * has finished. The status lives in the CONFIG table through Config, so getStatus can read it from
 * another process.
 */
package e.robot;

import e.robot.gui.Colecao;

import engines.Agenda;
import engines.AtualizaBdDominioWeb;
import engines.CriaArquivoToken;
import engines.Fechar;
import engines.HardwareInfo;
import engines.LimparLogs;
import engines.Update;
import engines.UpdateMetadados;
import engines.UpdateStatus;
import engines.UploadLog;

import jpkj.Util;

/**
 * O serviço: inicia os engines e repete a limpeza dos arquivos de log e o envio dos logs.
 */
public class ServicoNovo extends Thread {

    /**
     * O status fica na tabela CONFIG, para que "parar", em outro processo, chegue ao Fechar.
     */
    public static int getStatus() {
        // A process that only asks for the status may not have opened the database yet.
        if (Dbs.sqlite == null) {
            Dbs.initValid(false);
        }
        String status = Config.get("STATUS SERVICO");
        // When the stored value is empty, SCRIPT_PROGRAMADO is reported.
        return status.isEmpty() ? Constantes.SCRIPT_PROGRAMADO : Integer.parseInt(status);
    }

    public static void setStatus(int status) {
        // Config.get runs before Config.set, in the same order Base.definir uses to create a key
        // before setting it.
        Config.get("STATUS SERVICO");
        Config.set("STATUS SERVICO", String.valueOf(status));
    }

    @Override
    public void run() {
        setName("Servico");
        setStatus(Constantes.SCRIPT_EM_EXECUCAO);
        Log.insert(1, "Serviço iniciado");
        CriaArquivoToken.main();

        Thread[] engines = {new Fechar(), new Agenda(), new HardwareInfo(), new UpdateMetadados(),
                new UpdateStatus(), new Update(), new AtualizaBdDominioWeb()};
        for (Thread engine : engines) {
            engine.start();
            Log.insert(1, "Iniciado o engine " + engine.getClass().getSimpleName());
        }

        try {
            Colecao colecao = new Colecao();
            colecao.salvaStatusServicoLogWS("iniciar");
            colecao.executaProcEscCalendarioErobo();

            // Starting at 0 makes the first pass launch the cleanup immediately.
            long ultimaLimpeza = 0;
            Thread uploadLog = null;
            while (true) {
                if (System.currentTimeMillis() - ultimaLimpeza >= Constantes.TEMPO_APAGAR_ARQUIVOS_LOG) {
                    new LimparLogs().start();
                    ultimaLimpeza = System.currentTimeMillis();
                }
                // At most one UploadLog thread runs at a time, and a new one starts only after the
                // previous one has ended.
                if (uploadLog == null || !uploadLog.isAlive()) {
                    uploadLog = new UploadLog();
                    uploadLog.start();
                }
                sleep(1000);
            }
        } catch (InterruptedException e) {
            Log.insert(14, "Serviço interrompido " + Util.exeptionToString(e));
        }
    }
}
