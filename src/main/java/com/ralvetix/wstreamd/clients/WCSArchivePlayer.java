package com.ralvetix.wstreamd.clients;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.db.ArchiveDAO;
import com.ralvetix.wstreamd.db.ArchiveMetadata;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;

/**
 * This class is a archive-based source that maps to an archive on disk.
 */
public class WCSArchivePlayer extends WCSState {
	private int playbackState = 1; //<0=reverse, 1 = normal, 0=paused, >1 = fast forward
	private int archiveID;
	private FileChannel fc = null;
	private MappedByteBuffer file = null;
	private int avgTimePerFrame = 200;
	private int avgFrameSize = 5000;
	private Frame frame = null;
	private int frameCount = 0;
	private long lastTimeStamp = System.currentTimeMillis();
	
	/** Size of header that precedes frames */
	private static final int HEADER_SIZE = 240;
	
	/** Size of footer that follows frames */
	private int footerSize = 0;

	public WCSArchivePlayer(int id) {
		archiveID = id;
	}
	
	private boolean openArchiveFile() {
		ArchiveMetadata amd = ArchiveDAO.getInstance().getArchiveMetadata(archiveID);
		
		FileInputStream fis;
		try {
			fis = new FileInputStream(amd.getFileName());
			fc = fis.getChannel();
			// Average bytes per frame over the whole file: a 1,000,000-byte file with 200 frames
			// gives 5000. seek() uses this as its step size.
			avgFrameSize = (int)fc.size() / amd.getFrames();
			// Average milliseconds between frames over the recorded span: 40,000 ms over 200
			// frames gives 200 ms.
			avgTimePerFrame = (int)(amd.getStop().getTime() - amd.getStart().getTime())/amd.getFrames();
			// The footer holds 16 bytes per frame plus 8, so 200 frames give a 3208-byte footer.
			footerSize = amd.getFrames()*16+8;
			// The mapping runs from the end of the 240-byte header to the footer, so position 0 in
			// file is the first byte after the header.
			file = fc.map(FileChannel.MapMode.READ_ONLY, HEADER_SIZE, fc.size() - footerSize - HEADER_SIZE);
						
			// cap the delay between frames at one second
			if (avgTimePerFrame>1000)
				avgTimePerFrame=1000;
			
			// This replaces frame with the HTTP status buffer; write() then replaces it with the
			// first frame. The 200 OK headers were already sent from ArchiveController.getPlayer.
			httpInit();
			Log.write(0, "Archive opened and mapped - " + file);
			return true;
		} catch (NullPointerException e) {
			Log.write(3, "Archive open failed - " + e);
		} catch (FileNotFoundException e) {
			Log.write(3, "Archive file not found ("+amd.getFileName() + ") - " + e);
		} catch (IOException e) {
			Log.write(3, "Archive open failed - " + e);
		}		
		return false;		
	}
	
	/** Called when this player should attempt to write its state to the 
	 *  connection's output channel.  The archive is opened on the first
	 *  frame that has to be fetched.
	 *  @return always true; the socket is kept open
	 */
	public boolean write(WCSConnection c) throws Exception {
		// wait until the time per frame has passed
		if (System.currentTimeMillis() - lastTimeStamp < avgTimePerFrame)
			return true;
		
		// if the last frame has been written, fetch another one
		if (frame.buf.remaining() == 0) {
			if (null == fc)
				if (!openArchiveFile())
					throw new Exception("Error opening archive");
			// seek() leaves the position just after a "00dc" marker, which is where readFrame()
			// expects the size field.
			seek(); // find next frame			
			readFrame();
			frameCount++;
		}
		
		// write the current frame if there is anything more to write
		if (frame.buf.remaining() > 0 && playbackState != 0) {
			SocketChannel sc = c.getSocketChannel();
			sc.write(frame.buf);
			lastTimeStamp = System.currentTimeMillis();
		}
		return true;
	}
	
	/** Reads the frame at the current position of the file (a little-endian
	 *  size followed by the frame data) into the frame buffer.
	 */
	private void readFrame() {
		// this code parses embedded header into frame size
		int fsize;		
		// The order is saved and restored so that only the size field is read little-endian.
		ByteOrder order = file.order();		
		file.order(ByteOrder.LITTLE_ENDIAN);
		fsize = file.getInt();
		file.order(order);
		
		// A buffer is reused only when it is writable and large enough. Otherwise a new one of
		// exactly fsize bytes is allocated.
		if (null == frame.buf || frame.buf.isReadOnly() || frame.buf.capacity() < fsize)
			frame.buf = ByteBuffer.allocateDirect(fsize);
		frame.buf.clear();
		
		// map the sub-frame from the file onto our struct
		int oldLimit = file.limit();
		// The limit is narrowed so put() copies exactly fsize bytes. It is then restored so later
		// seeks see the whole mapping. put() also moves the file position past the frame.
		file.limit(file.position() + fsize);
		frame.buf.put(file);
		file.limit(oldLimit);
		frame.buf.flip();		
	}
	
	private void seek() {
		boolean found = false;
		char c1, c2, c3, c4;
	
		// find the beginning of the next non-seek state frame
		int seek = (playbackState-1)*avgFrameSize;
		int newpos = file.position()+seek;
		// Running past the start clamps to 0 and returns to normal play.
		if (newpos<0) {
			file.position(0);
			playbackState=1;
		} else if (newpos > file.limit()-avgFrameSize*2) {
			file.position(file.limit()-avgFrameSize*2);
			playbackState=-2;
		} else
			file.position(newpos);
		// The scan stops with the position just after the marker, and never within the last 32
		// bytes of the mapping.
		while (found==false && file.remaining()>=32) {			
			// scan for "00dc" marker
			c1 = (char) file.get();
			switch (c1) {
				case '0':
					c2 = (char) file.get();
					switch (c2) {
						case '0':
							c3 = (char) file.get();
							switch (c3) {
								case 'd':
									c4 = (char) file.get();
									switch (c4) {
										case 'c':
											found = true;
											break;
										}
									break;
								}
							break;
						}
					break;
				}
		}
		// When nothing is found, the position stays near the end of the mapping.
		if (found==false)
			Log.write(3, "Frame not found - " + file);					
	}
	
	public void httpInit() {
		frame = new Frame();
		String header = 	"HTTP/1.0 200 OK\r\n" +
                     	    "Content-type: image/mjpeg\r\n\r\n";
		frame.buf = ByteBuffer.wrap(header.getBytes());
	}
	
	/** Updates the playback state of this player.  If the state is > 1, then
	 *  the player will go to fast-forward mode, if the state is < 0, then it
	 *  will go to reverse playback mode, and if it is 0, then it will pause.
	 */
	public void setPlaybackState(int newPlaybackState) {
		playbackState = newPlaybackState;
		
		// check for cap at ff or rewind caps
		if (playbackState>=1024) {
			playbackState=-2;
			if (null != file)
				file.position(file.limit()-avgFrameSize*2);
		}
		else if (playbackState<=-1024) {
			playbackState=1;
			if (null != file)
				file.position(0);
		}
			
		
	}
	
	public void close(WCSConnection c) {
		destroy();
	}
	
	public void destroy() {
		try {
			if (null != fc)
				fc.close();
			// Clearing fc makes the next write() reopen the archive.
			fc = null;
			file = null;
		} catch (IOException e) {
			Log.write(3, "Archive close failed - " + e);
		}
	}
	
	public long lastActivity() {
		return lastTimeStamp;
	}

}
