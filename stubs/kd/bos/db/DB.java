// Stand-in for the kd.bos platform: database access over JDBC to the kd.db.url database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;

public class DB {
    public static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:cal;DB_CLOSE_DELAY=-1"));
    }

    /**
     * The algoKey and route arguments are ignored, so every query goes to the one kd.db.url
     * database, whereas the platform picks the database by route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return execute(sql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                setParams(ps, params);
                ResultSet rs = ps.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                Field[] fields = new Field[md.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), getDataType(md.getColumnType(i + 1)));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    rows.add(values);
                }
                return new DataSet(new RowMeta(fields), rows);
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return execute(sql, conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] values : params) {
                    setParams(ps, values);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    private interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    // Inside TX.requiresNew() the statement joins that transaction; outside it commits by itself.
    private static <T> T execute(String sql, Work<T> work) {
        TXHandle tx = TXHandle.current();
        try (Connection own = tx == null ? open() : null) {
            return work.run(tx == null ? own : tx.getConnection());
        } catch (SQLException e) {
            if (tx != null) {
                tx.markRollback();
            }
            throw new KDBizException(e.getMessage() + " SQL: " + sql);
        }
    }

    private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    private static DataType getDataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
            case Types.INTEGER:
                return DataType.LongType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return DataType.BigDecimalType;
            case Types.DATE:
            case Types.TIMESTAMP:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }
}
