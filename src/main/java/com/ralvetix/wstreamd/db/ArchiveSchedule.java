package com.ralvetix.wstreamd.db;

import java.sql.Timestamp;
import java.text.DateFormat;

/** A single entry in the archive schedule database. It contains the camera
 * ID and schedule information.
 */
public class ArchiveSchedule
{
   /**Unique identifier for this Archive.
    */
   private Integer id;

   /** ID of authorized camera.
    */
   private int camID;

   /** The start of the daily archive time period.
    */
   private Timestamp start;

   /** The stop for the daily archive time period.
    */
   private Timestamp stop;

   /** The size of a stored segment.
    */
   private int segmentSize;

   /** Units for the segment size.
    */
   private String segmentUnits;


   /** Construct an archive schedule from millisecond start and stop times.
    */
   public ArchiveSchedule(int id, int camID, long start, long stop, int segmentSize, String segmentUnits) {
      // start and stop are milliseconds since the epoch; for example 60000 is one minute after it.
      this(id,camID,new Timestamp(start),new Timestamp(stop),segmentSize,segmentUnits);
   }

   /** Construct an archive schedule.
    */
   public ArchiveSchedule(int id, int camID, Timestamp start, Timestamp stop, int segmentSize, String segmentUnits) {
      // The ID is boxed once, so getIDInteger always returns the same Integer object for this
      // schedule.
      this.id=new Integer(id);
      this.camID=camID;
      // The Timestamps are kept as passed, not copied.
      this.start=start;
      this.stop=stop;
      this.segmentSize=segmentSize;
      this.segmentUnits=segmentUnits;
   }


   public int getID() {
      return id.intValue();
   }
   
   public Integer getIDInteger() {
      return id;
   }


   public int getCameraID() {
      return camID;
   }


   public Timestamp getStart() {
      return start;
   }


   public Timestamp getStop() {
      return stop;
   }


   public int getSegmentSize() {
      return segmentSize;
   }


   public String getSegmentUnits() {
      return segmentUnits;
   }


   public String getStartString() {
      DateFormat df=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
      // Medium date and short time in the default locale and time zone, with a new formatter per
      // call.
      return df.format(start);
   }


   public String getStopString() {
      DateFormat df=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
      return df.format(stop);
   }


   /** Returns a string 'id, Cam camID: startTime - stopTime' suitable for readable output.
    */
   public String toString() {
      StringBuffer sb=new StringBuffer();
      // Appending the Integer prints the same digits that getID returns.
      sb.append(id);
      sb.append(", Cam ");
      sb.append(camID);
      sb.append(": ");
      sb.append(getStartString());
      sb.append(" - ");
      sb.append(getStopString());
      return sb.toString();
   }

}
