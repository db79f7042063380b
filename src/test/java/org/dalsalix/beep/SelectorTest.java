/*
 * Checks how the end of a TCPSelector reaches its sessions. The first test gives server and client
 * a Loopback each; closing the server's selector must shut its executor down and stop the
 * selector, and the client's initiator must then hear its session close. The second test builds a
 * bare selector with a SelectorShutdownHandler and shuts its executor down. It then makes a plain
 * socket connection to the listener and expects the selector to stop and the handler to count down
 * the latch.
 */
package org.dalsalix.beep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.dalsalix.beep.Loopback.Events;
import org.dalsalix.beep.core.ProfileRegistry;
import org.dalsalix.beep.transport.tcp.SelectorShutdownHandler;
import org.dalsalix.beep.transport.tcp.TCPNonBlockingSessionCreator;
import org.dalsalix.beep.transport.tcp.TCPSelector;
import org.junit.Test;

/**
 * Closing a selector ends the sessions on it, and a fatal selector
 * error reaches its SelectorShutdownHandler.
 */
public class SelectorTest {

    @Test
    public void closingTheSelectorEndsThePeersSession() throws Exception {
        Loopback server = new Loopback();
        // A second Loopback with its own selector and executor, so closing the server's leaves the
        // client running.
        Loopback client = new Loopback();
        try {
            client.initiate(server.listen());
            Events near = client.initiatorEvents();
            // Waiting for the greeting makes sure the session is up before the server side is
            // closed.
            assertEquals("greeting", near.next());
            server.close();
            assertTrue(server.executor.isShutdown());
            assertFalse(server.selector.isRunning());
            assertEquals("closed", near.await("closed"));
        } finally {
            client.close();
        }
    }

    @Test
    public void fatalErrorCallsTheShutdownHandler() throws Exception {
        final CountDownLatch shutdown = new CountDownLatch(1);
        ExecutorService executor = Executors.newCachedThreadPool();
        TCPSelector selector = new TCPSelector(executor, new SelectorShutdownHandler() {
            public void onShutdown() {
                shutdown.countDown();
            }
        });
        new Thread(selector).start();
        SelectionKey key = TCPNonBlockingSessionCreator.listen("127.0.0.1", 0, new ProfileRegistry(),
            executor, selector);
        int port = ((ServerSocketChannel) key.channel()).socket().getLocalPort();
        executor.shutdownNow();
        // A raw socket that sends no BEEP greeting; connecting alone gives the selector an accept
        // to act on.
        new Socket(InetAddress.getLoopbackAddress(), port).close();
        assertTrue(shutdown.await(10, TimeUnit.SECONDS));
        assertFalse(selector.isRunning());
    }
}
