/*
 * Supplies the current visit through IVisitGetter by asking VisitManager, without passing a
 * request.
 */
package com.valvalio.biz.view;

import com.valvalio.biz.IVisitGetter;
import com.valvalio.common.data.IVisit;
import com.valvalio.web.view.VisitManager;

public class BizVisitWebGetter implements IVisitGetter
{
    public IVisit getVisit() throws Exception
    {
        return VisitManager.getVisit();
    }
}
