package com.ralvetix.wstreamd;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 
 * 	Class to parse HTTP requests received by the server thread (from HTTP client calls within client web browsers)
 *
 */
public class HTTPRequest 
{
	// top line of HTTP request
	private String method = null;
	private String resource = null;
	
	// map of all HTTP headers
	private Hashtable headers = new Hashtable();
	
	// map of request parameters (held as string or list (multiple entries for a single parameter)
	private Hashtable params = new Hashtable();
	
	/**
	 * constructor takes HTTP header from the client (e.g web browser)
	 * @param request
	 * @param clientIP
	 */
	public HTTPRequest( final String request, final String clientIP )	
	{
		String subline[] = null;
		String parameters[] = null;
		String keyvalue[] = null;
		
		// clientIP is stored as an ordinary parameter. A query parameter with the same name is
		// added to it as a second value.
		params.put( "clientIP", clientIP );
		try
		{
			// Lines are split on CRLF and line 0 is the request line. For example, "GET
			// /live?cam=3 HTTP/1.1" gives method GET, resource "live" and param cam=3.
			String lines[] = request.split( "\\r\\n" ) ;
			String requestLine[] = lines[0].split( " " );
			
			method = requestLine[0].toUpperCase();
			subline = requestLine[1].split("\\?");
			resource = subline[0];
			
			if ( resource.charAt(0) == '/' )
				resource = resource.substring( 1 );
			
			if ( subline.length > 1 )
			{
				parameters = subline[1].split("&");
				for ( int count = 0; count < parameters.length; count++ )
				{
					keyvalue = parameters[count].split("=");
				
					// Pairs that do not split into exactly two parts, such as "flag" or "a=b=c",
					// are dropped.
					if ( keyvalue.length == 2 ) 
						setParam( keyvalue[0], keyvalue[1] );
				}
			}
			
			for ( int count = 1; count < lines.length; count++ ) 	
			{
				// Header names are stored lowercased, so getHeader() needs lowercase keys. A line
				// whose value contains ": " splits into more than two parts and is dropped.
				subline = lines[count].split(": ");
				if ( subline.length == 2 )
					headers.put( subline[0].toLowerCase(), subline[1] );
			}
		}
		catch ( Exception e )
		{
			// On a parse failure the fields keep whatever was set so far, possibly null.
			e.printStackTrace();
		}
	}
	
	public String getMethod() 
	{
		return this.method;
	}
	public String getResource() 
	{
		return this.resource;
	}
	public String getHeader( final String key )
	{
		return (String)headers.get( key );
	}
	
	/*
	 * Sets new param for HTTP request
	 */
	public void setParam( final String encodedKey, final String encodedValue )
	{
		String key = null;
		String value = null;
		try
		{
			key = URLDecoder.decode( encodedKey, "UTF-8" ).trim();
			value = URLDecoder.decode( encodedValue, "UTF-8" ).trim();
		}
		catch ( UnsupportedEncodingException uee )
		{
			uee.printStackTrace();
		}
		// A repeated key turns the single String into a List holding all its values in arrival
		// order.
		if ( this.params.get( key ) != null )
		{
			if ( ( params.get( key ) instanceof String ))
			{
				List valueList = new ArrayList();
				valueList.add( (String)params.get(key) );
				valueList.add( value );
				params.put( key, valueList );
			}
			else
			{
				((List)params.get( key )).add(value);
			}
		}
		else
			params.put( key, value );
	}
	
	public String getParameter( final String key )
	{
		return this.getParam(key);
	}
	/**
	 * This casts to String, so a key with several values must be read with getParameters().
	 */
	public String getParam( final String key )
	{
		return (String)params.get( key );
	}
	
	/**
	 * Present keys always come back as a List; an absent key returns null.
	 */
	public List getParameters( final String key )
	{
		if ( params.get(key) instanceof String )
		{
			List valueList = new ArrayList();
			valueList.add( getParameter( key ) );
			return valueList;
		}
		else
			return (List)params.get( key );
	}
	
	public void print()
	{
		System.out.println( method + " " + resource );
		System.out.println( "Headers: " + headers );
		System.out.println( "Params: " + params );
	}
}
