/*
 * Checks the static AShMem bridge between a bound shared region and Java pixel data: bitmaps and
 * byte arrays copied in either direction, the length checks that refuse a copy, and binding
 * through a SharedMemory or through a file descriptor. Because the binding is static, each test
 * unbinds afterwards so that the next one starts unbound. The refusal test relies on this in its
 * first check.
 */
package com.cydario.lecturepresentations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.system.OsConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class AShMemTest
{
    @After
    public void unbind()
    {
        AShMem.unbind();
    }


    @Test
    public void bitmapsAndArraysRoundTripThroughASharedMemory() throws Exception
    {
        // 32 bytes hold exactly the 4 by 2 ARGB_8888 bitmap below: 8 pixels of 4 bytes each.
        SharedMemory sharedMemory = SharedMemory.create("frames", 32);
        assertTrue(AShMem.bind(sharedMemory));

        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 0, 0xff102030);
        bitmap.setPixel(3, 1, 0x80ff00ff);
        assertTrue(AShMem.copyBitmap2AShMem(bitmap, 32));
        Bitmap copy = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        assertTrue(AShMem.copyAShMem2Bitmap(copy, 32));
        assertTrue(bitmap.sameAs(copy));
        // a shorter copy fills only the first row
        copy.eraseColor(0xff00ff00);
        // 16 bytes are the first 4 pixels, so pixel (1,0) takes the copied colour while pixel
        // (3,1) keeps the green fill.
        assertTrue(AShMem.copyAShMem2Bitmap(copy, 16));
        assertEquals(0xff102030, copy.getPixel(1, 0));
        assertEquals(0xff00ff00, copy.getPixel(3, 1));

        // the other side of the shared memory sees the same bytes
        byte[] bytes = new byte[32];
        // A second mapping of the same region plays the other process, and writes through either
        // side show in the other.
        ByteBuffer other = sharedMemory.map(OsConstants.PROT_READ | OsConstants.PROT_WRITE, 0, 32);
        other.put(3, (byte) 42);
        assertTrue(AShMem.copyAShMem2Bitmap(bytes, 32));
        assertEquals(42, bytes[3]);
        bytes[31] = 7;
        assertTrue(AShMem.copyBitmap2AShMem(bytes, 32));
        assertEquals(7, other.get(31));
    }


    @Test
    public void copiesBeyondTheMemoryOrTheOtherSideOrUnboundAreRefused() throws Exception
    {
        // Nothing is bound yet, so even a copy that fits is refused.
        assertFalse(AShMem.copyAShMem2Bitmap(new byte[8], 8));
        assertTrue(AShMem.bind(SharedMemory.create("frames", 16)));
        // Against 16 bound bytes, each of the following is refused: 32 bytes exceed the memory, a
        // byte[8] is shorter than the 16 asked for, a 1 by 1 bitmap holds only 4 bytes, and a 4 by
        // 2 bitmap's 32 bytes exceed the memory. Only the exact 16-byte array passes.
        assertFalse(AShMem.copyBitmap2AShMem(new byte[32], 32));
        assertFalse(AShMem.copyAShMem2Bitmap(new byte[8], 16));
        assertFalse(AShMem.copyAShMem2Bitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 16));
        assertFalse(AShMem.copyBitmap2AShMem(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), 32));
        assertTrue(AShMem.copyAShMem2Bitmap(new byte[16], 16));
        assertTrue(AShMem.unbind());
        assertFalse(AShMem.copyAShMem2Bitmap(new byte[16], 16));
    }


    @Test
    public void aFileDescriptorBindsItsMemoryUntilUnbound() throws Exception
    {
        // An 8-byte temporary file with known contents is bound through its descriptor.
        File file = File.createTempFile("frames", null);
        try (RandomAccessFile memory = new RandomAccessFile(file, "rw"))
        {
            memory.setLength(8);
            memory.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        assertTrue(AShMem.bind(pfd));

        byte[] bytes = new byte[8];
        assertTrue(AShMem.copyAShMem2Bitmap(bytes, 8));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, bytes);
        // Nine bytes exceed the 8-byte file, so the copy is refused rather than reading past the
        // end.
        assertFalse(AShMem.copyAShMem2Bitmap(new byte[9], 9));

        assertTrue(AShMem.unbind());
        assertFalse(AShMem.copyAShMem2Bitmap(bytes, 8));
        // The test expects unbind to close the descriptor it was given, so the caller must not
        // reuse that descriptor.
        assertFalse(pfd.getFileDescriptor().valid());
    }
}
