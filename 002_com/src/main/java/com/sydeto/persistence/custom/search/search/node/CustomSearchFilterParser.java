/*
 * Turns a user's filter string into a query expression tree. The filter is split on "&&" into
 * conditions joined by AND. Each condition is either key, operator and value, or a bare value that
 * matches any key. Keys and values are trimmed, may be quoted, and may hold * and ? wildcards;
 * unquoted values without wildcards become contains-patterns. A filter that starts with one of the
 * given extension names and a colon is parsed the same way, but the result is wrapped as a
 * "contact" extension, with "me" standing for the current user's name.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.sydeto.dbmaster.core.User;
import com.sydeto.persistence.custom.api.QueryExpression;
import com.sydeto.persistence.custom.api.SqlCustomSearchParser;
import com.sydeto.persistence.custom.search.search.node.ExpressionTerminal.Operator;
import com.sydeto.service.core.ISecurityContext;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

@Singleton
public final class CustomSearchFilterParser implements SqlCustomSearchParser {
    
    /**
     * Month, day and a two-digit year, e.g. "12/31/24".
     */
    public final static String DATE_FORMAT = "MM/dd/yy";

    /**
     * The Provider resolves the security context at each call, so the singleton parser is not
     * bound to one context.
     */
    @Inject
    private Provider<ISecurityContext> contextProvider;
    
    CustomSearchFilterParser(){
    }

    @Override
    public QueryExpression parse(String filter, String... extensions) {
        // Null or blank filters give null rather than an empty expression.
        if (filter == null || StringUtils.isNotBlank(filter)==false) {
            return null;
        }
        filter = filter.trim();
        for(String extension : extensions) {
            // Needs at least one character after the colon: with extension "contact", "contact:x"
            // matches, but "contact:" does not and is parsed as a plain filter.
            if(filter.length()>extension.length()+1 && 
                    filter.charAt(extension.length()) ==':' && 
                    filter.startsWith(extension)) {
                
                filter = filter.substring(1 + extension.length()).trim();
                // The first matching extension wins, and the text after the colon is trimmed, so
                // "contact: me" becomes "me".
                return parseContactExtension(filter);            
            }
        }
        
        return parseCustomFilter(filter);
    }

    /**
     * Conditions are folded left to right with AND, so c1 && c2 && c3 becomes ((c1 AND c2) AND
     * c3). Returns null when the split yields no pieces, as for the filter "&&".
     */
    private QueryExpression parseCustomFilter(String filter) {
        String key = null;
        Expression result = null;
        
        for(String singleFilter : filter.split("&&")) {
            boolean foundOperator = false;
            singleFilter = singleFilter.trim();
            // Operators are tried in enum declaration order. The first whose text occurs in the
            // condition and yields both a key and a value wins. An empty key, or a null from
            // getOperatorValue, moves on to the next operator.
            for(Operator operator : Operator.values()) {
                int i = singleFilter.indexOf(operator.toString());
                if(i!=-1) {
                    // Splits at the first occurrence of the operator text, so later occurrences
                    // stay inside the value.
                    key = singleFilter.substring(0,i);
                    String value = singleFilter.substring(i + operator.toString().length());
                    KeyCustom keyObject = getKey(key);
                    if(keyObject!=null) {
                        OperatorValue operatorValue = getOperatorValue(operator, value);
                        if(operatorValue!=null) {
                            Expression node = new ExpressionTerminalCustom(keyObject, 
                                    operatorValue.getOperator(), operatorValue.getValue());
                            if(result==null) {
                                result = node;
                            } else {
                                result = result.and(node);
                            }
                            foundOperator = true;
                            break;
                        }
                    }
                }
            }
            // No operator produced a node, so the whole condition becomes an any-key EQ match,
            // e.g. "acme" matches "*acme*" in any field. getOperatorValue never returns null for
            // EQ. A blank piece, as in "a && && b", becomes NEQ "*" on any key.
            if(foundOperator==false) {
                /* try to use default: any field = value*/
                OperatorValue operatorValue = getOperatorValue(Operator.EQ, singleFilter);
                
                Expression node = new ExpressionTerminalCustom(KeyCustomAny.INSTANCE, 
                        operatorValue.getOperator(), operatorValue.getValue());
                
                if(result==null) {
                    result = node;
                } else {
                    result = result.and(node);
                }
            }
        }
        
        return result;
    }

    /**
     * "me" builds a strict ContactName match against a pattern of the current user's names: first
     * name A and last name B give "*A*B*". Anything else is parsed as an ordinary filter. Either
     * way the result is wrapped under the extension name "contact".
     */
    private QueryExpression parseContactExtension(String filter) {
        Expression exp;
        if (filter.equals("me")) {
            User user = contextProvider.get().getCurrentUser();
            String displayName = "*"+user.getFirstName()+"*"+user.getLastName()+"*";
            exp = new ExpressionTerminalCustom(
                    new KeyCustomStrict("ContactName"), Operator.EQ,
                    new ValueCustom(new VariantValue(displayName), false));
        } else {
            exp  = (Expression) parseCustomFilter(filter).as(Expression.class);
        }
        return new ExpressionExtension("contact", exp);
    }


    /**
     * Returns null for an empty key or for empty quotes, which makes the caller try another
     * operator. Quoted keys are strict and unquoted keys always become pattern keys, so "Region"
     * in double quotes gives KeyCustomStrict while Region or Reg* gives KeyCustomLike. A key made
     * only of * wildcards, such as ** or '*', becomes the any-key.
     */
    private static KeyCustom getKey(String key) {
        key = key.trim();
        if(key.isEmpty()) {
            return null;
        }
        
        boolean strict = false;
        // The length check stops a lone quote character, which both starts and ends with itself,
        // from being treated as a quoted key.
        if( ((key.startsWith("\"") && key.endsWith("\"")) || (key.startsWith("'") && key.endsWith("'")))
                && key.length() != 1) {
            if(key.length() == 2) {
                return null;
            }
            key = key.substring(1,key.length()-1);
            strict = true;
        }
        
        boolean pattern = false;
        if(key.contains("?") || key.contains("*")) {
            // Runs of * collapse to one, so a**b becomes a*b.
            key = key.replaceAll("\\*+", "*");
            pattern = true;

            if("*".equals(key)) {
                return KeyCustomAny.INSTANCE;
            }
        }
        
        if(strict) {
            if(pattern) {
                return new KeyCustomLike(key);
            } else {
                return new KeyCustomStrict(key);
            }
        }
        
        return new KeyCustomLike(key);
    }

    
    /**
     * The operator travels with the value because an empty EQ value turns the operator into NEQ.
     */
    private static class OperatorValue {
        private final Operator      operator;
        private final ValueCustom value;
        
        public OperatorValue(Operator operator, ValueCustom value) {
            this.operator = operator;
            this.value = value;
        }
        
        public final Operator getOperator() {
            return operator;
        }
        
        public final ValueCustom getValue() {
            return value;
        }
        
    }
    
    /**
     * Returns null only for an empty value under an operator other than EQ. Otherwise it stores
     * the text together with its typed readings (boolean, double, long, date) in a VariantValue.
     */
    private static OperatorValue getOperatorValue(Operator operator, String value) {
        value = value.trim();
        
        boolean strict = false;
        if( value.length()>=2 && 
                ( (value.startsWith("\"") && value.endsWith("\"")) || 
                    (value.startsWith("'") && value.endsWith("'"))
                )
          ) {
            value = value.substring(1,value.length()-1);
            strict = true;
        }
        
        if(value.isEmpty()) {
            // key="" therefore asks for entities with no value at all under that key.
            if(operator == Operator.EQ) { // empty => != *
                return new OperatorValue(Operator.NEQ, new ValueCustom(new VariantValue("*"), false ));
            } else {
                // The null makes parseCustomFilter try the other operators, or fall back to an
                // any-key match.
                return null;
            }
        }
        
        boolean pattern = false;
        if(value.contains("?") || value.contains("*")) {
            value = value.replaceAll("\\*+", "*");
            pattern = true;
            
            // A value made only of wildcards keeps its operator and is stored as the single "*"
            // with no typed readings.
            if("*".equals(value)) {
                return new OperatorValue(operator, new ValueCustom(new VariantValue("*"), false));
            }
        }
        
        Double fraction = null;
        Long number = null;
        Date date = null;
        Boolean bool = null;
        
        // Booleans are read only for EQ and NEQ: yes or true, and no or false, in any letter case.
        if(operator == Operator.EQ || operator == Operator.NEQ) {
            if("yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) ) {
                bool = true;
            } else if("no".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                bool = false;
            }
        }
        
        // A date is tried only when the text is not a double. For example, "2.5" gives fraction
        // 2.5 with number null and no date attempt. "10" gives 10.0 and 10. "12/31/24" gives only
        // a date.
        try {
            fraction = Double.parseDouble(value);
            number = Long.parseLong(value);
        } catch (Exception e) {
            if(fraction==null) {
                try {
                    // A new formatter for each call, because SimpleDateFormat is not thread-safe
                    // and this parser is a singleton.
                    date = new SimpleDateFormat(DATE_FORMAT).parse(value);
                } catch (Exception e2){
                }
            }
        }
        
        // Only unquoted text without wildcards is wrapped, so "acme" becomes "*acme*". The typed
        // readings above were taken before wrapping and stay as parsed.
        if(!strict && !pattern) {
            // 1. We should remove redundant wildcards inside the value: ABC**XYZ => ABC*XYZ
            // 2. Append wildcards to the beginning and end
            value = ("*"+value+"*").replaceAll("\\*+", "*");
        }
        
        VariantValue variantValue = new VariantValue(value,bool,fraction,number,date);
        
        // True only for quoted text without wildcards.
        boolean isUnquoted = strict && !pattern;
        return new OperatorValue(operator, new ValueCustom(variantValue, isUnquoted));
    }
    

}
