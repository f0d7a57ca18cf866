// Stand-in for the framework class com.valvalio.database.dao.impl.BaseDAO (the framework itself is not available).
package com.valvalio.database.dao.impl;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.database.dao.IBaseDAO;
import com.valvalio.database.dbconn.DBConnection;
import com.valvalio.database.dbconn.TransactionManager;
import com.valvalio.database.dbconn.impl.DefaultConnectionManager;
import com.valvalio.database.jdbc.IResultSetReader;
import com.valvalio.database.jdbc.JdbcHelper;
import com.valvalio.database.rs.DatasetListReader;
import com.valvalio.database.sequence.AbstractSequence;
import com.valvalio.database.sequence.SequenceFactory;
import com.valvalio.database.util.SQLParser;

/**
 * A DAO on a named connection. Statements run on the thread's transaction connection when a
 * transaction is active ({@link TransactionManager}), otherwise each call runs on a short-lived
 * autocommit connection. Rows are DataMaps keyed by upper-case column label with text values.
 * {@code ?} binds by position; {@code :NAME} binds by name from an IData, or by position from an
 * array.
 */
public class BaseDAO implements IBaseDAO {

    private static final Logger log = Logger.getLogger(BaseDAO.class);

    /** Column types and primary key of the tables used, by database URL and table name. */
    private static final Map<String, TableInfo> TABLES = new ConcurrentHashMap<String, TableInfo>();

    private String dataSourceName = DAOManager.getDefaultConnName();
    private Object logger;
    private Object loggerOwner;
    private Object tracer;

    public BaseDAO() {
    }

    /** The connection name this DAO runs on. */
    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /** A logger (with a {@code log(Object, String, long, long, String)} method) told of each statement. */
    public void setLogger(Object logger, Object owner) {
        this.logger = logger;
        this.loggerOwner = owner;
    }

    /** A tracer (with {@code startDaoProbe}/{@code stopDaoProbe}) told of each statement. */
    public void setTracer(Object tracer) {
        this.tracer = tracer;
    }

    // ---------------------------------------------------------------- queries

    public IDataset queryList(String sql, Object[] params) throws Exception {
        return runQuery(new DatasetListReader(), sql, params, null);
    }

    public IDataset queryList(String sql, IData params) throws Exception {
        return runQuery(new DatasetListReader(), sql, params, null);
    }

    public IDataset queryList(String sql, IData params, Pagination pagin) throws Exception {
        return runQuery(new DatasetListReader(), sql, params, pagin);
    }

    public IDataset queryList(SQLParser parser, Pagination pagin) throws Exception {
        return runQuery(new DatasetListReader(), parser.getSQL(), parser.getParams(), pagin);
    }

    public <Rs extends Serializable, Row extends Serializable> Rs queryList(IResultSetReader<Rs, Row> reader, String sql, IData params, Pagination pagin) throws Exception {
        return runQuery(reader, sql, params, pagin);
    }

    /** The number of rows the statement returns. */
    public int getCount(String sql, Object[] params) throws Exception {
        final Bound bound = bind(sql, params);
        return run(bound, new Work<Integer>() {
            public Integer run(Connection conn) throws SQLException {
                return Integer.valueOf((int) count(conn, bound));
            }
        }).intValue();
    }

    // ---------------------------------------------------------------- updates

    public int executeUpdate(String sql, IData params) throws Exception {
        return executeUpdate(bind(sql, params));
    }

    public int executeUpdate(String sql, Object[] params) throws Exception {
        return executeUpdate(bind(sql, params));
    }

    /** Runs the statement once per row, binding {@code :NAME} from each row. */
    public int[] executeBatch(final String sql, final IDataset rows) throws Exception {
        final JdbcHelper.ParsedSql parsed = JdbcHelper.parse(sql);
        return run(new Bound(parsed.sql, Collections.emptyList()), new Work<int[]>() {
            public int[] run(Connection conn) throws SQLException {
                PreparedStatement ps = conn.prepareStatement(parsed.sql);
                try {
                    for (int r = 0; r < rows.size(); r++) {
                        IData row = rows.getData(r);
                        for (int i = 0; i < parsed.names.size(); i++) {
                            JdbcHelper.bind(ps, i + 1, JdbcHelper.lookup(row, parsed.names.get(i)), Types.OTHER);
                        }
                        ps.addBatch();
                    }
                    return rows.isEmpty() ? new int[0] : ps.executeBatch();
                } finally {
                    ps.close();
                }
            }
        });
    }

    // ---------------------------------------------------------------- sequences and time

    /** The next value of a database sequence, as text. */
    public String getSequence(String seqName) throws Exception {
        if (seqName == null || !seqName.matches("[A-Za-z_][A-Za-z0-9_$#.]*")) {
            throw new SQLException("bad sequence name: " + seqName);
        }
        IDataset rows = queryList("SELECT " + seqName + ".NEXTVAL AS NEXTVAL FROM DUAL", new Object[0]);
        return rows.getData(0).getString("NEXTVAL");
    }

    /** The next id of a generator class on this DAO's connection. */
    public String getSequence(Class<? extends AbstractSequence> clazz) throws Exception {
        return SequenceFactory.nextval(dataSourceName, clazz);
    }

    /** The database time as "yyyy-MM-dd HH:mm:ss.SSS". */
    public String getSysTime() throws Exception {
        final Bound bound = new Bound("SELECT LOCALTIMESTAMP FROM DUAL", Collections.emptyList());
        return run(bound, new Work<String>() {
            public String run(Connection conn) throws SQLException {
                PreparedStatement ps = conn.prepareStatement(bound.sql);
                try {
                    ResultSet rs = ps.executeQuery();
                    rs.next();
                    Timestamp ts = rs.getTimestamp(1);
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(ts);
                } finally {
                    ps.close();
                }
            }
        });
    }

    // ---------------------------------------------------------------- table operations

    /** Inserts the row's values for the table columns present as keys; other keys are ignored. */
    public int insert(final String table, final IData row) throws Exception {
        return run(new Bound("INSERT INTO " + table, Collections.emptyList()), new Work<Integer>() {
            public Integer run(Connection conn) throws SQLException {
                return Integer.valueOf(insert(conn, table, row));
            }
        }).intValue();
    }

    /** Updates the row by primary key on the given connection. */
    public int update(DBConnection conn, String table, IData row) throws Exception {
        Connection c = conn.getConnection();
        TableInfo info = tableInfo(c, table);
        if (info.keys.isEmpty()) {
            throw new SQLException("table " + table + " has no primary key");
        }
        return update(c, table, row, info.keys.toArray(new String[0]));
    }

    /** Updates the row with the given key values, or inserts it when there is none. */
    public int save(final String table, final IData row, final String[] keys) throws Exception {
        return run(new Bound("SAVE " + table, Collections.emptyList()), new Work<Integer>() {
            public Integer run(Connection conn) throws SQLException {
                int n = update(conn, table, row, keys);
                if (n > 0) {
                    return Integer.valueOf(n);
                }
                if (selectByKeys(conn, table, row, keys) != null) {
                    return Integer.valueOf(0);
                }
                return Integer.valueOf(insert(conn, table, row));
            }
        }).intValue();
    }

    /** Deletes the rows whose key columns have the given values. */
    public int delete(final String table, final String[] keys, final String[] values) throws Exception {
        return run(new Bound("DELETE FROM " + table, Collections.emptyList()), new Work<Integer>() {
            public Integer run(Connection conn) throws SQLException {
                return Integer.valueOf(deleteByKeys(conn, table, toRow(keys, values), keys));
            }
        }).intValue();
    }

    /** Deletes each row: by primary key, or by every table column the row holds when there is none. */
    public int[] delete(final String table, final IDataset rows) throws Exception {
        return run(new Bound("DELETE FROM " + table, Collections.emptyList()), new Work<int[]>() {
            public int[] run(Connection conn) throws SQLException {
                TableInfo info = tableInfo(conn, table);
                int[] counts = new int[rows.size()];
                for (int i = 0; i < rows.size(); i++) {
                    IData row = rows.getData(i);
                    counts[i] = deleteByKeys(conn, table, row, info.keys.isEmpty() ? presentColumns(info, row) : info.keys.toArray(new String[0]));
                }
                return counts;
            }
        });
    }

    public IData queryByPK(final String table, final String[] keys, final String[] values) throws Exception {
        return queryByKeys(table, toRow(keys, values), keys);
    }

    /** The row with the primary key values held in {@code keys} (other entries are ignored), or null. */
    public IData queryByPK(final String table, final IData keys) throws Exception {
        return queryByKeys(table, keys, null);
    }

    public IData queryByPK(final String table, final IData values, final String[] keys) throws Exception {
        return queryByKeys(table, values, keys);
    }

    // ---------------------------------------------------------------- internals

    /** A unit of JDBC work on a connection. */
    private interface Work<R> {
        R run(Connection conn) throws SQLException;
    }

    /** Statement text for JDBC and its values in bind order. */
    private static final class Bound {
        final String sql;
        final List<?> values;

        Bound(String sql, List<?> values) {
            this.sql = sql;
            this.values = values;
        }
    }

    /** Positional binding: {@code ?} and {@code :NAME} markers take the values in order. */
    private static Bound bind(String sql, Object[] params) {
        JdbcHelper.ParsedSql parsed = JdbcHelper.parse(sql);
        return new Bound(parsed.sql, params == null ? Collections.emptyList() : Arrays.asList(params));
    }

    /** Named binding: each {@code :NAME} takes its value from the map. */
    private static Bound bind(String sql, Map<String, ?> params) {
        JdbcHelper.ParsedSql parsed = JdbcHelper.parse(sql);
        List<Object> values = new ArrayList<Object>(parsed.names.size());
        for (String name : parsed.names) {
            values.add(JdbcHelper.lookup(params, name));
        }
        return new Bound(parsed.sql, values);
    }

    /** Runs a query with named binds; with a pagination, counts when asked and returns one page. */
    <Rs extends Serializable, Row extends Serializable> Rs runQuery(IResultSetReader<Rs, Row> reader, String sql, Map<String, ?> params, Pagination pagin) throws SQLException {
        return runQuery(reader, bind(sql, params), pagin);
    }

    private <Rs extends Serializable, Row extends Serializable> Rs runQuery(IResultSetReader<Rs, Row> reader, String sql, Object[] params, Pagination pagin) throws SQLException {
        return runQuery(reader, bind(sql, params), pagin);
    }

    private <Rs extends Serializable, Row extends Serializable> Rs runQuery(final IResultSetReader<Rs, Row> reader, final Bound bound, final Pagination pagin) throws SQLException {
        return run(bound, new Work<Rs>() {
            public Rs run(Connection conn) throws SQLException {
                int skip = 0;
                int max = -1;
                if (pagin != null) {
                    if (pagin.isNeedCount() || pagin.isOnlyCount()) {
                        pagin.setCount(count(conn, bound));
                    }
                    if (pagin.isOnlyCount()) {
                        max = 0;
                    } else if (pagin.getPageSize() > 0) {
                        skip = pagin.getStart();
                        max = pagin.getPageSize();
                    }
                }
                PreparedStatement ps = conn.prepareStatement(bound.sql);
                try {
                    if (max >= 0) {
                        ps.setMaxRows(Math.max(skip + max, 1));
                    }
                    if (pagin != null && pagin.getFetchSize() > 0) {
                        ps.setFetchSize(pagin.getFetchSize());
                    }
                    bindValues(ps, bound.values);
                    ResultSet rs = ps.executeQuery();
                    int skipped = 0;
                    while (skipped < skip && rs.next()) {
                        skipped++;
                    }
                    return reader.read(rs, max);
                } finally {
                    ps.close();
                }
            }
        });
    }

    private int executeUpdate(final Bound bound) throws SQLException {
        return run(bound, new Work<Integer>() {
            public Integer run(Connection conn) throws SQLException {
                PreparedStatement ps = conn.prepareStatement(bound.sql);
                try {
                    bindValues(ps, bound.values);
                    return Integer.valueOf(ps.executeUpdate());
                } finally {
                    ps.close();
                }
            }
        }).intValue();
    }

    /** Rows of a statement: {@code select count(1)} around it, or a walk over its rows when that fails. */
    private static long count(Connection conn, Bound bound) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("SELECT COUNT(1) FROM (" + bound.sql + ")");
            bindValues(ps, bound.values);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            // e.g. equal column names in the statement, which a derived table does not allow
            if (log.isDebugEnabled()) {
                log.debug("count by rows: " + e.getMessage());
            }
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
        ps = conn.prepareStatement(bound.sql);
        try {
            bindValues(ps, bound.values);
            ResultSet rs = ps.executeQuery();
            long n = 0;
            while (rs.next()) {
                n++;
            }
            return n;
        } finally {
            ps.close();
        }
    }

    private static void bindValues(PreparedStatement ps, List<?> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            JdbcHelper.bind(ps, i + 1, values.get(i), Types.OTHER);
        }
    }

    /**
     * Runs the work on the transaction's connection, or on a new autocommit connection closed
     * afterwards; logs the statement and tells the tracer and logger.
     */
    private <R> R run(Bound bound, Work<R> work) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("[" + dataSourceName + "] " + bound.sql + (bound.values.isEmpty() ? "" : " " + bound.values));
        }
        long start = System.currentTimeMillis();
        boolean inTransaction = TransactionManager.isActive();
        Connection conn = TransactionManager.getConnection(dataSourceName);
        long connCost = System.currentTimeMillis() - start;
        hook(tracer, "startDaoProbe", dataSourceName, Long.valueOf(connCost), null, bound.sql, null);
        boolean success = false;
        try {
            R result = work.run(conn);
            success = true;
            return result;
        } finally {
            if (!inTransaction) {
                conn.close();
            }
            hook(tracer, "stopDaoProbe", Boolean.valueOf(success));
            hook(logger, "log", loggerOwner == null ? this : loggerOwner, null, Long.valueOf(start),
                    Long.valueOf(System.currentTimeMillis() - start), bound.sql);
        }
    }

    /** Calls a public method of a logger or tracer by name; its failures are only logged. */
    private static void hook(Object target, String name, Object... args) {
        if (target == null) {
            return;
        }
        try {
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.invoke(target, args);
                    return;
                }
            }
        } catch (Throwable e) {
            log.debug("DAO " + name + " failed: " + e, e);
        }
    }

    private static IData toRow(String[] keys, String[] values) throws SQLException {
        if (keys == null || values == null || keys.length != values.length) {
            throw new SQLException("key columns and key values differ in number");
        }
        IData row = new DataMap();
        for (int i = 0; i < keys.length; i++) {
            row.put(keys[i], values[i]);
        }
        return row;
    }

    private IData queryByKeys(final String table, final IData values, final String[] keys) throws Exception {
        return run(new Bound("SELECT * FROM " + table, Collections.emptyList()), new Work<IData>() {
            public IData run(Connection conn) throws SQLException {
                String[] keyCols = keys;
                if (keyCols == null) {
                    TableInfo info = tableInfo(conn, table);
                    keyCols = info.keys.isEmpty() ? presentColumns(info, values) : info.keys.toArray(new String[0]);
                }
                return selectByKeys(conn, table, values, keyCols);
            }
        });
    }

    private static IData selectByKeys(Connection conn, String table, IData values, String[] keys) throws SQLException {
        TableInfo info = tableInfo(conn, table);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table);
        appendWhere(sql, keys);
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        try {
            bindKeys(ps, 1, info, values, keys);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? JdbcHelper.readRow(rs, rs.getMetaData()) : null;
        } finally {
            ps.close();
        }
    }

    private static int insert(Connection conn, String table, IData row) throws SQLException {
        TableInfo info = tableInfo(conn, table);
        Map<String, Object> values = upperKeys(row);
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<String> used = new ArrayList<String>();
        for (String col : info.types.keySet()) {
            if (values.containsKey(col)) {
                cols.append(used.isEmpty() ? "" : ", ").append(col);
                marks.append(used.isEmpty() ? "?" : ", ?");
                used.add(col);
            }
        }
        if (used.isEmpty()) {
            throw new SQLException("the row holds no column of table " + table);
        }
        String sql = "INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")";
        if (log.isDebugEnabled()) {
            log.debug(sql);
        }
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            for (int i = 0; i < used.size(); i++) {
                String col = used.get(i);
                JdbcHelper.bind(ps, i + 1, values.get(col), info.types.get(col).intValue());
            }
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** Sets the row's other table columns where the key columns equal the row's key values. */
    private static int update(Connection conn, String table, IData row, String[] keys) throws SQLException {
        TableInfo info = tableInfo(conn, table);
        Map<String, Object> values = upperKeys(row);
        List<String> keyList = new ArrayList<String>();
        for (String key : keys) {
            keyList.add(key.toUpperCase(Locale.ENGLISH));
        }
        List<String> sets = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        for (String col : info.types.keySet()) {
            if (values.containsKey(col) && !keyList.contains(col)) {
                sql.append(sets.isEmpty() ? "" : ", ").append(col).append(" = ?");
                sets.add(col);
            }
        }
        if (sets.isEmpty()) {
            return 0;
        }
        appendWhere(sql, keys);
        if (log.isDebugEnabled()) {
            log.debug(sql);
        }
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        try {
            int i = 1;
            for (String col : sets) {
                JdbcHelper.bind(ps, i++, values.get(col), info.types.get(col).intValue());
            }
            bindKeys(ps, i, info, row, keys);
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static int deleteByKeys(Connection conn, String table, IData values, String[] keys) throws SQLException {
        TableInfo info = tableInfo(conn, table);
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
        appendWhere(sql, keys);
        if (log.isDebugEnabled()) {
            log.debug(sql);
        }
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        try {
            bindKeys(ps, 1, info, values, keys);
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static void appendWhere(StringBuilder sql, String[] keys) throws SQLException {
        if (keys == null || keys.length == 0) {
            throw new SQLException("no key columns for: " + sql);
        }
        for (int i = 0; i < keys.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(keys[i]).append(" = ?");
        }
    }

    private static void bindKeys(PreparedStatement ps, int first, TableInfo info, IData values, String[] keys) throws SQLException {
        Map<String, Object> upper = upperKeys(values);
        for (int i = 0; i < keys.length; i++) {
            String col = keys[i].toUpperCase(Locale.ENGLISH);
            Integer type = info.types.get(col);
            JdbcHelper.bind(ps, first + i, upper.get(col), type == null ? Types.OTHER : type.intValue());
        }
    }

    /** The table columns that the row holds, in table order. */
    private static String[] presentColumns(TableInfo info, IData row) {
        Map<String, Object> values = upperKeys(row);
        List<String> cols = new ArrayList<String>();
        for (String col : info.types.keySet()) {
            if (values.containsKey(col)) {
                cols.add(col);
            }
        }
        return cols.toArray(new String[0]);
    }

    /** The row with upper-case keys (an upper-case key wins over another spelling). */
    private static Map<String, Object> upperKeys(Map<String, Object> row) {
        Map<String, Object> upper = new LinkedHashMap<String, Object>();
        if (row == null) {
            return upper;
        }
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            String key = entry.getKey().toUpperCase(Locale.ENGLISH);
            if (!upper.containsKey(key) || key.equals(entry.getKey())) {
                upper.put(key, entry.getValue());
            }
        }
        return upper;
    }

    /** Column types (in table order) and primary key columns of a table. */
    private static final class TableInfo {
        final Map<String, Integer> types = new LinkedHashMap<String, Integer>();
        final List<String> keys = new ArrayList<String>();
    }

    private static TableInfo tableInfo(Connection conn, String table) throws SQLException {
        String cacheKey = DefaultConnectionManager.getUrl(null) + "|" + table.toUpperCase(Locale.ENGLISH);
        TableInfo info = TABLES.get(cacheKey);
        if (info != null) {
            return info;
        }
        String schema = conn.getSchema();
        String name = table.trim().toUpperCase(Locale.ENGLISH);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            schema = name.substring(0, dot);
            name = name.substring(dot + 1);
        }
        info = new TableInfo();
        DatabaseMetaData meta = conn.getMetaData();
        ResultSet rs = meta.getColumns(null, schema, name, null);
        try {
            while (rs.next()) {
                if (name.equals(rs.getString("TABLE_NAME"))) {
                    info.types.put(rs.getString("COLUMN_NAME").toUpperCase(Locale.ENGLISH), Integer.valueOf(rs.getInt("DATA_TYPE")));
                }
            }
        } finally {
            rs.close();
        }
        if (info.types.isEmpty()) {
            throw new SQLException("table not found: " + table);
        }
        Map<Integer, String> keys = new java.util.TreeMap<Integer, String>();
        rs = meta.getPrimaryKeys(null, schema, name);
        try {
            while (rs.next()) {
                keys.put(Integer.valueOf(rs.getInt("KEY_SEQ")), rs.getString("COLUMN_NAME").toUpperCase(Locale.ENGLISH));
            }
        } finally {
            rs.close();
        }
        info.keys.addAll(keys.values());
        TABLES.put(cacheKey, info);
        return info;
    }
}
