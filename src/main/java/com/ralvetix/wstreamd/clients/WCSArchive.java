/*
 * Records one camera's frames into AVI files on a background thread that run() drives.
 * writeFrame() queues incoming buffers in a 32-slot FIFO, and run() attaches to the camera's
 * source, drains the queue and appends each frame as a data chunk after a space reserved for the
 * header. For each frame it records the size and offset, which wrap() turns into an index, a
 * header written at offset 0 and a metadata row. When the configured size or time segment is
 * reached, the file is finalized, per-file state is reset and a new file is opened. stop() ends
 * the loop and close() only detaches the source so the loop reattaches.
 */
package com.ralvetix.wstreamd.clients;

import com.ralvetix.wstreamd.Log;
import com.ralvetix.wstreamd.StreamServer;
import com.ralvetix.wstreamd.db.ArchiveDAO;
import com.ralvetix.wstreamd.db.ArchiveMetadata;
import com.ralvetix.wstreamd.db.ArchiveSchedule;
import com.ralvetix.wstreamd.util.SurveyorFIFO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WCSArchive extends WCSView implements Runnable {

	private SurveyorFIFO fifo = null;
	private ByteBuffer frame = null;
	private WCSSource source = null;
	private int cameraID = -1;
	private boolean readFrameDim = false;
	private int width = 320, height = 240;
	private boolean shouldRun = true;
	private boolean sourceActive = false;
	private long fileSize = 0;
	private FileChannel fc = null;
	private long fileTimeLimit = 0;
	/**
	 * Byte cap per file; it stays at this default unless the schedule gives an "MB" segment, which
	 * replaces it.
	 */
	private long fileSizeLimit = 2000000000;
	private int segmentSize = 0;
	private String segmentUnits = "";
	
	/**
	 * The fields writeAVIHeader() writes add up to exactly AVI_HDR_SIZE (248) bytes, which is also
	 * the space skipped at the start of each file.
	 */
	private static final int 
		AVI_HDR_SIZE = 248,
		AVIF_HASINDEX = 0x00000010,
		HDRL_SIZE = 216, 
		AVIH_SIZE = 56,
		LIST_STRL_SIZE = 140, 
		STRH_SIZE = 56, 
		STRF_SIZE = 40;

	private String fourCC = "MJPG";
	/**
	 * One FrameInfo per written chunk, in file order; it drives both the index and the frame count
	 * in the header.
	 */
	private List frames = new ArrayList();
	private long frameSizeTotal = 0;
    private ByteBuffer 
    	aviFrameHeader = ByteBuffer.allocate(8), 
    	padding = ByteBuffer.allocate(4),
    	buf = null;
    
    /**
     * Fixed 20-byte prefix written before the data of every MJPG frame.
     */
    private static final ByteBuffer jpegHeader = ByteBuffer.wrap(new byte[] {
    	(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xe0, 0x0000, 0x0010, 0x0041, 0x0056, 0x0049, 0x0031, 
    	0x0000, 0x0001, 0x0001, 0x0000, 0x0000, 0x0001, 0x0000, 0x0001, 0x0000, 0x0000
    });
    
    private static final String MPEG4 = "XVID";
	private static final String MJPG = "MJPG";
	private int id;
	private long startTime = -1;
	private long endTime = -1;
	private String fileName;
	
	private class FrameInfo {
		long size, offset;
		boolean key = false;
		public FrameInfo(long size, long offset, boolean key) {
			this.size = size;
			this.offset = offset;
			this.key = key;
		}
		public FrameInfo(long size, long offset) {
			this(size, offset, false);
		}
	}
	
	public WCSArchive(WCSConnection connection, WCSSource source) {
		
	}
	public WCSArchive(ArchiveSchedule schedule) {
		id = schedule.getID();
		cameraID = schedule.getCameraID();
		segmentSize = schedule.getSegmentSize();
		segmentUnits = schedule.getSegmentUnits();
		if (segmentSize > 0) {
			if ("MB".equals(segmentUnits)) {
				// Example: a 700 MB segment gives 700 * 1048576 = 734003200 bytes; the long
				// literal keeps the multiplication from overflowing int.
				fileSizeLimit = segmentSize * 1024L * 1024;
			} else if ("hours".equals(segmentUnits)) {
				fileTimeLimit = segmentSize * 60L * 60 * 1000;
			} else if ("minutes".equals(segmentUnits)) {
				// Example: 5 minutes becomes 5 * 60 * 1000 = 300000 ms, compared against the time
				// since the file's startTime.
				fileTimeLimit = segmentSize * 60L * 1000; 
			}
		}
		aviFrameHeader.order(ByteOrder.LITTLE_ENDIAN);
		fifo = new SurveyorFIFO(32);		
	}
	
	public void writeFrame(ByteBuffer frame) {
		try {
			// When the queue is full the frame is dropped rather than blocking the caller.
			if (!fifo.isFull()) {
				fifo.add(frame);
			}
		} catch (InterruptedException ie) {

		}
	}
	
	public void run() {
		try {
			if (cameraID <= 0) {
				Log.write(0, "Invalid camera ID: " + cameraID);
				return;
			}
			while (shouldRun) {
				try {
					// Polls every 500 ms for a source keyed "<cameraID>.jpeg", falling back to
					// "<cameraID>.mpeg4", until one is found or stop() is called.
					while (null == source || !sourceActive) {
						if (!shouldRun) break;
						source = null;
						WCSSource src = (WCSSource) StreamServer.getSources().get(cameraID + ".jpeg");
						if (null == src) {
							src = (WCSSource) StreamServer.getSources().get(cameraID + ".mpeg4");
						}
						if (null != src) {
							source = src;
							cameraID = source.getCameraID();
							source.addViewer(this);
							// After a reconnect the current file stays open and keeps growing; a
							// file is opened here only on the first attach.
							if (null == fc) {
								initArchiveFile();
							}
							if ("mpeg4".equals(source.getExtension())) {
								fourCC = MPEG4;
							} else {
								fourCC = MJPG;
							}
							sourceActive = true;
							Log.write(0, "Archiving [re]started (" + source.getStreamID() + ")");
						} else {
							try {
								Thread.sleep(500);
							} catch (InterruptedException ie) {
			
							}
						}	
					}	
					// A new frame is taken only when none is held; if the queue is empty the loop
					// sleeps 10 ms and re-checks stop and source state.
					if (null == frame || (frame.remaining() == 0 && null != source)) {
						try {
							if (!fifo.isEmpty()) {
								frame = (ByteBuffer)fifo.remove();
							}
							if (null == frame) {
								Thread.sleep(10);
								continue;
							}
						} catch (InterruptedException ie) {
							
						}
					}
					if (!readFrameDim) {
						width = source.getFrameWidth();
						height = source.getFrameHeight();
						readFrameDim = true;
					}
					
					buf = frame;
					// The first 16 bytes of each queued buffer are skipped; the chunk size counts
					// only what follows.
					int frameSize = buf.limit() - 16;
					buf.position(16);
					
					// For MJPG, position ends at 18 after the start marker; if the first two bytes
					// are not 0xFF 0xD8, the else branch moves back to 16.
					if (MJPG.equals(fourCC) && buf.get() == (byte)0xff && buf.get() == (byte)0xd8) {
						//JPEG Start Marker
						buf.mark();
						// A 0xFFFC segment after the start marker is skipped, so its bytes are not
						// written and its length is subtracted from the size.
						if (buf.get() == (byte)0xff && buf.get() == (byte)0xfc) {
							//Skip the 0xFFFC segment
							int commentLength = buf.getInt();
							buf.position(buf.position() + commentLength - 2);
							frameSize -= (commentLength + 2);
						} else {
							buf.reset();
						}
					} else {
						buf.position(16);
					}
										
					// Pads the data to a 4-byte boundary: size 1001 gives 1001 % 4 = 1, so p = 3
					// and the size becomes 1004.
					int p = (4 - (frameSize % 4)) % 4;
					if (p > 0 && p < 4) {
						frameSize += p;
						padding.limit(p);
					} else {
						padding.limit(0);
					}
					padding.rewind();

					if (MJPG.equals(fourCC)) {
						// The prefix writes 20 bytes while the buffer's own two start-marker bytes
						// are skipped, giving a net gain of 18 bytes.
						frameSize += 18;
					}
					
					// Offsets count from the movi list type field: the first frame gets -4 + 0 + 8
					// = 4, and a following frame of size 1000 gets 4 + 1000 + 8 = 1012.
					long lastOffset = -4;
					long lastSize = 0;
					if (!frames.isEmpty()) {
						FrameInfo fi = (FrameInfo)frames.get(frames.size() - 1);
						lastOffset = fi.offset;
						lastSize = fi.size;
					}	
					frames.add(new FrameInfo(frameSize, lastOffset + lastSize + 8));
					frameSizeTotal += frameSize;
	
					aviFrameHeader.clear();
					// Each chunk is "00dc" plus a little-endian size, since the buffer was set to
					// little-endian in the constructor.
					aviFrameHeader.put("00dc".getBytes()).putInt(frameSize).flip();
					jpegHeader.rewind();
					try {
						while (aviFrameHeader.hasRemaining()) {
							fc.write(aviFrameHeader);
						}
						if (MJPG.equals(fourCC)) {
							while (jpegHeader.hasRemaining()) {
								fc.write(jpegHeader);
							}
						}
					} catch (IOException ioe) {
					}
					while (buf.hasRemaining()) {
						try {
							fc.write(buf);
						} catch (IOException ioe) {
							Log.write(3, "Error writing to archive file - " + ioe);
							// A failed data write closes the file and ends the thread without
							// wrap(), so no header, index or metadata is written.
							try { fc.close(); } catch (IOException ioe2) {}
							return;
						}
					}
					while (padding.hasRemaining()) {
						try {
							fc.write(padding);
						} catch (IOException ioe) {
							Log.write(3, "Error padding archive - " + ioe);
						}
					}	
					fileSize += frameSize;
					frame = null;
					// Either limit can split the file; a limit of zero disables it.
					if ((fileSizeLimit > 0 && fileSize >= fileSizeLimit)
							|| (fileTimeLimit > 0 && System.currentTimeMillis() - startTime > fileTimeLimit)) {
						Log.write(0, "Archive (" + fileName + ") reached " + segmentSize + " " + segmentUnits + ", splitting ...");
						wrap();
						recycle();
						initArchiveFile();
						
					}
				} catch (Exception e) {
					// Any failure while handling a frame drops the source, so the outer loop
					// searches for it again and keeps the open file.
					Log.write(3, buf.toString());
					e.printStackTrace();
					sourceActive = false;
					source = null;
				}
			}
			// Reached after stop() sets shouldRun false, so the last file is finalized.
			wrap();
		} catch (Exception e) {
			Log.write(3, "Archive Exception: ");
			e.printStackTrace();
		}
	}
	
	private void recycle() {
		startTime = endTime = -1;
		// fc is cleared without closing because wrap() has already closed it, and
		// initArchiveFile() must run after this.
		fc = null;
		fileSize = frameSizeTotal = 0;
		fileName = "";
		frames.clear();
		readFrameDim = false;
		width = 320;
		height = 240;
		frame = null;
	}
	
	private void initArchiveFile() {
		startTime = System.currentTimeMillis();
		// The file name combines the camera ID with the start time in milliseconds, placed under
		// the archiveDirectory parameter.
		fileName = cameraID + "-" + startTime + ".avi";
		try {
			File file = new File(
					StreamServer.getParameter("archiveDirectory")
					+ File.separator
					+ fileName);
			file.createNewFile();
			fileName = file.getAbsolutePath();
			fc = new FileOutputStream(file).getChannel();
			// Frames start at byte 248, leaving a gap that writeAVIHeader() fills once counts and
			// sizes are known.
			fc.position(AVI_HDR_SIZE);
		} catch (FileNotFoundException fnfe) {
			Log.write(0, "Unable to open archive file (" + fileName + ") - " + fnfe);
		} catch (IOException ioe) {
			Log.write(0, "Unable to open archive file (" + fileName + " )- " + ioe);
		}
	}
	
	private void wrap() {
		// With no frames the file is left open and unfinalized, and no metadata row is added.
		if (frames.isEmpty()) {
			Log.write(3, "No frames captured, unable to finalize AVI");
			return;
		}
		endTime = System.currentTimeMillis();
		recordMetaData();
		try {
			finalizeAVI(fc);
			fc.force(true);
			fc.close();
			fc = null;
	    } catch (IOException ioe) {
			Log.write(3, "Error closing archive file - " + ioe);
	    }
	    Log.write(0, "Finalized archive file");
	}
    
	private void finalizeAVI(FileChannel outChan) throws IOException {
        // The index must come first: it is appended at the channel's current end position, while
        // the header then seeks to offset 0.
        writeAVIIndex();
        writeAVIHeader(true);
    }	
	
	private void writeAVIHeader(boolean hasIndex) throws IOException {
        if (endTime <= 0) {
        	endTime = System.currentTimeMillis();
        }
		ByteBuffer header = ByteBuffer.allocate(AVI_HDR_SIZE);
		header.order(ByteOrder.LITTLE_ENDIAN);
		header.clear();
		header.put("RIFF".getBytes());
		// RIFF size is data plus header plus an 8-byte chunk header and a 16-byte index entry per
		// frame.
		header.putInt(
				(int) frameSizeTotal + AVI_HDR_SIZE + 
				8 * frames.size() + 
				16 * frames.size());
		header.put("AVI ".getBytes());
		
		// Milliseconds per frame, truncated, times 1000: 10000 ms over 250 frames gives 40 ms, or
		// 40000 µs.
		int usPerFrame = (int)((endTime - startTime)/frames.size()) * 1000;
		
		// LIST "hdrl" chunk
		header.put("LIST".getBytes());
		header.putInt(HDRL_SIZE);
		header.put("hdrl".getBytes());
		
		//"avih" chunk
		header.put("avih".getBytes());
		header.putInt(AVIH_SIZE);
		//AVI Header
		header.putInt(usPerFrame);
		// Average bytes per second: 4000 bytes per frame at 40000 µs per frame gives 4000 *
		// 1000000 / 40000 = 100000.
		header.putInt((int) ((1000000*(frameSizeTotal / frames.size()))/usPerFrame));
		header.putInt(0);
		header.putInt(hasIndex? AVIF_HASINDEX : 0);
		header.putInt(frames.size());
		header.putInt(0);
		header.putInt(1);
		header.putInt(0);
		header.putInt(width);
		header.putInt(height);
		header.putInt(0).putInt(0).putInt(0).putInt(0);
		
		//"LIST" "strl" chunk
		header.put("LIST".getBytes());
		header.putInt(LIST_STRL_SIZE);
		header.put("strl".getBytes());

		//"strh" stream header
		header.put("strh".getBytes());
		header.putInt(STRH_SIZE);
		header.put("vids".getBytes());
		header.put(fourCC.getBytes());
		//AVI_STRH
		header.putInt(0).putInt(0).putInt(0);
		header.putInt(usPerFrame).putInt(1000000);
		header.putInt(0);
		header.putInt(frames.size());
		header.putInt(0);
		header.putInt(0).putInt(0);
		header.putShort((short)0).putShort((short)0);
		header.putShort((short)width).putShort((short)height);
		
		//"strf" stream format
		header.put("strf".getBytes());
		header.putInt(STRF_SIZE);
		//AVI_STRF
		header.putInt(STRF_SIZE);
		header.putInt(width);
        header.putInt(height);
        header.putShort((short)1);
        header.putShort((short)24);
        header.put(fourCC.getBytes());
        header.putInt(width * height * 3);
        header.putInt(0).putInt(0).putInt(0).putInt(0);

        //"LIST" odml chunk
        header.put("LIST".getBytes());
        header.putInt(16);
        header.put("odml".getBytes());
        //"dmlh" chunk
        header.put("dmlh".getBytes());
        header.putInt(4);
        header.putInt(frames.size());
        
        //"LIST" chunk encapsulating entire movie
        header.put("LIST".getBytes());
        // The movi list size covers every chunk's data and 8-byte header plus the 4-byte "movi"
        // type.
        header.putInt((int)frameSizeTotal + 8 * frames.size() + 4);
        header.put("movi".getBytes());

		fc.position(0);
		header.flip();
		while (header.hasRemaining()) {
			fc.write(header);
		}
		// Moves the channel back near the end of the file after the header is rewritten at offset
		// 0.
		fc.position(fc.size() - 1);
    }
	
	private void writeAVIIndex() throws IOException {
		// A 16-byte buffer is reused: first for the "idx1" header and then for each entry, which
		// is filled, flipped, written and rewound.
		ByteBuffer index = ByteBuffer.allocate(16);
		index.order(ByteOrder.LITTLE_ENDIAN);
		index.put("idx1".getBytes());
        index.putInt(16 * frames.size());
        index.flip();
        while (index.hasRemaining()) {
        	fc.write(index);
        }
        index.clear();
        for (Iterator i = frames.iterator(); i.hasNext();) {
        	FrameInfo fi = (FrameInfo)i.next();
	        index.put("00dc".getBytes());
	        index.putInt(16);
	        // Offsets and sizes are narrowed to int, matching the 32-bit fields of the index
	        // entry.
	        index.putInt((int)fi.offset);
	        index.putInt((int)fi.size);
	        index.flip();
	        while (index.hasRemaining()) {
	        	fc.write(index);
	        }
	        index.rewind();
        }		
	}
	
	private void recordMetaData() {
		// Each finished file gets a metadata row with the next ID from the DAO, its time span,
		// path, frame count and frame size.
		ArchiveMetadata meta = new ArchiveMetadata(ArchiveDAO.getInstance().getNextMetadataID(), cameraID, startTime, endTime, fileName, frames.size(), width, height);
		ArchiveDAO.getInstance().addArchiveMetadata(meta);
	}

	public void stop() {
		// Lets the loop exit so run() can finalize the current file; the source is also detached.
		shouldRun = false;
		if (null != source) {
			source.removeViewer(this);
		}
	}

	public void close() {
		// Unlike stop(), the thread keeps running and run() looks for the source again.
		sourceActive = false;
		if (null != source) {
			source.removeViewer(this);
		}
	}
	
	public void close(WCSConnection conn) {
		close();
	}
	public int getCameraID() {
		return cameraID;
	}

}
