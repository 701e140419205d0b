/*
 * Drives HttpClient against a real SimpleHttpServer on a free local port, whose RecordingHandler
 * captures each request and replays queued responses. The server and client are built once for the
 * class. The handler is reset before every test, so request counts and queued replies never carry
 * from one test to the next. Each test queues replies, calls the client, then reads handler.last()
 * or the request list to check method, URI, body and headers. It also checks what the client made
 * of the reply.
 */
package com.pelviza.commons.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelviza.commons.http.HttpClient.HttpStatusException;
import com.pelviza.commons.http.HttpClient.SmTransport;
import com.pelviza.commons.http.HttpClient.SmUdpUsage;

public class HttpClientTest {

	private static final String DEVICE = "00000000-00000000-0008CAFF-FF123456";
	/**
	 * The server started in startServer holds this same instance, so reset() is what keeps the
	 * tests apart.
	 */
	private static final RecordingHandler handler = new RecordingHandler();
	private static SimpleHttpServer server;
	private static HttpClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		// freePort closes its probe socket before returning, so another process could still take
		// the port before the server binds it.
		server = new SimpleHttpServer(SimpleHttpServerTest.freePort(), handler);
		server.start();
		client = new HttpClient(false, "127.0.0.1", server.getPort(), "user", "secret", DEVICE);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Before
	public void reset() {
		handler.reset();
	}

	@Test
	public void requestSendsMethodPathBodyAndAuthorization() throws Exception {
		client.request("POST", "/ws/x", "<a/>");
		RecordingHandler.Recorded r = handler.last();
		// With no headers map the body is expected to go out as application/xml, with Basic
		// authorization built from "user:secret".
		assertEquals("POST /ws/x <a/> application/xml", r.method + " " + r.uri + " " + r.body + " " + r.contentType);
		assertEquals("Basic " + Base64.encodeBase64String("user:secret".getBytes()), r.authorization);

		// A content-type entry in the map replaces the default, even with its lower-case key.
		client.request("PUT", "/ws/y", "text", Collections.singletonMap("content-type", "text/plain"));
		assertEquals("text/plain", handler.last().contentType);

		HttpClient tokenClient = new HttpClient(false, "localhost", server.getPort(), "user", "secret", DEVICE, "tok").forHost("127.0.0.1");
		tokenClient.request("/ws/z");
		assertEquals("Bearer tok", handler.last().authorization);
	}

	@Test
	public void errorStatusThrowsWithBody() throws Exception {
		// A non-2xx status is expected to surface as HttpStatusException carrying both the code
		// and the reply body.
		handler.reply(404, "no such thing");
		try {
			client.request("/ws/missing");
			fail("404 returned");
		} catch (HttpStatusException e) {
			assertEquals(404, e.getCode());
			assertEquals("no such thing", e.getBody());
		}
	}

	@Test
	public void requestAndRetryWaitsForContent() throws Exception {
		// The first reply lacks the wanted text, so the client must ask again and return the
		// second; the limit of 3 tries is never reached, so exactly 2 requests are made.
		handler.reply(200, "<pending/>");
		handler.reply(200, "<done/>");
		assertEquals("<done/>", client.requestAndRetry("/ws/job", 3, 10, "<done/>").getResponse());
		assertEquals(2, handler.requests.size());
	}

	@Test
	public void requestAndRetry429RetriesOnlyThrottling() throws Exception {
		// The count argument allows that many retries after the first try: 2 here gives three
		// requests (429, 429, 200).
		handler.reply(429, "");
		handler.reply(429, "");
		handler.reply(200, "ok");
		assertEquals("ok", client.requestAndRetry429("GET", "/ws/x", "", Collections.emptyMap(), 2, 10).getResponse());

		handler.reply(429, "");
		handler.reply(429, "");
		// Two queued 429s with 1 retry: both are used up and the second 429 is thrown.
		expectStatus(429, 1);
		handler.reply(500, "");
		// A 500 is thrown at once despite 5 retries allowed, since only 429 is retried; 3 + 2 + 1
		// below counts the requests of the three calls.
		expectStatus(500, 5);
		assertEquals(3 + 2 + 1, handler.requests.size());
	}

	/**
	 * A wrong code fails on assertEquals; fail() throws AssertionError, which this catch does not
	 * take.
	 */
	private static void expectStatus(int code, int attempts) throws IOException {
		try {
			client.requestAndRetry429("GET", "/ws/x", "", Collections.emptyMap(), attempts, 10);
			fail("no exception for " + code);
		} catch (HttpStatusException e) {
			assertEquals(code, e.getCode());
		}
	}

	@Test
	public void provisioningSendsDeviceCoreRequests() throws Exception {
		// The extra XML is appended inside DeviceCore after the devConnectwareId element holding
		// the client's device ID.
		String core = "<DeviceCore><devConnectwareId>" + DEVICE + "</devConnectwareId><extra/></DeviceCore>";
		client.provisionDevice("<extra/>");
		assertEquals("POST /ws/DeviceCore " + core, handler.last().method + " " + handler.last().uri + " " + handler.last().body);
		client.updateDevice("<extra/>");
		assertEquals("PUT /ws/DeviceCore " + core, handler.last().method + " " + handler.last().uri + " " + handler.last().body);
		client.deleteDevice();
		// Delete sends no body; the device is chosen by a condition query parameter on
		// devConnectwareId.
		assertEquals("DELETE /ws/DeviceCore?condition=devConnectwareId='" + DEVICE + "'", handler.last().method + " " + handler.last().uri);
	}

	@Test
	public void smMessagesReturnJobId() throws Exception {
		// The space in "device id =" is part of the expected body, so every exact check below
		// depends on it.
		String targets = "<targets><device id =\"" + DEVICE + "\"/></targets>";
		// The second reply is a bare jobId element, so the job ID is expected to be found wherever
		// the element sits.
		handler.reply(200, "<sci_reply><send_message><jobId>7</jobId></send_message></sci_reply>");
		assertEquals(Long.valueOf(7), client.sendPingMessageWithSCI(SmTransport.UDP));
		assertEquals("<sci_request><send_message synchronous=\"false\">" + targets + "<sm_udp><ping/></sm_udp></send_message></sci_request>", handler.last().body);

		handler.reply(200, "<jobId>8</jobId>");
		// Passing false adds reply="none", and SMS wraps the command in sms instead of sm_udp.
		assertEquals(Long.valueOf(8), client.sendRebootMessageWithSCI(SmTransport.SMS, false));
		assertEquals("<sci_request><send_message reply=\"none\" synchronous=\"false\">" + targets + "<sms><reboot/></sms></send_message></sci_request>", handler.last().body);

		handler.reply(200, "<jobId>9</jobId>");
		// The two numbers become retries and retryTimeout attributes on the transport element.
		assertEquals(Long.valueOf(9), client.sendPingMessageWithSCI(SmTransport.UDP, 2, 30));
		assertTrue(handler.last().body.contains("<sm_udp retries=\"2\" retryTimeout=\"30\"><ping/></sm_udp>"));
		assertEquals("/ws/sci", handler.last().uri);

		// A reply with no jobId is expected to fail with NumberFormatException instead of
		// returning null.
		handler.reply(200, "<sci_reply/>");
		try {
			client.sendPingMessageWithSCI(SmTransport.UDP);
			fail("no job id accepted");
		} catch (NumberFormatException expected) {
		}
	}

	/**
	 * Builds a usage record with amounts 15, 4, 300 and 80 for the four metrics; only the first
	 * metric's units vary, so a test can trip the units check.
	 */
	private static String usageRecord(String firstUnits) {
		return "<result><SubscriptionUseFull><suAmount>15</suAmount><suAmount2>4</suAmount2><suAmount3>300</suAmount3><suAmount4>80</suAmount4>"
				+ "<svcUnits>" + firstUnits + "</svcUnits><svcUnits2>count</svcUnits2><svcUnits3>bytes</svcUnits3><svcUnits4>bytes</svcUnits4>"
				+ "<svcMetric>datagrams sent</svcMetric><svcMetric2>datagrams received</svcMetric2><svcMetric3>bytes sent</svcMetric3>"
				+ "<svcMetric4>bytes received</svcMetric4><svcMetricCount>4</svcMetricCount></SubscriptionUseFull></result>";
	}

	@Test
	public void smUdpUsageIsReadForTheDevicesDevId() throws Exception {
		// Replies are used in order: first the DeviceCore lookup giving devId 42, then the usage
		// record, so the second request must query by devId 42.
		handler.reply(200, "<result><DeviceCore><devId>42</devId></DeviceCore></result>");
		handler.reply(200, usageRecord("count"));
		SmUdpUsage usage = client.getSmUdpUsage();
		assertTrue(handler.last().uri.startsWith("/ws/SubscriptionUseFull?condition=" + HttpClient.encode("devId='42' and")));
		// subtract goes field by field: 15−1=14 sent, 4−1=3 received, 300−10=290 bytes sent,
		// 80−0=80 bytes received.
		SmUdpUsage diff = usage.subtract(new SmUdpUsage(BigDecimal.ONE, BigDecimal.ONE, BigDecimal.TEN, BigDecimal.ZERO));
		assertEquals("SmUdpUsage [sent=14, received=3, bytesSent=290, bytesReceived=80]", diff.toString());

		handler.reply(200, "<devId>42</devId>");
		handler.reply(200, usageRecord("bytes"));
		try {
			client.getSmUdpUsage();
			fail("wrong units accepted");
		} catch (IOException e) {
			// The message lists the first metric's units, then the second's, so "bytes and count"
			// shows svcUnits was read as the first and svcUnits2 as the second.
			assertEquals("Units for the first and second metrics should be count, but are bytes and count", e.getMessage());
		}
	}
}
