package com.pelviza.commons;

import java.util.Random;

import net.jcip.annotations.Immutable;

/**
 * Wraps 6 or 8 address bytes together with their colon-separated hex form. Equality and the hash
 * code use only that string.
 */
@Immutable
public class MacAddress {
	
	private final byte[] macAddress_bytes;
	private final String macAddress_string;
	
	private MacAddress(String macAddrStr, byte[] macAddrBytes) {
		// The input must be colon-free hex of even length. Colons are inserted here and the digits
		// upper-cased, so every instance stores the "00:11:AA:..." form.
		this.macAddress_string = normalizeMacHexString(macAddrStr.toUpperCase());
		this.macAddress_bytes = macAddrBytes;
	}

	public static MacAddress from(String macAddress) {
		// Colons are stripped before the length check, so "00:11:22:33:44:55" and "001122334455"
		// both pass as 12 digits.
		String mac_noColons = macAddress.replaceAll(":", "");
		if (!(mac_noColons.length() == 12 || mac_noColons.length() == 16)) {
			throw new IllegalArgumentException("macAddress parameter must contain 12 or 16 hexadecimal characters. Colons are optional.");
		}
		
		return new MacAddress(mac_noColons, ByteUtil.hexStringToByteArray(mac_noColons));
	}
	
	public static MacAddress from(byte[] macAddressBytes) {
		if (!(macAddressBytes.length==6 || macAddressBytes.length==8)) {
			throw new IllegalArgumentException("macAddressBytes parameter must be a length of 6 bytes.");
		}
		
		return new MacAddress(ByteUtil.byteArrayToHexString(macAddressBytes), macAddressBytes);
	}
	
	public static MacAddress from(DeviceID devID) {
		String devIdHex = devID.toShortString().replaceAll("-", "");
		// Keeps hex digits 0-5 and 10-15 of the dash-stripped ID and skips the four in between.
		// This gives 12 digits, which is a 6-byte address.
		String macStr = devIdHex.substring(0, 6) + devIdHex.substring(10, 16);
		byte[] bytes = ByteUtil.hexStringToByteArray(macStr);
		return new MacAddress(macStr, bytes);
	}
	
	/**
	 * Generates a random MAC address
	 * @return A random MAC Address
	 */
	public static MacAddress random() {
		byte[] macAddressBytes = new byte[6];
		(new Random()).nextBytes(macAddressBytes);
		return from(macAddressBytes);
	}
	
	/**
	 * Gets the MAC address in hex with colons between the octets.
	 * @return The formatted MAC address.
	 */
	@Override
	public String toString() {
		return macAddress_string;
	}
	
	public byte[] getBytes() {
		// Returns the stored array itself. Changing it alters these bytes but not the string used
		// by equals and hashCode.
		return macAddress_bytes;
	}
	
	/**
	 * Turns a continuous string of MAC-address hex values into a 
	 * printable, colon-separated MAC address string that is octetized.
	 * i.e.: 0000FF0001 -> 00:00:FF:00:01
	 * @param macAddress Should be an even-numbered length string with valid hexadecimal values.
	 * @return  The MAC address with colons between the octets
	 */
	private String normalizeMacHexString(String macAddress) {
		StringBuilder b = new StringBuilder();
		b.append(macAddress.substring(0,2));
		for (int i=2; i < macAddress.length(); i+=2) {
			b.append(":");
			b.append(macAddress.substring(i,i+2));
		}
		return b.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the string is hashed. It is upper case, so the letter case of the input does not
		// matter.
		result = prime * result + ((macAddress_string == null) ? 0 : macAddress_string.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MacAddress other = (MacAddress) obj;
		if (macAddress_string == null) {
			if (other.macAddress_string != null) {
				return false;
			}
		} else if (!macAddress_string.equals(other.macAddress_string)) {
			return false;
		}
		return true;
	}
}
