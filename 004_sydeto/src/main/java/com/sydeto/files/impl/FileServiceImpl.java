/*
 * Maps logical file names, stored as database references per project, to files on disk and builds
 * download links for them. Creating a file first persists a reference, then derives the disk path
 * as configured root / projectId_projectName / refId_fileName, each segment stripped of disallowed
 * characters and cut to 128 characters. If that path cannot be built, the reference is removed
 * again. Deleting takes a write lock on the reference id, removes the database row and then the
 * disk file, and releases the lock only if it was obtained.
 */
package com.sydeto.files.impl;

import com.sydeto.dbmaster.core.Permission;
import com.sydeto.dbmaster.core.Project;
import com.sydeto.files.FileReference;
import com.sydeto.files.FileService;
import com.sydeto.files.model.DbmFileRef;
import com.sydeto.gwt.service.impl.WebSecurityUtil;
import com.sydeto.service.core.AbstractService;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.exception.EntityNotFoundApiException;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.google.inject.Key;
import com.google.inject.name.Names;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class FileServiceImpl extends AbstractService implements FileService
{
    /**
     * Matches each character that is not a letter, a digit, a space or one of the listed
     * punctuation marks; such characters are dropped from names.
     */
    private static Pattern NAME_RESTRICTION = Pattern.compile("[^\\p{L}\\d\\-.,_+~!@#$%^&=(){} ]");
    
    private String toSafeName(String name){
        return NAME_RESTRICTION.matcher(name).replaceAll("");
    }
    
    /**
     * The id prefix keeps names that sanitize to the same text distinct. For example, id 7 and
     * "a/b?" give "7_ab". Truncation to 128 characters can cut into the name but keeps the id.
     */
    private String restrictName(long id, String name){
        name= id + "_" + toSafeName(name);
        if (name.length()>128){
            return name.substring(0,128);
        } else {
            return name;
        }
    }
    
    private File getProjectDir() {
        Project currentProject = getContext().getCurrentProject();
        long projectId = currentProject.getId();
        String project_name = currentProject.getName();
        
        String folder = restrictName(projectId, project_name);
        File dirFile = new File(getDir(),folder);
        return dirFile;
    }
    
    private File getDir(){
        return new File(injector.getInstance(Key.get(String.class, Names.named("file.service.dir"))));
    }
    
    public FileReference getFile(String fileName) {
        try {
            FileReferenceService refService = injector.getInstance(FileReferenceService.class);
            DbmFileRef fileRef = refService.findByName(fileName);
            return toFileInfo(fileRef);
        } catch (EntityNotFoundApiException e){
            throw new EntityNotFoundApiException(FileReference.class,fileName);
        }
    }
    
    public FileReference createFile(String fileName, String toolId) {
		DbmFileRef fileRef = new DbmFileRef();
		fileRef.setName(fileName);
		fileRef.setProject(getContext().getCurrentProject());
		fileRef.setUser(getContext().getCurrentUser());
		fileRef.setSize(0L);
		fileRef.setToolId(toolId);											
		FileReferenceService refService = injector.getInstance(FileReferenceService.class);
		refService.create(fileRef);
		// fileInfo stays null if toFileInfo throws, and the finally block then deletes the
		// reference that was just created, so no row is left without a usable file.
		FileReferenceImpl fileInfo = null;
		try {
			return fileInfo = toFileInfo(fileRef);
		} finally {
			if (fileInfo==null){
				refService.delete(fileRef.getId());								
			}
		}
	}

    private FileReferenceImpl toFileInfo(DbmFileRef fileRef) {
        long id = fileRef.getId();
        // Write access goes to admins and to users with the contributor or full-control role in
        // the reference's own project.
        boolean canWrite = getContext().isUserAdmin() || getContext().isUserInRole(fileRef.getProject(),
                Permission.Role.CONTRIBUTOR,Permission.Role.FULL_CONTROL);
        FileReferenceImpl fileInfo = new FileReferenceImpl(new File(getProjectDir(),
                        restrictName(id, fileRef.getName())),
                fileRef.getName(),
                id, 
                canWrite);
        return fileInfo;
    }

    public void deleteFile(FileReference file) {
        // A lock held elsewhere aborts the delete with an error; the finally block unlocks only
        // when this call actually acquired the lock.
        boolean lock = FileLockFactory.get().tryWriteLock(file.getId());
        try {
            if (!lock) {
                throw new IllegalStateApiException("File "+file.getName()+" is locked");
            }

            FileReferenceService refService = injector.getInstance(FileReferenceService.class);
            refService.delete(file.getId());
            ((FileReferenceImpl)file).delete();
        } finally {
            if (lock){
                FileLockFactory.get().unlockWrite(file.getId(),-1L);
            }
        }
    }

    /**
     * Parameter names come from named injector bindings, and file and project names are
     * URL-encoded as UTF-8, so "my file.txt" becomes "my+file.txt". Any failure becomes
     * IllegalStateApiException.
     */
    protected URI toURI(FileReference fileDescriptor)  {
		try {
			String sidName =    injector.getInstance(Key.get(String.class, Names.named("parameterSid")));
			String projectName =    injector.getInstance(Key.get(String.class, Names.named("filesProjectIdParameterName")));
			String fileDownloadId= injector.getInstance(Key.get(String.class, Names.named("file.download.id")));
			String fileName=       injector.getInstance(Key.get(String.class, Names.named("file.download.name")));
			String sid=            WebSecurityUtil.getSession().getId();
			String uri = "/rpc/download/"+fileDownloadId+
					"?"+sidName+"="+sid+
					"&"+fileName+"="+ URLEncoder.encode(fileDescriptor.getName(),"UTF-8");
			Project currentProject = getContext().getCurrentProject();
			if (currentProject!=null){
				uri=uri+"&"+projectName+"="+URLEncoder.encode(currentProject.getName(),"UTF-8");
			}
			return new URI(uri);
		} catch (Exception e) {
			throw new IllegalStateApiException(e);
		}
	}

	@CheckedAccess
	public URL toURL(FileReference fileDescriptor) {
		try{
			String    dbmasterUrl=     injector.getInstance(Key.get(String.class, Names.named("dbmaster.url")));
			return new URL (dbmasterUrl + toURI(fileDescriptor));
		} catch (MalformedURLException e){
			throw new IllegalArgumentApiException(e);
		}
	}
}
