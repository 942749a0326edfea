/*
 * Streams one stored file to an HTTP response as a download. The name of the request parameter
 * that holds the file name comes from the FILE_DOWNLOAD_NAME binding. The file name is resolved
 * through FileService.getFile, and the response headers are set before the file bytes are copied.
 * Not-found outcomes come out as a FileNotFoundException that names the requested file.
 */
package com.sydeto.files.impl;

import com.sydeto.files.FileReference;
import com.sydeto.files.FileService;
import com.sydeto.files.guice.FileServiceModule;
import com.sydeto.gwt.files.DownloadCallback;
import com.sydeto.gwt.files.FileUtil;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.util.InjectorUtil;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class FileServiceDownloadCallback implements DownloadCallback {
    public void onDownload(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        InputStream inputStream = null;
        OutputStream outputStream = null;
        
        String fileName = null;
        try {
            String fileNameParam =  InjectorUtil.getInjector().getInstance(Key.get(String.class, Names.named(FileServiceModule.FILE_DOWNLOAD_NAME)));
            // If the parameter is absent, fileName is null, and that null is passed to getFile.
            fileName = req.getParameter(fileNameParam);
            FileReference fileDescriptor = InjectorUtil.getInstance(FileService.class).getFile(fileName);

            // Headers are set first because they can no longer change once body bytes commit the
            // response.
            FileUtil.setOctetStreamContentType(resp);
            FileUtil.setAttachmentFileName(resp,fileDescriptor.getName());
            FileUtil.setContentLength(resp,fileDescriptor.getSize());
            
            inputStream = fileDescriptor.getInputStream();
            outputStream = resp.getOutputStream();
            IOUtils.copy(inputStream, outputStream);
            outputStream.flush();
        } catch (EntityNotFoundApiException e) {
            // rethrow exceptions as FileNotFoundException
            throw wrapFileNotFoundException(fileName,e);
        } catch (FileNotFoundException e) {
            // rethrow exceptions as FileNotFoundException
            throw wrapFileNotFoundException(fileName,e);
        } finally {
            // Both streams are closed even on failure; other IOExceptions, for example from
            // opening the input stream, propagate unchanged.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }
    
    private FileNotFoundException wrapFileNotFoundException(String fileName, Exception cause) {
        // FileNotFoundException has no constructor that takes a cause, so initCause attaches the
        // original exception.
        FileNotFoundException exception = new java.io.FileNotFoundException("File "+fileName+" does not exist");
        exception.initCause(cause);
        return exception;
    }
}
