/*
 * Plain holder for an int result code and personal card fields, with no logic.
 */
package com.calritro.react.iccard;

public class ReslutData {
    //错误码
    public int result;
    public String cardNumber;
    public String socialSecurityNumber;
    public String name;
    public String sex;
    public String nation;
    public String birth;
}
