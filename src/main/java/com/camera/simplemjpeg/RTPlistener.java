/*
 * Receives RTP packets on a background thread, either as UDP datagrams or as fixed-size blocks
 * from a TCP connection, and chains them into the RTPnode list that RTPInputStream consumes from
 * the top. Each receive fills activeNode's buffer. The node is then linked after bottomNode when
 * its timestamp is newer. A fresh activeNode is then made for the next receive. The reader shares
 * bottomNode, reading and dataSocket. Clearing reading or closing the socket ends the loop, and
 * interrupting the thread drops every node after the top. On exit, the socket or stream is closed
 * and both node references are nulled.
 */
package com.camera.simplemjpeg;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class RTPlistener extends Thread {

    private static String IOERROR = "IO error in RTPlistener :: ";
    private static String SOCKETERROR = "Socket error in RTPlistener :: ";
    private static String TCPERROR = "TCP Socket error in RTPlistener :: ";

    /**
     * Node whose buffer the next receive fills; it joins the list only after run has stored a
     * packet in it.
     */
    protected RTPnode activeNode;
    /**
     * Newest linked node, or null until a packet arrives after start or after an interrupt;
     * RTPInputStream.available then counts only the top packet.
     */
    protected RTPnode bottomNode;
    private int count;
    private DatagramPacket curPacket;
    protected DatagramSocket dataSocket;
    private Socket TCPSocket;
    private BufferedInputStream TCPStream;
    private boolean UDP;
    protected boolean reading = true;
    /**
     * errCounter counts consecutive failed receives; the third in a row rethrows the failure kept
     * here and ends the listener.
     */
    private IOException currentException;
    private int errCounter;

    /**
     *
     * RTPlistener
     *
     * Constructor.
     */
    public RTPlistener(int portNum, RTPnode startNode) {
		count = 0;
        UDP = true;
        activeNode = null;
        bottomNode = null;
        activeNode = startNode;
		// curPacket wraps the node's own byte array, so receive writes straight into that packet
		// without a copy.
		curPacket = new DatagramPacket(activeNode.packet.buffer(), activeNode.packet.length());
        try {
            dataSocket = new DatagramSocket(portNum);
        } catch (SocketException e) {
            System.err.println(SOCKETERROR + e.getMessage());
        }
    }

    /**
     *
     * RTPlistener
     *
     * Constructor.
     */
    public RTPlistener(RTPnode startNode) {
    	count = 0;
    	UDP = true;
        activeNode = null;
        bottomNode = null;
        activeNode = startNode;
		curPacket = new DatagramPacket(activeNode.packet.buffer(), activeNode.packet.length());
        try {
            // Binds an ephemeral local port, which port() reports.
            dataSocket = new DatagramSocket();
        } catch (SocketException e) {
            System.err.println(SOCKETERROR + e.getMessage());
        }
    }

    /**
     *
     * RTPlistener
     *
     * Constructor.
     */
    public RTPlistener(InetAddress serverAddress, int portNum, RTPnode startNode) {
		count = 0;
        UDP = false;
		activeNode = null;
        bottomNode = null;
        activeNode = startNode;
        try {
        	TCPSocket = new Socket(serverAddress, portNum);
            // If the connection fails, TCPStream stays null and run ends the listener quietly.
            TCPStream = new BufferedInputStream(TCPSocket.getInputStream(), 16000);
        } catch (SocketException e) {
            System.err.println(TCPERROR + e.getMessage());
        } catch (IOException e) {
            System.err.println(IOERROR + e.getMessage());
        }
    }

	public int port() {
		return (UDP) ? dataSocket.getLocalPort() : TCPSocket.getLocalPort();
	}

	public void run() {
        int bytesRead;
        
		try {
			readLoop:
			while (reading) { 
				Log.d("RTPlistener", "reading");
				// Thread.interrupted clears the flag, so one interrupt causes exactly one reset.
				if (this.interrupted()) {
					// Interrupted, so discard everything and start listening
					// from the top, walking back from the newest linked node
					if (bottomNode != null) activeNode = bottomNode;
					while (!activeNode.isTop()) {
						activeNode = activeNode.prevNode;
					}
					if (UDP) {
						Log.d("RTPlistener", "new DatagramPacket");
						// curPacket still targets a discarded node's buffer, so it is re-pointed
						// at the top node.
						curPacket = new DatagramPacket(activeNode.packet.buffer(), activeNode.packet.length());
					}
					else {
						try {
							TCPStream.skip(TCPStream.available());
						} catch (IOException e) {
							System.err.println(IOERROR + e.getMessage());
						}
					}
					// Cutting the top's link detaches every later node; with bottomNode null, the
					// next packet lands in the top node again.
					activeNode.nextNode = null;
					bottomNode = null;
				}
				try {
					if (UDP) {
						// UDP packet reading
						while (errCounter < 3) {
							try {
								Log.d("RTPlistener", "receive");
								dataSocket.receive(curPacket);
								Log.d("RTPlistener", "GOT packet from: " + curPacket.getAddress() + ":" + curPacket.getPort() + ", len = " + curPacket.getData().length);
								errCounter = 0;
								break;
							} catch (IOException e) {
								currentException = e;
								errCounter++;
							}
						}
						// A successful receive resets errCounter to 0, so only three failures in a
						// row reach this throw.
						if (errCounter == 3) {
							throw currentException;
						}
					}
					else {
						// TCP stream reading
						bytesRead = TCPStream.read(activeNode.packet.buffer(), 0, activeNode.packet.length());
						if (bytesRead == -1) {
							// end-of-stream
							break;
						}
						// TCP packets are blocks the size of activeNode's buffer, so reading
						// continues until the block is full.
						while (bytesRead < activeNode.packet.length()) {
							int moreBytesRead = TCPStream.read(activeNode.packet.buffer(), bytesRead, activeNode.packet.length() - bytesRead);
							if (moreBytesRead == -1) {
								// end-of-stream
								break readLoop;
							}
							bytesRead += moreBytesRead;
						}
					}
				} catch (IOException e) {
					System.err.println(IOERROR + e.getMessage());
					// A read error stops the listener
					break readLoop;
				}
				Log.d("RTPlistener", "RECEIVED");

				// Store the incoming packet, sort out of order packets
				if (bottomNode == null) {
					bottomNode = activeNode;
					Log.d("RTPlistener", "while 1");
				}
				else {
					Log.d("RTPlistener", "while 2");
					// The int difference handles wrap: bottom 0x7FFFFF00 and active 0x80000100
					// give 0x200, which is positive, so the packet is appended.
					int activeTimeStamp = activeNode.packet.timeStamp();
					Log.d("RTPlistener", activeTimeStamp + " ?= " + bottomNode.packet.timeStamp());
					// Packets with a timestamp not above the bottom's, late or duplicate ones, are
					// dropped. Their node is replaced below. The difference keeps the order when the
					// timestamp wraps.
					if (activeTimeStamp - bottomNode.packet.timeStamp() > 0) {
						// adding at the end
						bottomNode.nextNode = activeNode;
						// activeNode.nextNode is already null, because activeNode is either newly
						// made or the top node whose link was cut.
						activeNode.prevNode = bottomNode;
						bottomNode = activeNode;
					}
				}
				Log.d("RTPlistener", "while 5");
				// A new node is made whether or not the packet was linked, so a dropped packet's
				// node is simply abandoned; sizing from bottomNode keeps every packet as long as
				// the first.
				activeNode = new RTPnode(bottomNode.packet.length());
				if (UDP) {
					// Without a new DatagramPacket, the next receive would overwrite the packet
					// just linked.
					curPacket = new DatagramPacket(activeNode.packet.buffer(), activeNode.packet.length());
				}
				Log.d("RTPlistener", "while 6");
			}
		} catch (Throwable e) {
			// Exception that should stop the listener
		}
		finally {
			// Reached on every exit, including a cleared reading flag, end of stream, read errors
			// and the Throwable swallowed above.
			Log.d("RTPlistener", "finally");
			if (UDP) {
				// Null when the port could not be bound
				if (dataSocket != null) dataSocket.close();
			}
			else {
				try {
					// Null when the connection failed
					if (TCPStream != null) TCPStream.close();
				} catch (IOException e) {
					System.err.println(IOERROR + e.getMessage());
				}
			}
			// With bottomNode null, RTPInputStream.available falls back to the top packet alone.
			bottomNode = null;
			activeNode = null;
		}
    }
}
