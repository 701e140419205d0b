/*
 * Checks that SimpleHttpServer serves its handler from start until stop and reports isRunning to
 * match. It also checks that start fails with IOException, leaving the server not running, when
 * the port is already bound.
 */
package com.pelviza.commons.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;

public class SimpleHttpServerTest {

	/**
	 * Binding port 0 lets the OS pick a free port. The socket is closed on return so the server
	 * can bind the port. The method is package-private so other tests here can reuse it.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void servesHandlerUntilStopped() throws Exception {
		RecordingHandler handler = new RecordingHandler();
		handler.reply(200, "served");
		SimpleHttpServer server = new SimpleHttpServer(freePort(), handler);
		server.start();
		// Null user, password and device ID are enough for a plain request to /any.
		HttpClient client = new HttpClient(false, "127.0.0.1", server.getPort(), null, null, null);
		assertEquals("served", client.request("/any").getResponse());
		assertTrue(server.isRunning());

		server.stop();
		assertFalse(server.isRunning());
		// After stop the connection is expected to be refused, which the client reports as
		// IOException.
		try {
			client.request("/any");
			fail("answered after stop");
		} catch (IOException expected) {
		}
	}

	@Test
	public void startThrowsWhenThePortIsTaken() throws Exception {
		// The socket stays open for the whole block, keeping the port taken while start is tried.
		try (ServerSocket taken = new ServerSocket(0)) {
			SimpleHttpServer server = new SimpleHttpServer(taken.getLocalPort(), new RecordingHandler());
			try {
				server.start();
				fail("started on a port in use");
			} catch (IOException expected) {
			}
			assertFalse(server.isRunning());
		}
	}
}
