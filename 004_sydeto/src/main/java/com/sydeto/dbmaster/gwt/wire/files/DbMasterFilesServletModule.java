/*
 * Wires the file upload and download URL prefixes in Guice. It installs the default files module,
 * routes both prefixes through three filters and then DbMasterFilesServlet, and binds the
 * constants that the servlet injects by name.
 */
package com.sydeto.dbmaster.gwt.wire.files;

import com.sydeto.gwt.files.FilesMechanism;
import com.sydeto.gwt.files.guice.GwtDefaultFilesModule;
import com.sydeto.gwt.files.impl.PrepareSidFilter;
import com.sydeto.gwt.files.impl.Utf8CharacterEncodingFilter;
import com.sydeto.gwt.service.impl.WebAuthenticationFilter;
import com.google.inject.name.Names;
import com.google.inject.servlet.ServletModule;

public final class DbMasterFilesServletModule extends ServletModule {
    private static final String FILES_UPLOAD = "/rpc/upload/";

    private static final String FILES_DOWNLOAD = "/rpc/download/";

    @Override
    protected void configureServlets() {
        install(new GwtDefaultFilesModule(100 * 1024, FILES_UPLOAD, FILES_DOWNLOAD));
        bind(FilesMechanism.class).to(DbMasterFilesServlet.class);
        // Guice servlet runs filters in registration order: the UTF-8 encoding filter first, then
        // the sid filter, then authentication, all before the servlet.
        filter(FILES_UPLOAD + "*", FILES_DOWNLOAD + "*").through(Utf8CharacterEncodingFilter.class);
        filter(FILES_UPLOAD + "*", FILES_DOWNLOAD + "*").through(PrepareSidFilter.class);
        filter(FILES_UPLOAD + "*", FILES_DOWNLOAD + "*").through(WebAuthenticationFilter.class);

        serve(FILES_UPLOAD + "*", FILES_DOWNLOAD + "*").with(DbMasterFilesServlet.class);

        bindConstant().annotatedWith(Names.named(DbMasterFilesServlet.FILES_PROJECT_ID_PARAMETER_NAME)).to("project");
        bindConstant().annotatedWith(Names.named("parameterSid")).to("sid");
        bindConstant().annotatedWith(Names.named(DbMasterFilesServlet.REPLACE_SID)).to("?=?");
    }

    /**
     * All instances compare equal and share one hash, so Guice installs this module only once even
     * if it is added several times.
     */
    @Override
    public int hashCode() {
        return DbMasterFilesServletModule.class.hashCode();
    }

    @Override
    public boolean equals(Object paramObject) {
        return paramObject instanceof DbMasterFilesServletModule;
    }

}
