/*
 * Skips n bytes unless the stream ends first, reading one byte whenever the wrapped skip returns
 * 0; the returned count falls short of n only at end of stream.
 */
package com.qihoo360.union.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class SkipFilterInputStream extends FilterInputStream {

	public SkipFilterInputStream(InputStream in) {
		super(in);
	}

	public long skip(long n) throws IOException {
		long count = 0L;
		long skipped = 0L;
		do {
			if(count >= n)
				break;
			skipped = in.skip(n - count);
			if(skipped == 0L)
				if(read() < 0)
					break;
				else
					skipped = 1L;
			count += skipped;
		} while(true);
		return count;
	}
}
