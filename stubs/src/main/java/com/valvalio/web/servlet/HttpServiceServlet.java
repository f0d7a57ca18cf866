// Stand-in for the framework class com.valvalio.web.servlet.HttpServiceServlet (the framework itself is not available).
package com.valvalio.web.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import com.valvalio.common.BaseException;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DataOutput;
import com.valvalio.common.util.Utility;
import com.valvalio.service.ServiceConstants;
import com.valvalio.service.server.http.IHttpServerAdapter;
import com.valvalio.service.util.DataCompatibility;
import com.valvalio.web.util.BaseUtil;

/**
 * The HTTP service interface: the request body (text in the request's charset, UTF-8 when it names
 * none; without a body the request parameters as a JSON object) goes through the adapter named by
 * setting {@code service.http.server.adapter}: {@code createDataInput -> handleInput -> invoke ->
 * handleOutput -> createOutStr}. The answer is written in the charset of the input head's
 * X_CHARSET (UTF-8 when absent or unknown). A failure becomes an output with X_RESULTCODE (the
 * business error's code, else -1) and X_RESULTINFO (its message) in head and data, formatted by
 * the adapter's handleOutput and createOutStr like any answer.
 */
public class HttpServiceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(HttpServiceServlet.class);

    private IHttpServerAdapter adapter;

    @Override
    public void init() throws ServletException {
        String name = GlobalCfg.getProperty("service.http.server.adapter",
                "com.valvalio.biz.server.http.HttpServerAdapter").trim();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = HttpServiceServlet.class.getClassLoader();
            }
            adapter = (IHttpServerAdapter) Class.forName(name, true, loader).newInstance();
        } catch (Exception e) {
            throw new ServletException("cannot create the HTTP server adapter " + name, e);
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        String text = readBody(request);
        IDataInput input = null;
        String out;
        try {
            input = adapter.createDataInput(text);
            // the X-Forwarded-For header, for the service tier's flow control
            if (request.getHeader("X-Forwarded-For") != null) {
                input.getHead().put(ServiceConstants.X_FORWARDED_FOR, request.getHeader("X-Forwarded-For"));
            }
            input = adapter.handleInput(input);
            IDataOutput output = adapter.invoke(input);
            output = adapter.handleOutput(input, output);
            out = adapter.createOutStr(input, output);
        } catch (Throwable e) {
            log.error("HTTP service call failed", e);
            out = errorText(input, e);
        }

        String charset = "UTF-8";
        Object wanted = input == null || input.getHead() == null ? null : input.getHead().get("X_CHARSET");
        if (wanted != null) {
            try {
                if (Charset.isSupported(wanted.toString().trim())) {
                    charset = wanted.toString().trim();
                }
            } catch (IllegalArgumentException e) {
                // an illegal charset name: keep UTF-8
            }
        }
        byte[] bytes = (out == null ? "" : out).getBytes(charset);
        response.setContentType("text/plain;charset=" + charset);
        response.setContentLength(bytes.length);
        OutputStream stream = response.getOutputStream();
        stream.write(bytes);
        stream.flush();
    }

    private static String readBody(HttpServletRequest request) throws IOException {
        String charset = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = request.getInputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        String text = new String(body.toByteArray(), charset);
        if (text.trim().length() > 0) {
            return text;
        }
        IData params = new DataMap();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            params.put(name, request.getParameter(name));
        }
        return DataCompatibility.toString(params);
    }

    /** The answer to a failed call, in the adapter's format when it can make one. */
    private String errorText(IDataInput input, Throwable e) {
        String code = BaseUtil.ERROR_CODE;
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof BaseException && ((BaseException) t).getCode() != null
                    && ((BaseException) t).getCode().length() > 0) {
                code = ((BaseException) t).getCode();
                break;
            }
        }
        String info = Utility.parseExceptionMessage(e);
        if (input != null) {
            try {
                IDataOutput output = errorOutput(code, info);
                output = adapter.handleOutput(input, output);
                return adapter.createOutStr(input, output);
            } catch (Throwable again) {
                log.warn("the adapter cannot format the error answer", again);
            }
        }
        IData data = new DataMap();
        data.put("X_RESULTCODE", code);
        data.put("X_RESULTINFO", info);
        data.put("X_RECORDNUM", "0");
        return DataCompatibility.toString(data);
    }

    @SuppressWarnings("unchecked")
    private static IDataOutput errorOutput(String code, String info) {
        DataOutput output = new DataOutput();
        output.getHead().put("X_RESULTCODE", code);
        output.getHead().put("X_RESULTINFO", info);
        IData row = new DataMap();
        row.put("X_RESULTCODE", code);
        row.put("X_RESULTINFO", info);
        output.getData().add(row);
        return output;
    }
}
