/*
 * Sum function: reuses ItemCount's pattern with the name swapped to &sum and joins the collected
 * values with "+", so the resulting expression adds them.
 */
package data;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

import java.util.List;

/**
 * &sum(…)：&count(…)と同じパラメーターの値の合計
 */
public class ItemSum extends ItemCount {
	public static Pattern PATTERN_FUNCTION = Pattern.compile(ItemCount.PATTERN_FUNCTION.pattern().replace("(&count)", "(&sum)"));

	ItemSum(Matcher mFunc, Matcher mSum) {
		super(mFunc, mSum);
	}

	@Override
	protected String accumulateValues(List<String> listValue) {
		return String.join("+", listValue);
	}
}
