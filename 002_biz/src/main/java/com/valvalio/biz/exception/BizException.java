/*
 * Every public entry point builds a message and ends in uerrorDef, which always throws a
 * BizException. None of them returns normally. The error code comes from IBizErr.toString, and the
 * text from getValue. That text has placeholders filled from a map ("%key") or from varargs ("%s"
 * in order), or it is replaced by the joined arguments. Before throwing, the text has quotes,
 * brackets, parentheses, commas and colons turned into spaces.
 */
package com.valvalio.biz.exception;

import com.valvalio.common.BaseException;
import org.apache.commons.lang3.StringUtils;

import java.util.Iterator;
import java.util.Map;

public final class BizException extends BaseException {

	private static final long serialVersionUID = -287073197113435429L;

	private BizException(String excepCode) {
		super(excepCode);
	}

	private BizException(String exceCode, String msg) {
		super(exceCode, null, msg);
	}

	private BizException(String excepCode, Exception e) {
		super(excepCode, e);
	}

	/**
	 * 业务异常抛出
	 * 
	 * @param busiException要抛出的异常
	 * @throws BaseException
	 */
	public static void bizerr(IBizErr busiException) throws BaseException {

		BizException.uerror(busiException.toString(), busiException.getValue());
	}

	/**
	 * (替换值中参数)业务异常抛出
	 * 
	 * @param busiException
	 *            要抛出的异常
	 * @param object
	 *            替换值中参数的值
	 * @throws BaseException
	 */
	public static void bizerr(IBizErr busiException, Map<String, Object> object)
			throws BaseException {

		// For example, "Order %id failed" with {id=7} becomes "Order 7 failed".
		String errInfo = BizException.replaceMessage(busiException.getValue(),
				object);
		BizException.uerror(busiException.toString(), errInfo);
	}

	/**
	 * (替换值中参数)业务异常抛出
	 * 
	 * @param busiException
	 *            要抛出的异常
	 * @param errInfo
	 *            替换值中参数的值
	 */
	public static void bizerr(IBizErr busiException, Object... errInfo)
			throws BaseException {

		BizException.bizerr(true, busiException, errInfo);
	}

	/**
	 * With flag true, each argument fills the next "%s" in turn, so "%s then %s" with ("a","b")
	 * becomes "a then b". With flag false, the joined arguments replace the text entirely. Extra
	 * arguments beyond the placeholders have no effect.
	 */
	public static void bizerr(boolean flag, IBizErr busiException,
			Object... errInfo) throws BaseException {

		String errorInfo = busiException.getValue();
		if (null != errInfo && errInfo.length > 0) {
			if (flag) {
				for (Object temp : errInfo) {
					errorInfo = BizException.replaceMessage(errorInfo,
							String.valueOf(temp));
				}
			} else {
				String temp = BizException.sumMessage(errInfo);
				// An empty joined result keeps the original message.
				if (StringUtils.isNotEmpty(temp)) {
					errorInfo = temp;
				}
			}

		}
		BizException.uerror(busiException.toString(), errorInfo);
	}

	/**
	 * 业务异常抛出
	 * 
	 * @param errCode
	 *            错误码 若为空时代表程序出错
	 * @param errInfo
	 * @throws BaseException
	 */
	public static void bizerror(String errCode, String errInfo)
			throws BaseException {

		// 如果为空则错误
		if ("".equals(errCode) || null == errCode) {
			// A null or empty code is replaced by "-1" so the exception always carries a code.
			errCode = "-1";
		}
		BizException.uerror(errCode, errInfo);
	}

	static String replaceMessage(String message, Map<String, Object> replace) {
		Iterator<String> it = replace.keySet().iterator();
		String key = "";
		String value = "";
		while (it.hasNext()) {
			key = it.next();
			Object obj = replace.get(key);
			value = (obj == null ? "" : obj.toString());
			// Every occurrence of "%key" is replaced, and a null value becomes an empty string.
			// Keys that prefix other keys can clash, depending on the map's iteration order.
			message = StringUtils.replace(message, "%" + key, value);
		}
		return message;
	}

	private static String replaceMessage(String message, String replace) {
		// Only the first "%s" is filled, which is why the caller loops once per argument.
		return StringUtils.replaceOnce(message, "%s", replace);
	}

	/**
	 * Joins the arguments with commas, with no trailing comma; for example, (1,2) gives "1,2".
	 * uerrorDef later turns that into "1 2".
	 */
	private static String sumMessage(Object[] msgArr) {
		if (null != msgArr && msgArr.length > 0) {
			StringBuilder msgBuffer = new StringBuilder();
			int length = msgArr.length;
			for (int i = 0; i < length; i++) {
				if (i == (length - 1)) {
					msgBuffer.append(msgArr[i]);
				} else {
					msgBuffer.append(msgArr[i]).append(",");
				}
			}
			return msgBuffer.toString();
		}
		return null;
	}

	/**
	 * 错误捕捉
	 * 
	 * @param errCode
	 * @param errInfo
	 * @throws BaseException
	 */
	private static void uerror(String errCode, String errInfo)
			throws BaseException {

		uerrorDef(errCode, errInfo);
	}

	private static void uerrorDef(String errCode, String errInfo)
			throws BaseException {

		if (null != errInfo && errInfo.length() > 0) {
			// Quotes, brackets, commas, colons and parentheses are each replaced by a space. Null
			// or empty text is passed through unchanged.
			errInfo = errInfo.replaceAll("\"", " ");
			errInfo = errInfo.replaceAll("\\[", " ");
			errInfo = errInfo.replaceAll("]", " ");
			errInfo = errInfo.replaceAll(",", " ");
			errInfo = errInfo.replaceAll(":", " ");
			errInfo = errInfo.replaceAll("\\(", " ");
			errInfo = errInfo.replaceAll("\\)", " ");
		}

		throw new BizException(errCode, errInfo);
	}
}
