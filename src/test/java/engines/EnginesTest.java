/*
 * Exercises the program's background engines against a local H2 database and the web service,
 * whose received requests the tests read back through pedidos and ultimo. It covers fetching the
 * schedule and running a due script in batches, writing the token ini file, removing old log
 * files, and sending hardware data, metadata, status and logs. It also covers downloading an
 * update. Most engines run as daemon threads, and the tests poll with esperar until the expected
 * request or file appears. Tests that change statics in WSConf or Constantes restore them in
 * finally, because later tests in the same JVM see them.
 */
package engines;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;

import e.robot.Base;
import e.robot.Config;
import e.robot.Constantes;
import e.robot.Dbs;
import e.robot.Log;
import e.robot.Script;
import e.robot.WSConf;
import e.robot.gui.Colecao;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import jpkj.Db;
import jpkj.UtilFile;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnginesTest extends Base {

    /**
     * Builds one schedule entry in the JSON form the web service returns; id and id_script share
     * the number, and linhas_json 2 is the batch size that the upload loop below checks.
     */
    private static String script(int id, DateTime momento, String sql) {
        return Json.object().add("id", id).add("id_script", id).add("descricao", "script " + id)
                .add("momento", momento.toString("yyyy-MM-dd HH:mm:ss")).add("table_destino", "vendas")
                .add("script_saida", sql).add("periodo_inicial", "2024-01-01").add("periodo_final", "2024-12-31")
                .add("status", 0).add("linhas_json", 2).toString();
    }

    private static String enviado(String descricao) {
        // Reads the ENVIADO flag of the log row with this description through a bound parameter;
        // get(0) throws if no such row exists.
        return Dbs.sqlite.get("SELECT ENVIADO FROM LOG WHERE DESCRICAO = ?", new String[]{descricao}).get(0).get("ENVIADO");
    }

    @Test
    void scriptAgendado() throws Exception {
        // The H2 file clientedb is in the working directory and is the one named by ODBC DNS
        // below; user u and password p match ODBC USUARIO and ODBC SENHA.
        Db cliente = new Db("jdbc:h2:./clientedb;USER=u;PASSWORD=p");
        cliente.exec("DROP TABLE IF EXISTS VENDAS");
        cliente.exec("CREATE TABLE VENDAS (ID INT, DATA DATE)");
        for (int i = 1; i <= 5; i++) {
            cliente.exec("INSERT INTO VENDAS VALUES (" + i + ", '2024-0" + i + "-10')");
        }
        // Five rows fall in 2024 and one in 2025, so the query bounded by periodo_inicial and
        // periodo_final, both in 2024, must send exactly five.
        cliente.exec("INSERT INTO VENDAS VALUES (6, '2025-01-10')");
        definir("ODBC DNS", "clientedb");
        definir("ODBC USUARIO", "u");
        definir("ODBC SENHA", "p");
        definir("TOKEN", "tok");
        definir("DOMINIO WEB", "Local");
        // The totals are emptied so the counts checked after atualizarAgenda can only come from
        // this run.
        definir("AGENDADO_TOTAL", "");
        definir("AGENDADO_ATRASADO", "");
        servir("cliente", "{\"TOKEN\": \"tok\"}");
        // Scripts 1 and 3 are an hour late and script 2 is due tomorrow, so the schedule holds
        // three entries, two of them late.
        DateTime atrasado = DateTime.now().minusHours(1);
        servir("agenda", "[" + script(1, atrasado, "SELECT * FROM VENDAS WHERE DATA BETWEEN ':inicial' AND ':final'")
                + "," + script(2, DateTime.now().plusDays(1), "SELECT * FROM NADA") + "," + script(3, atrasado, "SELECT 1") + "]");

        Agenda.scripts.clear();
        Agenda agenda = new Agenda();
        agenda.lastUpdate = DateTime.now().minusHours(1);
        agenda.atualizarAgenda();
        assertEquals(3, Agenda.scripts.size());
        assertEquals("3", Config.get("AGENDADO_TOTAL"));
        assertEquals("2", Config.get("AGENDADO_ATRASADO"));
        // Of the two late scripts, script 1 is expected to come out first.
        Script devido = agenda.proximoFila();
        assertEquals(1, devido.id);

        // The Compilacao constructor runs the script: upload-1.json gets one JSON line per batch
        // of at most two rows, five rows in all. The entry's status becomes 5 and the entry leaves
        // Agenda.scripts.
        new Compilacao(devido);
        int total = 0;
        for (String lote : Files.readAllLines(new File(WS, "upload-1.json").toPath())) {
            int linhas = Json.parse(lote).asObject().get("dados").asArray().size();
            assertTrue(linhas <= 2, "lote com " + linhas + " linhas");
            total += linhas;
        }
        assertEquals(5, total);
        assertEquals(5, entrada(1).getInt("status", -1));
        assertFalse(Agenda.scripts.containsValue(devido));

        // The first remaining entry is script 2, whose table NADA does not exist in the client
        // database; the failure must set its status to 9 and report a field named erro for id 2.
        new Compilacao(Agenda.scripts.firstEntry().getValue());
        assertEquals(9, entrada(2).getInt("status", -1));
        assertTrue(pedidos("/ws/updateinfo").stream().anyMatch(p -> "2".equals(p.getString("id", "")) && "erro".equals(p.getString("campo", ""))));
        cliente.conexao.close();
    }

    @Test
    void criaArquivoToken() throws Exception {
        // The ini file is deleted first so the first call must create it; the second call must
        // rewrite the token line and keep codigo_dominio.
        new File("e-robo_dw.ini").delete();
        definir("TOKEN", "tok1");
        definir("CÓDIGO CLIENTE DOMÍNIO WS", "5");
        CriaArquivoToken.main();
        assertEquals(Arrays.asList("[secao]", "token = tok1", "codigo_dominio = 5"), Files.readAllLines(Paths.get("e-robo_dw.ini")));
        definir("TOKEN", "tok2");
        CriaArquivoToken.main();
        assertEquals(Arrays.asList("[secao]", "token = tok2", "codigo_dominio = 5"), Files.readAllLines(Paths.get("e-robo_dw.ini")));
    }

    @Test
    void limparLogs() throws Exception {
        File pasta = Files.createTempDirectory("logs").toFile();
        // All four files are dated to the epoch; only the commons-daemon, reply_pid and hs_err_pid
        // names are removed, so stdout.log must remain although it is just as old.
        for (String nome : lista("commons-daemon.2024-01-01.log", "reply_pid123.log", "hs_err_pid123.log", "stdout.log")) {
            File arquivo = new File(pasta, nome);
            arquivo.createNewFile();
            arquivo.setLastModified(0);
        }
        LimparLogs.limparArquivosAntigos(pasta.getPath());
        assertEquals(Collections.singletonList("stdout.log"), Arrays.asList(pasta.list()));
    }

    @Test
    void hardwareInfo() throws Exception {
        definir("CÓDIGO", "77");
        // The engine is expected to store NOME ESTACAO and PROCESSADOR in CONFIG and send the same
        // values, with memory as a whole number followed by MB.
        daemon(new HardwareInfo());
        esperar(() -> !pedidos("/ws/hardware").isEmpty());
        JsonObject pedido = ultimo("/ws/hardware");
        assertFalse(Config.get("NOME ESTACAO").isEmpty());
        assertEquals(Config.get("NOME ESTACAO"), pedido.getString("nome_estacao", null));
        assertEquals(Config.get("PROCESSADOR"), pedido.getString("processador", null));
        assertTrue(pedido.getString("memoria", "").matches("\\d+ MB"));
    }

    @Test
    void updateMetadados() throws Exception {
        // The served client record has code 88 and DOMINIO 2; afterwards CONFIG must hold CÓDIGO
        // 88, STATUS CONTRATO A and DOMINIO WEB Web, while tipoDominio maps 1 to Local and 0 to
        // Não Informado.
        servir("cliente", "{\"TOKEN\": \"tok\", \"CÓDIGO\": \"88\", \"CNPJ\": \"123\", \"DOMINIO\": \"2\", \"STATUS CONTRATO\": \"A\"}");
        definir("TOKEN", "tok");
        // The count taken before the daemon starts lets the wait end only on a status request sent
        // by this engine.
        int antes = pedidos("/ws/statusservico").size();
        daemon(new UpdateMetadados());
        esperar(() -> pedidos("/ws/statusservico").size() > antes);
        assertEquals("88", Config.get("CÓDIGO"));
        assertEquals("A", Config.get("STATUS CONTRATO"));
        assertEquals("Web", Config.get("DOMINIO WEB"));
        assertEquals("88", Json.parse(ultimo("/ws/metadados").getString("metadados", "{}")).asObject().getString("CÓDIGO", null));
        assertEquals("88", ultimo("/ws/statusservico").getString("id", null));
        assertEquals("4", ultimo("/ws/statusservico").getString("status_servico_erobo", null));
        assertEquals("Local", new Colecao().tipoDominio("1"));
        assertEquals("Não Informado", new Colecao().tipoDominio("0"));
    }

    @Test
    void statusDoServicoECalendario() throws Exception {
        definir("CÓDIGO", "77");
        definir("CNPJ", "123");
        int antes = pedidos("/ws/statusservico").size();
        daemon(new UpdateStatus());
        esperar(() -> pedidos("/ws/statusservico").size() > antes);
        assertEquals("4", ultimo("/ws/statusservico").getString("status_servico_erobo", null));

        // The log request must carry the trigger given, the client code from CONFIG and the status
        // description, which is Parado in this test.
        new Colecao().salvaStatusServicoLogWS("iniciar");
        JsonObject log = ultimo("/ws/statusservicolog");
        assertEquals("77", log.getString("id", null));
        assertEquals("iniciar", log.getString("gatilho", null));
        assertEquals("Parado", log.getString("status_descricao", null));

        // The calendar request takes id_cliente and cnpj from CONFIG and sends version 1.0, the
        // same version shown in the window title.
        new Colecao().executaProcEscCalendarioErobo();
        JsonObject calendario = ultimo("/ws/escCalendario2");
        assertEquals("77", calendario.getString("id_cliente", null));
        assertEquals("123", calendario.getString("cnpj", null));
        assertEquals("1.0", calendario.getString("versao", null));
    }

    @Test
    void uploadLog() throws Exception {
        Log.insert(3, "log para enviar");
        daemon(new UploadLog());
        esperar(() -> pedidos("/ws/logs").stream().anyMatch(p -> p.getString("logs", "").contains("log para enviar")));
        // A log that reached /ws/logs is marked ENVIADO 1.
        assertEquals("1", enviado("log para enviar"));

        Log.insert(3, "log sem web service");
        String ip = WSConf.WS_IP;
        int tentativas = Constantes.MAXTENTATIVAS, espera = Constantes.TEMPOPROXIMATENTATIVA;
        // With the web service on a closed port and one attempt with no wait, run gives up at
        // once, and the log must stay marked 0 for a later send.
        WSConf.WS_IP = "localhost:" + portaFechada();
        Constantes.MAXTENTATIVAS = 1;
        Constantes.TEMPOPROXIMATENTATIVA = 0;
        try {
            new UploadLog().run();
        } finally {
            WSConf.WS_IP = ip;
            Constantes.MAXTENTATIVAS = tentativas;
            Constantes.TEMPOPROXIMATENTATIVA = espera;
        }
        assertEquals("0", enviado("log sem web service"));
    }

    @Test
    void atualizaBdDominioWeb() throws Exception {
        // With ATUALIZA BD COMPLETO at 0, the engine thread must end by itself within five
        // seconds.
        definir("ATUALIZA BD COMPLETO", "0");
        Thread desativado = new AtualizaBdDominioWeb();
        desativado.start();
        desativado.join(5000);
        assertFalse(desativado.isAlive());

        new File("e-robo_dw.log").delete();
        // The ini holds tokdw and code 5 while TOKEN in CONFIG is empty, so the values in
        // e-robo_dw.log must come from the file; that log was deleted above so only this run's
        // output counts.
        CriaArquivoToken.criarOuAtualizarArquivoTxt("[secao]", "tokdw", "5", "e-robo_dw.ini");
        definir("TOKEN", "");
        definir("ATUALIZA BD COMPLETO", "1");
        definir("STATUS CONTRATO", "A");
        definir("DOMINIO WEB", "Web");
        definir("PRÓXIMA ATUALIZAÇÃO", "2000-01-01 00:00:00");
        daemon(new AtualizaBdDominioWeb());
        try {
            esperar(() -> UtilFile.load("e-robo_dw.log").contains("token=tokdw codigo_dominio=5"));
        } finally {
            // A date far ahead is written back so the daemon that stays running finds no update
            // due during later tests.
            definir("PRÓXIMA ATUALIZAÇÃO", "2999-01-01 00:00:00");
        }
    }

    @Test
    void update() throws Exception {
        // Without erobotupdate.jar in the WS folder the server answers 404; the engine must ask
        // once and, one second later, still not have asked again.
        new File(WS, "erobotupdate.jar").delete();
        int antes = pedidos("/update/64/erobotupdate.jar").size();
        daemon(new Update());
        esperar(() -> pedidos("/update/64/erobotupdate.jar").size() > antes);
        Thread.sleep(1000);
        assertEquals(antes + 1, pedidos("/update/64/erobotupdate.jar").size(), "sem o jar, tentou de novo sem esperar");

        // With the jar served, the engine must save it as erobotupdate.jar in the working
        // directory and move the one-byte jar from the working directory into lib.
        Files.write(new File(WS, "erobotupdate.jar").toPath(), "jar de teste".getBytes());
        File jar = new File("slf4j-api-2.0.16.jar");
        Files.write(jar.toPath(), new byte[]{1});
        new File("lib").mkdirs();
        new File("lib", jar.getName()).delete();
        daemon(new Update());
        esperar(() -> new File("lib", jar.getName()).exists() && !jar.exists());
        assertEquals("jar de teste", UtilFile.load("erobotupdate.jar"));
    }
}
