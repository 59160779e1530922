/*
 * Reads one chunk from a stream: a header line whose leading hex digits give the body size, then
 * that many raw bytes. End of stream inside the header throws; a size outside 1 to 8192, a header
 * with no digits, or a stream ending mid-body yields null.
 */
package com.zaldarel.net;

import java.io.IOException;
import java.io.InputStream;

public class ChunkReader {

	public static byte[] readChunk(InputStream is) throws 
			IOException {
		int c = 0;
		String cLen = "";
		boolean toss = false;
		int len = 0;
		byte[] buf = null;
		
		do {
			c = is.read();
			if (toss == false) {
				if ((c >= '0' && c <= '9') 
					|| (c >= 'a' && c <= 'f')
					|| (c >= 'A' && c <= 'F')) {
					cLen += (char)(c);
				} else {
					// Hex digits after the first non-hex byte are ignored, so the header "1a;x"
					// followed by a newline gives length 26.
					toss = true;
				}				
			}
		} while (c != '\n' && c != -1);
	
		if (c == -1) {
			throw new IOException("getChunk: input stream is closed!");
		} else if (c == '\n' && cLen.length() > 0) {
			len = Integer.parseInt(cLen, 16);
		}
	
		if (len > (8 * 1024) || len <= 0) {
			return null;
		}
	
		int remaining = len;
		buf = new byte[len];
		int offset = 0;
		int read = 0;
		try {
			do {
				read = is.read(buf, offset, remaining);
				offset += read;
				remaining -= read;
			} while (read >= 0 && remaining > 0);
		} catch (IOException e) {
			System.out.printf(
					"getChunk: read=%d\toffset=%d\tlen=%d\tsize=%d\n",
					read, offset, remaining, len);
			throw e;
		}
	
		return (remaining > 0 ? null : buf);
	}
}
