/*
 * Writes a zip of a database folder into a backup folder under a time-stamped name. backup builds
 * the name, refuses to overwrite an existing file and creates the backup folder if needed. Then
 * addDir walks the tree recursively, storing each file under its path relative to the top folder.
 * The zip stream is a field that addDir writes to, so backup must open it before the walk starts.
 * Any failure logs the error and ends the JVM with status -1.
 */
package com.sydeto.persistence.update.guice.hsql;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupDatabase {
	
	private final Logger logger = LoggerFactory.getLogger(BackupDatabase.class);
	
	private byte[] tmpBuf = new byte[4096];
	private ZipOutputStream out;
	
	/**
	 * Subdirectories named ignore are skipped at any depth, with everything they contain. Entry
	 * names use File.separator, e.g. sub/data.log for a file inside sub on Unix.
	 */
	private void addDir(File dir, String path, String ignore) throws IOException {
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
            	if (!file.getName().equals(ignore)){
            		addDir(file, path + file.getName() + File.separator, ignore );
            	}
            	continue;
            }
            FileInputStream in = new FileInputStream(file);
            logger.trace("Adding: " + path + file.getName());
            out.putNextEntry(new ZipEntry(path + file.getName()));
            int len;
            // Copies in 4096-byte chunks through the shared buffer until read reports the end of
            // the stream.
            while ((len = in.read(tmpBuf)) > 0) {
                out.write(tmpBuf, 0, len);
            }
            out.closeEntry();
            in.close();
        }
    }

	public void backup(File folder, File backupFolder, String ignore) {
		try {
			Date date = new Date();
			// %1$tF is the ISO date and %1$tH, %1$tM, %1$tS the hour, minute and second. Names
			// repeat only within the same second, and the check below then fails the backup.
			String backupName = backupFolder.getPath() + File.separator
					+ String.format("database-backup-%1$tF-%1$tH-%1$tM-%1$tS.zip", date);
			logger.info("Backup database to " + backupName);
			File backup = new File(backupName);
			if (backup.exists()) {
				throw new IllegalStateException("Database with name "
						+ backupName + " is exist");
			}
			// The backup folder is created only after the name check; a failure here, like any
			// other, ends in the exit below.
			if (!backupFolder.exists() && !backupFolder.mkdirs()) {
				throw new IllegalStateException("Can't make dir "
						+ backupFolder.getPath());
			}
			
			FileOutputStream fos = new FileOutputStream(backup);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			out = new ZipOutputStream(bos);
			
			addDir(folder, "", ignore);
			
			out.flush();
			out.close();
			bos.close();
			fos.close();
		} catch (Exception e) {
			logger.error("Cannot do backup", e);
			// Exits the process instead of rethrowing, so a call to backup that returns means the
			// zip was written.
			System.exit(-1);
		}
	}
	
}
