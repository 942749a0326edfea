/*
 * Concrete permission model whose role is one of three UIRole values, kept in a field and copied
 * along with the name fields by refreshTo.
 */
package com.sydeto.dbmaster.gwt.module.permission.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.google.gwt.core.client.GWT;

public class UIPermission extends UIGenericPermission<UIPermission.UIRole> {

    public static enum UIRole {
        FULL_CONTROL, CONTRIBUTOR, READONLY;
        private static final transient String[] VALUES = new String[] { "Full control", "Contributor", "Readonly" };

        @Override
        public String toString() {
            // In GWT client code a role shows as its readable label picked by ordinal, so VALUES
            // must stay in the same order as the constants; outside the client the constant name
            // is used.
            return GWT.isClient() ? VALUES[ordinal()] : super.toString();
        }
    }

    protected UIRole role;

    @Override
    public UIRole getRole() {
        return role;
    }

    @Override
    public void setRole(UIRole role) {
        this.role = role;
    }

    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        UIPermission newModel = (UIPermission) model;
        this.role     = newModel.role;
    }
}
