package com.ralvetix.wstreamd;

import com.ralvetix.wstreamd.clients.WCSArchive;
import com.ralvetix.wstreamd.clients.WCSArchivePlayer;
import com.ralvetix.wstreamd.clients.WCSState;
import com.ralvetix.wstreamd.db.ArchiveDAO;
import com.ralvetix.wstreamd.db.ArchiveSchedule;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that owns archive scheduling and playback players. An archive's runner sits in
 * scheduledArchives until it fires and then moves to activeArchives. All three maps are
 * synchronized because timer threads change them too.
 */
public class ArchiveController
{
	private Map players = null;			// active playback state objects (map<String, WCSArchivePlayer>) keyed by the device id passed to getPlayer()
	private Timer cleanup = new Timer(true);
	private Map scheduledArchives = null;	// Map<Integer id, ArchiveRunner>
											// when archive starts it is moved from scheduled to active
	private Map activeArchives = null;	// Map<Integer id, ArchiveRunner>
										// active archives are removed when archive finishes or stopped
	
	private static Timer archiveTimer = null;		// all scheduled archives
	
	private static ArchiveController instance = new ArchiveController(); // private eager singleton construction
	
	/**
	 * private instance creation to enforce singleton status
	 *
	 */
	private ArchiveController()
	{
		players = Collections.synchronizedMap( new HashMap() );
		
		scheduledArchives = Collections.synchronizedMap( new HashMap() );
		activeArchives = Collections.synchronizedMap( new HashMap() );
		
		// The cleanup runs every 300000 ms (5 minutes), first after 5 minutes, on a daemon timer
		// so it does not keep the JVM alive.
		cleanup.schedule( new CleanupTask( this ), 300000, 300000);
	}
	
	/**
	 * external method for gaining a pointer to the singleton ArchiveController
	 * @return the singleton instance of this class
	 */
    public static synchronized ArchiveController getInstance() {
        return instance;
    }
    
    /**
     * this method is called when a user wants to start an archive immediately. The caller waits synchronously
     * for the archive daemon to either fail or (if successful) to actually start. Archives started this way
     * have a maximum duration of 6 hours.
     * @param cameraID - the camera to archive
     * @param mode - MD, CONT (or NONE)
     * @param name - name of the archive
     * @return success (true) or failure (false)
     */
    public boolean startArchive( int cameraID, int mode, String name )
    {
    	ArchiveDAO dao = null;
    	ArchiveSchedule as = null;
    	Integer idInteger = null;
    	
    	dao = ArchiveDAO.getInstance();
    	
    	idInteger = new Integer( dao.getNextID() );
    	as = new ArchiveSchedule(
    		idInteger.intValue(),
    		cameraID,
    		System.currentTimeMillis(),
    		System.currentTimeMillis() + ( 6 * 60 * 60 * 1000 ), // max duration is 6 hrs
    		mode,
    		name );
    	
    	dao.addArchiveSchedule( as );
    	// This goes onto archiveTimer, so scheduleArchiving() must have created that timer before
    	// this is called.
    	this.scheduleArchive( as );
    	// 20 retries of 100 ms give the runner roughly 2 seconds to put its id into
    	// activeArchives. After that false is returned, and the schedule stays stored and queued.
    	for ( int retry = 0; retry < 20; retry++ ) // the scheduled runner starts on the timer thread; poll until its id shows up in the activeArchives map
    	{
    		if ( this.activeArchives.get( idInteger ) != null ) // worker is alive and running
    		{
    			this.scheduledArchives.remove( idInteger );
    			return true;
    		}
    		else // worker thread hasn't started yet - wait a bit
    		{
    			try { Thread.sleep( 100 ); }
    			catch ( InterruptedException ie ) {}
    		}
    	}
    	return false;
    }
    
	/**
	 * stops a running archive program, if it is not running no failure is reported
	 * @param id of the running program
	 */
    public void stopArchive( int id )
    {
    	ArchiveSchedule as = ArchiveDAO.getInstance().getArchiveSchedule( id );
    	if ( as != null )
    		this.cancelArchive( as );
    }
    
    /**
     * determines the ID of an active archiveRunner for a particular camera id
     * @param camera ID of the camera for which an archive ID is sought
     * @return the archive id of the active archive, or -1 if none is active
     */
    public int getArchiveID( int camera )
    {
    	// Camera ids of zero or below are never started by a runner, so none can be active.
    	if ( camera <= 0 )
    		return -1;
    	
    	// The first matching entry is returned; if several archives share a camera, the HashMap
    	// order decides which.
    	synchronized ( this.activeArchives ) // timer threads change the map meanwhile
    	{
    		Iterator it = this.activeArchives.keySet().iterator();
    		Integer id = null;
    		while( it.hasNext() )
    		{
    			id = (Integer) it.next();
    			if ( ( (ArchiveRunner) this.activeArchives.get( id ) ).getCameraID() == camera )
    				return id.intValue();
    		}
    	}
    	return -1;
    }
    
	/**
	 * schedules all archives to run - if there are any archives already scheduled 
	 * the old scheduler must be shut down  
	 */
    public void scheduleArchiving()
    {
    	ArchiveSchedule entry = null;
    	Iterator schedules = null;
    	
    	// Cancelling the old timer discards every task still pending on it, so every schedule is
    	// queued again from the DAO below.
    	if ( archiveTimer != null )
    		archiveTimer.cancel();
    	archiveTimer = new Timer( true );
    		
    	schedules = ArchiveDAO.getInstance().getArchiveSchedules().iterator();
    	
    	while ( schedules.hasNext() )
    	{
    		entry = (ArchiveSchedule) schedules.next();
    		this.scheduleArchive( entry );
    	}
    }
    
	/**
	 * cancels an archive schedule. If it is already running, it is stopped and unscheduled.
	 * @param entry - ArchiveSchedule to be removed
	 * @return true if the archive was scheduled or running and has been cancelled, false otherwise
	 */
	public boolean cancelArchive( ArchiveSchedule entry ) 
	{
		/* NOTE: 
		 * a canceled timertask can still run - it must remove itself from the active list 
		 * immediately upon execution so that it is not placed into active list after a cancel
		 */
		Integer idInteger = entry.getIDInteger(); 
		// A runner that has fired puts itself into activeArchives before it removes itself from
		// scheduledArchives, so for a moment the id can be in both maps. Both are cleared either
		// way.
		ArchiveRunner runner = (ArchiveRunner)this.scheduledArchives.remove( idInteger );
		if ( null == runner )
			runner = (ArchiveRunner)this.activeArchives.remove( idInteger );
		else
			this.activeArchives.remove( idInteger );
		
		if ( null != runner ) // archive is running or is scheduled to run
		{
			// Cancelling only stops a future run; a run already in progress continues. That is why
			// the stop task and the archive thread are also stopped below.
			runner.cancel(); // timertask canceled
			TimerTask stopTask = runner.getStopTask();
			WCSArchive archiveThread = runner.getArchiveThread();
			Thread threadObject = runner.getThreadObject();
			
			if ( null != stopTask )
				stopTask.cancel();
			if ( null != archiveThread )
				archiveThread.stop();
			// This waits at most 3 seconds. threadObject is null when the runner has not run yet.
			try { if ( threadObject != null ) threadObject.join( 3000 ); } catch ( InterruptedException ie ) {}
			
			ArchiveDAO.getInstance().removeArchiveSchedule( entry );
			Log.write( Log.DEBUG, "Stopped/cancelled archive (" + entry + ")" );
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * change the start/stop time of an active archive
	 * this involves canceling the old scheduled task and replacing it with a new one with the updated time.
	 * @param oldEntry - ArchiveSchedule containing old (current) start/stop time (used to locate in queue)
	 * @param newEntry - ArchiveSchedule containing new start/stop time (used to update scheduled time)
	 * @return true if the archive was rescheduled, false otherwise
	 */
	public boolean rescheduleArchive( ArchiveSchedule oldEntry, ArchiveSchedule newEntry )
	{
		// The id is the key in both maps, so both entries must refer to the same archive.
		if ( oldEntry.getID() != newEntry.getID() )
		{
			Log.write( Log.ERROR, "Error, IDs do not match, old = " + oldEntry.getID() + ", new =" + newEntry.getID() );
			return false;
		}

		Integer idInteger = oldEntry.getIDInteger(); 
		ArchiveRunner runner = (ArchiveRunner)this.scheduledArchives.get( idInteger ); // get old scheduled timertask so it can be canceled
		if ( null == runner )
		{
			runner = (ArchiveRunner)this.activeArchives.get( idInteger );
			// An active archive has already started, so only its stop can change. This is done
			// only while a stop task is still set.
			if ( null != runner ) // handle special case where we are modifying an active archive by canceling the timertask that stops it and replacing it with one with the new stop time
			{
				TimerTask stopTask = runner.getStopTask();
				if ( null != stopTask )
				{
					stopTask.cancel();
					Date date = new Date( newEntry.getStop().getTime() );
					archiveTimer.schedule( runner.stopTask = new ArchiveStopTask( this, runner ), date ); // the runner keeps the new task, so a later change cancels it
					Log.write( Log.DEBUG, "Changed archive STOP time, old: " + oldEntry + ", new: " + newEntry );
					return true;
				}
			}
			return false;
		}
		else // modify next scheduled start time
		{
			// A cancelled TimerTask cannot be scheduled again, so a new runner replaces it under
			// the same id.
			runner.cancel(); // timertask canceled
			runner = new ArchiveRunner( this, newEntry ); 
			Date date = new Date( newEntry.getStart().getTime() );
			archiveTimer.schedule( runner, date );
			Log.write( Log.DEBUG, "Changed archive START time, old: " + oldEntry + ", new: " + newEntry );
			this.scheduledArchives.put( idInteger, runner );
			
			return true;
		}
	}
	
	/**
	 * Takes control return directly to caller if specified time is in the past - specifically time
	 * of end of execution (stop time).
	 * This is because archives that end before are scheduled are not needed anymore. 
	 * @param entry
	 * @return true if archive was scheduled, false if not requried
	 */
	public boolean scheduleArchive( ArchiveSchedule entry )
	{
		Date date = new Date( entry.getStart().getTime() );
		Date stop = new Date( entry.getStop().getTime() );
		
		// Schedules whose stop time has passed are deleted from the DAO instead. A start time in
		// the past makes the Timer run the runner at once.
		if ( stop.getTime() > System.currentTimeMillis() ) 
		{
			Log.write( Log.DEBUG, "Scheduling archive: " + entry );
			ArchiveRunner runner = new ArchiveRunner( this, entry );
			archiveTimer.schedule( runner, date );
			this.scheduledArchives.put( entry.getIDInteger(), runner );
			
			return true;
		}
		else // archive has already ended, no point to run it!
			ArchiveDAO.getInstance().removeArchiveSchedule( entry );
	
		return false;
	}
	
	/**
	 * get the unique playback state object
	 * @param id 
	 * @param deviceID - used for identification and repeat player requests.
	 * @return the player for the device, or null if the arguments are invalid
	 */
	public WCSState getPlayer( String id, String deviceID )
	{
		int _id = -1;
		try 
		{
			// A missing or non-numeric id leaves _id at -1, which is rejected below.
			_id = Integer.parseInt( id );
		}
		catch ( NumberFormatException nfe )
		{}
		
		if ( null != deviceID && !"".equals( deviceID ) && -1 != _id )
		{
			// Players are keyed by deviceID. Every request, the first too, inits the player so
			// that it starts with the 200 OK headers; a repeat request keeps the id from the
			// first call.
			WCSArchivePlayer player = (WCSArchivePlayer)this.players.get( deviceID );
			if ( null == player ) // create new player
			{
				player = new WCSArchivePlayer( _id );
				this.players.put( deviceID, player );
			}
			player.httpInit();
			
			return player;
		}
		else
			return null;
	}

	/**
	 * method to change playback state
	 * @param id - this is param passed to getPlayer() above as deviceID 
	 * @param state (see WCSPlaybackState interface)
	 * @return true if a player was found and updated
	 */
	public boolean setPlaybackState( String id, int state )
	{
		// The id here is the deviceID key used in getPlayer(), not the numeric id.
		Object player = this.players.get( id );
		if ( null != player && player instanceof WCSArchivePlayer )
		{
			( (WCSArchivePlayer) player).setPlaybackState( state );
			return true;
		}
		else
			return false;
	}
	
	/**
	 * timertask used to clean up playback state objects that are no longer in use
	 */
	static class CleanupTask extends TimerTask
	{
		private final ArchiveController controller;
		
		CleanupTask( final ArchiveController controller )
		{
			this.controller = controller;
		}
		
		public void run()
		{
			WCSArchivePlayer state = null;
			long time = System.currentTimeMillis();
			try
			{
				Iterator it = this.controller.players.keySet().iterator();
				while ( it.hasNext() )
				{
					state = (WCSArchivePlayer)this.controller.players.get( it.next() );
					// Players idle for over 300000 ms (5 minutes) are destroyed. Removal goes
					// through the iterator so the map is not changed under the iteration. Any
					// exception ends this pass silently until the next run.
					if ( null != state && ( time - 300000 > state.lastActivity() ) ) // > 5mins since last activity => user likely left
					{
						state.destroy();
						it.remove();
					}
				}
			}
			catch ( Exception e)
			{
				
			}
		}
	}
	
	/**
	 * stops an archive 
	 */
	public static class ArchiveStopTask extends TimerTask 
	{
		private ArchiveRunner startTask = null;
		private final ArchiveController controller;
		
		public ArchiveStopTask( final ArchiveController controller, ArchiveRunner startTask )
		{
			this.controller = controller;
			this.startTask = startTask;
		}

		public void run() 
		{
			if ( null != startTask && null != startTask.getArchiveThread() )
			{
				startTask.getArchiveThread().stop();
				// The NullPointerException catch covers a runner whose thread object was never
				// set.
				try { startTask.getThreadObject().join( 3000 ); } catch( InterruptedException ie ) {} catch ( NullPointerException npe ) {}
				this.controller.activeArchives.remove( startTask.getID() ); // archive is no longer active
				Log.write( Log.DEBUG, "Archive stopped (" + startTask.getSchedule() + ")" );
			}
			else
				Log.write( Log.DEBUG, "Failed to stop archive" );
		}
	}
	
	/**
	 * One-shot task that starts an archive at its start time and then queues its own
	 * ArchiveStopTask on archiveTimer for the stop time.
	 */
	public static class ArchiveRunner extends TimerTask
	{
		private ArchiveSchedule sched = null;
		private Date start;
		private Date stop;
		private ArchiveStopTask stopTask = null;
		private WCSArchive archiveThread = null;
		private Thread threadObject = null;
		private boolean running = false;
		private final ArchiveController controller;
		
		public ArchiveRunner( final ArchiveController controller, ArchiveSchedule sched )
		{
			this.controller = controller;
			this.sched = sched;
			start = new Date( sched.getStart().getTime() );
			stop = new Date( sched.getStop().getTime() );
		}

		public void run() 
		{
			// A camera id of 0 or below starts nothing, but the runner still leaves
			// scheduledArchives below.
			if ( this.getCameraID() > 0 )
			{
				this.archiveThread = new WCSArchive( this.sched );
				this.threadObject = new Thread( this.archiveThread ); 
				this.threadObject.start();
				
				this.stopTask = new ArchiveStopTask( this.controller, this );
				archiveTimer.schedule( this.stopTask, stop );
				// This is added to activeArchives before it is removed from scheduledArchives, so
				// the id is never missing from both while it runs. startArchive() polls for this
				// entry.
				this.controller.activeArchives.put( this.getID(), this );
				Log.write( Log.DEBUG, "Archive started (" + this.sched.toString() + ")" );
			}
			else 
				Log.write( Log.DEBUG, "Failed to start archive (" + this.sched.toString() + ")" );
			
			this.controller.scheduledArchives.remove( this.getID() ); // no longer scheduled
		}
		
		public TimerTask getStopTask()
		{
			return this.stopTask;
		}
		public WCSArchive getArchiveThread()
		{
			return this.archiveThread;
		}
		public Integer getID() { return sched.getIDInteger(); }
		public int getCameraID() { return sched.getCameraID(); }
		public ArchiveSchedule getSchedule() { return sched; }
		public Thread getThreadObject() { return this.threadObject; }
	}
}
