/*
 * Variant of UIToolConfig that always reports itself visible, uses its caption as its shortcut and
 * adds a baseToolInvalid flag. refreshTo copies that flag after the inherited fields, and
 * cloneConfig builds its copy through refreshTo.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

public class UIToolAdhocConfig extends UIToolConfig{
    
    public static final String PARAM_SHARED="shared";
    
    boolean baseToolInvalid;
    
    @Override
    public UIToolAdhocConfig cloneConfig() {
        // Copies through refreshTo rather than field by field, so any field that refreshTo handles
        // is cloned too.
        UIToolAdhocConfig clone = new UIToolAdhocConfig();
        clone.refreshTo(this);
        return clone;
    }

    @Override
    public boolean isVisible() {
        return true;
    }
    
    @Override
    public void setVisible(boolean visible) {
        // nothing to do because all tools are visible
    }
    
    @Override
    public String getShortcut() {
        return caption;
    }
    
    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);
        // Throws ClassCastException if model is not a UIToolAdhocConfig; by then the superclass
        // fields have already been overwritten.
        UIToolAdhocConfig config=(UIToolAdhocConfig)model;
        baseToolInvalid=config.baseToolInvalid;
    }
    
    @Override
    public boolean isBaseToolInvalid(){
        return baseToolInvalid;
    }
    
    public void setBaseToolInvalid(boolean isInvalid){
        this.baseToolInvalid = isInvalid;
    }
}
