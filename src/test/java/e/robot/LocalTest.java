/*
 * Runs the program's local code against the SQLite database in Dbs.sqlite and checks the results.
 * It covers creation of the local schema by a status run in a fresh folder, config keys, expansion
 * of SQL placeholders and quarter ranges, the LOG table and removal of old rows, wiping the local
 * tables, resolving placeholder rows against Dbs.mysql, and the caller header on web service
 * requests. Each test writes the config keys it relies on through definir before calling the code
 * it checks.
 */
package e.robot;

import com.eclipsesource.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jpkj.Db;
import jpkj.List;
import jpkj.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LocalTest extends Base {

    /**
     * Counts the rows a query returns, so deletions can be checked without reading the rows.
     */
    private static int linhas(String sql) {
        return Dbs.sqlite.get(sql).size();
    }

    @Test
    void bancoLocalEConfig() throws Exception {
        File pasta = Files.createTempDirectory("erobo").toFile();
        // A new temporary folder means the status run starts without banco.sqlite, so every table
        // compared below must have been created by that run, which must also exit with code 0.
        assertEquals(0, erobot(pasta, "status").waitFor());
        Db db = new Db("jdbc:sqlite:" + new File(pasta, "banco.sqlite"));
        Set<String> tabelas = new HashSet<>();
        // sqlite_sequence is excluded because SQLite creates it by itself for AUTOINCREMENT
        // tables, so it does not belong to the program's own schema.
        for (Map<String, String> t : db.get("SELECT name FROM sqlite_master WHERE type = 'table' AND name <> 'sqlite_sequence'")) {
            tabelas.add(t.get("name"));
        }
        db.conexao.close();
        assertEquals(new HashSet<>(lista("CONFIG", "EMPRESAS", "FILA_COMANDOS", "FILAS", "LOG")), tabelas);

        // A key never written reads as the empty string, not null; the next two lines expect the
        // value to be stored trimmed and the key to match regardless of case.
        assertEquals("", Config.get("chave nova"));
        Config.set("chave nova", " valor ");
        assertEquals("valor", Config.get("CHAVE NOVA"));
    }

    @Test
    void parametrosETrimestres() {
        definir("CÓDIGO", "77");
        definir("ODBC USUARIO", "u");
        DateTime agora = new DateTime();
        int ano = agora.getYear();
        LocalDate hoje = new LocalDate();
        // ':inicial' and ':final' take the two given dates as yyyy-MM-dd; :id_cliente and :usuario
        // come from CÓDIGO and ODBC USUARIO; ':t2' and ':t3' are replaced, quotes included, by
        // between ranges for the second and third quarter of the current year. :anoatu, :anoant,
        // :mesatu and :sematu use today, so the expected text is built from agora and hoje rather
        // than fixed values.
        String sql = Dbs.parametros("':inicial'|':final'|:id_cliente|:usuario|x ':t2'|x ':t3'|:anoatu|:anoant|:mesatu|:sematu",
                new DateTime(2024, 1, 1, 0, 0), new DateTime(2024, 12, 31, 0, 0));
        assertEquals("'2024-01-01'|'2024-12-31'|77|u|x  between '" + ano + "-04-01' and '" + ano + "-06-30' |x  between '"
                + ano + "-07-01' and '" + ano + "-09-30' |" + ano + "|" + (ano - 1) + "|" + agora.toString("yyyy-MM-") + "01|"
                + " between '" + hoje.withDayOfWeek(1) + "' and '" + hoje.withDayOfWeek(7) + "' ", sql);

        // Quarters cross year bounds: mid-January 2026 gives October to December 2025 as the
        // previous quarter, and mid-December 2026 gives January to March 2027 as the next.
        assertEquals(" between '2025-10-01' and '2025-12-31' ", Dbs.consulta_trimestre_anterior(new DateTime(2026, 1, 15, 0, 0)));
        assertEquals(" between '2027-01-01' and '2027-03-31' ", Dbs.consulta_trimestre_posterior(new DateTime(2026, 12, 15, 0, 0)));
    }

    @Test
    void logELimpezaDeLogsAntigos() {
        // Only TIPO and DESCRICAO are passed; the assertions expect ENVIADO to start at 0 and
        // MOMENTO to be filled as a yyyy-MM-dd HH:mm:ss timestamp.
        Log.insert(3, "log de teste");
        Map<String, String> log = Dbs.sqlite.get("SELECT * FROM LOG WHERE DESCRICAO = 'log de teste'").get(0);
        assertEquals("3", log.get("TIPO"));
        assertEquals("0", log.get("ENVIADO"));
        assertTrue(log.get("MOMENTO").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // A row dated 2000 is written directly so the cleanup has an old entry to remove.
        Dbs.sqlite.exec("INSERT INTO LOG (TIPO,MOMENTO,DESCRICAO,MINUTOS) VALUES('1','2000-01-01 00:00:00','log antigo','0')");

        Date recente = new Date();
        // Given a date of now, checkDeleteOldLogs is expected to return that same object and
        // delete nothing; given the epoch, it returns a later Date and deletes the 2000 row while
        // keeping the fresh one.
        assertSame(recente, Log.checkDeleteOldLogs(recente));
        assertEquals(1, linhas("SELECT * FROM LOG WHERE DESCRICAO = 'log antigo'"));

        Date antiga = new Date(0);
        assertTrue(Log.checkDeleteOldLogs(antiga).after(antiga));
        assertEquals(0, linhas("SELECT * FROM LOG WHERE DESCRICAO = 'log antigo'"));
        assertEquals(1, linhas("SELECT * FROM LOG WHERE DESCRICAO = 'log de teste'"));
    }

    @Test
    void limparBancoDeDados() {
        Log.insert(3, "antes de limpar");
        definir("CHAVE", "x");
        // Rows are put in LOG, CONFIG and FILAS so the wipe has something to remove.
        Dbs.sqlite.exec("INSERT INTO FILAS (SCRIPT) VALUES (1)");
        DbsLimpar.limparBancoDeDados();
        for (String tabela : lista("EMPRESAS", "FILA_COMANDOS", "FILAS", "LOG")) {
            assertEquals(0, linhas("SELECT * FROM " + tabela));
        }
        // the window's header, when a test opened it, creates its keys again, empty
        assertEquals(0, linhas("SELECT * FROM CONFIG WHERE VALOR <> ''"));
    }

    @Test
    void filtroLinha() throws Exception {
        definir("CÓDIGO", "77");
        Dbs.sqlite.exec("INSERT INTO EMPRESAS (ID_EMPRESA, COD_EMP) VALUES (100, 10)");
        // Dbs.mysql is pointed at a local SQLite file holding epa_empresa; deleting the file first
        // keeps CREATE TABLE from failing on a table left by an earlier run.
        new File("mysql.sqlite").delete();
        Dbs.mysql = new Db("jdbc:sqlite:mysql.sqlite");
        Dbs.mysql.exec("CREATE TABLE epa_empresa (id INTEGER, id_cliente TEXT, codi_emp TEXT)");
        Dbs.mysql.exec("INSERT INTO epa_empresa VALUES (200, '77', '20')");
        List<List<String>> desc = lista(lista("id_empresa"), lista("nome"), lista("codi_emp"));

        // First row: :id_empresa becomes 100, the local company whose COD_EMP matches the codi_emp
        // field 10, :null becomes empty and :id becomes 0. Second row: no local company has code
        // 20, so 200 comes from epa_empresa for client 77, with the quotes dropped, and the next
        // check shows it saved in EMPRESAS. A null field stays null.
        assertEquals(lista("100", "", "10", "0"), Dbs.filtro_linha(lista(":id_empresa", ":null", "10", ":id"), desc));
        assertEquals(lista("200", "77", "20", null), Dbs.filtro_linha(lista("':id_empresa'", "':id_cliente'", "20", null), desc));
        assertEquals("200", Dbs.sqlite.get("SELECT ID_EMPRESA FROM EMPRESAS WHERE COD_EMP = 20").get(0).get("ID_EMPRESA"));
    }

    @Test
    void wsHelperIdentificaQuemChama() {
        // The request recorded for /ws/updateinfo must name the calling class and method in
        // X-Erobo-Caller, as well as carry the field sent.
        new Script(9, 1, "", null, "", "", "", "", 0, null).updateinfo("campo", "valor");
        JsonObject pedido = ultimo("/ws/updateinfo");
        assertEquals("campo", pedido.getString("campo", null));
        assertEquals("Script#updateinfo", pedido.getString("X-Erobo-Caller", null));
    }
}
