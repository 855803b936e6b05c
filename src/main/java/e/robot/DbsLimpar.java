package e.robot;

import e.robot.gui.Main;

import jpkj.Db;

public class DbsLimpar {
    /**
     * This opens its own connection, separate from Dbs.sqlite. It empties all five local tables
     * and resets their counters, then runs VACUUM to shrink the file and closes the connection.
     * Errors are only printed.
     */
    public static void limparBancoDeDados() {

        // Inicialização do banco local
        String local = "jdbc:sqlite:banco.sqlite";
        try {
            Db sqlite = new Db(local);

            truncateTable(sqlite, "CONFIG");
            truncateTable(sqlite, "EMPRESAS");
            truncateTable(sqlite, "FILA_COMANDOS");
            truncateTable(sqlite, "FILAS");
            truncateTable(sqlite, "LOG");

            sqlite.exec("VACUUM;"); // Libera o espaço
            sqlite.conexao.close();
            Main.atualizarCabecalhoTela();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void truncateTable(Db db, String tableName) throws Exception {
        db.exec("DELETE FROM " + tableName + ";");
        // sqlite_sequence has rows only for AUTOINCREMENT tables (CONFIG, EMPRESAS, LOG), so for
        // the other two tables this changes nothing.
        db.exec("UPDATE sqlite_sequence SET seq = 0 WHERE name = '" + tableName + "';"); // Reseta auto-increment
    }
}
