/*
 * Tests a Windows named-pipe server and client pair. One test checks the pipe path, the
 * buffer-size rule and the access-mode constants, and runs on any OS. The others run only on
 * Windows and cover four cases: messages arriving in order, a client failing to connect to a
 * missing pipe, refused writes, and a client connecting before the server waits. Each test uses
 * its own fresh pipe name so that pipes from different tests never clash.
 */
package com.nordedex.windows;

import com.sun.jna.Native;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WindowsPipeTest {
    @Test
    void pipeRules() {
        // In Java source the expected value is the path prefix \\.\pipe\ followed by the given
        // name.
        assertEquals("\\\\.\\pipe\\example", WindowsPipeUtils.getFullPipePath("example"));
        // A length of 5 needs room for 6 wide characters, which is 12 bytes when a wide character
        // is 2 bytes.
        assertEquals(6 * Native.WCHAR_SIZE, WindowsPipeUtils.bytesForWideStringLength(5));
        assertEquals(1, WindowsPipeServer.PipeAccess.PIPE_ACCESS_INBOUND.getConstant());
        assertEquals(2, WindowsPipeServer.PipeAccess.PIPE_ACCESS_OUTBOUND.getConstant());
        // Duplex is the bitwise union of inbound and outbound: 1 | 2 = 3.
        assertEquals(3, WindowsPipeServer.PipeAccess.PIPE_ACCESS_DUPLEX.getConstant());
    }

    @Test
    @EnabledOnOs(OS.WINDOWS)
    void serverWritesMessagesThatClientReadsInOrder() throws Exception {
        String pipeName = freshPipeName();
        WindowsPipeServer server = new WindowsPipeServer(pipeName);
        // awaitConnection blocks until a client connects, so the server side must run on another
        // thread while this thread opens the client.
        FutureTask<Void> serving = serve(() -> {
            server.awaitConnection();
            server.writeMessage("first");
            server.writeMessage("second");
            return null;
        });
        WindowsPipeClient client = new WindowsPipeClient(pipeName);

        assertEquals("first", client.readMessage());
        assertEquals("second", client.readMessage());
        // get waits for the server thread and rethrows any failure from it, wrapped in an
        // ExecutionException.
        serving.get();
    }

    @Test
    @EnabledOnOs(OS.WINDOWS)
    void clientRefusesPipeThatDoesNotExist() {
        assertThrows(WindowsPipeClient.CouldNotConnectToPipeException.class,
                () -> new WindowsPipeClient(freshPipeName()));
    }

    @Test
    @EnabledOnOs(OS.WINDOWS)
    void serverRefusesWritesBeforeConnectionAndOverlongMessages() throws Exception {
        String pipeName = freshPipeName();
        WindowsPipeServer server = new WindowsPipeServer(pipeName);
        // Writing before awaitConnection has completed must fail.
        assertThrows(IllegalStateException.class, () -> server.writeMessage("hello"));

        FutureTask<Void> serving = serve(() -> {
            server.awaitConnection();
            return null;
        });
        new WindowsPipeClient(pipeName);
        serving.get();
        // The array starts as BUFSIZE + 1 '\0' characters, so replacing '\0' gives a string one
        // character too long.
        String overlong = new String(new char[WindowsPipeUtils.BUFSIZE + 1]).replace('\0', 'a');
        assertThrows(IllegalArgumentException.class, () -> server.writeMessage(overlong));
    }

    @Test
    @EnabledOnOs(OS.WINDOWS)
    void serverAcceptsClientThatConnectedFirstAndBothEndsRelease() throws Exception {
        String pipeName = freshPipeName();
        WindowsPipeServer server = new WindowsPipeServer(pipeName);
        WindowsPipeClient client = new WindowsPipeClient(pipeName);
        // The client is already connected, so this call is expected to return rather than block.
        server.awaitConnection();

        client.disconnect();
        assertThrows(WindowsPipeServer.MessageWritingException.class, () -> server.writeMessage("hello"));
        server.disconnect();
        // Creating a server with the same name succeeds only once the old server has released the
        // pipe.
        new WindowsPipeServer(pipeName).disconnect();
    }

    private static String freshPipeName() {
        return "WindowsPipeTest-" + UUID.randomUUID();
    }

    // Runs the server's side in its own thread, and gives it time to wait for the client before the client connects
    private static FutureTask<Void> serve(Callable<Void> serverSide) throws InterruptedException {
        FutureTask<Void> serving = new FutureTask<>(serverSide);
        new Thread(serving).start();
        Thread.sleep(500);
        return serving;
    }
}
