package com.mobile.bizo.fiszki;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesCSVParserTest {
	@Test
	public void parsesShippedList() {
		assertEquals(200, ResourcesCSVParser.parse(RuntimeEnvironment.getApplication()).get("words").uncompressedSize);
	}
}
