/*
 * Checks the static helpers that build SCI request XML and pull values out of replies. It compares
 * whole strings, so attribute order, nesting and spacing are all pinned down.
 */
package com.pelviza.commons.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.dom4j.DocumentException;
import org.junit.Test;

import com.pelviza.commons.DeviceID;

public class HttpClientPayloadTest {

	private static final DeviceID FIRST = DeviceID.from("00000000-00000001");
	private static final DeviceID SECOND = DeviceID.from("00000000-00000002");

	@Test
	public void buildsRciPayloadForTwoDevices() throws DocumentException {
		// The list overload writes one device element per ID, in list order, inside targets. The
		// boolean true becomes cache="true" on send_message, and the RCI document is nested as XML
		// elements, not escaped text.
		String payload = HttpClient.buildSCIPayload(Arrays.asList(FIRST, SECOND), "<rci_request><query_state/></rci_request>", true);
		assertEquals("<sci_request version=\"1.0\"><send_message cache=\"true\"><targets>"
				+ "<device id=\"" + FIRST + "\"/><device id=\"" + SECOND + "\"/></targets>"
				+ "<rci_request><query_state/></rci_request></send_message></sci_request>", payload);
	}

	@Test(expected = DocumentException.class)
	public void malformedRciThrows() throws DocumentException {
		// The RCI text is parsed, so an unclosed element raises DocumentException instead of being
		// copied through.
		HttpClient.buildSCIPayload(FIRST, "<rci_request>", false);
	}

	@Test
	public void buildsFirmwarePayloadWithBase64Image() throws DocumentException {
		// The image goes into the data element as Base64; 0xFF covers a negative byte value.
		byte[] image = { 1, 2, 3, (byte) 0xFF };
		assertEquals("<sci_request version=\"1.0\"><update_firmware><targets><device id=\"" + FIRST + "\"/></targets>"
				+ "<data>" + Base64.encodeBase64String(image) + "</data></update_firmware></sci_request>",
				HttpClient.buildFirmwareSCIPayload(FIRST, image));
	}

	@Test
	public void getBetweenFindsFirstValueOrNull() {
		// Only the first match is returned ("1", not "2"), and a start marker that never occurs
		// gives null.
		assertEquals("1", HttpClient.getBetween("<a>", "</a>", "<a>1</a><a>2</a>"));
		assertNull(HttpClient.getBetween("<b>", "</b>", "<a>1</a>"));
	}
}
