/*
 * Holds one license as a map of flat properties for a licensee and converts it to and from a JSON
 * object body without its outer braces. One constructor starts empty for the typed setters to
 * fill, and the other parses the brace-less body that PublicTools passes in after checking the
 * signature. The licensee name is kept outside the map, so toJSON never writes it. Getters cast
 * stored values back to their type, and dates travel as text in one fixed pattern.
 */
package com.sydeto.service.license.client;

import com.google.common.base.Preconditions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class License {
    
    /**
     * setDate keeps only year, month and day in this pattern, so getDate gives midnight of that
     * day in the default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
    /**
     * Holds only String, Number or Boolean values; since nulls are never stored, an absent key
     * means the property is unset.
     */
    private final Map<String,Object> properties = new HashMap<>(5);
    private final String licensee;
   
    /**
     * Property keys for the typed accessors, written unchanged as member names by toJSON.
     */
    public static final String KEY              = "k";
    public static final String TYPE             = "t";
    public static final String ISSUED           = "i";
    public static final String PURCHASED        = "p";
    public static final String EXPIRATION       = "e";
    public static final String MAX_CONNECTIONS  = "c";
    public static final String MAX_USERS        = "u";
    public static final String VERSION          = "v";

    public static final String EVALUATION       = "ef";

    public static final String EMAIL            = "email";
    public static final String CONTACT_PERSON   = "contactPerson";
    
    public enum LicenseType {
        ACADEMIC, PROFESSIONAL, PERSONAL, ENTERPRISE;
    }
    
    /**
     * Creates license for selected licensee.
     * 
     * @param licensee   licensee for what license should be generated
     */
    public License(String licensee) {
        Preconditions.checkNotNull(licensee,"licensee cannot be null");
        this.licensee = licensee;
    }

    /**
     * Creates license for selected licensee
     * based on json representation of license.
     * @throws JSONException 
     */
    public License(String licensee, String jsonLincense) throws JSONException {
        Preconditions.checkNotNull(licensee,"licensee cannot be null");
        Preconditions.checkNotNull(jsonLincense,"jsonLincense cannot be null");
        
        this.licensee = licensee;
        
        try {
            // Adding braces turns the body into a full object, so an empty string yields an empty
            // map.
            JSONObject jsonObject = new JSONObject("{" + jsonLincense + "}");
            Iterator<?> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                Object value = jsonObject.get(key);
                if (value != null) {
                    // Nested objects, arrays and JSON null fail this check and abort parsing.
                    if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                            properties.put(key, value);
                    } else {
                        throw new JSONException("Illegal value type " + value);
                    }
                }
            }
        } catch(ClassCastException e) {
            // A ClassCastException is rethrown as a JSONException with the original as its cause.
            JSONException je = new JSONException("Invalid format");
            je.initCause(e);
            throw je;
        }
    }

    public String toJSON()
    {
        try {
            JSONObject obj = new JSONObject();
            for(Map.Entry<String,Object> entry : properties.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
            String result = obj.toString();
            // Dropping the first and last characters strips the braces, which matches the
            // constructor's input; an empty map gives an empty string.
            return result.substring(1, result.length()-1);
        } catch (JSONException e) {
            // JSONException are possible only if invalid values are added
            // or invalid keys like {"key":null} which never occurs in license
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Null is ignored, so a setter can never clear an existing property.
     */
    public void setString(String property, String value) {
        if (value!=null) {
            properties.put(property, value);
        }
    }
    
    public void setLong(String property, Long value) {
        if (value!=null) {
            properties.put(property, value);
        }
    }
    
    public void setDate(String property, Date value) {
        if (value!=null) {
            properties.put(property, dateFormat.format(value));
        }
    }

    public void setBoolean(String property, Boolean value) {
        if (value!=null) {
            properties.put(property, value);
        }
    }
    
    public String getString(String property) {
        return (String) properties.get(property);
    }
    
    public Long getLong(String property) {
        // Parsed JSON numbers may be Integer, Long or Double, so the value goes through Number; a
        // stored 2.9 comes back as 2.
        Number object = (Number) properties.get(property);
        return object == null ? null : object.longValue();
    }
    
    public Date getDate(String property) {
        Object object = properties.get(property);
        try {
            // Unparseable text or a non-string value returns null, the same as an absent property.
            return object==null ? null : dateFormat.parse((String)object);
        } catch(Exception e) {
            return null;
        }
    }

    public Boolean getBoolean(String property, Boolean def) {
        // def applies only when the property is absent; a non-boolean value throws
        // ClassCastException.
        Boolean object = (Boolean)properties.get(property);
        return object==null ? def: object;
    }
    
    public Object getProperty(String property) {
        return properties.get(property);
    }
    
    public boolean isExpired() {
        Date expiration = getDate(ISSUED);
        return isEvaluation() && expiration!=null && expiration.getTime()>System.currentTimeMillis();
    }
    
    public boolean isEvaluation() {
        return getBoolean(EVALUATION, false);
    }
    
    @Override
    public String toString()
    {
        return "License: "+properties;
    }

    public String getLicensee() {
        return licensee;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + licensee.hashCode();
        result = prime * result + properties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        
        License other = (License) obj;
        return licensee.trim().equalsIgnoreCase(other.licensee.trim()) && properties.equals(other.properties);
    }
}
