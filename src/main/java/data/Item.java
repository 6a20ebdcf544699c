/*
 * Base item of a document split into items: plain text stays an Item and translateSecond returns
 * its input unchanged, while subclasses override it to compute values. The static fields hold
 * per-translation state; reset must set them before each run, and accumulate and defineVariable
 * read and temporarily change them. accumulate scans an expression, replaces each reference or
 * function item with its value, and evaluates the result with Expression under the rounding spec.
 * defineVariable computes a variable or cell lazily through accumulate and uses listDefine to
 * catch circular definitions.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

import value.BigValue;
import value.Expression;
import value.UnitValue;

/**
 * 文書を区切った項目の基底クラス<br>
 * 項目でない文字列もこのクラスのまま、入力をそのまま出力する。<br>
 */
public class Item {
	/**
	 * 端数指定 |丸め方 桁数|。丸め方は切り捨て・四捨五入・切り上げ・五捨六入、桁数は小数点以下の桁数。
	 * どちらか一方は省略できる（丸め方の省略は切り捨て、桁数の省略は0桁）。例: |四捨五入2|、|2|、|切り上げ|
	 */
	public static final Pattern PATTERN_HASU = Pattern
			.compile("^(\\||｜)(?=[^|｜])(切り捨て|四捨五入|切り上げ|五捨六入)?([0-9]+)?(\\||｜)$");
	/**
	 * HASU_LIST and HASU_ROUNDING are parallel: the rounding word at index i in HASU_LIST selects
	 * the BigValue mode at index i in HASU_ROUNDING.
	 */
	private static final String[] HASU_LIST = { "切り捨て", "四捨五入", "切り上げ", "五捨六入" };
	private static final int[] HASU_ROUNDING = { BigValue.ROUND_DOWN, BigValue.ROUND_SHISHAGONYU,
			BigValue.ROUND_UP, BigValue.ROUND_GOSHA };

	// 端数指定がない時の桁数と丸め方
	public static final long DEFAULT_PLACE = 5L;
	public static final int DEFAULT_ROUNDING = BigValue.ROUND_DOWN;

	public static final String ERROR_CALC = "!計算不能!";
	public static final String ERROR_HASU = "!端数が間違っている!";
	public static final String ERROR_CIRCULAR = "!変数の定義が循環している!";

	// 変換ごとに設定される状態
	static TransString transString;
	static TransXml transXml;
	static int mode;                 // 0:通常 1:プレビュー 2:正規化
	static boolean bLeap = true;     // 計算式中の囲み文字をスキップする
	static char chLeapInit = '"';
	static char chLeapTerm = '"';
	static boolean bHankaku = false; // 値を半角で出力する
	static boolean bComma = false;   // 値を必ず3桁区切りで出力する
	/**
	 * defineVariable saves and restores these three around each cell computation, so nested
	 * evaluation sees the cell's own table position.
	 */
	static Element currentTable;     // 計算中の表
	static int currentRow;           // 計算中の行（表外は0）
	static int currentColumn;        // 計算中の列（表外は0）
	static Element currentVariableElement; // 定義中の変数
	/**
	 * checkDefineList adds entries and popDefineList removes them once the value has been
	 * computed.
	 */
	private static ArrayList<Element> listDefine = new ArrayList<>(); // 定義中の変数（循環の検出用）

	protected int start;
	protected int end;
	protected String strInput;
	protected String strOutput;
	protected String strError;

	/**
	 * accumulate puts strOutput into the display form and strValue into the expression;
	 * TransString counts an error whenever strError is set.
	 */
	public static class TransValue {
		public String strOutput;
		public String strValue;
		public String strError;
	}

	public static class AccValue {
		public String strOutput; // 参照・関数を出力形式にした式
		public String strExpr;   // 参照・関数を値にした式
		public String strValue;  // 値
	}

	/**
	 * defineVariableMulti fills this with one entry per matching element in each list, all in the
	 * same order.
	 */
	public static class ParmList {
		public String strError;
		public ArrayList<String> listValue = new ArrayList<>();
		public ArrayList<String> listPath = new ArrayList<>();
		public ArrayList<String> listExpr = new ArrayList<>();
	}

	public Item(int start, int end, String strInput, String strOutput) {
		this.start = start;
		this.end = end;
		this.strInput = strInput;
		this.strOutput = strOutput;
	}

	/**
	 * 第２段階：変換。項目でない文字列は入力のまま、値もエラーもない。
	 */
	public TransValue translateSecond() {
		TransValue tv = new TransValue();
		tv.strOutput = strOutput;
		return tv;
	}

	/**
	 * 変換の状態を初期化する
	 */
	static void reset(TransString _transString, TransXml _transXml, int _mode) {
		transString = _transString;
		transXml = _transXml;
		mode = _mode;
		bLeap = true;
		chLeapInit = '"';
		chLeapTerm = '"';
		bHankaku = false;
		bComma = false;
		currentTable = null;
		currentRow = 0;
		currentColumn = 0;
		currentVariableElement = null;
		listDefine.clear();
	}

	/**
	 * 計算式の参照・関数を値に置き換えて計算する
	 *
	 * @param strExpr 計算式
	 * @param strHasu 端数指定（|…|、null・空は指定なし）
	 * @return 出力形式の式、値にした式、値
	 */
	public static AccValue accumulate(String strExpr, String strHasu) {
		D.dprint_method_start();
		D.dprint(strExpr);

		AccValue av = new AccValue();
		long place = DEFAULT_PLACE;
		int rounding = DEFAULT_ROUNDING;
		String strItemError = null;
		// Example: |四捨五入2| gives group 2 = 四捨五入 and group 3 = 2, so rounding is ROUND_SHISHAGONYU
		// with 2 places; |切り上げ| alone sets place to 0; |3| keeps truncation with 3 places. A spec
		// that does not match keeps the defaults and records ERROR_HASU.
		if (strHasu != null && !strHasu.isEmpty()) {
			Matcher mHasu = PATTERN_HASU.matcher(strHasu);
			if (mHasu.find()) {
				if (mHasu.group(2) != null) {
					// indexOf cannot return -1 here, because group 2 matches only the words listed
					// in HASU_LIST.
					rounding = HASU_ROUNDING[Arrays.asList(HASU_LIST).indexOf(mHasu.group(2))];
					place = 0L;
				}
				if (mHasu.group(3) != null) place = Long.parseLong(mHasu.group(3));
			} else {
				strItemError = ERROR_HASU;
			}
		}

		// The two buffers grow in step: sbOutput gets each item's display form and sbExpr gets its
		// value, while all other characters are copied into both unchanged.
		StringBufferNull sbOutput = new StringBufferNull();
		StringBufferNull sbExpr = new StringBufferNull();
		int index = 0;
		while (index < strExpr.length()) {
			Item item = null;
			// At each position references are tried before functions; a character that starts
			// neither is copied on its own.
			Matcher m = match(ItemRef.PATTERN_REF, strExpr, index);
			if (m != null) {
				item = ItemRef.parse(m);
			} else {
				m = match(ItemFunction.PATTERN_FUNCTION, strExpr, index);
				if (m != null) item = ItemFunction.parse(m);
			}
			if (item == null) {
				sbOutput.append(strExpr.substring(index, index + 1));
				sbExpr.append(strExpr.substring(index, index + 1));
				index++;
				continue;
			}
			TransValue tv = item.translateSecond();
			sbOutput.append(tv.strOutput);
			sbExpr.append(tv.strValue);
			// 参照先・関数のエラーは、この式の値になる
			if (strItemError == null && tv.strError != null) strItemError = tv.strError;
			if (strItemError == null && tv.strValue != null && tv.strValue.startsWith("!")) strItemError = tv.strValue;
			// m.end(0) is an absolute index, because match set its region on the whole string, so
			// scanning resumes right after the item.
			index = m.end(0);
		}
		av.strOutput = sbOutput.toString();
		av.strExpr = sbExpr.toString();

		// When any error was found Expression is not run and the error text becomes the value; a
		// null result from Expression becomes ERROR_CALC.
		if (strItemError != null) {
			av.strValue = strItemError;
		} else {
			Expression expr = new Expression(av.strExpr, bLeap, chLeapInit, chLeapTerm);
			UnitValue value = expr.value();
			av.strValue = (value == null) ? ERROR_CALC : value.toString(place, rounding, bHankaku, bComma);
		}

		D.dprint(av.strValue);
		D.dprint_method_end();
		return av;
	}

	/**
	 * strのindexから始まるpatternの一致
	 *
	 * @return 一致しなければnull
	 */
	static Matcher match(Pattern pattern, String str, int index) {
		// lookingAt anchors the match at index, so a match that begins later in the string does
		// not count.
		Matcher m = pattern.matcher(str).region(index, str.length());
		return m.lookingAt() ? m : null;
	}

	/**
	 * 値が未定義の変数を、その変数の見出しで計算して登録する
	 *
	 * @param element 変数・セルの要素
	 * @return 変数の値
	 */
	public static TransXml.VariableValue defineVariable(Element element) {
		D.dprint_method_start();

		// A value already recorded, or an error, is returned at once without recomputing.
		TransXml.VariableValue vv = transXml.getVariable(element);
		if (vv.strError != null || vv.strValue != "") {
			D.dprint_method_end();
			return vv;
		}
		// Reaching an element already in listDefine means its expression depends on itself, either
		// directly or through other variables.
		if (!checkDefineList(element)) {
			vv.strError = ERROR_CIRCULAR;
			D.dprint_method_end();
			return vv;
		}

		// セルは、どこから読まれてもその表・行・列で計算する
		Element table = currentTable;
		int row = currentRow;
		int column = currentColumn;
		// Cells carry row and column attributes, and their table is the grandparent (td under tr
		// under the table), so "." and relative indexes in the cell's expression resolve against
		// the cell's own position.
		if (element.hasAttribute(TransXml.ATTR_ROW)) {
			currentTable = (Element) element.getParentNode().getParentNode();
			currentRow = Integer.parseInt(element.getAttribute(TransXml.ATTR_ROW));
			currentColumn = Integer.parseInt(element.getAttribute(TransXml.ATTR_COLUMN));
		}
		// The expression is evaluated under the caption that defined the element, so unqualified
		// names resolve from there; the previous caption and table position are restored right
		// after.
		Element caption = transXml.setCaptionVariable(element);
		AccValue av = accumulate(vv.strExpr, vv.strHasu);
		transXml.setCurrentCaption(caption);
		currentTable = table;
		currentRow = row;
		currentColumn = column;
		// Removal comes after evaluation, so a nested reference back to this element during
		// accumulate is detected as circular.
		popDefineList(element);

		// The computed value, output form and expanded expression are stored on the element, then
		// read back so the result also carries the path and any error taken from the stored value.
		transXml.registVariableValue(element, av.strValue, av.strOutput, av.strExpr, vv.strHasu);
		vv = transXml.getVariable(element);

		D.dprint(vv.strValue);
		D.dprint_method_end();
		return vv;
	}

	/**
	 * 定義中の変数リストに加える
	 *
	 * @return すでに定義中（循環している）ならfalse
	 */
	static boolean checkDefineList(Element element) {
		// Marks the element as in progress; when it is already present it is not added again and
		// false is returned.
		if (listDefine.contains(element)) return false;
		listDefine.add(element);
		return true;
	}

	static void popDefineList(Element element) {
		listDefine.remove(element);
	}

	/**
	 * 同じIDの変数（_、__は複数定義できる）をすべて定義して値を集める
	 *
	 * @param strID 変数ID
	 * @param strPath 経路（""は現在の見出しから）
	 */
	public static ParmList defineVariableMulti(String strID, String strPath) {
		D.dprint_method_start();

		ParmList pm = new ParmList();
		ArrayList<Element> listElement = transXml.getVariableElementMulti(strID, strPath);
		// With no match the error is set and the lists stay empty; otherwise each element is
		// defined in turn and the three lists stay aligned by index.
		if (listElement.isEmpty()) pm.strError = TransXml.ERROR_NOT_FOUND_VARIABLE;
		for (Element element : listElement) {
			TransXml.VariableValue vv = defineVariable(element);
			// A later element's error overwrites an earlier one, but values are still collected
			// for every element.
			if (vv.strError != null) pm.strError = vv.strError;
			pm.listValue.add(vv.strValue);
			pm.listPath.add(vv.strPath);
			pm.listExpr.add(vv.strExpr);
		}

		D.dprint_method_end();
		return pm;
	}

	/**
	 * 名前を変数・見出しのID（XMLの要素名）にする
	 *
	 * @return ID。IDにできない名前は""。"."はそのまま
	 */
	public static String convertID(String strName) {
		// Surrounding whitespace is stripped, and a name is accepted only if the DOM accepts it as
		// an element name.
		String strID = strName.strip();
		if (strID.equals(".")) return strID;
		return TransXml.isName(strID) ? strID : "";
	}

	/**
	 * 「/」で区切った見出しの経路の各名前をIDにする。先頭の「/」は最上位から
	 *
	 * @return 経路。正しくなければnull
	 */
	public static String convertPath(String strPath) {
		String str = strPath.strip();
		boolean bTop = str.startsWith("/");
		if (bTop) str = str.substring(1);
		// Example: "/" gives "/"; "" gives null; " a / b " gives "a/b"; "/a/b" gives "/a/b". An
		// empty segment, as in "a//b", or a "." segment makes the whole path null.
		if (str.isEmpty()) return bTop ? "/" : null;
		ArrayList<String> listID = new ArrayList<>();
		// The -1 limit keeps trailing empty segments, so "a/" is rejected instead of being read as
		// "a".
		for (String strName : str.split("/", -1)) {
			String strID = convertID(strName);
			if (strID.isEmpty() || strID.equals(".")) return null;
			listID.add(strID);
		}
		return (bTop ? "/" : "") + String.join("/", listID);
	}
}
