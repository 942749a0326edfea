/*
 * Carries a search value that may hold several typed forms at once: text, boolean, double, long
 * and date, each nullable but never all null. The single-argument constructors set one form, while
 * the five-argument one lets a value carry several, such as text "5" with long 5. toSingleType
 * keeps only the form for a known field type and hasType tests for it. All fields are final, so an
 * instance does not change after construction.
 */
package com.sydeto.persistence.custom.search.search.node;

import com.sydeto.persistence.custom.api.StandardField;

import java.util.Date;

public final class VariantValue {
    final protected String  text;
    final protected Boolean booleanValue;
    final protected Double  doubleValue;
    final protected Long    longValue;
    
    final protected Date date;

    public VariantValue(String text, Boolean booleanValue, Double doubleValue, Long longValue, Date date) {
        this.text = text;
        this.booleanValue = booleanValue;
        this.doubleValue = doubleValue;
        this.longValue = longValue;
        this.date = date;
        
        // The delegating constructors also land here, so passing null to any of them throws.
        if (text == null && booleanValue == null && doubleValue == null && longValue == null && date == null) {
            throw new NullPointerException("Values can't be null");
        }
    }
    
    public VariantValue(String text) {
        this(text, null, null, null, null);
    }

    public VariantValue(Date date) {
        this(null, null, null, null, date);
    }

    public VariantValue(Long longValue) {
        this(null, null, null, longValue, null);
    }

    public VariantValue(Double doubleValue) {
        this(null, null, doubleValue, null, null);
    }

    public VariantValue(Boolean booleanValue) {
        this(null, booleanValue, null, null, null);
    }

    public String getText() {
        return text;
    }

    public Boolean getBoolean() {
        return booleanValue;
    }

    public Double getDouble() {
        return doubleValue;
    }

    public Long getLong() {
        return longValue;
    }

    public Date getDate() {
        return date;
    }

    public boolean hasText() {
        return text != null;
    }
    
    public boolean hasBoolean() {
        return booleanValue != null;
    }

    public boolean hasDouble() {
        return doubleValue != null;
    }

    public boolean hasLong() {
        return longValue != null;
    }
    
    public boolean hasDate() {
        return date != null;
    }

    /**
     * Forms are joined with ", " in field order; doubles get "d:" and dates "t:" so they stand
     * apart, e.g. text "5", double 5.0 and long 5 print as "5, d:5.0, 5".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (text != null) {
            builder.append(text);
        }
        
        if (booleanValue != null) {
            if (builder.length()!=0) { builder.append(", "); }
            builder.append(booleanValue);
        }
        
        if (doubleValue != null) {
            if (builder.length()!=0) { builder.append(", "); }
            builder.append("d:").append(doubleValue);
        }

        if (longValue != null) {
            if (builder.length()!=0) { builder.append(", "); }
            builder.append(longValue);
        }
        
        if (date != null) {
            if (builder.length()!=0) { builder.append(", "); }
            builder.append("t:").append(date);
        }

        return builder.toString();
    }
    
    /**
     * Returns a new value holding only the form for type, e.g. BOOLEAN on text "true" plus boolean
     * true gives a boolean-only value; an absent form throws NullPointerException naming the value
     * and type.
     */
    public VariantValue toSingleType(StandardField.Type type) {
        switch (type) {
        case BOOLEAN:
            assertValue(booleanValue,type);
            return new VariantValue(booleanValue);
        case DATE:
            assertValue(date,type);
            return new VariantValue(date);
        case DOUBLE:
            assertValue(doubleValue,type);
            return new VariantValue(doubleValue);
        case LONG:
            assertValue(longValue,type);
            return new VariantValue(longValue);
        case TEXT:
            assertValue(text,type);
            return new VariantValue(text);
        default: throw new NullPointerException();
        }
    }
    
    public boolean hasType(StandardField.Type type) {
        switch (type) {
        case BOOLEAN: return hasBoolean();
        case DATE: return hasDate();
        case DOUBLE: return hasDouble();
        case LONG: return hasLong();
        case TEXT: return hasText();
        default: throw new NullPointerException();
        }
    }

    /**
     * Failing at once, with a message built from toString, stops a conversion from producing an
     * all-null value.
     */
    private void assertValue(Object value,StandardField.Type type){
        if (value == null) {
            throw new NullPointerException("Can not convert value "+toString() +" to "+type);
        }
    }
}
