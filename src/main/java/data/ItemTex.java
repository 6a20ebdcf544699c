/*
 * TeX command item. parse looks at the command name and builds an ItemFrac or ItemPi when the name
 * is \frac or \pi and that class's own pattern matches; otherwise it keeps the command as literal
 * text. analyze copies the command, separator, value and trailing {} groups for subclasses to use.
 */
package data;

import cmn.D;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

/**
 * TeXコマンドの項目<br>
 * \frac、\piは計算し、その他のコマンドはそのまま出力する。<br>
 */
public class ItemTex extends Item {
	/**
	 * Groups: 1 the command, 2 its [...] arguments, 4 its {...} arguments, 7 the separator, 8 the
	 * value, 10 "?" and 11 after it, 12 "{}".
	 */
	public static final Pattern PATTERN_TEX = Pattern.compile("^(\\\\[a-zA-Z]+)((\\[[^\\]]*\\])*)((\\{[^}]*\\})*)"
			+ "((;|；)([^?？{]*)((\\?|？)([^{]*))?)?(\\{\\})?");

	protected String strTex;
	protected String strSeparator;
	protected String strInputValue;
	protected String strPost;

	ItemTex(int start, int end, String strInput, String strOutput) {
		super(start, end, strInput, strOutput);
	}

	/**
	 * コマンド名から項目を作る
	 */
	public static Item parse(Matcher m) {
		D.dprint_method_start();
		D.dprint(m.group(0));

		Item item = null;
		// A \frac or \pi that fails its specific pattern falls through to the literal case below.
		if (m.group(1).equals("\\frac")) {
			Matcher mFrac = ItemFrac.PATTERN_TEX.matcher(m.group(0));
			if (mFrac.find()) item = new ItemFrac(m, mFrac);
		} else if (m.group(1).equals("\\pi")) {
			Matcher mPi = ItemPi.PATTERN_TEX.matcher(m.group(0));
			if (mPi.find()) item = new ItemPi(m, mPi);
		}
		if (item == null) {
			// その他のコマンドは、名前と[…]引数をそのまま出力する。{…}引数の中は続けて変換する
			String str = m.group(1) + m.group(2);
			// Example: for \textbf[x]{a}, str is \textbf[x], which is 10 characters, so end is
			// start + 10 and scanning resumes at the {.
			item = new ItemTex(m.start(0), m.start(0) + str.length(), str, str);
		}

		D.dprint_method_end();
		return item;
	}

	protected void analyze(Matcher m) {
		this.strTex = m.group(1);
		this.strSeparator = m.group(7);
		this.strInputValue = m.group(8);
		this.strPost = m.group(12);
	}
}
