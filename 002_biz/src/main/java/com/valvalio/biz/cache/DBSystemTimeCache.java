/*
 * Caches a single value under DB_SYS_TIME_CACHE_KEY. The value is the local clock minus the
 * database clock, in milliseconds, read once per load through SYS_Static_GetSysTime. Database time
 * can then be derived as the local time minus this offset, without calling the service again.
 */
package com.valvalio.biz.cache;

import com.valvalio.cache.localcache.AbstractReadOnlyCache;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.service.client.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class DBSystemTimeCache extends AbstractReadOnlyCache
{
    /**
     * 缓存Key
     */
    public static final String DB_SYS_TIME_CACHE_KEY = "DBSystemTimeCache";

    /**
     * 数据装载
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> loadData() throws Exception
    {
        IDataInput input = new DataInput();
        IDataOutput output = ServiceFactory.call("SYS_Static_GetSysTime", input);

        String sysdate = (String) output.getData().get(0);
        SimpleDateFormat format = null;
        long offset = System.currentTimeMillis();

        if (sysdate != null)
        {

            // The text after the last colon picks the pattern. "12:34:56" leaves ":56", length 3,
            // so the seconds pattern applies. "12:34:56.789" leaves ":56.789", length 7, so the
            // millisecond pattern applies.
            if (sysdate.length() - sysdate.lastIndexOf(":") > 3)
            {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            }
            else
            {
                format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }

            // A positive offset means the local clock is ahead of the database. A string that
            // matches neither pattern makes parse throw ParseException.
            offset = System.currentTimeMillis() - format.parse(sysdate).getTime();
        }

        Map<String, Object> rtn = new HashMap<String, Object>(1);
        rtn.put(DB_SYS_TIME_CACHE_KEY, offset);
        return rtn;
    }
}
