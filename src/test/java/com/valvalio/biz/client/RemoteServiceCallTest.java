/*
 * Calls SYS_Info_QueryBulletins over HTTP at the URL of HttpServiceServer in two ways: through
 * ServiceFactory switched to remote by a system property, and through CrmServiceClient by URL.
 * Both are compared with a direct count of the bulletins for TEST0002. The last test shows that an
 * unknown service and an unreachable port both come back as X_RESULTCODE -1 in the response head.
 */
package com.valvalio.biz.client;

import static com.valvalio.biz.ServiceCalls.callPage;
import static com.valvalio.biz.ServiceCalls.queryValue;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

import com.valvalio.biz.data.ServiceRequest;
import com.valvalio.biz.data.ServiceResponse;
import com.valvalio.biz.server.http.HttpServiceServer;
import com.valvalio.common.data.IDataOutput;

/** S13 remote calls and T5: services called over HTTP at the URL of the service interface. */
public class RemoteServiceCallTest {

    /**
     * The expected total of bulletins for TEST0002, counted straight from the database.
     */
    private static final String BULLETINS_OF_TEST0002 = "select count(*) from TF_F_INFO i, TF_F_INFO_INSTANCE n"
            + " where i.INFO_ID = n.INFO_ID and i.INFO_TYPE = '2' and n.RECE_OBJ_TYPE = '2' and n.RECE_OBJ = ?";

    @Test
    public void serviceFactoryInRemoteModePagesThroughTheHttpInterface() throws Exception {
        // The property switches ServiceFactory to remote calls only around this call. It is
        // cleared in finally so other tests call locally.
        System.setProperty("service.http.url", HttpServiceServer.url());
        IDataOutput out;
        try {
            // Page 1 with size 1 returns a single row, while X_RESULTCOUNT still holds the full
            // total.
            out = callPage("SYS_Info_QueryBulletins", "TEST0002", 1, 1, "RECE_OBJ", "TEST0002");
        } finally {
            System.clearProperty("service.http.url");
        }
        assertEquals(1, out.getData().size());
        assertEquals("0", out.getData().getData(0).getString("X_RESULTCODE")); // the row the server's adapter answers
        assertEquals(queryValue(BULLETINS_OF_TEST0002, "TEST0002"), out.getHead().getString("X_RESULTCOUNT"));
        assertEquals("1", out.getHead().getString("X_PAGINCURRENT"));
        // The page and size asked for are both 1, so both pagination values read 1.
        assertEquals("1", out.getHead().getString("X_PAGINSELCOUNT"));
    }

    @Test
    public void crmServiceClientCallsAServiceByUrl() throws Exception {
        ServiceRequest request = new ServiceRequest();
        request.setValue("RECE_OBJ", "TEST0002");
        ServiceResponse response = CrmServiceClient.call(HttpServiceServer.url(), "SYS_Info_QueryBulletins", request, 10000, 1000);
        assertEquals("0", response.getHead().getString("X_RESULTCODE"));
        // Without pagination the response holds every row, so its size equals the count.
        assertEquals(queryValue(BULLETINS_OF_TEST0002, "TEST0002"), String.valueOf(response.getData().size()));
    }

    @Test
    public void failuresComeBackInTheResponseHead() throws Exception {
        // An unknown service does not throw; the failure is reported in the response head.
        ServiceResponse refused = CrmServiceClient.call(HttpServiceServer.url(), "SYS_No_Such", new ServiceRequest(), 10000, 1000);
        assertEquals("-1", refused.getHead().getString("X_RESULTCODE"));
        assertEquals("接口调用错误：取得X_TRANS_CODE SYS_No_Such 不存在", refused.getHead().getString("X_RESULTINFO"));

        // Port 0 takes a free port, and closing the socket leaves a port nothing listens on. The
        // call is then refused and reported as a network error.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        ServiceResponse unreachable = CrmServiceClient.call("http://127.0.0.1:" + closedPort + "/service", "SYS_Info_QueryBulletins",
                new ServiceRequest(), 10000, 1000);
        assertEquals("-1", unreachable.getHead().getString("X_RESULTCODE"));
        assertEquals("网络异常或服务调用超时", unreachable.getHead().getString("X_RESULTINFO"));
    }
}
