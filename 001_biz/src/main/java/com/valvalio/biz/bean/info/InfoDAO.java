/*
 * Runs SQL over the info tables (TF_F_INFO joined to TF_F_INFO_INSTANCE on INFO_ID) and builds the
 * insert statement for the SMS table. Single-record lookups return the first row or null.
 * queryInfos assembles a filtered, ordered query through SQLParser and an optional row cap. Every
 * query goes through the inherited queryList, either with positional "?" arguments or with a
 * parser and pagination.
 */
package com.valvalio.biz.bean.info;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.bean.BizDAO;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.config.GlobalCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.Pagination;
import com.valvalio.database.util.SQLParser;

public class InfoDAO extends BizDAO {

    /**
     * 根据信息实例编号得到信息
     * 
     * @throws Exception
     */
    public IData queryInfo(String inst_id) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append("select * from TF_F_INFO info,TF_F_INFO_INSTANCE inst");
        sql.append(" where info.INFO_ID = inst.INFO_ID");
        sql.append(" and inst.INST_ID = ?");
        // Selects every column from both joined tables. An instance id that matches no row yields
        // an empty dataset, so the method returns null rather than failing.
        IDataset dataset = this.queryList(sql.toString(), new Object[] { inst_id });
        return dataset.size() > 0 ? dataset.getData(0) : null;
    }

    /**
     * 根据信息编号和员工得到信息
     * 
     * @throws Exception
     */
    public IData queryInfoByStaff(String info_id, String staffId) throws Exception {
        StringBuffer sql = new StringBuffer();
        sql.append("select * from TF_F_INFO info,TF_F_INFO_INSTANCE inst");
        sql.append(" where info.INFO_ID = inst.INFO_ID");
        sql.append(" and info.INFO_ID = ?");
        sql.append(" and inst.RECE_OBJ = ?");
        // There is no order by, so when one receiver has several instances of the same info, the
        // query does not fix which row comes first.
        IDataset dataset = this.queryList(sql.toString(), new Object[] { info_id, staffId });
        return dataset.size() > 0 ? dataset.getData(0) : null;
    }

    /**
     * 根据信息编号得到信息实例
     * 
     * @throws Exception
     */
    public IDataset queryInstsByInfo(String info_id) throws Exception {
        String sql = "select * from TF_F_INFO_INSTANCE where INFO_ID = ?";
        return this.queryList(sql, new Object[] { info_id });
    }

    /**
     * 从信息实例获取信息
     * 
     * @throws Exception
     */
    public IDataset queryInfos(String info_type, String rece_obj_type, IData param, Pagination pagination) throws Exception {
        // Passing 0 as maxnum leaves the result uncapped, so only the pagination limits it.
        return queryInfos(info_type, rece_obj_type, param, pagination, 0);
    }

    /**
     * 从信息实例获取信息
     * 
     * @throws Exception
     */
    public IDataset queryInfos(String info_type, String rece_obj_type, IData param, Pagination pagination, int maxnum) throws Exception {
        // Copying param into a fresh map keeps the caller's map unchanged. The two QRY_ keys are
        // put after putAll, so they override any same-named entries in param.
        IData bind = new DataMap();
        if (param != null) {
            bind.putAll(param);
        }
        bind.put("QRY_INFO_TYPE", info_type);
        bind.put("QRY_RECE_OBJ_TYPE", rece_obj_type);
        SQLParser parser = new SQLParser(bind);
        // With a positive maxnum, the ordered query is wrapped in an outer select so that Oracle's
        // rownum limit applies after sorting.
        if (maxnum > 0)
            parser.addSQL(" select * from (");
        parser.addSQL("select info.*,inst.INST_ID,inst.INST_STATUS,inst.RECE_OBJ_TYPE,inst.RECE_OBJ,inst.SEND_TIME");
        parser.addSQL(" from TF_F_INFO info,TF_F_INFO_INSTANCE inst");
        parser.addSQL(" where info.INFO_ID = inst.INFO_ID");
        parser.addSQL(" and info.INFO_TYPE = :QRY_INFO_TYPE");

        parser.addSQL(" and info.INFO_AUTH = :INFO_AUTH");
        parser.addSQL(" and info.INFO_SIGN = :INFO_SIGN");
        parser.addSQL(" and info.INFO_STATUS = :INFO_STATUS");
        parser.addSQL(" and info.INFO_TOPIC like '%' || :INFO_TOPIC || '%'");
        parser.addSQL(" and (info.END_TIME is NULL or info.END_TIME >= to_date(:END_TIME, 'yyyy-mm-dd'))");
        parser.addSQL(" and inst.SEND_TIME >= to_date(:START_DATE, 'yyyy-mm-dd')");
        // Adding one day to END_DATE makes the range cover the whole end day: a send time late on
        // that day is still below midnight of the next day.
        parser.addSQL(" and inst.SEND_TIME < to_date(:END_DATE, 'yyyy-mm-dd') + 1");

        // rece_obj_type is dereferenced here and below, so a null value throws
        // NullPointerException.
        if (rece_obj_type.equals(BizConstants.INFO.RECE_OBJ_TYPE_STAFF)) {
            parser.addSQL(" and inst.RECE_OBJ = :RECE_OBJ");
        }
        if (rece_obj_type.equals(BizConstants.INFO.RECE_OBJ_TYPE_AREA)) {
            // Keeps an instance when the area given as :RECE_OBJ has an AREA_FRAME that begins
            // with the instance's own area frame. For example, an instance addressed to frame "A1"
            // matches a query area with frame "A1B2".
            parser.addSQL(" and exists (select area.AREA_CODE from TD_M_AREA area where area.AREA_CODE = :RECE_OBJ and area.AREA_FRAME like (select AREA_FRAME from TD_M_AREA where AREA_CODE = inst.RECE_OBJ) || '%')");
        }
        parser.addSQL(" and inst.RECE_OBJ_TYPE = :QRY_RECE_OBJ_TYPE");
        parser.addSQL(" and inst.INST_STATUS = :INST_STATUS");
        parser.addSQL(" order by ");
        // Area-type queries skip this leading status sort and are ordered by send time, newest
        // first.
        if (!rece_obj_type.equals(BizConstants.INFO.RECE_OBJ_TYPE_AREA)) {
            parser.addSQL(" inst.INST_STATUS, ");
        }
        if (BizConstants.INFO.INFO_TYPE_MESSAGE.equals(info_type)) {
            parser.addSQL(" inst.INST_STATUS, ");
        }
        parser.addSQL(" inst.SEND_TIME desc ");
        if (maxnum > 0)
            parser.addSQL(") where rownum < " + maxnum);
        return this.queryList(parser, pagination);
    }

    public IDataset queryNoReadInfos(String staffId) throws Exception {
        StringBuffer sql = new StringBuffer();

        // Returns only id, topic and type of active infos with status-'0' instances for this staff
        // member, limited to types '1' and '2'.
        sql.append("select info.info_id,info.info_topic,info.info_type from tf_f_info info,tf_f_info_instance inst ");
        sql.append("where inst.info_id = info.info_id ");
        sql.append(" and info.INFO_STATUS='0' ");
        sql.append(" and inst.inst_status='0'");
        sql.append(" and (");
        sql.append(" info.info_type = '2' ");
        sql.append(" or info.info_type = '1' ");
        sql.append(")");
        // The end-time filter uses today's date from TimeUtil. An info with no END_TIME never
        // expires under this filter.
        sql.append(" and (info.END_TIME is NULL or info.END_TIME >= to_date('" + TimeUtil.getSysDate() + "', 'yyyy-mm-dd'))");

        sql.append(" and inst.rece_obj=?");

        // 按时间从新到旧
        sql.append(" order by inst.send_time desc");

        return this.queryList(sql.toString(), new Object[] { staffId });
    }

    /**
     * 获取插入短信的SQL
     * 
     * @return
     * @throws Exception
     */
    public String getInsSmsSQL() throws Exception {
        // The target table comes from the sms.table_name setting and falls back to TI_O_SMS when
        // it is not configured.
        String tableName = GlobalCfg.getProperty("sms.table_name", "TI_O_SMS");
        StringBuffer sql = new StringBuffer();
        sql.append("insert into " + tableName);
        sql.append("(SMS_NOTICE_ID,PARTITION_ID,EPARCHY_CODE,BRAND_CODE,IN_MODE_CODE,SMS_NET_TAG,CHAN_ID,SEND_OBJECT_CODE," +
                   "SEND_TIME_CODE,SEND_COUNT_CODE,RECV_OBJECT_TYPE,RECV_OBJECT,RECV_ID,SMS_TYPE_CODE,SMS_KIND_CODE," +
                   "NOTICE_CONTENT_TYPE,NOTICE_CONTENT,REFERED_COUNT,FORCE_REFER_COUNT,FORCE_OBJECT,FORCE_START_TIME," +
                   "FORCE_END_TIME,SMS_PRIORITY,REFER_TIME,REFER_STAFF_ID,REFER_DEPART_ID,DEAL_TIME,DEAL_STAFFID," +
                   "DEAL_DEPARTID,DEAL_STATE,REMARK,REVC1,REVC2,REVC3,REVC4," + "MONTH,DAY) ");
        // The statement uses named :PARAM placeholders and is only returned, so the caller must
        // bind every named key.
        sql.append(" values ( ");
        sql.append(" :SMS_NOTICE_ID, ");
        // PARTITION_ID is the notice id modulo 1000; for example, 123456 goes into partition 456.
        sql.append(" mod(TO_NUMBER(:SMS_NOTICE_ID),'1000'), ");
        sql.append(" :EPARCHY_CODE, ");
        sql.append(" null, ");
        sql.append(" :IN_MODE_CODE, ");
        sql.append(" :SMS_NET_TAG, ");
        sql.append(" :CHAN_ID, ");
        sql.append(" :SEND_OBJECT_CODE, ");
        sql.append(" :SEND_TIME_CODE, ");
        sql.append(" :SEND_COUNT_CODE, ");
        sql.append(" :RECV_OBJECT_TYPE, ");
        sql.append(" :RECV_OBJECT, ");
        // RECV_ID comes from the USER_ID key rather than a key named after the column; a null
        // USER_ID is stored as 0.
        sql.append(" NVL(TO_NUMBER(:USER_ID), 0), ");
        sql.append(" :SMS_TYPE_CODE, ");
        sql.append(" :SMS_KIND_CODE, ");
        sql.append(" :NOTICE_CONTENT_TYPE, ");
        sql.append(" :NOTICE_CONTENT, ");
        sql.append(" :REFERED_COUNT, ");
        sql.append(" :FORCE_REFER_COUNT, ");
        sql.append(" :FORCE_OBJECT, ");
        sql.append(" :FORCE_START_TIME, ");
        sql.append(" :FORCE_END_TIME, ");
        sql.append(" :SMS_PRIORITY, ");
        // REFER_TIME and DEAL_TIME are both set to the database clock at insert, not taken from
        // bound values.
        sql.append(" SYSDATE, ");
        sql.append(" :REFER_STAFF_ID, ");
        sql.append(" :REFER_DEPART_ID, ");
        sql.append(" SYSDATE, ");
        sql.append(" :DEAL_STAFFID, ");
        sql.append(" :DEAL_DEPARTID, ");
        sql.append(" :DEAL_STATE, ");
        sql.append(" :REMARK, ");
        sql.append(" null, ");
        sql.append(" null, ");
        sql.append(" null, ");
        sql.append(" null, ");
        // MONTH and DAY are numbers taken from SYSDATE; a row inserted on the 5th of a month
        // stores DAY 5.
        sql.append(" TO_NUMBER(TO_CHAR(SYSDATE,'MM')), ");
        sql.append(" TO_NUMBER(TO_CHAR(SYSDATE,'DD')) ");
        sql.append(" ) ");
        return sql.toString();
    }

    public void sendSms(String[] eparchys, String[] user_ids, String[] serial_numbers, String[] contents, String[] force_objects, String[] chan_ids) throws Exception {
        sendSms(eparchys, user_ids, serial_numbers, contents, force_objects, chan_ids, null, null);
    }

    /**
     * 只生成插入短信的SQL，不插入数据
     * 
     * @throws Exception
     */
    public void sendSms(String[] eparchys, String[] user_ids, String[] serial_numbers, String[] contents, String[] force_objects, String[] chan_ids, String[] force_start_time,
            String[] force_end_time) throws Exception {
        getInsSmsSQL();
    }

}
