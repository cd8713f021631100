/*
 * Binds a shared memory region to state held by the native "util" library and copies bitmaps or
 * byte arrays between that region and Java. The region arrives either as a SharedMemory object
 * (API 29 and up) or as a ParcelFileDescriptor. The native side keeps the bound objects, and the
 * Java side fetches them back through the get methods only to unmap and close them. Every public
 * method is synchronized on the class, so binding, unbinding and copying never overlap.
 */
package com.cydario.lecturepresentations;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.system.OsConstants;

import java.nio.ByteBuffer;


public class AShMem
{
    private static final String TAG = LecturePresentations.globalTAG;
    private static final boolean log = false;


    /**
     * Loads the native library before any native method below can run.
     */
    static
    {
        System.loadLibrary("util");
    }


    private static native boolean                isashmemlegacy();
    private static native SharedMemory           getashmemsharedmemory();
    private static native ParcelFileDescriptor   getashmemfiledescriptor();
    private static native ByteBuffer             getashmembytebuffer();
    private static native boolean                clearashmem();
    private static native boolean                initashmem(SharedMemory sharedMemory, int sharedMemBytesSize, ByteBuffer byteBuffer);
    private static native boolean                bindashmem(ParcelFileDescriptor pfd, int fd);
    private static native boolean                unbindashmem();
    private static native boolean   bitmap2ashmem(Bitmap bitmap, int sharedMemBytesSize);
    private static native boolean   ashmem2bitmap(Bitmap bitmap, int sharedMemBytesSize);
    private static native boolean   bitmaparray2ashmem(byte[] array, int sharedMemBytesSize);
    private static native boolean   ashmem2bitmaparray(byte[] array, int sharedMemBytesSize);



    /**
     * Unmaps the buffer before closing the region, because closing a SharedMemory does not release
     * mappings already made. Native references are left in place, so callers follow this with
     * clearashmem. Failures are swallowed.
     */
    private static void closeSharedMemory()
    {
        if (29 <= Build.VERSION.SDK_INT)
        {
            try
            {
                SharedMemory sharedMemory = getashmemsharedmemory();
                if (sharedMemory != null)
                {
                    ByteBuffer byteBuffer = getashmembytebuffer();
                    if (byteBuffer!=null)
                        SharedMemory.unmap(byteBuffer);

                    sharedMemory.close();
                }
            }
            catch (Exception error)
            {

            }
            catch (Error error)
            {

            }
        }
    }


    private static void closeFileDescriptor()
    {
        try
        {
            ParcelFileDescriptor pfd = getashmemfiledescriptor();
            if (pfd != null)
                pfd.close();
        }
        catch (Exception error)
        {

        }
        catch (Error error)
        {

        }
    }


    /**
     * Maps the whole region read/write and passes the region, its size and a direct buffer to the
     * native side. On success the native side holds the region. On any failure the SharedMemory
     * passed in is unmapped and closed here and native state is cleared, so the caller must not
     * reuse it. Below API 29 this returns false and touches nothing.
     */
    public static synchronized boolean bind(SharedMemory sharedMemory)
    {
        if (29 <= Build.VERSION.SDK_INT)
        {
            closeSharedMemory();
            clearashmem();

            try
            {
                int sharedMemBytesSize = sharedMemory.getSize();
                ByteBuffer byteBuffer = sharedMemory.map(OsConstants.PROT_READ | OsConstants.PROT_WRITE, 0, sharedMemBytesSize);
                if (byteBuffer != null && byteBuffer.isDirect())
                {
                    if (initashmem(sharedMemory, sharedMemBytesSize, byteBuffer))
                        return true;
                }

                if (byteBuffer != null)
                    SharedMemory.unmap(byteBuffer);
                sharedMemory.close();
            }
            catch (Exception error)
            {

            }
            catch (Error error)
            {

            }

            clearashmem();
        }

        return false;
    }

    /**
     * Passes the descriptor and its raw fd number to the native side. If that fails, or pfd is
     * null so getFd throws, the descriptor is closed where possible and the native binding is
     * reset before returning false.
     */
    public static synchronized boolean bind(ParcelFileDescriptor pfd)
    {
        closeFileDescriptor();

        try
        {
            if (bindashmem(pfd, pfd.getFd()))
                return true;

            pfd.close();
        }
        catch (Exception error)
        {

        }
        catch (Error error)
        {

        }

        unbindashmem();

        return false;
    }


    // releases whichever binding is active: SharedMemory mapping or legacy file descriptor
    public static synchronized boolean unbind()
    {
        // Below API 29 only the descriptor path exists; from 29 on, isashmemlegacy picks the path.
        if (29 <= Build.VERSION.SDK_INT && !isashmemlegacy())
        {
            closeSharedMemory();
            return clearashmem();
        }
        else
        {
            closeFileDescriptor();
            return unbindashmem();
        }
    }


    /**
     * The copy methods pass straight through to native code with sharedMemBytesSize unchanged.
     * Synchronization keeps a copy from running during bind or unbind.
     */
    public static synchronized boolean copyBitmap2AShMem(Bitmap bitmap, int sharedMemBytesSize)
    {
        return bitmap2ashmem(bitmap, sharedMemBytesSize);
    }


    public static synchronized boolean copyAShMem2Bitmap(Bitmap bitmap, int sharedMemBytesSize)
    {
        return ashmem2bitmap(bitmap, sharedMemBytesSize);
    }


    public static synchronized boolean copyBitmap2AShMem(byte[] array, int sharedMemBytesSize)
    {
        return bitmaparray2ashmem(array, sharedMemBytesSize);
    }


    public static synchronized boolean copyAShMem2Bitmap(byte[] array, int sharedMemBytesSize)
    {
        return ashmem2bitmaparray(array, sharedMemBytesSize);
    }
}
