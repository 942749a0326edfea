/*
 * Singleton registry of fair read/write locks keyed by file reference id. A lock is created on
 * first use and dropped from the map once nothing holds it. The try methods never wait, and
 * unlockWrite can store a new size on the DbmFileRef through FileReferenceService before it
 * releases the lock.
 */
package com.sydeto.files.impl;

import com.sydeto.files.model.DbmFileRef;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@Singleton
class FileLockImpl implements FileLock {
    /**
     * Every read and change of this map happens inside synchronized(locks).
     */
    private final Map<Long,ReentrantReadWriteLock> locks = new HashMap<>();
    private final Provider<FileReferenceService> provider;
    
    @Inject
    public FileLockImpl(Provider<FileReferenceService> provider) {
        this.provider = provider;
    }
    
    @Override
    public boolean tryReadLock(long id) {
        Long refId = id;
        // In both try methods, holding the map monitor across the lookup and tryLock stops
        // unlockAndRemove from dropping the entry between them.
        synchronized(locks) {
            return getLockOrCreate(refId).readLock().tryLock();
        }
    }

    private ReadWriteLock getLockOrCreate(Long refId) {
        synchronized(locks) {
            ReadWriteLock lock = locks.get(refId);
            if (lock == null) {
                lock = new ReentrantReadWriteLock(true);
                locks.put(refId, (ReentrantReadWriteLock) lock);
            }    
            return lock;
        }
    }

    /**
     * The unlock must run on the thread that took the lock, or ReentrantReadWriteLock throws
     * IllegalMonitorStateException. An id with no map entry is ignored.
     */
    private void unlockAndRemove(Long refId,boolean read) {
        synchronized(locks) {
            ReentrantReadWriteLock lock = locks.get(refId);
            if (lock != null) {
                if (read) {
                    lock.readLock().unlock();
                } else {
                    lock.writeLock().unlock();
                }
                if (lock.getReadLockCount()==0 
                        && lock.getReadHoldCount()==0
                        && lock.getWriteHoldCount()==0 ) {
                    locks.remove(refId);
                }
            }
        }
    }

    @Override
    public boolean tryWriteLock(long id) {
        Long refId = id;
        synchronized(locks) {
            return getLockOrCreate(refId).writeLock().tryLock();
        }
    }

    @Override
    public void unlockRead(long id) {
        Long refId = id;
        unlockAndRemove(refId, true);
    }

    @Override
    public void unlockWrite(long id, long newSize) {
        Long refId = id;
        try {
            // A negative size such as -1 only releases the lock; a size of 1024 first sets the
            // stored size to 1024.
            if (newSize>=0) {
                FileReferenceService fileReferenceService = provider.get();
                DbmFileRef ref = fileReferenceService.findById(id);
                ref.setSize(newSize);
                fileReferenceService.update(ref);
            }
        } finally {
            // This runs even if the lookup or the update throws, so a failing update still
            // releases the write lock.
            unlockAndRemove(refId, false);
        }
    }
}
