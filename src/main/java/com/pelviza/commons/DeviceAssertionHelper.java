package com.pelviza.commons;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.junit.Assert;

/**
 * Encapsulates custom assertions commonly used to perform integration tests against devices.
 *
 */
public class DeviceAssertionHelper {

	/**
	 * Checks that the specified request is present in the list of received requests.
	 *
	 * @param receivedRequests requests received by the simulated device.
	 * @param expectedRequest expected request that must be present in the list.
	 */
	public static void checkContainsForDeviceRequest(BlockingQueue<String> receivedRequests, String expectedRequest) {
		// The expected request is parsed and re-serialized first, so it is compared in dom4j's
		// serialized form. Invalid XML throws here, before any matching.
		Assert.assertThat(convertToDom(expectedRequest), hasRequest(receivedRequests));
		// Reached only when the assertion passed, so the next check starts from an empty queue.
		// After a failure the requests stay queued.
		receivedRequests.clear();
	}

	/**
	 * Checks equality between responseXML and expectedResult.
	 *
	 * @param responseXML response to check.
	 * @param expectedResult expected value.
	 */
	public static void checkEquals(String responseXML, String expectedResult) {
		// Here responseXML becomes the matcher's value and expectedResult is the value tested.
		// Equality is exact and case-sensitive.
		Assert.assertThat(expectedResult, matches(responseXML));
	}
	
	/**
	 * Checks that responseXML contains expectedResult.
	 *
	 * @param responseXML response to check.
	 * @param expectedResult expected value.
	 */
	public static void checkContains(String responseXML, String expectedResult) {
		Assert.assertThat(responseXML, contains(expectedResult));
	}
	
	/**
	 * Checks that there is a null response.
	 *
	 * @param responseXML response to check.
	 * @param expectedResult expected value.
	 */
	public static void checkNull(String responseXML, String expectedResult) {
		// Only responseXML decides the result. The matcher ignores the value it is given, so
		// expectedResult has no effect.
		Assert.assertThat(expectedResult, empty(responseXML));
	}

	/**
	 * Creates a matcher for checking that a request is present in received requests.
	 *
	 * @param receivedRequests received requests list.
	 * @return A matcher for checking that a request is present in received requests.
	 */
	public static Matcher<String> hasRequest(BlockingQueue<String> receivedRequests) {        
		return new BaseMatcher<String>() {
			protected BlockingQueue<String> theReceivedRequests = receivedRequests;

			@Override
			public boolean matches(Object o) {
				// Entries are read without being removed. Null entries are skipped, and an entry
				// matches after trimming both sides, ignoring case. An empty queue never matches.
				Iterator<String> resIterator = theReceivedRequests.iterator();
				while (resIterator.hasNext()) {
					String simRespone = resIterator.next();
					if (simRespone != null && simRespone.trim().equalsIgnoreCase(((String)o).trim()))
						return true;
				}
				return false;
			}

			@Override
			public void describeTo(Description description) {
				// Lists every received request, so a failure shows what actually arrived.
				description.appendText(theReceivedRequests.toString());
			}
		};
	}

	/**
	 * Creates a matcher for checking that first object in matches is equal to the specified expected string.
	 *
	 * @param expected expected value.
	 * @return A matcher for checking that first object in matches is equal to the expected string.
	 */
	public static Matcher<String> matches(String expected) {
		return new BaseMatcher<String>() {
			protected Object theExpected = expected;

			@Override
			public boolean matches(Object o) {
				return theExpected.equals((String)o);
			}

			@Override
			public void describeTo(Description description) {
				description.appendText(theExpected.toString());
			}
		};
	}
	
	/**
	 * Creates a matcher for checking that the response is null.
	 *
	 * @param expected expected value.
	 * @return A matcher for checking that the response is null.
	 */
	public static Matcher<String> empty(String expected) {
		return new BaseMatcher<String>() {
			protected Object theExpected = expected;

			@Override
			public boolean matches(Object o) {
				return theExpected == null;
			}

			@Override
			public void describeTo(Description description) {
				description.appendText(theExpected.toString());
			}
		};
	}

	/**
	 * Creates a matcher for checking that first object in matches contains the specified expected string.
	 *
	 * @param expected expected value.
	 * @return A matcher for checking that first object in matches contains the expected string.
	 */
	public static Matcher<String> contains(String expected) {
		return new BaseMatcher<String>() {
			protected String theExpected = expected;

			@Override
			public boolean matches(Object o) {
				// Plain case-sensitive substring test, e.g. "<a><b /></a>" contains "<b />".
				return ((String)o).contains(theExpected);
			}

			@Override
			public void describeTo(Description description) {
				description.appendText(theExpected.toString());
			}
		};
	}
	/**
	 * Convenience method that will convert the supplied request XML to DOM String for comparison. 
	 * If the supplied request is not valid XML, an {@link RuntimeException} will be thrown.
	 * 
	 * @param xml the request to match.
	 * 
	 * @return DOM String version of the provided request XML.
	 * 
	 * @throws RuntimeException If there is a problem parsing the supplied XML.
	 */
	private static String convertToDom(String xml) {
		try {
			Document doc = DocumentHelper.parseText(xml);
			// Serializes only the root element, so the XML declaration is dropped and does not
			// affect the comparison.
			return doc.getRootElement().asXML();
		} catch (DocumentException e) {
			throw new RuntimeException("Problem parsing RCI request XML. Ensure that the XML is valid.", e);
		}
	}
}
