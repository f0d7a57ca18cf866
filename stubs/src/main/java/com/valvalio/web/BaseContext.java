// Stand-in for the framework class com.valvalio.web.BaseContext (the framework itself is not available).
package com.valvalio.web;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;

/**
 * The request parameters of a page or handler call. A parameter sent more than once (e.g. a list of
 * checkboxes) is read as its values joined with ",".
 */
public class BaseContext {

    private final HttpServletRequest request;

    public BaseContext(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** The parameter's value, or null when it is absent. */
    public String getParameter(String name) {
        String[] values = request.getParameterValues(name);
        if (values == null || values.length == 0) {
            return null;
        }
        if (values.length == 1) {
            return values[0];
        }
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                joined.append(',');
            }
            joined.append(values[i]);
        }
        return joined.toString();
    }

    /** The parameter's value, or {@code defaultValue} when it is absent or empty. */
    public String getParameter(String name, String defaultValue) {
        String value = getParameter(name);
        return value == null || value.length() == 0 ? defaultValue : value;
    }

    /** All parameters. */
    public IData getData() {
        return getData(null, false);
    }

    /** The parameters named {@code prefix_*}, names kept. */
    public IData getData(String prefix) {
        return getData(prefix, false);
    }

    /**
     * The parameters named {@code prefix_*}; with {@code istrim} the names lose the
     * {@code prefix_} part. A null or empty prefix gives all parameters.
     */
    public IData getData(String prefix, boolean istrim) {
        IData data = new DataMap();
        String start = prefix == null || prefix.length() == 0 ? null : prefix + "_";
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            if (start == null) {
                data.put(name, getParameter(name));
            } else if (name.startsWith(start) && name.length() > start.length()) {
                data.put(istrim ? name.substring(start.length()) : name, getParameter(name));
            }
        }
        return data;
    }

    /**
     * The pagination of the navigation bar {@code name}: page {@code <name>_current} (from 1) of
     * {@code <name>_pagesize} rows (default {@link Pagination#DEFAULT_PAGE_SIZE}); null for a null
     * name.
     */
    public Pagination getPagination(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        int current = toInt(getParameter(name + "_current"), 1);
        int size = toInt(getParameter(name + "_pagesize"), Pagination.DEFAULT_PAGE_SIZE);
        return new Pagination(Math.max(current, 1), size > 0 ? size : Pagination.DEFAULT_PAGE_SIZE);
    }

    private static int toInt(String text, int defaultValue) {
        if (text == null || text.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
