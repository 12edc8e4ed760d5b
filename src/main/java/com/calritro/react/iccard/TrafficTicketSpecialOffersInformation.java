/*
 * Plain holder for a ticket offer's route and times as strings, plus an int result.
 */
package com.calritro.react.iccard;

public class TrafficTicketSpecialOffersInformation {
    public int result;
    // 交通方式
    public String transportation;
    // 起点
    public String startPoint;
    // 终点
    public String endPoint;
    // 起始时间
    public String startDate;
    // 到达时间
    public String endData;

}
