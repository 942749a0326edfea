/*
 * Permission entity built on UIGenericPermission whose role is one of the UIToolRole levels.
 * refreshTo copies the role after the inherited fields.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.sydeto.dbmaster.gwt.module.permission.client.model.UIGenericPermission;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.google.gwt.core.client.GWT;

public class UIToolPermission extends UIGenericPermission<UIToolPermission.UIToolRole> {
    
    public enum UIToolRole {
        VIEW, EXECUTE, FULL
        ;

        @Override
        public String toString()
        { // display captions on the client, constant names on the server
            // For example, EXECUTE (ordinal 1) shows as "Execute tool" in the browser, while
            // server code gets "EXECUTE". VALUES has to keep one caption per constant, in
            // declaration order.
            if (GWT.isClient())
            {
                return VALUES[ordinal()];
            }
            else
            {
                return super.toString();
            }
        }
        
        /**
         * The captions are HTML text: the third uses the &amp; entity so that it renders as an
         * ampersand.
         */
        private static final transient String VALUES[] = {
            "View history", "Execute tool", "View history &amp; execute tool"
        };
    }
    private UIToolRole role;
    
    @Override
    public UIToolRole getRole() {
        return role;
    }

    @Override
    public void setRole(UIToolRole role) {
        this.role=role;
    }
    
    @Override
    public void refreshTo(UIBaseEntity model){
        super.refreshTo(model);
        // Throws ClassCastException if model is not a UIToolPermission. The inherited fields have
        // already been copied by then.
        UIToolPermission newModel = (UIToolPermission)model;
        role = newModel.role;
    }

}
