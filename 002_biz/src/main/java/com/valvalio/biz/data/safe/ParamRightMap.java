package com.valvalio.biz.data.safe;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Right codes of one page by the request parameters they apply to.
 */
public class ParamRightMap extends HashMap<Map<String, String>, Set<String>> {

    /**
     * Keys match by map content, so a key must not change after it is put.
     */
    private static final long serialVersionUID = 1L;
}
