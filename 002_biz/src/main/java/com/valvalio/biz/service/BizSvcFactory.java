/*
 * Holds only a log4j logger and has no methods.
 */
package com.valvalio.biz.service;

import org.apache.log4j.Logger;

public class BizSvcFactory {

	private static final transient Logger log = Logger.getLogger(BizSvcFactory.class);

}
