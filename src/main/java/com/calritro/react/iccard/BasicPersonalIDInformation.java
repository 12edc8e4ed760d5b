/*
 * Plain holder for one person's identity details as public, mutable fields: an int result code
 * plus string values, with no logic or checks.
 */
package com.calritro.react.iccard;

public class BasicPersonalIDInformation {
    public int result;
    public String account;
    public String name;
    public String namePinyin;
    public String sex;
    public String nation;
    public String birth;
    public String hometown;
    public String rollNumber;
    public String idCardNumber;
    public String country;
    public String certificateType;
    public String educationCardIDNumber;
    public String HK_Macao_Taiwan_OverseasOuterCode;

}
