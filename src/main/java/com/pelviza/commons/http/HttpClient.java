/*
 * Sends HTTP requests to a single configured host and builds the XML bodies for device
 * provisioning and SCI messaging. Every request overload and helper ends in the five-argument
 * request. That method builds the URL from https, host and port, sets the headers and
 * authorization, writes the body, and reads the response. It returns an HttpResult for a 2xx
 * status and throws HttpStatusException for any other status. The send*WithSCI methods wrap a
 * command in a transport element and an sci_request envelope, post it to /ws/sci and parse the
 * jobId from the reply, while the static helpers build firmware and RCI payloads with dom4j.
 * Configuration is fixed at construction, and forHost copies it into a new instance for another
 * host.
 */
package com.pelviza.commons.http;

import com.pelviza.commons.DeviceID;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class HttpClient {
	
	/**
	 * Shared empty body: request writes nothing when the body has no bytes, so passing this sends
	 * no output.
	 */
	private static final byte[] EMPTY_ARRAY = new byte[0];
	
	/**
	 * Shared header map for overloads with no custom properties; request only iterates it, so it
	 * stays empty.
	 */
	private static final Map<String, String> EMPTY_MAP = new HashMap<>();
	
	/**
	 * Selects the element that wraps an SM command: UDP becomes sm_udp and SMS becomes sms in
	 * sendSmMessageWithSCI.
	 */
	public enum SmTransport { UDP, SMS }
	
	/**
	 * Picks the URL scheme and the port treated as the default, 443 for https and 80 for http,
	 * when the URL is built.
	 */
	private final boolean 	https;
	private final String 	host;
	private final int		port;
	/**
	 * When no oauthToken is set and username is non-null, username and password form the Basic
	 * Authorization header.
	 */
	private final String 	username;
	private final String 	password;
	/**
	 * Spliced into DeviceCore conditions, provisioning XML and SCI targets, so methods that use it
	 * rely on it being set at construction.
	 */
	private final String	deviceId;
	
	/**
	 * A non-null token takes precedence over the basic credentials for every request.
	 */
	private String 			oauthToken = null;
	
	
	/**
	 * init method.
	 * 
	 * @param https
	 * @param host
	 * @param port
	 * @param username
	 * @param password
	 * @param deviceId
	 * @param oauthToken
	 */
	public HttpClient(final boolean https,
			final String host,
			final int port,
			final String username,
			final String password,
			final String deviceId,
			final String oauthToken) {
		this.https 		= https;
		this.host 		= host;
		this.port		= port;
		this.username 	= username;
		this.password 	= password;
		this.deviceId 	= deviceId;
		// oauthToken may be null, in which case Basic authentication is used if username is set,
		// or no Authorization header at all.
		this.oauthToken 	= oauthToken;
	}

	/**
	 * init method.
	 * 
	 * @param https
	 * @param host
	 * @param port
	 * @param username
	 * @param password
	 * @param deviceId
	 */
	public HttpClient(final boolean https,
			final String host,
			final int port,
			final String username,
			final String password,
			final String deviceId) {
		this.https 		= https;
		this.host 		= host;
		this.port		= port;
		this.username 	= username;
		this.password 	= password;
		// oauthToken keeps its null initializer here, so this instance authenticates with Basic
		// credentials when username is non-null.
		this.deviceId 	= deviceId;
	}

	/**
	 * Returns a copy of this HttpClient configured to use the specified
	 * host instead.
	 * <p>
	 * The rest of the parameters are kept constant.
	 * 
	 * @param newHost
	 * @return HttpClient
	 */
	public HttpClient forHost(final String newHost) {
		// The token is carried over as well, so the copy authenticates the same way as this
		// instance.
		return new HttpClient(this.https, newHost, this.port, this.username, this.password, this.deviceId, this.oauthToken);
	}
	
	/**
	 * Encodes a string into application/x-www-form-urlencoded format.
	 * 
	 * @param paramValue
	 * @return String
	 */
	public static String encode(final String paramValue) {
		try {
			// Spaces become '+', and characters such as '=' and the single quote are escaped; for
			// example "a='b'" becomes "a%3D%27b%27".
			return URLEncoder.encode(paramValue, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			throw new IllegalStateException("Excepted UTF-8 to be available");
		}
	}

	public HttpResult request(final String path) throws IOException, HttpStatusException {
		// Plain GET with no body and no custom headers; Content-Type still defaults to
		// application/xml inside request.
		return request("GET", path);
	}
	
	public HttpResult requestAndRetry(final String path, final int attempts, final long delay) throws IOException, HttpStatusException {
		return requestAndRetry(path, attempts, delay, null);
	}
	
	/**
	 * Makes attempts-1 guarded tries and then one unguarded try. For attempts=3, two tries swallow
	 * any exception or reply lacking content and sleep delay ms, and the third request's result or
	 * exception goes to the caller. With attempts of 1 or less, exactly one request is made.
	 */
	public HttpResult requestAndRetry(final String path, final int attempts, final long delay, final String content) throws IOException, HttpStatusException {
		for(int i = 0; i < attempts - 1; i++) {
			try {
				final HttpResult result = request(path);
				// With content null, any 2xx result is accepted; otherwise the decoded body must
				// contain content as a substring.
				if(content == null || result.getResponse().contains(content)) {
					return result;
				}
			}
			catch (final Exception e) {
			}
			
			// The sleep follows both a swallowed exception and a result that lacked content.
			try {
				Thread.sleep(delay);
			} catch (final InterruptedException e) {
				// Restores the interrupt flag; later sleeps then throw immediately, so the
				// remaining tries run without delay.
				Thread.currentThread().interrupt();
			}
		}

		// Final attempt outside the try, so its failure propagates and its result is returned even
		// if it lacks content.
		return request(path);
	}
	
	/**
	 * Retries only on HTTP 429, at most attempts times after the first try, sleeping delay ms
	 * before each retry; any other status or an IOException propagates at once. For example, with
	 * attempts=2 and three 429 replies, three requests and two sleeps are made, and the third 429
	 * is rethrown.
	 */
	public HttpResult requestAndRetry429(final String method, final String path, String body, Map<String, String> requestProperties, int attempts, long delay) throws IOException, HttpStatusException {
		boolean throttled = false;
		int count = 0;
		
		// The loop ends by returning a successful result or by throwing.
		while(true) {
			throttled = false;
			
			try {
				return request(method, path, body, requestProperties);
			} catch(final HttpStatusException e) {
				
				//retry if http 429
				if (e.getCode() == 429 && count < attempts) {
					throttled = true;
					count++;
					try {
						Thread.sleep(delay); 
					} catch (final InterruptedException e1) {
						// Keeps the interrupt flag set; the loop continues with the next retry.
						Thread.currentThread().interrupt();
					}
				}
				else throw e;
			}
			
			if (!throttled) {
				return null;
			}
		}
	}
	
	
	public HttpResult request(final String method, final String path) throws IOException, HttpStatusException {
		return request(method, path, EMPTY_ARRAY, EMPTY_MAP);
	}
	
	public HttpResult request(final String method, final String path, final String body) throws IOException, HttpStatusException {
		// getBytes() encodes with the platform default charset, so the bytes sent for non-ASCII
		// text depend on the JVM setting.
		return request(method, path, body.getBytes(), EMPTY_MAP);
	}
	
	public HttpResult request(final String method, final String path, final String body, final Map<String, String> requestProperties) throws IOException, HttpStatusException {
		return request(method, path, body.getBytes(), requestProperties);
	}
	
	public HttpResult request(final String method, final String path, final byte[] body) throws IOException, HttpStatusException {
		return request(method, path, body, EMPTY_MAP);
	}
	
	public HttpResult request(final String method, final String path, final byte[] body, final Map<String, String> requestProperties) throws IOException, HttpStatusException {

		String spec = (https ? "https://" : "http://") + host;
		if(https && port != 443 || !https && port != 80) {
			spec += ":" + port;
		}
		// path is appended verbatim, so it must start with "/" and carry any query string already
		// encoded.
		final URL url = new URL(spec + path);
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		// Both timeouts are 360000 ms, which is six minutes.
		conn.setConnectTimeout(360000);
		conn.setReadTimeout(360000);
		// Output is enabled even for GET; bytes are written only when body is non-empty.
		conn.setDoOutput(true);
		conn.setDoInput(true);
		
		conn.setRequestMethod(method);
		
		// Custom headers go first; application/xml is added only if no key equals Content-Type in
		// any letter case.
		boolean contentTypeFound = false;
		//apply the custom request properties
		for(Map.Entry<String, String> entry : requestProperties.entrySet()) {
			conn.setRequestProperty(entry.getKey(), entry.getValue());
			if(entry.getKey().equalsIgnoreCase("Content-Type")) contentTypeFound = true;
		}
		if(!contentTypeFound) conn.setRequestProperty("Content-Type", "application/xml");
		
		// Set after the custom properties, and setRequestProperty replaces earlier values, so this
		// overrides any Authorization entry the caller supplied.
		if(oauthToken != null) {
			conn.setRequestProperty("Authorization", "Bearer " + oauthToken);
		} else if(username != null) {
			final String userpassword = username + ":" + password;
			// The credentials are "username:password" in Base64; for example, "u:p" encodes to
			// "dTpw".
			final String encodedAuthorization = Base64.encodeBase64String(userpassword.getBytes()).trim();
			conn.setRequestProperty("Authorization", "Basic "+ encodedAuthorization);
		}
		
		// The body is written before getResponseCode, which sends the request; a null or empty
		// body writes nothing.
		if (body != null && body.length > 0) {
			conn.getOutputStream().write(body);
		}
		
		InputStream is = null;
		try {
			// A 2xx status is read from the input stream and any other status from the error
			// stream, which can be null.
			if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
				is = conn.getInputStream();
			} else {
				is = conn.getErrorStream();
			}
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			int read = 0;
			// Reads to end of stream in 1 KB chunks; a null stream leaves responseContent empty.
			while (is != null && (read = is.read(buffer)) >= 0) {
				baos.write(buffer, 0, read);
			}
			final byte[] responseContent = baos.toByteArray();
			if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
				return new HttpResult(responseContent, conn.getResponseCode(), conn.getHeaderFields());
			} else {
				// Non-2xx responses become exceptions carrying the code, the status message and
				// the body, which requestAndRetry429 inspects through getCode.
				throw new HttpStatusException(conn.getResponseCode(), conn.getResponseMessage(), new String(responseContent));
			}
		} finally {
			// The connection is released only after its response has been read, or has failed.
			if (is != null) {
				is.close();
			}
			// Runs whether the method returned or threw, after the stream is closed.
			conn.disconnect();
		}
	}
	
	/**
	 * Holds the raw bytes of a 2xx response together with its status code and header map.
	 */
	public static class HttpResult {

		private final byte[] response;
		private final int code;
		private final Map<String, List<String>> headerFields;

		public HttpResult(final byte[] response, final int code, final Map<String, List<String>> headerFields) {
			this.response = response;
			this.code = code;
			this.headerFields = headerFields;
		}

		/**
		 * Decodes the bytes with the platform default charset on each call.
		 */
		public String getResponse() { return new String(response); }
		public byte[] getRawResponse() { return response; }
		public int getCode() { return code; }
		public Map<String, List<String>> getHeaderFields() { return headerFields; }

		@Override
		public String toString() {
			// Prints the body as a list of byte values, such as "[60, 97]", not as text.
			return "HttpResult [code=" + code + ", response=" + Arrays.toString(response) + "]";
		}
	}

	/**
	 * Thrown by request for any status outside 200–299.
	 */
	public static class HttpStatusException extends Exception {

		private final int code;
		private final String message;
		private final String body;

		public HttpStatusException(final int code, final String message, final String body) {
			// getMessage and toString below are overridden, so neither returns this combined text;
			// getMessage gives only the status message.
			super("Http Connection Failed: " + code + ", " + message + ": " + body);
			this.code = code;
			this.message = message;
			this.body = body;
		}

		public int getCode() { return code; }
		@Override public String getMessage() { return message; }
		public String getBody() { return body; }

		@Override
		public String toString() {
			return "HttpStatusException [code=" + code + ", message=" + message
					+ ", body=" + body + "]";
		}
	}
	

	/**
	 * Finds the text between the first occurrence of before and the following after.
	 * 
	 * @param before
	 * @param after
	 * @param data
	 * @return the text in between, or null if not found
	 */
	public static String getBetween(final String before, final String after, final String data) {
		// Both delimiters are quoted, so regex characters in them match literally, and the lazy
		// group stops at the first following after. Since '.' skips line breaks, a value spanning
		// lines is not found. For example, "<jobId>" and "</jobId>" on "<r><jobId>42</jobId></r>"
		// give "42".
		final Pattern pattern = Pattern.compile(Pattern.quote(before) + "(.*?)" + Pattern.quote(after));
		final Matcher m = pattern.matcher(data);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}
	

	/****************************************************
	 * Device Provisioning
	 * 
	 ***************************************************/

	/**
	 * Deletes a device. Assumes the deviceId has been passed into the constructor.
	 * 
	 * @throws IOException
	 * @throws HttpStatusException
	 */
	public void deleteDevice() throws IOException, HttpStatusException {
		// Sends a DELETE whose condition selects DeviceCore records by devConnectwareId; an error
		// status surfaces as HttpStatusException.
		request("DELETE", "/ws/DeviceCore?condition=devConnectwareId='" + deviceId + "'", EMPTY_ARRAY, EMPTY_MAP);
	}
	
	/**
	 * Basic provisioning for a device. Assumes the deviceId has been passed into the constructor.
	 * 
	 * @throws IOException
	 * @throws HttpStatusException
	 */
	public void provisionDevice() throws IOException, HttpStatusException {
		// An empty extraFields gives a DeviceCore element holding only devConnectwareId.
		provisionDevice("");
	}

	/**
	 * Provisioning for a device with custom elements. Assumes the deviceId has been passed into the constructor.
	 * 
	 * @throws IOException
	 * @throws HttpStatusException
	 */
	public void provisionDevice(final String extraFields) throws IOException, HttpStatusException {
		// extraFields is inserted as raw XML after devConnectwareId, so it must be well-formed
		// elements such as "<a>1</a>".
		request("POST", "/ws/DeviceCore", "<DeviceCore><devConnectwareId>" + deviceId + "</devConnectwareId>" + extraFields + "</DeviceCore>");
	}
	
	/**
	 * Update a provisioned device with custom elements. Assumes the deviceId has been passed into the constructor.
	 * 
	 * @throws IOException
	 * @throws HttpStatusException
	 */
	public void updateDevice(final String extraFields) throws IOException, HttpStatusException {
		// Same body shape as provisionDevice, but sent with PUT.
		request("PUT", "/ws/DeviceCore", "<DeviceCore><devConnectwareId>" + deviceId + "</devConnectwareId>" + extraFields + "</DeviceCore>");
	}
	
	/****************************************************
	 * Service Management Commands
	 * 
	 ***************************************************/
	
	/**
	 * Sends a reboot message to a device via SCI.
	 * Assumes the deviceId has been passed into the constructor.
	 * 
	 * @throws IOException
	 * @throws HttpStatusException
	 * @returns Long the jobId
	 */
	public Long sendRebootMessageWithSCI(SmTransport transport) throws IOException, HttpStatusException {
		// Requests a reply by default.
		return sendRebootMessageWithSCI(transport, true);
	}	
	
	public Long sendRebootMessageWithSCI(SmTransport transport, boolean requestReply) throws IOException, HttpStatusException {
		String command = "<reboot/>";
		// The reply flag decides whether send_message carries reply="none".
		return sendSmMessageWithSCI(transport, command, requestReply);
	}
	
	/**
	 * The retry overloads request a reply and add retries and retryTimeout attributes to the
	 * transport element.
	 */
	public Long sendRebootMessageWithSCI(SmTransport transport, int retries, int retryTimeout) throws IOException, HttpStatusException {
		String command = "<reboot/>";
		return sendSmMessageWithSCI(transport, command, retries, retryTimeout);
	}
	
	/**
	 * Sends a ping message to a device via SCI.
	 * Assumes the deviceId has been passed into the constructor.
	 * 
	 * @throws IOException
	 * @throws HttpStatusException
	 * @returns Long the jobId
	 */
	public Long sendPingMessageWithSCI(SmTransport transport) throws IOException, HttpStatusException {
		String command = "<ping/>";
		// Goes through the two-argument helper, which requests a reply and adds no retry
		// attributes.
		return sendSmMessageWithSCI(transport, command);
	}	
	
	public Long sendPingMessageWithSCI(SmTransport transport, int retries, int retryTimeout) throws IOException, HttpStatusException {
		String command = "<ping/>";
		return sendSmMessageWithSCI(transport, command, retries, retryTimeout);
	}	
	
	/**
	 * Sends a request connect message to a device via SCI.
	 * Assumes the deviceId has been passed into the constructor.
	 * 
	 * @throws IOException
	 * @throws HttpStatusException
	 * @returns Long the jobId
	 */
	public Long sendRequestConnectMessageWithSCI(SmTransport transport) throws IOException, HttpStatusException {
		String command = "<request_connect/>";
		return sendSmMessageWithSCI(transport, command);
	}	
	
	public Long sendRequestConnectMessageWithSCI(SmTransport transport, int retries, int retryTimeout) throws IOException, HttpStatusException {
		String command = "<request_connect/>";
		return sendSmMessageWithSCI(transport, command, retries, retryTimeout);
	}	
	
	/**
	 * Sends a user message to a device via SCI.
	 * Assumes the deviceId has been passed into the constructor.
	 * 
	 * @throws IOException
	 * @throws HttpStatusException
	 * @returns Long the jobId
	 */
	public Long sendUserMessageWithSCI(SmTransport transport, String path, String data) throws IOException, HttpStatusException {
		return sendUserMessageWithSCI(transport, path, data, true);
	}	
	
	public Long sendUserMessageWithSCI(SmTransport transport, String path, String data, boolean requestReply) throws IOException, HttpStatusException {
		// path sits inside a double-quoted attribute and data is inserted as raw markup, so
		// neither is escaped here.
		String command = "<user_msg path=\"" + path + "\">" + data + "</user_msg>";
		return sendSmMessageWithSCI(transport, command, requestReply);
	}	
	
	public Long sendUserMessageWithSCI(SmTransport transport, String path, String data, int retries, int retryTimeout) throws IOException, HttpStatusException {
		String command = "<user_msg path=\"" + path + "\">" + data + "</user_msg>";
		return sendSmMessageWithSCI(transport, command, retries, retryTimeout);
	}	
	
	/**
	 * Delegates with replyRequested set to true.
	 */
	public Long sendNoPathUserMessageWithSCI(SmTransport transport, String data, int retries, int retryTimeout) throws IOException, HttpStatusException {
		return sendNoPathUserMessageWithSCI(transport, data, true, retries, retryTimeout);
	}	
	
	
	public Long sendNoPathUserMessageWithSCI(SmTransport transport, String data) throws IOException, HttpStatusException {
		return sendNoPathUserMessageWithSCI(transport, data, true);
	}	
	
	public Long sendNoPathUserMessageWithSCI(SmTransport transport, String data, boolean replyRequested, int retries, int retryTimeout) throws IOException, HttpStatusException {
		// Unlike sendUserMessageWithSCI, the user_msg element carries no path attribute.
		String command = "<user_msg>" + data + "</user_msg>";
		return sendSmMessageWithSCI(transport, command, retries, retryTimeout, replyRequested);
	}	
	
	
	
	public Long sendNoPathUserMessageWithSCI(SmTransport transport, String data, boolean replyRequested) throws IOException, HttpStatusException {
		String command = "<user_msg>" + data + "</user_msg>";
		return sendSmMessageWithSCI(transport, command, replyRequested);
	}
	/**
	 * Sends a CLI message to a device via SCI. The embedded CLI command is supplied with the "cliRequest" 
	 * argument. That command should assume a cmd context. For example, if the user intended to send
	 * a "show ver" CLI command, then the "cliRequest" should be "show ver". If the user intended to send
	 * a "set iphx" CLI command, then the "cliRequest" should be "set iphx".
	 * Assumes the deviceId has been passed into the constructor.
	 * 
	 * @throws IOException
	 * @throws HttpStatusException
	 * @returns Long the jobId
	 */
	public Long sendCLIMessageWithSCI(SmTransport transport, int maxResponseSize, String cliRequest, int retries, int retryTimeout) throws IOException, HttpStatusException {
		// For example, maxResponseSize 1024 and "show ver" give <command
		// maxResponseSize="1024">show ver</command>.
		String command = "<command maxResponseSize=\"" + maxResponseSize + "\">" + cliRequest + "</command>";
		return sendSmMessageWithSCI(transport, command, retries, retryTimeout);
	}	
	
	public Long sendCLIMessageWithSCI(SmTransport transport, int maxResponseSize, String cliRequest) throws IOException, HttpStatusException {
		String command = "<command maxResponseSize=\"" + maxResponseSize + "\">" + cliRequest + "</command>";
		return sendSmMessageWithSCI(transport, command);
	}

	
	/*
	 * Reads the SM/UDP subscription usage of this device and checks that the
	 * reported metrics have the expected units and names.
	 */
	public SmUdpUsage getSmUdpUsage() throws IOException, HttpStatusException {
		// Two lookups: this one reads the devId of the DeviceCore record for deviceId, and the
		// next queries SubscriptionUseFull for that devId, the SM/UDP service and subVersion 0.
		// Both conditions go through encode because they contain spaces, quotes and '='.
		HttpResult devIdResult = request("/ws/DeviceCore?condition="+encode("devConnectwareId='" + deviceId +"'"));
		String devId = getBetween("<devId>","</devId>", devIdResult.getResponse());
		HttpResult httpResult = request("/ws/SubscriptionUseFull?condition="+encode("devId='" + devId + "' and svcName='SM/UDP messaging' and subVersion=0"));
		// Each tag is found by its own scan, and the first match wins; "<suAmount>" does not match
		// "<suAmount2>" because the '>' is part of the delimiter.
		String usage1 = getBetween("<suAmount>", "</suAmount>", httpResult.getResponse());
		String usage2 = getBetween("<suAmount2>", "</suAmount2>", httpResult.getResponse());
		String usage3 = getBetween("<suAmount3>", "</suAmount3>", httpResult.getResponse());
		String usage4 = getBetween("<suAmount4>", "</suAmount4>", httpResult.getResponse());
		String units1 = getBetween("<svcUnits>", "</svcUnits>", httpResult.getResponse());
		String units2 = getBetween("<svcUnits2>", "</svcUnits2>", httpResult.getResponse());
		String units3 = getBetween("<svcUnits3>", "</svcUnits3>", httpResult.getResponse());
		String units4 = getBetween("<svcUnits4>", "</svcUnits4>", httpResult.getResponse());
		String metric1 = getBetween("<svcMetric>", "</svcMetric>", httpResult.getResponse());
		String metric2 = getBetween("<svcMetric2>", "</svcMetric2>", httpResult.getResponse());
		String metric3 = getBetween("<svcMetric3>", "</svcMetric3>", httpResult.getResponse());
		String metric4 = getBetween("<svcMetric4>", "</svcMetric4>", httpResult.getResponse());
		String metricCount = getBetween("<svcMetricCount>", "</svcMetricCount>", httpResult.getResponse());
		// The checks run in order: units, then metric names, then the count. The first failure
		// throws IOException with the values found, which are null when a tag is missing.
		if (!"count".equals(units1) || !"count".equals(units2)) {
			throw new IOException(String.format("Units for the first and second metrics should be count, but are %s and %s", units1, units2));
		}
		else if (!"bytes".equals(units3) || !"bytes".equals(units4)) {
			throw new IOException(String.format("Units for the third and four metrics should be bytes, but are %s and %s", units3, units4));
		}
		else if (!"datagrams sent".equals(metric1) || !"datagrams received".equals(metric2)) {
			throw new IOException(String.format("The first metric should be datagrams sent, and the second should be datagrams received, but they are %s and %s", metric1, metric2));
		}
		else if (!"bytes sent".equals(metric3) || !"bytes received".equals(metric4)) {
			throw new IOException(String.format("The third metric should be bytes sent, and the fourth should be bytes received, but they are %s and %s", metric3, metric4));
		}
		else if (!"4".equals(metricCount)) {
			throw new IOException(String.format("Metric count should be 4 for SM/UDP but is %s", metricCount));
		}
		// A missing amount tag leaves a null string, and new BigDecimal then throws
		// NullPointerException.
		return new SmUdpUsage(new BigDecimal(usage1), new BigDecimal(usage2), new BigDecimal(usage3), new BigDecimal(usage4));
	}
	
	/**
	 * Snapshot of the four SM/UDP counters; subtract gives the change between two snapshots.
	 */
	public static class SmUdpUsage {
		private final BigDecimal sent;
		private final BigDecimal received;
		private final BigDecimal bytesSent;
		private final BigDecimal bytesReceived;
		
		public SmUdpUsage(BigDecimal sent, BigDecimal received, BigDecimal bytesSent, BigDecimal bytesReceived) {
			this.sent = sent;
			this.received = received;
			this.bytesSent = bytesSent;
			this.bytesReceived = bytesReceived;
		}

		public BigDecimal getSent() {
			return sent;
		}
		public BigDecimal getReceived() {
			return received;
		}
		public BigDecimal getBytesSent() {
			return bytesSent;
		}
		public BigDecimal getBytesReceived() {
			return bytesReceived;
		}

		public SmUdpUsage subtract(SmUdpUsage rightHand) {
			// Field-by-field difference: sent 10 minus an earlier sent of 7 gives 3, so pass the
			// earlier snapshot as rightHand.
			return new SmUdpUsage(sent.subtract(rightHand.getSent()), received.subtract(rightHand.getReceived()), bytesSent.subtract(rightHand.getBytesSent()), bytesReceived.subtract(rightHand.getBytesReceived()));
		}
		
		@Override
		public String toString() {
			return "SmUdpUsage [sent=" + sent + ", received=" + received + ", bytesSent=" + bytesSent + ", bytesReceived=" + bytesReceived + "]";
		}
	}
	
	/* Send SM Message method that should work for most SM messaging methods - uses a specified synchronous value of false, and reply value of true */
	
	private Long sendSmMessageWithSCI(SmTransport transport, String command) throws IOException, HttpStatusException {
		// Requests a reply and adds no retry attributes to the transport element.
		return sendSmMessageWithSCI(transport, command, true);
	}
	
	private Long sendSmMessageWithSCI(SmTransport transport, String command, boolean requestReply) throws IOException, HttpStatusException {
		String body = null;
		
		String transportElement;
		// A null transport falls through to the else branch and throws IllegalArgumentException.
		if(transport == SmTransport.UDP)
			transportElement = "sm_udp";
		else if(transport == SmTransport.SMS)
			transportElement = "sms";
		else
				throw new IllegalArgumentException("This method only currently supports the following SmTransports: UDP, SMS. Received " + transport);

		
		// When requestReply is false, send_message gets reply="none"; both forms set
		// synchronous="false", and the response is searched for a jobId.
		if(requestReply)
			body = "<sci_request><send_message synchronous=\"false\"><targets><device id =\"" + deviceId + "\"/></targets><" + transportElement + ">" + command + "</" + transportElement + "></send_message></sci_request>";
		else
			body = "<sci_request><send_message reply=\"none\" synchronous=\"false\"><targets><device id =\"" + deviceId + "\"/></targets><" + transportElement + ">" + command + "</" + transportElement + "></send_message></sci_request>";
			
			
		HttpResult result = request("POST", "/ws/sci", body);
		// If there is no jobId tag, getBetween returns null and Long.valueOf throws
		// NumberFormatException.
		String jobId = getBetween("<jobId>","</jobId>", result.getResponse());
		return Long.valueOf(jobId);
	}
	
	private Long sendSmMessageWithSCI(SmTransport transport, String command, int retries, int retryTimeout) throws IOException, HttpStatusException {
		return sendSmMessageWithSCI(transport, command, retries, retryTimeout, true);
	}
	
	/**
	 * Like the three-argument form, but the transport element carries retries and retryTimeout;
	 * for example, 2 and 30 give <sm_udp retries="2" retryTimeout="30">.
	 */
	private Long sendSmMessageWithSCI(SmTransport transport, String command, int retries, int retryTimeout, boolean requestReply) throws IOException, HttpStatusException {
		String body = null;
		String transportElement;
		if(transport == SmTransport.UDP)
			transportElement = "sm_udp";
		else if(transport == SmTransport.SMS)
			transportElement = "sms";
		else
				throw new IllegalArgumentException("This method only currently supports the following SmTransports: UDP, SMS. Received " + transport);
		
		if(requestReply)
			body = "<sci_request><send_message synchronous=\"false\"><targets><device id =\"" + deviceId + "\"/></targets><" + transportElement + " retries=\"" + retries + "\" retryTimeout=\"" + retryTimeout + "\">" + command + "</" + transportElement + "></send_message></sci_request>";
		else
			body = "<sci_request><send_message reply=\"none\" synchronous=\"false\"><targets><device id =\"" + deviceId + "\"/></targets><" + transportElement + " retries=\"" + retries + "\" retryTimeout=\"" + retryTimeout + "\">" + command + "</" + transportElement + "></send_message></sci_request>";
			
			
		HttpResult result = request("POST", "/ws/sci", body);
		// Same jobId parsing as above: a missing tag ends in NumberFormatException.
		String jobId = getBetween("<jobId>","</jobId>", result.getResponse());
		return Long.valueOf(jobId);
	}
		
	
	public static String buildFirmwareSCIPayload(DeviceID target, byte[] firmwareImage) throws DocumentException {
		// Wraps the single target in a one-element list.
		return buildFirmwareSCIPayload(Lists.newArrayList(target), firmwareImage);
	}
	
	public static String buildFirmwareSCIPayload(List<DeviceID> targets, byte[] firmwareImage) throws DocumentException {
		
		// Builds an sci_request version 1.0 with an update_firmware element that holds a targets
		// list and a data element; dom4j escapes attribute values and text.
		Element sciRequestElem = DocumentHelper.createElement("sci_request");
		sciRequestElem.addAttribute("version", "1.0");
		
		Element updateFirmware = sciRequestElem.addElement("update_firmware");
		
		Element targetsElem = updateFirmware.addElement("targets");
		for(DeviceID deviceID: targets) {
			// Each device id is written with DeviceID.toString().
			targetsElem.addElement("device").addAttribute("id", deviceID.toString());
		}
		
		// The whole image is Base64-encoded in memory as a single string.
		updateFirmware.addElement("data").addText(Base64.encodeBase64String(firmwareImage));
		return sciRequestElem.asXML();
	}
	
	public static String buildSCIPayload(DeviceID target, String rciRequest, boolean cached) throws DocumentException {
		return buildSCIPayload(Lists.newArrayList(target), rciRequest, cached);
	}
	
	public static String buildSCIPayload(List<DeviceID> targets, String rciRequest, boolean cached) throws DocumentException {
		// Parsing comes first, so a malformed rciRequest throws DocumentException before any
		// element is built.
		Document rciRequestDoc = DocumentHelper.parseText(rciRequest);
		
		Element sciRequestElem = DocumentHelper.createElement("sci_request");
		sciRequestElem.addAttribute("version", "1.0");
		
		Element sendMessage = sciRequestElem.addElement("send_message");
		// cache is written as the text "true" or "false".
		sendMessage.addAttribute("cache", Boolean.toString(cached));
		
		Element targetsElem = sendMessage.addElement("targets");
		for(DeviceID deviceID: targets) {
			targetsElem.addElement("device").addAttribute("id", deviceID.toString());
		}
		
		// The parsed request's root element is added after targets, so the device list comes
		// before the RCI request in the output.
		sendMessage.add(rciRequestDoc.getRootElement());
		return sciRequestElem.asXML();
	}
}
