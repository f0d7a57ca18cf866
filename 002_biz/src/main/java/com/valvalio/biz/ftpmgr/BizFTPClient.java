/*
 * Loads every FTP account row from WD_F_FTPACCT once, during class initialization, into a static
 * map with one FtpUtil per FTP_SITE. getClient reads that map and destroy closes its entries. The
 * static block runs before the singleton is built, so the map is already filled when getInstance
 * returns. The database connection is taken from the "base" connection manager and closed once
 * loading ends.
 */
package com.valvalio.biz.ftpmgr;

import com.valvalio.common.util.ClazzUtil;
import com.valvalio.common.util.FtpUtil;
import com.valvalio.database.config.DatabaseCfg;
import com.valvalio.database.dbconn.ConnectionManagerFactory;
import com.valvalio.database.dbconn.IDBPasswordCreator;
import com.valvalio.database.dbconn.impl.DefaultDBPasswordCreator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class BizFTPClient {
    private static final transient Logger log = Logger.getLogger(BizFTPClient.class);

    /**
     * 保存FTP类
     */
    private static Map<String, FtpUtil> ftps = new HashMap<String, FtpUtil>();

    /**
     * 查询FTP连接账号配置语句
     */
    private final static String sql = new StringBuffer(
            "select FTP_SITE, ACCT_USR, ACCT_PWD, ACCT_TYPE, FTP_URL, TRANS_MODE, ROOT_PATH").append(
            " from WD_F_FTPACCT ").toString();

    // 静态初始化时，预先加载所有的FTP连接到内存中
    static {
        // ftps and sql are declared above this block, so both are set before it runs. A row whose
        // FTP_SITE repeats an earlier one replaces that entry in the map. Any exception, such as a
        // non-numeric port, is printed and ends the loop; the rows already read stay in the map.
        Connection conn = null;
        try {
            conn = ConnectionManagerFactory.getConnectionManager().getConnection("base");

            PreparedStatement statement = conn.prepareStatement(sql);
            ResultSet rs = statement.executeQuery();

            String name = null; // FTP_SITE
            String server = null; // FTP_URL
            int port = 21; // FTP_URL
            String usr = null; // ACCT_USR
            String pwd = null; // ACCT_PWD
            String path = "/"; // ROOT_PATH
            int mode = 1; // TRANS_MODE
            String url = null;

            while (rs.next()) {
                // FTP连接池中的key值
                name = rs.getString("FTP_SITE");
                url = rs.getString("FTP_URL");
                usr = rs.getString("ACCT_USR"); // 用户名
                pwd = rs.getString("ACCT_PWD"); // 密码
                path = rs.getString("ROOT_PATH"); // 服务器的默认当前目录
                mode = rs.getInt("TRANS_MODE"); // 传输方式（binary/ascii）

                // FTP_URL配置：ip或ip+":"+端口
                int index = url.indexOf(":");
                // FTP_URL is either "host" or "host:port". "host" gives port 21, and "host:2121"
                // gives server "host" and port 2121. The split is made at the first colon.
                if (index == -1) {
                    server = url;
                    port = 21;
                } else {
                    server = url.substring(0, index);
                    port = Integer.parseInt(url.substring(index + 1));
                }

                if (log.isDebugEnabled()) {
                    log.debug("初始化FTP连接," + server + ":" + port);
                }
                // 将配置的ftp连接存入map中
                FtpUtil util = new FtpUtil(server, port, usr, pwd, path);
                // A TRANS_MODE of 1 maps to file type 2, and every other value maps to 0.
                util.setFileType(mode == 1 ? 2 : 0);

                ftps.put(name, util);
            }
            rs.close();
            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Declared after the static block, so the map is already loaded when this constructor runs.
     */
    private static BizFTPClient client = new BizFTPClient();

    /**
     * The declaration has no initializer, so the value assigned while client is constructed is not
     * reset afterwards during class initialization.
     */
    private static IDBPasswordCreator pwdcreator; // 密码生成器, set by the constructor of client above

    private BizFTPClient() {
        if (pwdcreator == null) {
            pwdcreator = (IDBPasswordCreator) ClazzUtil.load(DatabaseCfg.getPwdCreator(),
                    new DefaultDBPasswordCreator());
        }
    }

    public static BizFTPClient getInstance() {
        return client;
    }

    /**
     * Returns null for a site name that was not loaded from the table.
     */
    public FtpUtil getClient(String name) {
        return ftps.get(name);
    }

    /**
     * 关闭所有的FTP连接
     */
    public void destroy() {
        // Closes the server of each entry; the entries stay in the map afterwards.
        Iterator<String> names = ftps.keySet().iterator();
        while (names.hasNext()) {
            ftps.get(names.next()).closeServer();
        }
    }
}
