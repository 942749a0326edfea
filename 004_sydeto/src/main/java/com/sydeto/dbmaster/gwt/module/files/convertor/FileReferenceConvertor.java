/*
 * Converts between the server file reference DbmFileRef and the client UIFile through one shared
 * object, reached through INSTANCE because the constructor is private. Copying to the client fills
 * the base entity fields first, then name, size and update author; copying back carries only the
 * base entity fields.
 */
package com.sydeto.dbmaster.gwt.module.files.convertor;

import com.sydeto.dbmaster.gwt.module.files.client.model.UIFile;
import com.sydeto.files.model.DbmFileRef;
import com.sydeto.gwt.convertor.AbstractListEntityConvertor;
import com.sydeto.gwt.convertor.BaseEntityConvertor;

public class FileReferenceConvertor extends AbstractListEntityConvertor<UIFile,DbmFileRef,Object> {
    
    public static final FileReferenceConvertor INSTANCE = new FileReferenceConvertor();
    
    private FileReferenceConvertor() {
        
    }

    @Override
    public UIFile toClient(UIFile client, DbmFileRef server, Object config) {
        BaseEntityConvertor.INSTANCE.toClient(client, server, config);
        client.setName(server.getName());
        client.setSize(server.getSize());
        client.setUpdateAuthor(server.getUpdateAuthor());
        return client;
    }

    @Override
    public DbmFileRef toServer(UIFile client, DbmFileRef server, Object config) {
        // Name, size and author are not written back here, so client-side changes to them do not
        // reach the DbmFileRef through this convertor.
        BaseEntityConvertor.INSTANCE.toServer(client, server, config);
        return server;
    }
    
    @Override 
    protected UIFile factoryClient(DbmFileRef server) {
        return new UIFile();
    }

}
