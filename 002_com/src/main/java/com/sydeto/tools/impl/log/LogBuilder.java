/*
 * Keeps one LogFileInfo per execution id to coordinate a log file between one writer and any
 * number of readers. openWriter finds the file from the execution's tool history, opens it and
 * registers it. openReader either shares the open file with a live writer or opens the file anew
 * for reading. An entry leaves the map when its last party closes, and only then can a new writer
 * be opened for that id.
 */
package com.sydeto.tools.impl.log;

import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.tools.api.ToolService;
import com.sydeto.tools.impl.HistoryFileNameHelper;
import com.sydeto.tools.model.ToolHistory;
import com.sydeto.util.InjectorUtil;
import com.google.inject.Singleton;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

/**
 * Write a log into file as binary Read a log from file or from process if
 * running
 */
@Singleton
public class LogBuilder {

    /**
     * Guarded by its own monitor: both public methods also hold the LogBuilder monitor, while the
     * close callbacks lock only the map.
     */
    private final Map<Long, LogFileInfo> map = new HashMap<Long, LogFileInfo>();

    class LogFileInfo {
        /**
         * Number of open readers; the file is released when this reaches zero and no writer
         * remains.
         */
        final AtomicInteger reader = new AtomicInteger();
        final long executionId;
        RandomAccessFile randomAccessFile;
        /**
         * True while a writer is open; only closeWriter changes it, and only to false.
         */
        boolean writer;

        private LogFileInfo(long executionId, RandomAccessFile randomAccessFile) {
            this.executionId = executionId;
            this.randomAccessFile = randomAccessFile;
            this.writer = true;
        }

        /**
         * Read-only entry with no shared file, registered by openReader when nothing is open for
         * the id.
         */
        private LogFileInfo(long executionId) {
            this.executionId = executionId;
            this.randomAccessFile = null;
            this.writer = false;
        }

        void openReader() {
            reader.incrementAndGet();
        }

        void closeWriter() {
            synchronized (map) {
                writer = false;
                // If readers are still open the file stays open, and the last closeReader closes
                // it and removes the entry.
                if (reader.get() == 0) {
                    IOUtils.closeQuietly(randomAccessFile);
                    randomAccessFile = null;
                    map.remove(executionId);
                }
            }
        }

        void closeReader() {
            synchronized (map) {
                // Example: the writer has closed and two readers are open; the first close drops
                // the count to 1 and keeps the file, and the second reaches 0 and removes the
                // entry.
                if (reader.decrementAndGet() == 0 && !writer) {
                    IOUtils.closeQuietly(randomAccessFile);
                    randomAccessFile = null;
                    map.remove(executionId);
                }
            }
        }
    }

    LogBuilder() {
    }

    public synchronized LogWriter openWriter(long executionId) {

        try {

            // The history lookup runs before the map lock is taken; the log file path is derived
            // from it.
            final ToolHistory toolHistory = InjectorUtil.getInstance(ToolService.class).findToolHistoryById(executionId,
                    "project");

            final Long eid = executionId;
            synchronized (map) {
                // Only one party opens a writer per id: any existing entry, whether writing or
                // read-only, makes this throw.
                if (map.containsKey(eid)) {
                    throw new IllegalStateApiException("Already opened for " + executionId + " with mode write="
                            + map.get(eid).writer);
                }

                RandomAccessFile randomAccessFile = null;

                {
                    // error stays true if creating the folder or opening the file throws, so the
                    // finally block closes whatever was opened.
                    boolean error = true;
                    try {
                        File logFile = HistoryFileNameHelper.asLogFile(toolHistory);
                        File folderFile = logFile.getParentFile();
                        // Creates missing parent folders so that the rw open can create the file.
                        if (folderFile != null && !folderFile.exists()) {
                            folderFile.mkdirs();
                        }

                        // Mode rw creates the file when it is absent and keeps existing content,
                        // and the writer appends at the end.
                        randomAccessFile = new RandomAccessFile(logFile, "rw");
                        error = false;
                    } finally {
                        if (error) {
                            IOUtils.closeQuietly(randomAccessFile);
                        }
                    }
                }

                LogFileInfo logFileInfo = new LogFileInfo(executionId, randomAccessFile);
                map.put(eid, logFileInfo);

                return IOLogBuilder.newWriter(logFileInfo);
            }

        } catch (Exception e) {
            throw IllegalStateApiException.wrap(e);
        }
    }

    public synchronized LogReader openReader(long executionId) {

        try {
            final ToolHistory toolHistory = InjectorUtil.getInstance(ToolService.class).findToolHistoryById(executionId,
                    "project");

            final Long eid = executionId;
            synchronized (map) {
                LogFileInfo logFileInfo = map.get(eid);

                // No entry exists, so register a read-only one so that later readers share its
                // count.
                if (logFileInfo == null) { // all process is closed - read from file
                    logFileInfo = new LogFileInfo(executionId);
                    LogReader readonlyLogReader = IOLogBuilder.newReaderOnly(logFileInfo,
                            HistoryFileNameHelper.asLogFile(toolHistory));
                    // Registered only after the reader opened, so a failed open leaves the map
                    // unchanged.
                    map.put(eid, logFileInfo);
                    return readonlyLogReader;
                }

                // The writer has closed but readers remain, so read the finished file separately
                // while sharing the same count.
                if (!logFileInfo.writer) { // all process is closed - read from file
                    return IOLogBuilder.newReaderOnly(logFileInfo, HistoryFileNameHelper.asLogFile(toolHistory));
                }

                // A writer is live, so read through the shared file and see entries it appends
                // later.
                return IOLogBuilder.newReaderFromWriter(logFileInfo);
            }

        } catch (Exception e) {
            throw IllegalStateApiException.wrap(e);
        }
    }
}
