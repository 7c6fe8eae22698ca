package com.ralvetix.wstreamd;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * class used to log activity
 * thread safe, static implementation
 *
 */
public class Log 
{
	private static FileOutputStream userLog = null;
	
	// log levels
	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int WARN = 2;
	public static final int ERROR = 3;
	
	private static int logLevel = DEBUG;
	
	private static String lastMsg = "";
	private static int repeatCount = 0;
	
	private static boolean sysOut = false; 	// if true output to terminal whence the program was launched
	private static boolean buffer = true;	// if true we keep a buffer of output lines which can be output to a browser
	
	private static LinkedList log = new LinkedList();
	private static final int MAX_SIZE = 1024;

	/**
	 * appends message to log buffer
	 * @param level
	 * @param message
	 */
	public static synchronized void write( int level, String message )
	{
		// Messages below logLevel are dropped; levels run from DEBUG 0 to ERROR 3.
		if ( level < logLevel )
			return;
		
		// ste[1] is the caller of write(), used as the prefix of the message.
		StackTraceElement[] ste = new Throwable().getStackTrace();
		String sourceClass = "";
		if ( ste.length >= 2 )
			sourceClass = ste[1].toString() + " - ";
		
		sourceClass = sourceClass.replaceAll("Unknown Source", "");
		sourceClass = sourceClass.replaceAll("com\\.surveyor\\.wstreamd\\.", "");
		sourceClass = sourceClass.replaceAll("SJPI", "");
		
		String logMsg = sourceClass + message;
		
		// Identical consecutive messages are only counted. After 25 repeats a summary line is
		// added and the message is written again.
		if ( !lastMsg.equals( logMsg ) || repeatCount >= 25 )
		{
			if ( repeatCount > 0 ) // add a line indicating we got a chunk of the same msgs
			{
				log.add( new String( "   Last message repeated " + repeatCount + " time(s)" ) );
				repeatCount = 0;
			}
			lastMsg = logMsg;
			
			if ( buffer )
				log.add( new String( logMsg ) );
			if ( sysOut )
				System.out.println( logMsg );
			// The oldest entries are dropped until the buffer is below MAX_SIZE again.
			while ( log.size() >= MAX_SIZE ) // keep log from getting excessively large
				log.removeFirst(); // remove oldest element
		}
		else 
			repeatCount++;
	}
	
	/**
	 * This returns a copy of the buffer, taken under the lock, so callers can walk it while
	 * write() goes on.
	 */
	public static synchronized LinkedList getBuffer( final String id )
	{
		return new LinkedList( log );
	}
	
	public static synchronized void logUser( String name, long t1, long t2 )
	{
		if ( null == userLog )
		{
			try 
			{
				// The file is opened once, on first use, in append mode and kept open for later
				// calls.
				userLog = new FileOutputStream( StreamServer.getParam( "userActivityLog" ), true ); // append mode
			}
			catch ( FileNotFoundException fnfe )
			{
				Log.write( Log.ERROR, "Error opening user log file - " + fnfe );
				return;
			}
		}
		
		try 
		{	
			userLog.write( (name + "; " + timeString( t1 ) + "; " + timeString( t2 ) + "\n" ).getBytes() );	
			userLog.flush();
		}
		catch ( IOException ioe )
		{
			Log.write( Log.DEBUG, "Error writing to user log file - " + ioe );
		}
	}
	
	private static String timeString( long val )
	{ 
		Date date = new Date( val );
		return DateFormat.getDateTimeInstance().format( date ); 
	}
}
