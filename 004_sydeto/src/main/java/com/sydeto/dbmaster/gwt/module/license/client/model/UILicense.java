/*
 * Client model for one license row, holding the licensee, the user count and the connection count.
 * get serves the short property keys, showing Integer.MAX_VALUE counts as "Unlimited", and
 * refreshTo copies all three fields from another UILicense.
 */
package com.sydeto.dbmaster.gwt.module.license.client.model;

import com.sydeto.gwt.dispatch.shared.Result;
import com.sydeto.persistence.shared.entity.UIBaseEntity;

public class UILicense extends UIBaseEntity implements Result {

    public static final String LICENSEE         = "l";
    public static final String USER_NUMBER      = "u";
    public static final String CONNECTION_NUMBER      = "c";
    
    private Integer userNumber;
    private Integer connectionNumber;
    private String licensee;
    
    public String getLicensee() {
        return licensee;
    }
    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }
    
    /**
     * Unboxes the Integer field, so calling it before setUserNumber throws NullPointerException;
     * getConnectionNumber behaves the same way.
     */
    public int getUserNumber(){
       return userNumber;
    }
    
    public void setUserNumber(int userNumber){
       this.userNumber = userNumber;
    }
    
    public int getConnectionNumber(){
        return connectionNumber;
    }
    
    public void setConnectionNumber(int connectionNumber){
        this.connectionNumber = connectionNumber;
    }
    
    @Override
    public <X> X get(String property) {
        if (LICENSEE.equals(property)){
            return (X)licensee;
        } else if (USER_NUMBER.equals(property)){
           // LicenseBackendHandler clamps larger counts to MAX_VALUE, so a limit of 5000000000,
           // for example, displays as "Unlimited" instead of a number.
           return userNumber==Integer.MAX_VALUE?(X)"Unlimited":(X)userNumber;
        } else if (CONNECTION_NUMBER.equals(property)){
            return connectionNumber==Integer.MAX_VALUE?(X)"Unlimited":(X)connectionNumber;
        } else {
            return super.get(property);
        }
    }
    
    @Override
    public void refreshTo(UIBaseEntity model) {
      super.refreshTo(model);
      // Throws ClassCastException if the model is not a UILicense.
      UILicense info = (UILicense)model;
      this.userNumber = info.userNumber;
      this.connectionNumber = info.connectionNumber;
      this.licensee = info.licensee;
    }
}
