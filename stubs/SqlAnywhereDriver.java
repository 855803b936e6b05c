/*
 * Stand-in for the JDBC driver of the client's SQL Anywhere database, which no registry here serves:
 * it takes the URL jdbc:sqlanywhere:uid=U;pwd=P;DSN=D and opens the H2 database D of the working
 * directory with user U and password P. Registered in META-INF/services/java.sql.Driver.
 */

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class SqlAnywhereDriver implements Driver {

    private static final String PREFIXO = "jdbc:sqlanywhere:";

    static {
        try {
            DriverManager.registerDriver(new SqlAnywhereDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Map<String, String> partes = new HashMap<>();
        for (String parte : url.substring(PREFIXO.length()).split(";")) {
            String[] kv = parte.split("=", 2);
            partes.put(kv[0].trim().toLowerCase(), kv.length > 1 ? kv[1] : "");
        }
        return DriverManager.getConnection("jdbc:h2:./" + partes.get("dsn"), partes.get("uid"), partes.get("pwd"));
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIXO);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
