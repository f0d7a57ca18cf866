// Stand-in for the framework class com.valvalio.web.util.BaseUtil (the framework itself is not available).
package com.valvalio.web.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.web.view.safe.IPrivChecker;
import com.valvalio.web.view.safe.PrivChecker;

/** Helpers of the web tier. */
public final class BaseUtil {

    /** Result code of a failed Ajax or handler call. */
    public static final String ERROR_CODE = "-1";

    private static final Pattern CALLBACK = Pattern.compile("^[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*$");

    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:\\s[^<>]*)?)(/?)>");

    private static final Pattern ATTRIBUTE = Pattern
            .compile("([a-zA-Z][a-zA-Z0-9-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

    private static final Set<String> SAFE_TAGS = new HashSet<String>(Arrays.asList("a", "b", "i", "u", "s", "em",
            "strong", "p", "br", "div", "span", "font", "ul", "ol", "li", "table", "thead", "tbody", "tr", "td", "th",
            "img", "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "hr", "sub", "sup", "strike", "center",
            "small", "big", "caption", "dl", "dt", "dd", "code"));

    private static final Set<String> SAFE_ATTRIBUTES = new HashSet<String>(Arrays.asList("href", "src", "title", "alt",
            "width", "height", "align", "valign", "color", "size", "face", "border", "cellpadding", "cellspacing",
            "colspan", "rowspan", "class", "style", "target"));

    private static final ConcurrentHashMap<Class<?>, IPrivChecker> CHECKERS = new ConcurrentHashMap<Class<?>, IPrivChecker>();

    private BaseUtil() {
    }

    /**
     * The client's address: the remote address of the connection, or, when setting
     * {@code web.clientip.header} names a header set by a trusted proxy (e.g. X-Forwarded-For), the
     * first address in that header.
     */
    public static String getClientIP(HttpServletRequest request) {
        String header = GlobalCfg.getProperty("web.clientip.header", "");
        if (header.length() > 0) {
            String value = request.getHeader(header);
            if (value != null && value.trim().length() > 0 && !"unknown".equalsIgnoreCase(value.trim())) {
                int comma = value.indexOf(',');
                return (comma >= 0 ? value.substring(0, comma) : value).trim();
            }
        }
        return request.getRemoteAddr();
    }

    /**
     * Undoes the input escaping of {@code WebSecurityFilter} for harmless HTML: tags and attributes
     * of a fixed safe list are restored (links and images only with http(s)/ftp/mailto or relative
     * addresses, styles without script), everything else stays escaped text.
     */
    public static String restoreSafeHtml(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        String html = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
        StringBuilder out = new StringBuilder(html.length() + 16);
        Matcher m = TAG.matcher(html);
        int last = 0;
        while (m.find()) {
            out.append(escapeText(html.substring(last, m.start())));
            String name = m.group(2).toLowerCase();
            if (SAFE_TAGS.contains(name)) {
                out.append('<').append(m.group(1)).append(name);
                if (m.group(1).length() == 0) {
                    out.append(safeAttributes(m.group(3)));
                }
                out.append(m.group(4)).append('>');
            } else {
                out.append(escapeText(m.group()));
            }
            last = m.end();
        }
        out.append(escapeText(html.substring(last)));
        return out.toString();
    }

    private static String safeAttributes(String text) {
        if (text == null || text.trim().length() == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String name = m.group(1).toLowerCase();
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            if (!SAFE_ATTRIBUTES.contains(name)) {
                continue;
            }
            if (("href".equals(name) || "src".equals(name)) && !isSafeUrl(value)) {
                continue;
            }
            if ("style".equals(name)) {
                String lower = value.toLowerCase();
                if (lower.contains("expression") || lower.contains("javascript") || lower.contains("url(")
                        || lower.contains("behavior") || lower.contains("\\")) {
                    continue;
                }
            }
            out.append(' ').append(name).append("=\"").append(escapeText(value).replace("\"", "&quot;")).append('"');
        }
        return out.toString();
    }

    private static boolean isSafeUrl(String url) {
        String lower = url.trim().toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("ftp://")
                || lower.startsWith("mailto:")) {
            return true;
        }
        int colon = lower.indexOf(':');
        if (colon < 0) {
            return true;
        }
        int slash = lower.indexOf('/');
        int query = lower.indexOf('?');
        int hash = lower.indexOf('#');
        int end = lower.length();
        for (int at : new int[] { slash, query, hash }) {
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        return colon > end;
    }

    private static String escapeText(String text) {
        return text.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Whether the request asks for an Ajax (JSON) answer: parameter {@code ajax} is "true" or "1",
     * or the header {@code X-Requested-With} is "XMLHttpRequest".
     */
    public static boolean isAjaxRequest(HttpServletRequest request) {
        String ajax = request.getParameter("ajax");
        if ("true".equalsIgnoreCase(ajax) || "1".equals(ajax)) {
            return true;
        }
        return "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"));
    }

    /**
     * Runs the {@link PrivChecker} named on the class (or inherited); true when the class names
     * none. The checker instance is made once per checker class.
     */
    public static boolean checkPriv(Class<?> clazz, String name, Map<String, String[]> parameters) {
        PrivChecker annotation = clazz.getAnnotation(PrivChecker.class);
        if (annotation == null) {
            return true;
        }
        Class<? extends IPrivChecker> checkerClass = annotation.checker();
        IPrivChecker checker = CHECKERS.get(checkerClass);
        if (checker == null) {
            try {
                checker = checkerClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create privilege checker " + checkerClass.getName(), e);
            }
            IPrivChecker previous = CHECKERS.putIfAbsent(checkerClass, checker);
            if (previous != null) {
                checker = previous;
            }
        }
        return checker.check(name, parameters);
    }

    /**
     * The JSON answer of an Ajax call:
     * {@code {"context":{"X_RESULTCODE":code,"X_RESULTINFO":info},"data":<dataJson>}}; data is
     * left out when {@code dataJson} is null.
     */
    public static String toResultJson(String code, String info, String dataJson) {
        StringBuilder json = new StringBuilder();
        json.append("{\"context\":{\"X_RESULTCODE\":").append(quote(code)).append(",\"X_RESULTINFO\":")
                .append(quote(info)).append('}');
        if (dataJson != null) {
            json.append(",\"data\":").append(dataJson);
        }
        return json.append('}').toString();
    }

    /** A JSON string literal ({@code null} for null). */
    public static String quote(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"':
                out.append("\\\"");
                break;
            case '\\':
                out.append("\\\\");
                break;
            case '\n':
                out.append("\\n");
                break;
            case '\r':
                out.append("\\r");
                break;
            case '\t':
                out.append("\\t");
                break;
            case '<':
                out.append("\\u003c");
                break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
        }
        return out.append('"').toString();
    }

    /** The request's {@code callback} parameter when it is a plain JavaScript name path, else null. */
    public static String getCallback(HttpServletRequest request) {
        String callback = request.getParameter("callback");
        return callback != null && CALLBACK.matcher(callback).matches() ? callback : null;
    }

    /**
     * Writes a JSON answer in the global charset; with a valid {@code callback} parameter it is
     * wrapped as {@code callback(json)} and sent as JavaScript.
     */
    public static void writeJson(HttpServletRequest request, HttpServletResponse response, String json)
            throws IOException {
        String callback = getCallback(request);
        String content = callback != null ? callback + "(" + json + ")" : json;
        writeText(response, callback != null ? "text/javascript" : "application/json", content);
    }

    /** Writes text of the given content type in the global charset. */
    public static void writeText(HttpServletResponse response, String contentType, String content) throws IOException {
        String charset = GlobalCfg.getCharset();
        byte[] bytes = content.getBytes(charset);
        response.setContentType(contentType + ";charset=" + charset);
        response.setContentLength(bytes.length);
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
    }
}
