/*
 * One RTPpacket in a doubly linked list that RTPlistener appends to at the bottom and
 * RTPInputStream consumes from the top.
 */
package com.camera.simplemjpeg;

public class RTPnode {

    RTPpacket packet;
    RTPnode prevNode;
    RTPnode nextNode;

    /**
     *
     * RTPnode
     *
     * Constructor.
     */
    public RTPnode() {
        prevNode = nextNode = null;
        packet = new RTPpacket();
    }

    /**
     *
     * RTPnode
     *
     * Constructor.
     */
    public RTPnode(int packetSize) {
        prevNode = nextNode = null;
        packet = new RTPpacket(packetSize);
    }

    /**
     * At the newest node, the reader waits or returns silence instead of advancing.
     */
    public boolean isBottom() {
        return (nextNode == null);
    }

    public boolean isTop() {
        return (prevNode == null);
    }

}
