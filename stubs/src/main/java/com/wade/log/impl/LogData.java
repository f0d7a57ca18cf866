// Stand-in for the framework class com.wade.log.impl.LogData (the framework itself is not available).
package com.wade.log.impl;

import com.valvalio.common.data.IData;
import com.wade.log.ILogData;

public class LogData implements ILogData {

    private final String type;
    private final IData data;

    public LogData(String type, IData data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public IData getData() {
        return data;
    }

    @Override
    public String toString() {
        return type + "|" + data;
    }
}
