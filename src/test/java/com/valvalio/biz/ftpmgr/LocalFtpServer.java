package com.valvalio.biz.ftpmgr;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.valvalio.biz.ServiceCalls;

/**
 * An FTP server (Apache FtpServer) for the tests, on a free loopback port with user biz/biz in a
 * temporary home directory, started once per JVM and stopped (its files removed) when the JVM ends. The FTP sites of the seed data (LOCAL in
 * WD_F_FTPACCT, GW_LOCAL in WD_GATEWAY_FTP and the gateway settings) are pointed at it.
 */
public final class LocalFtpServer {

    /**
     * Non-null only once the server has started; start() is synchronized, so it is set only once.
     */
    private static File home;

    private LocalFtpServer() {
    }

    /** Starts the server once; returns its home directory. */
    public static synchronized File start() throws Exception {
        if (home != null) {
            return home;
        }
        // Keeps the server's per-command logging out of the test output.
        org.apache.log4j.Logger.getLogger("org.apache.ftpserver").setLevel(org.apache.log4j.Level.ERROR);
        File dir = Files.createTempDirectory("biz-ftp").toFile();
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port; the real port can be read only after start.
        listener.setPort(0);
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("biz");
        user.setPassword("biz");
        user.setHomeDirectory(dir.getAbsolutePath());
        // WritePermission lets the client store, make directories and delete.
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        final FtpServer server = serverFactory.createServer();
        server.start();
        final File root = dir;
        // The directory is removed with the JVM; reverse order deletes children before their
        // parents, since a non-empty directory cannot be deleted.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop();
                try {
                    Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (Exception e) {
                    // a temporary directory left behind
                }
            }
        });
        // The listener's bound port, known only now that the server runs.
        int port = serverFactory.getListener("default").getPort();

        // Both site tables and the gateway properties are rewritten with this port on every JVM
        // start.
        ServiceCalls.update("update WD_F_FTPACCT set FTP_URL = ?, ACCT_USR = 'biz', ACCT_PWD = 'biz' where FTP_SITE = 'LOCAL'",
                "127.0.0.1:" + port);
        ServiceCalls.update("update WD_GATEWAY_FTP set IP = '127.0.0.1', PORT = ? where SITE_ID = 'GW_LOCAL'", port);
        System.setProperty("ftp.gateway.GW_LOCAL.host", "127.0.0.1");
        System.setProperty("ftp.gateway.GW_LOCAL.port", String.valueOf(port));
        System.setProperty("ftp.gateway.GW_LOCAL.user", "biz");
        System.setProperty("ftp.gateway.GW_LOCAL.password", "biz");
        // Set last, so a failure above leaves home null and the next call tries again.
        home = dir;
        return home;
    }
}
