// Stand-in for the framework class com.valvalio.database.orm.bo.BOEntity (the framework itself is not available).
package com.valvalio.database.orm.bo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A business entity: a row of one table, column name to value. */
public abstract class BOEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /** The table the entity is a row of. */
    public abstract String getTableName();

    public Map<String, Object> getValues() {
        return values;
    }
}
