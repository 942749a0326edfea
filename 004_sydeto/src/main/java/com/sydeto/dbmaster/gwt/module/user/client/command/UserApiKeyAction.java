/*
 * Asks the server, through UserApiKeyActionHandler, to update the API key of the user with userId,
 * with generateNew handed to UserService.updateApiKey. The answer is that user as a UIUser with
 * the raw key filled in.
 */
package com.sydeto.dbmaster.gwt.module.user.client.command;

import com.sydeto.dbmaster.gwt.module.user.client.model.UIUser;
import com.sydeto.gwt.dispatch.shared.Action;

public class UserApiKeyAction implements Action<UIUser>{
    private long userId;
    private boolean generateNew;

    UserApiKeyAction() {

    }

    public UserApiKeyAction(long userId, boolean generateNew) {
        this.userId = userId;
        this.generateNew = generateNew;
    }

    public boolean isGenerateNew() {
        return generateNew;
    }

    public void setGenerateNew(boolean generateNew) {
        this.generateNew = generateNew;
    }

    public long getUserId() {
        return userId;
    }
}
