// Stand-in for the framework class com.wade.gateway.ftp.client.FTPClient (the framework itself is not available).
package com.wade.gateway.ftp.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.util.FtpUtil;

/**
 * Client of the FTP gateway: files are named by site and a path relative to the site's base
 * directory. This stand-in talks FTP to the site itself. A site is configured by the settings
 * {@code ftp.gateway.<site>.host|port|user|password|path}; a key missing for the site falls back to
 * {@code ftp.gateway.host|port|user|password|path}, then to 127.0.0.1, 21, anonymous, "" and the
 * login directory.
 */
public final class FTPClient {

    private static final Logger log = Logger.getLogger(FTPClient.class);

    private FTPClient() {
    }

    private static String setting(String site, String key, String defaultValue) {
        String value = GlobalCfg.getProperty("ftp.gateway." + site + "." + key);
        return value != null ? value : GlobalCfg.getProperty("ftp.gateway." + key, defaultValue);
    }

    private static FtpUtil open(String site) throws IOException {
        return new FtpUtil(setting(site, "host", "127.0.0.1"), Integer.parseInt(setting(site, "port", "21")),
                setting(site, "user", "anonymous"), setting(site, "password", ""), setting(site, "path", ""));
    }

    private static String dirOf(String remotePath) {
        int index = remotePath.lastIndexOf('/');
        return index <= 0 ? null : remotePath.substring(0, index);
    }

    /** Stores the bytes as site/remotePath, creating its directories; false on failure (logged). */
    public static boolean uploadFile(String ftpSite, String remotePath, byte[] data) {
        FtpUtil ftp = null;
        try {
            ftp = open(ftpSite);
            String dir = dirOf(remotePath);
            if (dir != null && !ftp.makeDirectories(dir)) {
                log.error("FTP gateway: cannot create " + dir + " on site " + ftpSite);
                return false;
            }
            ftp.upload(new ByteArrayInputStream(data == null ? new byte[0] : data), remotePath);
            return true;
        } catch (Exception e) {
            log.error("FTP gateway: upload of " + remotePath + " to site " + ftpSite + " failed", e);
            return false;
        } finally {
            if (ftp != null) {
                ftp.closeServer();
            }
        }
    }

    /** Removes site/remotePath; false when it is missing or the site fails (logged). */
    public static boolean deleteFile(String ftpSite, String remotePath) {
        FtpUtil ftp = null;
        try {
            ftp = open(ftpSite);
            return ftp.delete(remotePath);
        } catch (Exception e) {
            log.error("FTP gateway: delete of " + remotePath + " on site " + ftpSite + " failed", e);
            return false;
        } finally {
            if (ftp != null) {
                ftp.closeServer();
            }
        }
    }

    /** Writes site/remotePath to the local file; throws when it cannot (the local file is then removed). */
    public static boolean downloadFile(String ftpSite, String remotePath, String localFilePath) throws IOException {
        FtpUtil ftp = open(ftpSite);
        File file = new File(localFilePath);
        boolean done = false;
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                ftp.retrieve(out, remotePath);
            } finally {
                out.close();
            }
            done = true;
            return true;
        } finally {
            ftp.closeServer();
            if (!done) {
                file.delete();
            }
        }
    }
}
