/*
 * A client entity holding one display text, which it exposes both through a plain getter and
 * through the generic property lookup under the key TEXT.
 */
package com.sydeto.dbmaster.gwt.module.merge.client.model;

import com.sydeto.persistence.shared.entity.UIBaseEntity;

import java.util.Collection;

public class UIManualMapObject extends UIBaseEntity{
    public static final String TEXT = "text";
    
    private String text;
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        // Answers the text key here, so a grid or binder asking for it never reaches the base
        // class.
        if (TEXT.equals(property))
            return (X)text;
        return super.get(property);
    }
    
    @Override
    public Collection<String> getPropertyNames() {
        // Adds TEXT to the collection the base class returns, so the result lists the base names
        // plus text; this relies on that collection accepting add.
        Collection<String> propertyNames = super.getPropertyNames();
        propertyNames.add(TEXT);
        return propertyNames;
    }
}
