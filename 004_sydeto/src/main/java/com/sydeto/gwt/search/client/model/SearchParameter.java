/*
 * Holds one search form parameter on the GWT client: field identity and label, suggestion flags,
 * layout size, a value type, and a value kept in one of several typed slots. The type and the
 * multiple flag together pick the slot. getValue and setValue switch on both, so both must be set
 * before either is called, and changing them afterwards exposes a different slot.
 * isAcceptableValue checks a candidate against the class tables before setValue casts it.
 * SearchParameter_CustomFieldSerializer2, in the same package, reads and writes the
 * package-private fields directly.
 */
package com.sydeto.gwt.search.client.model;

import com.sydeto.dbmaster.custom.field.client.model.UICustomFieldConfig;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.Date;

public class SearchParameter implements IsSerializable {
	
	/**
	 * Gives the expected value class for each type when multiple is set, indexed by
	 * type.ordinal(). Entry order must follow the declaration order of
	 * UICustomFieldConfig.UICustomType, and an ordinal of 8 or more throws
	 * ArrayIndexOutOfBoundsException. The last entry is a plain String rather than an array.
	 */
	private static final Class<?>[] MULTIPLE={
		String[].class,
		Long[].class,
		Double[].class,
		Date[].class,
		Boolean[].class,
		String[].class,
		String[].class,
		String.class};
	
	/**
	 * Single-value counterpart of MULTIPLE with the same indexing, so the two tables must keep the
	 * same length and order.
	 */
	private static final Class<?>[] SINGLE={
		String.class,
		Long.class,
		Double.class,
		Date.class,
		Boolean.class,
		String.class,
		String.class,
		String.class};
	
	public enum UIParameterType {
	    STRING, TEXT, HTML, FLOAT, INTEGER, DATE, BOOLEAN
	}
	String fieldId; // UICustomField UICustomFieldConfig - key
	String fieldLabel; // UICustomField UICustomFieldConfig
	String suggestion;
	boolean suggestionEditable;
	boolean suggestionForce;
	boolean disableSuggestionCache;
	
	boolean required;
	/**
	 * Chooses between the multi* slots and the single default* slots in getValue, setValue and
	 * isAcceptableValue. It is false unless set.
	 */
	boolean multiple=false;

    int width;
    int height;
	/**
	 * Drives every switch here. If it is null, getValue and setValue throw NullPointerException,
	 * and so does isAcceptableValue for any non-null value.
	 */
	UICustomFieldConfig.UICustomType type;
	String defaultString;
	Long defaultInteger;
	Double defaultFraction;
	Date defaultDate;
	Boolean defaultBoolean;
	/**
	 * getValue and setValue never reach these array defaults, because multiple mode uses the
	 * multi* slots. They travel only through their own accessors and the serializer.
	 */
	String[] defaultStrings;
	Long[] defaultIntegers;
	Double[] defaultFloats;
	Date[] defaultDates;
	String[] multiStrings;
	Long[] multiIntegers;
	Double[] multiFloats;
	Date[] multiDates;
	
	public String getFieldId() {
		return fieldId;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}
	
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public void setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
	}
	
	public UICustomFieldConfig.UICustomType getType() {
		return type;
	}

	public void setType (UICustomFieldConfig.UICustomType type) {
		this.type = type;
	}
	
	/**
	 * Returns the slot chosen by multiple and type, cast unchecked to whatever T the caller
	 * expects. A wrong T therefore fails with ClassCastException at the caller's assignment.
	 * STRING, TEXT and HTML share one slot, and FILE_REF uses defaultString in both modes. A type
	 * with no case for the current mode, such as BOOLEAN when multiple is true, falls through to
	 * null.
	 */
	@SuppressWarnings(value = {"unchecked"})
	public <T> T getValue() {
		if (multiple) {
			switch(type){
			case STRING:
			case TEXT:
			case HTML:
				return (T) multiStrings;
			case INTEGER:
				return (T) multiIntegers;
			case FLOAT:
				return (T) multiFloats;
			case DATE:
				return (T) multiDates;
            case FILE_REF:
            	return (T) defaultString;                
			}
		} else {
			switch(type){
			case STRING:
			case TEXT:
			case HTML:
			case FILE_REF:
				return (T) defaultString;
			case INTEGER:
				return (T) defaultInteger;
			case FLOAT:
				return (T) defaultFraction;
			case DATE:
				return (T) defaultDate;
			case BOOLEAN:
				 return (T) defaultBoolean;
			
			}
		}
        return null;            
	}
	
	/**
	 * Casts value into the same slot that getValue reads for the current multiple and type. A
	 * value of another class throws ClassCastException, so callers can check isAcceptableValue
	 * first. Null is stored as is. A type with no case, such as BOOLEAN when multiple is true,
	 * leaves every slot unchanged.
	 */
	public <T> void setValue(T value) {
        if (multiple) {
            switch(type){
            case STRING:
            case TEXT:
            case HTML:
                multiStrings = (String[]) value;
                break;
            case INTEGER:
                multiIntegers = (Long[]) value;
                break;
            case FLOAT:
                multiFloats = (Double[]) value;
                break;
            case DATE:
                multiDates = (Date[]) value;
                break;
            case FILE_REF:
                defaultString = (String) value;
                break;
            }
        } else {
            switch(type){
            case STRING:
            case TEXT:
            case HTML:
            case FILE_REF:
                defaultString = (String) value;
                break;
            case INTEGER:
                defaultInteger = (Long) value;
                break;
            case FLOAT:
                defaultFraction = (Double) value;
                break;
            case DATE:
                defaultDate = (Date) value;
                break;
            case BOOLEAN:
                defaultBoolean = (Boolean) value;
            
            }
        }
    }
	
	/**
	 * Accepts null; otherwise it requires the exact runtime class from the table, so subclasses
	 * fail. Example: for ordinal 1 with multiple true the table gives Long[].class, so new
	 * Long[]{3L} passes and a bare Long fails; with multiple false the reverse holds.
	 */
	public boolean isAcceptableValue(Object value){
		if (value==null){
			return true;
		}
		if (multiple){
			return MULTIPLE[type.ordinal()] == value.getClass();
		} else {
			return SINGLE[type.ordinal()] == value.getClass();
		}
	}
    
    public String getDefaultString() {
        return defaultString;
    }


    public void setDefaultString(String defaultString) {
        this.defaultString = defaultString;
    }


    public Long getDefaultInteger() {
        return defaultInteger;
    }


    public void setDefaultInteger(Long defaultInteger) {
        this.defaultInteger = defaultInteger;
    }


    public Double getDefaultFraction() {
        return defaultFraction;
    }


    public void setDefaultFraction(Double defaultFraction) {
        this.defaultFraction = defaultFraction;
    }


    public Date getDefaultDate() {
        return defaultDate;
    }


    public void setDefaultDate(Date defaultDate) {
        this.defaultDate = defaultDate;
    }


    public Boolean getDefaultBoolean() {
        return defaultBoolean;
    }


    public void setDefaultBoolean(Boolean defaultBoolean) {
        this.defaultBoolean = defaultBoolean;
    }


	public String getSuggestion() {
		return suggestion;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	public boolean isSuggestionEditable() {
		return suggestionEditable;
	}

	public void setSuggestionEditable(boolean suggestionEditable) {
		this.suggestionEditable = suggestionEditable;
	}

	public boolean isSuggestionForce() {
		return suggestionForce;
	}

	public void setSuggestionForce(boolean suggestionForce) {
		this.suggestionForce = suggestionForce;
	}

	public boolean isDisableSuggestionCache() {
		return disableSuggestionCache;
	}

	public void setDisableSuggestionCache(boolean disableSuggestionCache) {
		this.disableSuggestionCache = disableSuggestionCache;
	}
	
	public String[] getDefaultStrings() {
		return defaultStrings;
	}

	public void setDefaultStrings(String[] defaultStrings) {
		this.defaultStrings = defaultStrings;
	}

	public Long[] getDefaultIntegers() {
		return defaultIntegers;
	}

	public void setDefaultIntegers(Long[] defaultIntegers) {
		this.defaultIntegers = defaultIntegers;
	}

	public Double[] getDefaultFloats() {
		return defaultFloats;
	}

	public void setDefaultFloats(Double[] defaultFloat) {
		this.defaultFloats = defaultFloat;
	}

	public Date[] getDefaultDates() {
		return defaultDates;
	}

	public void setDefaultDates(Date[] defaultDates) {
		this.defaultDates = defaultDates;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	public String[] getMultiStrings() {
		return multiStrings;
	}

	public void setMultiStrings(String[] multiStrings) {
		this.multiStrings = multiStrings;
	}

	public Long[] getMultiIntegers() {
		return multiIntegers;
	}

	public void setMultiIntegers(Long[] multiIntegers) {
		this.multiIntegers = multiIntegers;
	}

	public Double[] getMultiFloats() {
		return multiFloats;
	}

	public void setMultiFloats(Double[] multiFloats) {
		this.multiFloats = multiFloats;
	}

	public Date[] getMultiDates() {
		return multiDates;
	}

	public void setMultiDates(Date[] multiDates) {
		this.multiDates = multiDates;
	}

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
	
	
}
