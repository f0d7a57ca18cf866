// Stand-in for the framework class com.valvalio.common.data.IData (the framework itself is not available).
package com.valvalio.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {

    String getString(String name);

    String getString(String name, String defaultValue);

    int getInt(String name);

    int getInt(String name, int defaultValue);

    long getLong(String name);

    boolean getBoolean(String name);

    boolean getBoolean(String name, boolean defaultValue);

    IData getData(String name);

    IDataset getDataset(String name);

    String[] getNames();
}
