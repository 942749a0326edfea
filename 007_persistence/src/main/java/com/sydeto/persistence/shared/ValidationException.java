/*
 * Signals failed validation as a map from item id to error text, and folds that map into the
 * exception message.
 */
package com.sydeto.persistence.shared;

import com.sydeto.gwt.dispatch.shared.ActionException;

import java.util.HashMap;
import java.util.Map;

public class ValidationException extends ActionException {
    
    private HashMap<String,String> validation;
    
    public ValidationException(String itemId,String error){
        super();
        validation = new HashMap<String,String>();
        validation.put(itemId,error);
    }
    
    public ValidationException(Map<String,String> validation){
        super();
        // Copies the caller's map, so later changes to it do not reach this exception.
        this.validation = new HashMap<String,String>(validation);
    }

    protected ValidationException(){
        super();
    }
    
    public Map<String,String> getValidation(){
        return validation;
    }
    
    @Override
    public String toString(){
        return "ValidationException: "+validation;
    }
    
    @Override
    public String getMessage(){
        String message = super.getMessage();
        if (message==null){
            // With no message from the superclass, the message is just the map, for example
            // {name=required}; otherwise the map follows on a new line.
            message = ""+validation;
        } else {
            message+="\n"+validation;
        }
        return message;
    }
    
}
