package com.camera.simplemjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JPEG frames one after another from any stream: the multipart body of an MJPEG camera or
 * the bytes of an RTPInputStream. A frame starts at the SOI marker FF D8; a Content-Length header
 * line before it gives its length, else the frame runs to the EOI marker FF D9.
 */
public class MjpegInputStream extends DataInputStream {
	/**
	 * Found anywhere in a header line, in any letter case, with any number of spaces after the
	 * colon.
	 */
	private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length: *(\\d+)", Pattern.CASE_INSENSITIVE);
	// Longer header lines are cut; the RTP filler between frames makes one endless line
	private static final int HEADER_MAX_LENGTH = 100;

	private int skip = 1;

	public MjpegInputStream(InputStream in) {
		// Buffered because the frames are read one byte at a time.
		super(new BufferedInputStream(in));
	}

	/**
	 * Sets how many frames are read for each one returned by readMjpegFrame; 1 returns them all.
	 */
	public void setSkip(int s) {
		skip = s;
	}

	/**
	 * Reads the next frame and decodes it. Returns null when the frame is not a picture that can
	 * be decoded; an IOException is the end of the stream.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		byte[] frame = null;

		for (int i = 0; i < skip; i++) {
			frame = readFrame();
		}
		return BitmapFactory.decodeByteArray(frame, 0, frame.length);
	}

	private byte[] readFrame() throws IOException {
		StringBuilder line = new StringBuilder();
		int length = -1;
		int last = 0;
		// At the end of the stream readUnsignedByte throws EOFException, which ends the reading.
		int b = readUnsignedByte();

		// Header lines up to the SOI marker; only Content-Length is of use
		while (!((last == 0xFF) && (b == 0xD8))) {
			if (b == '\n') {
				Matcher m = CONTENT_LENGTH.matcher(line);
				if (m.find()) {
					// When several Content-Length lines come before the SOI marker, the last one
					// counts.
					length = Integer.parseInt(m.group(1));
				}
				line.setLength(0);
			}
			else if (line.length() < HEADER_MAX_LENGTH) {
				// Each byte becomes one char, so the pattern sees the header bytes as they are.
				line.append((char) b);
			}
			last = b;
			b = readUnsignedByte();
		}
		// Without a length the buffer starts at 64 KiB and grows as needed.
		ByteArrayOutputStream frame = new ByteArrayOutputStream((length > 2) ? length : 65536);
		frame.write(0xFF);
		frame.write(0xD8);
		// The length counts the SOI marker already written: Content-Length 5000 reads 4998 more
		// bytes.
		if (length > 2) {
			byte[] rest = new byte[length - 2];
			readFully(rest);
			frame.write(rest);
		}
		else {
			// The bytes are kept up to and including the EOI marker, so the frame ends with FF D9.
			do {
				last = b;
				b = readUnsignedByte();
				frame.write(b);
			} while (!((last == 0xFF) && (b == 0xD9)));
		}
		return frame.toByteArray();
	}
}
