/*
 * Implements the status methods of AbstractImpExpManager without keeping any state: both getStatus
 * overloads return null, and the update, add and remove methods do nothing.
 */
package com.valvalio.biz.impexp;

import com.valvalio.common.util.AbstractImpExpManager;

import java.util.Map;

public class BizImpExpManager extends AbstractImpExpManager {
    public Map<String, Map> getStatus()
    {
        return null;
    }

    public Map getStatus(String serializeId)
    {
        return null;
    }

    public void updateStatus(String serializeId, String key, String value)
    {

    }

    public void addStatus(String serializeId, Map status)
    {

    }

    public void removeStatus(String serializeId)
    {

    }

    public void removeAllStatus()
    {

    }
}
