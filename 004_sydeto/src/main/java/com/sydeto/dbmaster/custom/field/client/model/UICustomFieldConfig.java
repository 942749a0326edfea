/*
 * Client-side definition of a custom field: its name, type, level, owner, validation limits,
 * display format, allowed values and flags. The overridden get and set map the custom- property
 * keys to these fields, using fromValues and toValues to turn the allowed values into one
 * newline-separated string and back. getObjValues parses those values by field type, and
 * getDateFormat picks a DateTimeFormat from the format string. refreshTo copies another instance's
 * state into this one.
 */
package com.sydeto.dbmaster.custom.field.client.model;

import com.sydeto.dbmaster.gwt.activity4gwt.util.DateTimeUtil;
import com.sydeto.persistence.shared.entity.UIBaseEntity;
import com.google.gwt.i18n.client.DateTimeFormat;

public class UICustomFieldConfig extends UIBaseEntity {
    /**
     * get and set below handle all of these keys except SYSTEM and CLAZZ, which fall through to
     * the base entity.
     */
    public static final String NAME        = "custom-name";
    public static final String TYPE        = "custom-type";
    public static final String READONLY    = "custom-readonly";
    public static final String KEY         = "custom-key";
    public static final String SYSTEM      = "custom-system";
    public static final String REQUIRED    = "custom-required";
    public static final String LEVEL       = "custom-level";
    public static final String DESCRIPTION = "custom-descriotion";
    public static final String CLAZZ       = "custom-clazz";
    public static final String MIN         = "custom-min";
    public static final String MAX         = "custom-max";
    public static final String REGEXP      = "custom-regexp";
    public static final String FORMAT      = "custom-format";
    public static final String VALUES      = "custom-values";
    public static final String SUGGESTION   = "custom-suggestion";

    /**
     * getObjValues parses values only for FLOAT and INTEGER, passes them through for HTML, STRING
     * and TEXT, and returns none for the rest.
     */
    public static enum UICustomType {
        STRING, INTEGER, FLOAT, DATE, BOOLEAN, TEXT, HTML, FILE_REF
    }

    public static enum Level {
        PROJECT, PERSONAL, GLOBAL
    }

    private String name;
    private boolean required;
    private boolean system;
    private boolean readonly;
    private boolean key; 
    private UICustomType type;
    private Level level;
    private String user;
    private Long min;
    private Long max;
    private String regexp;
    private String format;
    /**
     * Raw allowed values, one string per entry; null or empty means none.
     */
    private String values[];
    private String description;
    /**
     * Prefix of the id built by getColumnId.
     */
    private String rpcId;
    private String suggestion;

    /**
     * Transient, and refreshTo does not copy it.
     */
    private transient UICustomObjectType customType;
    
    /**
     * Named formats that getDateFormat maps to fixed short formats; any other format string is
     * taken as a DateTimeFormat pattern.
     */
    public static final String FORMAT_DATE   = "date";
    public static final String FORMAT_DATETIME = "datetime";
    public static final String FORMAT_TIME   = "time";
    
    public static final transient String HELP = "tooltip";
    public static final transient String NONE_ITEM = "not defined";


    public String getName() {
        return name;
    }

    public UICustomType getType() {
        return type;
    }

    public void setType(UICustomType type) {
        this.type = type;
    }
    
    public Long getMin() {
        return min;
    }

    public void setMin(Long min) {
        this.min = min;
    }

    public Long getMax() {
        return max;
    }

    public void setMax(Long max) {
        this.max = max;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    /** 
     * Raw string array for values
     * */
    @Deprecated
    public String[] getValues() {
        return values;
    }
    
    /**
     * Classed values based on UI type
     */
    public Object[] getObjValues() {
        if (values==null || values.length==0) {
            return new Object[0];
        }
        Object[] r = new Object[values.length];
        int i = 0;
        // Switching on a null type throws NullPointerException, and that is reached only when
        // values is non-empty.
        switch (type) {
        case FLOAT:
            for (String v : values) {
                // A non-numeric entry throws NumberFormatException; {"1.5", "2"} gives 1.5 and
                // 2.0.
                r[i++] = Double.parseDouble(v);
            }
            break;
        case INTEGER:
            for (String v : values) {
                // An entry like "2.5" is not a valid long and throws NumberFormatException here.
                r[i++] = Long.parseLong(v);
            }
            break;
        case HTML:
        case STRING:
        case TEXT:
            // Returns the field's own array, so writing into the result changes values.
            r = values;
            break;
        default:
            // DATE, BOOLEAN and FILE_REF values are not exposed here.
            r = new Object[0];    
        }
        return r;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    /**
     * FORMAT yields date when no format is set, VALUES yields the entries joined by newlines (null
     * when there are none), and flags come back as boxed Booleans.
     */
    @Override
    public <X> X get(String name) {
        if (NAME.equals(name)) return (X) this.name;
        else if (TYPE.equals(name)) return (X) this.type;
        else if (READONLY.equals(name)) return (X) Boolean.valueOf(this.readonly);
        else if (REQUIRED.equals(name)) return (X) Boolean.valueOf(this.required);
        else if (KEY.equals(name)) return (X) Boolean.valueOf(this.key);
        else if (LEVEL.equals(name)) return (X) this.level;
        else if (MIN.equals(name)) return (X) this.min;
        else if (MAX.equals(name)) return (X) this.max;
        else if (REGEXP.equals(name)) return (X) this.regexp;
        else if (FORMAT.equals(name)) return (X) getFormat();
        else if (VALUES.equals(name)) return (X) fromValues(getValues());
        else if (DESCRIPTION.equals(name)) return (X) this.description;
        else if (SUGGESTION.equals(name)) return (X) this.suggestion;
        else return super.get(name);
    }

    /**
     * Handled keys always return null, not the old value. Flag values are unboxed, so a null
     * Boolean for READONLY, REQUIRED or KEY throws NullPointerException. A VALUES string is split
     * into entries by toValues.
     */
    @Override
    public <X> X set(String name, X value) {
        if (NAME.equals(name)) setName((String) value);
        else if (TYPE.equals(name)) setType((UICustomType) value);
        else if (LEVEL.equals(name)) setLevel((Level) value);
        else if (READONLY.equals(name)) setReadonly((Boolean) value);
        else if (REQUIRED.equals(name)) setRequired((Boolean) value);
        else if (KEY.equals(name)) setKey((Boolean) value);
        else if (MIN.equals(name)) setMin((Long) value);
        else if (MAX.equals(name)) setMax((Long) value);
        else if (REGEXP.equals(name)) setRegexp((String) value);
        else if (FORMAT.equals(name)) setFormat((String) value);
        else if (VALUES.equals(name)) setValues(toValues((String) value));
        else if (DESCRIPTION.equals(name)) setDescription((String) value);
        else if (SUGGESTION.equals(name)) setSuggestion((String) value);
        else return super.set(name, value);

        return null;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
    
    public String getSuggestion() {
        return suggestion;
    }
    
    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    /**
     * The model must be a UICustomFieldConfig, or the cast throws ClassCastException. Every field
     * except customType is copied, and the values array is shared, not cloned.
     */
    @Override
    public void refreshTo(UIBaseEntity model) {
        super.refreshTo(model);

        UICustomFieldConfig x = (UICustomFieldConfig) model;
        this.name = x.name;
        this.required = x.required;
        this.system = x.system;
        this.readonly = x.readonly;
        this.key = x.key;
        this.type = x.type;
        this.level = x.level;
        this.user = x.user;
        this.min = x.min;
        this.max = x.max;
        this.regexp = x.regexp;
        this.format = x.format;
        this.values = x.values;
        this.description = x.description;
        this.values = x.values;
        this.rpcId = x.rpcId;
        this.suggestion = x.suggestion;
    }

    /**
     * Null or empty input gives null. The pattern tries \r\n before a lone \r, so a Windows line
     * break counts once: "a\r\nb" gives {"a", "b"}. String.split keeps inner empty entries but
     * drops trailing ones, so "a\n\nb" gives {"a", "", "b"} and "a\n" gives {"a"}.
     */
    public static String[] toValues(String arg){
       if (arg==null || arg.length()==0) {
           return null;
       }
       return arg.split("(\r\n|\n\r|\r|\n)"); // new line char, any OS
    }
    
    /**
     * Null or empty input gives null. Each entry gets a leading newline, and substring(1) drops
     * the first one: {"a", "b"} builds "\na\nb" and returns "a\nb", which toValues splits back.
     */
    public static String fromValues(String[] arg){
        if (arg==null || arg.length==0) {
            return null;
        }
        StringBuilder str = new StringBuilder(32);
        for (String s : arg) {
            str.append('\n');
            str.append(s);
        }
        return str.substring(1);
     }
    
    /**
     * A null name gives custom-null.
     */
    public String getFieldId() {
        return "custom-"+name;
    }
    
    /**
     * Joins rpcId and the field id with a colon: rpcId p1 and name size give p1:custom-size.
     */
    public String getColumnId() {
       return rpcId+":"+getFieldId();
    }
    
    public String getRpcId() {
        return rpcId;
    }

    public void setRpcId(String rpcId) {
        this.rpcId = rpcId;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public UICustomObjectType getCustomType() {
        return customType;
    }

    public void setCustomType(UICustomObjectType customType) {
        this.customType = customType;
    }

    /**
     * An unset format defaults to FORMAT_DATE, so getDateFormat never sees null.
     */
    public String getFormat() {
        return format == null ? FORMAT_DATE : format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
    
    public DateTimeFormat getDateFormat() {
        String stringFormat = getFormat();
        DateTimeFormat format;

        // Named formats map to short DateTimeUtil formats. Any other value, such as yyyy-MM-dd, is
        // handed to DateTimeFormat.getFormat as a pattern.
        switch (stringFormat) {
        case FORMAT_DATETIME:
            format = DateTimeUtil.DATE_TIME_FORMAT_SHORT;
            break;
        case FORMAT_TIME:
            format = DateTimeUtil.TIME_FORMAT_SHORT;
            break;
        case FORMAT_DATE:
            format = DateTimeUtil.DATE_FORMAT_SHORT;
            break;
        default:
            format = DateTimeFormat.getFormat(stringFormat);
        }

        return format;
    } 
}
