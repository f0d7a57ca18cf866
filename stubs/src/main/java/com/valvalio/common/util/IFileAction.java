// Stand-in for the framework class com.valvalio.common.util.IFileAction (the framework itself is not available).
package com.valvalio.common.util;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IVisit;

/**
 * A file store: files are saved under a new file id in a path of a site, with a record of their
 * name, size and creator. The visit is the caller's (per thread).
 */
public interface IFileAction {

    void setVisit(IVisit visit);

    IVisit getVisit();

    /** A new file id. */
    String createFileId() throws Exception;

    /** Saves the stream under a new id; returns the id. */
    String upload(InputStream input, String ftpSite, String filePath, String fileName) throws Exception;

    /** As above; with isNeedSuffix the stored name is the id plus the file name's extension. */
    String upload(InputStream input, String ftpSite, String filePath, String fileName, boolean isNeedSuffix)
            throws Exception;

    /** Saves the stream under the given id. */
    String upload(InputStream input, String fileId, String ftpSite, String filePath, String fileName,
            boolean isNeedSuffix) throws Exception;

    /** The record of a file (its columns plus fileId, fileName, filePath, ftpSite, creaStaff); empty when unknown. */
    IData query(String fileId) throws Exception;

    /** The records of comma-separated ids, keyed by id. */
    IData querys(String fileIds) throws Exception;

    /** The file's content as a local file; null when unknown. */
    File download(String fileId) throws Exception;

    File download(String fileId, boolean isNeedSuffix) throws Exception;

    boolean delete(String fileId) throws Exception;

    /** Deletes comma-separated ids. */
    List deletes(String fileIds) throws Exception;

    List deletes(String fileIds, boolean isNeedSuffix) throws Exception;
}
