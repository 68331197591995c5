/*
 * Record of one stored history entry with a numeric id, number, title, date and visible and synced
 * flags. The id is not set by either constructor and stays 0 until setID is called. toString shows
 * "phone (title)" when the title is not empty and needs title to be non-null. debugString leaves
 * out the date.
 */
package com.lorvinor;

import java.util.Date;

public class CallHistory {
    //private variables 
    private int id;
    private String phone;
    private String title;
    private Date d_rec;
    /**
     * Boxed, so the value is null until set when the empty constructor is used.
     */
    private Boolean is_vis;
    private Boolean is_sync;
    
    public CallHistory(){
        
    }

    public CallHistory(String phone, String title, Date d_rec, Boolean is_vis, Boolean is_sync){
        this.phone = phone;
        this.title = title;
        this.d_rec = d_rec;
        this.is_vis = is_vis;
        this.is_sync = is_sync;
    }
    public int getID(){
        return this.id;
    }
    public void setID(int id){
        this.id = id;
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
    public Date getD_Rec(){
      return this.d_rec;
    }
    public void setD_Rec(Date d_rec){
      this.d_rec = d_rec;
    }
    public Boolean getIs_Vis(){
        return this.is_vis;
    }
    public void setIs_Vis(Boolean is_vis){
        this.is_vis = is_vis;
    }
    public Boolean getIs_Sync(){
        return this.is_sync;
    }
    public void setIs_Sync(Boolean is_sync){
        this.is_sync = is_sync;
    }
    
    @Override
    public String toString()
    {
        if (this.title.length()>0) {
            return this.phone + " ("+this.title+")" ;
        } else
        {
            return this.phone;
        }
    }

    public String debugString() {
    return "id:"+this.id+
           ";phone:"+this.phone+
           ";title:"+this.title+
           ";is_vis:"+this.is_vis+
           ";is_sync:"+this.is_sync;
  }
}
