/*
 * Per-reference-id read and write locks that are taken without waiting; FileLockImpl is the
 * default implementation through @ImplementedBy.
 */
package com.sydeto.files.impl;

import com.google.inject.ImplementedBy;

@ImplementedBy(FileLockImpl.class)
interface FileLock {
    public boolean tryReadLock(long refId);
    public boolean tryWriteLock(long refId);
    public void unlockRead(long refId);
    public void unlockWrite(long refId,long newSize);
}
