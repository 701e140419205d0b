/*
 * Checks the XML assertion helpers by feeding them hand-built queues and documents, then expecting
 * either a pass or an AssertionError. The request check is expected to match a queued request
 * regardless of letter case, surrounding whitespace and an XML declaration. It should drain the
 * queue when it finds a match and leave the queue untouched when it doesn't. Malformed expected
 * XML must raise a RuntimeException instead of an assertion failure.
 */
package com.pelviza.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class DeviceAssertionHelperTest {

	/**
	 * Each test builds its own queue, so one test's leftover requests can't satisfy another;
	 * LinkedBlockingQueue is unbounded, so add never fails here.
	 */
	private static BlockingQueue<String> queue(String... requests) {
		BlockingQueue<String> q = new LinkedBlockingQueue<>();
		for (String r : requests) {
			q.add(r);
		}
		return q;
	}

	@Test
	public void findsNormalisedRequestAndClearsQueue() {
		BlockingQueue<String> received = queue("<other/>", "  <RCI_REQUEST><query_state/></RCI_REQUEST>\n");
		// The expected text differs from the queued one in case, leading spaces, trailing newline
		// and the declaration, so a pass shows all four are ignored; "<other/>" ahead of it shows
		// the match need not be at the head of the queue.
		DeviceAssertionHelper.checkContainsForDeviceRequest(received, "<?xml version=\"1.0\"?>\n<rci_request><query_state/></rci_request>");
		assertTrue(received.isEmpty());
	}

	@Test
	public void missingRequestFailsAndKeepsQueue() {
		BlockingQueue<String> received = queue("<other/>");
		try {
			DeviceAssertionHelper.checkContainsForDeviceRequest(received, "<rci_request/>");
			// IllegalStateException is not an AssertionError, so the catch below doesn't swallow
			// it and a wrongly passing check fails the test.
			throw new IllegalStateException("passed without the request");
		} catch (AssertionError expected) {
		}
		assertEquals(1, received.size());
	}

	@Test(expected = RuntimeException.class)
	public void invalidXmlThrows() {
		// "<a>" is never closed, so parsing the expected side fails.
		DeviceAssertionHelper.checkContainsForDeviceRequest(queue("<a/>"), "<a>");
	}

	@Test
	public void responseChecksPassAndFail() {
		DeviceAssertionHelper.checkEquals("<ok/>", "<ok/>");
		DeviceAssertionHelper.checkContains("<reply><ok/></reply>", "<ok/>");
		DeviceAssertionHelper.checkNull(null, "ignored");
		// Each case must end in AssertionError, and continue skips the throw below, so reaching
		// that throw means a check passed; the first case shows checkEquals treats "<ok/>" and
		// "<OK/>" as different.
		Runnable[] failing = {
				() -> DeviceAssertionHelper.checkEquals("<ok/>", "<OK/>"),
				() -> DeviceAssertionHelper.checkContains("<reply/>", "<ok/>"),
				() -> DeviceAssertionHelper.checkNull("<reply/>", null) };
		for (Runnable check : failing) {
			try {
				check.run();
			} catch (AssertionError expected) {
				continue;
			}
			throw new IllegalStateException("a failing check passed");
		}
	}
}
