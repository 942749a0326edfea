/*
 * Saves one editor's column layout for one class by reconciling the incoming list of UI configs
 * against the stored display configs. Stored rows that match are updated, missing ones are
 * created, and leftover rows are deleted, so the stored set ends up mirroring the list. The first
 * pass covers the current user's rows. When the action asks to save as default, a second pass does
 * the same for the project's default rows, which have no user, and that requires full control. The
 * method is marked transactional, so both passes run in one transaction.
 */
package com.sydeto.dbmaster.custom.field.server.handler;

import com.sydeto.dbmaster.core.Permission.Role;
import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.DisplayCustomFieldConfig;
import com.sydeto.dbmaster.custom.field.client.editor.command.SaveCustomEditorConfigAction;
import com.sydeto.dbmaster.custom.field.client.editor.model.UIDisplayCustomFieldConfig;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.LegacyDbMasterActionHandler;
import com.sydeto.dbmaster.plugin.server.persistence.Security.CheckedAccessLegacy;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.VoidResult;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.google.inject.persist.Transactional;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.TypedQuery;

/**
 * Any of the three listed roles may call this handler; the stricter full-control role is checked
 * inside, and only for default saves.
 */
@CheckedAccessLegacy(roles = { Role.READONLY, Role.CONTRIBUTOR, Role.FULL_CONTROL })
public class SaveCustomEditorConfigActionHandler extends LegacyDbMasterActionHandler<SaveCustomEditorConfigAction, VoidResult> {

    public SaveCustomEditorConfigActionHandler() {
        super(SaveCustomEditorConfigAction.class);
    }

    @Override
    @Transactional
    public VoidResult execute(ExecutionContext context, SaveCustomEditorConfigAction action) throws Exception {
        String editorId = action.getPanelId();
        String clazz = action.getClazz();
        boolean saveAsDefault = action.isSaveAsDefault();
        List<UIDisplayCustomFieldConfig> configs = action.getConfig();

        // This check runs before any query or write, so a default save by a user without full
        // control changes nothing, not even the user's own rows.
        if (saveAsDefault) {
            if (!ctx.isUserInRole(Role.FULL_CONTROL)) {
                throw new AuthorizationApiException(Role.FULL_CONTROL+" required");
            }
        }
        // The assert only runs when assertions are enabled; in either case the client class id is
        // used unchanged as the server id.
        assert clazz.toLowerCase().equals(clazz); // make sure, class is client format
        String serverClassId=clazz;


        TypedQuery<DisplayCustomFieldConfig> query = em.createNamedQuery("DisplayCustomFieldConfig.findByEditorClass", DisplayCustomFieldConfig.class);
        query.setParameter("userId", ctx.getCurrentUser().getId());
        query.setParameter("projectId", ctx.getCurrentProject().getId());
        query.setParameter("editorId", editorId);
        query.setParameter("clazz", serverClassId);
        // Rows are keyed by custom field id so each incoming entry can find its stored row;
        // matched entries are removed, so whatever remains afterwards is stored rows absent from
        // the list.
        Map<Long, DisplayCustomFieldConfig> map = new HashMap<>();
        for (DisplayCustomFieldConfig c : query.getResultList()) {
            map.put(c.getConfig().getId(), c);
        }

        // The position in the incoming list becomes the stored index, so list order sets column
        // order; for example, list [7, 3] gives field 7 index 0 and field 3 index 1.
        int index = 0;
        for (UIDisplayCustomFieldConfig c : configs) {
            long configId = c.getCustomFieldId();
            if (map.containsKey(configId)) {
                DisplayCustomFieldConfig sc = map.get(configId);
                sc.setEditable(c.isEditable());
                sc.setFixed(c.isFixed());
                sc.setShow(c.isShow());
                sc.setSortable(c.isSortable());
                sc.setWidth(c.getWidth());
                sc.setIndex(index);
                sc.setEditorId(editorId);
                // The cast narrows the column span to a byte, so values outside -128..127 wrap
                // around.
                sc.setColSpan((byte) (c.getColSpan()));
                map.remove(configId);
            } else {
                // A field with no stored row for this user must belong to the current project;
                // otherwise the request is rejected with an authorization error.
                CustomFieldConfig cf = em.find(CustomFieldConfig.class, configId);
                if (cf.getProject().getId() != ctx.getCurrentProject().getId()) {
                    throw new AuthorizationApiException("Invalid project");
                }
                DisplayCustomFieldConfig sc = new DisplayCustomFieldConfig();
                sc.setConfig(cf);
                // New rows belong to the current user, matching the user filter of the first
                // query, so they are found again on the next save.
                sc.setUser(ctx.getCurrentUser());
                sc.setEditable(c.isEditable());
                sc.setFixed(c.isFixed());
                sc.setShow(c.isShow());
                sc.setSortable(c.isSortable());
                sc.setWidth(c.getWidth());
                sc.setIndex(index);
                sc.setEditorId(editorId);
                sc.setColSpan((byte) (c.getColSpan()));
                em.persist(sc);
            }
            index++;
        }
        // Leftover rows are deleted, so omitting a field removes its row rather than hiding it;
        // with stored fields {3, 5, 7} and list [7, 3], rows 7 and 3 are updated and row 5 is
        // deleted.
        for (DisplayCustomFieldConfig d : map.values()) {
            em.remove(d);
        }

        // The default rows go through the same reconciliation, found by project, editor and class
        // without a user filter.
        if (saveAsDefault) {
            query = em.createNamedQuery("DisplayCustomFieldConfig.findDefaulByEditorClass", DisplayCustomFieldConfig.class);
            query.setParameter("projectId", ctx.getCurrentProject().getId());
            query.setParameter("editorId", editorId);
            query.setParameter("clazz", serverClassId);
            // The map is reused, so clearing it drops rows left over from the first pass, which
            // were already handed to remove.
            map.clear();
            for (DisplayCustomFieldConfig c : query.getResultList()) {
                map.put(c.getConfig().getId(), c);
            }

            index = 0;
            for (UIDisplayCustomFieldConfig c : configs) {
                long configId = c.getCustomFieldId();
                if (map.containsKey(configId)) {
                    DisplayCustomFieldConfig sc = map.get(configId);
                    sc.setEditable(c.isEditable());
                    sc.setFixed(c.isFixed());
                    sc.setShow(c.isShow());
                    sc.setSortable(c.isSortable());
                    sc.setWidth(c.getWidth());
                    sc.setIndex(index);
                    sc.setEditorId(editorId);
                    sc.setColSpan((byte) (c.getColSpan()));
                    map.remove(configId);
                } else {
                    CustomFieldConfig cf = em.find(CustomFieldConfig.class, configId);
                    if (cf.getProject().getId() != ctx.getCurrentProject().getId()) {
                        throw new AuthorizationApiException("Invalid project");
                    }
                    DisplayCustomFieldConfig sc = new DisplayCustomFieldConfig();
                    sc.setConfig(cf);
                    // Default rows carry no user, unlike the personal rows created in the first
                    // pass.
                    sc.setUser(null);
                    sc.setEditable(c.isEditable());
                    sc.setFixed(c.isFixed());
                    sc.setShow(c.isShow());
                    sc.setSortable(c.isSortable());
                    sc.setWidth(c.getWidth());
                    sc.setIndex(index);
                    sc.setEditorId(editorId);
                    sc.setColSpan((byte) (c.getColSpan()));
                    em.persist(sc);
                }
                index++;
            }
            // Default rows for fields not in the list are deleted the same way as in the first
            // pass.
            for (DisplayCustomFieldConfig d : map.values()) {
                em.remove(d);
            }
        }

        return VoidResult.SUCCESS;
    }
}
