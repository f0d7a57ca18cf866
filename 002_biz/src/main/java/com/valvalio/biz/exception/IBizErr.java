/*
 * Marker type for business errors that BizException.bizerr accepts.
 */
package com.valvalio.biz.exception;

public interface IBizErr extends IBusiException{}
