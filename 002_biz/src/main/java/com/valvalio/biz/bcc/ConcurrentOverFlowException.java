/*
 * Checked exception thrown by ConcurrentKeeper.protect when a window's call count passes the
 * configured hard threshold.
 */
package com.valvalio.biz.bcc;

/**
 * 并发超阀值自我保护异常
 */
public final class ConcurrentOverFlowException extends Exception {
	private static final long serialVersionUID = 3612825433999533960L;

	/**
     * 构造方法
     */
    public ConcurrentOverFlowException() {
        super();
    }

    /**
     * 构造方法
     * 
     * @param msg
     * 
     */
    public ConcurrentOverFlowException(String msg) {
        super(msg);
    }
}
