/*
 * A page base that turns the watermark off and lets the browser cache responses, changing only
 * these two BizPage switches.
 */
package com.valvalio.biz.view;

/**
 * <p>
 * Description :缺省Page基类(前台可缓存)
 * </p>
 */
public class BizCachedPage extends BizPage {

    @Override
    public boolean enableWaterMark() {
        return false;
    }

    @Override
    public boolean enableBrowserCache() {
        return true;
    }
}
