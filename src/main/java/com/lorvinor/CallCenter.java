/*
 * Record of one blacklist entry: number, title, category code, three flags and a record date.
 * CPhoneEnter creates one with is_glob false, is_loc true, is_sync true and the current time, and
 * passes it to SQLiteHelper.addCenter. toString adds the title in parentheses when it is not
 * empty. The flags are boxed Booleans, so after the empty constructor they and the getters stay
 * null until set.
 */
package com.lorvinor;

import java.util.Date;

public class CallCenter {
    //private variables 
    private String phone;
    private String title;
    /**
     * CPhoneEnter sets this to 1, 2, 3 or 9, or to 0 when no category was chosen.
     */
    private int c_type;
    private Boolean is_glob; //in global database 
    private Boolean is_loc; //in local blacklist
    private Boolean is_sync;
    private Date d_rec;
    
    // Empty constructor
    public CallCenter(){
        
    }
    // constructor with parameters
    public CallCenter(String phone, String title, int c_type, 
                      Boolean is_glob,  Boolean is_loc, Boolean is_sync, Date d_rec){
        this.phone = phone;
        this.title = title;
        this.c_type = c_type;
        this.is_glob = is_glob;
        this.is_loc = is_loc;
        this.is_sync = is_sync;
        this.d_rec = d_rec;
    }
    public String getPhone(){
        return this.phone;
    }
    public void setPhone(String phone){
        this.phone = phone;
    }
    public String getTitle(){
        return this.title;
    }
    public void setTitle(String title){
        this.title = title;
    }
    public int getC_Type(){
        return this.c_type;
    }
    public void setC_Type(int c_type){
        this.c_type = c_type;
    }
    public Boolean getIs_Glob(){
        return this.is_glob;
    }
    public void setIs_Glob(Boolean is_glob){
        this.is_glob = is_glob;
    }
    public Boolean getIs_Loc(){
        return this.is_loc;
    }
    public void setIs_Loc(Boolean is_loc){
        this.is_loc = is_loc;
    }
    public Boolean getIs_Sync(){
        return this.is_sync;
    }
    public void setIs_Sync(Boolean is_sync){
        this.is_sync = is_sync;
    }
    public Date getD_Rec(){
      return this.d_rec;
    }
    public void setD_Rec(Date d_rec){
      this.d_rec = d_rec;
    }

  
    /**
     * Leaves out d_rec, so two records that differ only in date print the same.
     */
    public String debugString() {
      return "phone:"+this.phone+
             ";title:"+this.title+
             ";c_type:"+this.c_type+
             ";is_glob:"+this.is_glob+
             ";is_loc:"+this.is_loc+
             ";is_sync:"+this.is_sync;
    }
  
    @Override
    public String toString()
    {
      // Needs title to be set; with the empty constructor it stays null and this line throws.
      // Example: phone "5550100" with title "Bank" gives "5550100 (Bank)".
      if (title.length()>0) {
        return phone + " ("+title+")" ;
    } else
    {
        return phone;
    }
    }

}
