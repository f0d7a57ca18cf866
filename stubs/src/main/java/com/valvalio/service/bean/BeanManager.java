// Stand-in for the framework class com.valvalio.service.bean.BeanManager (the framework itself is not available).
package com.valvalio.service.bean;

public final class BeanManager {

    private BeanManager() {
    }

    /** A new bean of the class (public no-arg constructor). */
    public static <T> T createBean(Class<T> clazz) throws Exception {
        return clazz.newInstance();
    }
}
