/*
 * Checks sync bulk transfers through the loopback FIFO, the argument checks of syncBulkTransfer,
 * and setting and clearing the endpoint halt.
 */
package com.melsavia.uxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Sync bulk transfers and the endpoint halt. */
public class UxAndroidPipeTest extends LoopbackDeviceFixture {
    @Test
    public void syncBulkBytesSentOutComeBackIn() {
        UxAndroidPipe[] pipes = openLoopbackPipes();
        byte[] sent = {1, 2, 3, 4, 5};

        // The OUT transfer puts all 5 bytes in the FIFO. The IN read may take up to 16 bytes but
        // gets back only those 5.
        assertEquals(5, pipes[1].syncBulkTransfer(ByteBuffer.wrap(sent), 1000));
        ByteBuffer in = ByteBuffer.allocate(16);
        assertEquals(5, pipes[0].syncBulkTransfer(in, 1000));
        // The IN buffer's position is advanced by the bytes read, 5.
        assertEquals(5, in.position());
        assertArrayEquals(sent, Arrays.copyOf(in.array(), 5));
    }

    @Test
    public void syncBulkRefusesNullBufferAndNegativeTimeout() {
        UxAndroidPipe out = openLoopbackPipes()[1];

        assertThrows(IllegalArgumentException.class, () -> out.syncBulkTransfer(null, 1000));
        assertThrows(IllegalArgumentException.class, () -> out.syncBulkTransfer(ByteBuffer.allocate(4), -1));
    }

    @Test
    public void haltIsSetAndCleared() {
        UxAndroidPipe[] pipes = openLoopbackPipes();

        // Halt is kept per endpoint address, so setting it on OUT 0x01 leaves IN 0x81 clear.
        pipes[1].setStalledState(true);
        assertTrue(pipes[1].getStalledState());
        assertFalse(pipes[0].getStalledState());
        pipes[1].setStalledState(false);
        assertFalse(pipes[1].getStalledState());
    }
}
