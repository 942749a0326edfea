/*
 * GWT custom field serializer for PrimitiveSuggestionModel that transfers only its text and value.
 * deserialize reads the fields in the same order serialize writes them, text first, so changing
 * one method without the other corrupts the stream.
 */
package com.sydeto.gwt.suggestion.client.model;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

public class PrimitiveSuggestionModel_CustomFieldSerializer {
    public static void deserialize(SerializationStreamReader streamReader, PrimitiveSuggestionModel instance) throws SerializationException {
        instance.setText(streamReader.readString());
        instance.setValue(streamReader.readObject());
    }	

    public static void serialize(SerializationStreamWriter streamWriter, PrimitiveSuggestionModel instance) throws SerializationException {
        streamWriter.writeString(instance.getText());
        streamWriter.writeObject(instance.getValue());
    }	
}
