/*
 * Checks a user name and password against an LDAP directory and returns selected attributes of the
 * user's entry. Settings read once in the constructor drive two binds. The first bind uses a
 * configured service account to search for the user's entry. The second binds as that entry's
 * distinguished name with the supplied password. Success yields a map of attribute IDs to values,
 * and every failure is logged and yields null.
 */
package com.sydeto.service.base.impl;

import com.sydeto.cfg.IPropertySupplier;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapPasswordChecker {

    private final Logger logger = LoggerFactory.getLogger(LdapPasswordChecker.class);

    private String               host;

    private String               userSearchFilter;

    private String               userSearchBase;

    private String               bindDN;
    
    private String               bindPassword;
    
    /**
     * Attributes requested in the search, in the order email, first name, last name, each
     * overridable through the property keys below.
     */
    private String[]             attributes    = new String[3];

    /**
     * Property keys naming the directory attribute to read; the defaults are mail, givenName and
     * sn.
     */
    public static final String   EMAIL         = "ldap.attribute.email";

    public static final String   FIRST_NAME    = "ldap.attribute.first_name";

    public static final String   LAST_NAME     = "ldap.attribute.last_name";

    /**
     * The host value is used as the provider URL, and the search filter is expected to contain {0}
     * where the escaped user name goes.
     */
    public LdapPasswordChecker(IPropertySupplier config) {
        host = config.getProperty("ldap.host");
        userSearchBase = config.getProperty("ldap.userSearchBase");
        userSearchFilter = config.getProperty("ldap.userSearchFilter");
        bindDN = config.getProperty("ldap.bindDN");
        bindPassword = config.getProperty("ldap.bindPassword",null);

        attributes[0] = config.getProperty(EMAIL, "mail");
        attributes[1] = config.getProperty(FIRST_NAME, "givenName");
        attributes[2] = config.getProperty(LAST_NAME, "sn");
    }

    public Map<String,Object> authenticate(String username, String password) {
        // an empty password would make the server perform an unauthenticated bind
        if (password == null || password.isEmpty()) {
            logger.info("Ldap password check failed for user {}",username);
            return null;
        }

        SearchControls searchCtls = new SearchControls();
        searchCtls.setReturningAttributes(attributes);
        // The search covers the whole subtree below the search base and returns only the three
        // configured attributes.
        searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        Hashtable<String,String> environment = new Hashtable<String,String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, host);
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, bindDN);
        environment.put(Context.SECURITY_CREDENTIALS, bindPassword);
        environment.put(Context.REFERRAL, "follow");
        
        LdapContext ctxGC = null;
        
        try {
            
            ctxGC = new InitialLdapContext(environment, null);
            // Every {0} is replaced; for example, filter (uid={0}) with user a*b becomes
            // (uid=a\2ab), and quoteReplacement keeps that backslash literal in the replacement.
            String realFilter = userSearchFilter.replaceAll("\\{0\\}",
                    Matcher.quoteReplacement(escapeFilterValue(username)));
            NamingEnumeration<SearchResult> answer = ctxGC.search(userSearchBase, realFilter, searchCtls);
            String userDN = null;
            Map<String, Object> amap = null;
            // Only the first search match is used; any further matches are ignored.
            if (answer.hasMoreElements()) {
                SearchResult sr = (SearchResult) answer.next();
                answer.close();
                userDN = sr.getNameInNamespace();
                Attributes attrs = sr.getAttributes();
                if (attrs != null) {
                    amap = new HashMap<String, Object>();
                    NamingEnumeration<? extends Attribute> ne = attrs.getAll();
                    while (ne.hasMore()) {
                        Attribute attr = ne.next();
                        // get() returns only the first value of a multi-valued attribute.
                        amap.put(attr.getID(), attr.get());
                    }
                    ne.close();
                }
            } else {
                answer.close();
                logger.info("User with name {} not found",username);
                return null;
            }

            InitialDirContext context = null;
            try {
                // The service-account connection is closed before the user bind; the outer finally
                // closes it again for paths that never reach here.
                ctxGC.close();
                Properties p = new Properties();
                p.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                p.put(Context.PROVIDER_URL, host);
                p.put(Context.SECURITY_AUTHENTICATION, "simple");
                p.put(Context.SECURITY_PRINCIPAL, userDN);
                p.put(Context.SECURITY_CREDENTIALS, password);
                // Creating the context performs the bind with the user's password, so a wrong
                // password surfaces here as AuthenticationException.
                context = new InitialDirContext(p);
                logger.info("Ldap password successed for user {} {}",userDN, amap);
                return amap;
            } catch (AuthenticationException e) {
                logger.info("Ldap password check failed for user {}",userDN);
                return null;
            } finally {
                if (context != null) {
                    context.close();
                }
            }
        } catch (javax.naming.AuthenticationException e) {
            logger.info("Ldap bind failed for user {} {}",bindDN,e.getMessage());
            return null;
        } catch (javax.naming.NamingException ex) {
            logger.info("Cannot login for user {}, {}",bindDN, ex.getMessage());
            return null;
        } finally {
            if (ctxGC != null){
                try {
                    ctxGC.close();
                } catch (NamingException e) {
                    logger.error("Cannot login",e);
                }
            }
        }
    }

    // escapes the filter special characters so the user name can't alter the search filter
    private static String escapeFilterValue(String value) {
        // Each special character becomes a backslash and two hex digits, so a(b) becomes a\28b\29;
        // other characters pass through and null stays null.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
