/*
 * Declares paged, filtered and sorted loading of UIMarketPlugin pages, one call for available
 * plugins and one for installed; only the available load takes a force flag.
 */
package com.sydeto.dbmaster.gwt.module.market.service;

import com.sydeto.dbmaster.gwt.module.market.client.model.UIMarketPlugin;
import com.sydeto.persistence.shared.ExPagingLoadResult;
import com.extjs.gxt.ui.client.data.SortInfo;

public interface MarketOsgiGwtService {
  ExPagingLoadResult<UIMarketPlugin> loadAvailable(int offset, int limit, boolean force, String filter, SortInfo sortInfo);
  
  ExPagingLoadResult<UIMarketPlugin> loadInstalled(int offset, int limit, String filter, SortInfo sortInfo) ;
}
