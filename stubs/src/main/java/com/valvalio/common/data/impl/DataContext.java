// Stand-in for the framework class com.valvalio.common.data.impl.DataContext (the framework itself is not available).
package com.valvalio.common.data.impl;

/** The result code and message of an Ajax answer. */
public class DataContext extends DataMap {

    private static final long serialVersionUID = 1L;

    public DataContext() {
        put("X_RESULTCODE", "0");
        put("X_RESULTINFO", "ok");
    }

    public void setResultCode(String code) {
        put("X_RESULTCODE", code);
    }

    public void setResultInfo(String info) {
        put("X_RESULTINFO", info);
    }
}
