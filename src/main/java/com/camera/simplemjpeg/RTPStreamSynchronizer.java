/*
 * Callback that RTPInputStream calls with bytes read divided by 8 each time another 8000 bytes
 * have been read.
 */
package com.camera.simplemjpeg;

public interface RTPStreamSynchronizer {
	
	public void syncAt(long newPosition);

}
