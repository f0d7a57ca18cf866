/*
 * Static helpers that classify a staff member by id: a permission check, a department-kind test,
 * and membership in the SUPER_STAFF_ID static list, with staff details fetched from the
 * SYS_Security_GetStaffInfo service.
 */
package com.valvalio.biz.util;

import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataInput;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.privm.CheckPriv;
import com.valvalio.service.client.ServiceFactory;

public final class StaffUtil {
    private final static String PROV_DATA_RIGHT = "SYS_PROVINCE";

    /** 判断当前用户是否省管理者,PROV_DATA_RIGHT权限 */
    public static boolean isProv(String staffId) throws Exception {
        return CheckPriv.checkPermission(staffId, PROV_DATA_RIGHT, "1");
    }
    
    public static boolean isCustServ(String staffId)
    {
    	// getStaffInfo returns an empty map rather than null on failure, so a failed lookup ends
    	// as a missing DEPART_KIND_CODE and false.
    	IData staff = getStaffInfo(staffId);
    	if(null==staff)
    	{
    		return false;
    	}
    	
    	String departKindCode = staff.getString("DEPART_KIND_CODE");
    	if("910".equals(departKindCode))
    		return true;
    	else
    		return false;
    }

    public static boolean isAgent(String staffId)
    {
    	return false;
    }

	//判断是否是超级员工
	public static boolean isSuperStaff(String staffId)
	{
		if(staffId == null || "".equals(staffId))
			return false;
		
		IDataset superstaffs = null;
		
		// Any failure reading the list counts as not a super staff member instead of propagating.
		try
		{
			superstaffs = StaticUtil.getStaticList("SUPER_STAFF_ID");
		}
		catch(Exception e)
		{
			return false;
		}
		
		if(superstaffs!=null&&superstaffs.size()>0)
		{
			int size = superstaffs.size();
			for(int i = 0; i < size; i++)
			{
				IData data = superstaffs.getData(i);
				// Matches on each row's DATA_ID; a row without one never equals the non-empty id.
				if(staffId.equals(data.getString("DATA_ID")))
					return true;
			}
		}
		    
		return false;
	}       

	//获取员工数据
	public static IData getStaffInfo(String staffId)
	{
		try{
			IDataInput input = new DataInput();
			input.getData().put("STAFF_ID", staffId);

			IDataOutput output = ServiceFactory.call("SYS_Security_GetStaffInfo", input);
			IDataset ds = output.getData();

			// Only the first row of the result is used; errors are printed and swallowed, leaving
			// an empty DataMap.
			if(null != ds && ds.size() > 0)
            {
            	return ds.getData(0);
            }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        return new DataMap();  
	}
}
