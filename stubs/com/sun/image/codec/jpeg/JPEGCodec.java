/*
 * Stand-in for the JPEG codec factory of old JDKs, which current JDKs no longer ship.
 * Only the member that wstreamd calls; the encoding is done by javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {
	public static JPEGImageEncoder createJPEGEncoder(OutputStream pOut) {
		return new JPEGImageEncoder(pOut);
	}
}
