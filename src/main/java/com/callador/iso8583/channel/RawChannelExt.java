/*
 * Frames jPOS raw-channel traffic with a four-byte ASCII decimal length prefix instead of
 * RawChannel's own length handling. getMessageLength, readHeader and getMessage read exact byte
 * counts from serverIn, and sendMessageLength writes the zero-padded length to serverOut. Each
 * step logs the bytes at debug level. printableBytes, bytes2str and printableHex only turn byte
 * arrays into strings for logging.
 */
package com.callador.iso8583.channel;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.channel.RawChannel;

/**
 * Customised channel, implements the communication channels between the client and the iso 8583 server.
 *
 */
public class RawChannelExt extends RawChannel {

    protected static Log LOG = LogFactory.getLog(RawChannelExt.class);

    public RawChannelExt() {
        super();
    }

    public RawChannelExt(final String host, final int port,
            ISOPackager p, final byte[] header) {
        super(host, port, p, header);
    }

    @Override
    protected int getMessageLength() throws IOException, ISOException {
        final byte[] b = new byte[4];
        // readFully blocks until all four bytes arrive, or throws EOFException if the stream ends
        // first.
        serverIn.readFully(b, 0, 4);
        LOG.debug("Recieved Message Length in Bytes " + printableBytes(b));
        for (final byte digit : b) {
            // Every byte must be an ASCII digit, so "0123" is accepted and read as 123, while a
            // space or a sign is rejected before parsing.
            if (digit < '0' || digit > '9') {
                throw new ISOException("Invalid message length "
                        + printableBytes(b));
            }
        }
        final int length = Integer.parseInt(new String(b));
        LOG.debug("Recieved Message Length in Decimal " + length);
        return length;
    }

    @Override
    protected void sendMessageLength(final int len) throws IOException {
        // A length of 57 goes out as the bytes "0057". int2bytes only pads, so a length of 10000
        // or more is written with five or more digits.
        final byte[] b = this.int2bytes(len, 4);
        LOG.debug("Sending Message Length in Decimal " + len);
        LOG.debug("Sending Message Length in bytes " + printableBytes(b));
        serverOut.write(b);
    }

    @Override
    protected void getMessage(final byte[] b, final int offset, final int len)
            throws IOException, ISOException {
        serverIn.readFully(b, offset, len);
        LOG.debug("Message in Bytes " + printableBytes(b));
        LOG.debug("-- Hex Dump --");
        LOG.debug(ISOUtil.hexdump(b));
    }

    @Override
    protected void unpack(final ISOMsg m, final byte[] b) throws ISOException {
        // After jPOS unpacks the message, the log reads child key -1, which is where ISOMsg keeps
        // its bitmap.
        super.unpack(m, b);
        LOG.debug("bitmap from m.getChildren: "
                + m.getChildren().get(-1));
        return;
    }

    @Override
    protected byte[] readHeader(final int hLen) throws IOException {
        // read header (hLen bytes)
        final byte header[] = new byte[hLen];
        serverIn.readFully(header, 0, hLen);
        LOG.debug("Header in Bytes " + this.printableBytes(header));
        return header;
    }

    public int getBytes(final byte[] b) throws IOException {
        // A single read may fill only part of b; it returns the number of bytes read, or -1 at end
        // of stream.
        final int i = serverIn.read(b);
        LOG.debug("Message in Bytes " + this.printableBytes(b)
                + " of length " + i);
        return i;
    }

    public String bytes2str(final byte b[]) {
        String str = "";
        for (final byte element : b) {
            // Each byte is appended as its signed decimal value with no separator, so {1, 23}
            // becomes "123".
            str += element;
        }
        return str;
    }

    public String printableBytes(final byte b[]) {
        String str = "";
        for (final byte element : b) {
            // Each signed byte value is prefixed with a dot, so {48, 49} gives ".48.49".
            str += "." + element;
        }
        return str;
    }

    public String printableHex(final byte b[]) {
        String str = "";
        String s = "";
        for (final byte element : b) {
            s += element;
        }
        int i = 0;
        while (i < s.length()) {
            try {
                str += Integer.toHexString(Integer.parseInt(s.charAt(i++)
                        + "" + s.charAt(i++))) + ".";
            } catch (final Throwable e) {
            }
        }
        return str;
    }

    /**
     * Converts an int into byte array.
     * @param i The integer which is to be converted to byte array.
     * @param len Length of the array into which the integer is to be converted.
     * @return The integer converted to byte array. The size of the array is same as len.
     */
    private byte[] int2bytes(final int i, final int len) {
        String input = String.valueOf(i);
        while (input.length() < len) { // Left-pad with zeros up to len digits
            input = '0' + input;
        }
        return input.getBytes();
    }
}
