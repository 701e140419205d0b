/*
 * Checks NamedThreadFactory's naming and daemon flag. Threads are named prefix-N, counting from 1
 * within each factory. The daemon flag comes from the constructor, not from the thread that calls
 * newThread.
 */
package com.pelviza.commons.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class NamedThreadFactoryTest {

	private final Runnable noop = () -> { };

	@Test
	public void namesThreadsInOrder() {
		NamedThreadFactory factory = new NamedThreadFactory("name");
		assertEquals("name-1", factory.newThread(noop).getName());
		assertEquals("name-2", factory.newThread(noop).getName());
	}

	@Test
	public void daemonFlagIsAsGiven() throws InterruptedException {
		assertTrue(new NamedThreadFactory("d", true).newThread(noop).isDaemon());
		AtomicReference<Thread> made = new AtomicReference<>();
		// A new Thread normally inherits daemon status from its creator, so building one on a
		// daemon caller tests that the one-argument factory still gives a non-daemon thread.
		Thread daemonCaller = new Thread(() -> made.set(new NamedThreadFactory("n").newThread(noop)));
		daemonCaller.setDaemon(true);
		daemonCaller.start();
		// join waits for the caller to finish, so made is set before it is read.
		daemonCaller.join();
		assertFalse(made.get().isDaemon());
	}
}
