/*
 * Wraps one JDBC connection for parameterized statements, binding every parameter as a string and
 * returning result rows as a List of Maps keyed by column label. get and exec are synchronized on
 * the instance, so threads that share one Db run statements one at a time. SQL errors are printed
 * to standard error instead of thrown. get then returns null and exec returns normally, so a
 * caller cannot tell a failed exec from a successful one.
 */
package jpkj;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Uma conexão JDBC. Os erros de get e exec são só impressos: get devolve null.
 */
public class Db {

    public Connection conexao;

    public Db(String url) throws SQLException {
        conexao = DriverManager.getConnection(url);
    }

    public List<Map<String, String>> get(String sql) {
        return get(sql, new String[0]);
    }

    /**
     * Uma linha por mapa, com as colunas pelo nome que o driver lhes dá.
     */
    public synchronized List<Map<String, String>> get(String sql, String[] params) {
        // try-with-resources closes both the ResultSet and the statement, even on error.
        try (PreparedStatement st = prepara(sql, params); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Map<String, String>> linhas = new List<>();
            while (rs.next()) {
                Map<String, String> linha = new Map<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Every column is read with getString, so numbers and dates arrive as text and
                    // SQL NULL arrives as null.
                    linha.put(meta.getColumnLabel(i), rs.getString(i));
                }
                linhas.add(linha);
            }
            return linhas;
        } catch (SQLException e) {
            System.err.println("Erro no SQL: " + sql);
            e.printStackTrace();
            return null;
        }
    }

    public void exec(String sql) {
        exec(sql, new String[0]);
    }

    public synchronized void exec(String sql, String[] params) {
        try (PreparedStatement st = prepara(sql, params)) {
            st.execute();
        } catch (SQLException e) {
            System.err.println("Erro no SQL: " + sql);
            e.printStackTrace();
        }
    }

    private PreparedStatement prepara(String sql, String[] params) throws SQLException {
        PreparedStatement st = conexao.prepareStatement(sql);
        // JDBC parameters are 1-based, hence i + 1.
        for (int i = 0; i < params.length; i++) {
            st.setString(i + 1, params[i]);
        }
        return st;
    }

    /**
     * O texto do INSERT, com os valores entre aspas simples.
     */
    public static String Insert(String tabela, String[] campos, String[] valores) {
        StringBuilder v = new StringBuilder();
        for (String valor : valores) {
            // Each value is wrapped in single quotes with any inner single quote doubled, so
            // {"a","x'y"} gives 'a','x''y'. Table and column names are inserted as given.
            v.append(v.length() == 0 ? "'" : ",'").append(valor.replace("'", "''")).append("'");
        }
        return "INSERT INTO " + tabela + " (" + String.join(",", campos) + ") VALUES(" + v + ")";
    }
}
