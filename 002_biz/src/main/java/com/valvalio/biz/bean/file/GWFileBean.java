/*
 * Repeats FileBean's behaviour but overrides every method to use GWFileDAO, whose site
 * configuration comes from the gateway FTP table. File records still go to WD_F_FTPFILE, because
 * GWFileDAO uses the same file table name. IDs keep the same date plus 8-character sequence format
 * drawn from SEQ_FILE_ID.
 */
package com.valvalio.biz.bean.file;

import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * <p>Title: 组织及文件系统交互公共接口类（FTP配置取自网关FTP配置表）</p>
 */
public class GWFileBean extends FileBean {

	@Override
	public IData queryFTPConfigByName(IData inParam) throws Exception {
		GWFileDAO dao = createDAO(GWFileDAO.class, "common");
		return dao.queryFTPConfigByName(inParam.getString("ftpSite"));
	}

	@Override
	public String createFileId() throws Exception {
		GWFileDAO dao = createDAO(GWFileDAO.class, "common");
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

	@Override
	public String createFile(IData data) throws Exception {
		String fileId = data.getString("FILE_ID");
		if (StringUtils.isBlank(fileId)) {
			fileId = createFileId();
			data.put("FILE_ID", fileId);
		}
		GWFileDAO dao = createDAO(GWFileDAO.class, "common");
		data.put("CREA_STAFF", getVisit().getStaffId());
		data.put("CREA_TIME", TimeUtil.getSysTime());
		String filePath = data.getString("FILE_PATH");
		if (filePath == null || filePath.length() <= 0) {
			data.put("FILE_PATH", "temp");
		}
		dao.insert(GWFileDAO.FTP_FILE_TABLE, data);
		return fileId;
	}

	@Override
	public IDataset queryFileByIds(String fileIds) throws Exception {
		GWFileDAO dao = createDAO(GWFileDAO.class, "common");
		return dao.queryFileByIds(fileIds);
	}

	@Override
	public IData queryFileById(String fileId, String ftpSite) throws Exception {
		GWFileDAO dao = createDAO(GWFileDAO.class, "common");
		return dao.queryFileById(fileId, ftpSite);
	}

	@Override
	public void deleteFileById(String fileId) throws Exception {
		GWFileDAO dao = createDAO(GWFileDAO.class, "common");
		// Removes the record by FILE_ID only.
		dao.delete(GWFileDAO.FTP_FILE_TABLE, new String[] { "FILE_ID" }, new String[] { fileId });
	}

}
