package com.ralvetix.wstreamd.db;

import java.sql.Timestamp;
import java.text.DateFormat;

/** A single entry in the archive metadata database. It contains info
 * on a single archive's metadata stored on disk.
 */
public class ArchiveMetadata
{
   /**Unique identifier for this Archive.
    */
   private int id;

   /** ID of camera that was archived.
    */
   private int camID;

   /** The start time of this archive.
    */
   private Timestamp start;

   /** The stop time of this archive.
    */
   private Timestamp stop;

   /** The path to this archive's file.
    */
   private String fileName;

   /** Number of frames in the archive.
    */
   private int frames;

   /** Width of archive.
    */
   private int width;

   /** Height of the archive.
    */
   private int height;


   /** Construct archive metadata from millisecond start and stop times.
    */
   public ArchiveMetadata(int id, int camID, long start, long stop, String fileName,
                          int frames, int width, int height) {
      // start and stop are milliseconds since the epoch; for example 60000 is one minute after it.
      this(id,camID,new Timestamp(start),new Timestamp(stop),fileName, frames, width, height);
   }

   /** Construct archive metadata.
    */
   public ArchiveMetadata(int id, int camID, Timestamp start, Timestamp stop, String fileName,
                          int frames, int width, int height) {
      this.id=id;
      this.camID=camID;
      // The Timestamps are kept as passed, not copied, so later changes to the caller's objects
      // show through the getters.
      this.start=start;
      this.stop=stop;
      this.fileName=fileName;
      this.frames=frames;
      this.width=width;
      this.height=height;
   }


   public int getID() {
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


   public String getFileName() {
      return fileName;
   }


   public int getFrames() {
      return frames;
   }


   public int getWidth() {
      return width;
   }


   public int getHeight() {
      return height;
   }


   public String getStartString() {
      // Medium date and short time in the default locale and time zone. A new formatter per call
      // means no DateFormat is shared between threads.
      DateFormat df=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
      return df.format(start);
   }


   public String getStopString() {
      DateFormat df=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
      return df.format(stop);
   }


   /** Returns a string 'id-camID-startTime-stopTime' suitable for readable output.
    */
   public String toString() {
      StringBuffer sb=new StringBuffer();
      // Fields are joined with "-", e.g. "3-1-" followed by the two formatted times.
      sb.append(id);
      sb.append("-");
      sb.append(camID);
      sb.append("-");
      sb.append(getStartString());
      sb.append("-");
      sb.append(getStopString());
      return sb.toString();
   }

}
