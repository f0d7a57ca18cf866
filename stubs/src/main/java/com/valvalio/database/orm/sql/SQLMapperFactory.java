// Stand-in for the framework class com.valvalio.database.orm.sql.SQLMapperFactory (the framework itself is not available).
package com.valvalio.database.orm.sql;

import com.valvalio.database.orm.bo.BOEntity;

/** Gives the SQL mapper of an entity (one mapper serves every entity). */
public final class SQLMapperFactory {

    private static final SQLMapper MAPPER = new SQLMapper();

    private SQLMapperFactory() {
    }

    public static SQLMapper getMapper(BOEntity bo) {
        return MAPPER;
    }
}
