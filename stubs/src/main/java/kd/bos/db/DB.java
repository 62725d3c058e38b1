// Stand-in for the platform's kd.bos.db.DB: plain SQL on one in-memory HSQLDB database.
package kd.bos.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;

public final class DB {

    private static final String URL = "jdbc:hsqldb:mem:conm";
    private static final String[] SCHEMAS = {"conm_schema.sql", "stub_schema.sql"};
    private static Connection connection;

    private DB() {
    }

    /** The one shared connection; the tables are created on first use. */
    public static synchronized Connection getConnection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL, "SA", "");
            } catch (SQLException e) {
                throw fail("cannot open " + URL, e);
            }
            reset();
        }
        return connection;
    }

    /** Drops all tables and creates them anew from the schema files. */
    public static synchronized void reset() {
        Connection c = getConnection();
        try (Statement st = c.createStatement()) {
            st.execute("DROP SCHEMA PUBLIC CASCADE");
            for (String file : SCHEMAS) {
                for (String sql : readScript(file)) {
                    st.execute(sql);
                }
            }
            if (!c.getAutoCommit()) {
                c.commit();
            }
        } catch (SQLException e) {
            throw fail("cannot create the tables", e);
        }
    }

    /**
     * The route is ignored in this stub, and every statement runs on the one in-memory HSQLDB
     * database.
     */
    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                List<String> columns = new ArrayList<>(n);
                for (int i = 1; i <= n; i++) {
                    columns.add(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        Object v = rs.getObject(i + 1);
                        row[i] = v instanceof Date ? new Date(((Date) v).getTime()) : v;
                    }
                    rows.add(row);
                }
                return new DataSet(columns, rows);
            }
        } catch (SQLException e) {
            throw fail(sql, e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    private static List<String> readScript(String file) throws SQLException {
        InputStream in = DB.class.getClassLoader().getResourceAsStream(file);
        if (in == null) {
            throw new SQLException("schema file " + file + " not found on the classpath");
        }
        String text;
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = is.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("cannot read " + file, e);
        }
        StringBuilder noComments = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            int c = line.indexOf("--");
            noComments.append(c >= 0 ? line.substring(0, c) : line).append('\n');
        }
        List<String> out = new ArrayList<>();
        for (String sql : noComments.toString().split(";")) {
            if (!sql.trim().isEmpty()) {
                out.add(sql.trim());
            }
        }
        return out;
    }

    private static KDBizException fail(String what, SQLException e) {
        KDBizException ex = new KDBizException("database error: " + e.getMessage() + " [" + what + "]");
        ex.initCause(e);
        return ex;
    }
}
