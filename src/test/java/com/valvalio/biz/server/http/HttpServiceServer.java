package com.valvalio.biz.server.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.valvalio.web.servlet.HttpServiceServlet;

/** The HTTP service servlet at /service in an embedded Jetty on a free loopback port, and posts to it. */
public final class HttpServiceServer {

    /**
     * One server for all tests in the JVM; created and read only under the lock of url().
     */
    private static Server server;

    private HttpServiceServer() {
    }

    /** Starts the server once; the URL of the service interface. */
    public static synchronized String url() throws Exception {
        if (server == null) {
            // Port 0 takes a free port; getURI reports the one bound.
            server = new Server(new InetSocketAddress("127.0.0.1", 0));
            ServletContextHandler context = new ServletContextHandler();
            context.setContextPath("/");
            context.addServlet(HttpServiceServlet.class, "/service");
            server.setHandler(context);
            server.start();
            // the server shares this JVM's settings with the tests' remote calls: let its service tier
            // start (the prepare jobs) before a test switches ServiceFactory to remote mode
            post("X_TRANS_CODE=ITF_SYS_QueryBulletins&RECE_OBJ=TEST0002");
            // Jetty is stopped only when the JVM exits; errors on stop are ignored.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        server.stop();
                    } catch (Exception e) {
                        // exiting anyway
                    }
                }
            });
        }
        return "http://127.0.0.1:" + server.getURI().getPort() + "/service";
    }

    /** Posts a body as a form would and returns the answer text. */
    public static String post(String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url()).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        // The answer's Content-Type must carry charset=; the text after it names the decoding used
        // below.
        String type = conn.getContentType();
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            reply.write(buf, 0, n);
        }
        in.close();
        return new String(reply.toByteArray(), type.substring(type.indexOf("charset=") + 8));
    }
}
