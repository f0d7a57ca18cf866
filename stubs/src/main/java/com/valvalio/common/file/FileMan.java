// Stand-in for the framework class com.valvalio.common.file.FileMan (the framework itself is not available).
package com.valvalio.common.file;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.valvalio.common.config.GlobalCfg;

/** Opens HTTP responses for file downloads. */
public final class FileMan {

    private FileMan() {
    }

    /**
     * Prepares the response as a file download and returns its body stream. The name must already
     * be URL-encoded in the global charset; it is sent both as {@code filename} and as the RFC 5987
     * {@code filename*}.
     */
    public static OutputStream getOutputStreamByImpExp(HttpServletRequest request, HttpServletResponse response,
            String encodedName) throws IOException {
        String name = encodedName == null || encodedName.length() == 0 ? "file" : encodedName.replace("+", "%20");
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"; filename*="
                + GlobalCfg.getCharset() + "''" + name);
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        return response.getOutputStream();
    }
}
