/*
 * Declares user account operations: lookup by id, name or remember token; creation, saving and
 * deletion; profile and API key updates; paged lists at three scopes of access; and a filtered
 * list. It also declares credential checks by user name and password or by API key, and both
 * checks may throw DisabledUserApiException.
 */
package com.sydeto.service.base.api;

import com.sydeto.dbmaster.core.Project;
import com.sydeto.dbmaster.core.User;
import com.sydeto.service.core.Slice;
import com.sydeto.service.core.exception.DisabledUserApiException;

import java.util.List;

public interface UserService {

    User findUserById(long userId);

    User createUser(User user);

    User saveUser(User user);

    User updateUserInfo(String userName, String fullName, String email);

    User updateApiKey(User user, boolean resetKey);

    void deleteUser(long userId);

    Slice<User> getAllUserList(int offset, int max);

    Slice<User> getAllAccessibleUserList(int offset, int max);

    Slice<User> getProjectAccessibleUserList(int offset, int max);

    List<User> getUserList(String filter, boolean activeOnly, boolean hideSystem, Project excludeProject, Integer offset, Integer limit);

    User checkCredential(String userName, String password) throws DisabledUserApiException;

    User checkCredential(String apiKey) throws DisabledUserApiException;

    User findUserByRememberToken(String token);

    /**
     * Takes only the token and names no user, unlike the other update methods.
     */
    void setRememberToken(String token);

    User findUserByName(String name);
}
