/*
 * Checks how BigValue splits a decimal string into its stored parts and prints it back. It also
 * covers a negative power, conversion to float, and cutting or rounding to a set number of
 * fractional digits. The rounding is chosen by the numbered mode passed as the second argument of
 * toString(long, int).
 */
package value;

import org.junit.Assert;
import org.junit.Test;

public class BigValueTest {

	@Test
	public void testBigValueString() {
		BigValue actual = new BigValue("1234");

		// The member dump shows the digits with the point removed, then (1), then in brackets the
		// count of fractional digits, here 0 for an integer.
		Assert.assertEquals("1234 / (1) [0]", actual.toStringMember());
	}

	@Test
	public void testBigValueString1() {
		BigValue actual = new BigValue("12.34");

		// 12.34 keeps the digits 1234 and records the two places after the point in the brackets.
		Assert.assertEquals("1234 / (1) [2]", actual.toStringMember());
	}

	@Test
	public void testBigValueString2() {
		BigValue actual = new BigValue("0.1234");

		// The leading zero is not stored: 0.1234 keeps the digits 1234 with 4 places.
		Assert.assertEquals("1234 / (1) [4]", actual.toStringMember());
	}

	@Test
	public void testBigValueString3() {
		BigValue actual = new BigValue("0.01234");

		// 0.01234 keeps the same digits 1234 but has 5 places, so the zero after the point lives
		// only in the place count.
		Assert.assertEquals("1234 / (1) [5]", actual.toStringMember());
	}

	@Test
	public void testBigValueString4() {
		BigValue actual = new BigValue("-1234");

		// The minus sign stays on the digit part, and the place count is unchanged.
		Assert.assertEquals("-1234 / (1) [0]", actual.toStringMember());
	}

	@Test
	public void testBigValueString5() {
		BigValue actual = new BigValue("1234.56789");

		// Nine digits, five of them after the point, give 123456789 with 5 places.
		Assert.assertEquals("123456789 / (1) [5]", actual.toStringMember());
	}

	@Test
	public void testPow() {
		// A negative base with a negative exponent: (-2)^-1 = -0.5.
		Assert.assertEquals("-0.5", new BigValue(-2).pow(new BigValue(-1), 100, 100).toString());
	}

	@Test
	public void testFloatValue() {
		// A value below one billionth is not cut to 0.
		Assert.assertEquals(1e-10f, new BigValue("0.0000000001").floatValue(), 0f);
	}

	@Test
	public void testToString00() {
		// 1234
		BigValue bv = new BigValue("1234");
		String actual = bv.toString();
		String expected = "1234";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToString01() {
		// -1234
		BigValue bv = new BigValue("-1234");
		String actual = bv.toString();
		String expected = "-1234";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToString02() {
		// 12.34
		BigValue bv = new BigValue("12.34");
		String actual = bv.toString();
		String expected = "12.34";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToString03() {
		// 0.1234
		BigValue bv = new BigValue("0.1234");
		String actual = bv.toString();
		String expected = "0.1234";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt() {
		//   1234.56 toString(decline=0)
		BigValue bv = new BigValue("1234.56");
		// The first argument is how many fractional digits to keep. With mode 0, 1234.56 is cut to
		// 1234 without rounding.
		String actual = bv.toString(0L,0);
		String expected = "1234";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt01() {
		// 1234.56 to (decline=1)
		BigValue bv = new BigValue("1234.56");
		String actual = bv.toString(0L,1);
		// Mode 1 rounds 1234.56 up to 1235, since the dropped .56 is more than half.
		String expected = "1235";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt02() {
		// 1234.56 to (decline=2)
		BigValue bv = new BigValue("1234.56");
		String actual = bv.toString(0L,2);
		// Mode 2 also takes 1234.56 up to 1235.
		String expected = "1235";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt03() {
		// 1234.56 to (decline=3)
		BigValue bv = new BigValue("1234.56");
		String actual = bv.toString(0L,3);
		String expected = "1235";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt04() {
		// 1234.5 to (decline=3)
		BigValue bv = new BigValue("1234.5");
		String actual = bv.toString(0L,3);
		// Under mode 3 an exact half stays down, so 1234.5 gives 1234. The earlier 1234.56 went up
		// to 1235 because its dropped part is above half.
		String expected = "1234";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt05() {
		//   1234.56 toString(br=1)
		BigValue bv = new BigValue("1234.56");
		// Keeping one place with mode 0 cuts 1234.56 to 1234.5.
		String actual = bv.toString(1L,0);
		String expected = "1234.5";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt06() {
		//   1234.56 toString(br=1, 1)
		BigValue bv = new BigValue("1234.56");
		String actual = bv.toString(1L,1);
		String expected = "1234.6";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt07() {
		//   1234.56 toString(br=1, 2)
		BigValue bv = new BigValue("1234.56");
		String actual = bv.toString(1L,2);
		String expected = "1234.6";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt08() {
		//   1234.56 toString(br=1, 3)
		BigValue bv = new BigValue("1234.56");
		String actual = bv.toString(1L,3);
		String expected = "1234.6";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt09() {
		//   1234.54 toString(br=1, 1)
		BigValue bv = new BigValue("1234.54");
		String actual = bv.toString(1L,1);
		// Mode 1 at one place keeps 1234.5, because the dropped 0.04 is below half.
		String expected = "1234.5";
		Assert.assertEquals(expected, actual);
	}


	@Test
	public void testToStringIntInt10() {
		//   1234.50000000000000001 toString(br=1, 2)    小数部のdecline境界値 １
		BigValue bv = new BigValue("1234.50000000000000001");
		String actual = bv.toString(1L,2);
		// Mode 2 rounds up even a dropped 0.00000000000000001, so 1234.5 becomes 1234.6. This
		// needs full decimal precision, since a double would read the input as exactly 1234.5.
		String expected = "1234.6";
		Assert.assertEquals(expected, actual);
	}

	@Test
	public void testToStringIntInt11() {
		//    1234.55000000000000001 toString(br=1, 3) 小数部のdecline境界値 2
		BigValue bv = new BigValue("1234.55000000000000001");
		String actual = bv.toString(1L,3);
		// Mode 3 at one place drops 0.05000000000000001, which is just over half, so the result
		// rounds up to 1234.6.
		String expected = "1234.6";
		Assert.assertEquals(expected, actual);
	}

}
