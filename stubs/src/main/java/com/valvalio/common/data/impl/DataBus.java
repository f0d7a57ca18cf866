// Stand-in for the framework class com.valvalio.common.data.impl.DataBus (the framework itself is not available).
package com.valvalio.common.data.impl;

import com.valvalio.service.util.DataCompatibility;

import net.sf.json.JSONObject;

/** An Ajax answer: {"context":{"X_RESULTCODE":..,"X_RESULTINFO":..},"data":..}. */
public class DataBus {

    private final DataContext context;
    private final JSONObject data;

    public DataBus(DataContext context, JSONObject data) {
        this.context = context;
        this.data = data;
    }

    public DataContext getContext() {
        return context;
    }

    @Override
    public String toString() {
        return "{\"context\":" + DataCompatibility.toString(context) + ",\"data\":" + (data == null ? "{}" : data.toString()) + "}";
    }
}
