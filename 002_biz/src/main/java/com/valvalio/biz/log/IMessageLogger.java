package com.valvalio.biz.log;

/**
 * 消息记录器(异步消息登录接口)
 */
public interface IMessageLogger {
	/**
	 * 启用记录器，记录 日志。
	 */
	public abstract void log();
}
