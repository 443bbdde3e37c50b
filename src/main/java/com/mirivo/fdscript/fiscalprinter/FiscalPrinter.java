/*
 * Drives a fiscal printer over a byte stream using framed request/response packets. The
 * constructor starts a background thread that copies every input byte into a FIFO. read polls that
 * FIFO with a timeout and rethrows any error the thread recorded. executeCmd advances the sequence
 * byte, drops stale input, sends the frame with writePacket and waits for the reply's start byte.
 * It then parses the reply with readPacket, which also stores six status bytes for getLastStatus.
 * close stops the reader loop and closes both streams.
 */
package com.mirivo.fdscript.fiscalprinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FiscalPrinter {
    
    /**
     * Receive FIFO capacity: 218 data bytes plus 6; once it is full, FifoBuffer.push discards the
     * oldest byte.
     */
    private static final int MAX_PACKET_SIZE = 218 + 6;
    private static final int MAX_DATA_SIZE = 218;
    private static final int DEFAULT_TIMEOUT = 5000;

    private static final int MAX_RETRIES = 3;

    /**
     * Status bytes of the latest reply, overwritten in place by readPacket and exposed directly by
     * getLastStatus.
     */
    private final byte[] mStatus = new byte[6];

    private InputStream mIn;
    private OutputStream mOut;
    /**
     * Incremented before each command, so the first packet carries 0x21; after 0x7f it wraps to
     * 0x20.
     */
    private int mPacketSeq;
    private FifoBuffer mRecvQueue;
    private boolean mActive;
    private String mCharset;
    /**
     * Volatile so an error set by the reader thread is seen by read() on the calling thread.
     */
    private volatile IOException mError;

    public FiscalPrinter(InputStream in, OutputStream out, String charsetName) {
        mIn = in;
        mOut = out;
        mCharset = charsetName;
        mPacketSeq = 0x20;

        mRecvQueue = new FifoBuffer(MAX_PACKET_SIZE);
        mActive = true;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (mActive) {
                        int b = mIn.read();
                        if (b == -1) {
                            throw new IOException(
                                    "The end of the stream is reached");
                        }

                        mRecvQueue.push(b);
                    }
                } catch (IOException e) {
                    // After close clears mActive, the exception caused by closing the stream is
                    // dropped rather than recorded.
                    if (mActive) {
                        mError = e;
                    }
                }
            }
        });

        t.start();
    }

    private static final String toHexString(byte[] buf, int offs, int len) {
        char[] digits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

        char[] tmp = new char[len * 3];

        int pos = 0;
        for (int i = 0; i < len; i++) {
            // Each byte becomes two uppercase hex digits and a space, e.g. 0x1F gives "1F ".
            tmp[pos++] = digits[(buf[offs + i] >> 4) & 0xf];
            tmp[pos++] = digits[buf[offs + i] & 0xf];
            tmp[pos++] = ' ';
        }

        return new String(tmp, 0, pos);
    }

    private void write(byte[] buf, int offset, int length) throws IOException {
        mOut.write(buf, offset, length);
        System.out.println("Write(" + length + "): " + toHexString(buf, offset, length));
    }

    private void writePacket(int cmd, byte[] data) throws IOException {
        int retry = 0;
        while (retry < MAX_RETRIES) {

            // Ten extra bytes cover the framing: start, length, sequence and command, the 0x05
            // marker, four checksum digits and 0x03.
            final byte[] buf = new byte[MAX_DATA_SIZE + 10];

            int len = 0;
            if (data != null) {
                len = data.length;
            }

            if (len > MAX_DATA_SIZE) {
                throw new IllegalArgumentException(
                        "Lenght of the packet exceeds the limits");
            }

            int idx = 0;
            int crc = 0;

            buf[idx++] = 0x01;
            // Equals 0x20 plus the number of bytes from this one through the 0x05 marker, e.g.
            // 0x24 when there is no data.
            buf[idx++] = (byte) (0x20 + 4 + len);
            buf[idx++] = (byte) mPacketSeq;
            buf[idx++] = (byte) cmd;

            if (len > 0) {
                System.arraycopy(data, 0, buf, idx, data.length);
                idx += len;
            }

            buf[idx++] = 0x05;

            // The checksum sums unsigned bytes from the length byte through 0x05, skipping the
            // leading 0x01.
            for (int i = 1; i < idx; i++) {
                crc += buf[i] & 0xff;
            }

            // The low 16 bits go out as four nibbles, most significant first, each plus 0x30; e.g.
            // sum 0x01A3 gives 0x30 0x31 0x3A 0x33.
            buf[idx++] = (byte) ((crc >> 12 & 0x0f) + 0x30);
            buf[idx++] = (byte) ((crc >> 8 & 0x0f) + 0x30);
            buf[idx++] = (byte) ((crc >> 4 & 0x0f) + 0x30);
            buf[idx++] = (byte) ((crc >> 0 & 0x0f) + 0x30);
            buf[idx++] = 0x03;

            write(buf, 0, idx);
            mOut.flush();

            // SYN bytes are skipped; each read call gets a fresh five-second deadline, so repeated
            // SYNs keep the wait going.
            do {
                read(buf, 0, 1);
            } while ((buf[0] & 0xff) == SYN);

            // 0x01 marks the start of the response packet
            if (buf[0] == NAK) {
                // NAK resends the whole frame with the same sequence byte, up to MAX_RETRIES
                // times.
                retry++;
                continue;
            } else if (buf[0] == 0x01) {
                // The consumed 0x01 is the reply's start byte, so readPacket begins at the length
                // byte.
                return;
            } else {
                throw new IOException("Invalid data received: "
                        + Integer.toHexString(buf[0] & 0xff));
            }
        }

        // Reached only after MAX_RETRIES NAK replies.
        throw new IOException("Invalid packet checksum");
    }

    private int read(byte[] buf, int offset, int length) throws IOException {
        int rcv = 0;
        if (length > 0) {
            do {
                buf[offset + rcv] = (byte) read();
            } while (++rcv < length);
        }

        return rcv;
    }

    private int read() throws IOException {
        // The deadline applies to each byte, not to the whole packet.
        long ms = System.currentTimeMillis() + DEFAULT_TIMEOUT;

        while (mRecvQueue.isEmpty()) {
            if (mError != null) {
                throw mError;
            }
            if (System.currentTimeMillis() > ms) {
                throw new IOException("Timeout receiving data");
            }

            // Interrupts are swallowed, so polling continues until data arrives, an error is
            // recorded or the deadline passes.
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }

        return mRecvQueue.pull();
    }

    private byte[] readPacket() throws IOException {
        int b = read();
        int crc = b;
        // The length byte carries an offset of 0x2B, so 0x2B means no data and valid lengths run
        // 0..218.
        int len = b - (0x20 + 11);
        if (len < 0 || len > MAX_DATA_SIZE) {
            throw new IOException("Invalid data received");
        }
        // The next two bytes enter the checksum but are otherwise discarded.
        b = read();
        crc += b;
        b = read();
        crc += b;

        final byte[] buf = new byte[len];
        read(buf, 0, len);

        for (int i = 0; i < len; i++) {
            crc += buf[i] & 0xff;
        }

        b = read();
        // 0x04 separates the data from the six status bytes.
        if (b != 0x04) {
            throw new IOException("Invalid data received");
        }

        crc += b;

        read(mStatus, 0, mStatus.length);
        for (int i = 0; i < mStatus.length; i++) {
            crc += mStatus[i] & 0xff;
        }

        b = read();
        if (b != 0x05) {
            throw new IOException("Invalid data received");
        }

        crc += b;

        // Subtracts each received digit, less 0x30, at its nibble weight; crc reaches 0 only when
        // the sent value equals the computed sum.
        crc -= (read() - 0x30) << 12;
        crc -= (read() - 0x30) << 8;
        crc -= (read() - 0x30) << 4;
        crc -= (read() - 0x30);

        if (crc != 0) {
            throw new IOException("Invalid CRC");
        }

        if (read() != 0x03) {
            throw new IOException("Invalid data received");
        }

        System.out.println("Read: " + new String(buf, mCharset));
        return buf;
    }

    /**
     * mActive is cleared before the streams close so the reader thread treats the resulting
     * failure as a normal stop.
     */
    public final synchronized void close() {
        mActive = false;

        try {
            mIn.close();
        } catch (IOException e) {
        }

        try {
            mOut.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns the internal array, which the next command overwrites.
     */
    public final byte[] getLastStatus() {
        return mStatus;
    }

    public byte[] executeCmd(int cmd, byte[] data) throws IOException,
            FiscalPrinterException {
        if (mPacketSeq >= 0x7f) {
            mPacketSeq = 0x20;
        } else {
            mPacketSeq++;
        }

        // Discards leftover bytes so a late earlier reply is not parsed as this command's
        // response.
        mRecvQueue.empty();

        writePacket(cmd, data);
        byte[] res = readPacket();
        // Bit 0x20 of the first status byte marks a failed command; the check is skipped for 0x4a
        // so refreshStatus still succeeds when that bit is set.
        if (cmd != 0x4a && (mStatus[0] & 0x20) > 0) {
            throw new FiscalPrinterException("Command failed", mStatus);
        }
        return res;
    }

    public String executeCmd(int cmd, String data) throws IOException, FiscalPrinterException {
        // The command text and the reply are both converted with the configured charset.
        final byte[] buf = data.getBytes(mCharset);
        final byte[] res = executeCmd(cmd, buf);
        return new String(res, mCharset);
    }

    public void refreshStatus() throws IOException, FiscalPrinterException {
        // The new status is read afterwards through getLastStatus.
        executeCmd(0x4a, "");
    }

	private static final int NAK = 0x15;
	private static final int SYN = 0x16;
    
}
