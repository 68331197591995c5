/*
 * Record of one call-history row with number, jmeno, date, dial prefix and type. toString strips
 * the dial prefix from the number and appends jmeno after a slash. The dial prefix is set only by
 * the full constructor.
 */
package com.lorvinor;

import java.util.Date;

public class CallHist {
    //private variables 
    private String phone;
    private String jmeno;
    private Date datum;
    /**
     * No getter or setter exists, so after the empty constructor this stays null and toString
     * throws.
     */
    private String dial;
    private int c_type;
    
    public CallHist(){
        
    }
    // constructor with parameters
    public CallHist(String phone, String jmeno, Date datum, String dial, int c_type){
        this.phone = phone;
        this.jmeno = jmeno;
        this.datum = datum;
        this.dial = dial;
        this.c_type = c_type;
    }
    public String getPhone(){
        return this.phone;
    }
    public void setPhone(String phone){
        this.phone = phone;
    }
    public String getJmeno(){
        return this.jmeno;
    }
    public void setJmeno(String jmeno){
        this.jmeno = jmeno;
    }
    public Date getDatum(){
        return this.datum;
    }
    public void setDatum(Date datum){
        this.datum = datum;
    }
    public int getC_Type(){
        return this.c_type;
    }
    public void setC_Type(int c_type){
        this.c_type = c_type;
    }
    
    @Override
    public String toString()
    {
        String phone_view = phone;
        
        // An empty dial always matches and leaves the number unchanged. Example: phone "44123",
        // dial "44" and jmeno "Ann" give "123/Ann". An empty jmeno gives just "123".
        if (phone_view.startsWith(dial)) {
                phone_view=phone_view.substring(dial.length());
        }   
        
        if (jmeno.length()>0) {
            phone_view = phone_view + "/"+jmeno ;
        }
        return phone_view;
    }

}
