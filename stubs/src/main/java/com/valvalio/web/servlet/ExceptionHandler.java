// Stand-in for the framework class com.valvalio.web.servlet.ExceptionHandler (the framework itself is not available).
package com.valvalio.web.servlet;

import com.valvalio.web.BaseHttpHandler;
import com.valvalio.web.util.BaseUtil;
import com.wade.web.lang.Lang;

/**
 * The handler that the session filter sends refused handler calls to
 * ({@code handler?clazz=..ExceptionHandler&method=Exception&message=@<code>}): answers the JSON
 * error {@code {"context":{"X_RESULTCODE":"-1","X_RESULTINFO":<text of code>}}}.
 */
public class ExceptionHandler extends BaseHttpHandler {

    public void Exception() throws java.lang.Exception {
        String message = getContext().getParameter("message", "");
        String code = message.startsWith("@") ? message.substring(1) : message;
        String info = code.length() == 0 ? Lang.get("undefined-10000") : Lang.get(code, Lang.get("undefined-10000"));
        BaseUtil.writeJson(getRequest(), getResponse(), BaseUtil.toResultJson(BaseUtil.ERROR_CODE, info, null));
    }
}
