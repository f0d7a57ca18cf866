// Stand-in for the framework class com.valvalio.database.dbconn.impl.DefaultDBPasswordCreator (the framework itself is not available).
package com.valvalio.database.dbconn.impl;

import com.valvalio.database.dbconn.IDBPasswordCreator;
import com.valvalio.database.util.TripleDES;

/** Returns the configured password, decrypting a "{3DES}" prefixed one. */
public class DefaultDBPasswordCreator implements IDBPasswordCreator {

    private static final String PREFIX = "{3DES}";

    public DefaultDBPasswordCreator() {
    }

    public String getDBPassword(String userName, String serviceName, String passwd) {
        return plain(passwd);
    }

    public String getFtpPassword(String userName, String ftpSite, String passwd) {
        return plain(passwd);
    }

    private static String plain(String passwd) {
        if (passwd != null && passwd.startsWith(PREFIX)) {
            return TripleDES.decrypt(passwd.substring(PREFIX.length()));
        }
        return passwd;
    }
}
