/*
 * Checks that MacAddress accepts hex with or without colons in either case, prints upper case with
 * colons, keeps equals and hashCode consistent, accepts 6- or 8-byte arrays and round-trips
 * through DeviceID.
 */
package com.pelviza.commons;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MacAddressTest {

	@Test
	public void parsesWithOrWithoutColons() {
		MacAddress mac = MacAddress.from("001122AABBCC");
		assertEquals(MacAddress.from("00:11:22:AA:BB:CC"), mac);
		assertEquals("00:11:22:AA:BB:CC", mac.toString());
		MacAddress lower = MacAddress.from("00:11:22:aa:bb:cc");
		assertEquals(mac, lower);
		// Equal addresses must hash equally, or a lower-case parse would miss its upper-case twin
		// in a hash map.
		assertEquals(mac.hashCode(), lower.hashCode());
	}

	@Test
	public void buildsFromSixOrEightBytes() {
		assertEquals("00:11:22:AA:BB:CC", MacAddress.from(new byte[] { 0x00, 0x11, 0x22, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC }).toString());
		// Eight bytes work as well as six, and 15 prints as 0F, so every byte is zero-padded to
		// two digits.
		assertEquals("01:02:03:04:05:06:07:0F", MacAddress.from(new byte[] { 1, 2, 3, 4, 5, 6, 7, 15 }).toString());
	}

	@Test
	public void roundTripsThroughDeviceID() {
		MacAddress mac = MacAddress.from("00:08:CA:12:34:56");
		assertEquals(mac, MacAddress.from(DeviceID.from(mac)));
	}

	@Test
	public void rejectsWrongLengths() {
		try {
			// Eleven digits can't split into whole bytes; below, 7 bytes falls between the
			// accepted 6 and 8.
			MacAddress.from("001122AABBC");
			throw new AssertionError("accepted 11 digits");
		} catch (IllegalArgumentException expected) {
		}
		try {
			MacAddress.from(new byte[7]);
			throw new AssertionError("accepted 7 bytes");
		} catch (IllegalArgumentException expected) {
		}
	}
}
