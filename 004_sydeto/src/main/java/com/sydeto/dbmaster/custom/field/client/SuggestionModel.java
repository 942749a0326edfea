package com.sydeto.dbmaster.custom.field.client;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One suggestion line; the text is HTML with the matched parts highlighted.
 */
public class SuggestionModel implements IsSerializable {
    private String text;

    SuggestionModel() {
    }

    public SuggestionModel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
