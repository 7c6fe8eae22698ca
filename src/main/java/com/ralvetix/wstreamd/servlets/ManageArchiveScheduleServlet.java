/*
 * Serves an admin web page for adding, editing and cancelling camera archive schedules, writing
 * every response as HTML between the inherited header and footer. GET requests show the add or
 * edit form, or cancel a schedule; POST requests read the submitted forms, build an
 * ArchiveSchedule, store it through ArchiveDAO and pass it to ArchiveController so running
 * archives follow the stored data. Each time travels as a group of month, day, year, hour, minute
 * and AM/PM selectors, written by printDateSelector and read back by extractDate under the same
 * name prefix. The month-name list is shared static state, filled when the servlet is constructed
 * and read by every date selector.
 */
package com.ralvetix.wstreamd.servlets;

import com.ralvetix.wstreamd.ArchiveController;
import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.Util;
import com.ralvetix.wstreamd.db.ArchiveDAO;
import com.ralvetix.wstreamd.db.ArchiveSchedule;
import com.ralvetix.wstreamd.db.Camera;
import com.ralvetix.wstreamd.db.CameraDAO;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Extends AdminServlet, which supplies the printHeader and printFooter calls wrapped around every
 * response.
 */
public class ManageArchiveScheduleServlet extends AdminServlet
{
   // List with string names for each month.
   private static List monthStrings = null;

   /**
   * Sets up static object.
   */
   public ManageArchiveScheduleServlet()
   {
      Calendar cal = Calendar.getInstance();

      // The list is indexed by Calendar month constants, which start at zero, so calling
      // add(index, name) in constant order appends each name at the matching position;
      // printDateSelector later reads it with get(m) for m from 0 to 11. Each construction
      // replaces the shared static list with a fresh one holding the same twelve names.
      monthStrings = new ArrayList(cal.getMaximum(Calendar.MONTH));
      monthStrings.add(Calendar.JANUARY, "January");
      monthStrings.add(Calendar.FEBRUARY, "February");
      monthStrings.add(Calendar.MARCH, "March");
      monthStrings.add(Calendar.APRIL, "April");
      monthStrings.add(Calendar.MAY, "May");
      monthStrings.add(Calendar.JUNE, "June");
      monthStrings.add(Calendar.JULY, "July");
      monthStrings.add(Calendar.AUGUST, "August");
      monthStrings.add(Calendar.SEPTEMBER, "September");
      monthStrings.add(Calendar.OCTOBER, "October");
      monthStrings.add(Calendar.NOVEMBER, "November");
      monthStrings.add(Calendar.DECEMBER, "December");

   }

   public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      res.setContentType("text/html");
      PrintWriter out = res.getWriter();

      printHeader("Manage Archive Schedule", out);

      // GET actions are matched without regard to case: "add" shows an empty schedule form,
      // "cancel" deletes at once by id, and "edit" shows the edit form; any other value, including
      // a missing action, is logged and answered with a generic error message.
      String action = req.getParameter("action");
      if ("add".equalsIgnoreCase(action))
      {
         getAdd(req, out, "");
      }
      else if ("cancel".equalsIgnoreCase(action))
      {
         handleDelete(req, out);
      }
      else if ("edit".equalsIgnoreCase(action))
      {
         getEdit(req, out);
      }
      else
      {
         Log.write(3, "Unsupported action: " + action);
         out.println("An error has occurred.  Please try your request again.");
      }

      printFooter(out);
   }

   public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
   {
      res.setContentType("text/html");
      PrintWriter out = res.getWriter();

      printHeader("Manage Archive Schedule", out);

      // The add form posts its submit button value "Schedule" and the edit form posts a hidden
      // "Edit", so these case-insensitive comparisons match both; "cancel" is handled the same way
      // as under GET.
      String action = req.getParameter("action");
      if ("schedule".equalsIgnoreCase(action))
      {
         postAdd(req, out);
      }
      else if ("cancel".equalsIgnoreCase(action))
      {
         handleDelete(req, out);
      }
      else if ("edit".equalsIgnoreCase(action))
      {
         postEdit(req, out);
      }
      else
      {
         Log.write(3, "Unsupported action: " + action);
         out.println("An error has occurred.  Please try your request again.");
      }

      printFooter(out);
   }

   /**
    * Draws the add form, and also redraws it after postAdd rejects the input; in that case
    * strMessage carries the error and the submitted request values pre-fill the fields. A null or
    * empty message shows no error line.
    */
   private void getAdd(HttpServletRequest req, PrintWriter out, String strMessage)
   {
      out.println("<b>Webcamsat - Schedule Archiving</b>");

      if ((null != strMessage) && (!"".equals(strMessage)))
      {
         out.println("<br><font color='red'>Error: " + strMessage + "</font>");
      }

      out.println("<form method=\"POST\" action=\"archiveScheduleManager\"><table>");
      out.println("<tr><td align='right'>Camera</td><td>");
      out.println("<select name='cameraID'>");


      // Every known camera becomes one option whose value is its id, which postAdd reads back as
      // cameraID.
      List<Camera> cams = CameraDAO.getInstance().getCameras();
      for (Camera c : cams)
      {
         out.println("<option value=" + c.id + ">"+c.id+" - "+c.name+"</option>");
      }
      out.println("</select>");
      out.println("</td></tr>");

      out.println("<tr><td align='right'>Start Time</td><td nowrap>");
      // extractDate gives 0 when no start fields were sent, as on a first visit, so the selector
      // falls back to the current time; after a rejected post it shows what the user picked.
      long start = extractDate("start", req);
      if (start <= 0)
      {
         start = System.currentTimeMillis();
      }
      printDateSelector("start", start, out);
      out.println("</td></tr>");

      out.println("<tr><td align='right'>Stop Time</td><td nowrap>");
      long stop = extractDate("stop", req);
      if (stop <= 0)
      {
         stop = System.currentTimeMillis();
      }

      printDateSelector("stop", stop, out);
      out.println("</td></tr>");

      String segsize = req.getParameter("segmentSize");
      String units = req.getParameter("segmentUnits");
      out.println("<tr><td align='right'>Segment Size</td><td>");
      // The echoed segment size is HTML-escaped before it goes into the attribute; a missing or
      // empty value shows 0.
      out.println("<input type='text' size='4' name='segmentSize' value='" + ((null != segsize) && (!"".equals(segsize)) ? escapeHtml(segsize) : "0") + "'>&nbsp;");
      out.println("<select name='segmentUnits'>");
      // Only an exact, case-sensitive match marks a unit selected; with no match the browser shows
      // the first option, MB.
      out.println("  <option value='MB'" + ("MB".equals(units) ? " selected" : "") + ">MB</option>");
      out.println("  <option value='minutes'" + ("minutes".equals(units) ? " selected" : "") + ">minute(s)</option>");
      out.println("  <option value='hours'" + ("hours".equals(units) ? " selected" : "") + ">hour(s)</option>");
      out.println("</select>");
      out.println("</td></tr>");

      out.println("<tr><td colspan=2><input type=submit name=\"action\" value=\"Schedule\"></td></tr>");

      out.println("</table></form>");
   }

   /**
    * Reads a new schedule from the add form, checks its times, stores it, hands it to the archive
    * controller and prints a summary.
    */
   private void postAdd(HttpServletRequest req, PrintWriter out)
   {
      ArchiveDAO dao = ArchiveDAO.getInstance();

      // Get the start time.
      long start = extractDate("start", req);

      // Get the stop time.
      long stop = extractDate("stop", req);

      // Validate the input.
      if (stop < System.currentTimeMillis())
      {
         // The past check runs first, so a stop that is both in the past and before the start
         // reports only this error; for example, start 10:00 and stop 9:00 on a day already gone
         // gives "Stop time cannot be in the past". Either error returns to the filled form
         // without storing anything.
         getAdd(req, out, "Stop time cannot be in the past");
         return;
      }
      else if (stop <= start)
      {
         // A stop equal to the start also fails here, so each schedule that gets stored has a
         // positive length.
         getAdd(req, out, "Stop time must be after start time");
         return;
      }

      // Extract other parameters and set up an archive object.
      int camID = Util.getIntParameter(req, "cameraID");
      int segmentSize = Util.getIntParameter(req, "segmentSize");
      String segmentUnits = req.getParameter("segmentUnits");
      if ((!"MB".equals(segmentUnits)) && (!"hours".equals(segmentUnits)) && (!"minutes".equals(segmentUnits)))
      {
         // Units other than the three the form offers are stored as an empty string rather than
         // rejected.
         segmentUnits = "";
      }

      // The id comes from dao.getNextID(); the schedule is added to the DAO before
      // ArchiveController receives it.
      ArchiveSchedule theSchedule = new ArchiveSchedule(dao.getNextID(), camID, start, stop, segmentSize, segmentUnits);
      dao.addArchiveSchedule(theSchedule);

      // Schedule the new archive.
      ArchiveController.getInstance().scheduleArchive(theSchedule);

      // Display what was scheduled.
      out.println("<b>Webcamsat - Archiving Scheduled</b><table>");
      out.println("<tr><td align=right>Camera ID:</td><td>" + theSchedule.getCameraID() + "</td></tr>");
      out.println("<tr><td align=right>Start Time:</td><td>" + theSchedule.getStartString() + "</td></tr>");
      out.println("<tr><td align=right>Stop Time:</td><td>" + theSchedule.getStopString() + "</td></tr>");

      // A segment size of zero or less is left out of the summary.
      if (theSchedule.getSegmentSize() > 0)
      {
         out.println("<tr><td align=right>Segment Size:</td><td>" + theSchedule.getSegmentSize()+" "+theSchedule.getSegmentUnits()+"</td></tr>");
      }

      out.println("</table>");
   }

   /**
    * Cancels immediately, with no confirmation step, whether reached by GET or POST.
    */
   private void handleDelete(HttpServletRequest req, PrintWriter out)
   {
      ArchiveDAO dao = ArchiveDAO.getInstance();

      int theID = 0;
      
      try
      {
         // A missing or non-numeric id leaves theID at 0, and the lookup below runs with that
         // value; when it finds nothing, the failure message names id 0.
         theID = Integer.parseInt(req.getParameter("id"));
      }
      catch (Exception e)
      {
      }

      ArchiveSchedule theSchedule = dao.getArchiveSchedule(theID);
      if (null != theSchedule)
      {
         // The schedule is removed from storage first and then cancelled in the controller; both
         // steps use the same object fetched by id.
         dao.removeArchiveSchedule(theSchedule);

         // Make sure everything knows that the archive has been cancelled.
         ArchiveController.getInstance().cancelArchive(theSchedule);

         out.println("<b>Webcamsat - Archiving Cancelled</b><table>");
         out.println("<tr><td align=right>Camera ID</td><td>" + theSchedule.getCameraID() + "</td></tr>");
         out.println("<tr><td align=right>Start Time</td><td>" + theSchedule.getStartString() + "</td></tr>");
         out.println("<tr><td align=right>Stop Time</td><td>" + theSchedule.getStopString() + "</td></tr></table>");
      }
      else
      {
         out.println("<b>Webcamsat - Archive Cancel Failed</b><br>");
         out.println("Unable to delete archive with id " + theID);
      }
   }

   /**
   * Present the user with a form displaying the current scheduled archive settings with modifiable fields.
   */
   private void getEdit(HttpServletRequest req, PrintWriter out)
   {
      ArchiveDAO dao = ArchiveDAO.getInstance();

      int theID = 0;
      try
      {
         // Parses the id the same way handleDelete does, so a missing or non-numeric id is looked
         // up as 0.
         theID = Integer.parseInt(req.getParameter("id"));
      }
      catch (Exception e)
      {
      }

      ArchiveSchedule theSchedule = dao.getArchiveSchedule(theID);
      if (null != theSchedule)
      {
         out.println("<b>Webcamsat - Edit Archive Schedule</b>");
         out.println("<form method=\"POST\" action=\"archiveScheduleManager\">");
         // The id and camera go back as hidden fields, so postEdit can find the stored schedule,
         // and the camera cannot be changed from this form.
         out.println("<input type=hidden name='id' value=\"" + theSchedule.getID() + "\">");
         out.println("<input type=hidden name='cameraID' value=\"" + theSchedule.getCameraID() + "\">");
         // The submit button below is named "button", not "action", so this hidden field alone
         // decides the action the post carries.
         out.println("<input type=hidden name=action value=Edit>");

         out.println("<table>");

         out.println("<tr><td align=right>Camera ID</td><td>" + theSchedule.getCameraID() + "</td></tr>");

         out.println("<tr><td align=right>Start Time</td><td nowrap>");

         long start = System.currentTimeMillis();
         // A schedule with no start falls back to the current time.
         if (theSchedule.getStart() != null)
         {
            start = theSchedule.getStart().getTime();
         }

         // A start still in the future gets editable selectors. A start already reached is printed
         // as text instead, so the post carries no start fields and postEdit keeps the stored
         // start.
         if (start >= System.currentTimeMillis())
         {
            printDateSelector("start", start, out);
         }
         else
         {
            out.println("<font color='blue'>" + theSchedule.getStartString() + " (In Progress)</font>");
         }
         out.println("</td></tr>");

         out.println("<tr><td align=right>Stop Time</td><td nowrap>");

         long stop = System.currentTimeMillis();
         if (theSchedule.getStop() != null)
         {
            stop = theSchedule.getStop().getTime();
         }

         // The stop stays editable even while the archive is running.
         printDateSelector("stop", stop, out);
         out.println("</td></tr>");

         int segsize = theSchedule.getSegmentSize();
         String units = theSchedule.getSegmentUnits();

         out.println("<tr><td align='right'>Segment Size</td><td>");
         // A negative stored size is shown as 0.
         out.println("<input type='text' size='4' name='segmentSize' value='" + (segsize > 0 ? segsize : 0) + "'>&nbsp;");
         out.println("<select name='segmentUnits'>");
         out.println("  <option value='MB'" + ("MB".equals(units) ? " selected" : "") + ">MB</option>");
         out.println("  <option value='minutes'" + ("minutes".equals(units) ? " selected" : "") + ">minute(s)</option>");
         out.println("  <option value='hours'" + ("hours".equals(units) ? " selected" : "") + ">hour(s)</option>");
         out.println("</select>");
         out.println("</td></tr>");

         out.println("<tr><td colspan=2><input type=submit name=\"button\" value=\"Save\"></td></tr>");
         out.println("</table></form>");
      }
      else
      {
         editFail(req, out);
      }
   }

   /**
    * Applies the edit form: finds the stored schedule by id, merges the submitted times with the
    * stored ones, validates them, swaps in a replacement, reschedules it and prints a summary.
    */
   private void postEdit(HttpServletRequest req, PrintWriter out)
   {
      ArchiveDAO dao = ArchiveDAO.getInstance();

      int theID = Util.getIntParameter(req, "id");
      int camID = Util.getIntParameter(req, "cameraID");
      ArchiveSchedule oldSchedule = dao.getArchiveSchedule(theID);
      if (null != oldSchedule)
      {
         // Get the start time.
         long start = extractDate("start", req);

         // Get the stop time.
         long stop = extractDate("stop", req);

         // Keep the old times where none were submitted.
         if (0L == start)
         {
            // extractDate returns 0 when a time's fields are missing or unreadable, as for a start
            // already in progress, so the stored value is used; an archive that began earlier
            // keeps its original start while only the stop changes.
            start = oldSchedule.getStart().getTime();
         }

         if (0L == stop)
         {
            stop = oldSchedule.getStop().getTime();
         }

         // The same rules as for a new schedule.
         if ((stop < System.currentTimeMillis()) || (stop <= start))
         {
            // Unlike postAdd, a rejection here prints a message instead of redrawing the form, and
            // the stored schedule stays as it was.
            out.println("<b>Webcamsat - Archive Schedule Edit Failed</b><br>");
            out.println("Stop time must be in the future and after the start time.");
            return;
         }

         int segmentSize = 0;

         try
         {
            // A missing or non-numeric segment size becomes 0, which the summary below leaves out.
            segmentSize = Integer.parseInt(req.getParameter("segmentSize"));
         }
         catch (Exception e)
         {
         }

         String segmentUnits = req.getParameter("segmentUnits");
         if ((!"MB".equals(segmentUnits)) && (!"hours".equals(segmentUnits)) && (!"minutes".equals(segmentUnits)))
         {
            segmentUnits = "";
         }

         // The replacement reuses the old id and the camera from the hidden field; the DAO swaps
         // it in for the old object, and the controller then receives both the old and the new
         // schedule.
         ArchiveSchedule newSchedule = new ArchiveSchedule(theID, camID, start, stop, segmentSize, segmentUnits);
         dao.replaceArchiveSchedule(oldSchedule, newSchedule);

         // Make sure everything knows that the archive has been changed.
         ArchiveController.getInstance().rescheduleArchive(oldSchedule, newSchedule);

         // Display what was scheduled.
         out.println("<b>Webcamsat - Archive Schedule Modifed</b><table>");
         out.println("<tr><td align=right>Camera ID</td><td>" + newSchedule.getCameraID() + "</td></tr>");
         out.println("<tr><td align=right>Start Time</td><td>" + newSchedule.getStartString() + "</td></tr>");
         out.println("<tr><td align=right>Stop Time</td><td>" + newSchedule.getStopString() + "</td></tr>");

         if (newSchedule.getSegmentSize() > 0)
         {
            out.println("<tr><td align=right>Segment Size:</td><td>" + newSchedule.getSegmentSize()+" "+newSchedule.getSegmentUnits()+"</td></tr>");
         }

         out.println("</table>");
      }
      else
      {
         editFail(req, out);
      }
   }

   /**
    * Reached from both getEdit and postEdit when no schedule matches the id. The raw id parameter
    * is escaped before it is echoed, and a missing id prints as "null".
    */
   private void editFail(HttpServletRequest req, PrintWriter out)
   {
      out.println("<b>Webcamsat - Archive Schedule Edit Failed</b><br>");
      out.println("Unable to modify archive schedule with id: " + escapeHtml(req.getParameter("id")));
   }

   /**
   * Escapes HTML special characters so request values can be echoed safely; null stays null.
   */
   private static String escapeHtml(String value)
   {
      // Ampersands are replaced first, so the entities added by the later replacements are not
      // escaped a second time.
      if (null == value)
      {
         return null;
      }
      return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
   }
   

   /**
    * Turns the selector fields named with the given prefix into epoch milliseconds in the server's
    * default time zone. It returns 0 when the month field is missing or empty (without logging) or
    * when any number fails to parse (with a log entry); callers treat 0 as no time given.
    */
   private long extractDate(String pre, HttpServletRequest req)
   {
      int nMon = 0, nDay = 0, nYear = 0, nHr = 0, nMin = 0;
      String strAMPM = "";

      try
      {
         if ((null != req.getParameter(pre + "Month")) && (!"".equals(req.getParameter(pre + "Month"))))
         {
            // Month values are zero-based, as printDateSelector writes them, which matches
            // Calendar's own numbering.
            nMon = Integer.parseInt(req.getParameter(pre + "Month"));
         }
         else
         {
            return 0;
         }

         nDay = Integer.parseInt(req.getParameter(pre + "Day"));
         nYear = Integer.parseInt(req.getParameter(pre + "Year"));

         nHr = Integer.parseInt(req.getParameter(pre + "Hour"));
         nMin = Integer.parseInt(req.getParameter(pre + "Minute"));
         strAMPM = req.getParameter(pre + "AMPM");
      }
      catch (Exception e)
      {
         Log.write(0, "Error extracting date from request " + e);
         return 0;
      }

      Calendar theCal = Calendar.getInstance();
      // Clearing drops the current seconds and milliseconds that getInstance carries, so the
      // result falls exactly on the chosen minute.
      theCal.clear();

      // Adjust the hour to use 24 hour format.
      if ((strAMPM.equalsIgnoreCase("pm")) && (nHr < 12))
      {
         // Converts 12-hour input to 24-hour: 3 PM becomes 15, 12 PM stays 12, and 12 AM becomes 0
         // below, while 1 to 11 AM are unchanged.
         nHr += 12;
      }
      if ((strAMPM.equalsIgnoreCase("am")) && (nHr == 12))
      {
         nHr = 0;
      }

      // Calendar is lenient by default, so a day past the end of the month, such as day 31 of a
      // 30-day month, rolls into the first day of the next month instead of failing.
      theCal.set(nYear, nMon, nDay, nHr, nMin);

      return theCal.getTimeInMillis();
   }

   /**
   * Prints a series of selector boxes that represent a time.
   */
   private void printDateSelector(String namePrefix, long time, PrintWriter out)
   {
      Calendar timeCal = Calendar.getInstance();

      // The time is shown in the server's default time zone, the same one extractDate uses, so a
      // value written here and posted back unchanged reads as the same minute.
      timeCal.setTimeInMillis(time);
      
      // Print the month.
      out.println("<select name='" + namePrefix + "Month'>");
      for (int m = 0; m <= 11; m++)
      {
         out.println("<option value='" + m + "'" + (timeCal.get(Calendar.MONTH) == m ? " selected" : "") + ">" + monthStrings.get(m) + "</option>");
      }
      out.println("</select>");

      // Print the day.
      out.println("<select name='" + namePrefix + "Day'>");
      // Days always run from 1 to 31, whatever the month.
      for (int d = 1; d <= 31; d++)
      {
         out.println("<option value='" + d + "'" + (timeCal.get(Calendar.DATE) == d ? " selected" : "") + ">" + d + "</option>");
      }
      out.println("</select>");

      // Print a comma.
      out.println(", ");

      // Print the year.
      out.println("<select name='" + namePrefix + "Year'>");
      // The years run from 2004 to next year; if the time's year is outside them, no year is
      // marked selected and the browser shows the first option.
      for (int y = 2004; y <= Calendar.getInstance().get(Calendar.YEAR) + 1; y++)
      {
         out.println("<option value='" + y + "'" + (timeCal.get(Calendar.YEAR) == y ? " selected" : "") + ">" + y + "</option>");
      }
      out.println("</select>");

      out.println("&nbsp;&nbsp;");

      // Print the hour.
      int amHr = timeCal.get(Calendar.HOUR);
      // Calendar.HOUR gives 0 for both noon and midnight, which the 12-hour list shows as 12; the
      // AM/PM selector tells them apart, and extractDate reverses this mapping.
      if (amHr == 0)
      {
         amHr = 12;
      }

      out.println("<select name='" + namePrefix + "Hour'>");
      for (int h = 1; h <= 12; h++)
      {
         out.println("<option value='" + h + "'" + ((amHr == h) ? " selected" : "") + ">" + h + "</option>");
      }
      out.println("</select>");

      out.println(":");

      // Print the minute.
      out.println("<select name='" + namePrefix + "Minute'>");
      for (int min = 0; min <= 59; min++)
      {
         // Minutes under 10 are shown with a leading zero, such as "05", while the submitted value
         // stays the plain number 5.
         out.println("<option value='" + min + "'" + ((timeCal.get(Calendar.MINUTE) == min) ? " selected" : "") + ">" + (min < 10 ? "0" : "") + min + "</option>");
      }
      out.println("</select>");

      // Print am/pm
      out.println("<select name='" + namePrefix + "AMPM'>");
      // The AM/PM choice is preselected from the same Calendar, so together with the 1-to-12 hour
      // list it describes the full hour of the day.
      out.println("<option value='am'" + ((timeCal.get(Calendar.AM_PM) == Calendar.AM) ? " selected" : "") + ">AM</option>");
      out.println("<option value='pm'" + ((timeCal.get(Calendar.AM_PM) == Calendar.PM) ? " selected" : "") + ">PM</option>");
      out.println("</select>");
   }


}
