// Stand-in for the framework class com.valvalio.common.file.FileUtil (the framework itself is not available).
package com.valvalio.common.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.valvalio.common.data.IData;
import com.valvalio.common.util.FtpUtil;

/**
 * File operations on one FTP site. The config is an FTP account row: {@code FTP_SERVER} and
 * {@code FTP_PORT} (or {@code FTP_URL} as "host[:port]"), {@code ACCT_USR}, {@code ACCT_PWD},
 * {@code ROOT_PATH} (the start directory) and {@code TRANS_MODE} ("1" or absent: binary, other:
 * ascii). The connection opens at the first operation; with auto-release on (the default) it is
 * closed after each upload, retrieve or delete, so the next operation starts again at the root.
 */
public class FileUtil {

    private final String server;
    private final int port;
    private final String user;
    private final String password;
    private final String rootPath;
    private final int fileType;
    private boolean autoRelease = true;
    private FtpUtil ftp;

    public FileUtil(IData config) {
        if (config == null) {
            throw new IllegalArgumentException("no FTP site configuration");
        }
        String host = config.getString("FTP_SERVER");
        String portText = config.getString("FTP_PORT");
        if (host == null || host.trim().length() == 0) {
            String url = config.getString("FTP_URL", "");
            int index = url.indexOf(':');
            host = index == -1 ? url : url.substring(0, index);
            if (index != -1) {
                portText = url.substring(index + 1);
            }
        }
        if (host == null || host.trim().length() == 0) {
            throw new IllegalArgumentException("FTP site configuration without a server: " + config);
        }
        this.server = host.trim();
        this.port = portText == null || portText.trim().length() == 0 ? 21 : Integer.parseInt(portText.trim());
        this.user = config.getString("ACCT_USR");
        this.password = config.getString("ACCT_PWD");
        this.rootPath = config.getString("ROOT_PATH");
        String mode = config.getString("TRANS_MODE");
        this.fileType = mode == null || mode.trim().length() == 0 || "1".equals(mode.trim()) ? 2 : 0;
    }

    public void setAutoRelease(boolean autoRelease) {
        this.autoRelease = autoRelease;
    }

    private FtpUtil connection() throws IOException {
        if (ftp == null) {
            ftp = new FtpUtil(server, port, user, password, rootPath);
            ftp.setFileType(fileType);
        }
        return ftp;
    }

    private void afterTransfer() {
        if (autoRelease) {
            releaseResourse();
        }
    }

    /** Enters the directory; false when it does not exist. */
    public boolean changeDirectory(String path) throws Exception {
        return connection().changeDirectory(path);
    }

    /** Creates the missing directories of the path, staying in the current directory. */
    public boolean makeDirectory(String path) throws Exception {
        return connection().makeDirectories(path);
    }

    /** Stores the stream under the remote name in the current directory; the stream is left open. */
    public boolean uploadFile(InputStream in, String remoteName) throws Exception {
        try {
            connection().upload(in, remoteName);
            return true;
        } finally {
            afterTransfer();
        }
    }

    /** Writes the remote file to the stream and closes the stream. */
    public boolean retrieveFile(OutputStream out, String remoteName) throws Exception {
        try {
            connection().retrieve(out, remoteName);
            return true;
        } finally {
            out.close();
            afterTransfer();
        }
    }

    /** Removes the remote file in the current directory; false when the server refuses. */
    public boolean deleteFile(String remoteName) throws Exception {
        try {
            return connection().delete(remoteName);
        } finally {
            afterTransfer();
        }
    }

    /** Closes the connection; the next operation opens a new one. */
    public void releaseResourse() {
        if (ftp != null) {
            ftp.closeServer();
            ftp = null;
        }
    }
}
