package com.mirivo.fdscript.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the Bluetooth fiscal printer, a device that can't be had here. On its own thread,
 * until its input ends, it reads the app's request packets (0x01, LEN, SEQ, CMD, data, 0x05, four
 * checksum bytes, 0x03) and answers each with the request's data echoed and six status bytes. A
 * command below 0x20 is refused: bit 0x20 of status byte 0 is set.
 */
public class PrinterStandIn extends Thread {

    private final InputStream mIn;
    private final OutputStream mOut;

    public PrinterStandIn(InputStream in, OutputStream out) {
        mIn = in;
        mOut = out;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            int b;
            while ((b = mIn.read()) != -1) {
                if (b != 0x01) {
                    continue;
                }
                mIn.read(); // LEN
                int seq = mIn.read();
                int cmd = mIn.read();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                while ((b = mIn.read()) != 0x05) {
                    if (b == -1) {
                        return;
                    }
                    data.write(b);
                }
                for (int i = 0; i < 5; i++) {
                    mIn.read(); // checksum and 0x03
                }
                answer(seq, cmd, data.toByteArray());
            }
        } catch (IOException e) {
            // The input has ended.
        }
    }

    private void answer(int seq, int cmd, byte[] data) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(0x20 + 11 + data.length);
        packet.write(seq);
        packet.write(cmd);
        packet.write(data, 0, data.length);
        packet.write(0x04);
        packet.write(cmd < 0x20 ? 0x20 : 0x00);
        packet.write(new byte[5], 0, 5);
        packet.write(0x05);

        int sum = 0;
        for (byte b : packet.toByteArray()) {
            sum += b & 0xff;
        }
        mOut.write(0x01);
        packet.writeTo(mOut);
        for (int shift = 12; shift >= 0; shift -= 4) {
            mOut.write(0x30 + ((sum >> shift) & 0x0f));
        }
        mOut.write(0x03);
        mOut.flush();
    }
}
