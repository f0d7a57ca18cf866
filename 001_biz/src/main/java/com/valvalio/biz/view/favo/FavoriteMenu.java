/*
 * Page actions for the favorite-menu list: deletion sends the submitted page data to a delete
 * service and then re-runs the query, so setInfos gets the favorites that remain.
 */
package com.valvalio.biz.view.favo;

import com.valvalio.biz.view.BizPage;
import com.valvalio.common.data.IDataOutput;
import com.valvalio.common.data.IDataset;
import com.valvalio.service.client.ServiceFactory;

import org.apache.tapestry.IRequestCycle;

public abstract class FavoriteMenu extends BizPage {

	public abstract void setInfos(IDataset infos);

	public void deleteFavoriteMenus(IRequestCycle cycle) throws Exception {
		ServiceFactory.call("SYS_Menu_DeleteFavoriteMenus", createDataInput(getData()));
		// Reloading after the delete keeps the shown list in step with what is stored.
		queryFavoriteMenus(cycle);
	}

	public void queryFavoriteMenus(IRequestCycle cycle) throws Exception {
		IDataOutput output = ServiceFactory.call("SYS_Menu_QueryFavoriteMenus", createDataInput());
		setInfos(output.getData());
	}

}
