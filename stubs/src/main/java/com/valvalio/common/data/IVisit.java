// Stand-in for the framework class com.valvalio.common.data.IVisit (the framework itself is not available).
package com.valvalio.common.data;

import java.util.Map;

public interface IVisit {

    String get(String name);

    void set(String name, String value);

    Map<String, String> getAll();
}
