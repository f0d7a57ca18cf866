// Stand-in for the framework class com.valvalio.common.util.FtpUtil (the framework itself is not available).
package com.valvalio.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import com.valvalio.common.config.GlobalCfg;

/**
 * One logged-in FTP connection (commons-net), opened by the constructor and placed in the root
 * path. Settings: {@code ftp.timeout} (milliseconds, default 30000), {@code ftp.passive} (default
 * true), {@code ftp.encoding} (control encoding, default the global charset).
 */
public class FtpUtil {

    private final FTPClient ftp = new FTPClient();

    public FtpUtil(String server, int port, String user, String pwd, String rootPath) throws IOException {
        int timeout = Integer.parseInt(GlobalCfg.getProperty("ftp.timeout", "30000"));
        ftp.setControlEncoding(GlobalCfg.getProperty("ftp.encoding", GlobalCfg.getCharset()));
        ftp.setConnectTimeout(timeout);
        ftp.setDefaultTimeout(timeout);
        ftp.setDataTimeout(timeout);
        ftp.connect(server, port > 0 ? port : FTP.DEFAULT_PORT);
        try {
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
                throw new IOException("FTP server " + server + ":" + port + " refused the connection: "
                        + ftp.getReplyString().trim());
            }
            if (!ftp.login(user == null || user.length() == 0 ? "anonymous" : user, pwd == null ? "" : pwd)) {
                throw new IOException("FTP login of " + user + " at " + server + ":" + port + " failed: "
                        + ftp.getReplyString().trim());
            }
            if ("true".equals(GlobalCfg.getProperty("ftp.passive", "true"))) {
                ftp.enterLocalPassiveMode();
            }
            setFileType(FTP.BINARY_FILE_TYPE);
            if (rootPath != null && rootPath.trim().length() > 0 && !ftp.changeWorkingDirectory(rootPath.trim())) {
                throw new IOException("FTP root path " + rootPath + " not found: " + ftp.getReplyString().trim());
            }
        } catch (IOException e) {
            closeServer();
            throw e;
        }
    }

    /** 2 binary, 0 ascii (the commons-net FTP constants). */
    public void setFileType(int fileType) throws IOException {
        if (!ftp.setFileType(fileType)) {
            throw new IOException("FTP file type " + fileType + " refused: " + ftp.getReplyString().trim());
        }
    }

    /** Enters a directory (relative to the current one, or absolute); false when it does not exist. */
    public boolean changeDirectory(String path) throws IOException {
        if (path == null || path.trim().length() == 0) {
            return true;
        }
        return ftp.changeWorkingDirectory(path.trim());
    }

    public boolean makeDirectory(String dir) throws IOException {
        return ftp.makeDirectory(dir);
    }

    public String printWorkingDirectory() throws IOException {
        return ftp.printWorkingDirectory();
    }

    /**
     * Creates each missing directory of the path and returns to the directory it started in; true
     * when the whole path exists afterwards.
     */
    public boolean makeDirectories(String path) throws IOException {
        if (path == null || path.trim().length() == 0) {
            return true;
        }
        String start = ftp.printWorkingDirectory();
        try {
            String p = path.trim().replace('\\', '/');
            if (p.startsWith("/") && !ftp.changeWorkingDirectory("/")) {
                return false;
            }
            for (String part : p.split("/")) {
                if (part.length() == 0 || ".".equals(part)) {
                    continue;
                }
                if (!ftp.changeWorkingDirectory(part)) {
                    if (!ftp.makeDirectory(part) || !ftp.changeWorkingDirectory(part)) {
                        return false;
                    }
                }
            }
            return true;
        } finally {
            if (start != null) {
                ftp.changeWorkingDirectory(start);
            }
        }
    }

    /** Stores the stream as the remote file; the stream is left open. */
    public void upload(InputStream in, String remoteName) throws IOException {
        if (!ftp.storeFile(remoteName, in)) {
            throw new IOException("FTP upload of " + remoteName + " failed: " + ftp.getReplyString().trim());
        }
    }

    /** Writes the remote file to the stream; the stream is left open. */
    public void retrieve(OutputStream out, String remoteName) throws IOException {
        if (!ftp.retrieveFile(remoteName, out)) {
            throw new IOException("FTP download of " + remoteName + " failed: " + ftp.getReplyString().trim());
        }
    }

    /** Removes the remote file; false when the server refuses (e.g. no such file). */
    public boolean delete(String remoteName) throws IOException {
        return ftp.deleteFile(remoteName);
    }

    /** Logs out and closes the connection; never throws. */
    public void closeServer() {
        try {
            if (ftp.isConnected()) {
                ftp.logout();
            }
        } catch (IOException e) {
            // closing anyway
        }
        try {
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        } catch (IOException e) {
            // already gone
        }
    }
}
