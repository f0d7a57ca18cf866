package com.valvalio.biz.bean.impexp;

import com.valvalio.biz.bean.BizBean;
import com.valvalio.biz.util.TimeUtil;
import com.valvalio.common.data.IData;

public class ImpExpBean extends BizBean {

	/**
	 * 创建批量导入导出信息ID
	 * 
	 * @return
	 * @throws Exception
	 */
	public String createLogId() throws Exception {
		ImpExpDAO dao = createDAO(ImpExpDAO.class, "common");
		// Log ids come from their own sequence, SEQ_IMPEXPLOG_ID.
		String log_id = dao.getSequence("SEQ_IMPEXPLOG_ID");
		return log_id;
	}

	/**
	 * 保存批量导入导出信息
	 * 
	 * @param param
	 *            写日志
	 * @throws Exception
	 */
	public String createImpExpLog(IData param) throws Exception {
		// The default is evaluated first, so a sequence value is drawn even when LOG_ID is
		// present. A generated id is returned but not put into param before the insert.
		String log_id = param.getString("LOG_ID", this.createLogId());
		ImpExpDAO dao = createDAO(ImpExpDAO.class, "common");
		// The creator and creation time always replace any values the caller passed in.
		param.put("CREATE_STAFF_ID", this.getVisit().getStaffId());
		param.put("CREATE_TIME", TimeUtil.getSysTime());
		dao.insert("TL_M_IMPEXP_LOG", param);
		return log_id;
	}

	/**
	 * 查找批量导入导出信息
	 * 
	 * @param log_id
	 * @return
	 * @throws Exception
	 */
	public IData queryImpExpLogById(String log_id) throws Exception {
		ImpExpDAO dao = createDAO(ImpExpDAO.class, "common");
		return dao.queryImpExpLogById(log_id);
	}

	/**
	 * 更新批量导入导出日志
	 * 
	 * @param param
	 * @throws Exception
	 */
	public void updateImpExpLogById(IData param) throws Exception {
		ImpExpDAO dao = createDAO(ImpExpDAO.class, "common");
		// LOG_ID is the key used for the save, so param must contain it.
		dao.save("TL_M_IMPEXP_LOG", param, new String[] { "LOG_ID" });
	}

	/**
	 * 根据简单任务类状态表查询是否存在异步任务
	 * 
	 * @param taskId
	 * @return
	 * @throws Exception
	 */
	public IData queryTaskById(String taskId) throws Exception {
		ImpExpDAO dao = createDAO(ImpExpDAO.class, "common");
		// Returns the queryByPK result for TASK_ID in TD_M_ASYNCTASK.
		return dao.queryByPK("TD_M_ASYNCTASK", new String[] { "TASK_ID" },
				new String[] { taskId });
	}
}
