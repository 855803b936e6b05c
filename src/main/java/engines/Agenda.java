/*
 * Runs an endless background loop that roughly every ten seconds prunes old logs, sometimes forces
 * garbage collection, refreshes the shared schedule from a web service and runs the due script
 * with the lowest id. atualizarAgenda posts the credentials from Config, turns the returned JSON
 * array into Script objects stored in the static scripts map keyed by id, and writes the total and
 * overdue counts into Config. proximoFila then scans that map in ascending id order, and run hands
 * the chosen script to Compilacao, which removes it from the map once it succeeds. lastUpdate
 * limits how often the web service is called.
 */
package engines;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import e.robot.Config;
import e.robot.Constantes;
import e.robot.Log;
import e.robot.Script;
import e.robot.WSConf;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import jpkj.Util;
import jpkj.UtilFile;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/*
 * Classe responsavel pela coleta dos scripts
 */
public class Agenda extends Thread {

    /**
     * Shared with Compilacao, which removes finished entries while this class adds them; a script
     * fetched again replaces the earlier object stored under the same id.
     */
    public static TreeMap<Long, Script> scripts = new TreeMap<>();
    /**
     * Time of the last fully processed fetch; atualizarAgenda only calls the service again once
     * waitSeconds have passed since this moment.
     */
    DateTime lastUpdate = DateTime.now();

    /**
     * inicia a coleta dos scripts
     */
    @Override
    public void run() {
        System.gc();
        // When the key is absent, DEBUG falls back to "0", so every debug log call below stays
        // silent.
        String DEBUG = Config.contains("DEBUG") ? Config.get("DEBUG").trim() : "0";

        this.setName("Agenda");
        Script script;
        int iteracoes = 0;
        Date ultimaLimpeza = new Date();
        // Moving the timestamp one hour back makes the first atualizarAgenda call fetch at once
        // instead of waiting 4 or 120 seconds.
        this.lastUpdate = this.lastUpdate.minusHours(1);
        while (true) {
            try {
                // The returned date replaces ultimaLimpeza, so the log cleanup keeps its own
                // timestamp from one pass to the next.
                ultimaLimpeza = Log.checkDeleteOldLogs(ultimaLimpeza);
                iteracoes = this.rodaGarbageColector(iteracoes);

                atualizarAgenda();
                script = this.proximoFila();
                try {
                    if (script != null) {
                        // The id is read by reflection. Only an Integer value of at least 1 leads
                        // to execution, so a script with id 0 or a negative id stays in the map
                        // and is found again on every pass.
                        Field field = script.getClass().getDeclaredField("id");
                        field.setAccessible(true);
                        Object value = field.get(script);
                        if (value instanceof Integer && ((Integer) value) >= 1) {
                            // All of the work happens in the Compilacao constructor on this
                            // thread, so the loop waits until the script is finished and runs at
                            // most one script per pass.
                            new Compilacao(script).run();
                        }
                    }
                } catch (NoSuchFieldException exe) {
                    if ("1".equals(DEBUG)) Log.insert(4, "DEBUG Agenda - Chave ID do Script não localizado no Class.");
                } catch (IllegalAccessException exe) {
                    if ("1".equals(DEBUG)) Log.insert(5, "DEBUG Agenda - ID do Script não localizado.");
                }
                // With the 4-second limit used outside Web mode, this ten-second pause means a
                // fetch happens on every pass; in Web mode one happens about every twelfth pass.
                Thread.sleep(10000);

            } catch (Exception e) {
                // Any failure in a pass is logged and the loop carries on, so the thread never
                // leaves run.
                if ("1".equals(DEBUG)) Log.insert(14,"DEBUG Agenda - Erro no loop principal \n " + Util.exeptionToString(e));
                e.printStackTrace();
            }
        }
    }

    /**
     * pega o proximo da fila
     *
     * @return
     */
    public Script proximoFila() {

        // The scan walks a copy of the keys in ascending id order, not by moment. If id 5 is due
        // at 10:00 and id 3 at 10:05, then at 10:10 id 3 is returned first.
        SortedSet<Long> keys = new TreeSet<>(Agenda.scripts.keySet());
        for (Long k : keys) {
            Script value = Agenda.scripts.get(k);
            // Only SCRIPT_PROGRAMADO qualifies, so scripts that are running, finished or failed
            // stay in the map but are skipped.
            if (value.momento.isBeforeNow() && value.getStatus() == Constantes.SCRIPT_PROGRAMADO) {
                return value;
            }
        }

        // Null means nothing is due yet, and run simply sleeps until the next pass.
        return null;
    }

    /**
     * atualiza com script da web
     */
    public void atualizarAgenda() {
        Boolean tentar = true;
        while (tentar) {
            String dominioWeb = Config.get("DOMINIO WEB");
            // Web mode waits 120 seconds between fetches; any other value of "DOMINIO WEB" waits 4
            // seconds.
            int waitSeconds = "Web".equalsIgnoreCase(dominioWeb) ? 120 : 4;

            try {
                // If the interval has not passed yet, nothing is fetched and the outer loop ends
                // at once through tentar = false.
                if (this.lastUpdate.plusSeconds(waitSeconds).isBeforeNow()) {
                    Log.insert(14, "Consultando Calendario do e-Robô.");

                    String codigo = Config.get("CÓDIGO");
                    String cnpj = Config.get("CNPJ");
                    String token = Config.get("TOKEN");
                    String codigo_dominio = Config.get("CÓDIGO CLIENTE DOMÍNIO");
                    String version = UtilFile.load("version.txt");

                    String url = "http://" + WSConf.WS_IP + "/ws/agenda3";
                    // Config.debug switches the endpoint host from WSConf.WS_IP to
                    // WSConf.DEBUG_IP.
                    if (Config.debug) {
                        url = "http://" + WSConf.DEBUG_IP + "/ws/agenda3";
                    }

                    DateTime useDate = DateTime.now();
                    String content = Request.Post(url)
                            .bodyForm(
                                    Form.form()
                                            .add("usuario", WSConf.WS_USER)
                                            .add("senha", WSConf.WS_PWD)
                                            .add("id_cliente", codigo)
                                            .add("cnpj", cnpj)
                                            .add("token", token)
                                            .add("codigo_dominio", codigo_dominio)
                                            .add("versao", version)

                                            .build()

                            )
                            .execute()
                            .returnContent()
                            .toString();

                    // Verificar se a resposta está vazia
                    if (content == null || content.trim().isEmpty()) {
                        Log.insert(20, "Erro: A resposta da API está vazia.");
                        // lastUpdate is left unchanged here, so the next call asks the service
                        // again straight away.
                        return;
                    }

                    // Usar JsonArray para garantir que estamos tratando uma lista
                    JsonValue jsonResponse = Json.parse(content);

                    // A reply that is not an array is ignored without touching lastUpdate, so the
                    // next call asks again.
                    if (jsonResponse.isArray()) {
                        JsonArray scripts = jsonResponse.asArray();

                        // Verificar se há pelo menos um item na lista
                        if (scripts.size() > 0) {
                            JsonObject responseObject = scripts.get(0).asObject();

                            // Verificar se a resposta contém o erro
                            if (responseObject != null && responseObject.names() != null && responseObject.names().contains("MENSAGEM")) {
                                String mensagem = responseObject.getString("MENSAGEM", "Sem mensagem");
                                // Dividing by 60 and then by 1000 turns milliseconds into whole
                                // minutes: 600000 ms gives 10, and integer division reports 90000
                                // ms as 1.
                                int minutos = (Constantes.TEMPO_ATUALIZA_BD_DOMINIO_WEB / 60) / 1000;
                                Log.insert(20, mensagem + " - Aguardando " + minutos + " minutos para nova consulta.");
                                Thread.sleep(Constantes.TEMPO_ATUALIZA_BD_DOMINIO_WEB);
                                continue; // Continua para a próxima iteração do loop
                            }

                            Config.set("AGENDADO_TOTAL", scripts.size() + "");
                            int atrasados = 0;
                            for (JsonValue ss : scripts) {
                                JsonObject script = ss.asObject();
                                // A missing "momento" or text that does not match the pattern
                                // throws here; the catch below then retries the whole fetch after
                                // TEMPOPROXIMATENTATIVA.
                                DateTime momento = DateTime.parse(script.get("momento").asString(), DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss"));
                                if (momento.isBeforeNow()) {
                                    atrasados++;
                                }
                            }
                            Config.set("AGENDADO_ATRASADO", atrasados + "");
                        } else {
                            Config.set("AGENDADO_ATRASADO", "0");
                            Config.set("AGENDADO_TOTAL", "0");
                        }

                        // Processar a lista corretamente
                        for (JsonValue tmp_script : scripts) {
                            JsonObject script = tmp_script.asObject();

                            // Every field read here must be present with the matching JSON type,
                            // or asInt and asString throw and the whole fetch is retried. The
                            // first and last DateTime arguments both parse the same "momento"
                            // text. Scripts that are no longer in the reply are never removed from
                            // the map.
                            Script obj_script = new Script(script.get("id").asInt(),
                                    script.get("id_script").asInt(),
                                    script.get("descricao").asString(),
                                    DateTime.parse(script.get("momento").asString(), DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss")),
                                    script.get("table_destino").asString(),
                                    script.get("script_saida").asString(),
                                    script.get("periodo_inicial").asString(),
                                    script.get("periodo_final").asString(),
                                    script.get("status").asInt(),
                                    DateTime.parse(script.get("momento").asString(), DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss")));

                            obj_script.linhas_json = script.get("linhas_json").asInt();
                            // ms keeps the moment as epoch milliseconds.
                            obj_script.ms = obj_script.momento.getMillis();
                            // put replaces any earlier object under this id, including the local
                            // status it had.
                            Agenda.scripts.put((long) obj_script.id, obj_script);
                        }

                        // The update time only moves forward after the whole array has been
                        // loaded, so the interval counts from the last complete fetch.
                        this.lastUpdate = DateTime.now();
                    }
                }
                // Reached both after a successful fetch and after a skipped one, and it ends the
                // retry loop.
                tentar = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Network, parse and missing-field errors all end up here. The loop retries after
                // TEMPOPROXIMATENTATIVA, so the method blocks until a request succeeds.
                Log.insert(13, "Não foi possivel atualizar a agenda erro de internet\n" + Util.exeptionToString(ex));
                tentar = true;
                System.gc();
                try {
                    Thread.sleep(Constantes.TEMPOPROXIMATENTATIVA);
                } catch (InterruptedException exp) {
                    Log.insert(20, "Uma falha ocorreu no sleep \n" + Util.exeptionToString(exp));
                }
            }
        }
    }

    /**
     * roda Garbage COlector
     *
     * @param iteracoes
     * @return
     */
    public int rodaGarbageColector(int iteracoes) {
        // The counter goes up on each call and GC runs once the counter exceeds
        // RODA_GARBAGE_COLECTOR. With a limit of 3, the values passed in are 0, 1, 2, 3, 4, and
        // the fifth call triggers GC, so it runs every limit plus two calls.
        if (iteracoes > Constantes.RODA_GARBAGE_COLECTOR) {
            System.gc();
            iteracoes = 0;
        } else {
            iteracoes++;
        }
        return iteracoes;
    }
}
