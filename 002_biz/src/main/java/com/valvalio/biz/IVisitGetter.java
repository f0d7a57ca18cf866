/*
 * Contract for sources that supply the current IVisit, possibly throwing.
 */
package com.valvalio.biz;

import com.valvalio.common.data.IVisit;

/**
 * Visit获取
 */
public interface IVisitGetter {
	public IVisit getVisit() throws Exception ;
}
