package com.sydeto.files;

/**
 * Files of the current project, found by their unique name.
 */
public interface FileService {
    FileReference getFile(String fileName);

    /**
     * Records a new empty file; toolId names the tool it belongs to, or is null.
     */
    FileReference createFile(String fileName, String toolId);

    void deleteFile(FileReference file);
}
