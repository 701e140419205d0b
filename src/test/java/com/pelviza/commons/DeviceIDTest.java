/*
 * Checks DeviceID parsing, formatting, derivation and ordering. An ID is 16 bytes written as four
 * groups of eight upper-case hex digits. The two-group short form gives the last eight bytes, with
 * the first eight zero. Every way in (short string, long string, bytes, MAC address) is expected
 * to give equal IDs with the same long form.
 */
package com.pelviza.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceIDTest {

	private static final String LONG_FORM = "00000000-00000000-3E6F0FF8-4B893095";

	@Test
	public void parsesBothFormsAndBytesToTheSameID() {
		DeviceID shortForm = DeviceID.from("3E6F0FF8-4B893095");
		DeviceID longForm = DeviceID.from(LONG_FORM);
		assertEquals(longForm, shortForm);
		assertEquals(LONG_FORM, shortForm.toString());
		assertEquals("3E6F0FF8-4B893095", longForm.toShortString());
		assertEquals(longForm, DeviceID.from(longForm.getBytes()));
	}

	@Test
	public void derivesFromMacAddress() {
		// The expected text puts the MAC's six bytes in the last eight, split three and three
		// around FF FF: 00 08 CA, FF FF, 12 34 56.
		assertEquals("00000000-00000000-0008CAFF-FF123456", DeviceID.from(MacAddress.from("00:08:CA:12:34:56")).toString());
	}

	@Test
	public void nextCarriesAndCompareToOrders() {
		// Adding one to ...000000FF must carry into the next byte, giving ...00000100, and
		// compareTo must agree with that order in both directions.
		DeviceID id = DeviceID.from("00000000-000000FF");
		DeviceID next = id.next();
		assertEquals(DeviceID.from("00000000-00000100"), next);
		assertTrue(id.compareTo(next) < 0);
		assertTrue(next.compareTo(id) > 0);
	}

	@Test
	public void rejectsMalformedInput() {
		// Lower-case hex is rejected in both forms, and a string with extra digits is rejected
		// rather than cut short.
		String[] strings = { "3e6f0ff8-4b893095", "00000000-00000000-3e6f0ff8-4b893095", "3E6F0FF8-4B893095123" };
		for (String s : strings) {
			try {
				DeviceID.from(s);
				throw new AssertionError("accepted " + s);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// Fifteen bytes is one short of the 16 an ID holds.
			DeviceID.from(new byte[15]);
			throw new AssertionError("accepted 15 bytes");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void randomHasFixedBytesAndParsesBack() {
		DeviceID id = DeviceID.random();
		byte[] b = id.getBytes();
		// random() is expected to fix bytes 0 to 3 as 00 08 CA FE and bytes 11 and 12 as FF, and
		// its toString must parse back to an equal ID.
		assertArrayEquals(new byte[] { 0x00, 0x08, (byte) 0xCA, (byte) 0xFE }, new byte[] { b[0], b[1], b[2], b[3] });
		assertEquals((byte) 0xFF, b[11]);
		assertEquals((byte) 0xFF, b[12]);
		assertEquals(id, DeviceID.from(id.toString()));
	}
}
