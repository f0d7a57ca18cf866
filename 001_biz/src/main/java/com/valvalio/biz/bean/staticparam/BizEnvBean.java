/*
 * Empty bean type extending BaseBean; it adds no members of its own.
 */
package com.valvalio.biz.bean.staticparam;

import com.valvalio.service.bean.BaseBean;

public class BizEnvBean extends BaseBean {
}
