package com.pelviza.commons;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * An iDigi DeviceID represents a 128-bit immutable identifier assigned to an internet connected device.
 * The 128-bit iDigi DeviceID is always a 16-byte array returned by {@link #getBytes()} but as a string it can 
 * be given in 2 forms - the 64-bit or the 128-bit form. In the former case, the higher order 64-bits are zeroed.
 * 
 * These are some examples of the DeviceIDs - 04087754-3469A42E-3E6F0FF8-4B893095, 3E6F0FF8-4B893095, 3EF45980-BC661560-40FFFFFF-FF4A67EF
 * 
 * A DeviceID can also be derived from a MAC address.
 * 
 */
@Immutable
public class DeviceID implements Comparable<DeviceID>, Serializable {
    private static final long serialVersionUID = 1L;

	private static final int DEVICE_ID_BYTE_SIZE = 16;

	private final byte[] deviceID_bytes;
	
	private final String deviceID_str;
	
	private static Random random = new Random();
	
	/**
	 * The first two groups are optional, so both the 17- and 35-character forms match. Only
	 * upper-case hex digits are accepted.
	 */
	private static Pattern devID_str_pattern = Pattern.compile("([A-F0-9]{8}\\-[A-F0-9]{8}\\-)?[A-F0-9]{8}\\-[A-F0-9]{8}");
	
	/**
	 * Construct a DeviceID from its string form and its byte array in big endian format.
	 * 
	 * @param deviceID_str the fully formed 128-bit DeviceID String.
	 * @param deviceID_bytes byte array. must be of size {@link DeviceID#DEVICE_ID_BYTE_SIZE} bytes.
	 */
	private DeviceID(String deviceID_str, byte[] deviceID_bytes) {
		this.deviceID_str = deviceID_str;
		this.deviceID_bytes = deviceID_bytes;
	}
	
	/**
	 * Create an immutable iDigiDeviceID object from a String formatted as a DeviceID 
	 * 
	 * @param deviceID - the String representation of an iDigi DeviceID; may be 64 or 128 bits long
	 * 
	 * @return iDigiDeviceID - the wrapped up iDigiDeviceID object that can be compared with another iDigiDeviceID.
	 */
	public static DeviceID from(String deviceID) {
		int len = deviceID.length();
		Matcher m = devID_str_pattern.matcher(deviceID);
		// matches() takes the whole input, so the length is exactly 17 or 35.
		// For example, "3E6F0FF8-4B893095" has 17 characters.
		if(!m.matches()) {
			throw new IllegalArgumentException("Invalid DeviceID " + deviceID + ". Must be in the form of XXXXXXXX-XXXXXXXX or XXXXXXXX-XXXXXXXX-XXXXXXXX-XXXXXXXX where X is A-F or 0-9");
		}
		
		// Prune the DeviceID String of dashes and convert to a byte array
		String deviceID_str;
		if(len == 35) {
			deviceID_str = deviceID;
		} else {
			// A 64-bit form is zero-padded to 128 bits. "3E6F0FF8-4B893095" is stored as
			// "00000000-00000000-3E6F0FF8-4B893095", so it equals the ID built from that longer
			// string.
			deviceID_str = "00000000-00000000-" + deviceID;
		}
		byte[] deviceID_bytes = ByteUtil.hexStringToByteArray(deviceID_str.replaceAll("-", ""));
		
		return new DeviceID(deviceID_str, deviceID_bytes);
	}
	
	/**
	 * Construct a DeviceID for a given byte array which is in big endian format.
	 * 
	 * @param bytes byte array. must be of size {@link DeviceID#DEVICE_ID_BYTE_SIZE} bytes.
	 */
	public static DeviceID from(byte[] bytes) {
		if (bytes.length != DEVICE_ID_BYTE_SIZE) {
			throw new IllegalArgumentException("byte array for DeviceID must be of size " + DEVICE_ID_BYTE_SIZE + ".");
		}
		// Copied so that later changes to the caller's array do not alter this ID.
		byte[] deviceID_bytes = Arrays.copyOf(bytes, DEVICE_ID_BYTE_SIZE);
		
		// Create the string format of the 128-bit DeviceID
		String bytes_str = ByteUtil.byteArrayToHexString(bytes);
		StringBuilder devIdStringBuilder = new StringBuilder();
		// Splits the 32 hex digits at offsets 0, 8, 16 and 24 into four groups of 8 joined by
		// dashes, giving the 35-character form.
		for (int i=0; i < DEVICE_ID_BYTE_SIZE*2; i=i+8) {
			if (i != 0) {
				devIdStringBuilder.append("-");
			}
			devIdStringBuilder.append(bytes_str.substring(i, i+8));
		}
		String deviceID_str = devIdStringBuilder.toString();

		return new DeviceID(deviceID_str, deviceID_bytes);
	}
	
	/**
	 * Create the iDigi DeviceId for a device, given its MAC Address
	 * 
	 * @param macAddr the MAC Address to use in generating the DeviceID
	 * 
	 * @return the DeviceID made by inserting FF-FF into the middle of the MAC Address.
	 */
	public static DeviceID from(MacAddress macAddr) {
		// Strip the Mac Address of all colons ":" delimiting bytes in the representation of a Mac Address
		String macAddrHex = macAddr.toString().replaceAll(":", "");
		// Expand Mac Address into 128-bit DeviceID
		String deviceID_str = "00000000-00000000-" + macAddrHex.substring(0, 6) + "FF-FF" + macAddrHex.substring(6);
		// Turn string into byte array
		byte[] deviceID_bytes = ByteUtil.hexStringToByteArray(deviceID_str.replaceAll("-", ""));
		
		// For a colon-separated MAC such as 00:08:CA:12:34:56 the result is
		// 00000000-00000000-0008CAFF-FF123456: the first three bytes, then FF FF, then the last
		// three bytes.
		return new DeviceID(deviceID_str, deviceID_bytes);
	}

	/**
	 * Gets the {@link DeviceID} as byte array.
	 * 
	 * @return The {@link DeviceID} as byte array
	 */
	public byte[] getBytes() {
		return deviceID_bytes;
	}

	/**
	 * Creates a new {@link DeviceID} that is incremented by 1 for this 
	 * {@link DeviceID}.
	 * 
	 * @return The next {@link DeviceID}.
	 */
	public DeviceID next() {
		// BigInteger reads the bytes as signed big-endian. toByteArray drops leading zero bytes,
		// so the result is right-aligned into 16 zeroed bytes. For example, 3E6F0FF8-4B893095 + 1
		// gives 8 bytes ending 96, copied at position 8.
		BigInteger bigInt = new BigInteger(deviceID_bytes);
		BigInteger incremented = bigInt.add(BigInteger.ONE);
		byte[] incrementedBytes = incremented.toByteArray();
		byte[] newDevIdArray = new byte[DEVICE_ID_BYTE_SIZE];
		int dstPos = DEVICE_ID_BYTE_SIZE - incrementedBytes.length;
		System.arraycopy(incrementedBytes, 0, newDevIdArray, dstPos, incrementedBytes.length);
		return from(newDevIdArray);
	}

	/**
	 * Get the String representation of a fully formed iDigi DeviceID
	 * 
	 * @return the fully formed 128-bit DeviceID String
	 */
	@Override
	public String toString() {
		return deviceID_str;
	}

	/**
	 * Get the shortened String version of an iDigi DeviceID.
	 * Note this string may not be unique so users should consult the fully formed 
	 * String version of a DeviceId by calling {@link DeviceID#toString}.
	 * 
	 * @return the pruned 64-bit DeviceID String (last 64 bits of a DeviceID)
	 */
	public String toShortString() {
		// Offset 18 skips two 8-digit groups and their dashes. This relies on the stored string
		// being the 35-character form.
		return deviceID_str.substring(18);
	}
	
	/**
	 * Override the Object.equals so 2 DeviceIDs can be compared.
	 * The fully formed String versions of the DeviceIDs are compared.
	 * 
	 * @return true - if the String forms are the same; false otherwise
	 */
	@Override
	public boolean equals(Object otherDevID) {
		// Compares the full 35-character strings, which keeps equals consistent with hashCode.
		if (otherDevID instanceof DeviceID) {
			String otherDevID_str = otherDevID.toString();
			if (otherDevID_str.equals(this.deviceID_str)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the hash code of the fully formed String form of the DeviceID.
	 *
	 */
	@Override
	public int hashCode() {
		return deviceID_str.hashCode();
	}

	/**
	 * Compare 2 DeviceIDs <br/>
	 * 
	 * Given this iDigiDeviceId is being compared against o (another instance of iDigiDeviceId)<br/>
	 * return a negative number, if o is a larger iDigiDeviceId; positive if smaller; else 0 for match
	 *
	 */
	@Override
	public int compareTo(DeviceID o) {
		// Lexical order of equal-width hex strings in one letter case matches their numeric order.
		return this.toString().compareTo(o.toString());
	}
	
	/**
	 * Create a throw away iDigi DeviceID that may be used in tests.
	 * 
	 * @return non-verifiable usable iDigi DeviceID.
	 */
	public static DeviceID random() {
		// Bytes 0-3 are fixed and bytes 11-12 are FF, matching the layout built from a MAC
		// address. The other bytes come from the shared Random.
		byte[] id = new byte[DEVICE_ID_BYTE_SIZE];
		random.nextBytes(id);
		// A bit of a hack to satisfy the DeviceID syntax
		id[0]=(byte) 0x00;
		id[1]=(byte) 0x08;
		id[2]=(byte) 0xCA;
		id[3]=(byte) 0xFE;
		id[11]=(byte) 0xFF;
		id[12]=(byte) 0xFF;
		return from(id);
	}
}
