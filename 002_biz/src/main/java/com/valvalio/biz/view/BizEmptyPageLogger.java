/*
 * A page logger that accepts statistics records and discards all of them.
 */
package com.valvalio.biz.view;

import com.valvalio.common.logger.AbstractLogger;

public class BizEmptyPageLogger extends AbstractLogger {

    public void log(Object object, String subkey, long start, long cost,
            String content) {
    }
}
