/*
 * Splits SQL script text, read from a URL or given as a string, into statements and runs each one
 * on the given JDBC connection. Both execute methods wrap the input in a Scanner and hand it to
 * runStatements. That method gathers lines until a delimiter ends a statement, then passes the
 * text without the delimiter to execSQL. The encoding, format, delimiter and delimiter type fields
 * are read during each run, so they must be set before execute is called. The connection is left
 * open; only the statement created for each command is closed.
 */
package com.sydeto.persistence.update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlExec {
    
    private final Logger logger = LoggerFactory.getLogger(SqlExec.class);

    public enum DelimiterType {
        /**
         * NORMAL ends a statement when the gathered text ends with the delimiter; ROW ends it only
         * when a line consists of the delimiter alone.
         */
        NORMAL, ROW
    };
    
    private String encoding = "UTF-8";
    private boolean keepformat = false;
    private String delimiter = ";";
    private DelimiterType delimiterType = DelimiterType.NORMAL;
    
    protected void runStatements(Scanner scanner, Connection connection) throws SQLException, IOException {
        StringBuilder sql = new StringBuilder();
        String line = "";
        while (scanner.hasNextLine()) {
            line = scanner.nextLine();
            // Without keepformat, lines are trimmed, and whole-line comments starting with //, --
            // or the word REM in any case are dropped.
            if (!keepformat) {
                line = line.trim();
                if (line.startsWith("//")) {
                    continue;
                }
                if (line.startsWith("--")) {
                    continue;
                }
                StringTokenizer st = new StringTokenizer(line);
                if (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if ("REM".equalsIgnoreCase(token)) {
                        continue;
                    }
                }
                sql.append(" " + line);
                // A line holding an inline -- comment gets a newline after it; otherwise the next
                // line, joined with a space, would fall inside that comment.
                if (line.indexOf("--") >= 0) {
                    sql.append('\n');
                }

            } else {
                // With keepformat, lines stay untrimmed, comment lines are kept and line breaks
                // are preserved.
                sql.append("\n" + line);
            }
            // For example, with NORMAL and ';', the line INSERT INTO t VALUES (1); leaves " INSERT
            // INTO t VALUES (1);" in the buffer, which ends with the delimiter, so the text before
            // it is run and the buffer cleared. In ROW mode the test uses the current line, which
            // under keepformat is not trimmed.
            if ((delimiterType == DelimiterType.NORMAL && sql.toString().endsWith(delimiter)) || (delimiterType == DelimiterType.ROW && line.equals(delimiter))) {
                execSQL(sql.substring(0, sql.length() - delimiter.length()), connection);
                sql.replace(0, sql.length(), "");
            }
        }
        // Catch any statements not followed by delimiter
        if (sql.length() != 0) {
            // Text left after the last delimiter still runs as a final statement.
            execSQL(sql.toString(), connection);
        }
    }
    
    protected void execSQL(String sql, Connection connection) throws SQLException {
        // Check and ignore empty statements
        if ("".equals(sql.trim())) {
            return;
        }

        Statement statement = null;
        try {
            logger.debug("SQL {}", sql);

            int updateCount = 0, updateCountTotal = 0;
            statement = connection.createStatement();
            boolean ret = statement.execute(sql);
            updateCount = statement.getUpdateCount();
            do {
                // An update count of -1 marks a result set or the end of results, so it is not
                // added to the total.
                if (!ret && updateCount != -1) {
                    updateCountTotal += updateCount;
                }
                ret = statement.getMoreResults();
                if (ret) {
                    updateCount = statement.getUpdateCount();
                }
            } while (ret);

            logger.debug("{} rows affected", updateCountTotal);

            // Warnings from the statement are only logged at info level, then cleared, so they
            // never stop the script.
            SQLWarning warning = statement.getWarnings();
            while (warning != null) {
                logger.info("" + warning);
                warning = warning.getNextWarning();
            }
            statement.clearWarnings();
        } catch (SQLException e) {
            logger.error(String.format("Failed to execute:%n%s", sql), e);
            // The exception is rethrown after logging, and runStatements does not catch it, so the
            // first failing statement ends the whole script.
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
    
    public void execute(URL url, Connection connection) throws SQLException, IOException {
        Scanner scanner = null;
        
        InputStream content = null;
        
        try {
            // The cast requires the URL's content handler to return a stream.
            content = (InputStream) url.getContent();
            scanner = new Scanner(content, encoding);
            
            runStatements(scanner, connection);
        }
        finally {
            if (scanner != null) {
                scanner.close();
            }
            
            IOUtils.closeQuietly(content);
        }
    }
    
    public void execute(String sql, Connection connection) throws SQLException, IOException {
        Scanner scanner = null;
        try {
            // The string is scanned as SQL text itself, not treated as a file name.
            scanner = new Scanner(sql);
            runStatements(scanner, connection);
        }
        finally {
            scanner.close();
        }
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isKeepformat() {
        return keepformat;
    }

    public void setKeepformat(boolean keepformat) {
        this.keepformat = keepformat;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public DelimiterType getDelimiterType() {
        return delimiterType;
    }

    public void setDelimiterType(DelimiterType delimiterType) {
        this.delimiterType = delimiterType;
    }
    
    
}
