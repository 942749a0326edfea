/*
 * Pages through users for the permission screens, choosing between two UserService lists by a flag
 * in the request config.
 */
package com.sydeto.dbmaster.gwt.module.permission.handler;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.core.Slice;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.SortInfo;

public class UserPermissionBackendService 
    extends AbstractBackendService<User, UIUser, Object> {  
      
  @Override
  public Slice<User> pageLoad(int offset, int limit, SortInfo sort, ModelData config){
    Boolean p=(Boolean)config.get("p");
    // Only an explicit true in "p" selects the project-accessible list; false or a missing value,
    // which leaves p null, selects all accessible users, and a non-Boolean value throws
    // ClassCastException.
    boolean project=new Boolean(true).equals(p);
    UserService userService = getInstance(UserService.class);
    return project? userService.getProjectAccessibleUserList(offset,limit) 
                  : userService.getAllAccessibleUserList(offset,limit);       
  }

}
