/*
 * One camera and user usage amount, which UsageDAO merges into wcs_usage or builds from it;
 * seconds may exceed 59 before merging.
 */
package com.ralvetix.wstreamd.db;

public class UsageRecord {
    public int cameraID;
    public int userID;
    public int seconds;
    public int minutes;
    public UsageRecord(int cameraID, int userID, int minutes, int seconds) {
        this.cameraID = cameraID;
        this.userID = userID;
        this.minutes = minutes;
        this.seconds = seconds;
    }
}
