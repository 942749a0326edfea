/*
 * Suggestion entry sent over GWT RPC and usable as GXT model data; it pairs a typed value with
 * display text and an editor name.
 */
package com.sydeto.gwt.suggestion.client.model;

import com.extjs.gxt.ui.client.data.ModelData;
import com.google.gwt.user.client.rpc.IsSerializable;

public interface ISuggestionModel<T> extends ModelData, IsSerializable {
    public static final String VALUE = "value";
    public static final String TEXT = "text";

    public T getValue();

    public String getText();
    public void setText(String text);

    public String getEditor();
    public void setEditor(String editor);
}
