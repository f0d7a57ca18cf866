/*
 * Queries the FTP account and file tables. Account lookup goes by FTP_SITE key, and file lookups
 * join each file row to its account by FTP_SITE to add the site's ROOT_PATH and format CREA_TIME
 * as text.
 */
package com.valvalio.biz.bean.file;

import com.valvalio.biz.bean.BizDAO;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DatasetList;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * <p>Title: 组织及文件系统交互接口类</p>
 */
public class FileDAO extends BizDAO {

	public static final String FTP_FILE_TABLE = "WD_F_FTPFILE";
	public static final String FTP_ACCT_TABLE = "WD_F_FTPACCT";

	public IData queryFTPConfigByName(String ftpSite) throws Exception {
		return queryByPK(FTP_ACCT_TABLE, new String[] { "FTP_SITE" }, new String[] { ftpSite });
	}

	/**
	 * Takes comma-separated IDs and emits one placeholder per split element, so "A,B,C" gives "in
	 * (?,?,?)" bound to A, B, C. A blank input returns an empty DatasetList without querying.
	 * Elements are not trimmed, so "A, B" binds " B".
	 */
	public IDataset queryFileByIds(String fileIds) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("select a.ROOT_PATH, b.FILE_ID, b.FILE_NAME, b.FTP_SITE, b.FILE_PATH, b.FILE_TYPE, b.FILE_KIND, b.FILE_SIZE, b.PRIV_ID, b.CREA_STAFF, to_char(b.CREA_TIME, 'yyyy-MM-dd HH:mi:ss') as CREA_TIME from ")
				.append(FileDAO.FTP_ACCT_TABLE).append(" a, ").append(FileDAO.FTP_FILE_TABLE).append(" b")
				.append(" where b.FTP_SITE = a.FTP_SITE and b.FILE_ID in (");

		if (StringUtils.isBlank(fileIds)) {
			return new DatasetList();
		} else {
			String[] ids = fileIds.split(",");
			for (int i = 0; i < ids.length; i++) {
				sql.append("?");
				if (i + 1 != ids.length)
					sql.append(",");
			}
		}
		sql.append(")");
		// Placeholder count and bound values come from the same split, so they always match in
		// number.
		return queryList(sql.toString(), fileIds.split(","));
	}

	/**
	 * Returns the first matching row or null. With a site given, two placeholders are added and
	 * bound in the order fileId, ftpSite, ftpSite, matching the appends.
	 */
	public IData queryFileById(String fileId, String ftpSite) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("select a.ROOT_PATH, b.FILE_ID, b.FILE_NAME, b.FTP_SITE, b.FILE_PATH, b.FILE_TYPE, b.FILE_KIND, b.FILE_SIZE, b.PRIV_ID, b.CREA_STAFF, to_char(b.CREA_TIME, 'yyyy-MM-dd HH:mi:ss') as CREA_TIME from ")
				.append(FileDAO.FTP_ACCT_TABLE).append(" a, ").append(FileDAO.FTP_FILE_TABLE).append(" b");
		sql.append(" where b.FTP_SITE = a.FTP_SITE");
		sql.append(" and b.FILE_ID = ?");
		IDataset ds = null;

		if (StringUtils.isBlank(ftpSite)) {
			ds = queryList(sql.toString(), new String[] { fileId });
			if (ds != null && ds.size() > 0) {
				return ds.first();
			}
		} else {
			sql.append(" and a.FTP_SITE = ?");
			sql.append(" and b.FTP_SITE = ?");
			ds = queryList(sql.toString(), new String[] { fileId, ftpSite, ftpSite });
			if (ds != null && ds.size() > 0) {
				return ds.first();
			}
		}

		return null;
	}

}
