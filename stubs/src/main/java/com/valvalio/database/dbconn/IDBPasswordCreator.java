// Stand-in for the framework class com.valvalio.database.dbconn.IDBPasswordCreator (the framework itself is not available).
package com.valvalio.database.dbconn;

/** Turns a configured password into the one to log in with. */
public interface IDBPasswordCreator {

    String getDBPassword(String userName, String serviceName, String passwd);

    String getFtpPassword(String userName, String ftpSite, String passwd);
}
