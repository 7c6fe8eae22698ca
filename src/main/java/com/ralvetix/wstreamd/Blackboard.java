package com.ralvetix.wstreamd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-id message queues shared between threads; every access holds the instance lock.
 */
public class Blackboard 
{
	private static Blackboard instance = null;
	
	private Map messages = new HashMap(); // Map<String id, List messages>
	
	private Blackboard()
	{	
	}

	/**
	 * external method for gaining a pointer to the singleton Blackboard
	 * @return the singleton instance of this class
	 */
    public static synchronized Blackboard getInstance() 
    {
    	if ( instance == null )
    		instance = new Blackboard();
    	return instance;
    }
    
    public synchronized void add( final String id, final String msg )
    {
    	List messageList = (List)this.messages.get( id );
    	if ( messageList == null ) // no messages yet, need to start a queue
    	{
    		messageList = new ArrayList();
    		messageList.add( msg );
    		this.messages.put( id, messageList );
    	}
    	else
    		messageList.add( msg );
    }
    
    /**
     * Each message is handed out once, because the list is replaced with an empty one. An id that
     * has never been used returns null the first time and an empty list after that.
     */
    public synchronized List getMessages( final String id )
    {
    	List messages = (List)this.messages.get( id );
    	this.messages.put( id, new ArrayList() );
    	return messages;
    }
}
