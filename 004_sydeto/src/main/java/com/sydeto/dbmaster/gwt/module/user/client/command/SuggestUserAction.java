/*
 * Carries a user search from client to server: a login fragment plus three filters.
 * SuggestUserActionHandler reads these through the getters, queries UserService and answers with a
 * SuggestUserResult wrapping a list of SuggestionModel entries. The package-private no-argument
 * constructor leaves every field at null or false, so the filters are set only through the public
 * constructor or the setters.
 */
package com.sydeto.dbmaster.gwt.module.user.client.command;

import com.sydeto.dbmaster.custom.field.client.SuggestionModel;
import com.sydeto.gwt.dispatch.shared.AbstractResult;
import com.sydeto.gwt.dispatch.shared.Action;

import java.util.List;

public class SuggestUserAction implements Action<SuggestUserAction.SuggestUserResult> {
    /**
     * Fragment to match against user names. The handler wraps any non-null value in asterisks,
     * while null is passed to the query unchanged.
     */
    private String login;
    private boolean includeDisabled;
    private boolean includeAdmins;
    /**
     * When true, the handler limits the search to the current project taken from its context. When
     * false, it passes null as the project.
     */
    private boolean projectOnly;

    /**
     * Result type for this action, whose list holds one SuggestionModel per matched user, built
     * from the highlighted user name.
     */
    public static class SuggestUserResult extends AbstractResult<List<SuggestionModel>> {
        SuggestUserResult(){
        }

        public SuggestUserResult(List<SuggestionModel> result) {
            super(result);
        }
    }

    SuggestUserAction(){
    }

    public SuggestUserAction(String login, boolean includeDisabled, boolean includeAdmins, boolean projectOnly){
        this.login = login;
        this.includeDisabled = includeDisabled;
        this.includeAdmins = includeAdmins;
        this.projectOnly = projectOnly;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public boolean isIncludeDisabled() {
        return includeDisabled;
    }

    public void setIncludeDisabled(boolean includeDisabled) {
        this.includeDisabled = includeDisabled;
    }

    public boolean isIncludeAdmins() {
        return includeAdmins;
    }

    public void setIncludeAdmins(boolean includeAdmins) {
        this.includeAdmins = includeAdmins;
    }

    public boolean isProjectOnly() {
        return projectOnly;
    }

    public void setProjectOnly(boolean projectOnly) {
        this.projectOnly = projectOnly;
    }
}
