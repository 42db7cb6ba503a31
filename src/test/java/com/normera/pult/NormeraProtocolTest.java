/*
 * Checks how NormeraCommandProtocol turns terminal replies into the weight text and flags it
 * writes on a PultActivity. The activity is only created, not set up. The first test sends a
 * request through NormeraProtocol into a byte buffer and feeds that frame back byte by byte, so
 * framing, escaping and the CRC check meet in one round trip. The other tests hand raw reply bytes
 * straight to receive.
 */
package com.normera.pult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NormeraProtocolTest {
    private PultActivity activity;
    private NormeraCommandProtocol command;

    @Before
    public void joinCommandToActivity() {
        activity = Robolectric.buildActivity(PultActivity.class).get();
        command = new NormeraCommandProtocol();
        command.setActivity(activity);
    }

    /**
     * Lets tests write bytes as ints up to 0xFF; the cast wraps values above 127 into negative
     * bytes, so 0xC3 becomes -61.
     */
    private void receive(int... reply) {
        byte[] data = new byte[reply.length];
        for (int i = 0; i < reply.length; i++) data[i] = (byte) reply[i];
        command.receive(data, data.length);
    }

    @Test
    public void framedReplyCrossesEscapeAndReachesReceive() {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        StreamConnection connection = new StreamConnection() {
            @Override
            public void write(byte[] data, int len) {
                sent.write(data, 0, len);
            }
        };
        NormeraProtocol protocol = new NormeraProtocol();
        connection.setProtocol(protocol);
        // The two protocols point at each other and the framing points at the connection, so write
        // goes down into sent and readByte hands complete frames up to command.
        command.setTransportProtocol(protocol);
        protocol.setCommandProtocol(command);
        protocol.setConnection(connection);

        // 12.853 in BCD with 3 decimals; its CRC-8 is 0xFF, sent escaped as 0xFF 0xFE
        protocol.write(new byte[] {1, -61, 0x53, 0x28, 0x01, 0x03});
        byte[] frame = sent.toByteArray();
        assertArrayEquals(new byte[] {-1, 1, -61, 0x53, 0x28, 0x01, 0x03, -1, -2, -1, -1}, frame);
        for (byte b : frame) protocol.readByte(b);
        assertEquals("12.853", activity.weightString);

        // a frame with a broken CRC is dropped
        frame[3] = 0x54;
        // Changing the first BCD byte from 0x53 to 0x54 leaves the framing intact, so only the CRC
        // check can reject this frame.
        for (byte b : frame) protocol.readByte(b);
        assertEquals("12.853", activity.weightString);
    }

    @Test
    public void weightReplyDecodesDigitsSignOverloadAndFlags() {
        // The three BCD bytes come low byte first, so 0x56 0x34 0x12 reads as 123456, and the
        // status byte's low value 3 puts the point three digits from the right.
        receive(1, 0xC3, 0x56, 0x34, 0x12, 0x03);
        assertEquals("123.456", activity.weightString);
        receive(1, 0xC3, 0x56, 0x34, 0x12, 0x00);
        assertEquals("123456", activity.weightString);
        // 0x81 gives one decimal place plus the minus bit 0x80, so 000005 is expected as -0.5 with
        // its leading zeros dropped.
        receive(1, 0xC2, 0x05, 0x00, 0x00, 0x81);
        assertEquals("-0.5", activity.weightString);
        receive(1, 0xC3, 0x56, 0x34, 0x12, 0x08);
        assertEquals("ПЕРЕГ.", activity.weightString);
        assertTrue(activity.overloadFlag);
        assertFalse(activity.nettoFlag || activity.controlFlag || activity.textAnswerFlag);
        receive(1, 0xC2, 0x56, 0x34, 0x12, 0x70);
        assertTrue(activity.nettoFlag && activity.controlFlag && activity.textAnswerFlag);
        assertFalse(activity.overloadFlag);
    }

    @Test
    public void displayReplyGivesTextAndItsFlagsAndShortReplyChangesNothing() {
        // text, then the status byte, then the CRC byte that readByte leaves on the frame
        receive(1, 0xC6, 'H', 'I', 0x83, 0x00);
        assertEquals("HI", activity.weightString);
        assertTrue(activity.nettoFlag && activity.controlFlag && activity.textAnswerFlag);
        receive(1, 0xC6, 'O', 'K', 0x00, 0x00);
        assertFalse(activity.nettoFlag || activity.controlFlag || activity.textAnswerFlag);

        // This reply is one byte shorter than a weight reply, so the overload bit 0x08 in its last
        // byte must not reach the activity.
        receive(1, 0xC3, 0x99, 0x99, 0x08);
        assertEquals("OK", activity.weightString);
        assertFalse(activity.overloadFlag);
    }
}
