/*
 * Runs the registry tool's main and compares what it wrote with the configuration it reads: one
 * active row in WD_CENTER_CODE per resolved center, and one row in WD_SVC_REG and in WD_SVC_NAME
 * per loaded service.
 */
package com.valvalio.biz.service.reg;

import static com.valvalio.biz.ServiceCalls.queryValue;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.valvalio.biz.service.BizServiceRegister;
import com.valvalio.service.protocol.config.impl.DefaultCenterResolver;

/** T4: the registry tool writes the centers and publishes every configured service. */
public class BizRegServiceTest {

    @Test
    public void registryToolWritesCentersAndPublishesTheConfiguredServices() throws Exception {
        BizRegService.main(new String[0]);

        assertEquals(String.valueOf(new DefaultCenterResolver().resolve().size()), queryValue("select count(*) from WD_CENTER_CODE where STATUS = 'U'"));
        String services = String.valueOf(new BizServiceRegister().loadService().size());
        assertEquals(services, queryValue("select count(*) from WD_SVC_REG where STATUS = 'A'"));
        assertEquals(services, queryValue("select count(*) from WD_SVC_NAME where STATUS = 'U'"));
        // SVC_IMPL joins the implementing class and its method name with @.
        assertEquals("com.valvalio.biz.service.info.InfoService@queryBulletins",
                queryValue("select SVC_IMPL from WD_SVC_NAME where SVC_CODE = ?", "SYS_Info_QueryBulletins"));
    }
}
