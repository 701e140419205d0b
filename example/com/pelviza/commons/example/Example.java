package com.pelviza.commons.example;

import com.pelviza.commons.DeviceID;
import com.pelviza.commons.MacAddress;
import com.pelviza.commons.http.HttpClient;
import com.pelviza.commons.http.HttpClient.SmTransport;
import com.pelviza.commons.http.SimpleHttpServer;
import com.pelviza.stubs.DeviceCloudStub;

/**
 * The README's example: provisions a device on the Device Cloud stand-in, sends it two SM/UDP
 * messages, prints their job ids and the device's SM/UDP usage, then deletes the device.
 *
 */
public class Example {

	/**
	 * Runs the example.
	 * 
	 * @param args the port to serve the stand-in on (default 8080).
	 * @throws Exception on any failure.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		SimpleHttpServer server = new SimpleHttpServer(port, new DeviceCloudStub());
		try {
			server.start();
			DeviceID deviceId = DeviceID.from(MacAddress.from("00:08:CA:12:34:56"));
			HttpClient client = new HttpClient(false, "localhost", port, "user", "password", deviceId.toString());
			client.provisionDevice();
			System.out.println("Provisioned " + deviceId);
			System.out.println("Ping job id: " + client.sendPingMessageWithSCI(SmTransport.UDP));
			System.out.println("User message job id: " + client.sendUserMessageWithSCI(SmTransport.UDP, "greeting", "hello"));
			System.out.println(client.getSmUdpUsage());
			client.deleteDevice();
		} finally {
			server.stop();
		}
	}
}
