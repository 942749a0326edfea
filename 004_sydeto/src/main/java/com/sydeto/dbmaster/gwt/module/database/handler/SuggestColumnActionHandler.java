/*
 * Suggests up to ten "object.column" names for typed text, reading column and owner names with
 * native SQL. A first, case-sensitive pass matches the text as a camel-case pattern. If it returns
 * fewer than ten rows, a second, case-insensitive substring pass fills the rest and excludes names
 * already found. Each result is highlighted by a highlighter set to the pattern of the pass that
 * found it.
 */
package com.sydeto.dbmaster.gwt.module.database.handler;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.custom.field.client.SuggestionModel;
import com.sydeto.dbmaster.gwt.module.database.client.legacy.SuggestColumnAction;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.LegacyDbMasterActionHandler;
import com.sydeto.dbmaster.plugin.server.persistence.Security;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.suggestion.server.SuggestionHighlighter;
import com.google.inject.persist.Transactional;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;

@Security.CheckedAccessLegacy(roles = { Permission.Role.CONTRIBUTOR, Permission.Role.FULL_CONTROL})
public class SuggestColumnActionHandler extends LegacyDbMasterActionHandler<SuggestColumnAction, SuggestColumnAction.SuggestColumnResult> {
    public SuggestColumnActionHandler() {
        super(SuggestColumnAction.class);
    }

    @Override
    @Transactional
    public SuggestColumnAction.SuggestColumnResult execute(ExecutionContext context, SuggestColumnAction action) throws Exception {
        String upper;
        String text = action.getText();
        // Null or empty text matches every name in both passes.
        if (text == null || text.length() == 0) {
            upper = "%";
            text = "%";
        } else {
            // escape LIKE wildcards, map ? and * to SQL wildcards, then build a camel-case pattern
            text = text.trim().replaceAll("!", "!!").replaceAll("_", "!_").replaceAll("%", "!%").replaceAll("\\?", "_").replaceAll("\\*", "%");
            // The replacement order matters: ! is doubled first so the escapes added for _ and %
            // are not escaped again, and ? and * become wildcards only after escaping so they stay
            // unescaped. The second pass uses this text as a plain substring.
            upper = "%" + text + "%";
            // Each uppercase letter starts a segment that is followed by %. The leading A makes a
            // first lowercase run a segment too and is then dropped, so fooBar gives Afoo%Bar% and
            // finally %foo%Bar%.
            text = ("A" + text).replaceAll("(\\p{Lu}[^\\p{Lu}]*)", "$1%");
            text = "%" + text.substring(1);
        }

        Query q = em.createNativeQuery("select mo.name || '.' || c.name as s from db_column c inner join db_model_object mo on mo.id=c.owner_id "
                + "where mo.name || '.' || c.name like :pattern escape '!' ");
        q.setMaxResults(10);
        q.setParameter("pattern", text);
        List<String> qresult = q.getResultList();

        int count = qresult.size();
        ArrayList<SuggestionModel> alist = new ArrayList<SuggestionModel>(10);

        SuggestionHighlighter highlighter = new SuggestionHighlighter(text, '!', false);
        for (int i = 0; i < count; i++) {
            alist.add(new SuggestionModel(highlighter.highlight(qresult.get(i))));
        }

        // A full first pass skips the second one. Otherwise each earlier hit gets its own numbered
        // exclude parameter so no name is suggested twice, and the limit is whatever remains of
        // ten.
        if (qresult.size() < 10) {
            StringBuilder sbuf = new StringBuilder("select mo.name || '.' || c.name as s from db_column c inner join db_model_object mo on mo.id=c.owner_id "
                    + "where upper(mo.name || '.' || c.name) like upper(:upper) escape '!' ");
            if (!qresult.isEmpty()) {
                for (int i = 0; i < qresult.size(); i++) {
                    sbuf.append(" and mo.name || '.' || c.name <> :exclude" + i + " ");
                }
            }
            q = em.createNativeQuery(sbuf.toString());
            q.setMaxResults(10 - qresult.size());
            q.setParameter("upper", upper);
            for (int i = 0; i < qresult.size(); i++) {
                q.setParameter("exclude" + i, qresult.get(i));
            }
            qresult = q.getResultList();
            count = qresult.size();

            // The highlighter is re-initialised with the substring pattern of the second pass.
            highlighter.init(upper, '!', true);
            for (int i = 0; i < count; i++) {
                alist.add(new SuggestionModel(highlighter.highlight(qresult.get(i))));
            }
        }

        return new SuggestColumnAction.SuggestColumnResult(alist);
    }
}
