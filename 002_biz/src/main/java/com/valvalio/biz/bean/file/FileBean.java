/*
 * Manages file records and FTP site lookups through a FileDAO created on the "common" data source
 * for every call. createFile fills in an ID from createFileId when none is given, then stamps
 * creator and time, defaults the path and inserts into the file table. Because createFile calls
 * createFileId virtually, a subclass override of createFileId changes the IDs it produces.
 */
package com.valvalio.biz.bean.file;

import com.valvalio.biz.bean.BizBean;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * <p>Title: 组织及文件系统交互公共接口类</p>
 */
public class FileBean extends BizBean {

	public IData queryFTPConfigByName(IData inParam) throws Exception {
		FileDAO dao = createDAO(FileDAO.class, "common");
		return dao.queryFTPConfigByName(inParam.getString("ftpSite"));
	}

	/**
	 * The ID is the date from TimeUtil followed by the sequence forced to 8 characters. For
	 * example, sequence "123" becomes "00000123", and "1234567890" keeps its last 8, "34567890". A
	 * null or empty sequence is returned as is, and an empty date returns the raw sequence
	 * unpadded.
	 */
	public String createFileId() throws Exception {
		FileDAO dao = createDAO(FileDAO.class, "common");
		String seqId = dao.getSequence("SEQ_FILE_ID");
		if (seqId != null && !"".equals(seqId)) {
			String date = TimeUtil.getSysDateYYYYMMDD();
			if (date != null && !"".equals(date)) {
				// 不足8位进行左补0操作，超过8位取后8位
				if (seqId.length() < 8) {
					seqId = StringUtils.leftPad(seqId, 8, '0');
				} else if (seqId.length() > 8) {
					seqId = seqId.substring(seqId.length() - 8, seqId.length());
				}
				seqId = date + seqId;
			}
		}
		return seqId;
	}

	/**
	 * The caller's map is modified: FILE_ID, CREA_STAFF and CREA_TIME are written, and FILE_PATH
	 * is set if empty. The returned ID is the supplied one or the generated one.
	 */
	public String createFile(IData data) throws Exception {
		String fileId = data.getString("FILE_ID");
		if (StringUtils.isBlank(fileId)) {
			fileId = createFileId();
			data.put("FILE_ID", fileId);
		}
		FileDAO dao = createDAO(FileDAO.class, "common");
		data.put("CREA_STAFF", getVisit().getStaffId());
		data.put("CREA_TIME", TimeUtil.getSysTime());
		String filePath = data.getString("FILE_PATH");
		if (filePath == null || filePath.length() <= 0) {
			data.put("FILE_PATH", "temp");
		}
		dao.insert(FileDAO.FTP_FILE_TABLE, data);
		return fileId;
	}

	public IDataset queryFileByIds(String fileIds) throws Exception {
		FileDAO dao = createDAO(FileDAO.class, "common");
		return dao.queryFileByIds(fileIds);
	}

	public IData queryFileById(String fileId, String ftpSite) throws Exception {
		FileDAO dao = createDAO(FileDAO.class, "common");
		return dao.queryFileById(fileId, ftpSite);
	}

	public void deleteFileById(String fileId) throws Exception {
		FileDAO dao = createDAO(FileDAO.class, "common");
		// Deletes by FILE_ID alone, whatever the FTP site.
		dao.delete(FileDAO.FTP_FILE_TABLE, new String[] { "FILE_ID" }, new String[] { fileId });
	}

}
