/*
 * Builds log IDs from the SEQ_LOG_ID database sequence. Each ID is today's date as yyyyMMdd
 * followed by the sequence value, zero-padded to eight digits.
 */
package com.valvalio.biz.seq;

import com.valvalio.biz.util.TimeUtil;
import com.valvalio.database.sequence.AbstractSequence;
import org.apache.commons.lang3.StringUtils;

/**
 * 日志序列  SEQ_LOG_ID
 * 
 */
public class LogIDSeq extends AbstractSequence {

    public LogIDSeq() {
        super("SEQ_LOG_ID", 100);
    }

    @Override
    public String getNextval(String connName) throws Exception {
        String nextval = this.nextval(connName);
        // For example, the value "123" becomes "00000123". leftPad never cuts, so a value longer
        // than eight digits makes a longer ID.
        nextval = StringUtils.leftPad(nextval, 8, '0');

        return TimeUtil.getSysDate("yyyyMMdd") + nextval;
    }

    /**
     * 不支持，始终返回null
     */
    @Override
    public String getNextval(String connName, String param) throws Exception {

        // This form always returns null, so callers must use getNextval(connName) to get an ID.
        return null;
    }

}
