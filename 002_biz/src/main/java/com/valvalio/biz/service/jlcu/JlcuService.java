/*
 * Runs the LCU named by X_TRANS_CODE through a newly created Engine and turns whatever it returns
 * into a reply carrying X_RESULTCODE and X_RESULTINFO. A failed call is caught and reported as
 * code "-1" with a shortened message. Success gives code "0" on the first row of a dataset; a
 * plain data map passes through untouched, and any other value is wrapped in a new map that holds
 * its text.
 */
package com.valvalio.biz.service.jlcu;

import com.valvalio.biz.service.BizService;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.jlcu.Engine;
import com.valvalio.jlcu.EngineFactory;

import org.apache.log4j.Logger;

/**
 * 业务功能服务实现类.
 */
public class JlcuService extends BizService
{

	/**
	 * Logger for this class
	 */
	private static final transient Logger log = Logger.getLogger(JlcuService.class);

	private static final long serialVersionUID = 1L;

	/**
	 * 按 X_TRANS_CODE 执行对应的 LCU，并组装返回结果
	 */
	public Object callService(IData data) throws Exception
	{
		if (log.isDebugEnabled())
			log.debug("JlcuService---in : " + data.toString());
		Engine engine = EngineFactory.createEngine();
		String jlcuName = data.getString("X_TRANS_CODE");
		Object result = null;
		try
		{
			// The whole request map is passed as the only argument to the LCU.
			result = engine.executeLCU(jlcuName, new Object[]
			{
				data
			});
		} catch (Exception e)
		{
			log.error(e.getMessage(), e);

			String errmsg = e.getMessage();
			// Keeps only part of a '$'-delimited message: "E01$Bad input" gives "Bad input", while
			// "A$$B" splits to A, "" and B, so the empty middle part falls back to the last part,
			// "B".
			if (errmsg != null && errmsg.indexOf('$') != -1)
			{
				String[] a = errmsg.split("\\$");
				if (a.length > 1 && a[1] != null && !"".equals(a[1]) && !"null".equals(a[1]))
				{
					errmsg = a[1];
				} else
				{
					errmsg = a[a.length - 1];
				}
			}

			if (log.isDebugEnabled())
				log.debug(errmsg, e);
			// Failures return a map rather than throwing, so callers must check X_RESULTCODE.
			IData out = new DataMap();
			out.put("X_RESULTCODE", "-1");
			out.put("X_RESULTINFO", errmsg);
			return out;
		}
		if (log.isDebugEnabled())
			log.debug("JlcuService---out : " + result);
		// Only the first record of a dataset gets the success fields; the other rows are left as
		// they are.
		if (result instanceof IDataset)
		{
			IDataset out = (IDataset) result;
			out.first().put("X_RESULTCODE", "0");
			out.first().put("X_RESULTINFO", "ok");
			return out;
		} else if (result instanceof IData)
		{
			// A map result is returned as it is, so no result code is added to it.
			return result;
		} else
		{
			IData out = new DataMap();
			out.put("X_RESULTCODE", "0");
			out.put("X_RESULTINFO", "jlcu返回结果为" + result);
			return out;
		}

	}

}
