/*
 * Holds the shared constants for device integration tests: expected response fragments and error
 * texts, firmware file names and contents, SMS test values, resource paths, and group and tag
 * names. Some constants are built from others, such as the encoding attribute fragments from
 * ENCODING_FORMAT and the firmware contents by repeated doubling, and several names hold identical
 * text. The final String and int fields with constant initializers are compile-time constants, so
 * Java copies their values into the classes that read them, and an edit takes effect there only
 * after those classes are recompiled. PAYLOAD_STRING and TEST_DATA are the only fields that can be
 * reassigned at run time.
 */
package com.pelviza.commons;

/**
 * The Constants that come from Device Cloud Integration test parameters.
 *
 */
public final class IdigiTestingConstants {

	/**
	 * Holds the same text as EXPECTED_DEVICE_NOT_CONNECTED_RESPONSE, but the two are separate
	 * fields, so changing one leaves the other as it is.
	 */
	public static final String DEVICE_NOT_CONNECTED = "Device Not Connected";
	public static final String SCI_TIMEOUT_ERROR = "No response from device within sci timeout";
	/**
	 * Holds the same text as INVALID_TARGET_RESPONSE and INVALID_DEVICE, so an assertion passes
	 * whichever of the three names it uses.
	 */
	public static final String EXPECTED_DEVICE_NOT_FOUND_RESPONSE = "Invalid target. Device not found.";
	public static final String INVALID_TARGETS = "Invalid SCI request. No valid targets found.";
	public static final String INVALID_GROUPNAME = "Invalid target. Group not found.";
	public static final String INVALID_GROUP_NAME = "invalidGroup";
	public static final String INVALID_TAG_NAME = "invalidTag";
	public static final String DEVICE_CACHE_EMPTY = "Device Cache is empty";
	public static final String QUERY_STATE = "query_state";
	public static final int    SLEEP_INTERVAL = 3000;
	public static final int    SYNC_TIMEOUT_INTERVAL = 16;
	public static final int    INTERCEPTOR_DELAY_INTERVAL = 17;
	public static final int    DEVICE_COUNT = 4;

	//Constants for Firmware Target RCI test cases
	public static final String UPDATE_FIRMWARE_RESPONSE = "<submitted />";
	/**
	 * The escaped quotes put number="0" in plain double quotes into the string. A substring test
	 * such as DeviceAssertionHelper.checkContains (String.contains) matches only if the response
	 * uses exactly this quoting and spacing.
	 */
	public static final String QUERY_FIRMWARE_RESPONSE  = "<target number=\"0\">";
	public static final String PING_RESPONSE = "<time>";
	public static final String FIRMWARE_FILE_TARGET_NOT_FOUND = "No target found matching the supplied filename";
	public static final String FIRMWARE_FILE_NOT_FOUND = "Specified file not available";
	public static final String FIRMWARE_FILE_NAME = "Test.bin";
	public static final String FIRMWARE_FILE_NAME_TEST1 = "Test1.bin";
	public static final String FIRMWARE_FILE_NAME_TEST2 = "Test2.bin";
	public static final String INVALID_FIRMWARE_FILE_NAME = "InvalidTest.bin";	
	public static final String FIRMWARE_BIN_CONTENT = "Firmware Upgrade Content";
	/**
	 * Built by joining two copies with a space. "Firmware Upgrade Content" has 24 characters, so
	 * this value has 24 + 1 + 24 = 49.
	 */
	public static final String FIRMWARE_BIN_CONTENT_TEST1 = FIRMWARE_BIN_CONTENT+" "+FIRMWARE_BIN_CONTENT;
	/**
	 * Doubles TEST1 the same way, giving 49 + 1 + 49 = 99 characters. The three contents therefore
	 * have different sizes.
	 */
	public static final String FIRMWARE_BIN_CONTENT_TEST2 = FIRMWARE_BIN_CONTENT_TEST1+" "+FIRMWARE_BIN_CONTENT_TEST1;
	public static final String DEVICE_DISCONNECT_RESPONSE = "Device disconnected while processing request";
	public static final String FIRMWARE_UPGRADE_IN_PROGRESS_RESPONSE = "Firmware Upgrade Already In Progress";
	public static final String DEFAULT_FIRMWARE_VERSION = "1.0.0.0";
	public static final String DEFAULT_FIRMWARE_VERSION_1 = "1.0.1.0";
	public static final String DEFAULT_FIRMWARE_VERSION_2 = "1.0.2.0";
	public static final String DEFAULT_FIRMWARE_VERSION_3 = "1.0.3.0";
	public static final String DEFAULT_FIRMWARE_VERSION_4 = "1.0.4.0";
	/**
	 * The embedded newline splits the value into two lines. The second line equals
	 * FIRMWARE_FILE_NAME, and the next two IDs follow the same pattern with TEST1 and TEST2.
	 */
	public static final String FIRMWARE_ID_0="Library Image\nTest.bin";
	public static final String FIRMWARE_ID_1="Library Image\nTest1.bin";
	public static final String FIRMWARE_ID_2="Library Image\nTest2.bin";
	/**
	 * The second line names a file that none of the FIRMWARE_FILE_NAME constants holds, and the
	 * first line differs from the other IDs.
	 */
	public static final String FIRMWARE_ID_3="Binary Image\nTestNew.bin";
	public static final String XBEE_DISCOVER_NO_NODE_RESPONSE = "No Nodes Discovered";
	
	//Constants for XBEE RCI tests
	public static final String XBEE_DISCOVER_RESPONSE = "<discover>";	
	/**
	 * Nested fragments such as these match a response only when it has no whitespace between the
	 * two tags, since a substring test does no XML parsing.
	 */
	public static final String XBEE_QUERY_SETTING_RESPONSE = "<query_setting><radio>";	
	public static final String XBEE_QUERY_NEW_SETTING_RESPONSE = "<device_info><fw_version>";	
	public static final String XBEE_QUERY_STATE_RESPONSE = "<query_state><radio>";
	public static final String XBEE_SET_SETTING_RESPONSE = "<setsetting><radio />";
	public static final String XBEE_SETTING_NODE_NOT_FOUND = "unable to query setting for specified node address";
	public static final String XBEE_STATE_NODE_NOT_FOUND = "unable to query state for specified node address";
		
	public static final String STATE_DESC_RESPONSE = "<descriptor element=\"query_state\" desc=\"Request device current state\">";
	public static final String DESCRIPTORS_NOT_SUPPORTED = "query_descriptor command is not supported by this device";
	public static final String ROOT_DEVICE_DESC_TEMPLATE = "<descriptor element=\"query_state\" dscr_avail=\"true\" />";
	public static final String ROOT_DEVICE_INFO = "<descriptor element=\"device_info\" desc=\"Device info\" access=\"read_only\">";

	/**
	 * Identical to EXPECTED_QUERYSTATE_GROUPNAME_RESPONSE on the next line, so a test using either
	 * name checks for the same MAC element text.
	 */
	public static final String EXPECTED_QUERYSTATE_RESPONSE = "<device_info><mac>00:40:9D:49:27:C9</mac>";
	public static final String EXPECTED_QUERYSTATE_GROUPNAME_RESPONSE = "<device_info><mac>00:40:9D:49:27:C9</mac>";
	/**
	 * The desc text equals STATE_GROUP_UNKNOWN, and EXPECTED_QUERYSETTING_BADGROUPNAME_RESPONSE
	 * holds the same full fragment.
	 */
	public static final String EXPECTED_QUERYSTATE_BADGROUPNAME_RESPONSE = "<hint>bad_group</hint><desc>State group unknown</desc>";
	public static final String EXPECTED_QUERYSETTING_RESPONSE = "<query_setting><system>";
	public static final String EXPECTED_QUERYSETTING_BADGROUPNAME_RESPONSE = "<hint>bad_group</hint><desc>State group unknown</desc>";
	/**
	 * The fragment begins at the reply root with version="1.1" and runs to the opening description
	 * tag. A match needs the response to hold that exact leading sequence of elements.
	 */
	public static final String EXPECTED_REPLYALL_RESPONSE = "<rci_reply version=\"1.1\"><query_setting><system><contact /><location /><description>";
	/**
	 * Same text as SET_SETTING_DESC_TEMPLATE. Likewise EXPECTED_GRP_SETSETTING_RESPONSE equals
	 * SET_SETTING_MGMT_DESC_TEMPLATE.
	 */
	public static final String EXPECTED_SETSETTING_RESPONSE = "<set_setting><system /><mgmtconnection /></set_setting>";
	public static final String EXPECTED_GRP_SETSETTING_RESPONSE = "<set_setting><mgmtconnection /></set_setting>";
	public static final String EXPECTED_ENCODED_SETTING_RESPONSE = "<contact encrypt=\"1\">user</contact>";
	public static final String EXPECTED_MULTIPLE_QUERYSETTING_RESPONSE = "<description>new test description</description>";
	public static final String EXPECTED_DEFAULT_RESPONSE     = "<query_setting />";	
	public static final String EXPECTED_QUERY_SETTING_RESPONSE = "<location>US</location><description>Description</description>";
	
	public static final String EXPECTED_CONSECUTIVE_SETSETTING_CONN_RESPONSE = "<connectionEnabled>test</connectionEnabled>";
	public static final String EXPECTED_WRITE_ONLY_QUERY_SETTING_RESPONSE = "<interface><dhcp>on</dhcp></interface>";
	public static final String EXPECTED_WRITE_ONLY_SETTING_RESPONSE = "<set_setting><interface /></set_setting>";

	public static final String SET_SETTING_DESC_TEMPLATE = "<set_setting><system /><mgmtconnection /></set_setting>";
	public static final String SET_SETTING_MGMT_DESC_TEMPLATE = "<set_setting><mgmtconnection /></set_setting>";
	public static final String SET_SETTING_SYSTEM_DESC_TEMPLATE = "<set_setting><system /></set_setting>";
	
	public static final String INVALID_TARGET_RESPONSE = "Invalid target. Device not found.";
	public static final String INVALID_SETTING_FIELD = "Field specified does not exist";
	public static final String INVALID_SETTING_GROUP = "Setting group unknown";

	public static final String EXPECTED_DEVICEDISCONNECT_RESPONSE = "<disconnected />";	
	public static final String DEVICE_DISCONNECTED = "<disconnected connected=\"false\" />";	
	public static final String REBOOT_RESPONSE     = "<reboot />";
	/**
	 * Same text as UPDATE_FIRMWARE_RESPONSE among the firmware constants.
	 */
	public static final String SCI_REBOOT_RESPONSE = "<submitted />";
	
	public static final String INVALID_DEVICE      = "Invalid target. Device not found.";
	/**
	 * Not final, so any code can reassign it, and every later reader in the same class loader sees
	 * the new value. Because it is not a compile-time constant, readers fetch it at run time.
	 */
	public static String PAYLOAD_STRING = "Payload String sent from integration testing to the device";
	public static final String GROUP_PAYLOAD_STRING = "Group Payload String sent from integration testing to the device";
	public static final String TAG_PAYLOAD_STRING = "Tag Payload String sent from integration testing to the device";

	// Constants for Data Service tests
	public static final String TARGET_NAME = "dataServiceTarget";
	public static final String INVALID_TARGET_NAME = "invalidTarget";
	public static final int    SUCCESS_STATUS = 0;
	public static final String TARGET_NOT_REGISTERED = "Target not registered";
	/**
	 * Spliced into every encoding="..." fragment below. With "base64", EXPECTED_USER_MSG_RESPONSE
	 * becomes <user_msg encoding="base64">.
	 */
	public static final String ENCODING_FORMAT = "base64";
	public static final String EMPTY_STRING = "";

	// Constants for Sms Provider
	public static final String DEFAULT_SMS_PROVIDER_URL = "https://gateway.celltrust.net";
	public static final String SMS_PROVIDER_TARGETS_ATTRIBUTE = "SmsProvider";
	public static final String SMS_PROVIDER_EA_TABLE_ATTRIBUTE = "Server";
	/**
	 * Declared as the boxed Integer type, so unlike the int constants it is not a compile-time
	 * constant and is read from this class at run time.
	 */
	public static final Integer SMS_PROVIDER_EA_ENTITY_ID = 1;
	/**
	 * A relative path, so if it is opened as a file it resolves against the working directory of
	 * the test process.
	 */
	public static final String DEFAULT_SMS_FILE_PATH = "src/main/resources/default_sms_rci.xml";

	/**
	 * Concatenating final Strings keeps these fragments compile-time constants, so ENCODING_FORMAT
	 * being declared above them has no effect on their values.
	 */
	public static final String EXPECTED_USER_MSG_RESPONSE = "<user_msg encoding=\""+ENCODING_FORMAT+"\">";
	public static final String EXPECTED_PROVISION_RESPONSE = "<provision encoding=\""+ENCODING_FORMAT+"\">";
	public static final String EXPECTED_REBOOT_RESPONSE = "<reboot encoding=\""+ENCODING_FORMAT+"\">";
	public static final String EXPECTED_CLI_RESPONSE = "<command encoding=\""+ENCODING_FORMAT+"\">";
	public static final String EXPECTED_REQUEST_CONNECT_RESPONSE = "<request_connect encoding=\""+ENCODING_FORMAT+"\">";
	public static final String EXPECTED_SEND_FAILED_RESPONSE = "Send failed";
	public static final String EXPECTED_TIMEOUT_RESPONSE = "Timeout waiting for response from device";
	public static final String EXPECTED_DEVICE_NOT_PROVISIONED_RESPONSE = "Device not provisioned for this service";
	public static final String EXPECTED_PING_RESPONSE = "<ping encoding=\""+ENCODING_FORMAT+"\">";
	public static final String EXPECTED_RAW_SMS_RESPONSE = "<raw />";
	public static final String EXPECTED_DIA_SMS_RESPONSE = "<dia encoding=\""+ENCODING_FORMAT+"\">";
	public static final String EXPECTED_SMS_RAW_PAYLOAD_TOO_LONG_ERROR = "Payload too long";
	public static final String EXPECTED_DEVICE_ERROR_RESPONSE = "Error response from device";
	public static final String SMS_CAN_SPAM_TEXT = "STOP";
	public static final String EXPECTED_CAN_SPAM_RESPONSE = "CAN-SPAM blocked phone number";
	public static final String SMS_RECEIVE_URL = "/ws/SmsReceive";
	public static final String SMS_CAN_SPAM_BLOCK_MSG = "You will no longer receive messages from iDigi M2M Device Communications.";
	public static final String EQUALS = "=";
	/**
	 * EQUALS and SEPARATOR are the pieces for key=value pairs joined by &, as in a form-encoded
	 * body, with URL_ENCODING_FORMAT as the charset name.
	 */
	public static final String SEPARATOR = "&";
	public static final String URL_ENCODING_FORMAT = "UTF-8";
	/**
	 * The same 76-character sentence repeated six times, giving 456 characters.
	 */
	public static final String SMS_LARGE_PAYLOAD = "Sample raw sms to check the maximum characters check from device cloud side." +
			"Sample raw sms to check the maximum characters check from device cloud side." +
			"Sample raw sms to check the maximum characters check from device cloud side." +
			"Sample raw sms to check the maximum characters check from device cloud side." +
			"Sample raw sms to check the maximum characters check from device cloud side." +
			"Sample raw sms to check the maximum characters check from device cloud side.";
	/**
	 * The 76-character sentence followed by an 85-character tail (starting with a space), for 161
	 * characters in all.
	 */
	public static final String SMS_MAX_CHARS = "Sample raw sms to check the maximum characters check from device cloud side."+" We have to receive an error message from device cloud about character limit on sms .";
	public static final String SMS_USER_REQUEST_PATH = "myTarget";
	public static final String SMS_CLI_PAYLOAD = "Test CLI";

	// General Constant Values
	public static final String EXPECTED_DELETE_RESPONSE = "<commands><rm /></commands>";
	public static final String EXPECTED_UPLOAD_RESPONSE = "<commands><put_file /></commands>";
	public static final String EXPECTED_DEVICE_NOT_CONNECTED_RESPONSE = "Device Not Connected";
	public static final String EXPECTED_LARGE_FILE_RESPONSE = "Response payload from device beyond maximum allowed size";
	public static final String EXPECTED_INVALID_FILE_RESPONSE = "Specified file not available";
	/**
	 * The message quotes the allowed range 0 to 0xFFFFFFFF and has two spaces after the first
	 * period. An exact or substring match must keep both spaces.
	 */
	public static final String EXPECTED_LONG_LAST_MODIFIED_RESPONSE = "lastModified is a 4 byte value that must be between 0 and 0xFFFFFFFF.  It represents seconds since the epoch.";
	public static final String EXPECTED_LONG_SIZE_RESPONSE = "size is a 4 byte value that must be between 0 and 0xFFFFFFFF.  Use createLargeFile() for an 8 byte size.";
	/**
	 * An alias whose initializer is another compile-time constant, so its value is the same text
	 * as SCI_TIMEOUT_ERROR.
	 */
	public static final String EXPECTED_SYNC_TIMEOUT_RESPONSE = IdigiTestingConstants.SCI_TIMEOUT_ERROR;
	public static final String TAG_NAME = "iDigiPrimaryTag";
	public static final String SECONDARY_TAG_NAME = "iDigiSecondaryTag";
	public static final String GROUP_NAME = "iDigiTestingGroup";
	/**
	 * Like PAYLOAD_STRING, not final and reassignable at run time.
	 */
	public static String TEST_DATA = "test response data";
	/**
	 * TEST_PATH and RM_PATH hold the same file path, and LS_PATH is their parent directory.
	 */
	public static final String TEST_PATH = "/WEB/test.txt";
	public static final String RM_PATH = "/WEB/test.txt";
	public static final String LS_PATH = "/WEB";
	public static final String LARGE_TXT_FILE_PATH = "/sample_large_file.txt";
	public static final String UPLOAD_TXT_FILE_PATH = "/sample_upload_file.txt";
	public static final String UPLOAD_SOURCE_PATH = "/WEB/testfile.ext";
	/**
	 * Has the 35-character form that DeviceID.from accepts, with the upper 64 bits zero, so
	 * toShortString returns "A1849BFF-FFDE9342". The middle has the FF-FF shape that
	 * DeviceID.from(MacAddress) produces.
	 */
	public static final String INVALID_DEVICE_ID = "00000000-00000000-A1849BFF-FFDE9342";
	public static final int OFFSET = 4;
	public static final int LENGTH = 4;
	public static final String REFRESH_DEVICE_INFO = "device_info";
	public static final String REFRESH_QUERY_STATE = "query_state";
	/**
	 * Written with a leading slash, unlike the relative src/main/resources paths such as
	 * DEFAULT_SMS_FILE_PATH.
	 */
	public static final String DEFAULT_RCI_FILE = "/default_rci.xml";	
	public static final String TIMEOUT = "Timeout waiting for reply from device";	
	public static final String INVALID_XML = "Invalid XML response from device";
	public static final String REFRESH_DESCRIPTOR_RESPONSE = "success";
	public static final String MODIFIED_STRING_FOR_MODEL = "Simulated device for refresh descriptor";
	public static final String STATE_GROUP_UNKNOWN = "State group unknown";
	public static final String REFRESH_TAG_NAME = "refreshTag";
	public static final String REFRESH_SECONDARY_TAG_NAME = "secondaryRefreshTag";
	public static final String REFRESH_GROUP_NAME = "refreshGroup";
	public static final String DEFAULT_TransPortWR41v2_FILE_PATH = "src/main/resources/default_rci_TransPortWR41v2.xml";
	public static final String PARTIAL_TransPortWR41v2_FILE_PATH = "src/main/resources/partial_rci_TransPortWR41v2.xml";
	public static final String DEFAULT_TransPortWR11_FILE_PATH = "src/main/resources/default_rci_TransPortWR11.xml";
	public static final String DEFAULT_TransPortWR21_FILE_PATH = "src/main/resources/default_rci_TransPortWR21.xml";
	public static final String DEFAULT_TransPortWR44v2_FILE_PATH = "src/main/resources/default_rci_TransPortWR44v2.xml";
	/**
	 * Ends with a slash, so appending a bare file name yields a path in the same form as the
	 * DEFAULT_*_FILE_PATH constants above.
	 */
	public static final String DEFAULT_RESOURCES_FILE_PATH = "src/main/resources/";
	public static final String VERSION_ONE = "1";
	public static final String DEV_TEST_DEFAULT_INSTALL_CODE = "SecretySecretOfSecretdomSecretySecretOfSecretdom";
	public static final String TRUNCATED_DATA_HEADER = "Truncated";
}
