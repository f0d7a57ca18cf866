/*
 * Serves bulletins and short messages. Each method reads parameters from the input IData, falls
 * back to the visiting staff when STAFF_ID is blank, and delegates to an InfoBean obtained from
 * BeanManager. Creating a bulletin or message follows a fixed order: first the info record, then
 * its per-recipient instances, then sendCometMessageByInfoId for the new info id, so instances
 * exist before the message goes out. Deletion takes a comma-separated INFO_IDS list, and listings
 * combine the type constants with the service's pagination.
 */
package com.valvalio.biz.service.info;

import com.valvalio.biz.BizConstants;
import com.valvalio.biz.bean.info.InfoBean;
import com.valvalio.biz.service.BizService;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.common.util.Utility;
import com.valvalio.service.bean.BeanManager;

/**
 * CPC公告和短信服务类。
 */
public class InfoService extends BizService {

    private static final long serialVersionUID = 1L;

    public IDataset queryBulletin(IData data) throws Exception {
		String info_id = data.getString("INFO_ID", "");
        String staff_id = data.getString("STAFF_ID", "");

        // A null or empty STAFF_ID means the logged-in staff.
        if (staff_id == null || "".equals(staff_id))
            staff_id = getVisit().getStaffId();

        InfoBean bean = BeanManager.createBean(InfoBean.class);
        // Wraps the single record from the bean into a dataset.
        return new DatasetList(bean.queryInfoByStaff(info_id, staff_id));
    }

    public IDataset createBulletin(IData data) throws Exception {
        // INFO_RECES must hold a String array of area codes for the cast to succeed. If it is
        // absent, no area instances are created.
        String[] reces = (String[]) data.get("INFO_RECES");

        InfoBean bean = BeanManager.createBean(InfoBean.class);
        String info_id = bean.createInfo(BizConstants.INFO.INFO_TYPE_BULLETIN, data);

        // isProvince is also handed to sendCometMessageByInfoId at the end.
        boolean isProvince = false;
        String province = getVisit().getProvinceCode();

        // 如果接收对象包括了当前省份，则只按省份创建接收，否则按各接收地区分别创建
        if (reces != null && reces.length > 0) {
            if (null != province && !"".equals(province)) {
                for (int i = 0; i < reces.length; i++) {
                    // For example, with province "P1" and INFO_RECES {"A1","P1"}, the match sets
                    // isProvince and instances are created only for P1, so A1 is not processed on
                    // its own.
                    if (reces[i].equals(province)) {
                        isProvince = true;
                        break;
                    }
                }
            }

            if (isProvince) {
                bean.createInfoInstByArea(BizConstants.INFO.RECE_OBJ_TYPE_STAFF, BizConstants.INFO.INFO_INST_STATUS_NOREAD, info_id, province);
            } else {
                for (int i = 0; i < reces.length; i++) {
                    // Empty entries are skipped in the per-area branch.
                    if (!"".equals(reces[i])) {
                        bean.createInfoInstByArea(BizConstants.INFO.RECE_OBJ_TYPE_STAFF, BizConstants.INFO.INFO_INST_STATUS_NOREAD, info_id, reces[i]);
                    }
                }
            }
        }

        // 在发送消息之前判断自己是否在接收人中，如果在上面已经添加了，则这里不用添加。
        IData info = bean.queryInfoByStaff(info_id, getVisit().getStaffId());
        // A null result means the sender received no instance from the area step. One is then
        // created for the sender alone, with null extra data.
        if(info == null) {
            bean.createInfoInst(BizConstants.INFO.RECE_OBJ_TYPE_STAFF, BizConstants.INFO.INFO_INST_STATUS_NOREAD, new String[]{getVisit().getStaffId()}, info_id, null);
        }
        // 发送消息
        bean.sendCometMessageByInfoId(info_id, isProvince);
        // Callers get null, and the new info id is not returned.
        return null;
    }

    public IDataset deleteBulletins(IData data) throws Exception {
        String info_ids = data.getString("INFO_IDS");
        // Only the exact string "true" enables data deletion. Any other value, including "TRUE",
        // gives false.
        boolean delete_data = "true".equals(data.getString("DELETE_DATA",
                "false")) ? true : false;
        if (info_ids == null || "".equals(info_ids))
            Utility.error("参数错误");
        InfoBean bean = BeanManager.createBean(InfoBean.class);
        // For example, "7,9" becomes {"7","9"}. String.split drops trailing empty segments but
        // keeps inner ones as empty strings.
        bean.deleteInfos(info_ids.split(","), delete_data);
        return null;
    }
    
    public IDataset queryBulletins(IData data) throws Exception {
        InfoBean bean = BeanManager.createBean(InfoBean.class);
        // Filter conditions come from the whole input map, and paging comes from getPagination.
        return bean.queryInfos(BizConstants.INFO.INFO_TYPE_BULLETIN, BizConstants.INFO.RECE_OBJ_TYPE_STAFF, data, getPagination());
    }

    public IDataset queryMessage(IData data) throws Exception {
        String info_id = data.getString("INFO_ID", "");
        String staff_id = data.getString("STAFF_ID", "");

        if (staff_id == null || "".equals(staff_id))
            staff_id = getVisit().getStaffId();

        InfoBean bean = BeanManager.createBean(InfoBean.class);
        return new DatasetList(bean.queryInfoByStaff(info_id, staff_id));
    }

    /**
     * CPC发送短信。
     */
    public IDataset createMessage(IData data) throws Exception {
        String[] reces = (String[]) data.get("INFO_RECES");
        InfoBean bean = BeanManager.createBean(InfoBean.class);
        String info_id = bean.createInfo(BizConstants.INFO.INFO_TYPE_MESSAGE, data);
        // Here INFO_RECES is treated as a list of staff ids and the full input map is passed
        // along. Unlike createBulletin, the sender is not added automatically.
        bean.createInfoInst(BizConstants.INFO.RECE_OBJ_TYPE_STAFF, BizConstants.INFO.INFO_INST_STATUS_NOREAD, reces, info_id, data);

        // 发送消息
        bean.sendCometMessageByInfoId(info_id, false);
        return null;
    }
    
    /**
     * CPC删除短信。
     */
    public IDataset deleteMessages(IData data) throws Exception {
        String info_ids = data.getString("INFO_IDS");
        if (info_ids == null || "".equals(info_ids))
            Utility.error("参数错误");
        InfoBean bean = BeanManager.createBean(InfoBean.class);
        // Messages always delete their data, whereas bulletins follow DELETE_DATA.
        bean.deleteInfos(info_ids.split(","), true);
        return null;
    }
    public IDataset queryMessages(IData data) throws Exception {
        InfoBean bean = BeanManager.createBean(InfoBean.class);
        return bean.queryInfos(BizConstants.INFO.INFO_TYPE_MESSAGE, BizConstants.INFO.RECE_OBJ_TYPE_STAFF, data, getPagination());
    }

    /**
     * CPC相关信息修改为已读状态。
     */
    public IDataset updateReadStatus(IData data) throws Exception {
        String inst_id = data.getString("INST_ID", "");
        String staff_id = data.getString("STAFF_ID", "");
        // INST_ID is required, while STAFF_ID defaults to the current staff.
        if (inst_id == null || "".equals(inst_id))
            Utility.error("参数不正确");
        if (staff_id == null || "".equals(staff_id))
            staff_id = getVisit().getStaffId();
        InfoBean bean = BeanManager.createBean(InfoBean.class);
        bean.updateReadStatus(inst_id, staff_id);
        return null;
    }
    
    /**
     * CPC获取未读短信和公告信息。
     */
    public IDataset queryNoReadInfos(IData data) throws Exception {
        String staff_id = data.getString("STAFF_ID", "");
        if (staff_id == null || "".equals(staff_id))
            staff_id = getVisit().getStaffId();
        InfoBean bean = BeanManager.createBean(InfoBean.class);
        // The bean's dataset is returned unchanged.
        return bean.queryNoReadInfos(staff_id);
    }

}
