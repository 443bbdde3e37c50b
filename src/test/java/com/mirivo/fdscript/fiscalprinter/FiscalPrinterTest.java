/*
 * Drives FiscalPrinter over an in-memory link. connect wraps a Printer callback in an OutputStream
 * that copies each byte into mSent. On every flush, that stream counts the send in mSends and
 * pipes the callback's answer to the stream FiscalPrinter reads. Most tests take PrinterStandIn's
 * reply and alter it, to check framing, checksums, NAK resends, skipped 0x16 bytes, the failed
 * status bit and timeouts. mSent and mSends are fields, so tests that count sends reset them
 * between printers.
 */
package com.mirivo.fdscript.fiscalprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirivo.fdscript.stubs.PrinterStandIn;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

/** The protocol rules that the script jobs rest on. */
public class FiscalPrinterTest {

    /** What the printer sends back for the n-th packet that the app sends. */
    private interface Printer {
        /**
         * n counts flushes from 1 across the test. request holds the bytes written since the last
         * flush.
         */
        byte[] answer(int n, byte[] request) throws Exception;
    }

    /**
     * Every byte written by any printer in the test, until a test resets it.
     */
    private final ByteArrayOutputStream mSent = new ByteArrayOutputStream();
    private int mSends;

    /** The stand-in's answer to a request. */
    private static byte[] standIn(byte[] request) throws InterruptedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // join waits until the reader has reached the end of the request, so out holds the whole
        // answer.
        new PrinterStandIn(new ByteArrayInputStream(request), out).join();
        return out.toByteArray();
    }

    /** A FiscalPrinter whose packets go to printer, which answers each as it is flushed. */
    private FiscalPrinter connect(final Printer printer) throws IOException {
        final PipedOutputStream answers = new PipedOutputStream();
        // Answers on flush rather than per byte, so each packet is answered whole once
        // FiscalPrinter flushes it.
        OutputStream out = new OutputStream() {
            private final ByteArrayOutputStream mRequest = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                mRequest.write(b);
                mSent.write(b);
            }

            @Override
            public void flush() throws IOException {
                try {
                    // The answer is written into the pipe on the same thread, before FiscalPrinter
                    // reads. Any failure in the callback surfaces as an IOException from flush.
                    answers.write(printer.answer(++mSends, mRequest.toByteArray()));
                    answers.flush();
                } catch (Exception e) {
                    throw new IOException(e);
                }
                // Cleared so that the next flush sees only the next packet.
                mRequest.reset();
            }
        };
        return new FiscalPrinter(new PipedInputStream(answers), out, "US-ASCII");
    }

    /**
     * Answers each packet just as PrinterStandIn does.
     */
    private static final Printer STAND_IN = (n, request) -> standIn(request);

    @Test
    public void requestIsFramedCountedAndNumbered() throws Exception {
        FiscalPrinter printer = connect(STAND_IN);
        // The first packet carries sequence 0x21, and its answer echoes the data "AB".
        assertEquals("AB", printer.executeCmd(0x30, "AB"));
        // LEN is 0x20 + 4 + data length, here 0x26. The sum runs from LEN through 0x05: 0x26 +
        // 0x21 + 0x30 + 0x41 + 0x42 + 0x05 = 0xFF. It is sent one nibble per byte plus 0x30: 0x30
        // 0x30 0x3F 0x3F.
        int sum = 0x20 + 4 + 2 + 0x21 + 0x30 + 'A' + 'B' + 0x05;
        assertArrayEquals(new byte[] { 0x01, 0x20 + 4 + 2, 0x21, 0x30, 'A', 'B', 0x05,
                (byte) (0x30 + (sum >> 12 & 0xf)), (byte) (0x30 + (sum >> 8 & 0xf)),
                (byte) (0x30 + (sum >> 4 & 0xf)), (byte) (0x30 + (sum & 0xf)), 0x03 }, mSent.toByteArray());

        int last = 0x21;
        for (int i = 0; i < 0x60; i++) {
            mSent.reset();
            printer.executeCmd(0x30, "");
            int seq = mSent.toByteArray()[2] & 0xff;
            // From 0x21, 0x5E more sends reach 0x7F, the next wraps to 0x20, and the last lands on
            // 0x21. So last being below 0x30 proves that a wrap took place.
            assertTrue(seq == last + 1 || seq == 0x20);
            assertTrue(seq <= 0x7f);
            last = seq;
        }
        assertTrue(last < 0x30);

        // The longest data, 218 bytes, goes out whole; the answer is the stand-in's to a bare packet.
        mSent.reset();
        // This printer ignores the sent data and answers a bare packet that carries only the
        // request's sequence, so the reply data is empty.
        printer = connect((n, request) -> standIn(new byte[] { 0x01, 0, request[2], 0x30, 0x05, 0, 0, 0, 0, 0x03 }));
        assertEquals("", printer.executeCmd(0x30, new String(new char[218]).replace('\0', 'A')));
        // 218 data bytes plus 10 framing bytes: 0x01, LEN, SEQ, CMD, 0x05, four checksum bytes and
        // 0x03.
        assertEquals(218 + 10, mSent.size());
    }

    private static void assertFails(FiscalPrinter printer, String message) throws Exception {
        try {
            printer.executeCmd(0x30, "A");
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void answerWithAWrongChecksumOrTerminatorIsAnError() throws Exception {
        assertFails(connect((n, request) -> {
            byte[] answer = standIn(request);
            // Raises the last checksum digit, so the sum no longer matches.
            answer[answer.length - 2]++;
            return answer;
        }), "Invalid CRC");
        assertFails(connect((n, request) -> {
            byte[] answer = standIn(request);
            // Overwrites the final 0x03 terminator.
            answer[answer.length - 1] = 0x00;
            return answer;
        }), "Invalid data received");
    }

    @Test
    public void packetIsSentAgainAfterEachNakThreeTimesInAll() throws Exception {
        // Sends 1 and 2 get 0x15 and send 3 gets a real answer, so the result still arrives after
        // two resends.
        assertEquals("A", connect((n, request) -> n < 3 ? new byte[] { 0x15 } : standIn(request)).executeCmd(0x30, "A"));
        assertEquals(3, mSends);

        mSends = 0;
        // Three 0x15 answers in a row end in this error, with no fourth send.
        assertFails(connect((n, request) -> new byte[] { 0x15 }), "Invalid packet checksum");
        assertEquals(3, mSends);
    }

    @Test
    public void bytes0x16BeforeTheAnswerAreSkipped() throws Exception {
        FiscalPrinter printer = connect((n, request) -> {
            byte[] answer = standIn(request);
            // copyOf pads with zeros to the full length; arraycopy then fills the slots after the
            // two 0x16 bytes with the answer.
            byte[] waiting = Arrays.copyOf(new byte[] { 0x16, 0x16 }, 2 + answer.length);
            System.arraycopy(answer, 0, waiting, 2, answer.length);
            return waiting;
        });
        assertEquals("A", printer.executeCmd(0x30, "A"));
    }

    @Test
    public void failedBitIsAnErrorExceptForStatusRefresh() throws Exception {
        // Each request is answered as the stand-in refuses command 0x10: bit 0x20 of status byte 0.
        FiscalPrinter printer = connect((n, request) -> {
            // Rewrites CMD only in the copy handed to the callback. The bytes in mSent keep what
            // FiscalPrinter sent.
            request[3] = 0x10;
            return standIn(request);
        });
        // refreshStatus accepts the failed bit without throwing and keeps it in getLastStatus.
        printer.refreshStatus();
        assertEquals(0x20, printer.getLastStatus()[0]);
        try {
            printer.executeCmd(0x30, "A");
            fail();
        } catch (FiscalPrinterException e) {
            // executeCmd throws instead, and the exception carries the same status bytes.
            assertEquals(0x20, e.getStatus()[0]);
        }
    }

    @Test
    public void silentPrinterTimesOut() throws Exception {
        // Nothing ever reaches the pipe, so the read gives up with this message.
        assertFails(connect((n, request) -> new byte[0]), "Timeout receiving data");
    }

    @Test
    public void fullFifoBufferDropsItsOldestByte() {
        // With capacity 2, pushing 3 drops 1, the oldest byte. An empty buffer pulls -1.
        FifoBuffer buffer = new FifoBuffer(2);
        buffer.push(1);
        buffer.push(2);
        buffer.push(3);
        assertEquals(2, buffer.pull());
        assertEquals(3, buffer.pull());
        assertEquals(-1, buffer.pull());
    }
}
