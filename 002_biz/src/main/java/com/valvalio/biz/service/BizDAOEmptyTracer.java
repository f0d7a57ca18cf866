/*
 * A no-op DAO tracer whose start and stop probe methods take the same arguments as the tracing
 * variant and record nothing.
 */
package com.valvalio.biz.service;

import com.valvalio.biz.trace.BizTracer;
import com.valvalio.common.data.IData;

public class BizDAOEmptyTracer extends BizTracer {

    public void startDaoProbe(String dataSource,long connCost,String sqlName, String sql, IData param) {

    }
    public void stopDaoProbe(boolean success) {

    }


}
