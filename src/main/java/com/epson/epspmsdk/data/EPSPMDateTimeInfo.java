/*
 * Plain holder for date and time parts, all zero until they are set.
 */
package com.epson.epspmsdk.data;

public class EPSPMDateTimeInfo
{
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minutes;
    public int second;
    public EPSPMDateTimeInfo(){

    }
};
