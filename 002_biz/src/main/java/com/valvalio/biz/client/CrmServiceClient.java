/*
 * Wraps BizServiceFactory.call so that the handled failures come back as a ServiceResponse instead
 * of an exception. A blank URL, a blank service name or any Exception from the call each yields a
 * response whose head carries X_RESULTCODE "-1" and a Chinese X_RESULTINFO message. main runs one
 * sample call and prints the head and body.
 */
package com.valvalio.biz.client;

import com.valvalio.biz.data.ServiceRequest;
import com.valvalio.biz.data.ServiceResponse;

public final class CrmServiceClient {

    public static ServiceResponse call(String url, String svcname, ServiceRequest request, int soTimeout,
            int connectTimeout) {
        // The URL is checked before the service name, so when both are blank the address message
        // is the one returned.
        if (null != url && url.length() != 0) {
            if (null != svcname && svcname.length() != 0) {
                try {
                    return BizServiceFactory.call(url, svcname, request, null, false, true, soTimeout, connectTimeout);
                } catch (Exception e) {
                    ServiceResponse response = new ServiceResponse();
                    response.getHead().put("X_RESULTCODE", "-1");
                    response.getHead().put("X_RESULTINFO", "网络异常或服务调用超时");
                    return response;
                }
            } else {
                // 响应错误(服务名称不合法!)
                ServiceResponse response = new ServiceResponse();
                response.getHead().put("X_RESULTCODE", "-1");
                response.getHead().put("X_RESULTINFO", "服务调用名不能为空");
                return response;
            }
        } else {
            // 响应错误(服务地址不合法!)
            ServiceResponse response = new ServiceResponse();
            response.getHead().put("X_RESULTCODE", "-1");
            response.getHead().put("X_RESULTINFO", "服务调用地址不能为空");
            return response;
        }
    }

    public static void main(String[] args) {
        ServiceRequest request = new ServiceRequest();

        String url = "http://crm.example:10001/service";
        String svcname = "test";
        // Sample values, passed straight through as the read timeout and the connect timeout.
        int soTimeout = 10000;
        int connectTimeout = 1000;
        ServiceResponse response = CrmServiceClient.call(url, svcname, request, soTimeout, connectTimeout);
        System.out.println("返回请求头：" + response.getHead());
        System.out.println("返回请求体：" + response.getBody());
    }

}
