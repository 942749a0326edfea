/*
 * Reads and writes the binary log of one execution. Each record is a severity ordinal byte, a
 * millisecond timestamp long, and the message written with DataUtil.writeLongString. The writer
 * appends to the RandomAccessFile held in LogFileInfo. A reader either shares that file, seeking
 * to its own position under the info lock, or streams an independent copy of the file. Each writer
 * and reader reports its close to LogFileInfo, which releases the file once neither a writer nor
 * any reader remains.
 */
package com.sydeto.tools.impl.log;

import com.sydeto.service.core.exception.IllegalStateApiException;
import com.sydeto.tools.api.ToolLogEntry;
import com.sydeto.tools.impl.event.LogToolEvent;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

abstract class IOLogBuilder {

	private IOLogBuilder() {
	}

	private static class LogWriterImpl implements LogWriter {

		private final LogBuilder.LogFileInfo info;
		private volatile boolean closed;

		LogWriterImpl(LogBuilder.LogFileInfo info) {
			this.info = info;
		}

		public void write(ToolLogEntry log) {

			try {
				synchronized (info) {
					// A write after close fails with an IOException that is rethrown as
					// IllegalStateApiException.
					if (closed) {
						throw new IOException();
					}

					RandomAccessFile file = info.randomAccessFile;

					// Seeks to the end on every write because RandomLogReader moves the same file
					// pointer while reading.
					file.seek(file.length());
					file.writeByte(log.getSeverity().ordinal());
					file.writeLong(log.getDate().getTime());
					DataUtil.writeLongString(file, log.getMessage());
				}
			} catch (Exception e) {
				throw new IllegalStateApiException(e);
			}
		}

		public void close() {
			if (!closed) {
				closed = true;
				info.closeWriter();
			}
		}

	}

	private static class ReadonlyLogReader implements LogReader {

		protected final LogBuilder.LogFileInfo info;
		private final AtomicInteger id = new AtomicInteger();
		private final DataInput di;
		private final boolean closeDataInput;

		private boolean inited = false;
		private ToolLogEntry next;
		private boolean closed;

		ReadonlyLogReader(LogBuilder.LogFileInfo info, DataInput di, boolean closeDataInput) {
			this.info = info;
			this.di = di;
			this.closeDataInput = closeDataInput;
		}

		/**
		 * Reads one entry ahead: inited marks that next is filled, and end of file becomes next ==
		 * null instead of an error.
		 */
		private void readNextIfNeed() {
			if (!inited) {
				try {
					inited = true;
					next = readAndCreate();
				} catch (EOFException e) {
					next = null;
				} catch (IOException e) {
					next = null;
					throw new IllegalStateApiException(e);
				}
			}
		}

		protected ToolLogEntry readAndCreate() throws IOException {

			if (closed) {
				throw new IOException();
			}

			byte severity = di.readByte();
			long time = di.readLong();
			String msg = DataUtil.readLongString(di);

			// Severity is rebuilt from its ordinal, so reordering the Severity constants would
			// misread logs that were already written.
			return new LogToolEvent(info.executionId, ToolLogEntry.Severity.values()[severity], new Date(time), msg,
					id.incrementAndGet());
		}

		public boolean hasMoreElements() {
			readNextIfNeed();
			return next != null;
		}

		/**
		 * Clearing inited makes the next call read a fresh entry; at end of file it keeps
		 * returning null.
		 */
		public ToolLogEntry nextElement() {
			readNextIfNeed();
			inited = false;
			return next;
		}

		public void close() {
			if (closed) {
				return;
			}
			closed = true;

			if (closeDataInput) {
				// DataInput has no close method, so the cast relies on the stream that
				// newReaderOnly builds.
				IOUtils.closeQuietly((Closeable) di);
			}

			info.closeReader();
		}

	}

	private static class RandomLogReader extends ReadonlyLogReader {

		/**
		 * Byte offset of this reader's next record, kept apart because all of these readers share
		 * one file pointer with the writer.
		 */
		private long position = 0;

		RandomLogReader(LogBuilder.LogFileInfo info) {
			super(info, info.randomAccessFile, false);
		}

		@Override
		protected ToolLogEntry readAndCreate() throws IOException {

			ToolLogEntry result;

			synchronized (info) {
				info.randomAccessFile.seek(position);
				result = super.readAndCreate();
				position = info.randomAccessFile.getFilePointer();
			}

			return result;
		}

	}

	public static final LogWriter newWriter(LogBuilder.LogFileInfo info) {
		return new LogWriterImpl(info);
	}

	public static final LogReader newReaderFromWriter(LogBuilder.LogFileInfo info) {

		RandomLogReader randomLogReader = new RandomLogReader(info);

		// Counts the reader so that closeWriter keeps the file open until this reader closes.
		info.openReader();

		return randomLogReader;
	}

	public static final LogReader newReaderOnly(LogBuilder.LogFileInfo info, File file) throws IOException {

		// Opens an independent buffered stream on the log file instead of using the shared
		// RandomAccessFile.
		DataInput di = new DataInputStream(new BufferedInputStream(FileUtils.openInputStream(file)));

		ReadonlyLogReader logReader = new ReadonlyLogReader(info, di, true);

		info.openReader();

		return logReader;
	}

}
