/*
 * Holds one frame's bytes with a timestamp; a new frame starts as an empty buffer at time zero.
 */
package com.ralvetix.wstreamd.clients;

import java.nio.ByteBuffer;

public class Frame {
	public ByteBuffer buf = null;
	public long timeStamp = 0;
	public Frame() {
		buf = ByteBuffer.wrap("".getBytes());
	}
}
