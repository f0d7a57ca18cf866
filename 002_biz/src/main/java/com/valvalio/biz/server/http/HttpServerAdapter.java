/*
 * Adapts an HTTP or Hessian request string into a service call and back. createDataInput splits
 * the parsed parameters into head control fields and body data. invoke answers two probe codes
 * itself, or maps X_SERVICE_NAME to a service name through HttpToSvcCfg and calls that service.
 * handleOutput makes sure the first record carries the result code, info, paging and record count,
 * and createOutStr turns that into JSON or a map string. The input head built first is read again
 * by invoke, handleOutput and createOutStr, and createOutStr needs the first record and HAS_DATA
 * that handleOutput puts in place.
 */
package com.valvalio.biz.server.http;

import com.valvalio.biz.BizVisit;
import com.valvalio.biz.util.StaticUtil;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DataOutput;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.util.Utility;
import com.valvalio.service.invoker.ServiceInvoker;
import com.valvalio.service.protocol.ServiceException;
import com.valvalio.service.server.http.IHttpServerAdapter;
import com.valvalio.service.util.DataCompatibility;

import java.util.Map;

import org.apache.log4j.Logger;

public class HttpServerAdapter implements IHttpServerAdapter {

	/**
	 * In-mode codes for which translateData writes X_RSPTYPE, X_RSPCODE and X_RSPDESC; both values
	 * get the same handling.
	 */
	public final static String IN_MODE_CODE_IBOSS1 = "6";
	public final static String IN_MODE_CODE_IBOSS2 = "N";

	private final static transient Logger log = Logger.getLogger(HttpServerAdapter.class);

	/**
	 * 输入数据转换：将http与hessian调用方式数据封装到IDataInput
	 * 
	 * @see com.valvalio.service.server.http.IHttpServerAdapter#createDataInput(java.lang.String)
	 */
	public IDataInput createDataInput(String datastr) {
		// Each control key below is copied into the head and then removed, so only the remaining
		// business fields reach the body at the end.
		IData params = DataCompatibility.createDataMap(datastr);

		IDataInput input = new DataInput();

		// The charset defaults to gbk when the caller sends none; the other control fields default
		// to an empty string.
		input.getHead().put("X_CHARSET", params.getString("X_TRANS_CHARSET", "gbk"));
		params.remove("X_TRANS_CHARSET");

		input.getHead().put("X_SERVICE_NAME", params.getString("X_TRANS_CODE", ""));
		params.remove("X_TRANS_CODE");

		input.getHead().put("IN_MODE_CODE", params.getString("IN_MODE_CODE", ""));
		params.remove("IN_MODE_CODE");

		input.getHead().put("X_TRANS_TYPE", params.getString("X_TRANS_TYPE", ""));
		params.remove("X_TRANS_TYPE");

		input.getHead().put("JSON_SPEC", params.getString("JSON_SPEC", ""));
		params.remove("JSON_SPEC");

		input.getHead().put("BUDE_SPEC", params.getString("BUDE_SPEC", ""));
		params.remove("BUDE_SPEC");

		// Paging keys are renamed on the way in, so X_PAGE becomes X_PAGINCURRENT; handleOutput
		// writes them back under the caller's names.
		input.getHead().put("X_PAGINCURRENT", params.getString("X_PAGE", ""));
		params.remove("X_PAGE");
		input.getHead().put("X_PAGINSIZE", params.getString("X_PAGE_SIZE", ""));
		params.remove("X_PAGE_SIZE");
		input.getHead().put("X_PAGINCOUNT", params.getString("X_PAGE_COUNT", ""));
		params.remove("X_PAGE_COUNT");
		input.getHead().put("X_PAGINSELCOUNT", params.getString("X_SELCOUNT", ""));
		params.remove("X_SELCOUNT");

		input.getHead().put("STAFF_ID", params.getString("TRADE_STAFF_ID"));
		params.remove("TRADE_STAFF_ID");
		input.getHead().put("DEPART_ID", params.getString("TRADE_DEPART_ID"));
		params.remove("TRADE_DEPART_ID");
		input.getHead().put("CITY_CODE", params.getString("TRADE_CITY_CODE"));
		params.remove("TRADE_CITY_CODE");
		// One ROUTE_EPARCHY_CODE fills three head keys, so it is removed only after the last copy.
		input.getHead().put("STAFF_EPARCHY_CODE", params.getString("ROUTE_EPARCHY_CODE"));
		input.getHead().put("LOGIN_EPARCHY_CODE", params.getString("ROUTE_EPARCHY_CODE"));
		input.getHead().put("ROUTE_EPARCHY_CODE", params.getString("ROUTE_EPARCHY_CODE"));
		params.remove("ROUTE_EPARCHY_CODE");

		input.getData().putAll(params);

		return input;
	}

	/**
	 * 服务调用：根据X_SERVICE_NAME查找映射的服务名并调用
	 * 
	 * @see com.valvalio.service.server.http.IHttpServerAdapter#invoke(com.valvalio.common.data.IDataInput)
	 */
	public IDataOutput invoke(IDataInput input) throws Exception {
		String httpSvcName = input.getHead().getString("X_SERVICE_NAME");

		IDataOutput output = null;
		// The two probe codes are answered here with no lookup and no service call; CRMBIGBUF puts
		// an info string built from 8000 identical bytes in the head, which gives a large reply.
		if ("CRMPING".equals(httpSvcName)) {
			output = new DataOutput();
			output.getHead().put("X_RESULTCODE", "0");
			output.getHead().put("X_RESULTINFO", "OK");
		} else if ("CRMBIGBUF".equals(httpSvcName)) {
			output = new DataOutput();
			output.getHead().put("X_RESULTCODE", "0");

			byte[] cb = new byte[8000];
			for (int i = 0; i < cb.length; i++) {
				cb[i] = 52;
			}
			output.getHead().put("X_RESULTINFO", new String(cb));
		}
		if (output != null)
			return output;

		// Any other code needs a non-empty entry in the HttpToSvcCfg mapping; otherwise a
		// ServiceException naming the code is thrown.
		String svcName = HttpToSvcCfg.getProperty(httpSvcName);
		if (svcName == null || "".equals(svcName))
			throw new ServiceException("接口调用错误：取得X_TRANS_CODE " + httpSvcName + " 不存在");

		output = ServiceInvoker.mainServiceInvoke(svcName, input);

		return output;
	}

	/**
	 * 输入数据转换，自定义扩充数据入库
	 * 
	 * @see com.valvalio.service.server.http.IHttpServerAdapter#handleInput(com.valvalio.common.data.IDataInput)
	 */
	public IDataInput handleInput(IDataInput input) {
		// Returns the same input object untouched.
		return input;
	}

	/**
	 * 处理调用结果，转换为UPIP约定输出格式
	 * 
	 * @see com.valvalio.service.server.http.IHttpServerAdapter#handleOutput(com.valvalio.common.data.IDataInput, com.valvalio.common.data.IDataOutput)
	 */
	public IDataOutput handleOutput(IDataInput input, IDataOutput output) throws Exception {
		if (output == null) {
			Utility.error("获取输出DataOutput为null");
		}

		if (log.isDebugEnabled()) {
			log.debug(">>>DataOutput:" + output.toString());
		}
		IData data = null;

		// Ensures there is a record to write into: an empty dataset gets a new map, and a null
		// first element is replaced. A missing dataset is replaced by a new one-record list marked
		// as result type 2. Only an existing non-null first record counts as data.
		IDataset dataset = output.getData();
		boolean hasData = false;

		if (dataset != null) {
			if (dataset.size() == 0) {
				data = new DataMap();
				dataset.add(data);
			} else {
				data = dataset.first();
				if (data == null) {
					data = new DataMap();
					dataset.remove(0);
					dataset.add(data);
				} else {
					hasData = true;
				}
			}
		} else {
			output.getHead().put("X_RESULTTYPE", "2"); // 非集合型接口
			output.getHead().put("X_RESULTSIZE", 0);

			// 封装标准输出
			dataset = new DatasetList();
			data = new DataMap();
			dataset.add(data);
			output.setData(dataset);
		}

		// Any result code other than "0" clears hasData, so a failure reports HAS_DATA 0 and
		// X_RECORDNUM 0 even when a record came back.
		if (!"0".equals(output.getHead().getString("X_RESULTCODE"))) {
			hasData = false;
		}

		if (log.isDebugEnabled()) {
			log.debug(">>>FirstData:" + data.toString());
		}

		output.getHead().put("HAS_DATA", hasData ? "1" : "0");

		// Head values are copied down only when the record lacks them, so a code or info the
		// service put in the record itself is kept.
		if (!data.containsKey("X_RESULTINFO"))
			data.put("X_RESULTINFO", output.getHead().getString("X_RESULTINFO"));

		if (!data.containsKey("X_RESULTCODE"))
			data.put("X_RESULTCODE", output.getHead().getString("X_RESULTCODE"));

		// For result type 1 the paging values go back under the caller's names; the page size is
		// taken from the input head, not the output head.
		if ("1".equals(output.getHead().getString("X_RESULTTYPE"))) {
			data.put("X_PAGE", output.getHead().getString("X_PAGINCURRENT"));
			data.put("X_PAGE_SIZE", input.getHead().getString("X_PAGINSIZE"));
			data.put("X_PAGE_COUNT", output.getHead().getString("X_PAGINCOUNT"));
			data.put("X_SELCOUNT", output.getHead().getString("X_PAGINSELCOUNT"));

			// The record count prefers X_RESULTCOUNT and falls back to X_RESULTSIZE when that is
			// zero or negative. For example, counts of 0 and 25 give 25.
			int num = output.getHead().getInt("X_RESULTCOUNT");
			if (num <= 0) {
				num = output.getHead().getInt("X_RESULTSIZE");
			}
			data.put("X_RECORDNUM", num);
		}
		if (!hasData) {
			data.put("X_RECORDNUM", 0);
		}

		translateData(input, output, data);

		return output;
	}

	/**
	 * 输出数据转换：将IDataOutput数据转换为输出字符串 1、非页面型按需进行数据转换 2、提供json、UPIP两种数据格式
	 * 
	 * @see com.valvalio.service.server.http.IHttpServerAdapter#createOutStr(com.valvalio.common.data.IDataInput, com.valvalio.common.data.IDataOutput)
	 */
	public String createOutStr(IDataInput input, IDataOutput output) {
		String transType = input.getHead().getString("X_TRANS_TYPE", "");
		String jsonSpec = input.getHead().getString("JSON_SPEC", "");
		String budeSpec = input.getHead().getString("BUDE_SPEC", "");

		IDataset ds = output.getData();

		// Result type 2 writes only the first record, adding X_RECORDNUM 1 or 0 from HAS_DATA when
		// it is absent. JSON_SPEC 1 selects JSON; otherwise BUDE_SPEC httpmap selects the bude
		// format, and any other value selects the wade format.
		if ("2".equals(output.getHead().getString("X_RESULTTYPE"))) {
			if (!ds.first().containsKey("X_RECORDNUM")) {
				ds.first().put("X_RECORDNUM", "1".equals(output.getHead().getString("HAS_DATA")) ? "1" : "0");
			}
			if ("1".equals(jsonSpec)) {
				return DataCompatibility.toString(ds.first());
			} else {
				return "httpmap".equals(budeSpec) ? DataCompatibility.toBudeString(ds.first()) : DataCompatibility.toWadeString(ds.first());
			}
		} else {
			// WS and HTTP callers get the whole dataset. Other callers get it folded into one map
			// by toData, with X_RECORDNUM set to the row count (3 rows give "3"), or "0" when
			// HAS_DATA is not 1.
			if ("WS".equals(transType) || "HTTP".equals(transType)) {
				return "httpmap".equals(budeSpec) ? DataCompatibility.toBudeString(ds) : DataCompatibility.toWadeString(ds);
			} else {
				IData ds_data = ds.toData();
				ds_data.put("X_RECORDNUM", "1".equals(output.getHead().getString("HAS_DATA")) ? String.valueOf(ds.size()) : "0");

				return "1".equals(jsonSpec) ? DataCompatibility.toString(ds_data) : DataCompatibility.toWadeString(ds_data);
			}
		}
	}

	/**
	 * Rewrites the record's result fields for the caller's in-mode code, mapping code and info
	 * through TD_S_ERRITFCODE keyed by subsystem name, in-mode code and original result code.
	 */
	private void translateData(IDataInput input, IDataOutput output, IData data) throws Exception {
		String inModeCode = input.getHead().getString("IN_MODE_CODE");
		String X_ResultCode = data.getString("X_RESULTCODE");
		String X_ResultInfo = data.getString("X_RESULTINFO");

		// X_RSPTYPE starts as 0 for success and 2 otherwise; a three-part code below can override
		// it.
		if (IN_MODE_CODE_IBOSS1.equals(inModeCode) || IN_MODE_CODE_IBOSS2.equals(inModeCode))
			data.put("X_RSPTYPE", "0".equals(X_ResultCode) ? "0" : "2");

		if (X_ResultCode != null) {
			BizVisit visit = new BizVisit();
			// The input head fields become the BizVisit context used by the static-table lookups.
			for (Map.Entry<String, Object> entry : input.getHead().entrySet()) {
				visit.set(entry.getKey(), (String) entry.getValue());
			}
			if (log.isDebugEnabled()) {
				log.debug(">>translateData-Visit:" + visit.toString());
			}

			// Info is translated before the code because its lookup is keyed by the original code;
			// swapping the two lines would look up info by the already mapped code.
			X_ResultInfo = getTranslateInfo(visit, inModeCode, X_ResultCode, X_ResultInfo);
			X_ResultCode = getTranslateCode(visit, inModeCode, X_ResultCode);

			data.put("X_RESULTCODE", X_ResultCode);

			if (IN_MODE_CODE_IBOSS1.equals(inModeCode) || IN_MODE_CODE_IBOSS2.equals(inModeCode))
				data.put("X_RSPDESC", X_ResultInfo);
			else
				data.put("X_RESULTINFO", X_ResultInfo);
		}

		if (IN_MODE_CODE_IBOSS1.equals(inModeCode) || IN_MODE_CODE_IBOSS2.equals(inModeCode)) {

			// A code of the form a:b or a:b:c is split: a goes to X_RSPCODE, b to X_RESULTCODE and
			// c, when present, to X_RSPTYPE. For example, 1:0:0 gives RSPCODE 1, RESULTCODE 0 and
			// RSPTYPE 0.
			if (X_ResultCode != null && X_ResultCode.indexOf(":") != -1) {
				String[] codes = X_ResultCode.split(":");
				data.put("X_RSPCODE", codes[0]);
				data.put("X_RESULTCODE", codes[1]);
				if (codes.length > 2)
					data.put("X_RSPTYPE", codes[2]);
			} else
				data.put("X_RSPCODE", X_ResultCode);
		}
	}

	/**
	 * Returns ITF_RSCODE from the lookup when one is found, otherwise the original code. A null or
	 * empty code or in-mode code skips the lookup; the subsystem name comes from the global config
	 * key name, defaulting to none.
	 */
	private String getTranslateCode(BizVisit visit, String inModeCode, String appCode) throws Exception {
		if (appCode == null || "".equals(appCode)) {
			return appCode;
		}

		if (inModeCode != null && !"".equals(inModeCode)) {
			String trancode = StaticUtil.getStaticValue(visit, "TD_S_ERRITFCODE", new String[] { "SUBSYS_CODE", "IN_MODE_CODE", "APP_RSCODE" },
					"ITF_RSCODE", new String[] { GlobalCfg.getProperty("name", "none"), inModeCode, appCode });
			if (trancode != null) {
				return trancode;
			}
		}

		return appCode;
	}

	/**
	 * Same lookup as getTranslateCode but reads APP_RSINFO. A null or empty info is returned as it
	 * is, without a lookup, even if a mapping exists.
	 */
	private String getTranslateInfo(BizVisit visit, String inModeCode, String appCode, String appInfo) throws Exception {
		if (appInfo == null || "".equals(appInfo)) {
			return appInfo;
		}

		if (inModeCode != null && !"".equals(inModeCode)) {
			String traninfo = StaticUtil.getStaticValue(visit, "TD_S_ERRITFCODE", new String[] { "SUBSYS_CODE", "IN_MODE_CODE", "APP_RSCODE" },
					"APP_RSINFO", new String[] { GlobalCfg.getProperty("name", "none"), inModeCode, appCode });
			if (traninfo != null) {
				return traninfo;
			}
		}

		return appInfo;
	}
}
