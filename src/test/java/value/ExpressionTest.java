/*
 * Checks that Expression reads free-form Japanese text into a UnitValue. The input may mix full-
 * and half-width digits, several separators, bracket kinds, kanji multipliers, percent and
 * counting words, and length units. Each test builds an Expression from a string, calls value()
 * and compares one of the toString forms. The expected strings show that the result is printed
 * back in the notation of the input.
 */
package value;

import cmn.D;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ExpressionTest {

	@Before
	public void testBefore() {
		// Runs before every test, so each test starts from the default Expression options whatever
		// an earlier test set.
		Expression.resetOption();
	}

	@Test
	public void testValue000() {
		// 253 times 3.4万 (34,000) is 8,602,000. The answer keeps the full-width digits and the 円
		// unit of the input.
		Expression expr = new Expression("２５３円×３．４万株");
		UnitValue value1 = expr.value();

		String str = value1.toString();
		Assert.assertEquals("８６０２０００円", str);
	}

	@Test
	public void test() {
		String strExpr = "130,000円×200㎡";
		Expression expr = new Expression(strExpr,true, '\"', '\"');

		UnitValue value1 = expr.value();
		D.dprint(value1);

		if (value1 != null) {
			// The assertion is skipped if value() yields null. 130,000 × 200 = 26,000,000, printed
			// with commas as in the input and with the 円 unit of the first operand.
			String strValue = value1.toString(5L,0, false, false);
			D.dprint(strValue);
			Assert.assertEquals("26,000,000円", strValue);
		}
	}

	@Test
	public void test2() {
		String strExpr = "130,000×200";
		Expression expr = new Expression(strExpr,true, '\"', '\"');

		UnitValue value1 = expr.value();
		D.dprint(value1);

		if (value1 != null) {
			// Without a unit the same product prints bare, still grouped with commas.
			String strValue = value1.toString(5L,0, false, false);
			D.dprint(strValue);
			Assert.assertEquals("26,000,000", strValue);
		}
	}

	@Test
	public void test3() {
		Expression expr = new Expression("130,000×200");

		UnitValue value1 = expr.value();
		// The one-argument constructor with plain toString() gives the same comma-grouped result.
		String str = value1.toString();
		Assert.assertEquals("26,000,000", str);

	}

	@Test
	public void testValue0() {
		// Every bracket kind groups like parentheses: (1+2)×((3+4)×(5+6)) = 3×7×11 = 231.
		Expression expr = new Expression("【（1+2）*〔［3+4］*｛5+6｝〕】");
		UnitValue value1 = expr.value();
		String str = value1.toString();
		Assert.assertEquals("231", str);
	}

	@Test
	public void testValue1() {
		Expression expr = new Expression("1,2、３，４．５,6");
		UnitValue value1 = expr.value();
		String str = value1.toString();
		// The commas, 、 and ， between digits are skipped as separators and ． is the decimal point,
		// so the value is 1234.56, printed with full-width digits.
		Assert.assertEquals("１,２３４．５６", str);
		// A second period ends the number.
		Assert.assertEquals("1.5", new Expression("1.5。").value().toString());
		// A currency sign followed only by a separator yields zero, and the sign is kept.
		Assert.assertEquals("￥0", new Expression("￥、").value().toString());
	}

	@Test
	public void testValue2() {
		Expression expr = new Expression("1十");
		UnitValue value1 = expr.value();
		// A kanji multiplier scales the number before it, here 1 × 10 = 10. This toString form
		// prints plain ASCII digits with no separators.
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("10", str);
	}

	@Test
	public void testValue3() {
		Expression expr = new Expression("1百");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("100", str);
	}

	@Test
	public void testValue4() {
		Expression expr = new Expression("1千");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("1000", str);
	}

	@Test
	public void testValue5() {
		Expression expr = new Expression("1万");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("10000", str);
	}

	@Test
	public void testValue6() {
		Expression expr = new Expression("1十万");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		// Kanji multipliers combine: 十万 is 10 × 10,000, giving 100000.
		Assert.assertEquals("100000", str);
	}

	@Test
	public void testValue7() {
		Expression expr = new Expression("1百万");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("1000000", str);
	}

	@Test
	public void testValue8() {
		Expression expr = new Expression("1千万");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("10000000", str);
	}

	@Test
	public void testValue9() {
		Expression expr = new Expression("1億");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("100000000", str);
	}

	@Test
	public void testValue10() {
		Expression expr = new Expression("1十億");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		// 百億 is 100 × 10^8, giving eleven zeros.
		Assert.assertEquals("1000000000", str);
	}

	@Test
	public void testValue11() {
		Expression expr = new Expression("1百億");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("10000000000", str);
	}

	@Test
	public void testValue12() {
		Expression expr = new Expression("1千億");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("100000000000", str);
	}

	@Test
	public void testValue13() {
		Expression expr = new Expression("1兆");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("1000000000000", str);
	}

	@Test
	public void testValue14() {
		Expression expr = new Expression("1十兆");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("10000000000000", str);
	}

	@Test
	public void testValue15() {
		Expression expr = new Expression("1百兆");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("100000000000000", str);
	}

	@Test
	public void testValue16() {
		Expression expr = new Expression("1千兆");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		Assert.assertEquals("1000000000000000", str);
	}

	@Test
	public void testValue17() {
		Expression expr = new Expression("1京");
		UnitValue value1 = expr.value();
		String str = value1.toString(0L,true,true,true);
		// 京 gives 10^16, sixteen zeros after the 1.
		Assert.assertEquals("10000000000000000", str);
	}

	@Test
	public void testValue18() {
		Expression expr = new Expression("20%");
		UnitValue value1 = expr.value();
		// A percent sign divides by 100, so 20% is 0.2. Two places are allowed, but the trailing
		// zero is not printed.
		String str = value1.toString(2L,true,true,true);
		Assert.assertEquals("0.2", str);
		// A space between the number and its suffix keeps the suffix.
		Assert.assertEquals("0.2", new Expression("20 %").value().toString(2L,true,true,true));
	}

	@Test
	public void testValue19() {
		Expression expr = new Expression("３００．５６％");
		UnitValue value1 = expr.value();
		// Full-width 300.56％ becomes 3.0056, whose four fractional digits fit within the five
		// places allowed.
		String str = value1.toString(5L,true,true,true);
		Assert.assertEquals("3.0056", str);
	}

	@Test
	public void testValue20() {
		Expression expr = new Expression("20パーセント");
		UnitValue value1 = expr.value();
		String str = value1.toString(2L,true,true,true);
		// The katakana word パーセント acts as %.
		Assert.assertEquals("0.2", str);
	}

	@Test
	public void testValue21() {
		Expression expr = new Expression("20ﾊﾟｰｾﾝﾄ");
		UnitValue value1 = expr.value();
		String str = value1.toString(2L,true,true,true);
		// The half-width katakana spelling is accepted the same way.
		Assert.assertEquals("0.2", str);
	}

	@Test
	public void testValue22() {
		Expression expr = new Expression("3割");
		UnitValue value1 = expr.value();
		// 割 stands for a tenth, so 3割 is 0.3.
		String str = value1.toString(2L,true,true,true);
		Assert.assertEquals("0.3", str);
	}

	@Test
	public void testValue23() {
		Expression expr = new Expression("12ダース");
		UnitValue value1 = expr.value();
		// A dozen is 12, so 12 dozen is 144.
		String str = value1.toString(2L,true,true,true);
		Assert.assertEquals("144", str);
	}

	@Test
	public void testValue24() {
		Expression expr = new Expression("12ﾀﾞｰｽ");
		UnitValue value1 = expr.value();
		String str = value1.toString(2L,true,true,true);
		Assert.assertEquals("144", str);
	}

	@Test
	public void testValue25() {
		Expression expr = new Expression("１ｍ＋１ｋｍ");
		UnitValue value1 = expr.value();
		String str = value1.toString();
		// Units of one kind are converted before adding, and the sum takes the unit of the first
		// operand: 1m + 1km is 1001m. With km first, 1 km + 500m is 1.5km.
		Assert.assertEquals("１００１ｍ", str);
		Assert.assertEquals("1.5km", new Expression("1 km+500m").value().toString());
	}

	@Test
	public void testValue26() {
		// 「直径」と云うキーワードでもっともらしく
		Expression expr = new Expression("直径３．０センチ×円周率３．１４");
		UnitValue value1 = expr.value();
		// Words that are neither numbers nor units are skipped, leaving 3.0 × 3.14 = 9.42. The
		// result keeps the センチ unit and full-width digits.
		String str = value1.toString();
		Assert.assertEquals("９．４２センチ", str);
	}

	@Test
	public void testValue27() {
		Expression expr = new Expression("3*4 5");
		UnitValue value1 = expr.value();
		// Text after a space that follows a complete term is ignored, so the 5 is dropped and only
		// 3*4 = 12 counts.
		String str = value1.toString();
		Assert.assertEquals("12", str);
	}

	@Test
	public void testValue28() {
		Expression expr = new Expression("1、234。5＋3");
		UnitValue value1 = expr.value();
		// 、 and 。, used here as separator and point, are kept in the output: 1234.5 + 3 = 1237.5,
		// printed with one fractional digit.
		String str = value1.toString(1L);
		Assert.assertEquals("1、237。5", str);
	}

	@Test
	public void testValue29() {
		Expression expr = new Expression("ー１２ｍ＋３ｍ");
		UnitValue value1 = expr.value();
		String str = value1.toString(1L);
		// A leading ー acts as a minus sign: -12m + 3m = -9m, printed with the same mark.
		Assert.assertEquals("ー９ｍ", str);
	}

}
