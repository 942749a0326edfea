/*
 * Stores and restores objects with standard Java serialization, never in streaming mode. Both
 * directions wrap the caller's stream in a close shield. The object stream can then be closed here
 * while the underlying stream stays open for the caller, who owns it.
 */
package com.sydeto.tools.impl.serializer;

import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.tools.api.ToolHistoryClassDeserializationException;
import com.sydeto.tools.impl.api.DataSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ClassLoaderObjectInputStream;
import org.apache.commons.io.input.CloseShieldInputStream;
import org.apache.commons.io.output.CloseShieldOutputStream;

public class BaseDataSerializer implements DataSerializer<Serializable> {
    @Override
    public boolean isStreamingSupported(Serializable data) {
        return false;
    }
    
    @Override
    public void serialize(Serializable object, OutputStream os) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new CloseShieldOutputStream(os));
            oos.writeObject(object);
            // Flushing before the quiet close pushes buffered bytes to the caller's stream,
            // because errors from close are swallowed.
            oos.flush();
        } catch (IOException e) {
            throw new IllegalStateApiException(e);        
        } finally {
            IOUtils.closeQuietly(oos);
        }
    }
    
    @Override
    public Serializable deserialize(ClassLoader cl, InputStream is) {
        ObjectInputStream ois = null;
        try {
            // Classes are resolved through the given loader, so types defined only in a tool's
            // class loader can be read back.
            ois = new ClassLoaderObjectInputStream(cl,new CloseShieldInputStream(is));
            return (Serializable) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new ToolHistoryClassDeserializationException(e);
        } catch (InvalidClassException e){
            throw new ToolHistoryClassDeserializationException(e);
        } catch (Exception e) {
            throw new IllegalStateApiException(e);
        } finally {
            IOUtils.closeQuietly(ois);
        }
    }
}
