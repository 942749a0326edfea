/*
 * Store backend for user administration, turning UIUser edits into User entities through
 * UserService. Creation copies the model and hashes the password. Deletion goes by entity id.
 * Updates take one of two paths, chosen by whether a config map is present: with config, the
 * signed-in user's own profile is updated; without it, an administrator edit is saved. Paging
 * returns all users for the given offset and limit.
 */
package com.sydeto.dbmaster.gwt.module.user.handler;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.dbmaster.gwt.wire.dispatch.store.AbstractBackendService;
import com.sydeto.gwt.dispatch.shared.DispatchException;
import com.sydeto.service.base.api.UserService;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.Slice;
import com.sydeto.util.Hash;
import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.data.RpcMap;
import com.extjs.gxt.ui.client.data.SortInfo;
import com.google.inject.persist.Transactional;

import java.util.Map;

public class UserBackendService
        extends AbstractBackendService<User, UIUser, Object>{

    @Override
    public Slice<User> pageLoad(int offset, int limit, SortInfo sort, ModelData config) {
        final UserService storeService = getInstance(UserService.class);

        // Returns the service's slice for offset and limit as it is.
        Slice<User> users = storeService.getAllUserList(offset,limit);
        
        return users;
    }

    @Override
    public User onCreate(com.extjs.gxt.ui.client.data.RpcMap config, UIUser model) {
        User user = new User();
        // The user id is set to the user name, so the login doubles as the id.
        user.setUserId(model.getUserName());
        user.setUserName(model.getUserName());
        user.setAdmin(model.isAdmin());
        user.setDisabled(model.isDisabled());
        user.setCreateProject(model.isCreateProject());
        user.setFirstName(model.getFirstName());
        user.setLastName(model.getLastName());
        user.setEmail(model.getEmail());
        // Only the Hash.hash result of the plain password from the model is stored.
        user.setPassword(Hash.hash(model.getPassword()));
        
        UserService storeService = getInstance(UserService.class);
        return storeService.createUser(user);
    }

    @Override
    public void onDelete(RpcMap config, UIUser model) {
        UserService storeService = getInstance(UserService.class);
         // Deletes by the entity id from UIBaseEntity, not by user name.
         storeService.deleteUser(model.getId());
    }

    @Override
    @Transactional
    public User onUpdate(RpcMap config, UIUser model, Map<String, Object> changes) throws DispatchException {
        UserService storeService = getInstance(UserService.class);
        User u = storeService.findUserById(model.getId());
        if (config!=null) {
            // Own profile: in one transaction the new password is written with updateUserInfo's
            // merge of the signed-in user
            if(model.getPassword()!=null) {
                getInstance(ISecurityContext.class).getCurrentUser().setPassword(Hash.hash(model.getPassword()));
            }
            // Only first name, last name and email are passed on; the admin, disabled and
            // createProject flags from the model are ignored on this path.
            return storeService.updateUserInfo(model.getFirstName(),model.getLastName(),model.getEmail());
        } else {
            // A null password keeps the stored hash, so editing other fields does not clear it.
            if(model.getPassword()!=null) {
                u.setPassword(Hash.hash(model.getPassword()));
            }
            u.setAdmin(model.isAdmin());
            u.setDisabled(model.isDisabled());
            u.setCreateProject(model.isCreateProject());
            u.setFirstName(model.getFirstName());
            u.setLastName(model.getLastName());
            u.setEmail(model.getEmail());
            // The user name is left unchanged; saveUser's returned entity is what the store gets
            // back.
            return storeService.saveUser(u);
        }
    }
}
