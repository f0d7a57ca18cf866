/*
 * Serves read-only lookups of static reference data, each method creating a fresh DAO or bean per
 * call and returning what it yields. Most queryAll methods read from the "cen1" data source, while
 * the area and department queries use "sys"; none of them reads its IData argument. The generic
 * methods getStaticValue and getList take table, key, name and array parameters under the same
 * names StaticUtil sends, and getStaticData reshapes one static type's rows into a map keyed by
 * DATA_ID.
 */
package com.valvalio.biz.service.staticparam;

import com.valvalio.biz.bean.staticparam.StaticParamBean;
import com.valvalio.biz.bean.staticparam.StaticParamDAO;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataset;
import com.valvalio.common.data.impl.DataMap;
import com.valvalio.common.data.impl.DatasetList;
import com.valvalio.database.dao.DAOManager;
import com.valvalio.service.BaseService;
import com.valvalio.service.bean.BeanManager;

public class StaticParamService extends BaseService
{
	private static final long serialVersionUID = 1L;

	// 获取全部的静态信息
    public IDataset getAllStaticData(IData data) throws Exception
    {
		// Goes through StaticParamBean, created by BeanManager rather than DAOManager, and ignores
		// the request.
		StaticParamBean tableStatic = BeanManager.createBean(StaticParamBean.class);
        return tableStatic.queryAllStaticData();
    }	
	
    public IDataset queryAllAreaData(IData data) throws Exception
    {
        // Uses the "sys" data source rather than "cen1"; queryAllDepartData does the same, so
        // changing either one changes which database is read.
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "sys");
        return dao.queryAllAreaData();
    }
    
    public IDataset queryAllBankData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllBankData();
    }
    
    public IDataset queryAllSuperBankData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllSuperBankData();
    }
    
    public IDataset queryAllBrandData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllBrandData();
    }
    
    public IDataset queryAllProductData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllProductData();
    }
    

    public IDataset queryAllVipTypeData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllVipTypeData();
    }
    
    public IDataset queryAllServiceStateData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllServiceStateData();
    }
    
    public IDataset queryAllVipClassData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllVipClassData();
    }
    
    public IDataset queryAllUserTypeData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllUserTypeData();
    }
    
    public IDataset queryAllPlatsvcData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllPlatsvcData();
    }
    
    public IDataset queryAllDepartData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "sys");
        return dao.queryAllDepartData();
    }
    
    public IDataset queryAllTagData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllTagData();
    }
    
    public IDataset queryAllResTypeData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllResTypeData();
    }
    
    public IDataset queryAllTradeTypeData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");  

        return dao.queryAllTradeTypeData();
    }
    
    public IDataset queryAllProductCompData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");  
        return dao.queryAllProductCompData();
    }
    
    public IDataset queryAllPackageData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");  
        return dao.queryAllPackageData();
    }
    
    public IDataset queryAllServiceData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");  
        return dao.queryAllServiceData();
    }
    
    public IDataset queryAllProductTypeData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllProductTypeData();
    }
    
    public IDataset queryAllRelationData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllRelationData();
    }

    public IDataset queryAllPtypeProductData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllPtypeProductData();
    }
    
    public IDataset queryAllPayModeData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllPayModeData();
    }

    public IDataset queryAllCustCityData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllCustCityData();
    }
     
    public IDataset queryAllScoreTypeData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllScoreTypeData();
    }
     
    public IDataset queryAllDiscntData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllDiscntData();
    }
     
    public IDataset queryAllInmodeData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllInmodeData();
    }
     
    public IDataset queryAllRelationRoleData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllRelationRoleData();
    }
     
    public IDataset queryAllStaffOperTypeData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllStaffOperTypeData();
    }
     
    /**
     * Looks up one value: DATA_SOURCE, TABLE_NAME, NAME, KEYS and VALUES from the request go to
     * StaticParamBean.getStaticValue, and the answer comes back as a one-row dataset whose VALUE
     * field holds it, the shape StaticUtil.paramTranslate reads with first().getString("VALUE").
     */
    public IDataset getStaticValue(IData data) throws Exception
    {
		StaticParamBean tableStatic = BeanManager.createBean(StaticParamBean.class);
		String datasource = data.getString( "DATA_SOURCE" );
		String table_name = data.getString( "TABLE_NAME" );
		String name = data.getString( "NAME" );
		Object okeys = data.get( "KEYS" );
		Object ovalues = data.get( "VALUES" );
		// Without a table name or key array there is nothing to look up, so null is returned
		// instead of a dataset; StaticUtil.paramTranslate answers any null or empty result with
		// its default value.
		if( null == table_name || null == okeys )
			return null;
		
		IData value = new DataMap();
		// KEYS and VALUES must arrive as String[], or the cast throws ClassCastException; a
		// missing VALUES passes on as null, and DATA_SOURCE and NAME are handed on unchecked.
		value.put( "VALUE", tableStatic.getStaticValue( datasource, table_name, (String[])okeys, name,
				(String[])ovalues ) );

		return new DatasetList( value );
    }
    
	/**
	 * Returns rows of the named table from StaticParamBean.queryListByTable, with KEY and NAME
	 * passed through and optional parallel COLUMNS and VALUES arrays.
	 */
	public IDataset getList( IData data ) throws Exception
	{
		StaticParamBean tableStatic = BeanManager.createBean(StaticParamBean.class);
		String datasource = data.getString( "DATA_SOURCE" );
		String table_name = data.getString( "TABLE_NAME" );
		String key = data.getString( "KEY" );
		String name = data.getString( "NAME" );
		Object ocolumns = data.get( "COLUMNS" );
		Object ovalues = data.get( "VALUES" );
		
		// With no COLUMNS entry the four-argument query runs and VALUES is ignored; StaticUtil's
		// no-column and single-column wrappers always send an array, possibly empty, so they reach
		// the six-argument call.
		if( null == ocolumns )
			return tableStatic.queryListByTable( datasource, table_name, key, name );
		
        return tableStatic.queryListByTable( datasource, table_name, key, name, (String[])ocolumns, (String[])ovalues );
	}
    
    /**
     * Turns the rows queryStatics returns for TYPE_ID into one map from each row's DATA_ID to the
     * whole row, wrapped in a one-element dataset so callers can pick an entry by id.
     */
    public IDataset getStaticData(IData data) throws Exception
    {
        String typeId = data.getString("TYPE_ID");
        StaticParamBean bean = BeanManager.createBean(StaticParamBean.class);
        IData result = new DataMap();

        IDataset dataset = bean.queryStatics(typeId);

        // Rows sharing a DATA_ID overwrite each other and the last wins; rows with DATA_ID "1",
        // "2", "1" give two entries, "1" holding the third row. With no rows the dataset still
        // holds one empty map.
        for (int i = 0; i < dataset.size(); i++)
        {
            IData item = (IData) dataset.get(i);
            result.put(item.getString("DATA_ID"), item);
        }

        return new DatasetList(result);
    }
    
    /**
     * Same name as BizEnvService.queryAllBizEnvData, but reads through StaticParamDAO instead of
     * BizEnvDAO, both on "cen1".
     */
    public IDataset queryAllBizEnvData(IData data) throws Exception
    {
        StaticParamDAO dao = DAOManager.createDAO(StaticParamDAO.class, "cen1");
        return dao.queryAllBizEnvData();
    }
}
