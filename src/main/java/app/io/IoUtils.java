/*
 * Provides stream-copy helpers and the platform line separator. The separator is found once, at
 * class load, by capturing what a PrintWriter emits for println.
 */
package app.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import app.buffer.ByteCapture;

public abstract class IoUtils {

	public final static char separatorChar = File.separatorChar;

	public final static String lineSeparator;

	static {
		// The println output is captured in memory. Closing the writer flushes it before toString
		// reads the bytes.
		final ByteCapture byteCaptureOutputStream = new ByteCapture(4);
		final PrintWriter printWriter = new PrintWriter(byteCaptureOutputStream);
		printWriter.println();
		printWriter.close();
		lineSeparator = byteCaptureOutputStream.toString();
	}

	/**
	 * Reads until end of stream and writes only the nread bytes of each read. It returns the byte
	 * count and leaves both streams open.
	 */
	public static long copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int nread;
		long total = 0L;
		while ((nread = in.read(buffer)) != -1) {
			out.write(buffer, 0, nread);
			total += nread;
		}
		return total;
	}
	public static int copyToInt(InputStream in, OutputStream out) throws IOException {
		final long result = copyAll(in, out);
		// For example, a 3 GiB copy gives -1, yet every byte has still been written to out.
		if (result > Integer.MAX_VALUE) {
			return -1; // overflow
		}
		return (int)result;
	}

	public static long copyWithBufferSize(InputStream in, OutputStream out, int bufferSize) throws IOException {
		return copy(in, out, new byte[bufferSize]);
	}

	public static long copyAll(InputStream in, OutputStream out) throws IOException {
		// The 4096-byte buffer is fresh on each call.
		return copyWithBufferSize(in, out, 4096);
	}

}
