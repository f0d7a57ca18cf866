// Stand-in for the framework class com.wade.log.ILogData (the framework itself is not available).
package com.wade.log;

import com.valvalio.common.data.IData;

/** One log record: its type (the log type id) and its data. */
public interface ILogData {

    String getType();

    IData getData();
}
