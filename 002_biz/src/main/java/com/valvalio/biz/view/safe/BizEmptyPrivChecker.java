/*
 * Page privilege checker that accepts every page and parameter combination without any lookup.
 */
package com.valvalio.biz.view.safe;

import com.valvalio.web.view.safe.IPrivChecker;

import java.util.Map;

public class BizEmptyPrivChecker implements IPrivChecker {

    @Override
    public boolean check(String pageName, Map<String, String[]> parameterMap) {
        return true;
    }
}
