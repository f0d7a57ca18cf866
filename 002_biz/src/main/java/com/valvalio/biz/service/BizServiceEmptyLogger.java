/*
 * A no-op service logger: log discards every record and touch ignores its input.
 */
package com.valvalio.biz.service;

import com.valvalio.common.data.IData;
import com.valvalio.common.logger.AbstractLogger;

public class BizServiceEmptyLogger extends AbstractLogger {

	public void log(Object object,String key, long start, long cost, String content) {
	}

	public static void touch(IData input) {

	}

}
