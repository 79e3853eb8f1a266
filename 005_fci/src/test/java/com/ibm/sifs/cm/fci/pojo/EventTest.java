/*
 * Checks that Event.toXML writes its Property list in a Properties element placed just before the
 * closing Event tag, with each value XML-escaped.
 */
package com.ibm.sifs.cm.fci.pojo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EventTest {

	@Test
	void propertiesAreWrittenInsideTheEventEscaped() {
		Property property = new Property();
		property.setType("ticker");
		property.setValue("A&B");
		property.setForm("string");
		Event event = new Event();
		event.setType("sifs_alert");
		event.setProperties(Arrays.asList(property));
		String xml = event.toXML();
		// Property.toXML writes Type, Value and Form in that order, and its escaping turns A&B
		// into A&amp;B.
		assertTrue(xml.contains("<Properties><Property><Type>ticker</Type><Value>A&amp;B</Value><Form>string</Form></Property></Properties></Event>"), xml);
	}
}
