/*
 * Plain holder pairing a report data string with client, creator and two device IDs.
 */
package com.selmetix.vo;

public class ReportObject {
    public String clientID;
    public String createBy;
    public String device1ID;
    public String deviceID;
    public String reportData;
}
