/*
 * Shared string constants for the business layer: upper-case attribute keys that BizVisit reads
 * and writes through its typed getters, data-source route and connection names, operation and
 * state codes, and nested groups of code values for login, messages, organisation and push
 * messages. Inheriting from ServiceConstants lets callers reach both sets of constants through
 * this one class. Every value is a String, so codes such as "0" or "1" must be compared with
 * equals, not ==. Several groups reuse the same digits with different meanings, so a code only
 * makes sense next to the key it was read from.
 */
package com.valvalio.biz;

import com.valvalio.service.ServiceConstants;

public class BizConstants extends ServiceConstants {
    /**
     * Key names here are the strings actually stored; BizVisit reads this one through get, so a
     * value set in the visit's transient map overrides the one kept in the base visit.
     */
    public static final String X_TRANS_CODE = "X_TRANS_CODE";
    public static final String PROVINCE_CODE = "PROVINCE_CODE";
    public static final String SUBSYS_CODE = "SUBSYS_CODE";
    public static final String REMOTE_ADDR = "REMOTE_ADDR";

    public static final String SESSION_ID = "SESSION_ID";
    public static final String STAFF_ID = "STAFF_ID";
    public static final String STAFF_NAME = "STAFF_NAME";
    public static final String STAFF_SEX = "STAFF_SEX";//员工性别
    public static final String STAFF_TYPE = "STAFF_TYPE";
    public static final String DEPART_ID = "DEPART_ID";
    public static final String DEPART_CODE = "DEPART_CODE";
    public static final String DEPART_NAME = "DEPART_NAME";
    public static final String DEPART_FRAME = "DEPART_FRAME";
    public static final String CITY_CODE = "CITY_CODE";
    public static final String CITY_NAME = "CITY_NAME";
    public static final String STAFF_JOB_CODE = "STAFF_JOB_CODE";
    public static final String STAFF_ROLES = "STAFF_ROLES";
    public static final String STAFF_EPARCHY_CODE = "STAFF_EPARCHY_CODE";
    public static final String STAFF_EPARCHY_NAME = "STAFF_EPARCHY_NAME";

    public static final String LOGIN_EPARCHY_CODE = "LOGIN_EPARCHY_CODE";
    public static final String LOGIN_EPARCHY_NAME = "LOGIN_EPARCHY_NAME";

    public static final String TRADE_STAFF_ID = "TRADE_STAFF_ID";
    public static final String TRADE_EPARCHY_CODE = "TRADE_EPARCHY_CODE";
    public static final String TRADE_DEPART_ID = "TRADE_DEPART_ID";
    public static final String TRADE_CITY_CODE = "TRADE_CITY_CODE";

    public static final String NET_TYPE_CODE = "NET_TYPE_CODE";
    
    public static final String LOGIN_TYPE = "LOGIN_TYPE";
    public static final String LOGIN_CHANNEL = "LOGIN_CHANNEL";
    public static final String LOGIN_IP = "LOGIN_IP";
    public static final String LOGIN_MAC = "LOGIN_MAC";
    public static final String LOGIN_LOG_ID = "LOGIN_LOG_ID";

    public static final String IN_MODE_CODE = "IN_MODE_CODE";

    /**
     * The stored key is TRADE_SERIAL_NUMBER, not SERIAL_NUMBER, so a raw map lookup must use the
     * value, as BizVisit.getSerialNumber does through this constant.
     */
    public static final String SERIAL_NUMBER = "TRADE_SERIAL_NUMBER";
    public static final String MAIN_ID = "MAIN_ID";
    public static final String ROUND_AUDIT = "ROUND_AUDIT";
    public static final String VERIFY_ACCESS_NUM = "VERIFY_ACCESS_NUM";
    public static final String AUTH_TRACE = "AUTH_TRACE";

    public static final String ROUTE_EPARCHY_CODE = "ROUTE_EPARCHY_CODE";

    /**
     * Route names (DBROUTE_) and connection names (DBCONN_) are separate sets, yet
     * DBROUTE_SYS_NAME and DBCONN_SYS_NAME both hold "sys", so they compare equal as strings.
     */
    public static final String DBROUTE_DEFAULT_NAME = "def";
    public static final String DBROUTE_CEN_NAME = "cen";
    public static final String DBROUTE_COMMON_NAME = "common";
    public static final String DBROUTE_SYS_NAME = "sys";
    public static final String DBCONN_CEN1_NAME = "cen1";
    public static final String DBCONN_CEN2_NAME = "cen2";
    public static final String DBCONN_SYS_NAME = "sys";
    public static final String DBCONN_LOG_NAME = "crm_log";
    public static final String SOURCE_NAME = "SOURCE_NAME";
    public static final String TRANS_ID = "TRANS_ID";
    public static final String X_BIZ_ID="X_BIZ_ID";
    public static final String X_TRACE_ID="X_TRACE_ID";
    public static final String X_PTRACE_ID="X_PTRACE_ID";//中间件追踪表首次父节点traceId

    /**
     * These three are dotted lower-case names, a different form from the upper-case session
     * attribute keys above.
     */
    public static final String WATERMARK_OPEN = "watermark.open";
    public static final String WATERMARK_STATIC_PATH = "watermark.static.path";
    public static final String WATERMARK_SUFFIX = "watermark.suffix";

    /**
     * The value begins with an underscore, so it does not match a plain OPER_TYPE key.
     */
    public static final String OPER_TYPE = "_OPER_TYPE";

    public static final String TAG = "tag";

    /**
     * Operation codes "0" to "3" are matched as exact strings, so "00" or " 0" would match none of
     * them.
     */
    public static final String ADD = "0";
    public static final String DELETE = "1";
    public static final String MODIFY = "2";
    public static final String EXIST = "3";

    public static final String STATE_EXPIRE = "0";
    public static final String STATE_USE = "1";

    public static final String PROVINCE_REGION_ID = "ZZZZ";

    /**
     * Kept as a String so the leading zero survives; parsing it to a number would drop it.
     */
    public static final String DEFAULT_REGION_ID = "0871";
    
    /**用户操作员的标识*/
    public static final String USER_OPERATOR_ID = "operatorId";
    
    /**用户部门标识*/
    public static final String USER_ORG_ID = "orgId";
    
    public static final String SERVICE_NAME = "SERVICE_NAME";
    
    public static final String TRADE_STAFF_NAME = "TRADE_STAFF_NAME";
    
    public static final String TRADE_DEPART_NAME = "TRADE_DEPART_NAME";
    
    public static final String TRADE_ACCESS_TIME = "TRADE_ACCESS_TIME";
    
	public static final String CHANNEL_TYPE_ID = "CHANNEL_TYPE_ID";
	
	public static final String MENU_ID = "MENU_ID";
	
	public static final String TRADE_SESSION_ID= "TRADE_SESSION_ID";
	
	public static final String LOGIN_TIME = "LOGIN_TIME";
	
	public static final String ISALLOWCHPASSWORD = "ISALLOWCHPASSWORD";
	
	public static final String ISMULTILOGIN = "ISMULTILOGIN";
	
    /**
     * SEC_CONN_NAME and PARAM_CONN_NAME both hold "PARAM", so code that receives either string
     * cannot tell which constant was used.
     */
    public static final String SEC_CONN_NAME = "PARAM";
    public static final String PARAM_CONN_NAME = "PARAM";

    public static final String SYNC_TABLE_NAME = "TABLE_NAME";

    /**
     * Values for the LOGIN_TYPE and LOGIN_CHANNEL attributes, read back by BizVisit.getLoginType
     * and getLoginChannel; a value of "1" means different things under the two keys, so check
     * which attribute it came from.
     */
    public static final class LOGIN{
        /**普通登陆*/
        public static final String LOGIN_TYPE_COMMON = "1";
        /**单点登录门户*/
        public static final String LOGIN_TYPE_SSO4A = "3";
        
        /**客服营销席*/
        public static final String LOGIN_CHANNEL_CUSTSRV = "1";
        /**政企订单集中审批*/
        public static final String LOGIN_CHANNEL_ESOP = "2";
        
    }

    /**
     * Codes for system messages and bulletins; the send task id and all-staff marker here carry
     * the same strings as MESSAGE.SEND_TASK_ID and MESSAGE.MSG_RECTYPE_ALL_STAFF, so changing one
     * side alone makes them differ.
     */
    public static final class INFO{
        /**发送方式，系统消息*/
        public static final String SEND_MODE_SYSINFO = "1";
        /**发送方式，短信*/
        public static final String SEND_MODE_SMS = "2";
        /**
         * 消息类型
         * 消息
         */
        public static final String INFO_TYPE_MESSAGE = "1";

        /**
         * 消息类型
         * 公告
         */
        public static final String INFO_TYPE_BULLETIN = "2";
        
        /**
         * 消息状态
         * 正常
         */
        public static final String INFO_STATUS_NODELETE = "0";
        
        /**
         * 消息状态
         * 删除
         */
        public static final String INFO_STATUS_DELETED = "1";
        
        /**接收人员消息状态*/
        /** 未读*/
        public static final String INFO_INST_STATUS_NOREAD = "0";
        /** 已读*/
        public static final String INFO_INST_STATUS_READED = "1";
        
        /**接收对象类型*/
        public static final String RECE_OBJ_TYPE_AREA = "1";
        public static final String RECE_OBJ_TYPE_STAFF = "2";
        
        /**公告查询方式*/
        public static final String BULLETIN_QUERYMODE_SEND = "send";
        public static final String BULLETIN_QUERYMODE_RECV = "recv";
        
        /**公告编辑的权限编码*/
        public static final String PRIV_BULLETIN_EDIT = "BULLETIN_EDIT";
        
        /**消息推送任务id*/
        public static final String INFO_COMET_SEND_TASK_ID = "1201";
        
        public static final String INFO_COMET_ALL_STAFF_ID="_ALL_STAFF";
    }
    
    /**
     * The yes/no and lifecycle flags here use "0" for no or active and "1" for yes or deleted,
     * while the staff/manager pairs (grant class, grant option, staff type) start at "1" and grant
     * types run from "0" to "2".
     */
    public static final class ORG{
        /**地域表示，表当前地域*/
        public static final String AREA_THIS_TAG_NO = "0";
        public static final String AREA_THIS_TAG_YES = "1";
        
        /**地域使用标记*/
        public static final String AREA_USE_TAG_NO = "0";
        public static final String AREA_USE_TAG_YES = "1";
        
        /**延伸地域标记*/
        public static final String AREA_EXTEND_TAG_NO = "0";
        public static final String AREA_EXTEND_TAG_YES = "1";
        
        /**地域状态（地域所在的生命周期）*/
        public static final String AREA_VALIDFLAG_ACTIVE = "0";
        public static final String AREA_VALIDFLAG_DELETE = "1";
        
        /**部门状态（部门所在的生命周期）*/
        public static final String DEPT_VALIDFLAG_ACTIVE = "0";
        public static final String DEPT_VALIDFLAG_DELETE = "1";
        
        /**员工离职标记*/
        public static final String STAFF_DIMISSION_TAG_NO = "0";	//在职
        public static final String STAFF_DIMISSION_TAG_YES = "1";	//离职
        
        /**查询部门的模式*/
        public static final String QUERY_DEPTS_BY_AREA = "area";
        public static final String QUERY_DEPTS_BY_DEPT = "dept";
        public static final String QUERY_DEPTS_BY_MANAGER = "manager";
        
        
        
        /**组织结构权限类型*/
        public static final String PRIV_ORG_LIST_ALL = "ORG_LISTALL";
        public static final String PRIV_ORG_LIST_AREA = "ORG_LIST_AREA";
        public static final String PRIV_ORG_LIST_DEPT = "ORG_LIST_DEPT";
        public static final String PRIV_ORG_LIST_EPARCHY = "ORG_LIST_EPARCHY";
        /**
         * This value ends in an underscore and begins with the same text as PRIV_ORG_LIST_AREA, so
         * a prefix test on ORG_LIST_AREA matches both codes.
         */
        public static final String PRIV_ORG_LIST_AREALEVEL = "ORG_LIST_AREA_";
        
        
        /**授权用位字段*/
        public static final String GRANT_CLASS_STAFF = "1";
        public static final String GRANT_CLASS_MANAGER = "2";
        
        /**授权生效标记*/
        public static final String GRANT_STATE_VALID_NO = "0";
        public static final String GRANT_STATE_VALID_YES = "1";
        
        /**授权类型（被授权人员类型）*/
        public static final String GRANT_TYPE_PERSON = "0";
        public static final String GRANT_TYPE_DEPART = "1";
        public static final String GRANT_TYPE_AREA = "2";
        
        /**授权选项（下级授权标记）*/
        public static final String GRANT_OPTION_STAFF = "1";
        public static final String GRANT_OPTION_MANAGER = "2";
        
        /**员工类型*/
        public static final String STAFF_TYPE_STAFF = "1";
        public static final String STAFF_TYPE_MANAGER = "2";
    }
    
    /**
     * Push message codes are three-digit strings; keep the leading zeros, since "051" and "51" are
     * different strings. The task id equals INFO.INFO_COMET_SEND_TASK_ID.
     */
    public static final class MESSAGE{
    	/**1201：消息推送公共任务id*/
    	public static final String SEND_TASK_ID = "1201";
    	
    	/**消息推送类型为: 公共消息*/
    	public static final String MSGTYPE_MESSAGE = "001";
    	
    	/**消息推送类型为: 公告*/
    	public static final String MSGTYPE_BULLETIN = "002";
    	
    	/** 消息推送类型为: 外呼任务提醒*/
    	public static final String MSGTYPE_REMIND = "003";
    	
    	/** 消息推送类型为: 导入提醒*/
    	public static final String MSGTYPE_IMPORT = "004";
    	
    	/** 消息推送类型为: 导出提醒*/
    	public static final String MSGTYPE_EXPORT = "005";
    	
    	/** 消息推送类型为: 下载提醒*/
    	public static final String MSGTYPE_DOWNLOAD = "006";
    	
    	/** 消息推送类型为: 签退提醒*/
    	public static final String MSGTYPE_FORCELOGOUT = "051";
    	
        /**
         * 消息推送全体员工标识，可以区别员工
         */
    	public static final String MSG_RECTYPE_ALL_STAFF = "_ALL_STAFF";
    }
}
