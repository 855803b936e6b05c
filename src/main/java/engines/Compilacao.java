/*
 * Executes one scheduled script entirely inside its constructor. It records a backup date that
 * depends on the domain mode, marks the script as running, builds the SQL from script_saida and
 * the period bounds, and gets a Statement from the shared connection in Dbs with retries. It then
 * streams the result set into JSON batches of linhas_json rows that are sent through
 * script.upload. On success the script is marked done and removed from Agenda.scripts; on failure
 * it gets the error status and keeps its map entry. The shared connection is closed at the end
 * either way, so the next run has to reopen it.
 */
package engines;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import e.robot.Config;
import e.robot.Constantes;
import e.robot.Dbs;
import e.robot.Log;
import e.robot.Script;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import jpkj.List;
import jpkj.Util;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Compilacao extends Thread {

    /**
     * Executa um script completo, desde a obtenção da conexão com o banco de
     * dados até o envio dos dados para a API (se aplicável).
     *
     * @param script O script a ser executado.
     */
    public Compilacao(Script script) {
        // Nothing runs on a separate thread: the caller, Agenda, is blocked until this constructor
        // returns.
        System.gc();
        Log.insert(15, "Iniciada a execução do calendario (" + String.format("%04d", script.id_script) + ") - id: " + script.id + " .");

        DateTime ultimoBackup;

        String dominioWeb = Config.get("DOMINIO WEB");
        // A missing "DOMINIO WEB" key makes this throw before the status changes, and the
        // exception reaches the caller's loop.
        if (dominioWeb.equals("Web")) {
            // Registra que a execução para contratos Web iniciou
            // Registra que a data de ínicio é a data do ultimo backup
            // Web = registra data de ultimo backup
            String date = Config.get("DATA ÚLTIMO BACKUP SINCRONIZADO");
            // A missing or blank date stores null. Any other text must match yyyy-MM-dd HH:mm:ss,
            // or parseDateTime throws.
            if (date == null || date.equals("") || date.trim().equals("")) {
                ultimoBackup = null;
            } else {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                ultimoBackup = formatter.parseDateTime(date);
            }
        } else if (dominioWeb.equals("Local")) {
            // Local = registra a data de inicio
            ultimoBackup = DateTime.now();
        } else {
            // Demais casos = não registra
            ultimoBackup = null;
        }
        script.setUltimoBackupSincronizado(ultimoBackup);
        // Termina registros da data de execução

        script.setStatus(Constantes.SCRIPT_EM_EXECUCAO);
        
        // The period strings must be ISO-8601 text. Otherwise DateTime.parse throws after the
        // status has already been set to running, so proximoFila never picks this script again.
        String sql = Dbs.parametros(script.script_saida, DateTime.parse(script.periodo_inicial), DateTime.parse(script.periodo_final));
        script.setSql(sql);

        Statement cmd = null; // Declara a variável fora do bloco try

        // Tentar conectar ao Sybase com contagem de tentativas
        boolean criarConexao = true;
        int tentativa = 1;

        while (criarConexao) {
            try {
                // Verifica se a conexão está aberta e válida
                if (Dbs.sybase == null || Dbs.sybase.conexao == null || Dbs.sybase.conexao.isClosed()) {
                    Dbs.initValid(); // Reinicializar a conexão
                }

                // Certifique-se de que a conexão foi inicializada
                if (Dbs.sybase == null || Dbs.sybase.conexao == null) {
                    throw new IllegalStateException("Conexão com o Sybase não pôde ser inicializada.");
                }

                // Se a conexão foi bem sucedida, crie o Statement
                cmd = Dbs.sybase.conexao.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                criarConexao = false; // Sai do loop se a conexão for bem-sucedida
                Log.insert(19, "Conexão com o Sybase realizada na " + tentativa + "ª tentativa.");

            } catch (Exception e) {
                criarConexao = true; // Garantir que o loop continue se ocorrer um erro

                // Caso chegue ao limite de tentativas
                if (tentativa > Constantes.MAXTENTATIVAS) {
                    script.setStatus(Constantes.SCRIP_COM_ERRO);
                    script.updateinfo("erro", Util.exeptionToString(e));
                    criarConexao = false; // Sai do loop após atingir o limite de tentativas
                    Log.insert(19, "Limite de " + Constantes.MAXTENTATIVAS + " tentativas de conexão com Sybase foi atingido. Execução do script será abortada.");
                }

                e.printStackTrace();
                Log.insert(19, "Criando conexão com o SyBase:  " + tentativa + "ª Tentativa.");
                Dbs.initValid(); // Reinicializar a conexão
                tentativa++;

                // Sleep para evitar tentativas rápidas
                try {
                    Thread.sleep(Constantes.TEMPOPROXIMATENTATIVA);
                    Log.insert(19, "Reconectando com o Sybase em 60 segundos: " + tentativa + "ª Tentativa.");
                } catch (InterruptedException ex) {
                    Log.insert(20, "Uma falha ocorreu no sleep \n" + Util.exeptionToString(ex));
                }
            }
        }

        // Sem conexão após as tentativas, o erro já ficou registrado no script
        if (cmd != null) try {
            Log.insert(19, "Executando Script (" + String.format("%04d", script.id_script) + ") - id: " + script.id + " .");

            DateTime inicio = DateTime.now();
            script.setExecucao(DateTime.now());
            // The statement was created scroll-insensitive so that last() and beforeFirst() can
            // count the rows and then rewind before reading.
            ResultSet rs = cmd.executeQuery(sql);
            script.setStatus(Constantes.SCRIPT_EXECUTADO);

            ResultSetMetaData meta = rs.getMetaData();
            rs.last();
            // This first count of all rows is later replaced by the number of rows actually put
            // into batches.
            script.setLinhas(rs.getRow());

            rs.beforeFirst(); // Após medição
            int limite = script.linhas_json;

            int corrido = 1;
            int lote = 1;

            Log.insert(17, "Iniciando a geração de lotes do script (" + String.format("%04d", script.id_script) + ") - id: " + script.id + " .");
            JsonArray linhas = Json.array();

            int total_linhas = 0;

            List<String> json = new List<>();

            while (rs.next()) {
                JsonObject linha = Json.object();

                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String coluna = meta.getColumnName(i);
                    linha.add(coluna.toLowerCase(), rs.getString(coluna));
                }

                linhas.add(linha);

                // ao atingir o limite de linhas do lote, envia o lote atual
                if (corrido >= limite) {

                    Log.insert(17, "Gerado lote " + lote + " do script (" + String.format("%04d", script.id_script) + ") - id: " + script.id + " .");

                    total_linhas += linhas.size();

                    // json never holds more than one serialized batch, because it is cleared after
                    // each upload.
                    json.add(linhas.toString(WriterConfig.MINIMAL));

                    script.upload(json, lote);
                    json.clear();

                    linhas = Json.array();

                    corrido = 0;
                    lote++;
                }
                corrido++;
            }

            // The final upload always happens, so an empty result still sends one batch "[]" as
            // batch 1.
            total_linhas += linhas.size();
            json.add(linhas.toString(WriterConfig.MINIMAL));

            // The status is set to complete before the last batch is uploaded.
            script.setStatus(Constantes.UPLOAD_CONCLUIDO);
            script.upload(json, lote);

            json.clear();

            // Whole seconds from the start of the query to the end of the uploads, truncated.
            script.setTempoExecucao(new Duration(inicio, DateTime.now()).getStandardSeconds());
            script.setLinhas(total_linhas);

            script.setUpload(DateTime.now());

            // The entry is found by comparing ids. The loop stops right after remove, so it never
            // keeps iterating a TreeMap that was just modified, which would throw
            // ConcurrentModificationException.
            for (Map.Entry<Long, Script> ss : Agenda.scripts.entrySet()) {

                Long key = ss.getKey();
                Script value = ss.getValue();
                if (script.id == value.id) {
                    Agenda.scripts.remove(key);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Query, read or upload failures set the error status, which proximoFila skips, and
            // the entry stays in Agenda.scripts.
            Log.insert(7, "Erro no Sybase " + Util.exeptionToString(ex));
            script.setStatus(Constantes.SCRIP_COM_ERRO);
            script.updateinfo("erro", ex.getMessage());
        } finally {
            // Certifica de que o Statement será fechado
            if (cmd != null) {
                try {
                    cmd.close(); // Fecha o Statement
                } catch (SQLException e) {
                    e.printStackTrace();
                    Log.insert(7, "Aconteceu um erro com o driver " + Util.exeptionToString(e));
                    // A failure while closing also sets the error status, replacing
                    // UPLOAD_CONCLUIDO even when every batch was uploaded.
                    script.setStatus(Constantes.SCRIP_COM_ERRO);
                }
            }
        }
        try {
            // The shared connection is closed after every script, so the next Compilacao finds it
            // closed and calls Dbs.initValid again. If Dbs.sybase is null, the resulting exception
            // is caught here.
            Dbs.sybase.conexao.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.insert(16, "Terminada a execução do calendario (" + String.format("%04d", script.id_script) + ") - id: " + script.id + " .");
        System.gc();
    }
}
