package com.valvalio.biz.util;

import com.valvalio.biz.cache.DBSystemTimeCache;
import com.valvalio.cache.localcache.CacheFactory;
import com.valvalio.cache.localcache.interfaces.IReadOnlyCache;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * System time. Unless local time is asked for, times are database time: the local clock
 * corrected by the offset that DBSystemTimeCache measured once through SYS_Static_GetSysTime.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * Current time in milliseconds; isLocal=false gives database time. With no offset in the
     * cache the local clock is used.
     */
    public static long currentTimeMillis(boolean isLocal) throws Exception {
        long now = System.currentTimeMillis();
        if (isLocal) {
            return now;
        }
        // The cache is read on every call, so a remeasured offset takes effect at once. A cache
        // that cannot be loaded throws instead of falling back.
        IReadOnlyCache cache = CacheFactory.getReadOnlyCache(DBSystemTimeCache.class);
        Long offset = (Long) cache.get(DBSystemTimeCache.DB_SYS_TIME_CACHE_KEY);
        // The offset is subtracted from the local clock: local 1,000,005,000 ms with offset 5,000
        // gives database time 1,000,000,000.
        return null == offset ? now : now - offset.longValue();
    }

    /**
     * Current time formatted with a SimpleDateFormat pattern, e.g. ("yyyyMMdd", false).
     */
    public static String getSysDate(String pattern, boolean isLocal) throws Exception {
        // A fresh SimpleDateFormat each call, since instances are not thread-safe and cannot be
        // shared; the JVM default time zone applies.
        return new SimpleDateFormat(pattern).format(new Date(currentTimeMillis(isLocal)));
    }

    /**
     * Database time formatted with the pattern.
     */
    public static String getSysDate(String pattern) throws Exception {
        return getSysDate(pattern, false);
    }

    /**
     * Database date as "yyyy-MM-dd".
     */
    public static String getSysDate() throws Exception {
        return getSysDate("yyyy-MM-dd", false);
    }

    /**
     * Database date as "yyyyMMdd".
     */
    public static String getSysDateYYYYMMDD() throws Exception {
        return getSysDate("yyyyMMdd", false);
    }

    /**
     * Database time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getSysTime() throws Exception {
        return getSysDate("yyyy-MM-dd HH:mm:ss", false);
    }

    /**
     * Parses a time text written with the pattern; text after the pattern is ignored.
     */
    public static Timestamp encodeTimestamp(String pattern, String timeStr) throws Exception {
        // Parsing is lenient by default, so an out-of-range day or month rolls over into the next
        // month instead of failing.
        return new Timestamp(new SimpleDateFormat(pattern).parse(timeStr).getTime());
    }

    /**
     * Parses a time text in one of the forms "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"
     * (with or without fractional seconds), "yyyyMMdd" or "yyyyMMddHHmmss".
     */
    public static Timestamp encodeTimestamp(String timeStr) throws Exception {
        // A null text throws NullPointerException; surrounding blanks do not count towards the
        // length.
        String text = timeStr.trim();
        // The form is chosen by length alone, so a text must follow exactly the pattern that
        // belongs to its length.
        switch (text.length()) {
        case 8:
            return encodeTimestamp("yyyyMMdd", text);
        case 10:
            return encodeTimestamp("yyyy-MM-dd", text);
        case 14:
            return encodeTimestamp("yyyyMMddHHmmss", text);
        case 16:
            return encodeTimestamp("yyyy-MM-dd HH:mm", text);
        default:
            // "yyyy-MM-dd HH:mm:ss[.f...]"; anything else is rejected with IllegalArgumentException
            return Timestamp.valueOf(text);
        }
    }
}
