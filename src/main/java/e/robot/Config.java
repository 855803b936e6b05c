/*
 * Stores and reads program settings as key/value rows in the local SQLite CONFIG table through the
 * shared Dbs.sqlite connection. It also holds run-wide flags that are set at startup. Keys are
 * uppercased and trimmed before lookup. get and set create a missing key with an empty value, so
 * reading an unknown key returns an empty value and leaves a new row behind.
 */
package e.robot;

import jpkj.Db;
import jpkj.List;
import jpkj.Msg;
import jpkj.Util;

import lombok.val;

import org.apache.http.HttpHost;

public class Config {

    public static HttpHost proxy = null;
    /**
     * Set to true by ERobot.main when more than one command-line argument is given.
     */
    public static boolean debug = false;
    /**
     * Filled by the first get of the CÓDIGO key and not overwritten by later calls.
     */
    public static String codigo = null;

    public static boolean sybase_run = false;
    /**
     * True in graphical mode, in which case Dbs.initValid does not open Sybase.
     */
    public static boolean gui = false;

    /**
     * Needs Dbs.sqlite to be open already, because unlike contains this does not create it; values
     * are trimmed so they match the trimmed key used in set.
     */
    public static List<String> keys() {
        val keys = Dbs.sqlite.get("SELECT CHAVE FROM CONFIG");
        val list = new List<String>();
        for (val key : keys) {
            list.add(key.get("CHAVE").trim());
        }
        return list;
    }

    public static void newKey(String name) {
        Dbs.sqlite.exec("INSERT INTO CONFIG (CHAVE,VALOR) VALUES(?,'')", new String[]{name});
    }

    public static void set(String chave, String valor) {

        if (chave == null) {
            System.err.println("Chave enviada é um campo nulo. " + chave);
            return;
        }
        // remove espaco em branco da chave e deixa maiusculo
        chave = chave.toUpperCase().trim();

        // remove espaco em branco do valor
        if (valor != null) {
            valor = valor.trim();
        } else {
            valor = "";
        }
        val keys = keys();
        // An absent key is only created, with an empty VALOR; the UPDATE below runs only for keys
        // already listed.
        if (keys.contains(chave) == false) {
            System.err.println("Não foi encontrada a chave " + chave);
            newKey(chave);
            return;
        }
        Dbs.sqlite.exec("UPDATE CONFIG SET VALOR = ? WHERE CHAVE = ?", new String[]{valor, chave});
    }

    public static boolean contains(String name) {
        String local = "jdbc:sqlite:banco.sqlite";
        try {
            // Opens banco.sqlite itself when no connection exists yet, so this can run before
            // Dbs.initValid.
            if (Dbs.sqlite == null) {
                Dbs.sqlite = new Db(local);
            }
                val result = Dbs.sqlite.get("SELECT ID FROM CONFIG WHERE CHAVE = ?", new String[]{name});
                if (result == null) {
                    return false;
                }
                if (result.isEmpty()) {
                    return false;
                }
        } catch (Exception e) {
            // Any database error here is treated as fatal: a message is shown and the process
            // exits with status -1.
            Msg.show("Ocorreu um erro fatal " + Util.exeptionToString(e));
            System.exit(-1);
        }
        // Reached only when the query returned at least one row.
        return true;
    }

    /**
     * Unlike set, a null key is not checked and fails at toUpperCase with a NullPointerException.
     */
    public static String get(String chave) {
        // remove espaco em branco da chave e deixa maiusculo
        chave = chave.toUpperCase().trim();
        if (contains(chave) == false) {
            System.err.println("Não foi encontrada a chave " + chave);
            newKey(chave);
        }
        // The key exists by now, so get(0) has a row to read.
        val v = Dbs.sqlite.get("SELECT VALOR FROM CONFIG WHERE CHAVE = ?", new String[]{chave})
                .get(0).getOrDefault("VALOR", "");

        if (chave.equalsIgnoreCase("CÓDIGO")) {
            if (codigo == null) {
                codigo = v;
            }
        }
        return v;
    }
}
