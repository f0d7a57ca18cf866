// Stand-in for the framework class com.valvalio.database.sequence.AbstractSequence (the framework itself is not available).
package com.valvalio.database.sequence;

import com.valvalio.database.dao.DAOManager;
import com.valvalio.database.dao.impl.BaseDAO;

/** An id generator over a database sequence; subclasses format the raw value. */
public abstract class AbstractSequence {

    private final String seqName;

    /** The stand-in does not use {@code cacheSize}: every value is read from the database. */
    public AbstractSequence(String seqName, int cacheSize) {
        this.seqName = seqName;
    }

    public abstract String getNextval(String connName) throws Exception;

    public abstract String getNextval(String connName, String param) throws Exception;

    /** The next raw value of the sequence on the named connection, as text. */
    protected String nextval(String connName) throws Exception {
        BaseDAO dao = DAOManager.createDAO(BaseDAO.class, connName);
        return dao.getSequence(seqName);
    }
}
