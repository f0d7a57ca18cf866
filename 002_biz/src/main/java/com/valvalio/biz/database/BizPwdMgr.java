/*
 * Supplies database and FTP passwords by calling getPassword(String, String, int) through
 * reflection on a password manager class loaded by name. The class and method are looked up on
 * first use and kept in static fields shared by both methods. The two methods differ only in the
 * first argument and the type flag they pass: 0 for database and 1 for FTP. Any exception is
 * logged and yields null.
 */
package com.valvalio.biz.database;

import com.valvalio.database.dbconn.IDBPasswordCreator;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class BizPwdMgr implements IDBPasswordCreator {
    private static final Logger log = Logger.getLogger(BizPwdMgr.class);

    private static Class passwdmgrClass;
    private static Method getPasswordMethod;

    public String getDBPassword(String userName, String serviceName,
            String passwd) {
        String enpwd = null;
        try {
            long s = System.currentTimeMillis();
            // The lookups are skipped once the static fields are set, so the reflection cost is
            // paid on the first call.
            if (passwdmgrClass == null)
                passwdmgrClass = Class
                        .forName("com.linkage.pwdmgr.PasswordMgr");
            if (getPasswordMethod == null)
                getPasswordMethod = passwdmgrClass.getMethod("getPassword",
                        new Class[] { String.class, String.class, int.class });
            Object obj = getPasswordMethod
                    .invoke(passwdmgrClass, new Object[] { serviceName,
                            userName, new Integer(0) });
            if (obj != null) enpwd = (String) obj;

            // Only the user name, service name and elapsed milliseconds are logged, never the
            // returned value.
            log.info("创建数据库统一密码: userName=" + userName + ", serviceName="
                    + serviceName + ", 耗时" + (System.currentTimeMillis() - s));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return enpwd;

    }

    public String getFtpPassword(String userName, String ftpSite, String passwd) {
        String enpwd = null;
        try {
            long s = System.currentTimeMillis();
            if (passwdmgrClass == null)
                passwdmgrClass = Class
                        .forName("com.linkage.pwdmgr.PasswordMgr");
            if (getPasswordMethod == null)
                getPasswordMethod = passwdmgrClass.getMethod("getPassword",
                        new Class[] { String.class, String.class, int.class });
            Object obj = getPasswordMethod
                    .invoke(passwdmgrClass, new Object[] { ftpSite, userName,
                            new Integer(1) });
            // A null result from the call leaves the returned password null.
            if (obj != null) enpwd = (String) obj;

            log.info("创建FTP统一密码: userName=" + userName + ", ftpSite=" + ftpSite
                    + ", 耗时" + (System.currentTimeMillis() - s));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return enpwd;

    }
}
