/*
 * Stand-in for MySQL's GTID_NEXT on MariaDB, which lacks that variable.
 * A JDBC driver chosen by the URL prefix jdbc:gtid-strip:, which hands everything to the driver of
 * the rest of the URL, but takes a leading "SET GTID_NEXT= ?;" off each prepared statement
 * before the server sees it and runs the rest as written: the statement drops the GTID, parameter 1,
 * and binds each later parameter one place lower.
 */
package stubs.gtid;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The interception applies only to statements made through a connection method whose name starts
 * with "prepare". SQL run through a plain Statement reaches the server unchanged.
 */
public class GtidNextDriver implements Driver {
    static final String PREFIX = "jdbc:gtid-strip:";
    private static final Pattern GTID_NEXT = Pattern.compile("^\\s*SET\\s+GTID_NEXT\\s*=\\s*\\?\\s*;\\s*", Pattern.CASE_INSENSITIVE);

    static {
        try {
            DriverManager.registerDriver(new GtidNextDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection target = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
                        Matcher gtidNext = GTID_NEXT.matcher((String) args[0]);
                        if (gtidNext.lookingAt()) {
                            args[0] = ((String) args[0]).substring(gtidNext.end());
                            return withoutFirstParameter((PreparedStatement) invoke(target, method, args));
                        }
                    }
                    return invoke(target, method, args);
                });
    }

    private static PreparedStatement withoutFirstParameter(PreparedStatement target) {
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(), new Class<?>[]{PreparedStatement.class},
                (proxy, method, args) -> {
                    // Only setters declared on PreparedStatement itself are shifted or dropped, so
                    // a call setting parameter 1 is silently ignored instead of carrying a GTID.
                    if (method.getDeclaringClass() == PreparedStatement.class && method.getName().startsWith("set")) {
                        int index = (Integer) args[0];
                        if (index == 1) {
                            return null;
                        }
                        args[0] = index - 1;
                    }
                    return invoke(target, method, args);
                });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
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
    public Logger getParentLogger() {
        return Logger.getGlobal();
    }
}
