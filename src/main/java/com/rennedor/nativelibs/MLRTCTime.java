package com.rennedor.nativelibs;

/**
 * A date and time for the Wi-Fi camera's clock: month 1 to 12, hour 0 to 23.
 */
public class MLRTCTime {
    /**
     * Every field starts at 0, which is not a valid month or day.
     */
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
}
