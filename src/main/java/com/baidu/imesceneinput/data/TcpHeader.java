/*
 * Converts the frame header between its four int fields and 16 bytes: toBytes writes it,
 * buildHeader reads it back and verifyHeader checks a header that was read. A new header has every
 * field at 0, so senders set magic and type before toBytes, or the receiver's check fails.
 */
package com.baidu.imesceneinput.data;

import java.nio.ByteBuffer;

/**
 * The 16-byte header in front of every session frame: four big-endian ints, in the order length
 * (the byte count of the JSON body that follows), magic (1129599056), type (1 for a JSON body) and
 * reserved (the low 32 bits of the QR code's "st"). Plain Java, so the PC stand-in can use it too.
 */
public class TcpHeader {
    public static final int HEADER_SIZE = 16;
    public static final int MAGIC = 1129599056;
    public static final int TYPE_JSON = 1;

    /** The "st" of the QR code in use; set by SINetWorkService when it parses the code. */
    public static long kTimeStamp;

    public int length;
    public int magic;
    public int type;
    public int reserved;

    public byte[] toBytes() {
        // ByteBuffer is big-endian by default, so length 5 becomes the bytes 0, 0, 0, 5; array
        // returns the whole 16-byte backing array.
        return ByteBuffer.allocate(HEADER_SIZE)
                .putInt(length)
                .putInt(magic)
                .putInt(type)
                .putInt(reserved)
                .array();
    }

    /**
     * Reads a header from the first 16 bytes, or returns null when there are fewer.
     */
    public static TcpHeader buildHeader(byte[] bytes) {
        if (bytes == null || bytes.length < HEADER_SIZE) {
            return null;
        }
        // Bytes after the first 16 are ignored, and no field is range-checked here, so length may
        // be any int.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, HEADER_SIZE);
        TcpHeader header = new TcpHeader();
        header.length = buffer.getInt();
        header.magic = buffer.getInt();
        header.type = buffer.getInt();
        header.reserved = buffer.getInt();
        return header;
    }

    /**
     * True when magic and type are the expected ones. reserved is not checked: discovered PCs use a
     * fixed "st".
     */
    public boolean verifyHeader() {
        return magic == MAGIC && type == TYPE_JSON;
    }
}
