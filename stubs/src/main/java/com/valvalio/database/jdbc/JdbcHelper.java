// Stand-in for the framework class com.valvalio.database.jdbc.JdbcHelper (the framework itself is not available).
package com.valvalio.database.jdbc;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.valvalio.common.data.impl.DataMap;

/**
 * JDBC plumbing shared by the DAOs (stand-in internal): {@code :NAME} bind markers, value
 * conversion for binding, and rows as maps of upper-case column labels to text.
 */
public final class JdbcHelper {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd" };

    private JdbcHelper() {
    }

    /** A statement whose {@code :NAME} markers were turned into {@code ?}, with the names in order. */
    public static final class ParsedSql {
        public final String sql;
        public final List<String> names;

        ParsedSql(String sql, List<String> names) {
            this.sql = sql;
            this.names = names;
        }
    }

    /**
     * Finds the {@code :NAME} markers of a statement, skipping quoted text, comments and
     * {@code ::} casts; a name may repeat.
     */
    public static ParsedSql parse(String sql) {
        StringBuilder out = new StringBuilder(sql.length());
        List<String> names = new ArrayList<String>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
                out.append(sql, i, end);
                i = end;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
                out.append(sql, i, end);
                i = end;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                out.append(sql, i, end);
                i = end;
            } else if (c == ':' && i + 1 < n && sql.charAt(i + 1) == ':') {
                out.append("::");
                i += 2;
            } else if (c == ':' && i + 1 < n && isNameStart(sql.charAt(i + 1))) {
                int end = i + 1;
                while (end < n && isNamePart(sql.charAt(end))) {
                    end++;
                }
                names.add(sql.substring(i + 1, end));
                out.append('?');
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return new ParsedSql(out.toString(), Collections.unmodifiableList(names));
    }

    private static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** The value of a bind name: the exact key, else the upper-case key, else any key equal ignoring case. */
    public static Object lookup(Map<String, ?> params, String name) {
        if (params == null) {
            return null;
        }
        if (params.containsKey(name)) {
            return params.get(name);
        }
        String upper = name.toUpperCase(Locale.ENGLISH);
        if (params.containsKey(upper)) {
            return params.get(upper);
        }
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Binds a value; {@code sqlType} is the column type when known, else {@link Types#OTHER}. */
    public static void bind(PreparedStatement ps, int index, Object value, int sqlType) throws SQLException {
        Object v = toJdbc(value, sqlType);
        if (v == null) {
            ps.setNull(index, sqlType == Types.OTHER ? Types.VARCHAR : sqlType);
        } else if (v instanceof String) {
            ps.setString(index, (String) v);
        } else if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time) && !(v instanceof Timestamp)) {
            ps.setTimestamp(index, new Timestamp(((Date) v).getTime()));
        } else {
            ps.setObject(index, v);
        }
    }

    /**
     * Prepares a value for a column: the first of a String[]; date text as a timestamp for
     * date/time columns; empty text as NULL for date/time and number columns.
     */
    public static Object toJdbc(Object value, int sqlType) {
        Object v = value;
        if (v instanceof String[]) {
            String[] values = (String[]) v;
            v = values.length == 0 ? null : values[0];
        }
        if (!(v instanceof String)) {
            return v;
        }
        String text = (String) v;
        if (isDateType(sqlType)) {
            if (text.trim().length() == 0) {
                return null;
            }
            Date date = parseDate(text.trim());
            return date == null ? text : new Timestamp(date.getTime());
        }
        if (isNumberType(sqlType) && text.trim().length() == 0) {
            return null;
        }
        return text;
    }

    private static Date parseDate(String text) {
        for (String pattern : DATE_PATTERNS) {
            if (pattern.length() != text.length()) {
                continue;
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    private static boolean isDateType(int t) {
        return t == Types.DATE || t == Types.TIMESTAMP || t == Types.TIMESTAMP_WITH_TIMEZONE || t == Types.TIME;
    }

    private static boolean isNumberType(int t) {
        return t == Types.NUMERIC || t == Types.DECIMAL || t == Types.INTEGER || t == Types.BIGINT || t == Types.SMALLINT
                || t == Types.TINYINT || t == Types.DOUBLE || t == Types.FLOAT || t == Types.REAL;
    }

    /** The current row: upper-case column label to text (null for SQL NULL); a later equal label wins. */
    public static DataMap readRow(ResultSet rs, ResultSetMetaData meta) throws SQLException {
        DataMap row = new DataMap();
        int count = meta.getColumnCount();
        for (int i = 1; i <= count; i++) {
            row.put(meta.getColumnLabel(i).toUpperCase(Locale.ENGLISH), getText(rs, i, meta.getColumnType(i)));
        }
        return row;
    }

    /**
     * A column value as text: dates as "yyyy-MM-dd HH:mm:ss", times as "HH:mm:ss", numbers in
     * plain notation without trailing zeros after the point.
     */
    public static String getText(ResultSet rs, int i, int sqlType) throws SQLException {
        if (sqlType == Types.DATE || sqlType == Types.TIMESTAMP || sqlType == Types.TIMESTAMP_WITH_TIMEZONE) {
            Timestamp ts = rs.getTimestamp(i);
            return ts == null ? null : ts.toLocalDateTime().format(DATE_TIME);
        }
        if (sqlType == Types.TIME || sqlType == Types.TIME_WITH_TIMEZONE) {
            java.sql.Time time = rs.getTime(i);
            return time == null ? null : time.toLocalTime().format(TIME);
        }
        Object value = rs.getObject(i);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return plain((BigDecimal) value);
        }
        if ((value instanceof Double || value instanceof Float) && !Double.isNaN(((Number) value).doubleValue())
                && !Double.isInfinite(((Number) value).doubleValue())) {
            return plain(new BigDecimal(value.toString()));
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toLocalDateTime().format(DATE_TIME);
        }
        return rs.getString(i);
    }

    private static String plain(BigDecimal value) {
        if (value.signum() == 0) {
            return "0";
        }
        return value.stripTrailingZeros().toPlainString();
    }
}
