/*
 * Dispatch exception reporting which license limits were exceeded and whether a license is
 * present, with the three exceeded flags packed into one int.
 */
package com.sydeto.dbmaster.gwt.module.license.client.model;

import com.sydeto.gwt.dispatch.shared.DispatchException;

public class DbMasterLicenseExceedException extends DispatchException{

   private int limit;
   private boolean hasLicense;
   DbMasterLicenseExceedException(){
   }
   
   public DbMasterLicenseExceedException(boolean isUserExceeded, boolean isConnectionExceeded, boolean isScheduleExceeded, boolean hasLicense){
      // The bits are 1 for users, 2 for connections and 4 for schedules. For example, exceeding
      // users and schedules gives 5, and the is...Exceed getters test each bit with a mask.
      this.limit = (isUserExceeded?1:0)|
                  (isConnectionExceeded?2:0)|
                  (isScheduleExceeded?4:0);
      this.hasLicense = hasLicense;
   }
   
   public boolean isUserExceed(){
      return (this.limit&1)!=0;
   }
   
   public boolean isConnectionExceed(){
      return (this.limit&2)!=0;
   }
   
   public boolean isScheduleExceed(){
      return (this.limit&4)!=0;
   }
   
   public boolean hasLicense(){
      return hasLicense;
   }
}
