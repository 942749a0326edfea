/*
 * Dispatch exception that carries its own title, message, icon and minimum width for display.
 * Fields that a constructor does not take stay null, or 0 for the width.
 */
package com.sydeto.dbmaster.gwt.activity4gwt.util;

import com.sydeto.gwt.dispatch.shared.DispatchException;

/**
 * Exception with defined title and message
 */
public class DecoratedDispatchException extends DispatchException {
    
    public static enum Icon {ERROR,INFO,WARNING,QUESTION};
    
    private String title;
    private String message;
    private int minWidht;
    private Icon icon;
    
    protected DecoratedDispatchException(){};
    
    public DecoratedDispatchException(String title, String message) {
        this.title = title;
        this.message = message;
    }
    
    public DecoratedDispatchException(String message, int minWidht) {
        this.message = message;
        this.minWidht = minWidht;
    }

    public DecoratedDispatchException(String title, String message, int minWidht) {
        this.title = title;
        this.message = message;
        this.minWidht = minWidht;
    }

    public DecoratedDispatchException(Icon icon, String title, String message, int minWidht) {
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.minWidht = minWidht;
    }
    
    public DecoratedDispatchException(String message) {
        this.message = message;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    @Override
    public String getMessage()
    {
        // Returns this class's own message field rather than the superclass message. It is null
        // only after the protected no-argument constructor.
        return message;
    }

    /**
     * @return the minWidht
     */
    public int getMinWidht() {
        // Zero unless one of the constructors taking minWidht was used.
        return minWidht;
    }

    /**
     * @return the icon
     */
    public Icon getIcon() {
        // Set only by the four-argument constructor, and null otherwise.
        return icon;
    }
}
