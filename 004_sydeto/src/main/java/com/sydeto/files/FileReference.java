package com.sydeto.files;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stored file of the current project; its streams take the file's read or write lock until
 * they are closed.
 */
public interface FileReference {
    long getId();

    String getName();

    long getSize();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
