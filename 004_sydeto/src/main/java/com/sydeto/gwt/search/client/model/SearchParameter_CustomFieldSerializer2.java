/*
 * Writes a SearchParameter to a GWT RPC stream and reads it back field by field, using its
 * package-private fields directly. Both methods first handle the identity fields, the suggestion
 * fields and the type, then branch on the type to choose which value fields follow. deserialize
 * must therefore read exactly what serialize wrote, in the same order. Fields outside these
 * branches, such as multiple, required, width, height and the non-string multi arrays, are not
 * transferred and keep their defaults in a deserialized instance.
 */
package com.sydeto.gwt.search.client.model;

import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

import java.util.Date;

public class SearchParameter_CustomFieldSerializer2 {
    public static void deserialize(SerializationStreamReader streamReader, SearchParameter instance) throws SerializationException {
        instance.fieldId = streamReader.readString();
        instance.fieldLabel = streamReader.readString();

        instance.suggestion = streamReader.readString();
        instance.suggestionEditable = streamReader.readBoolean();
        instance.suggestionForce = streamReader.readBoolean();
        instance.disableSuggestionCache = streamReader.readBoolean();
        // The type must be read before the switch because it selects the remaining fields. A null
        // type throws NullPointerException, and FILE_REF has no case, so nothing follows it in the
        // stream.
        instance.type = (UICustomFieldConfig.UICustomType) streamReader.readObject();
        
        switch(instance.type){
        case STRING:
        case TEXT:
        case HTML:
            // Reads one string, then two objects, mirroring the writeString and writeObject calls
            // in serialize. Each read must use the same method as its matching write.
            instance.defaultString = streamReader.readString();
            instance.defaultStrings = (String[]) streamReader.readObject();
            instance.multiStrings = (String[]) streamReader.readObject();
            break;
        case INTEGER:
            instance.defaultInteger = (Long) streamReader.readObject();
            instance.defaultIntegers=(Long[]) streamReader.readObject();
            break;
        case FLOAT:
            instance.defaultFraction = (Double) streamReader.readObject();
            instance.defaultFloats=(Double[]) streamReader.readObject();
            break;                
        case DATE:
            instance.defaultDate = (Date) streamReader.readObject();
            instance.defaultDates=(Date[]) streamReader.readObject();
            break;                
        case BOOLEAN:
            instance.defaultBoolean = (Boolean) streamReader.readObject();
            break;
        }
    }

    public static void serialize(SerializationStreamWriter streamWriter, SearchParameter instance) throws SerializationException {
        streamWriter.writeString(instance.fieldId);
        streamWriter.writeString(instance.fieldLabel);
        
        streamWriter.writeString(instance.suggestion);
        streamWriter.writeBoolean(instance.suggestionEditable);
        streamWriter.writeBoolean(instance.suggestionForce);
        streamWriter.writeBoolean(instance.disableSuggestionCache);
        // The enum is written as an object, and it must come before the switch so that deserialize
        // branches the same way.
        streamWriter.writeObject(instance.type);
        
        switch(instance.type){
        case STRING:
        case TEXT:
        case HTML:
            streamWriter.writeString(instance.defaultString);
            streamWriter.writeObject(instance.defaultStrings);
            streamWriter.writeObject(instance.multiStrings);
            break;
        case INTEGER:
        	streamWriter.writeObject(instance.defaultInteger);
            streamWriter.writeObject(instance.defaultIntegers);
            break;
        case FLOAT:
        	streamWriter.writeObject(instance.defaultFraction);
            streamWriter.writeObject(instance.defaultFloats);
            break;                
        case DATE:
        	streamWriter.writeObject(instance.defaultDate);
            streamWriter.writeObject(instance.defaultDates);
            break;                
        case BOOLEAN:
        	streamWriter.writeObject(instance.defaultBoolean);
            break;
        }        
        
    }
}
