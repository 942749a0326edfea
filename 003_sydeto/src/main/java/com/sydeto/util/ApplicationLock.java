/*
 * Keeps one running instance per lock file through an exclusive OS file lock. tryLock opens the
 * file read-write and returns an owner of the channel and lock, or null when another process holds
 * it; unlock releases both.
 */
package com.sydeto.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplicationLock {
    private static final Logger  logger = LoggerFactory.getLogger(ApplicationLock.class);
    private final FileChannel    lockChannel;
    private final FileLock       lock;
    private final String         lockName;
    
    public static synchronized ApplicationLock tryLock(String lockName) {
        try {
            File file = new File(lockName);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Read-write mode is needed because an exclusive lock on a read-only channel is
            // rejected.
            FileChannel lockChannel = new RandomAccessFile(file, "rw").getChannel();
            FileLock lock;
            try {
                lock = lockChannel.tryLock();
            } catch (IOException e) {
                // Not on OverlappingFileLockException: this JVM already holds the lock, and
                // closing another channel on the file would release it on POSIX systems.
                lockChannel.close();
                throw e;
            }
            // Null means another process owns the lock; closing the channel here keeps the failed
            // attempt from leaking a file handle.
            if (lock  ==  null) {
                lockChannel.close();
                return null;
            }
            // Scheduled only once the lock is won, so a losing caller never removes the winner's
            // file.
            file.deleteOnExit();
            return new ApplicationLock(lockName, lock);
        } catch (Exception e) {
            logger.error("", e);
            throw new RuntimeException(e);
        }
    }

    private ApplicationLock(String lockName, FileLock lock) {
        this.lockName = lockName;
        this.lockChannel = lock.channel();
        this.lock = lock;
    }

    public synchronized void unlock() {
        try {
            lock.release();
            lockChannel.close();
        } catch (IOException e) {
            logger.error("", e);
        }
    }

    public String getLockName() {
        return lockName;
    }
}
