/*
 * Holds the program's shared database connections and the SQL helpers built on them. initValid, or
 * Config.contains, must open the local SQLite connection before the other methods use it, either
 * directly or through Config.get. parametros turns placeholders in SQL text into literal dates,
 * quarter and week BETWEEN clauses, the client code and the ODBC user; the quarter methods supply
 * those clauses. filtro_linha rewrites placeholder values in a data row. Company ids are looked up
 * first in a memory cache, then in the local EMPRESAS table, then in the remote epa_empresa table,
 * and remote hits are stored in both the cache and the local table.
 */
package e.robot;

import java.util.Arrays;
import java.util.regex.Pattern;

import jpkj.Db;
import jpkj.List;
import jpkj.Map;
import jpkj.Msg;
import jpkj.Util;

import lombok.val;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

@SuppressWarnings("SpellCheckingInspection")
public class Dbs {

    /**
     * Remote database used by get_id_empresa for the epa_empresa lookup; it must be connected
     * before that lookup is reached.
     */
    public static Db mysql;

    /**
     * Set by initValid; null when not connected or after a failed connection attempt.
     */
    public static Db sybase;

    /**
     * Local banco.sqlite connection, opened by initValid or Config.contains and shared with
     * Config.
     */
    public static Db sqlite;

    /**
     * Returns a BETWEEN clause for the calendar quarter that holds mes, padded with spaces so it
     * can be spliced into SQL. For example, month 5 of year Y gives " between 'Y-04-01' and
     * 'Y-06-30' ". The end day is the quarter's last day.
     */
    public static String consulta_trimestre(DateTime mes) {
        if (Arrays.asList(1, 2, 3).contains(mes.getMonthOfYear())) {
            // withMonthOfYear keeps the year; a day past the end of the target month is clamped,
            // which has no effect here because only yyyy-MM is printed.
            return " between '" + mes.withMonthOfYear(1).toString("yyyy-MM") + "-01' and '"
                    + mes.withMonthOfYear(3).toString("yyyy-MM") + "-31' ";
        }
        if (Arrays.asList(4, 5, 6).contains(mes.getMonthOfYear())) {
            return " between '" + mes.withMonthOfYear(4).toString("yyyy-MM") + "-01' and '"
                    + mes.withMonthOfYear(6).toString("yyyy-MM") + "-30' ";
        }
        if (Arrays.asList(7, 8, 9).contains(mes.getMonthOfYear())) {
            return " between '" + mes.withMonthOfYear(7).toString("yyyy-MM") + "-01' and '"
                    + mes.withMonthOfYear(9).toString("yyyy-MM") + "-30' ";
        }
        if (Arrays.asList(10, 11, 12).contains(mes.getMonthOfYear())) {
            return " between '" + mes.withMonthOfYear(10).toString("yyyy-MM") + "-01' and '"
                    + mes.withMonthOfYear(12).toString("yyyy-MM") + "-31' ";
        }

        // getMonthOfYear is always 1 to 12, so one branch above returns and this line is not
        // reached.
        return null;
    }

    /**
     * The month ranges are shifted by one. February to April give Q1, May to July give Q2, August
     * to October give Q3, and November, December and January give Q4, of the year before in
     * January and of dt's own year otherwise.
     */
    public static String consulta_trimestre_anterior(DateTime dt) {
        val mes = dt.getMonthOfYear();
        if (Arrays.asList(2, 3, 4).contains(mes)) {
            return Dbs.consulta_trimestre(dt.withMonthOfYear(1));
        }
        if (Arrays.asList(5, 6, 7).contains(mes)) {
            return Dbs.consulta_trimestre(dt.withMonthOfYear(4));
        }
        if (Arrays.asList(8, 9, 10).contains(mes)) {
            return Dbs.consulta_trimestre(dt.withMonthOfYear(7));
        }
        if (Arrays.asList(11, 12, 1).contains(mes)) {
            // January 2025 first steps back to 2024 and then moves to October, giving " between
            // '2024-10-01' and '2024-12-31' ".
            return Dbs.consulta_trimestre((mes == 1 ? dt.minusYears(1) : dt).withMonthOfYear(10));
        }
        return null;
    }

    /**
     * December to February give Q1, March to May Q2, June to August Q3, and September to November
     * Q4, of the next year in December and of dt's own year otherwise.
     */
    public static String consulta_trimestre_posterior(DateTime dt) {
        val mes = dt.getMonthOfYear();
        if (Arrays.asList(12, 1, 2).contains(mes)) {
            // December 2024 first moves to 2025 and then to January, giving " between '2025-01-01'
            // and '2025-03-31' ".
            return Dbs.consulta_trimestre((mes == 12 ? dt.plusYears(1) : dt).withMonthOfYear(1));
        }
        if (Arrays.asList(3, 4, 5).contains(mes)) {
            return Dbs.consulta_trimestre(dt.withMonthOfYear(4));
        }
        if (Arrays.asList(6, 7, 8).contains(mes)) {
            return Dbs.consulta_trimestre(dt.withMonthOfYear(7));
        }
        if (Arrays.asList(9, 10, 11).contains(mes)) {
            return Dbs.consulta_trimestre(dt.withMonthOfYear(10));
        }
        return null;
    }

    /**
     * Replaces each placeholder with a literal value taken from the clock at call time;
     * Pattern.quote makes each placeholder match as plain text, and every occurrence is replaced.
     * A null data_inicial or data_final fails with a NullPointerException.
     */
    public static String parametros(String sql, DateTime data_inicial, DateTime data_final) {

        val agora = new DateTime();
        val usr_data = agora.toString("yyyy-MM-dd");
        // At 2024-05-17 14:30:05, :usr_data, :today and :hoje become 2024-05-17, :now becomes
        // 2024-05-17 14:30:05, and :usr_hora and :time become 14:30:05.
        sql = sql.replaceAll(Pattern.quote(":usr_data"), usr_data);
        sql = sql.replaceAll(Pattern.quote(":now"), agora.toString("yyyy-MM-dd HH:mm:ss"));
        // Config.get creates CÓDIGO with an empty value when it is absent, so :id_cliente then
        // becomes an empty string.
        sql = sql.replaceAll(Pattern.quote(":id_cliente"), Config.get("CÓDIGO"));
        sql = sql.replaceAll(Pattern.quote(":today"), usr_data);
        val usr_hora = agora.toString("HH:mm:ss");
        sql = sql.replaceAll(Pattern.quote(":usr_hora"), usr_hora);
        sql = sql.replaceAll(Pattern.quote(":time"), usr_hora);
        sql = sql.replaceAll(Pattern.quote(":inicial"), data_inicial.toString("yyyy-MM-dd"));
        sql = sql.replaceAll(Pattern.quote(":final"), data_final.toString("yyyy-MM-dd"));

        val trimanterior = consulta_trimestre_anterior(agora);
        // The quarter patterns include their single quotes, so a quoted ':tant' in the SQL is
        // replaced, quotes and all, by the padded BETWEEN clause; a bare :tant is left as it is.
        sql = sql.replaceAll(Pattern.quote("':tant'"), trimanterior);

        // Q1 to Q4 are always taken from the current year; in 2024, ':t2' becomes " between
        // '2024-04-01' and '2024-06-30' ".
        val trim1 = consulta_trimestre(agora.withMonthOfYear(1));
        sql = sql.replaceAll(Pattern.quote("':t1'"), trim1);
        val trim2 = consulta_trimestre(agora.withMonthOfYear(4));
        sql = sql.replaceAll(Pattern.quote("':t2'"), trim2);
        val trim3 = consulta_trimestre(agora.withMonthOfYear(7));
        sql = sql.replaceAll(Pattern.quote("':t3'"), trim3);
        val trim4 = consulta_trimestre(agora.withMonthOfYear(10));
        sql = sql.replaceAll(Pattern.quote("':t4'"), trim4);

        val anoatual = agora.toString("yyyy");
        sql = sql.replaceAll(Pattern.quote(":anoatu"), anoatual);
        val anoanterior = agora.minusYears(1).toString("yyyy");
        sql = sql.replaceAll(Pattern.quote(":anoant"), anoanterior);

        // On 2024-05-17, :mesatu is 2024-05-01 and :mesant is 2024-04-01; in January,
        // minusMonths(1) lands in December of the previous year.
        val mesatual = agora.toString("yyyy-MM-") + "01";
        sql = sql.replaceAll(Pattern.quote(":mesatu"), mesatual);
        val mesanterior = agora.minusMonths(1).toString("yyyy-MM-") + "01";
        sql = sql.replaceAll(Pattern.quote(":mesant"), mesanterior);

        val hoje = agora.toString("yyyy-MM-dd");
        sql = sql.replaceAll(Pattern.quote(":hoje"), hoje);
        val ontem = agora.minusDays(1).toString("yyyy-MM-dd");
        sql = sql.replaceAll(Pattern.quote(":ontem"), ontem);

        LocalDate now = new LocalDate();
        // Joda ISO weeks run from Monday (1) to Sunday (7); on Friday 2024-05-17, :sematu covers
        // 2024-05-13 to 2024-05-19 and :semant covers 2024-05-06 to 2024-05-12.
        val semanaatual = " between '" + now.withDayOfWeek(1) + "' and '" + now.withDayOfWeek(7) + "' ";
        sql = sql.replaceAll(Pattern.quote(":sematu"), semanaatual);
        now = now.minusWeeks(1);
        val semanaanterior = " between '" + now.withDayOfWeek(1) + "' and '" + now.withDayOfWeek(7) + "' ";
        sql = sql.replaceAll(Pattern.quote(":semant"), semanaanterior);

        // Config.get may create this key, and an absent ODBC USUARIO makes :usuario empty.
        sql = sql.replaceAll(Pattern.quote(":usuario"), Config.get("ODBC USUARIO"));

        return sql;
    }

    public static List<Map<String, String>> empresas = null;
    /**
     * Maps COD_EMP to the id found in MySQL; hits from the local table are not stored here.
     */
    public static Map<String, String> cache_empresa = new Map<>();

    /**
     * Returns "0" when no source knows the company; the MySQL query is filtered by this
     * installation's client code as well as COD_EMP.
     */
    public static String get_id_empresa(String COD_EMP) {
        String r = "0";
        String cliente_id = Config.get("CÓDIGO");

        if (cache_empresa.containsKey(COD_EMP)) {
            r = cache_empresa.getOrDefault(COD_EMP, "0");
            if (r.equals("0") == false) {
                return r;
            }
        }

        // r is still "0" on every path that reaches this line, because a cached value other than
        // "0" has already returned.
        if (r.equals("0")) {
            List<Map<String, String>> empresas = Dbs.sqlite.get("SELECT ID_EMPRESA FROM EMPRESAS WHERE COD_EMP = ?", new String[]{COD_EMP});
            // A local hit returns without filling cache_empresa, so the next call for the same
            // code queries SQLite again.
            if (empresas.size() > 0) {
                r = empresas.get(0).getOrDefault("ID_EMPRESA", "0");
            }
            if (r.equals("0") == false) {
                return r;
            }
        }

        String sql = "select \n"
                + "	id, \n"
                + "	codi_emp \n"
                + "from \n"
                + "	epa_empresa \n"
                + "where \n"
                + "	id_cliente = ? "
                + "and codi_emp = ?\n";

        List<Map<String, String>> ret = Dbs.mysql.get(sql, new String[]{cliente_id, COD_EMP});
        if (ret.size() > 0) {
            r = ret.get(0).get("id");
            cache_empresa.put(COD_EMP, r);
            // Stores the remote id locally so that later runs resolve it without querying MySQL.
            Dbs.sqlite.exec(Db.Insert("EMPRESAS", new String[]{"ID_EMPRESA", "COD_EMP"}, new String[]{r, COD_EMP}));
        }
        return r;
    }

    /**
     * Rewrites placeholder values of one data row in place and returns the same list. desc holds
     * one entry per column, in row order, with the column name as its first element. Null values
     * and values that are not one of the tokens below, quoted or bare, are left unchanged.
     */
    public static List<String> filtro_linha(List<String> linha, List<List<String>> desc) {
        for (int i = 0; i < linha.size(); i++) {
            val k = linha.get(i);
            if (k != null) {
                switch (k) {
                    case ":null":
                    case "':null'":
                        linha.set(i, "");
                        break;
                    case ":id_empresa":
                    case "':id_empresa'":
                        // indice defaults to 1 when no column is named codi_emp; for desc names
                        // [id_empresa, nome, codi_emp] and row [':id_empresa', 'X', '12'], indice
                        // becomes 2 and the first value becomes get_id_empresa("12").
                        int indice = 1, c = 0;
                        // procura o indice do campo codi_emp
                        for (val list : desc) {
                            if (list.get(0).equalsIgnoreCase("codi_emp")) {
                                indice = c;
                                break;
                            }
                            c++;
                        }
                        linha.set(i, get_id_empresa(linha.get(indice)));
                        break;
                    case ":id_cliente":
                    case "':id_cliente'":
                        linha.set(i, Config.get("CÓDIGO"));
                        break;
                    case ":id":
                    case "':id'":
                        linha.set(i, "0");
                        break;
                }
            }
        }
        return linha;
    }

    /**
     * Set while initValid runs; a call that finds it set returns false at once and does no work.
     */
    public static boolean isLoading = false;

    public static boolean initValid() {
        return initValid(true);
    }

    /**
     * The local schema is created only when sqlite is still null. IF NOT EXISTS keeps the data in
     * an existing file. Sybase connects only outside GUI mode, when conectar_sybase is set and the
     * DSN and password are not empty. A Sybase failure is only logged with type 7, and sybase is
     * left null.
     */
    public static boolean initValid(boolean conectar_sybase) {

        System.gc(); // Chama o garbage colector

        // This is the only path on which initValid returns false.
        if (isLoading) {
            System.out.println("InitValid_ReturnFalse");
            return false;
        }
        isLoading = true;

        // Inicialização do banco local
        String local = "jdbc:sqlite:banco.sqlite";

        try {
            if (Dbs.sqlite == null) {
                // The JDBC SQLite path is relative, so banco.sqlite is the file in the process's
                // working directory.
                Dbs.sqlite = new Db(local);

                /// Cria a tabela Config
                Dbs.sqlite.exec("CREATE TABLE IF NOT EXISTS  CONFIG (ID INTEGER PRIMARY KEY AUTOINCREMENT, CHAVE TEXT, VALOR TEXT);");

                /// Cria a tabela empresas
                Dbs.sqlite.exec("CREATE TABLE IF NOT EXISTS  EMPRESAS (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_EMPRESA INTEGER, COD_EMP INTEGER);");

                /// Cria a tabela FilaComandos
                Dbs.sqlite.exec("CREATE TABLE IF NOT EXISTS  FILA_COMANDOS (ID INTEGER PRIMARY KEY, FILA INTEGER, SQL TEXT, OUTPUT TEXT, SQLWHERE TEXT);");

                ///Cria tabela de filas
                Dbs.sqlite.exec("CREATE TABLE IF NOT EXISTS  FILAS (ID INTEGER PRIMARY KEY, SCRIPT INTEGER, PROCESSADO INTEGER DEFAULT (0), MOMENTO DATETIME DEFAULT (datetime('now', 'localtime')) NOT NULL, SCRIPT_PROCESSADO TEXT, KEYS TEXT);");

                // Tabela de log
                Dbs.sqlite.exec("CREATE TABLE IF NOT EXISTS  LOG (ID INTEGER PRIMARY KEY AUTOINCREMENT, TIPO TEXT, MOMENTO DATETIME, DESCRICAO TEXT, MINUTOS TEXT, ENVIADO INTEGER DEFAULT (0) NOT NULL);");
            }
        } catch (Exception e) {
            // Failing to open or create the local database ends the process with status -1.
            Msg.show("Ocorreu um erro fatal " + Util.exeptionToString(e));
            System.exit(-1);
        }

        try {
            // With auto-commit on, each exec commits on its own; in SQLite, changing auto_vacuum
            // on a database that already has tables takes effect only after a VACUUM, and failures
            // here are only printed.
            Dbs.sqlite.conexao.setAutoCommit(true);
            Dbs.sqlite.exec("PRAGMA auto_vacuum = FULL");
        } catch (Exception e) {
            e.printStackTrace();
        }

        /// inicialização do Sybase
        String odbc_dns = Config.get("ODBC DNS").trim();
        String odbc_usuario = Config.get("ODBC USUARIO").trim();
        String odbc_senha = Config.get("ODBC SENHA").trim();
        System.out.println("odbc_dns: " + odbc_dns);
        // Config.get adds each missing ODBC key with an empty value, so on a fresh database the
        // DSN is empty and the Sybase block is skipped; an empty user name alone does not skip it.
        if (!odbc_dns.isEmpty() && !odbc_senha.isEmpty()) {
            // For user u, password p and DSN d, this gives jdbc:sqlanywhere:uid=u;pwd=p;DSN=d.
            String sqlcon = "jdbc:sqlanywhere:uid=" + odbc_usuario + ";pwd=" + odbc_senha + ";DSN=" + odbc_dns;
            try {

                // A closed connection left from an earlier call is dropped so that a new one can
                // be opened below; an open one is kept as it is.
                if (Dbs.sybase != null) {
                    if (Dbs.sybase.conexao != null) {
                        if (Dbs.sybase.conexao.isClosed()) {
                            Dbs.sybase.conexao = null;
                            Dbs.sybase = null;
                        }
                    }
                }

                if (Dbs.sybase == null) {

                    // no modo grafico a conexao com o sybase nao e aberta
                    if (!Config.gui) {
                        if (conectar_sybase) {
                            sybase = new Db(sqlcon);
                        }
                    }
                    if (Dbs.sybase != null) {
                        if (Dbs.sybase.conexao != null) {
                            // isValid waits up to 30 seconds, and a failed check goes to the catch
                            // below in the same way as a connection error.
                            if (Dbs.sybase.conexao.isValid(30) == false) {
                                throw new Exception("Erro ao conectar ao banco sybase");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Leaving sybase null lets the next call try to connect again.
                Dbs.sybase = null;
                Log.insert(7, "Erro no sybase " + Util.exeptionToString(e));
            }
        }

        // Cleared so that later calls are not turned away by the guard above.
        isLoading = false;

        return true;
    }
}
