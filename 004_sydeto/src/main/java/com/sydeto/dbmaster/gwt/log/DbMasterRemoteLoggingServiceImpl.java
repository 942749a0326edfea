package com.sydeto.dbmaster.gwt.log;

import com.sydeto.dbmaster.gwt.log.shared.DbMasterRemoteLoggingService;
import com.sydeto.gwt.service.impl.BaseAuthenticationDelegate;
import com.sydeto.gwt.service.impl.session.SessionManager;
import com.sydeto.util.VersionHelper;
import com.google.gwt.core.server.StackTraceDeobfuscator;
import com.google.gwt.logging.server.RemoteLoggingServiceUtil;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

@Singleton
public class DbMasterRemoteLoggingServiceImpl extends RemoteServiceServlet implements
        DbMasterRemoteLoggingService {
    public static final String SYMBOL_MAPS_PATH = "symbolMapsPath";

    private final Logger logger = Logger.getLogger(RemoteServiceServlet.class.getName());

    private final StackTraceDeobfuscator deobfuscator;
    private final SessionManager sessionManager;
    /**
     * Holds ",version:" plus the product name and version, and ends in "}", which closes the "{"
     * that opens each record's prefix.
     */
    private final String versionSuffix;

    private String loggerNameOverride = null;

    @Inject
    public DbMasterRemoteLoggingServiceImpl(@Named(SYMBOL_MAPS_PATH) final String symbolMapsPath, SessionManager sessionManager) {
      this.deobfuscator = new StackTraceDeobfuscator() {
        @Override
        protected InputStream openInputStream(String fileName) throws IOException {
            // symbolMapsPath is joined to the file name with no separator, so it must end in one,
            // e.g. "/maps/" + "X.symbolMap".
            String fullSymbolPath = symbolMapsPath + fileName;
            InputStream inputStream = getServletContext().getResourceAsStream(fullSymbolPath);
            if (inputStream == null) {
                throw new IOException("Missing resource: ".concat(fullSymbolPath));
            }
            return inputStream;
        }
      };
      this.sessionManager = sessionManager;
      VersionHelper.Version version = VersionHelper.getAppVersion();
      this.versionSuffix = ",version:"+version.getProductName()+"-"+version.toString()+"}";
    }

    /**
     * Prefixes each record with request and session details before delegating to RemoteLoggingServiceUtil.
     */
    public final String logOnServer(ArrayList<String> url, ArrayList<String> sid, ArrayList<LogRecord> record) {
      String strongName = getPermutationStrongName();
      String userAgent = getThreadLocalRequest().getHeader("User-Agent");
      // url, sid and record are read at the same index, so sid and record need at least as many
      // entries as url.
      int count = url.size();

      for (int i = 0; i < count; i++) {
        try {
          Long userId = BaseAuthenticationDelegate.getUserIdFromSession(sessionManager.getSession(sid.get(i),false));
          // E.g. "{url:U,user-agent:A,strong-name:S,user-id:7,version:P-V}", which goes before the
          // original message with a space between them.
          String prefix = "{url:" + url.get(i) + ",user-agent:" + userAgent+",strong-name:"+strongName+",user-id:"+userId+versionSuffix;
          LogRecord lr = record.get(i);
          lr.setMessage(lr.getMessage()==null ? prefix : prefix + " " + lr.getMessage());

          lr.setLoggerName("gwt:" + lr.getLoggerName());
          
          RemoteLoggingServiceUtil.logOnServer(lr, strongName, deobfuscator, loggerNameOverride);
        } catch (RemoteLoggingServiceUtil.RemoteLoggingException e) {
          logger.log(Level.SEVERE, "Remote logging failed", e);
          // The first failing record ends the batch, so later records are not logged, and this
          // text goes back to the client instead of null.
          return "Remote logging failed, check stack trace for details.";
        }
      }

      return null; // success
    }

    /**
     * The servlet is a singleton, so this value is passed on every later logOnServer call for all
     * requests.
     */
    public void setLoggerNameOverride(String override) {
      this.loggerNameOverride = override;
    }
}
