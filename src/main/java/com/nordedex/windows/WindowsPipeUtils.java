/*
 * Holds the shared constants, pipe-path building and JNA binding to kernel32 that the pipe client
 * and server both use. The nested Kernel32 interface declares the named-pipe functions by their
 * Win32 export names. INSTANCE is loaded once, when the interface is first used, and Kernel32()
 * just returns it. Wide-string buffer sizes are computed here so that reader and writer agree on
 * the terminator.
 */
package com.nordedex.windows;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WindowsPipeUtils {
    /**
     * Used as a character limit for messages and, in CreateNamedPipeA, as the pipe's buffer size
     * in bytes.
     */
    public static final int BUFSIZE = 5000;
    /**
     * Win32 returns -1 as the invalid handle value; new handles are compared against this pointer.
     */
    public static final Pointer INVALID_HANDLE_VALUE = new Pointer(-1);

    public static String getFullPipePath(String pipeName) {
        // Local-machine pipe namespace: the name "demo" becomes \\.\pipe\demo.
        return "\\\\.\\pipe\\" + pipeName;
    }

    /**
     * Returns the nested Kernel32 interface of this class, not the JNA platform type of the same
     * name that the client also uses.
     */
    public static Kernel32 Kernel32() {
        return Kernel32.INSTANCE;
    }

    // Includes room for the terminating null character
    static int bytesForWideStringLength(int stringLength) {
        // With two-byte WCHARs, a length of 5 gives (5 + 1) * 2 = 12 bytes.
        return (stringLength + 1) * Native.WCHAR_SIZE;
    }

    public interface Kernel32 extends StdCallLibrary
    {
        Pointer CreateNamedPipeA(
                String lpName,
                int dwOpenMode,
                int dwPipeMode,
                int nMaxInstances,
                int nOutBufferSize,
                int nInBufferSize,
                int nDefaultTimeOut,
                SECURITY_ATTRIBUTES lpSecurityAttributes);

        boolean ConnectNamedPipe(Pointer hNamedPipe,
                                 LPOVERLAPPED lpOverLapped);

        boolean DisconnectNamedPipe(Pointer hNamedPipe);

        boolean FlushFileBuffers(Pointer hNamedPipe);

        boolean CloseHandle(Pointer hNamedPipe);

        boolean ReadFile(
                Pointer hNamedPipe,
                Pointer lpBuffer,
                int nNumberOfBytesToRead,
                IntByReference lpNumberOfBytesRead,
                LPOVERLAPPED lpOverLapped);

        boolean WriteFile(
                Pointer hNamedPipe,
                Pointer lpBuffer,
                int nNumberOfBytesToWrite,
                IntByReference lpNumberOfBytesWriten,
                LPOVERLAPPED lpOverLapped);

        public class SECURITY_ATTRIBUTES extends Structure
        {
            /**
             * The structure's size in bytes, which Win32 expects in nLength.
             */
            public int nLength = this.size();
            public Pointer lpSecurityDescriptor;
            public boolean bInheritHandle;

            @Override
            protected List getFieldOrder() {
                // JNA lays out the native fields in this order.
                return Arrays.asList("nLength", "lpSecurityDescriptor", "bInheritHandle");
            }
        }

        Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);
        /**
         * Wraps INSTANCE so that calls made through it are serialized on a single lock.
         */
        Kernel32 SYNC_INSTANCE = (Kernel32) Native.synchronizedLibrary(INSTANCE);

        public class LPOVERLAPPED extends Structure
        {
            // OVERLAPPED on MSDN and winbase.h
            // contains no fields so uses default structure calculation
            @Override
            protected List getFieldOrder() {
                // The callers here pass null for this argument.
                return Collections.emptyList();
            }
        }

        boolean WaitNamedPipeA(String pipeName, int timeout);

        /**
         * The client sets only mode; passing null for the other two leaves those settings
         * unchanged.
         */
        boolean SetNamedPipeHandleState(Pointer fileHandle, IntByReference mode,
                                        IntByReference maxCollectionCounter, IntByReference collectDataTimeout);

    }
}
