/*
 * A plain stand-in for Device Cloud's web services, which cannot be had here (a server that
 * commands devices). It is not the service: it keeps devices and their SM/UDP usage in memory and
 * answers only the requests that HttpClient sends. No device ever answers, so nothing is received.
 */
package com.pelviza.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.IO;

import com.pelviza.commons.http.HttpClient;

/**
 * Jetty handler standing in for /ws/DeviceCore, /ws/sci and /ws/SubscriptionUseFull.
 *
 */
public class DeviceCloudStub extends AbstractHandler {

	/**
	 * Provisioned devices by devConnectwareId: devId, datagrams sent, bytes sent.
	 */
	private final Map<String, long[]> devices = new HashMap<>();
	private long nextDevId = 1;
	private long nextJobId = 1;

	@Override
	public synchronized void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		baseRequest.setHandled(true);
		String method = request.getMethod();
		String body = IO.toString(request.getInputStream(), StandardCharsets.UTF_8);
		String condition = request.getParameter("condition");
		String reply = "";
		int status = HttpServletResponse.SC_OK;

		if (target.equals("/ws/DeviceCore")) {
			String bodyId = HttpClient.getBetween("<devConnectwareId>", "</devConnectwareId>", body);
			if (method.equals("POST")) {
				devices.put(bodyId, new long[] { nextDevId++, 0, 0 });
				status = HttpServletResponse.SC_CREATED;
			} else if (method.equals("PUT")) {
				if (!devices.containsKey(bodyId)) {
					status = HttpServletResponse.SC_NOT_FOUND;
				}
			} else if (method.equals("DELETE")) {
				devices.remove(conditionValue(condition, "devConnectwareId"));
			} else {
				String deviceId = conditionValue(condition, "devConnectwareId");
				long[] device = devices.get(deviceId);
				reply = "<result>" + (device == null ? "" : "<DeviceCore><devId>" + device[0] + "</devId><devConnectwareId>" + deviceId + "</devConnectwareId></DeviceCore>") + "</result>";
			}
		} else if (target.equals("/ws/sci") && method.equals("POST")) {
			long[] device = devices.get(HttpClient.getBetween("<device id =\"", "\"", body));
			if (device == null) {
				status = HttpServletResponse.SC_BAD_REQUEST;
				reply = "Invalid target. Device not found.";
			} else {
				int start = body.indexOf("<sm_udp");
				if (start >= 0) {
					String command = body.substring(body.indexOf('>', start) + 1, body.indexOf("</sm_udp>"));
					device[1]++;
					device[2] += command.getBytes(StandardCharsets.UTF_8).length;
				}
				reply = "<sci_reply version=\"1.0\"><send_message><jobId>" + nextJobId++ + "</jobId></send_message></sci_reply>";
			}
		} else if (target.equals("/ws/SubscriptionUseFull")) {
			String devId = conditionValue(condition, "devId");
			StringBuilder result = new StringBuilder("<result>");
			for (long[] device : devices.values()) {
				if (String.valueOf(device[0]).equals(devId)) {
					result.append("<SubscriptionUseFull><suAmount>").append(device[1]).append("</suAmount><suAmount2>0</suAmount2><suAmount3>")
						.append(device[2]).append("</suAmount3><suAmount4>0</suAmount4>")
						.append("<svcUnits>count</svcUnits><svcUnits2>count</svcUnits2><svcUnits3>bytes</svcUnits3><svcUnits4>bytes</svcUnits4>")
						.append("<svcMetric>datagrams sent</svcMetric><svcMetric2>datagrams received</svcMetric2>")
						.append("<svcMetric3>bytes sent</svcMetric3><svcMetric4>bytes received</svcMetric4>")
						.append("<svcMetricCount>4</svcMetricCount></SubscriptionUseFull>");
				}
			}
			reply = result.append("</result>").toString();
		} else {
			status = HttpServletResponse.SC_NOT_FOUND;
		}

		response.setStatus(status);
		response.setContentType("application/xml");
		response.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads field='value' out of a condition such as devConnectwareId='ID'.
	 * 
	 * @param condition the decoded condition parameter, or null.
	 * @param field the field whose value is wanted.
	 * @return the value, or null when the condition is absent or does not name the field.
	 */
	private static String conditionValue(String condition, String field) {
		return condition == null ? null : HttpClient.getBetween(field + "='", "'", condition);
	}
}
