/*
 * Pins down SearchUtil's time formatting and parsing with worked millisecond values, including the
 * flag returned for strings it cannot read.
 */
package mpi.annex.swingsearch;

import static org.junit.Assert.*;

import org.junit.Test;

public class SearchUtilTest {

	@Test
	public void formatsTimes() {
		// 3723500 ms is 1 h, 2 min and 3.5 s.
		assertEquals("01:02:03.500", SearchUtil.HHMMSSmmmFormat(3723500L));
		// ten hours and more keep their milliseconds
		assertEquals("10:00:00.999", SearchUtil.HHMMSSmmmFormat(36000999L));
		assertEquals("3.500", SearchUtil.formatShortTimeString(3500L));
		// Whole seconds drop the fraction, and short times drop their leading zero fields.
		assertEquals("5", SearchUtil.formatShortTimeString(5000L));
		assertEquals("0", SearchUtil.formatShortTimeString(0L));
		assertEquals("01:05", SearchUtil.formatShortTimeString(65000L));
		assertEquals("12.250", SearchUtil.formatShortTimeString(12250L));
		assertEquals("01:00:00", SearchUtil.formatShortTimeString(3600000L));
	}

	@Test
	public void parsesTimesAndFlagsIllegalOnes() {
		assertEquals(3723500L, SearchUtil.parseTimeString(" 3723500 "));
		assertEquals(3723500L, SearchUtil.parseTimeString("01:02:03.5"));
		// Fields need not be padded.
		assertEquals(3723000L, SearchUtil.parseTimeString("1:2:3"));
		// Two fields, a trailing dot, a letter, a bare decimal and an empty string are all
		// refused.
		String[] illegal = {"02:03", "01:02:03.", "1:2:x", "abc", "1.5", ""};
		for (int i = 0; i < illegal.length; i++) {
			assertEquals(illegal[i], SearchUtil.ILLEGAL_TIME_FLAG, SearchUtil.parseTimeString(illegal[i]));
		}
	}
}
