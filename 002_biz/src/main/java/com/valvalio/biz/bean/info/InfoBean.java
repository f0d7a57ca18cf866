package com.valvalio.biz.bean.info;

import com.valvalio.biz.bean.BizBean;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.util.Utility;
import com.valvalio.mq.client.produce.AsyncTaskMultiCast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Service for notices: TF_F_INFO holds one row per notice, TF_F_INFO_INSTANCE one row per
 * recipient; every method opens its own DAO on the "common" data source.
 */
public class InfoBean extends BizBean{
    /**
     * 根据 inst_id 查询信息
     * 
     * @param inst_id
     * @return
     * @throws Exception
     */
    public IData queryInfo(String inst_id) throws Exception{
	InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
	return dao.queryInfo(inst_id);
    }

    /**
     * 根据信息ID和接受对象（staffId或departId或cityCode或eparch，与接受对象类型有关）查询INFOINSTANCE实例表
     * 
     * @param info_id
     * @param staffId
     * @return
     * @throws Exception
     */
    public IData queryInfoByStaff(String info_id, String staffId) throws Exception{
	InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
	return dao.queryInfoByStaff(info_id, staffId);
    }

    /**
     * 查询信息列表 返回 INFOINSTANCE
     * 
     * @param info_type
     * @param rece_obj_type
     * @param param
     * @param pagination
     * @return
     * @throws Exception
     */
    public IDataset queryInfos(String info_type, String rece_obj_type, IData param,
	    Pagination pagination) throws Exception {

	InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
	// A maxnum of 0 is passed here; the overload below lets the caller choose the limit.
	return dao.queryInfos(info_type, rece_obj_type, param, pagination, 0);
    }
    
    /**
     * 批量查询信息 只查询下发给接收对象(一般是staffId)的信息
     * 
     * @param staffId
     * @return
     * @throws Exception
     */
    public IDataset queryNoReadInfos(String staffId) throws Exception {

	InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
	return dao.queryNoReadInfos(staffId);
    }


    /**
     * 批量查询信息(可指定获取数量)
     * 
     * @param info_type
     * @param rece_obj_type
     * @param param
     * @param pagination
     * @param maxnum
     * @return
     * @throws Exception
     */
    public IDataset queryInfos(String info_type, String rece_obj_type, IData param, Pagination pagination, int maxnum) throws Exception{
	InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
	return dao.queryInfos(info_type, rece_obj_type, param, pagination, maxnum);
    }

    /**
     * 创建信息 返回info_id TF_F_INFO
     * 
     * @param info_type
     * @param param
     * @return
     * @throws Exception
     */
    public String createInfo(String info_type, IData param) throws Exception{
	InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
	String info_id = dao.getSequence("SEQ_INFO_ID");
	// SEND_MONTH is the two-digit month of the current system time, so a notice sent in March gets
	// "03".
	String send_month = Utility.decodeTimestamp("MM", TimeUtil.getSysTime());
	
	IData data = new DataMap();
	data.put("INFO_ID", info_id);
	data.put("INFO_TOPIC", param.getString("INFO_TOPIC", ""));
	data.put("INFO_CONTENT", param.getString("INFO_CONTENT", ""));
	data.put("INFO_TYPE", info_type);// 1:信息 2:消息
	data.put("SEND_MONTH", send_month);
	
	// Without a visit context the author, department, city and eparchy columns are left out of the
	// insert rather than set to null.
	if (this.getVisit() != null) {
	    data.put("INFO_AUTH", getVisit().getStaffId());
	    data.put("DEPART_ID", getVisit().getDepartId());
	    data.put("CITY_CODE", getVisit().getCityCode());
	    data.put("EPARCHY_CODE", getVisit().getStaffEparchyCode());
	}
	
	// Optional fields are copied only when present and non-empty, so an empty string in param
	// never overwrites a column default.
	String info_sign = param.getString("INFO_SIGN");
	if (info_sign != null && !"".equals(info_sign)) { // 信息标识 1:工单单据 2:角色授权通知|角色撤销通知
	    data.put("INFO_SIGN", info_sign);
	}
	String info_child_type = param.getString("INFO_CHILD_TYPE");
	if (info_child_type != null && !"".equals(info_child_type)) { // 信息子类型 当info_sign=1
							// 1:补单 2:工单返档-失败
							// 当info_sign=2 1:角色授权通知
							// 2:角色撤销通知
	    data.put("INFO_CHILD_TYPE", info_child_type);
	}
	String info_status = param.getString("INFO_STATUS");
	if (info_status != null && !"".equals(info_status)) { // 17，18表示工单信息
							      // 0:待读,
							      // 1:废弃
							      // 17:待完工工单
	    data.put("INFO_STATUS", info_status);
	}
	String info_level = param.getString("INFO_LEVEL");
	if (info_level != null && !"".equals(info_level)) { // 优先级 1:普通优先级 2:重要
							    // 3:紧急
	    data.put("INFO_LEVEL", info_level);
	}
	String info_url = param.getString("INFO_URL");
	if (info_url != null && !"".equals(info_url)) {
	    data.put("INFO_URL", info_url);
	}
	String end_time = param.getString("END_TIME");
	if (end_time != null && !"".equals(end_time)) {
	    data.put("END_TIME", end_time);
	}
	// The id comes from SEQ_INFO_ID before the insert so it can be returned and used as INFO_ID
	// for the instance rows.
	dao.insert("TF_F_INFO", data);
	return info_id;
    }

    /**
     * 创建信息下发 TF_F_INFO_INSTANCE
     * 
     * @param rece_obj_type
     * @param info_inst_status
     * @param reces
     * @param info_id
     * @param param
     * @throws Exception
     */
    public void createInfoInst(String rece_obj_type, String info_inst_status, String[] reces, String info_id, IData param) throws Exception{
	InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
	String send_month = Utility.decodeTimestamp("MM", TimeUtil.getSysTime());

	// A null or empty reces array inserts nothing; each receiver gets its own SEQ_INST_ID and one
	// row, so a duplicate receiver gets two rows.
	if (reces != null && reces.length > 0) {
	    for (int i = 0; i < reces.length; i++) {
		String inst_id = dao.getSequence("SEQ_INST_ID");
		IData inst_data = new DataMap();
		inst_data.put("INST_ID", inst_id);
		inst_data.put("INFO_ID", info_id);
		inst_data.put("RECE_OBJ", reces[i]);
		inst_data.put("RECE_OBJ_TYPE", rece_obj_type);
		inst_data.put("INST_STATUS", info_inst_status);
		// SEND_TIME is read again for each row, so rows of one batch may differ slightly, while
		// SEND_MONTH is fixed once per call.
		inst_data.put("SEND_TIME", TimeUtil.getSysTime());
		inst_data.put("SEND_MONTH", send_month);

		dao.insert("TF_F_INFO_INSTANCE", inst_data);
	    }

	}
    }

    /**
     * Creates instances for every active, login-enabled staff member in an area with one INSERT
     * ... SELECT; rece_obj_type and info_inst_status are not used, and the status '0' and type '2'
     * are fixed in the SQL.
     */
    public void createInfoInstByArea(String rece_obj_type, String info_inst_status,
	    String info_id, String areaCode) throws Exception {
	InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
	String send_month = Utility.decodeTimestamp("MM", TimeUtil.getSysTime());
	String send_time = TimeUtil.getSysTime();

	// 为地区内所有在职且可登录的员工生成下发实例
	StringBuffer sql = new StringBuffer();
	// The selected columns must follow the column order of tf_f_info_instance, because the insert
	// names no columns.
	sql.append("insert into tf_f_info_instance ( select ");
	sql.append("seq_inst_id.nextval, ");
	sql.append("?, ");
	sql.append("'0', ");
	sql.append("staff_id, ");
	sql.append("'2', ");
	sql.append("to_date(?, 'yyyy-mm-dd HH24:mi:ss'), ");
	sql.append("?");
	sql.append(" from td_m_staff where ");
	sql.append("DIMISSION_TAG='0' ");
	sql.append("and LOGIN_FLAG='0' ");
	// areaCode is bound twice: as a substring of AREA_FRAME, and as an exact DEPART_ID.
	sql.append("and (CITY_CODE in (select AREA_CODE from td_m_area where AREA_FRAME like '%' || ? || '%') or DEPART_ID=?)");
	sql.append(")");

	dao.executeUpdate(sql.toString(), new Object[] { info_id, send_time, send_month, areaCode, areaCode });
    }

    /**
     * 根据 info_ids 删除INFO信息 并删除INFOINSTANCE
     * 
     * @param info_ids
     * @param delete_data
     * @throws Exception
     */
    public void deleteInfos(String[] info_ids, boolean delete_data) throws Exception{
	if (info_ids != null && info_ids.length > 0) {
	    for (String info_id : info_ids) {
		deleteInfo(info_id, delete_data);
	    }
	}
    }

    /**
     * 根据 info_id 删除INFO信息 并删除INFOINSTANCE
     * 
     * @param info_id
     * @param delete_data
     * @throws Exception
     */
    public void deleteInfo(String info_id, boolean delete_data) throws Exception{
	InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
	// A hard delete removes the instance rows before the info row, so no instance is left pointing
	// at a missing INFO_ID; otherwise the info is only marked with status 1 and its instances
	// remain.
	if (delete_data) {
	    dao.delete("TF_F_INFO_INSTANCE", new String[] { "INFO_ID" }, new String[] { info_id });
	    dao.delete("TF_F_INFO", new String[] { "INFO_ID" }, new String[] { info_id });
	} else {
	    dao.executeUpdate("update TF_F_INFO set INFO_STATUS = '1' where INFO_ID = ?", new Object[] { info_id });
	}
    }

    /**
     * 更改信息查看状态
     * 
     * @param inst_id
     * @param staffId
     * @throws Exception
     */
    public void updateReadStatus(String inst_id, String staffId) throws Exception{
	InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
	// Only inst_id is used in the update; staffId does not limit which row changes.
	dao.executeUpdate("update tf_f_info_instance set INST_STATUS='1' " +
	        "where INST_ID = ? ", new Object[] { inst_id });
    }

    /**
     * 发送comet消息
     * 
     * @param info_id
     * @throws Exception
     */
    public void sendCometMessageByInfoId(String info_id, boolean isProvince)
            throws Exception {
	InfoDAO dao = InfoDAO
	        .createDAO(InfoDAO.class, "common");

	StringBuffer sql = new StringBuffer();
	sql.append("select info.INFO_ID,info.INFO_TOPIC,info.INFO_TYPE from TF_F_INFO info");
	sql.append(" where info.INFO_ID = ?");

	IDataset dataset = dao.queryList(sql.toString(), new Object[] { info_id });

	if (dataset != null && dataset.size() > 0) {
	    IData info = dataset.first();
	    ArrayList<String> staffs = new ArrayList<String>();
	    // A province-wide notice is sent to the _ALL_STAFF marker instead of listing recipients,
	    // which BizCometAsyncTask treats as a broadcast.
	    if (isProvince) {
		staffs.add("_ALL_STAFF");
	    } else {
		sql = new StringBuffer();
		sql.append("select inst.RECE_OBJ from TF_F_INFO_INSTANCE inst");
		sql.append(" where inst.INFO_ID = ?");

		dataset = dao.queryList(sql.toString(), new Object[] { info_id });

		if (dataset != null && dataset.size() > 0) {
		    int size = dataset.size();
		    for (int i = 0; i < size; i++) {
			staffs.add(dataset.getData(i).getString("RECE_OBJ"));
		    }
		}
	    }

	    // Nothing is published when the info row has no instances and isProvince is false.
	    if (staffs.size() > 0) {
		IData message = new DataMap();
		// INFO_TYPE "2" maps to message type "002"; any other value, including null, maps to
		// "001".
		message.put("TYPE", "2".equals(info.getString("INFO_TYPE")) ? "002" : "001");
		message.put("TOPIC", info.getString("INFO_TOPIC")); 
		message.put("INFO_ID", info.getString("INFO_ID"));

		Map<String, Object> param = new HashMap<String, Object>();
		// Recipients are joined into one STAFF_ID string, which the comet task splits on commas.
		param.put("STAFF_ID", Utility.getStrByArray(staffs.toArray()));
		param.put("CONTENT", message);

		AsyncTaskMultiCast.getInstance().sendAsyncTask("1201", param);// 发送到所有的staffId
	    }
	}
    }
}
