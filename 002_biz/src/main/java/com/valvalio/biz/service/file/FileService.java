/*
 * Dispatches file operations by the integer ACTION in the request: look up one file, fetch
 * several, delete a list, insert a record, read FTP site settings, or reserve a new file id. GW
 * set to the string "true" selects GWFileBean, and any other value selects FileBean. Both are used
 * through the FileBean type, so every case calls the same methods on whichever bean was chosen.
 * Results come back as a dataset, usually holding one record. A missing ACTION or an unknown value
 * returns null.
 */
package com.valvalio.biz.service.file;

import com.valvalio.biz.bean.file.FileBean;
import com.valvalio.biz.bean.file.GWFileBean;
import com.valvalio.biz.service.BizService;
import com.valvalio.common.BaseException;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.database.util.TripleDES;
import com.valvalio.service.bean.BeanManager;

public class FileService extends BizService {

    private static final long serialVersionUID = 1L;

    public IDataset service(IData param) throws Exception {
        // The default -1 makes a request without ACTION return null at case -1.
        int action = param.getInt("ACTION", -1);
        String gw = param.getString("GW","false");
        FileBean bean = null;
        if("true".equals(gw))
            bean = BeanManager.createBean(GWFileBean.class);
        else
            bean = BeanManager.createBean(FileBean.class);
        IDataset ds = new DatasetList();
        IData file = null;
        
        switch (action) {

        // Null here and at the end of the switch are the only non-exception results that are not
        // datasets.
        case -1:
            return null;

        case 0:
            //通过FILE_ID与FTP_SITE获取文件信息
            file = bean.queryFileById(param.getString("FILE_ID"),param.getString("FTP_SITE"));
            // Both a null and an empty record count as not found and lead to an exception, not an
            // empty dataset.
            if(null != file && !file.isEmpty())
            {
                ds.add(file);
                return ds;
            }
            else 
                throw new BaseException("根据文件标识["+param.getString("FILE_ID")+"]找不到记录");
        case 1:
            // 获取文件的内容，返回多条记录使用","分割
            return bean.queryFileByIds(param.getString("FILE_ID"));

        case 2:

            // 逐个删除文件，并为每条记录设置结果码
            String[] fileIds = param.getString("FILE_ID", "").split(",");
            for (String fileId : fileIds) {
                file = bean.queryFileById(fileId, null);
                // Unknown ids are skipped silently; the result lists only the files that were
                // found, each with RESULT_CODE "true".
                if (null == file) {
                    continue;
                }
                bean.deleteFileById(fileId);
                file.put("RESULT_CODE", "true");
                ds.add(file);
            }
            return ds;

        case 3:
            // 插入文件
            file = new DataMap();
            // The returned dataset carries only the new FILE_ID, not the rest of the stored
            // record.
            file.put("FILE_ID", bean.createFile(param));
            ds.add(file);
            return ds;

        case 4:
            // 通过ftp站点名称获取FTP站点信息
            String ftpsite = param.getString("ftpSite");
            if(null == ftpsite || ftpsite.length()==0){
                throw new BaseException("FTP站点配置不能为空");
            }
            IData config = bean.queryFTPConfigByName(param);
            if(null != config && !config.isEmpty()){
                String passwd = config.getString("ACCT_PWD","");
                // A stored value such as "{3DES}xyz" loses its six-character prefix and "xyz" is
                // decrypted; any other value is returned as it is.
                if(passwd.startsWith("{3DES}")){
                    passwd = TripleDES.decrypt(passwd.substring(6));
                    config.put("ACCT_PWD",passwd);
                }
                ds.add(config);
                return ds;
            }
            else 
                throw new BaseException("FTP站点配置异常["+ftpsite+"]");
            
        // Only generates an id; no file record is written here.
        case 5:
            String fileId = bean.createFileId();
            file = new DataMap();
            file.put("FILE_ID", fileId);
            ds.add(file);
            return ds;
        }
        return null;
    }
}
