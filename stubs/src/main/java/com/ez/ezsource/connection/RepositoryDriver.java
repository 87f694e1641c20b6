/*
 * Stand-in for the annotation repository's database server (SQL Server or Db2), which can't run
 * here: a JDBC driver for the jdbc:sqlserver:// and jdbc:db2:// URLs of this machine that hands on
 * to an H2 database in the matching compatibility mode, kept under <ez.data.dir>/annrepo
 * (ez.data.dir defaults to ~/.ez). A new database gets the repository schema from the DDL that
 * the annotations plug-in ships, in the server's default schema: DBO on SQL Server, the user's
 * name on Db2.
 */
package com.ez.ezsource.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class RepositoryDriver implements Driver {
    private static final String SQLSERVER = "jdbc:sqlserver://";
    private static final String DB2 = "jdbc:db2://";
    private static final String DDL = "com/ez/ann/db/annotations.sql";
    private static final RepositoryDriver INSTANCE = new RepositoryDriver();

    static {
        try {
            register();
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Registers the driver with DriverManager, which does not see the services of OSGi bundles. */
    public static void register() throws SQLException {
        DriverManager.registerDriver(INSTANCE);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && (url.startsWith(SQLSERVER) || url.startsWith(DB2));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        boolean sqlServer = url.startsWith(SQLSERVER);
        String server;
        String database = null;
        String instance = null;
        if (sqlServer) {
            // Of the properties after the semicolons, only databaseName and instanceName are read.
            // Others that the SQL Server driver honours in the URL, such as user and password, are
            // ignored here, so credentials reach H2 only through info.
            String[] parts = url.substring(SQLSERVER.length()).split(";");
            server = parts[0];
            for (int i = 1; i < parts.length; i++) {
                String[] property = parts[i].split("=", 2);
                if (property[0].equalsIgnoreCase("databaseName")) {
                    database = property[1];
                } else if (property[0].equalsIgnoreCase("instanceName")) {
                    instance = property[1];
                }
            }
        } else {
            String rest = url.substring(DB2.length());
            int slash = rest.indexOf('/');
            server = slash < 0 ? rest : rest.substring(0, slash);
            database = slash < 0 ? null : rest.substring(slash + 1);
        }
        String[] hostPort = server.split(":", 2);
        checkThisMachine(hostPort[0]);
        if (database == null || database.isEmpty()) {
            throw new SQLException("no database named in " + url);
        }
        String port = hostPort.length > 1 ? hostPort[1] : sqlServer ? "1433" : "50000";
        Path file = Paths.get(System.getProperty("ez.data.dir", System.getProperty("user.home") + "/.ez"), "annrepo",
                (sqlServer ? "sqlserver-" : "db2-") + port + (instance != null ? "-" + instance : ""), database);
        boolean isNew = !Files.exists(Paths.get(file + ".mv.db"));
        // Unlike the SQL Server and Db2 JDBC drivers, which open a network connection to the given
        // host and port, this one opens a local H2 database file. The port and instance only
        // choose that file's folder, so no server has to listen on them.
        Connection c = new org.h2.Driver().connect("jdbc:h2:" + file.toAbsolutePath() + ";MODE=" + (sqlServer ? "MSSQLServer" : "DB2"), info);
        String schema = sqlServer ? "DBO" : info.getProperty("user", "").toUpperCase();
        if (isNew) {
            createSchema(c, schema);
        }
        c.setSchema(schema);
        return c;
    }

    private static void checkThisMachine(String host) throws SQLException {
        try {
            InetAddress address = InetAddress.getByName(host);
            if (address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null) {
                return;
            }
        } catch (IOException e) {
            throw new SQLException("cannot reach " + host, e);
        }
        throw new SQLException("no annotation repository server runs at " + host);
    }

    private static void createSchema(Connection c, String schema) throws SQLException {
        String ddl;
        try (InputStream in = RepositoryDriver.class.getClassLoader().getResourceAsStream(DDL)) {
            if (in == null) {
                throw new SQLException(DDL + " not found");
            }
            ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("cannot read " + DDL, e);
        }
        try (Statement s = c.createStatement()) {
            s.execute("CREATE SCHEMA IF NOT EXISTS \"" + schema.replace("\"", "\"\"") + "\"");
            c.setSchema(schema);
            for (String statement : ddl.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!statement.isBlank()) {
                    s.execute(statement);
                }
            }
        }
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
