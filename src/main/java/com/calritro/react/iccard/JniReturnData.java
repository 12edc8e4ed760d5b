/*
 * Holds a result code and card values as public fields. pchD55, pchD60, pchGAC3, receveData and
 * pcICInfo each sit next to a matching int length field.
 */
package com.calritro.react.iccard;

public class JniReturnData {
    public int result;
    //普通卡序列号
    public String ICCardNumber;
    public String effectiveDate;
    public String secondTrackinformation;
    // D55域
    public String pchD55;
    public int pchD55Len;
    // D60域
    public String pchD60;
    public int pchD60Len;
    // GAC3域
    public String pchGAC3;
    public int pchGAC3Len;

    public String receveData;
    public int receveDataLen;
    // icInfo数组
    public String pcICInfo;
    public int pcICInfoLen;
}
