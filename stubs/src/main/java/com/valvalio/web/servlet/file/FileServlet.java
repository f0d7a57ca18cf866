// Stand-in for the framework class com.valvalio.web.servlet.file.FileServlet (the framework itself is not available).
package com.valvalio.web.servlet.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.file.FileMan;
import com.valvalio.common.util.IFileAction;
import com.valvalio.common.util.impl.DefaultFileAction;
import com.valvalio.common.util.parser.ImpExpUtil;
import com.valvalio.web.view.VisitManager;

/**
 * Serves stored files: {@code <path>?action=download&fileId=<id>[&realName=<name>][&needSuffix=true]}
 * (the link {@code ImpExpUtil.getDownloadPath} makes). The file store is the import/export
 * manager's file action ({@link #action}); it gets the caller's visit and the request's MENU_ID/m
 * for the call. {@link #download} writes the file; it returns null when it has answered otherwise
 * (e.g. 403). The servlet's init parameters are passed to it as {@code config}.
 */
public class FileServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(FileServlet.class);

    /** The file store. */
    protected IFileAction action;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException {
        String what = request.getParameter("action");
        String fileId = request.getParameter("fileId");
        if ((what != null && !"download".equals(what)) || fileId == null || fileId.trim().length() == 0) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        boolean bound = VisitManager.getVisit() == null && VisitManager.getVisit(request) != null;
        IFileAction fileAction = getFileAction();
        try {
            fileAction.setVisit(VisitManager.getVisit());
            if (fileAction instanceof DefaultFileAction) {
                Map<String, Object> context = new HashMap<String, Object>();
                context.put("MENU_ID", request.getParameter("MENU_ID"));
                context.put("m", request.getParameter("m"));
                ((DefaultFileAction) fileAction).setContext(context);
            }
            download(getConfig(), request, response, fileId.trim(), request.getParameter("realName"),
                    "true".equals(request.getParameter("needSuffix")));
        } catch (Exception e) {
            log.error("download of " + fileId + " failed", e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            fileAction.setVisit(null);
            if (fileAction instanceof DefaultFileAction) {
                ((DefaultFileAction) fileAction).setContext(null);
            }
            if (bound) {
                VisitManager.clear();
            }
        }
    }

    private synchronized IFileAction getFileAction() {
        if (action == null) {
            action = ImpExpUtil.getImpExpManager().getFileAction();
        }
        return action;
    }

    private IData getConfig() {
        IData config = new DataMap();
        Enumeration<String> names = getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            config.put(name, getInitParameter(name));
        }
        return config;
    }

    /**
     * Sends the file as an attachment named {@code fileName} (else its stored name); 404 when the
     * store does not have it. Returns "ok", or null when the answer is not the file.
     */
    protected String download(IData config, HttpServletRequest request, HttpServletResponse response,
            String fileIndex, String fileName, boolean isNeedSuffix) throws Exception {
        File file = action.download(fileIndex, isNeedSuffix);
        if (file == null || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        String name = fileName;
        if (name == null || name.trim().length() == 0) {
            IData info = action.query(fileIndex);
            name = info == null ? null : info.getString("fileName");
            if (name == null || name.trim().length() == 0) {
                name = file.getName();
            }
        }
        OutputStream out = FileMan.getOutputStreamByImpExp(request, response,
                URLEncoder.encode(name, GlobalCfg.getCharset()));
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            in.close();
        }
        return "ok";
    }
}
