package com.valvalio.biz.exception;

/**
 * getValue is the message template and toString is the error code, as BizException reads them.
 */
public interface IBusiException {

	/**
	 * 返回异常信息
	 * 
	 * @return
	 */
	public String getValue();

	/**
	 * 返回异常编码
	 * 
	 * @return String
	 */
	public String toString();
}
