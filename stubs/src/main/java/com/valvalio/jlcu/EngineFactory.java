// Stand-in for the framework class com.valvalio.jlcu.EngineFactory (the framework itself is not available).
package com.valvalio.jlcu;

public final class EngineFactory {

    private EngineFactory() {
    }

    public static Engine createEngine() {
        return new Engine();
    }
}
