/*
 * Stand-in for the JPEG encoder of old JDKs, which current JDKs no longer ship.
 * Only the member that wstreamd calls; the encoding is done by javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {
	private OutputStream out;

	JPEGImageEncoder(OutputStream pOut) {
		out = pOut;
	}
	public void encode(BufferedImage pImage) throws IOException {
		if (!ImageIO.write(pImage, "jpeg", out))
			throw new IOException("No JPEG writer");
	}
}
