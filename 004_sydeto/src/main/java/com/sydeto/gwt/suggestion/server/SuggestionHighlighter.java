/*
 * Turns a wildcard pattern, optionally written in SQL LIKE form with an escape character, into an
 * anchored regex in which each literal run and each wildcard is a capturing group. It then renders
 * a matching string as HTML with the literal runs in bold. init compiles the pattern and records
 * which group numbers are literal, and highlight reads both, so init must run first and re-running
 * it replaces that state. wildcardToRegex is a separate static conversion that keeps no state.
 */
package com.sydeto.gwt.suggestion.server;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SuggestionHighlighter {

    private Pattern pattern;

    /**
     * Literal group numbers in ascending order, which highlight walks with a single index.
     */
    private List<Integer> highlightedGroup = new ArrayList<Integer>();

    public SuggestionHighlighter(String wildcard, char escapeChar, boolean caseInsensitive) {
        init(wildcard, escapeChar, caseInsensitive);
    }

    public SuggestionHighlighter(String wildcard, boolean caseInsensitive) {
        init(wildcard, caseInsensitive);
    }

    public void init(String wildcard, char escapeChar, boolean caseInsensitive) {
        init(unescape(wildcard,escapeChar),caseInsensitive);
    }

    public void init(String wildcard, boolean caseInsensitive) {
        // Cleared first because wildcard() appends to this list; without it, a second init would
        // keep the previous pattern's group numbers.
        highlightedGroup.clear();
        pattern = caseInsensitive
            ? Pattern.compile(wildcard(wildcard),Pattern.CASE_INSENSITIVE)
            : Pattern.compile(wildcard(wildcard));
    }

    public String highlight(String source) {
        Matcher matcher = pattern.matcher(source);
        // A string that does not match comes back encoded, with no bold.
        if (!matcher.matches()) {
            return htmlEncode(source);
        }

        StringBuilder result = new StringBuilder(source.length());
        // The groups cover the whole input without nesting, so joining them in order rebuilds the
        // source. For example, pattern "ab*c" on "abxxc" yields "<b>ab</b>xx<b>c</b>".
        for(int i=1,j=0;i<=matcher.groupCount();i++) {
            if (j < highlightedGroup.size() && highlightedGroup.get(j) == i) {
                result.append("<b>");
                result.append(htmlEncode(matcher.group(i)));
                result.append("</b>");
                j++;
            } else {
                result.append(htmlEncode(matcher.group(i)));
            }
        }
        return result.toString();
    }

    private  static String htmlEncode(String value) {
        // The ampersand is replaced first so the entities added afterwards are not encoded a
        // second time.
        return (value == null) ? value
            : value
            .replace("&","&amp;")
            .replace(">","&gt;")
            .replace("<","&lt;")
            .replace("\"","&quot;");
    }

    /**
     * Converts LIKE syntax to glob. An unescaped % becomes *, an unescaped _ becomes ?, an escaped
     * % or _ stays literal, and a doubled escape character gives one. An escape before any other
     * character, or at the end, is kept. With backslash as the escape, "ab\%c%" becomes "ab%c*".
     */
    private static String unescape(String escaped, char escapeChar) {
        StringBuilder unescape = new StringBuilder(escaped.length()+8);
        boolean escape = false;
        for(int i=0; i< escaped.length(); i++) {
            char c = escaped.charAt(i);
            switch (c) {
                case '%':
                    if(escape){unescape.append(c); escape=false;}
                    else {unescape.append('*');}
                    break;
                case '_':
                    if(escape){unescape.append(c); escape=false;}
                    else {unescape.append('?');}
                    break;
                default:
                    if (c == escapeChar) {
                      if(escape) {unescape.append(escapeChar); escape=false;}
                      else {escape=true;}
                    } else {
                        if(escape) {unescape.append(escapeChar);}
                        escape=false; unescape.append(c); }
            }
        }
        if (escape) {unescape.append(escapeChar);}
        return unescape.toString();
    }

    private static final Pattern STRIP_MULTIPLY_ASTERISK = Pattern.compile("\\*+");

    /**
     * Converts a wildcard into an anchored regex where every literal run and
     * every wildcard is a capturing group; literal groups are recorded for highlighting.
     */
    private String wildcard(String wildcard) {
        // Collapsing runs of asterisks keeps the regex from getting adjacent (.*?) groups.
        wildcard = stripMultiplyAsterisk(wildcard);

        // Number of the next capturing group, so each closed literal group can be recorded by its
        // number.
        int replaceGroup = 1;
        StringBuilder s = new StringBuilder(wildcard.length()+16);
        s.append('^');
        boolean group = false;
        for (int i=0,is=wildcard.length();i<is;i++) {
            char c = wildcard.charAt(i);
            switch (c) {
                case '*':
                    if (group) {group = false;s.append(')');
                        highlightedGroup.add(replaceGroup++);
                    }
                    // Reluctant matching lets the following literal take its earliest fit: "*a*"
                    // on "banana" bolds the first a and leaves "b" and "nana" plain.
                    s.append("(.*?)");
                    replaceGroup++;
                    break;
                case '?':
                    if (group) {group = false;s.append(')');
                        highlightedGroup.add(replaceGroup++);
                    }
                    s.append("(.)");
                    replaceGroup++;
                    break;
                case '.':
                case '[':
                case ']':
                case '^':
                case '$':
                case '{':
                case '}':
                case '(':
                case ')':
                case '|':
                case '+':
                case '\\':
                    // Regex metacharacters are escaped so they match literally inside the current
                    // literal group.
                    if (i==0 || !group) {group = true;s.append('(');}
                    s.append('\\');
                    s.append(c);
                    break;
                default:
                    if (i==0 || !group) {group = true;s.append('(');}
                    s.append(c);
                    break;
            }
        }
        // A trailing literal run is still open here and must be closed and recorded. For example,
        // "ab*c" builds "^(ab)(.*?)(c)$" and records groups 1 and 3.
        if (group) {
            s.append(')');
            highlightedGroup.add(replaceGroup++);
        }
        s.append('$');

        return s.toString();
    }

    private static String stripMultiplyAsterisk(String wildcard) {
        return STRIP_MULTIPLY_ASTERISK.matcher(wildcard).replaceAll("*");
    }

    /**
     * Unlike wildcard(), this produces no groups, uses greedy .* and keeps repeated asterisks; for
     * example, "a?c*" becomes "^a.c.*$".
     */
    public static String wildcardToRegex(String wildcard) {
        StringBuilder s = new StringBuilder(wildcard.length());
        s.append('^');
        for (int i=0,is=wildcard.length();i<is;i++) {
            char c = wildcard.charAt(i);
            switch (c) {
                case '*':
                    s.append(".*");
                    break;
                case '?':
                    s.append('.');
                    break;
                case '.':
                case '[':
                case ']':
                case '^':
                case '$':
                case '{':
                case '}':
                case '(':
                case ')':
                case '|':
                case '+':
                case '\\':
                    s.append('\\');
                    s.append(c);
                    break;
                default:
                    s.append(c);
                    break;
            }
        }
        s.append('$');

        return s.toString();
    }
}
