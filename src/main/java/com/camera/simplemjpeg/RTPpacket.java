package com.camera.simplemjpeg;

/**
 * <p/>
 * This class handles RTP packets.  An arbitrary length of data
 * can be stored and retrieved from each packet.
 */
public final class RTPpacket {

    /**
     * 512 bytes gives a 500-byte payload after the fixed 12-byte header. CSRC and extension
     * headers are not skipped.
     */
    private static int DEFAULT_LENGTH = 512;
    protected int standardHdrLength = 12;
    protected int readPos = 0;
    protected int writePos = 0;
    byte[] dataBuffer;

    /**
     *
     * RTPpacket
     *
     * Constructor.
     */
    public RTPpacket() {
        dataBuffer = new byte[DEFAULT_LENGTH];
        this.setVersion(2);
    }

    /**
     *
     * RTPpacket
     *
     * Constructor with length.
     */
    public RTPpacket(int newLength) {
        dataBuffer = new byte[newLength];
        this.setVersion(2);
    }

    /**
     * SSRCId
     *
     * Returns the SSRC Identifier for the packet.
     */
    public int SSRCId() {
        int curId = 0;
        curId |= (dataBuffer[8] & 0xFF) << 24;
        curId |= (dataBuffer[9] & 0xFF) << 16;
        curId |= (dataBuffer[10] & 0xFF) << 8;
        curId |= (dataBuffer[11] & 0xFF);
        return curId;
    }

    /**
     * SetPadded
     *
     * Sets this packet to be padded.
     */
    public void SetPadded(boolean isPadded) {
        if (isPadded == true) {
            dataBuffer[0] |= 0x20;
        } else {
            dataBuffer[0] &= 0xDF;
        }
    }

    /**
     * buffer
     *
     * Returns the underlying RTP packet.
     */
    public byte[] buffer() {
        return dataBuffer;
    }

    /**
     * extended
     *
     * Returns true if there is an extension header.
     */
    public boolean extended() {
        // Bit 4 of byte 0 is the RTP extension flag.
        return ((dataBuffer[0] & 0x10) >> 4) == 1;
    }

    /**
     * length
     *
     * Returns the total buffer length for this packet.
     */
    public int length() {
        return dataBuffer.length;
    }

    /**
     * marked
     *
     * Returns true if the packet is marked.
     */
    public boolean marked() {
        // The top bit of byte 1 is the RTP marker bit.
        return ((dataBuffer[1] & 0xFF) >> 7) == 1;
    }

    public int numContributors() {
        int curCount = dataBuffer[0] & 0xF;
        return curCount;
    }

    /**
     * padded
     *
     * Returns true if packet is padded.
     */
    public boolean padded() {
        return ((dataBuffer[0] & 0x20) >> 5) == 1;
    }

    /**
     * read
     *
     * Reads a single byte from the data portion of the packet.
     */
    public int read() {
        // A readPos of 0 means the packet has not been read yet, so reading starts after the
        // 12-byte header.
        if (readPos == 0) {
            readPos = standardHdrLength;
        }
        // Returns -1 once the whole buffer is consumed, even if the last payload bytes are
        // padding.
        return readPos >= dataBuffer.length ? -1 : (dataBuffer[readPos++] & 0xff);
    }

    /**
     * read
     *
     * Stores up to length bytes from the packet's data into outBuffer at offset.
     */
    public int read(byte[] outBuffer, int offset, int length) {
        if (readPos == 0) {
            readPos = standardHdrLength;
        }
        if (readPos >= dataBuffer.length) {
            return -1;
        }
        if (length > (dataBuffer.length - readPos)) {
            length = dataBuffer.length - readPos;
        }
        System.arraycopy(dataBuffer, readPos, outBuffer, offset, length);
        readPos += length;
        return length;
    }

    /**
     * seqNumber
     *
     * Returns the sequence number.
     */
    public int seqNumber() {
        int curNumber = 0;
        curNumber |= (dataBuffer[2] & 0xff) << 8;
        curNumber |= (dataBuffer[3] & 0xff);
        return curNumber;
    }

    /**
     * setContributors
     *
     * Sets the contributor field.
     */
    public void setContributors(int contributors) {
        dataBuffer[0] &= 0xF0;
        // contributors must fit in 4 bits, or it corrupts the version, padding and extension bits.
        dataBuffer[0] |= contributors;
    }

    /**
     * setExtended
     *
     * Set the extended flag for this packet.
     */
    public void setExtended(boolean isExtended) {
        if (isExtended == true) {
            dataBuffer[0] |= 0x10;
        } else {
            dataBuffer[0] &= 0xEF;
        }
    }

    /**
     * setMarked
     *
     * Sets the marked flag for this packet.
     */
    public void setMarked(boolean isMarked) {
        if (isMarked == true) {
            dataBuffer[1] |= 0x80;
        } else {
            dataBuffer[1] &= 0x7F;
        }
    }

    /**
     * setSSRCId
     *
     * Sets the SSRC identifier
     */
    public void setSSRCId(int newId) {
        dataBuffer[8] = dataBuffer[9] = dataBuffer[10] = dataBuffer[11] = 0x00;
        dataBuffer[8] |= newId >>> 24;
        dataBuffer[9] |= newId >>> 16;
        dataBuffer[10] |= newId >>> 8;
        dataBuffer[11] |= newId;
    }

    /**
     * setSeqNumber
     *
     * Sets the sequence number for this packet.
     */
    public void setSeqNumber(int newSeqNumber) {
        dataBuffer[2] = dataBuffer[3] = 0x00;
        dataBuffer[2] |= newSeqNumber >> 8;
        // Only the low 16 bits are stored, so 65536 is written as 0.
        dataBuffer[3] |= newSeqNumber;
    }

    /**
     * setTimeStamp
     *
     * Set the timestamp field in the packet.
     */
    public void setTimeStamp(int newTime) {
        dataBuffer[4] = dataBuffer[5] = dataBuffer[6] = dataBuffer[7] = 0x00;
        dataBuffer[4] |= newTime >>> 24;
        dataBuffer[5] |= newTime >>> 16;
        dataBuffer[6] |= newTime >>> 8;
        dataBuffer[7] |= newTime;
    }

    /**
     * setType
     *
     * Sets the payload type of this packet.
     */
    public void setType(int payload) {
        // Keeps the marker bit. payload must be below 128, or it sets the marker.
        dataBuffer[1] &= 0x80;
        dataBuffer[1] |= payload;
    }

    /**
     * setVersion
     *
     * Sets the version for this packet.
     */
    public void setVersion(int newVersion) {
        // Clears only the top two bits, the version field, and keeps the padding, extension and
        // CSRC bits.
        dataBuffer[0] &= 0x3F;
        dataBuffer[0] |= newVersion << 6;
    }

    /**
     * timeStamp
     *
     * Returns the timestamp for this packet.
     */
    public int timeStamp() {
        int curTime = 0;
        curTime |= (dataBuffer[4] & 0xFF) << 24;
        curTime |= (dataBuffer[5] & 0xFF) << 16;
        curTime |= (dataBuffer[6] & 0xFF) << 8;
        curTime |= (dataBuffer[7] & 0xFF);
        return curTime;
    }

    /**
     * type
     *
     * Returns the payload type for this packet.
     */
    public int type() {
        int curType = dataBuffer[1] & 0x7F;
        return curType;
    }

    /**
     * version
     *
     * Returns the version number of this packet.
     */
    public int version() {
        int curVersion = (dataBuffer[0] & 0xFF) >> 6;
        return curVersion;
    }

    /**
     * write
     *
     * Writes a single byte to the data area of the RTP packet.
     */
    public int write(int outByte) {
        if (writePos == 0) {
            writePos = standardHdrLength;
        }
        if (writePos >= dataBuffer.length) {
            return -1;
        }
        // ORs rather than assigns, so it is only correct on a zeroed byte.
        dataBuffer[writePos++] |= outByte;
        return 1;
    }

    /**
     * write
     *
     * writes length bytes from outBuffer to the packet's data area.
     */
    public int write(byte[] outBuffer, int offset, int length) {
        if (writePos == 0) {
            writePos = standardHdrLength;
        }
        if (writePos >= dataBuffer.length) {
            return -1;
        }
        if (length > (dataBuffer.length - writePos)) {
            length = dataBuffer.length - writePos;
        }
        System.arraycopy(outBuffer, offset, dataBuffer, writePos, length);
        writePos += length;
        return length;
    }
}
