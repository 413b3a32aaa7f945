/*
 * Connects to an existing named pipe as a read-only client and turns the pipe's messages back into
 * Java strings. The constructor opens the handle and switches it to message read mode, closing the
 * handle again if that switch fails. After that, readMessage can be called repeatedly, and
 * disconnect closes the handle. Win32 calls go through both the JNA platform Kernel32 binding and
 * the WindowsPipeUtils one.
 */
package com.nordedex.windows;

import com.sun.jna.Memory;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

public class WindowsPipeClient {
    private final WinNT.HANDLE pipe;

    public WindowsPipeClient(String pipeName) throws CouldNotConnectToPipeException, CouldNotSwitchModesException {
        String fullPipePath = WindowsPipeUtils.getFullPipePath(pipeName);
        WinNT.HANDLE pipe = openConnectionToPipe(fullPipePath);
        // CreateFile reports failure with the handle value -1, which is what INVALID_HANDLE_VALUE
        // holds.
        if(pipe.getPointer().equals(WindowsPipeUtils.INVALID_HANDLE_VALUE)) {
            throw new CouldNotConnectToPipeException("Could not get handle to pipe. " +
                    "This may be because another process alreadygot a connection to it, or it doesn't exist.");
        }
        // Message mode makes ReadFile return one whole message per call, or fail with
        // ERROR_MORE_DATA when the message is larger than the buffer.
        IntByReference mode = new IntByReference(PipeReadMode.PIPE_READMODE_MESSAGE.getConstant());
        if(!WindowsPipeUtils.Kernel32().SetNamedPipeHandleState(pipe.getPointer(), mode, null, null)) {
            // The handle is already open here, so it is closed before throwing; otherwise it would
            // leak.
            WindowsPipeUtils.Kernel32().CloseHandle(pipe.getPointer());
            throw new CouldNotSwitchModesException("Could not switch the pipe to message read mode.");
        }

        this.pipe = pipe;
    }

    /**
     * Blocking method that reads a message from the pipe, continuing to read while the pipe reports
     * that more data is available for the current message.
     *
     * @return The string read from the pipe
     * @throws ErrorReadingFromPipeException If there was an error reading from the pipe
     */
    public String readMessage() throws ErrorReadingFromPipeException {
        // Room for BUFSIZE wide characters plus a terminator; with two-byte WCHARs that is (5000 +
        // 1) * 2 = 10002 bytes.
        Memory buffer = new Memory(WindowsPipeUtils.bytesForWideStringLength(WindowsPipeUtils.BUFSIZE));

        int numBytesToRead = WindowsPipeUtils.bytesForWideStringLength(WindowsPipeUtils.BUFSIZE);
        IntByReference numBytesRead = new IntByReference(0);
        boolean success;
        StringBuilder result = new StringBuilder();
        do {
            success = WindowsPipeUtils.Kernel32().ReadFile(
                    pipe.getPointer(),
                    buffer,
                    numBytesToRead,
                    numBytesRead,
                    null);
            // ERROR_MORE_DATA is the only failure that is not an error: the buffer holds part of
            // the message and the loop reads the rest.
            if(!success && Kernel32.INSTANCE.GetLastError() != Kernel32.ERROR_MORE_DATA) {
                throw new ErrorReadingFromPipeException();
            }

            // Decodes the buffer as a wide string up to the first null, which the server writes at
            // the end of each message.
            result.append(buffer.getString(0, true));
        } while(!success);

        return result.toString();
    }

    public void disconnect() {
        WindowsPipeUtils.Kernel32().CloseHandle(pipe.getPointer());
    }

    private static Kernel32.HANDLE openConnectionToPipe(String fullPipePath) {
        // Read access alone is not enough for SetNamedPipeHandleState, so FILE_WRITE_ATTRIBUTES is
        // requested as well. OPEN_EXISTING means the pipe must already exist, and share mode 0
        // allows no other opener.
        return Kernel32.INSTANCE.CreateFile(
                fullPipePath,
                WinNT.GENERIC_READ | WinNT.FILE_WRITE_ATTRIBUTES,
                0,    /* No sharing */
                null, /* Default security attributes */
                WinNT.OPEN_EXISTING,
                0, /* default attributes */
                null
        );
    }

    /**
     * Win32 read-mode flags; only PIPE_READMODE_MESSAGE is passed by the constructor.
     */
    public enum PipeReadMode {
        PIPE_READMODE_BYTE(0),
        PIPE_READMODE_MESSAGE(2);

        private final int constant;

        PipeReadMode(int constant) {
            this.constant = constant;
        }

        public int getConstant() {
            return constant;
        }
    }

    public static class CouldNotConnectToPipeException extends Exception {
        public CouldNotConnectToPipeException(String message) {
            super(message);
        }
    }

    public static class CouldNotSwitchModesException extends Exception {
        public CouldNotSwitchModesException(String message) {
            super(message);
        }
    }

    public static class ErrorReadingFromPipeException extends Exception {
        public ErrorReadingFromPipeException() {
        }
    }
}
