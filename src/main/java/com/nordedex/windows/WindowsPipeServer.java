/*
 * Creates a single-instance, outbound-only named pipe in message mode and writes each string to it
 * as one message of UTF-16 characters ending in a null. Callers construct the server, block in
 * awaitConnection until a client attaches, then call writeMessage any number of times;
 * writeMessage rejects calls made before a connection exists. The isConnected and isClosed flags
 * are shared by these methods. They make disconnect, which flushes, disconnects and closes the
 * handle, do nothing once the handle is closed, even when reached again from finalize.
 */
package com.nordedex.windows;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.ptr.IntByReference;

public class WindowsPipeServer {
    private final Pointer pipe;
    private boolean isConnected;
    /**
     * Set once the handle is closed, either by a failed awaitConnection or by disconnect; it keeps
     * the handle from being closed twice.
     */
    private boolean isClosed;

    public WindowsPipeServer(String pipeName) throws CouldNotCreatePipeException {
        String fullPipePath = WindowsPipeUtils.getFullPipePath(pipeName);
        Pointer pipe = createPipe(fullPipePath);

        if(pipe.equals(WindowsPipeUtils.INVALID_HANDLE_VALUE)) {
            throw new CouldNotCreatePipeException();
        }

        this.pipe = pipe;
        isConnected = false;
    }

    private static Pointer createPipe(String fullPipePath) {
        // The 1 allows only one instance, so creating a second server with the same name fails.
        // BUFSIZE is given as both buffer sizes and 0 as the default timeout. The A variant takes
        // the name as a narrow string.
        return WindowsPipeUtils.Kernel32().CreateNamedPipeA(
                fullPipePath,
                PipeAccess.PIPE_ACCESS_OUTBOUND.getConstant(),
                PipeMode.PIPE_TYPE_MESSAGE.getConstant(),
                1,
                WindowsPipeUtils.BUFSIZE,
                WindowsPipeUtils.BUFSIZE,
                0,
                null);
    }

    public void awaitConnection() throws CouldNotAcceptConnectionToPipeException {
        //ERROR_PIPE_CONNECTED: the client connected before this call
        isConnected = WindowsPipeUtils.Kernel32().ConnectNamedPipe(pipe, null) || Kernel32.INSTANCE.GetLastError() == Kernel32.ERROR_PIPE_CONNECTED;
        // ConnectNamedPipe is called without an OVERLAPPED, so the call above blocks until a
        // client arrives or it fails. On failure the handle is closed here and isClosed is set, so
        // later disconnect calls do nothing.
        if(!isConnected) {
            WindowsPipeUtils.Kernel32().CloseHandle(pipe);
            isClosed = true;
            throw new CouldNotAcceptConnectionToPipeException();
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void disconnect() {
        if(isClosed) {
            return;
        }
        // Flushing first waits for the client to read what is still buffered, so disconnecting
        // does not discard the last message.
        WindowsPipeUtils.Kernel32().FlushFileBuffers(pipe);
        WindowsPipeUtils.Kernel32().DisconnectNamedPipe(pipe);
        WindowsPipeUtils.Kernel32().CloseHandle(pipe);
        isConnected = false;
        isClosed = true;
    }

    public void writeMessage(String message) throws MessageWritingException {
        if(!isConnected) {
            throw new IllegalStateException("Do not call this unless isConnected() is true - call awaitConnection() first.");
        }

        // The limit counts UTF-16 chars, matching the BUFSIZE-wide buffer allocated below, which
        // also keeps room for the terminator.
        if(message.length() > WindowsPipeUtils.BUFSIZE) {
            throw new IllegalArgumentException("Message was longer than buffer size, " + WindowsPipeUtils.BUFSIZE);
        }

        Memory buffer = new Memory(WindowsPipeUtils.bytesForWideStringLength(WindowsPipeUtils.BUFSIZE));
        buffer.setWideString(0, message);
        IntByReference bytesWritten = new IntByReference(0);
        // Includes the terminator: "hi" gives (2 + 1) * 2 = 6 bytes, so the client finds the end
        // of the message in its buffer.
        int bytesInMessage = WindowsPipeUtils.bytesForWideStringLength(message.length());
        boolean success = WindowsPipeUtils.Kernel32().WriteFile(
                pipe,
                buffer,
                bytesInMessage,
                bytesWritten,
                null
        );
        // In message mode a short write means only part of the message went out, so it is treated
        // as a failure.
        if(!success || bytesWritten.getValue() != bytesInMessage) {
            throw new MessageWritingException(success ?
                    "Message writing was terminated partway" : "Failed to write message");
        }
        // Blocks until the client has read the message from the pipe.
        success = WindowsPipeUtils.Kernel32().FlushFileBuffers(pipe);
        if(!success) {
            throw new MessageWritingException("Failed to flush file buffers - message possibly not written.");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // disconnect returns at once if the handle is already closed, so an explicit disconnect
        // before collection is harmless.
        super.finalize();
        disconnect();
    }

    public static class MessageWritingException extends Exception {
        public MessageWritingException(String message) {
            super(message);
        }
    }

    public enum PipeAccess {
        PIPE_ACCESS_INBOUND,
        PIPE_ACCESS_OUTBOUND,
        PIPE_ACCESS_DUPLEX;

        /**
         * Ordinal plus one gives 1, 2 and 3, the Win32 values for inbound, outbound and duplex, so
         * the declaration order must not change.
         */
        public int getConstant() {
            return ordinal() + 1;
        }
    }

    public enum PipeMode {
        PIPE_TYPE_BYTE(0),
        /**
         * 4 is the Win32 message-type flag passed to CreateNamedPipeA.
         */
        PIPE_TYPE_MESSAGE(4);

        private final int constant;

        PipeMode(int constant) {
            this.constant = constant;
        }

        public int getConstant() {
            return constant;
        }
    }

    public static class CouldNotCreatePipeException extends Exception {
        public CouldNotCreatePipeException() {
            super("Could not create pipe. This may be because the pipe with that name was already in use, or other reasons");
        }
    }

    public static class CouldNotAcceptConnectionToPipeException extends Exception {
        public CouldNotAcceptConnectionToPipeException() {
            super("Could not accept a connection to the pipe. " +
                    "The client might have connected and closed its end before this call was completed.");
        }
    }
}
