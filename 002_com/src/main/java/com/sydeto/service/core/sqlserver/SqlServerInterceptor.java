package com.sydeto.service.core.sqlserver;

import org.hibernate.EmptyInterceptor;

/**
 * Adapts native SQL written for HSQLDB to SQL Server before it is prepared: the string
 * concatenation operator || becomes + (outside string literals).
 */
public class SqlServerInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = -2215880893062620383L;

    @Override
    public String onPrepareStatement(String sql) {
        if (sql.indexOf("||") < 0) {
            return sql;
        }
        StringBuilder result = new StringBuilder(sql.length());
        boolean literal = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                literal = !literal;
            }
            if (!literal && c == '|' && i + 1 < sql.length() && sql.charAt(i + 1) == '|') {
                result.append('+');
                i++;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }
}
