/*
 * Publishes messages. A TF_F_INFO row holds the message itself, TF_F_INFO_INSTANCE rows hold one
 * delivery per recipient, and sendCometMessageByInfoId pushes a notice through MessageFactory.
 * Instances are created against an INFO_ID returned by createInfo. Without isProvince, sending
 * reads its recipients from those instance rows, so they have to exist first. Each method builds
 * its own InfoDAO on the "common" connection, and the bean keeps no state between calls.
 */
package com.valvalio.biz.bean.info;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.bean.BizBean;
import com.valvalio.biz.message.MessageFactory;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.common.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 信息发布
 */
public class InfoBean extends BizBean {

    /**
     * 根据信息ID查询单条消息
     */
    public IData queryInfo(String inst_id) throws Exception {
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");

        return dao.queryInfo(inst_id);
    }

    /**
     * 根据信息ID和STAFF_ID查询当前消息
     */
    public IData queryInfoByStaff(String info_id, String staffId) throws Exception {
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");

        return dao.queryInfoByStaff(info_id, staffId);
    }

    /**
     * 查询消息
     */
    public IDataset queryInfos(String info_type, String rece_obj_type, IData param, Pagination pagination) throws Exception {
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");

        return dao.queryInfos(info_type, rece_obj_type, param, pagination, 0);
    }

    /**
     * 查询未读消息
     */
    public IDataset queryNoReadInfos(String staffId) throws Exception {
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");

        return dao.queryNoReadInfos(staffId);
    }

    /**
     * 查询消息
     */
    public IDataset queryInfos(String info_type, String rece_obj_type, IData param, Pagination pagination, int maxnum) throws Exception {
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");

        return dao.queryInfos(info_type, rece_obj_type, param, pagination, maxnum);
    }

    /**
     * 创建一个消息
     */
    public String createInfo(String info_type, IData param) throws Exception {
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
        // INFO_ID is drawn from SEQ_INFO_ID before the insert and returned, so callers can attach
        // instances to it.
        String info_id = dao.getSequence("SEQ_INFO_ID");

        // SEND_MONTH is the month part of the current system time, taken with the pattern "MM".
        String send_month = Utility.decodeTimestamp("MM", TimeUtil.getSysTime());//发送月份

        IData data = new DataMap();
        data.put("INFO_ID", info_id);
        // Topic and content default to empty strings. The optional fields below are put only when
        // non-empty, so an empty value leaves that column out of the insert map.
        data.put("INFO_TOPIC", param.getString("INFO_TOPIC", ""));
        data.put("INFO_CONTENT", param.getString("INFO_CONTENT", ""));
        data.put("INFO_TYPE", info_type);
        data.put("SEND_MONTH", send_month);

        // Author fields are filled only when there is a visit. A row created without one has a
        // null INFO_AUTH, which deleteInfo's INFO_AUTH=? match can never hit.
        if (this.getVisit() != null) {
            data.put("INFO_AUTH", this.getVisit().getStaffId());//创建人
            data.put("DEPART_ID", this.getVisit().getDepartId());//部门
            data.put("CITY_CODE", this.getVisit().getCityCode());//市区
            data.put("EPARCHY_CODE", this.getVisit().getStaffEparchyCode());//地州
        }

        String info_sign = param.getString("INFO_SIGN");//分类
        if (info_sign != null && !"".equals(info_sign)) {
            data.put("INFO_SIGN", info_sign);
        }

        String info_child_type = param.getString("INFO_CHILD_TYPE");//子分类

        if (info_child_type != null && !"".equals(info_child_type)) {
            data.put("INFO_CHILD_TYPE", info_child_type);
        }

        String info_status = param.getString("INFO_STATUS");//信息状态
        if (info_status != null && !"".equals(info_status)) {
            data.put("INFO_STATUS", info_status);
        }

        String info_level = param.getString("INFO_LEVEL");//信息级别
        if (info_level != null && !"".equals(info_level)) {
            data.put("INFO_LEVEL", info_level);
        }

        String info_url = param.getString("INFO_URL");//url地址
        if (info_url != null && !"".equals(info_url)) {
            data.put("INFO_URL", info_url);
        }

        String end_time = param.getString("END_TIME");//信息失效日期
        if (end_time != null && !"".equals(end_time)) {
            data.put("END_TIME", end_time);
        }

        dao.insert("TF_F_INFO", data);

        return info_id;
    }

    /**
     * 创建消息实例
     */
    public void createInfoInst(String rece_obj_type, String info_inst_status, String[] reces, String info_id, IData param) throws Exception {
        // Writes one instance per receiver, each with its own SEQ_INST_ID and a fresh SEND_TIME,
        // while SEND_MONTH is computed once for the batch; a null or empty reces writes nothing.
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
        String send_month = Utility.decodeTimestamp("MM", TimeUtil.getSysTime());//发送月份

        if (reces != null && reces.length > 0) {
            for (int i = 0; i < reces.length; i++) {
                String inst_id = dao.getSequence("SEQ_INST_ID");
                IData inst_data = new DataMap();
                inst_data.put("INST_ID", inst_id);
                inst_data.put("INFO_ID", info_id);
                inst_data.put("RECE_OBJ", reces[i]);
                inst_data.put("RECE_OBJ_TYPE", rece_obj_type);
                inst_data.put("INST_STATUS", info_inst_status);
                inst_data.put("SEND_TIME", TimeUtil.getSysTime());//发送时间
                inst_data.put("SEND_MONTH", send_month);
                dao.insert("TF_F_INFO_INSTANCE", inst_data);
            }
        }
    }

    /**
     * 创建消息实例,区域级消息
     */
    public void createInfoInstByArea(String rece_obj_type, String info_inst_status, String info_id, String areaCode)
            throws Exception {
        // Creates instances in one INSERT ... SELECT, one per staff with DIMISSION_TAG '0' and
        // LOGIN_FLAG '0'. A staff is chosen when their CITY_CODE is an area whose AREA_FRAME
        // contains areaCode, or when their DEPART_ID equals areaCode. Status '0' and receiver type
        // '2' are written as fixed values.
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");

        String send_month = Utility.decodeTimestamp("MM", TimeUtil.getSysTime());//发送月份
        String send_time = TimeUtil.getSysTime();

        StringBuffer sql = new StringBuffer();
        sql.append("insert into tf_f_info_instance(inst_id,info_id,inst_status,rece_obj,rece_obj_type,send_time,send_month)");
        sql.append(" ( select ");
        sql.append("seq_inst_id.nextval, ");
        sql.append("?, ");
        sql.append("'0', ");
        sql.append("staff_id, ");
        sql.append("'2', ");
        sql.append("to_date('" + send_time + "', 'yyyy-mm-dd HH24:mi:ss'), ");
        sql.append("'" + send_month + "'");
        sql.append(" from td_m_staff ");
        sql.append("where ");
        sql.append("DIMISSION_TAG='0' ");
        sql.append("and LOGIN_FLAG='0' ");
        // info_id and areaCode are bound as parameters
        sql.append("and (CITY_CODE in (select AREA_CODE from td_m_area where AREA_FRAME like '%' || ? || '%') or DEPART_ID=?)");
        sql.append(")");

        dao.executeUpdate(sql.toString(), new String[]{info_id, areaCode, areaCode});
    }

    /**
     * 删除一组消息
     */
    public void deleteInfos(String[] info_ids, boolean delete_data) throws Exception {
        if (info_ids != null && info_ids.length > 0) {
            for (String info_id : info_ids) {
                this.deleteInfo(info_id, delete_data);
            }
        }
    }

    /**
     * 删除一个消息
     */
    public void deleteInfo(String info_id, boolean delete_data) throws Exception {
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
        // Deletion is allowed only if a row matches both the current staff as INFO_AUTH and the
        // given INFO_ID; a count of zero means the caller is not the author.
        int count = dao.getCount("select * from TF_F_INFO where INFO_AUTH=? and INFO_ID= ?", new String[]{
                getVisit().getStaffId(), info_id
        });

        if (count <= 0) {
            Utility.error("不允许删除");
        }

        // A hard delete removes the instance rows before the message row. A soft delete only sets
        // INFO_STATUS to '1' and leaves the instance rows untouched.
        if (delete_data) {
            dao.delete("TF_F_INFO_INSTANCE", new String[]{"INFO_ID"}, new String[]{
                    info_id
            });
            dao.delete("TF_F_INFO", new String[]{"INFO_ID"}, new String[]{
                    info_id
            });
        } else {
            dao.executeUpdate("update TF_F_INFO set INFO_STATUS = '1' where INFO_ID = ?", new Object[]{
                    info_id
            });
        }
    }

    public void updateReadStatus(String inst_id, String staffId) throws Exception {
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
        // Marks one instance as read (INST_STATUS '1'), selecting it by INST_ID alone.
        dao.executeUpdate("update tf_f_info_instance set INST_STATUS='1' where INST_ID = ? ", new Object[]{inst_id});
    }

    /**
     * 根据信息ID发送
     */
    public void sendCometMessageByInfoId(String info_id, boolean isProvince) throws Exception {
        // Loads the message and builds the recipient list: with isProvince it is the single
        // all-staff marker, otherwise it is the RECE_OBJ of every instance row. The message TYPE
        // is the bulletin type when INFO_TYPE equals the bulletin constant, and the ordinary
        // message type otherwise. Nothing is sent if info_id does not exist.
        InfoDAO dao = InfoDAO.createDAO(InfoDAO.class, "common");
        StringBuffer sql = new StringBuffer();
        sql.append("select info.INFO_ID,info.INFO_TOPIC,info.INFO_TYPE from TF_F_INFO info");
        sql.append(" where info.INFO_ID = ?");
        IDataset dataset = dao.queryList(sql.toString(), new Object[]{
                info_id
        });
        if (dataset != null && dataset.size() > 0) {
            // Only the first matching row is used.
            IData info = dataset.first();
            ArrayList<String> staffs = new ArrayList<String>();
            if (isProvince) {//设置为全部用户
                staffs.add(BizConstants.MESSAGE.MSG_RECTYPE_ALL_STAFF);
            } else {
                sql = new StringBuffer();
                sql.append("select inst.RECE_OBJ from TF_F_INFO_INSTANCE inst");
                sql.append(" where inst.INFO_ID = ?");
                dataset = dao.queryList(sql.toString(), new Object[]{
                        info_id
                });
                if (dataset != null && dataset.size() > 0) {
                    int size = dataset.size();
                    for (int i = 0; i < size; i++) {
                        staffs.add(dataset.getData(i).getString("RECE_OBJ"));
                    }
                }
            }
            // Without isProvince and with no instance rows, the list stays empty and no message
            // goes out.
            if (staffs.size() > 0) {
                IData message = new DataMap();
                message.put("TYPE", BizConstants.INFO.INFO_TYPE_BULLETIN.equals(info.getString("INFO_TYPE")) ? BizConstants.MESSAGE.MSGTYPE_BULLETIN : BizConstants.MESSAGE.MSGTYPE_MESSAGE);
                message.put("TOPIC", info.getString("INFO_TOPIC"));
                message.put("INFO_ID", info.getString("INFO_ID"));
                Map<String, Object> param = new HashMap<String, Object>();
                // All recipients are passed together as the single string Utility.getStrByArray
                // builds from the list.
                param.put("STAFF_ID", Utility.getStrByArray(staffs.toArray()));
                param.put("CONTENT", message);
                MessageFactory.sendMessage(param);
            }
        }
    }

}
