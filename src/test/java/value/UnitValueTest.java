/*
 * Evaluates expressions through Expression and writes each one at five places, rounded down, with
 * separators forced. The cases check same-kind unit conversion, currency signs placed before the
 * number, kanji digits and roots.
 */
package value;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class UnitValueTest {

	@Before
	public void resetOption() {
		// Options are reset before each case so no setting carries over.
		Expression.resetOption();
	}

	private static String value(String strExpression) {
		return new Expression(strExpression).value().toString(5L, BigValue.ROUND_DOWN, false, false);
	}

	@Test
	public void unitsOfOneKindConvert() {
		assertEquals("0.7m", value("1m-30cm"));
		assertEquals("1000002㎡", value("2㎡+1km²"));
		assertEquals("3株", value("1株+2円"));
	}

	@Test
	public void currencySignStandsBeforeTheNumber() {
		assertEquals("￥3,000", value("￥1,000×3"));
		assertEquals("-＄5", value("＄2-7"));
		// ASCII $ marks $$ in a value slot, so it is no unit
		assertEquals("-5", value("$2-7"));
	}

	@Test
	public void kanjiDigitsAndDecimalRoot() {
		assertEquals("三五〇〇円", value("三千円+五百円"));
		assertEquals("16", value("4#0.5"));
	}
}
