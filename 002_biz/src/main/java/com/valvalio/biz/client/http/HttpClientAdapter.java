/*
 * Converts a service call into an HTTP exchange: buildPostDataString flattens the input head and
 * data into one request string, getServiceUrl picks the endpoint from configuration or from a
 * naming router, and buildDataOutput turns the reply string back into an output carrying the
 * result code, paging head fields and rows. buildPostDataString writes X_CHARSET into the input
 * head, and ROUTE_EPARCHY_CODE when that is empty. getServiceUrl reads ROUTE_EPARCHY_CODE, so
 * calling buildPostDataString first lets the lookup use the fallback route. A non-zero result code
 * in the reply is passed to Utility.error unless the head has _IS_CATCH set to true.
 */
package com.valvalio.biz.client.http;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DataOutput;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.util.Utility;
import com.valvalio.service.client.ServiceFactory;
import com.valvalio.service.client.http.IHttpClientAdapter;
import com.valvalio.service.util.DataCompatibility;

import org.apache.log4j.Logger;

public class HttpClientAdapter implements IHttpClientAdapter {

	private static final transient Logger log = Logger.getLogger(HttpClientAdapter.class);

	public String buildPostDataString(IDataInput input) {
		// Request parameters go into a fresh map, while the input head itself is changed in place
		// below.
		IData params = new DataMap();

        //HTTP请求默认设置GBK
		input.getHead().put("X_CHARSET", "GBK");
		
		//设置入口参数      
        params.put("X_TRANS_CODE", input.getHead().getString("X_SERVICE_NAME"));
        params.put("X_TRANS_TYPE", "HTTP");
                
        // 设置Eparchy_code
        // 路由地州标识为空时，按照登录地州标识；为空时，按照职工所属地州
        String routeEparchy = input.getHead().getString("ROUTE_EPARCHY_CODE","");
        // An empty route code falls back to LOGIN_EPARCHY_CODE, then to STAFF_EPARCHY_CODE, and
        // the result is written back into the head so getServiceUrl routes by the same code.
        if ("".equals(routeEparchy)) {
        	routeEparchy = input.getHead().getString("LOGIN_EPARCHY_CODE",
        			input.getHead().getString("STAFF_EPARCHY_CODE"));
            input.getHead().put("ROUTE_EPARCHY_CODE", routeEparchy);
        }
        params.put("ROUTE_EPARCHY_CODE", routeEparchy);
        // A PROVINCE_CODE in the head takes precedence over the configured SystemCfg.provinceCode.
        params.put("PROVINCE_CODE", input.getHead().getString("PROVINCE_CODE", SystemCfg.provinceCode));
        // The trade eparchy is the route code chosen above, not read separately from the head.
        params.put("TRADE_EPARCHY_CODE", routeEparchy);
        params.put("TRADE_CITY_CODE", input.getHead().getString("CITY_CODE"));
        params.put("TRADE_STAFF_ID", input.getHead().getString("STAFF_ID"));
        params.put("TRADE_DEPART_ID", input.getHead().getString("DEPART_ID"));
        
        
        // 添加分页参数
        Pagination pagin = input.getPagination();
        // Paging fields are sent only for a real page, so a null pagination or a current page of 0
        // or below sends none; page 2 of size 20 with counting sends X_PAGE=2, X_PAGE_SIZE=20 and
        // X_SELCOUNT=1.
        if (pagin != null && pagin.getCurrent() > 0) {
            params.put("X_PAGE", "" + pagin.getCurrent());
            params.put("X_PAGE_SIZE", "" + pagin.getPageSize());
            params.put("X_PAGE_COUNT", "" + pagin.getPageCount());
            params.put("X_SELCOUNT", pagin.isNeedCount() ? "1" : "0");
        }

        // Business data is copied last, so a data key with the same name as one of the parameters
        // above replaces it.
        params.putAll(input.getData());
        
		// 组织请求串
		return DataCompatibility.toWadeString(params);
	}
	
	public String getServiceUrl(IDataInput input) throws Exception{
		// A configured service.http.url is used for every service, and the naming lookup below
		// runs only when it is missing or empty.
		String httpUrl = GlobalCfg.getProperty("service.http.url");
        if (httpUrl == null || "".equals(httpUrl)) {
            String originCode = GlobalCfg.getProperty("service.router.naming.origin", "");
            String svcName = input.getHead().getString("X_SERVICE_NAME");
            String routeEparchy = input.getHead().getString("ROUTE_EPARCHY_CODE");

            if (originCode == null || "".equals(originCode)) {
                Utility.error("从global.properties中获取service.router.naming.origin配置为空");
            }
            if (log.isDebugEnabled()) {
                log.debug("HTTP:根据" + svcName + "在" + routeEparchy + "查找连接");
            }

            IDataInput n_in = new DataInput();
            n_in.getData().put("ORIGIN_CODE", originCode);
            n_in.getData().put("SERVICE_NAME", svcName);
            n_in.getData().put("ROUTE_EPARCHY", routeEparchy);

            // The router is queried by origin, service name and route eparchy, and only
            // SERVICE_URL of the first returned row is used.
            IDataOutput n_out = ServiceFactory.call("SYS_Naming_HttpRouter", n_in);

            httpUrl = n_out.getData().first().getString("SERVICE_URL");
            if (httpUrl == null || "".equals(httpUrl)) {
                Utility.error("HTTP:根据" + svcName + "在" + routeEparchy + "查找连接为空");
            }
            if (!httpUrl.startsWith("http://")) {
                httpUrl = "http://" + httpUrl;
            }
        }
        return httpUrl;
	}
	
	public IDataOutput buildDataOutput(IDataInput input, String dataString) throws Exception{
        if (dataString == null) {
            Utility.error("系统错误，无法获取到返回结果");
        }
        DataOutput output = new DataOutput();

        IDataset data = null;
        IData param = null;
        // Only a bracketed list or a braced map is recognised. Any other shape leaves param null,
        // and is reported as a reply without a result code.
        if (dataString.startsWith("[") && dataString.endsWith("]")) {
            data = DataCompatibility.createDatasetList(dataString);
            param = data.getData(0);

            // The first row of a list reply carries the header fields: X_RECORDNUM must be a
            // numeric string or parseInt throws, and missing page fields default to empty strings.
            int x_recordnum = Integer.parseInt((String) param.get("X_RECORDNUM"));

            // X_RESULTSIZE counts every row of the list, including the first one that carries the
            // header fields, while X_RESULTCOUNT is the total the server reports.
            output.getHead().put("X_RESULTSIZE", data.size());
            output.getHead().put("X_RESULTCOUNT", x_recordnum);
            output.getHead().put("X_PAGINCURRENT", param.getString("X_PAGE", ""));
            output.getHead().put("X_PAGINSIZE", param.getString("X_PAGE_SIZE", ""));
            output.getHead().put("X_PAGINCOUNT", param.getString("X_PAGE_COUNT", ""));
            output.getHead().put("X_PAGINSELCOUNT", param.getString("X_SELCOUNT", ""));
        } else if (dataString.startsWith("{") && dataString.endsWith("}")) {
            // A map reply is wrapped as a one-row dataset, so the output always holds rows in
            // dataset form.
            param = DataCompatibility.createDataMap(dataString);
            data = new DatasetList(param);
        }

        String X_RESULTCODE = param == null ? null : (String) param.get("X_RESULTCODE");
        if (X_RESULTCODE == null) {
            Utility.error("系统错误，无法获取到错误编码");
        }

        String X_RESULTINFO = (String) param.get("X_RESULTINFO");

        output.getHead().put("X_RESULTCODE", X_RESULTCODE);
        output.getHead().put("X_RESULTINFO", X_RESULTINFO);

        // With _IS_CATCH set to true, a failing code is only placed in the output head for the
        // caller to inspect; otherwise any code other than "0" goes to Utility.error.
        boolean iscatch = "true".equals(input.getHead().getString("_IS_CATCH"));
        if (!iscatch && !"0".equals(X_RESULTCODE)) {
            // 兼容错误提示信息中的栈信息
            if (X_RESULTINFO != null && X_RESULTINFO.indexOf("Caused") != -1) {
                if (X_RESULTINFO.indexOf(":") != -1) {
                    String desc = X_RESULTINFO.substring(X_RESULTINFO.lastIndexOf(":") + 1);
                    Utility.error(desc);
                }
                else {
                    String desc = X_RESULTINFO.substring(X_RESULTINFO.lastIndexOf("Caused") + 6);
                    Utility.error(desc);
                }
            } else {
                // 返回X_RESULTCODE不为0的即抛出异常
                Utility.error(X_RESULTINFO);
            }
        }

        output.setData(data);
        return output;
	}
	

}
