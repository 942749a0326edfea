/*
 * Handle to one stored file, identified by a reference id. It hands out at most one stream at a
 * time, either an output or an input stream, never both. Opening a stream takes the matching
 * per-id lock from FileLockFactory.get() without waiting and throws IOException when the lock is
 * busy. Closing the stream releases the lock, and closing a write stream also records the file
 * length as the new size. After delete, getSize and both stream getters throw
 * IllegalStateApiException. Equality and hashing use only the id.
 */
package com.sydeto.files.impl;

import com.sydeto.files.FileReference;
import com.sydeto.service.core.exception.AuthorizationApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.AutoCloseInputStream;

class FileReferenceImpl implements FileReference {
    /**
     * These fields are volatile so the null checks made outside the lock see a stream set or
     * cleared by another thread; close resets each to null so the handle can be reopened.
     */
    private transient volatile OutputStream outputStream;
    private transient volatile InputStream intputStream;
    
    /**
     * delete sets this flag and ensureNotRemoved checks it; it also tells the close of the write
     * stream to skip the size update.
     */
    private transient   volatile boolean removed;
    
    private final File file;
    private final String fileName;
    private final long fileRefId;
    
    private final boolean canWrite;
    
    public FileReferenceImpl(File file,String fileName,long fileRefId,boolean canWrite) {
        this.fileName = fileName;
        this.file = file;
        this.fileRefId = fileRefId;
        this.canWrite = canWrite;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The permission check comes before the removed check, so a read-only caller gets
        // AuthorizationApiException even for a deleted file.
        if (!canWrite) {
            throw new AuthorizationApiException("Readonly user can not write file "+fileName);
        }
        ensureNotRemoved();
        // This is a double check: a stream that is already open is returned as it is to every
        // caller, without taking the lock again.
        if (outputStream==null) {
            // The monitor is the File instance, so it serialises only handles that share that
            // object; handles built on separate File objects rely on the per-id lock alone.
            synchronized(file) {
                if (intputStream!=null) {
                    throw new IOException("File "+fileName+" is already opened for reading");
                }
                
                if (outputStream==null) {
                    // doUnlock is true only between getting the lock and finishing the stream. If
                    // opening the file throws, the finally block gives the write lock back with
                    // -1, so the size does not change.
                    boolean doUnlock = false;
                    try {
                        doUnlock = FileLockFactory.get().tryWriteLock(fileRefId);
                        
                        if (!doUnlock) {
                            throw new IOException("File "+fileName+" is locked");
                        }
                        
                        // openOutputStream opens without append, so an existing file is cut to
                        // zero length here.
                        OutputStream outputStreamLocal = new BufferedOutputStream(openOutputStream(file, fileName));
                        outputStream = new AutoCloseOutputStream(outputStreamLocal) {
                            // This flag makes the unlock run only once, even if close is called
                            // again.
                            boolean closed = false;
                            public void close() throws IOException {
                                try {
                                    super.close();
                                } finally {
                                    if (!closed) {
                                        closed = true;
                                        // The file length after closing becomes the recorded size;
                                        // after delete() the stored size is left untouched.
                                        FileLockFactory.get().unlockWrite(fileRefId, removed ? -1 : getSize());
                                        // The field is cleared after unlocking so that a later
                                        // call opens a fresh stream.
                                        outputStream = null;
                                    }
                                }
                            };
                        };
                        doUnlock=false;
                    } finally {
                        if (doUnlock) {
                            FileLockFactory.get().unlockWrite(fileRefId, -1);
                        }
                    }
                }
            }
            
        }
        return outputStream;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        ensureNotRemoved();
        if (intputStream==null) {
            synchronized(file) {
                // This mirrors the write path: a handle with an open write stream will not open
                // for reading.
                if (outputStream!=null) {
                    throw new IOException("File "+fileName+" is already opened for writing");
                }
                
                if (intputStream==null) {
                    boolean doUnlock = false;
                    try {
                        doUnlock = FileLockFactory.get().tryReadLock(fileRefId);
                        
                        if (!doUnlock) {
                            throw new IOException("File "+fileName+" is locked");
                        }
                        
                        InputStream intputStreamLocal = new BufferedInputStream(openInputStream(file, fileName)) { 
                            // This flag guards the read unlock against running twice if close
                            // reaches this stream more than once.
                            boolean closed = false;
                            public void close() throws IOException {
                                try {
                                    super.close();
                                } finally {
                                    if (!closed) {
                                        closed = true;
                                        FileLockFactory.get().unlockRead(fileRefId);
                                        intputStream = null;
                                    }
                                }
                            };
                        };
                        // AutoCloseInputStream closes itself once it reaches the end of input, so
                        // reading to the end releases the read lock even without an explicit
                        // close.
                        intputStream = new AutoCloseInputStream(intputStreamLocal);
                        doUnlock=false;
                    } finally {
                        if (doUnlock) {
                            FileLockFactory.get().unlockRead(fileRefId);
                        }
                    }
                }
            }
            
        }
        return intputStream;
    }

    @Override
    public String getName() {
        return fileName;
    }
    
    @Override
    public int hashCode() {
        // This is the same folding as Long.hashCode: id 5 gives 5, and id 4294967296 (2^32) gives
        // 1.
        return (int) (fileRefId ^ (fileRefId >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this==obj) {
            return true;
        }
        if (obj==null || !(obj instanceof FileReferenceImpl)) {
            return false;
        }
        FileReferenceImpl other = (FileReferenceImpl) obj;
        // Only the id counts, so handles with different names or write permission compare equal.
        return fileRefId == other.fileRefId;
    }

    @Override
    public long getSize() {
        ensureNotRemoved();
        try {
            // File.length gives 0 for a missing file, and any exception here also yields 0.
            return file.length();
        } catch (Exception e) {
            return 0;
        }
    }

    void delete(){
        // The flag is set before the file is deleted, so getters called meanwhile already throw;
        // deleteQuietly reports no errors.
        removed = true;
        FileUtils.deleteQuietly(file);
    }

    @Override
    public long getId() {
        return fileRefId;
    }
    
    private void ensureNotRemoved() {
        if (removed) {
            throw new IllegalStateApiException();
        }
    }

    /**
     * The file is checked before it is opened so each error message carries the reference's
     * fileName, not the path; a missing file gives FileNotFoundException.
     */
    private static InputStream openInputStream(File file,String name) throws IOException {
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + name + "' exists but is a directory");
            }
            if (file.canRead() == false) {
                throw new IOException("File '" + name + "' cannot be read");
            }
        } else {
            throw new FileNotFoundException("File '" + name + "' does not exist");
        }
        return new FileInputStream(file);
    }
    
    private static FileOutputStream openOutputStream(File file,String name) throws IOException { 
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("File '" + name + "' exists but is a directory");
            }
            if (file.canWrite() == false) {
                throw new IOException("File '" + name + "' cannot be written to");
            }
        } else {
            File parent = file.getParentFile();
            // A false result from mkdirs is accepted when the directory exists anyway, for example
            // because another thread created it first.
            if (parent != null && parent.mkdirs() == false && parent.isDirectory() == false) {
                throw new IOException("Parent directory could not be created");
            }
        }
        return new FileOutputStream(file, false);
    }
    
    public String toString() {
       // Example output: "FileReference 12 [report.csv]".
       return "FileReference "+fileRefId+" ["+fileName+"]";
    }
}
