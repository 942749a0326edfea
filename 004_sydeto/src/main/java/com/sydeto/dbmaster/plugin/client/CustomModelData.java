/*
 * Keeps the suggestion's value and text in fields and sends the VALUE and TEXT property keys to
 * them, so access by key and the typed getters and setters see the same data. editor has no
 * property key and can be reached only through its accessors.
 */
package com.sydeto.dbmaster.plugin.client;

import com.sydeto.gwt.suggestion.client.model.ISuggestionModel;
import com.extjs.gxt.ui.client.data.BaseModelData;

/**
 * A suggestion model whose value, text and editor are fields; get and set answer the VALUE and
 * TEXT keys from them, any other property lives in the base map.
 */
public class CustomModelData<T> extends BaseModelData implements ISuggestionModel<T> {
    protected T value;
    protected String text;
    protected String editor;

    protected CustomModelData() {
    }

    public CustomModelData(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <X> X get(String property) {
        if (VALUE.equals(property)) {
            return (X) value;
        }
        if (TEXT.equals(property)) {
            return (X) text;
        }
        return super.get(property);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <X> X set(String property, X v) {
        // Returns the value it replaces. The cast to T is unchecked, so a value of the wrong type
        // is accepted here and fails only later, when it is read as T.
        if (VALUE.equals(property)) {
            X old = (X) value;
            value = (T) v;
            return old;
        }
        if (TEXT.equals(property)) {
            X old = (X) text;
            // A TEXT value that is not a String throws ClassCastException here, and the field
            // keeps its old value.
            text = (String) v;
            return old;
        }
        return super.set(property, v);
    }

    @Override
    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getEditor() {
        return editor;
    }

    @Override
    public void setEditor(String editor) {
        this.editor = editor;
    }
}
