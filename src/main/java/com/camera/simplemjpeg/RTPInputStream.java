package com.camera.simplemjpeg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Presents a chain of received RTP packets as one byte stream in .snd format, filling gaps with
 * silence. A read of several bytes waits for the next packet when all are used up.
 */
public class RTPInputStream extends InputStream {

    private byte[] blankBuffer;
    /**
     * A 28-byte .snd header, prepended when the stream's own first four bytes are not ".snd".
     */
    private static final byte[] soundStruct = {'.', 's', 'n', 'd', // ".snd" magic number
            0, 0, 0, 28,         // offset of the audio data
            -128, -128, -128, -128,      // data size
            0, 0, 0, 1,          // 8 bit mu-law
            0, 0, 31, 64,        // sampling rate = 8000 Hz
            0, 0, 0, 1,          // mono 
            'E', 'D', 'G', 'E',          // a comment
    };

    private static int silenceByte = 127;
    private int bytesRead;
    private Vector syncListeners;
    private RTPnode topNode = null;
    private boolean gotHeader, firstRead, TCP, flushing;
    private int flushCounter, headerPos, markInterval, markCounter;
    private byte[] headerBuffer;
    private RTPlistener listener;
    
    public RTPInputStream() {
    	firstRead = true;
    	gotHeader = false;
    	headerBuffer = new byte[4];
    	TCP = false;
    	flushing = false;
    	flushCounter = 0;
    	headerPos = 0;
    	syncListeners = null;
    	bytesRead = 0;
		// 8000 bytes equals one second of 8-bit mono audio at 8000 samples per second.
		markInterval = 8000; // trigger a synchronization event every second (for 8kHz audio)
		markCounter = markInterval;
    	topNode = new RTPnode();
    	listener = new RTPlistener(topNode);
    	listener.start();
    	
    	makeBlankBuffer();
    }

    public RTPInputStream(int inPort) {
    	firstRead = true;
    	gotHeader = false;
    	headerBuffer = new byte[4];
    	TCP = false;
    	flushing = false;
    	flushCounter = 0;
    	headerPos = 0;
    	syncListeners = null;
    	bytesRead = 0;
		markInterval = 8000; // trigger a synchronization event every second (for 8kHz audio)
		markCounter = markInterval;
    	topNode = new RTPnode();
    	listener = new RTPlistener(inPort, topNode);
    	listener.start();
    	
    	makeBlankBuffer();
    }

    public RTPInputStream(InetAddress serverAddress, int inPort) {
    	firstRead = true;
    	gotHeader = false;
    	headerBuffer = new byte[4];
    	TCP = false;
    	flushing = false;
    	flushCounter = 0;
    	headerPos = 0;
    	syncListeners = null;
    	bytesRead = 0;
		markInterval = 8000; 
		markCounter = markInterval;
    	// The TCP stream is cut into fixed 1460-byte nodes, so each node holds 1448 payload bytes
    	// after the 12-byte header.
    	topNode = new RTPnode(1460);
    	listener = new RTPlistener(serverAddress, inPort, topNode);
    	listener.start();
    	// Set after the listener starts; the earlier false assignment only matters if the listener
    	// constructor throws.
    	TCP = true;
    	
    	makeBlankBuffer();
    }

    public void addSyncListener(RTPStreamSynchronizer newListener) {
    	if (syncListeners == null) {
    		// Created lazily, so notifySyncListeners must treat a null vector as having no
    		// listeners.
    		syncListeners = new Vector(1, 1);
    	}
    	syncListeners.addElement(newListener);
    }

    /**
     * Return the number of 16-bit words that can still be read from this stream.
     */
    @Override
	public int available() throws IOException {
       	int response;

       	if (listener.bottomNode == null) {
       		response = topNode.packet.length() - topNode.packet.readPos;
       	}
       	else {
       		// This assumes every queued packet is the same size as the top one. With 512-byte
       		// packets, a five-packet gap and readPos 100, it gives 5*500-100 = 2400 bytes,
       		// reported as 1200. Sequence numbers wrap from 65535 to 1.
       		response = ((listener.bottomNode.packet.seqNumber() - topNode.packet.seqNumber() + 65535) % 65535) * (topNode.packet.dataBuffer.length - topNode.packet.standardHdrLength) - topNode.packet.readPos;
       	}
 		return (response / 2);
	}

    /**
     * Stops the listener and waits for it to let go of its port.
     */
    @Override
	public void close() throws IOException {
        listener.reading = false;
        if (listener.dataSocket != null) listener.dataSocket.close();
        try {
            listener.join(1000);
        } catch (InterruptedException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * disconnect
     *
     * Frees resources and stops listening for new packets.
     */
    public void disconnect() {
        try {
            listener.reading = false;
            listener.interrupt();
            // After this, any read or available call throws NullPointerException.
            topNode = null;
        } catch (Exception e) {
        }
    }

    /**
     * Flush the RTP packets currently in the input buffer.
     */
	public void flush() throws IOException {
        // Each flush call adds one more marked packet that read must skip past before it delivers
        // data again.
        flushCounter++;
        firstRead = true;
        gotHeader = false;
        flushing = true;
        headerPos = 0;
        bytesRead = 0;
        markCounter = markInterval;
	}

    /**
     * Blocks until available reports at least 1000 or the stream is closed, then sets up
     * headerBuffer as either the stream's own 4-byte ".snd" magic or the 28-byte default header
     * followed by those 4 bytes.
     */
    synchronized void getHeader() throws IOException {
        byte[] compareBytes = {'.', 's', 'n', 'd'};
        
        headerPos = 0;

        // Wait until enough data is buffered, or the stream is closed
        while ((this.available() < 1000) && listener.reading) {
        	try {
        		Thread.yield();
        		Thread.sleep(100);
        	} catch (InterruptedException e) {
        		throw new InterruptedIOException(e.getMessage());
        	}
        }
        // Cleared so that the nested read pulls the 4 bytes from packet data instead of from
        // headerBuffer.
        firstRead = false;
        
        read(headerBuffer, 0, 4);
        gotHeader = true;
        if (!Arrays.equals(headerBuffer, compareBytes)) {
            byte[] newHeader = new byte[32];

            // Header is not ".snd", so we have prepend the header
            System.arraycopy(soundStruct, 0, newHeader, 0, 28);
            System.arraycopy(headerBuffer, 0, newHeader, 28, 4);
            headerBuffer = newHeader;
        }
        // Set again so that the caller's read serves headerBuffer from position 0.
        firstRead = true;
    }
    
    private void makeBlankBuffer() {
    	blankBuffer = new byte[topNode.packet.length()];
   	
    	// Starts at 12 so the RTP header bytes stay zero and only the payload is filled with
    	// silence.
    	for (int i = topNode.packet.standardHdrLength; i < blankBuffer.length; i++)  {
    		blankBuffer[i] |= silenceByte;
    	}
    }
    
    @Override
	public boolean markSupported() {
    	// Mark and reset capabilities are not supported
		return false;
	}

    /**
     * Moves to the next node when its sequence number follows on. Otherwise it puts a silence
     * packet in place of the missing one, or drops the gap while flushing. Sequence numbers wrap
     * from 65535 to 1.
     */
    private void nextPacket() {
    	int nextSeqNumber = topNode.packet.seqNumber() + 1;
    	
    	if (nextSeqNumber > 65535) {
    		nextSeqNumber = 1;
    	}
    	if ((topNode.nextNode != null) && (nextSeqNumber == topNode.nextNode.packet.seqNumber())) {
    		topNode = topNode.nextNode;
    		topNode.prevNode.nextNode = null;
    		topNode.prevNode.packet = null;
    		topNode.prevNode = null;
    	}
    	else {
    		if (!flushing) {
        		RTPpacket newPacket = new RTPpacket();
        		
        		// The packet shares this stream's blankBuffer, so writing its sequence number and
        		// timestamp also changes the header of that shared buffer.
        		newPacket.dataBuffer = blankBuffer;
        		newPacket.setSeqNumber(nextSeqNumber);
        		// The timestamp advances by one payload length, 500 for 512-byte packets, so the
        		// sorting by timestamp in the listener stays in order.
        		newPacket.setTimeStamp(topNode.packet.timeStamp() + (newPacket.length() - newPacket.standardHdrLength));
        		topNode.packet = newPacket;
    		}
    		else if (topNode.nextNode != null) {
    			// Discard missing packet
    		    topNode = topNode.nextNode;
    		    topNode.prevNode.nextNode = null;
    		    topNode.prevNode.packet = null;
    		    topNode.prevNode = null;
    		}
    	}
    }

    private void notifySyncListeners(long newPosition) {
    	Enumeration listeners;
    	RTPStreamSynchronizer listener;
    	
    	if ((syncListeners == null) || (syncListeners.isEmpty())) {
    		return;
    	}
    	listeners = syncListeners.elements();
    	while (listeners.hasMoreElements()) {
    		listener = (RTPStreamSynchronizer) listeners.nextElement();
    		listener.syncAt(newPosition);
    	}
    }

    /**
     * The local port the listener is bound to.
     */
    public int port() {
        return listener.port();
    }

    /**
     * read
     *
     * Read a single byte from the input stream.
     */
    @Override
	public int read() throws IOException {
        int response;

        // Consumes a run of marked packets and then packets up to the next marked one, once for
        // each pending flush.
        while (flushing) {
        	while (topNode.packet.marked()) {
        		nextPacket();
        	}
        	while (!topNode.packet.marked()) {
        		nextPacket();
        	}
        	flushCounter--;
        	if (flushCounter == 0) {
        		flushing = false;
        	}
        }
        if (firstRead) {
        	if (!gotHeader) {
        		this.getHeader();
        	}
            response = headerBuffer[headerPos++] & 0xFF;
            if (headerPos >= headerBuffer.length) {
                firstRead = false;
            }
        }
        else {
        	response = topNode.packet.read();
        	if (response == -1) {
        		if (topNode.isBottom()) {
        			// With no later packet, silence is returned in place of end of stream, so
        			// read() never returns -1.
        			response = silenceByte;
        		}
        		else {
        			nextPacket();
        		    response = read();
        		}
        	}
        }
        return response;
    }

    /**
     * read
     *
     * Read up to byteBuffer.length input bytes.
     */
    @Override
	public int read(byte[] byteBuffer) throws IOException {
    	return this.read(byteBuffer, 0, byteBuffer.length);
    }

    /**
     * read
     *
     * Read up to length bytes and store them in offset location
     * of byteBuffer.
     */
    @Override
	public int read(byte[] byteBuffer, int offset, int length) throws IOException {
        int response = 0;

        while (flushing) {
        	while (topNode.packet.marked()) {
        		nextPacket();
        	}
        	while (!topNode.packet.marked()) {
        		nextPacket();
        	}
        	flushCounter--;
        	if (flushCounter == 0) {
        		flushing = false;
        	}
        }
        if (firstRead) {
        	if (!gotHeader) {
        		this.getHeader();
        	}
            // The header is delivered first. A read that asks for more gets the rest of the header.
            if (length <= (headerBuffer.length - headerPos)) {
            	// We have enough bytes left in the header buffer, so
            	// read from there and exit
                System.arraycopy(headerBuffer, headerPos, byteBuffer, offset, length);
                headerPos += length;
                if (headerPos >= headerBuffer.length) {
                    firstRead = false;
                }
                return length;
            }
            else {
            	// Read all the left bytes in the header buffer; the next read
            	// proceeds to the RTP packets
                System.arraycopy(headerBuffer, headerPos, byteBuffer, offset, headerBuffer.length - headerPos);
                firstRead = false;
                return headerBuffer.length - headerPos;
            }
         }
        response = topNode.packet.read(byteBuffer, offset, length);
        if (response == -1) {
        	// Currently read RTP packet is done, so wait for the next one; a closed stream ends
        	while (topNode.isBottom()) {
        		if (!listener.reading) {
        			return -1;
        		}
        		try {
        			Thread.sleep(5);
        		} catch (InterruptedException e) {
        			throw new InterruptedIOException(e.getMessage());
        		}
        	}
        	nextPacket();
        	return this.read(byteBuffer, offset, length);
        }
        // Loops until length bytes are delivered or the newest packet is used up.
        while (response < length) {
           	int newLength = length - response;
           	int newResponse = topNode.packet.read(byteBuffer, offset+response, newLength);
            	
           	if (newResponse == -1) {
           		// Just finished reading an RTP packet
           		if (!topNode.isBottom()) {
            		nextPacket();
            	}
           		else {
           			// No more RTP packets left, so return what was read
           			break;
                }
           	}
           	else {
            	response += newResponse;
            }
        }
        bytesRead += response;
        // Fires at most once per read call even if bytesRead has passed several intervals.
        // bytesRead/8 gives milliseconds at 8000 bytes per second.
        if (bytesRead >= markCounter) {
            // Rate for sample rate 8kHz
            notifySyncListeners(bytesRead/8);
            markCounter += markInterval;
        }
        return response;
    }

    /**
     * skip
     *
     * Skip up to n input bytes.
     */
    @Override
	public long skip(long n) throws IOException {
        byte[] throwAway;
        // n is cast to int, so values above Integer.MAX_VALUE overflow.
        throwAway = new byte[(int)n];
        return read(throwAway);
    }

}
