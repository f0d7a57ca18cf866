/*
 * Gathers message loggers per thread and fires them together: callers register loggers during some
 * work, then active runs each one and empties that thread's set.
 */
package com.valvalio.biz.log;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步消息记录工厂
 */
public class MessageLoggerFactory {
	private static final Logger log = LoggerFactory.getLogger(MessageLoggerFactory.class);

	/**
	 * A HashSet, so registering an equal logger twice runs it once, and run order does not follow
	 * registration order.
	 */
	private static ThreadLocal<Set<IMessageLogger>> logger = new ThreadLocal<Set<IMessageLogger>>() {

		@Override
		protected Set<IMessageLogger> initialValue() {
			return new HashSet<IMessageLogger>();
		}
		
	};
	
	public static void register(IMessageLogger msglog){
		logger.get().add(msglog);
	}
	
	public static void active(){
		Set<IMessageLogger> logs = logger.get();
		try{
			if(null != logs){
				for(IMessageLogger msglog : logs){
					try{
						msglog.log();
					}catch(Exception e){
						// One logger's failure is logged and the loop moves on to the rest.
						log.error("触发日志失败" + msglog.getClass().getName(), e);
					}
				}
			}
		}finally{
			// Done in finally so a later active call on this thread never runs already fired
			// loggers again.
			logger.set(new HashSet<IMessageLogger>());
		}
	}
}
