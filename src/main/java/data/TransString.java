/*
 * Translates one document in two passes. translate first resets the shared Item state with a fresh
 * TransXml, then scans the characters: parseItem builds an item wherever one starts, and the
 * characters between items are grouped into plain Item text. The second pass calls translateSecond
 * on every item in order, concatenates their outputs and records each error with its line number.
 * The results are read afterwards through the getters.
 */
package data;

import cmn.D;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

import java.util.ArrayList;

import value.Expression;

/**
 * 文書ひとつの変換<br>
 * 第１段階で文書を項目に区切り（見出し・変数はここで登録される）、第２段階で各項目を順に変換してつなぐ。<br>
 */
public class TransString {
	public static final String CODE_FENCE = "```";

	private final String strInput;
	private final int mode;
	private String strOutput;
	private int countError;
	private int passDefMax;
	private final ArrayList<String> listError = new ArrayList<>();
	private final ArrayList<Item> listItem = new ArrayList<>();

	/**
	 * @param text 変換する文書
	 * @param mode 0:通常 1:プレビュー 2:正規化
	 */
	public TransString(String text, int mode) {
		this.strInput = text;
		this.mode = mode;
	}

	public void translate() {
		D.dprint_method_start();

		TransXml transXml = new TransXml();
		// Item.reset must run before parsing, because the item constructors and translateSecond
		// read the static state it sets.
		Item.reset(this, transXml, mode);
		Expression.resetOption();
		countError = 0;
		passDefMax = 0;
		listError.clear();
		listItem.clear();

		// 第１段階：項目に区切る。項目でない文字はまとめて１項目にする
		int length = strInput.length();
		int startText = 0;
		int index = 0;
		while (index < length) {
			Item item = parseItem(index);
			if (item == null) {
				index++;
				continue;
			}
			addText(startText, index);
			listItem.add(item);
			// index jumps to item.end, so items never overlap; the text before each item is added
			// first to keep document order.
			index = item.end;
			startText = index;
		}
		addText(startText, length);

		// 第２段階：変換
		transXml.setCurrentCaption(null);
		StringBuilder sbOutput = new StringBuilder();
		int line = 1;
		int lineIndex = 0;
		for (Item item : listItem) {
			// lineIndex only moves forward, so counting newlines is linear over the whole input,
			// and line is the line on which the item begins.
			for (; lineIndex < item.start; lineIndex++) {
				if (strInput.charAt(lineIndex) == '\n') line++;
			}
			Item.TransValue tv = item.translateSecond();
			if (tv.strOutput != null) sbOutput.append(tv.strOutput);
			if (tv.strError != null) {
				countError++;
				// The error entry shows the item's output, which carries the error text inline.
				listError.add(String.format("%d行目: %s", line, tv.strOutput));
			}
		}
		strOutput = sbOutput.toString();

		D.dprint_method_end();
	}

	// 項目でない文字列
	private void addText(int start, int end) {
		if (start < end) {
			String str = strInput.substring(start, end);
			listItem.add(new Item(start, end, str, str));
		}
	}

	/**
	 * indexから始まる項目を作る。見出し・変数定義・変数参照・計算・コードブロック・関数・TeXコマンドの順に試す
	 *
	 * @return 項目。項目でなければnull
	 */
	private Item parseItem(int index) {
		Matcher m;
		// Captions are recognized only at the start of a line.
		if ((index == 0 || strInput.charAt(index - 1) == '\n') && (m = match(ItemCaption.PATTERN_CAPTION, index)) != null) {
			return new ItemCaption(m);
		}
		// When the definition pattern matches but parse returns null, the later candidates are
		// still tried.
		if ((m = match(ItemDef.PATTERN_DEF, index)) != null) {
			Item item = ItemDef.parse(m);
			if (item != null) return item;
		}
		if ((m = match(ItemRef.PATTERN_REF, index)) != null) return ItemRef.parse(m);
		if ((m = match(ItemCalc.PATTERN_CALC, index)) != null) return new ItemCalc(m);
		// An unclosed fence runs to the end of the input; otherwise the block includes the closing
		// fence. Example: for ```x``` at index 0, the search starts at 3, finds the closing fence
		// at 4, and end is 7.
		if (strInput.startsWith(CODE_FENCE, index)) {
			int end = strInput.indexOf(CODE_FENCE, index + CODE_FENCE.length());
			end = (end < 0) ? strInput.length() : end + CODE_FENCE.length();
			String str = strInput.substring(index, end);
			return new ItemCodeBlock(index, end, str, str);
		}
		if ((m = match(ItemFunction.PATTERN_FUNCTION, index)) != null) return ItemFunction.parse(m);
		if ((m = match(ItemTex.PATTERN_TEX, index)) != null) return ItemTex.parse(m);
		return null;
	}

	private Matcher match(Pattern pattern, int index) {
		return Item.match(pattern, strInput, index);
	}

	public String getStrOutput() {
		return strOutput;
	}

	public String getCountError() {
		return String.valueOf(countError);
	}

	public ArrayList<String> getListError() {
		return listError;
	}

	/**
	 * 変数定義の通過数（&N）の最大を記録する
	 */
	public void resetPassDefMax(int passDef) {
		// Keeps the largest value passed so far; translate sets it back to 0.
		passDefMax = Math.max(passDefMax, passDef);
	}
}
