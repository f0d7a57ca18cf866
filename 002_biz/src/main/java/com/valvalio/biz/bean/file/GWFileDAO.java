/*
 * Serves the same queries as FileDAO against the gateway FTP table, which uses SITE_ID, BASE_PATH
 * and other column names. Aliases rename those columns, so results carry ROOT_PATH, FTP_SITE and
 * the other keys that FileDAO's queries use, and callers need not know which table answered. The
 * file table is shared with FileDAO.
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
public class GWFileDAO extends BizDAO {

	public static final String FTP_FILE_TABLE = "WD_F_FTPFILE";
	public static final String FTP_ACCT_TABLE = "WD_GATEWAY_FTP";

	/**
	 * Unlike FileDAO's primary-key lookup, this is a plain query. Each gateway column is renamed
	 * to the key listed below.
	 */
	public IData queryFTPConfigByName(String ftpSite) throws Exception {
		StringBuilder sql = new StringBuilder();
		// 返回FTP配置格式：ROOT_PATH、FTP_URL、ACCT_PWD、ACCT_USR
		//ACCT_TYPE、FTP_SITE、PORT、STATE
		sql.append("SELECT a.BASE_PATH as ROOT_PATH,");
		sql.append(" a.IP as FTP_URL,");
		sql.append(" a.PASSWORD as ACCT_PWD,");
		sql.append(" a.PORT as PORT,");
		sql.append(" a.SITE_ID as FTP_SITE,");
		sql.append(" a.STATE as STATE,");
		sql.append(" a.USERNAME as ACCT_USR,");
		sql.append(" a.USE_SFTP as ACCT_TYPE");
		sql.append(" from ").append(GWFileDAO.FTP_ACCT_TABLE).append(" a");
		sql.append(" WHERE a.SITE_ID = ?");
		IDataset ds = queryList(sql.toString(), new String[] { ftpSite });
		// Returns the first row, or null when the site has no entry.
		return ds == null || ds.isEmpty() ? null : ds.getData(0);
	}

	/**
	 * Joins files to gateway sites on SITE_ID and renames BASE_PATH to ROOT_PATH. A blank input
	 * returns an empty DatasetList, and "A,B" produces "in (?,?)".
	 */
	public IDataset queryFileByIds(String fileIds) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("select a.BASE_PATH as ROOT_PATH, b.FILE_ID, b.FILE_NAME, b.FTP_SITE, b.FILE_PATH, b.FILE_TYPE, b.FILE_KIND, b.FILE_SIZE, b.PRIV_ID, b.CREA_STAFF, to_char(b.CREA_TIME, 'yyyy-MM-dd HH:mi:ss') as CREA_TIME from ")
				.append(GWFileDAO.FTP_ACCT_TABLE).append(" a, ").append(GWFileDAO.FTP_FILE_TABLE).append(" b")
				.append(" where b.FTP_SITE = a.SITE_ID and b.FILE_ID in (");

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
		// The same split supplies both the placeholders and their values, so their counts agree.
		return queryList(sql.toString(), fileIds.split(","));
	}

	/**
	 * Returns the first match or null. A non-blank site adds two conditions, bound in the order
	 * fileId, ftpSite, ftpSite.
	 */
	public IData queryFileById(String fileId, String ftpSite) throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append("select a.BASE_PATH as ROOT_PATH, b.FILE_ID, b.FILE_NAME, b.FTP_SITE, b.FILE_PATH, b.FILE_TYPE, b.FILE_KIND, b.FILE_SIZE, b.PRIV_ID, b.CREA_STAFF, to_char(b.CREA_TIME, 'yyyy-MM-dd HH:mi:ss') as CREA_TIME from ")
				.append(GWFileDAO.FTP_ACCT_TABLE).append(" a, ").append(GWFileDAO.FTP_FILE_TABLE).append(" b");
		sql.append(" where b.FTP_SITE = a.SITE_ID");
		sql.append(" and b.FILE_ID = ?");
		IDataset ds = null;

		if (StringUtils.isBlank(ftpSite)) {
			ds = queryList(sql.toString(), new String[] { fileId });
			if (ds != null && ds.size() > 0) {
				return ds.first();
			}
		} else {
			sql.append(" and a.SITE_ID = ?");
			sql.append(" and b.FTP_SITE = ?");
			ds = queryList(sql.toString(), new String[] { fileId, ftpSite, ftpSite });
			if (ds != null && ds.size() > 0) {
				return ds.first();
			}
		}

		return null;
	}

}
