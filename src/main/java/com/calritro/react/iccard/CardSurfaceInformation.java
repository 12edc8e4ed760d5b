/*
 * Data holder for details shown on a card's surface: an int result code plus string fields, with
 * no behaviour.
 */
package com.calritro.react.iccard;

public class CardSurfaceInformation {
    public int result;
    public String name;
    public String birth;
    public String education;
    // 学号
    public String rollNumber;
    // 教工编号
    public String staffNumbers;
    // 毕业时间
    public String graduationDate;
    // 签发日期
    public String issuerdate;
}
