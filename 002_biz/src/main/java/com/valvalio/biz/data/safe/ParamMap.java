package com.valvalio.biz.data.safe;

import java.util.HashMap;

/**
 * Request parameters (name to value) that a page right applies to; equal by content, so it
 * serves as a key of ParamRightMap.
 */
public class ParamMap extends HashMap<String, String> {

    /**
     * HashMap is Serializable; a fixed id keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 1L;
}
