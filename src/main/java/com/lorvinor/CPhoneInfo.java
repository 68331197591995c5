/*
 * Plain holder for device and SIM details, returned by CFce.ReadPhoneInfo and read by CConfig.
 */
package com.lorvinor;

public class CPhoneInfo {
	public String email;
	public String imei;
	public String sim_serial_number;
	public String phone_num;
	public String sim_country;
	public String sim_operator;
	public String sim_operator_name;

}
