/*
 * Converts a value of type T to and from byte streams, reading it back through a supplied class
 * loader, and reports for each value whether streaming applies.
 */
package com.sydeto.tools.impl.api;

import com.sydeto.tools.api.ToolHistoryClassDeserializationException;

import java.io.InputStream;
import java.io.OutputStream;

public interface DataSerializer<T> {
    boolean isStreamingSupported(T data);
    void serialize(T data, OutputStream stream);
    T deserialize(ClassLoader ooLoader, InputStream stream) throws ToolHistoryClassDeserializationException;
}
