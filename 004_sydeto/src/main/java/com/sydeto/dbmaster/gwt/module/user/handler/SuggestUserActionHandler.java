/*
 * Serves SuggestUserAction by searching users through UserService and turning each hit into a
 * highlighted suggestion. The login fragment is wrapped in asterisks, the flags are passed
 * straight through, and the project filter comes from the handler's context only when projectOnly
 * is set. At most ten users, starting from offset 0, come back in the service's order.
 */
package com.sydeto.dbmaster.gwt.module.user.handler;

import com.sydeto.dbmaster.core.User;
import com.sydeto.dbmaster.custom.field.client.SuggestionModel;
import com.sydeto.dbmaster.gwt.module.user.client.command.SuggestUserAction;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.dbmaster.plugin.server.persistence.Security;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.suggestion.server.SuggestionHighlighter;
import com.sydeto.service.base.api.UserService;

import java.util.ArrayList;
import java.util.List;

@Security.CheckedAccessLegacy
public class SuggestUserActionHandler extends DbMasterActionHandler<SuggestUserAction, SuggestUserAction.SuggestUserResult> {

    public SuggestUserActionHandler() {
        super(SuggestUserAction.class);
    }

    @Override
    public SuggestUserAction.SuggestUserResult execute(ExecutionContext aContext, SuggestUserAction aAction)
            throws Exception {
        String login = aAction.getLogin();
        boolean includeDisabled = aAction.isIncludeDisabled();
        boolean includeAdmins = aAction.isIncludeAdmins();
        boolean projectOnly = aAction.isProjectOnly();

        // True for every non-null string, including empty: "ann" becomes "*ann*" and "" becomes
        // "**". A null login skips wrapping.
        if (login!=null && login.length()>=0) {
            login = "*" + login + "*";
        }

        UserService service = getInstance(UserService.class);
        // offset 0 and limit 10 cap the suggestions at ten. The project argument is the context's
        // current project or null.
        List<User> qresult = service.getUserList(login,includeDisabled, includeAdmins,projectOnly ? getContext().getCurrentProject() : null,0,10);
        List<SuggestionModel> list = new ArrayList<>(qresult.size());
        // Built from the same starred pattern that was sent to the query, so highlighting follows
        // the searched text.
        SuggestionHighlighter highlighter = new SuggestionHighlighter(login, '!', false);
        for (int i=0;i<qresult.size();i++) {
            list.add(new SuggestionModel(highlighter.highlight(qresult.get(i).getUserName())));
        }

        return new SuggestUserAction.SuggestUserResult(list);

    }
}
