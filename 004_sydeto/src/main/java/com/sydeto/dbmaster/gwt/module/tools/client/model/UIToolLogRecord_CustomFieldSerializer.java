/*
 * GWT RPC custom field serializer for UIToolLogRecord. serialize writes the execution id, index,
 * severity, date and message in that order. deserialize reads them back in the same order into an
 * instance that already exists. Both methods have to keep the same order and matching read and
 * write types, or values land in the wrong fields.
 */
package com.sydeto.dbmaster.gwt.module.tools.client.model;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.client.rpc.SerializationStreamReader;
import com.google.gwt.user.client.rpc.SerializationStreamWriter;

import java.util.Date;

public class UIToolLogRecord_CustomFieldSerializer {
    public UIToolLogRecord_CustomFieldSerializer()
    {
    }

    public static void deserialize(
        SerializationStreamReader streamReader, UIToolLogRecord instance)
        throws SerializationException
    {
        instance.setExecutionId(streamReader.readLong());
        instance.setIndex(streamReader.readInt());
        // Severity and Date travel through readObject and writeObject, so they can be null and
        // have to be serializable by GWT RPC themselves.
        instance.setSeverity((UIToolLogRecord.Severity) streamReader.readObject());
        instance.setDate((Date) streamReader.readObject());
        instance.setMessage(streamReader.readString());
    }

    public static void serialize(
        SerializationStreamWriter streamWriter, UIToolLogRecord instance)
        throws SerializationException
    {
        streamWriter.writeLong(instance.getExecutionId());
        streamWriter.writeInt(instance.getIndex());
        streamWriter.writeObject(instance.getSeverity());
        streamWriter.writeObject(instance.getDate());
        streamWriter.writeString(instance.getMessage());
    }
}
