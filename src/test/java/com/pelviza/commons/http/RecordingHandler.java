/*
 * Each handle call appends one Recorded entry and takes the oldest queued reply. Tests therefore
 * queue replies in the order the client will send requests, then read requests or last(). Jetty
 * runs handle on its own threads, so every method that touches the reply queue is synchronized on
 * the handler.
 */
package com.pelviza.commons.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.IO;

/**
 * Test handler: records each request and answers the queued replies in turn, then 200 with no body.
 */
public class RecordingHandler extends AbstractHandler {

	/**
	 * One request as the server saw it.
	 */
	public static class Recorded {
		public String method, uri, contentType, authorization, body;
	}

	/**
	 * Public so tests can count and index the requests directly.
	 */
	public final List<Recorded> requests = new ArrayList<>();
	/**
	 * Each entry is {Integer status, String body}; handle casts the two back in that order.
	 */
	private final Queue<Object[]> replies = new LinkedList<>();

	public synchronized void reply(int status, String body) {
		replies.add(new Object[] { status, body });
	}

	public synchronized void reset() {
		requests.clear();
		replies.clear();
	}

	public synchronized Recorded last() {
		// Throws IndexOutOfBoundsException when nothing has been recorded since the last reset.
		return requests.get(requests.size() - 1);
	}

	@Override
	public synchronized void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Marks the request as handled so Jetty doesn't treat it as unanswered.
		baseRequest.setHandled(true);
		Recorded r = new Recorded();
		r.method = request.getMethod();
		// The raw query string is appended after "?", so tests compare against path plus query.
		r.uri = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
		r.contentType = request.getHeader("Content-Type");
		r.authorization = request.getHeader("Authorization");
		r.body = IO.toString(request.getInputStream(), StandardCharsets.UTF_8);
		requests.add(r);
		// One reply is used per request; once the queue runs dry every request gets 200 with an
		// empty body.
		Object[] reply = replies.isEmpty() ? new Object[] { 200, "" } : replies.remove();
		response.setStatus((Integer) reply[0]);
		response.getOutputStream().write(((String) reply[1]).getBytes(StandardCharsets.UTF_8));
	}
}
