// Stand-in for the framework class com.valvalio.database.sequence.SequenceFactory (the framework itself is not available).
package com.valvalio.database.sequence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One generator instance per sequence class. */
public final class SequenceFactory {

    private static final Map<Class<?>, AbstractSequence> SEQUENCES = new ConcurrentHashMap<Class<?>, AbstractSequence>();

    private SequenceFactory() {
    }

    /** The next id of the generator class on the named connection. */
    public static String nextval(String connName, Class<? extends AbstractSequence> clazz) throws Exception {
        AbstractSequence seq = SEQUENCES.get(clazz);
        if (seq == null) {
            seq = clazz.getDeclaredConstructor().newInstance();
            SEQUENCES.put(clazz, seq);
        }
        return seq.getNextval(connName);
    }
}
