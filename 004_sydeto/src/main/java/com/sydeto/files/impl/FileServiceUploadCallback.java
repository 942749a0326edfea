/*
 * Handles a multipart upload: an optional leading toolId field, then a file part named "file". The
 * file part creates a file reference through FileService, and its stream is copied into that
 * reference's output stream. If the copy does not finish, the file is deleted again. An unexpected
 * form layout yields a generic "Bad request" result, and validation or duplicate-name failures
 * become error results rather than exceptions.
 */
package com.sydeto.files.impl;

import com.sydeto.files.FileReference;
import com.sydeto.files.FileService;
import com.sydeto.gwt.files.UploadCallback;
import com.sydeto.gwt.files.UploadResult;
import com.sydeto.service.core.exception.ConstraintViolationApiException;
import com.sydeto.service.core.exception.ValidationApiException;
import com.sydeto.util.InjectorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

public class FileServiceUploadCallback implements UploadCallback {

	@Override
	public UploadResult onUpload(UploadItemIterator iterator,
			HttpServletRequest req, HttpServletResponse resp) throws IOException {


        String toolId = null;
        // peekFormName looks ahead without consuming the part, so when the first part is not
        // toolId it is still read below as the file part.
        if ("toolId".equals(iterator.peekFormName())) {
            // optional tool id field precedes the file
            UploadStreamItem item = (UploadStreamItem) iterator.nextElement();

            toolId = item.getStringOrNull(128);
            // A null tool id rejects the whole request before any file is created.
            if (toolId == null) {
                return invalidUploadRequest();
            }
        }
		FileService service = InjectorUtil.getInstance(FileService.class);
		if (!iterator.hasMoreElements()){
			return invalidUploadRequest();
		}
		UploadStreamItem item = (UploadStreamItem) iterator.nextElement();
		if (!item.isFormField() && item.getFieldName().equals("file")) {
			try {
				FileReference file = service.createFile(item.getName(), toolId);
				InputStream is   = null;
				OutputStream os  = null;
				// done becomes true only after the full copy, so a read or write failure deletes
				// the created file while the exception still propagates.
				boolean     done = false;
				try {
					is = item.getInputStream();
					os = file.getOutputStream();
					IOUtils.copy(is, os);
					done  = true;
				} finally {
					IOUtils.closeQuietly(is);
					IOUtils.closeQuietly(os);
					if (!done){
						service.deleteFile(file);
					}
				}
				return UploadResult.successUploadResult();
			} catch (ValidationApiException e) {
				return UploadResult.errorUploadResult(e.getInterpolatedMessage());
			} catch (ConstraintViolationApiException e) {
                // file with same name already exists
				return UploadResult.errorUploadResult("File "+StringEscapeUtils.escapeHtml(item.getName())+" already exists");
			}
		} else {
			return invalidUploadRequest();
		}
	}

	private UploadResult invalidUploadRequest() {
		return UploadResult.errorUploadResult("Bad request");
	}
}
