// Stand-in for the framework class com.valvalio.web.servlet.WebSecurityFilter (the framework itself is not available).
package com.valvalio.web.servlet;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Input escaping against script injection: the request passed on shows every parameter value with
 * {@code < > " '} replaced by {@code &lt; &gt; &quot; &#39;} ({@code BaseUtil.restoreSafeHtml}
 * turns harmless HTML back). Request bodies read as streams are not changed.
 */
public class WebSecurityFilter implements Filter {

    public void init(FilterConfig config) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        if (request instanceof HttpServletRequest) {
            chain.doFilter(new EscapingRequest((HttpServletRequest) request), response);
        } else {
            chain.doFilter(request, response);
        }
    }

    /** The escaped form of a parameter value. */
    public static String escape(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            String rep;
            switch (c) {
            case '<':
                rep = "&lt;";
                break;
            case '>':
                rep = "&gt;";
                break;
            case '"':
                rep = "&quot;";
                break;
            case '\'':
                rep = "&#39;";
                break;
            default:
                rep = null;
            }
            if (rep != null && out == null) {
                out = new StringBuilder(value.length() + 16).append(value, 0, i);
            }
            if (out != null) {
                if (rep != null) {
                    out.append(rep);
                } else {
                    out.append(c);
                }
            }
        }
        return out == null ? value : out.toString();
    }

    private static final class EscapingRequest extends HttpServletRequestWrapper {

        private Map<String, String[]> escaped;

        EscapingRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getParameter(String name) {
            return escape(super.getParameter(name));
        }

        @Override
        public String[] getParameterValues(String name) {
            return escapeAll(super.getParameterValues(name));
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            if (escaped == null) {
                Map<String, String[]> map = new LinkedHashMap<String, String[]>();
                for (Map.Entry<String, String[]> entry : super.getParameterMap().entrySet()) {
                    map.put(entry.getKey(), escapeAll(entry.getValue()));
                }
                escaped = Collections.unmodifiableMap(map);
            }
            return escaped;
        }

        private static String[] escapeAll(String[] values) {
            if (values == null) {
                return null;
            }
            String[] out = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                out[i] = escape(values[i]);
            }
            return out;
        }
    }
}
