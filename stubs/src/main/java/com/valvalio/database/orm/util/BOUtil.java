// Stand-in for the framework class com.valvalio.database.orm.util.BOUtil (the framework itself is not available).
package com.valvalio.database.orm.util;

import java.util.Map;

import com.valvalio.database.orm.bo.BOEntity;
import com.valvalio.database.orm.err.BOException;

/** Entity helpers. */
public final class BOUtil {

    private BOUtil() {
    }

    /** A new entity of the class, holding the entries of {@code values} (a Map) when given. */
    public static BOEntity create(Class<? extends BOEntity> clazz, Object values) throws BOException {
        BOEntity bo;
        try {
            bo = clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new BOException("cannot create entity " + clazz.getName() + ": " + e, e);
        }
        if (values instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) values).entrySet()) {
                bo.getValues().put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (values != null) {
            throw new BOException("entity values must be a Map, not " + values.getClass().getName(), null);
        }
        return bo;
    }
}
