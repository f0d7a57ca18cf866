/*
 * Checks permissions by passing the call to CheckPriv.checkPermission. The two-argument form
 * always uses privilege type "F".
 */
package com.valvalio.biz.priv;

import com.valvalio.privm.CheckPriv;

public class BizPrivCheckerImpl implements IBizPrivChecker {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasPriv(String staffId, String privId) throws Exception {
        return hasPriv(staffId, privId, "F");
    }

    @Override
    public boolean hasPriv(String staffId, String privId, String privType) throws Exception {
        return CheckPriv.checkPermission(staffId, privId, privType);
    }

}
