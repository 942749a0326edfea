/*
 * Lets an administrator view, replace and persist the running Logback configuration, and supplies
 * the file appenders that SystemLogServlet serves. The constructor reads the default configuration
 * file once. execute applies new XML through doReconfigure, which on success updates
 * currentConfig, the version stamp and the appender cache, and on failure puts the previous
 * configuration back. A client must send back the version it last received, so an edit based on an
 * older configuration is rejected. The public methods are synchronized, so reconfiguration and
 * appender lookup do not interleave.
 */
package com.sydeto.dbmaster.gwt.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.joran.spi.JoranException;

import com.sydeto.dbmaster.gwt.module.systemlog.client.action.ReconfigureSystemLogAction;
import com.sydeto.dbmaster.gwt.module.systemlog.client.action.ReconfigureSystemLogAction.SystemLogReconfigurationResult;
import com.sydeto.dbmaster.gwt.wire.dispatch.handler.DbMasterActionHandler;
import com.sydeto.gwt.dispatch.server.ExecutionContext;
import com.sydeto.gwt.dispatch.shared.ActionException;
import com.sydeto.service.core.CheckedAccess;
import com.sydeto.service.core.CheckedAccessClass;
import com.sydeto.service.core.exception.IllegalStateApiException;
import com.google.common.base.Preconditions;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.LoggerFactory;

@CheckedAccessClass
@Singleton
public class ReconfigureSystemLogActionHandler extends DbMasterActionHandler<ReconfigureSystemLogAction, SystemLogReconfigurationResult> {

    private final URL url;
    private final JoranConfigurator configurator;
    /**
     * Maps appender names to appenders from the last successful configuration. It is null until
     * doReconfigure first succeeds, which getAppenderList triggers on demand.
     */
    private volatile Map<String, Appender<?>> appenderCache;
    /**
     * Holds the text of the configuration file on disk. It is null when no default file was found,
     * and then the running and file configs never compare equal.
     */
    private volatile String fileConfig;
    private volatile String currentConfig;
    /**
     * Timestamp of the last applied configuration, used as a token that execute compares with the
     * client's copy.
     */
    private volatile long   version;

    public ReconfigureSystemLogActionHandler() throws IOException {
        super(ReconfigureSystemLogAction.class);
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ContextInitializer contextInitializer = new ContextInitializer(context);
        URL configUrl = contextInitializer.findURLOfDefaultConfigurationFile(false);
        if (configUrl != null) {
            currentConfig = fileConfig = IOUtils.toString(configUrl, StandardCharsets.UTF_8);
            // only local file config editing is enabled
            url = "file".equals(configUrl.getProtocol()) ? configUrl : null;
        } else {
            currentConfig = "";
            url = null;
        }
        version       = System.currentTimeMillis();
        configurator  = new JoranConfigurator();
        configurator.setContext(context);
    }

    @Override
    @CheckedAccess(admin = true)
    public synchronized SystemLogReconfigurationResult execute(ExecutionContext ctx, ReconfigureSystemLogAction action)
            throws ActionException, IOException
    {
        if (action.isSaveConfig() || action.isRestorePermanent()) {
            // A different version means another change was applied after the client read the
            // configuration.
            if (action.getVersion()!=version) {
                throw new ActionException((String)null);
            }
            // restorePermanent applies the on-disk text again. With no config file, fileConfig is
            // null and the null check in doReconfigure throws.
            String newLoggerXmlConfig = action.isRestorePermanent() ? fileConfig : action.getLoggerXmlConfig(); 
            try {
                doReconfigure(newLoggerXmlConfig);
            } catch (JoranException e) { 
                String msg = e.getMessage();
                // The cause is added after an HTML line break so the client can display it.
                if (e.getCause()!=null && e.getCause() != e) msg += "<br/>" + e.getCause().toString();
                throw new ActionException(msg);
            }
            // The file is written only after the new XML was applied without error, and only when
            // the config came from a file: URL.
            if (url != null && action.isSaveConfig() && action.isParmanentConfig()) {
                FileUtils.write(FileUtils.toFile(url), newLoggerXmlConfig, StandardCharsets.UTF_8);
                fileConfig = newLoggerXmlConfig;
            }
        }
        // This is also reached when neither flag is set, so the action then only reports the
        // current state.
        boolean permanentUpdateAllowed = url != null && FileUtils.toFile(url).canWrite();
        return new SystemLogReconfigurationResult(permanentUpdateAllowed, currentConfig.equals(fileConfig), currentConfig, version);
    }

    @SuppressWarnings("unchecked")
    private void doReconfigure(String newLoggerXmlConfig) throws JoranException {
        Preconditions.checkNotNull(newLoggerXmlConfig, "Logback config can't be null");
        ((LoggerContext)configurator.getContext()).reset();
        try {
            configurator.doConfigure(IOUtils.toInputStream(newLoggerXmlConfig, StandardCharsets.UTF_8));
        } catch (JoranException e) {
            // Puts the running configuration back before reporting the error.
            ((LoggerContext)configurator.getContext()).reset();
            try {
                configurator.doConfigure(IOUtils.toInputStream(currentConfig, StandardCharsets.UTF_8));
            } catch (JoranException ignored) {
                // the running configuration could not be applied again either
            }
            // currentConfig, version and appenderCache keep their old values when configuration
            // fails.
            throw e;
        }
        currentConfig = newLoggerXmlConfig;
        version       = System.currentTimeMillis();
        // Joran keeps the appenders it built during this run in its object map under
        // "APPENDER_BAG", keyed by appender name.
        appenderCache = (Map<String, Appender<?>>) configurator.getInterpretationContext().getObjectMap().get("APPENDER_BAG");
    }

    @CheckedAccess(admin = true)
    public synchronized List<FileAppender<?>> getAppenderList(String appenderName) {
        if (appenderCache == null) {
            try {
                // On first use this applies the running configuration again just to fill the
                // cache, and resets the logging context as a side effect.
                doReconfigure(currentConfig);
            } catch (JoranException e) {
                throw new IllegalStateApiException(e);
            }
        }
        List<FileAppender<?>> fileAppenders = null;
        if (appenderName!=null) {
            Appender<?> appender = appenderCache.get(appenderName);
            // An unknown name, or one that is not a FileAppender, falls through to the full list
            // below.
            if ((appender instanceof FileAppender<?>)) fileAppenders = Collections.singletonList((FileAppender<?>)appender);
        }
        if (fileAppenders==null){
            fileAppenders = new ArrayList<FileAppender<?>>();
            for (Appender<?> appender: appenderCache.values()) {
                if ((appender instanceof FileAppender<?>)) fileAppenders.add((FileAppender<?>)appender);
            }
        }
        return fileAppenders;
    }
}
