package com.valvalio.biz.view;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

import com.valvalio.biz.util.Encryptor;
import com.valvalio.common.util.MD5Util;

/**
 * The web application (src/main/webapp with its web.xml) in an embedded Jetty on a free loopback
 * port, the classes taken from the test's class path, and browsers that talk to it over HTTP.
 */
public final class WebApp {

    private final Server server;

    /**
     * The base URL, ending in a slash, to which relative request paths are appended.
     */
    private final String root;

    private WebApp(Server server, String root) {
        this.server = server;
        this.root = root;
    }

    /** Starts the application; files in {@code moreWebRoots} (e.g. test pages) are served as if they were in src/main/webapp. */
    public static WebApp start(String... moreWebRoots) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Port 0 lets Jetty take a free port; the real one is read from the connector after start.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext();
        if (moreWebRoots.length == 0) {
            context.setResourceBase("src/main/webapp");
        } else {
            // The main web root comes first in the collection, so a path present in both is served
            // from it, and the extra roots only add files.
            String[] roots = new String[moreWebRoots.length + 1];
            roots[0] = "src/main/webapp";
            System.arraycopy(moreWebRoots, 0, roots, 1, moreWebRoots.length);
            context.setBaseResource(new ResourceCollection(roots));
        }
        // These paths are relative to the working directory, so the tests must run from the
        // project root.
        context.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        context.setContextPath("/");
        // Parent-first loading makes the web application use the test's classes, and so the same
        // static caches that tests refresh through CacheFactory.
        context.setParentLoaderPriority(true);
        // A failure while starting the context makes server.start throw instead of leaving the
        // application unavailable.
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        return new WebApp(server, "http://127.0.0.1:" + connector.getLocalPort() + "/");
    }

    public void stop() throws Exception {
        server.stop();
    }

    public Browser browser() {
        return new Browser();
    }

    /** The PASSWORD the login page's script (biz/scripts/login.js) sends for a typed password. */
    static String digest(String plain) throws Exception {
        // Applies Encryptor.fnEncrypt, then MD5Util.hexdigest_3, then MD5Util.hexdigest to the
        // typed password.
        return MD5Util.hexdigest(MD5Util.hexdigest_3(Encryptor.fnEncrypt(plain, "ENCRYPTION_KEY_PLACEHOLDER")));
    }

    /** A browser session: keeps the session cookie, follows no redirects. */
    public final class Browser {

        /**
         * The "JSESSIONID=value" part of the last session cookie received, null until the first
         * one; it is sent on every later request.
         */
        private String cookie;

        public Answer get(String path) throws Exception {
            return send(path, null);
        }

        /** POSTs the name/value pairs as a form. */
        public Answer post(String path, String... form) throws Exception {
            StringBuilder body = new StringBuilder();
            // Arguments are name, value pairs, and a trailing name without a value is dropped. For
            // example, "a", "1", "b", "x y" gives a=1&b=x+y.
            for (int i = 0; i + 1 < form.length; i += 2) {
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            // An empty form still yields a non-null body, so the request is sent as a POST.
            return send(path, body.toString());
        }

        /** Logs in through the login page's listener as its script does (Ajax); the answer's context. */
        public JSONObject login(String staffId, String password) throws Exception {
            return post("app?service=page/Login&listener=login", "ajax", "true", "STAFF_ID", staffId, "PASSWORD",
                    digest(password)).context();
        }

        private Answer send(String path, String form) throws Exception {
            // An absolute URL, such as a Location header, is used unchanged.
            URL url = new URL(path.startsWith("http") ? path : root + path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so tests see the 302 and its Location.
            conn.setInstanceFollowRedirects(false);
            if (cookie != null) {
                conn.setRequestProperty("Cookie", cookie);
            }
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            Answer answer = new Answer();
            answer.status = conn.getResponseCode();
            answer.location = conn.getHeaderField("Location");
            answer.traceId = conn.getHeaderField("X-Trace-Id");
            answer.disposition = conn.getHeaderField("Content-Disposition");
            List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
            if (cookies != null) {
                for (String c : cookies) {
                    if (c.startsWith("JSESSIONID=")) {
                        // Keeps only the name and value, cutting the attributes after the first
                        // semicolon; other cookies are ignored.
                        cookie = c.substring(0, c.indexOf(';') < 0 ? c.length() : c.indexOf(';'));
                    }
                }
            }
            // HttpURLConnection throws from getInputStream for an error status, so those bodies
            // come from the error stream, which may be null and then gives an empty body.
            InputStream in = answer.status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0;) {
                    bytes.write(buf, 0, n);
                }
                in.close();
            }
            answer.body = bytes.toString("UTF-8");
            return answer;
        }
    }

    public static final class Answer {

        /**
         * Matches a decimal numeric character reference such as &#65;.
         */
        private static final Pattern ENTITY = Pattern.compile("&#(\\d+);");

        public int status;

        public String location;

        public String traceId;

        public String disposition;

        public String body;

        /** The body with the numeric character references that Tapestry writes decoded. */
        public String text() {
            Matcher m = ENTITY.matcher(body);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                // Example: &#36; becomes "$"; quoteReplacement keeps such a character from being
                // read as a group reference.
                m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
            }
            return m.appendTail(out).toString();
        }

        /** The "context" ({@code X_RESULTCODE}, {@code X_RESULTINFO}) of a JSON answer. */
        public JSONObject context() {
            // Expects the body to be a JSON object holding a "context" object.
            return JSONObject.fromObject(body).getJSONObject("context");
        }
    }
}
