/*
 * Turns a function call quoted in ` or ‘ into an Item. parse reads the name in group 2 of
 * PATTERN_FUNCTION and passes the match to the first subclass whose name or pattern fits. When no
 * subclass fits, it returns a plain ItemFunction that carries the invalid-function error. analyze
 * copies the parts of a PATTERN_FUNCTION match into fields. createParmVariable combines one
 * parameter match with the row and column pieces from ItemIndex.getIndexRowColumn into a
 * ParmVariable.
 */
package data;

import cmn.D;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

public class ItemFunction extends Item {

	/**
	 * Each delimiter may be half-width or full-width. Group 1 is the opening ` or ‘ and group 2
	 * the name. Group 4 is the ; or ； separator and group 5 the value. Groups 7 and 8 are an
	 * optional ? or ？ and the accumulator, and group 9 closes the call. The ^ ties the match to
	 * the start of the input.
	 */
	public static final Pattern PATTERN_FUNCTION = Pattern
			.compile("^(`|‘)([^;；`‘]+)((;|；)([^?？`‘]*)((\\?|？)([^`‘]*))?)?(`|‘)");
	/**
	 * One parameter is a , or 、 and optional spaces, then a body quoted in ' or ’. Any number of
	 * parenthesised index parts may follow, with nesting handled by the recursive rep group.
	 */
	public static Pattern PATTERN_PARM = Pattern
			.compile("(,|、)( *)('|’)([^'’]+)('|’)((?<rep>(\\(|（)((([^(（)）]+)|(?'rep'))+)(\\)|）))(?'rep'))?( *)");
	/**
	 * Group numbers read by createParmVariable line up with this pattern. Groups 2–4 are the
	 * optional #path:, 5 the variable, 7–8 the ?reference path, 10–11 the :value and 13–14 the
	 * ?accumulator.
	 */
	public static final Pattern PATTERN_EACH = Pattern
			.compile("((#|＃)([^:：]+)(:|：))?([^?？:：'’]+)((\\?|？)([^:：'’?？]*))?((:|：)([^'’?]*)((\\?|？)([^'’]*))?)?");

	protected String strPre;
	protected String strPost;
	protected String strFunction;
	protected String strSeparator;
	protected String strInputValue;
	protected String strValue;
	protected String strAccumPre;
	protected String strInputAccum;
	protected String strAccum;

	public static final String DEFAULT_PRE = "`";
	public static final String DEFAULT_POST = "`";
	public static final String DEFAULT_SEPARATOR = ";";
	public static final String DEFAULT_ACCUM_PRE = "?";

	public static final String DEFAULT_PARM_PRE = "(";
	public static final String DEFAULT_PARM_POST = ")";

	public static final String ERROR_INVALID_FUNCTION = "!関数名、形式が間違っています!";
	public static final String ERROR_INVALID_PARM = "!パラメーターの指定が間違っている!";

	ItemFunction(int start, int end, String strInput, String strOutput) {
		super(start, end, strInput, strOutput);
	}

	/**
	 * Checks run in a fixed order and the first hit wins. The four pattern checks call find on the
	 * name, so they can match anywhere in it unless the subclass pattern is anchored.
	 */
	public static Item parse(Matcher m) {
		D.dprint_method_start();
		D.dprint(m.group(0));

		// 関数名から該当する関数のクラスを作る

		if (m.group(2).equals(ItemVersion.FUNCTION_NAME)) {
			Item item = new ItemVersion(m);
			D.dprint_method_end();
			return item;
		}
		if (m.group(2).equals(ItemVersionTex.FUNCTION_NAME)) {
			Item item = new ItemVersionTex(m);
			D.dprint_method_end();
			return item;
		}
		if (m.group(2).equals(ItemError.FUNCTION_NAME)) {
			Item item = new ItemError(m);
			D.dprint_method_end();
			return item;
		}

		Matcher mDatetime = ItemDatetime.PATTERN_FUNCTION.matcher(m.group(2));
		if (mDatetime.find()) {
			Item item = new ItemDatetime(m, mDatetime);
			D.dprint_method_end();
			return item;
		}
		Matcher mSum = ItemSum.PATTERN_FUNCTION.matcher(m.group(2));
		if (mSum.find()) {
			Item item = new ItemSum(m, mSum);
			D.dprint_method_end();
			return item;
		}
		Matcher mCount = ItemCount.PATTERN_FUNCTION.matcher(m.group(2));
		if (mCount.find()) {
			Item item = new ItemCount(m, mCount);
			D.dprint_method_end();
			return item;
		}
		Matcher mAssert = ItemAssert.PATTERN_FUNCTION.matcher(m.group(2));
		if (mAssert.find()) {
			Item item = new ItemAssert(m, mAssert);
			D.dprint_method_end();
			return item;
		}

		// Prox-Leap関数
		if (m.group(2).equals(ItemProxLeap.FUNCTION_NAME)) {
			Item item = new ItemProxLeap(m);
			D.dprint_method_end();
			return item;
		}

		// No check claimed the name, so the output is the matched text with the error appended,
		// and the mistake shows in place.
		Item item = new ItemFunction(m.start(0), m.end(0), m.group(0), null);
		item.strError = ERROR_INVALID_FUNCTION;
		item.strOutput = m.group(0) + item.strError;
		D.dprint_method_end();
		return item;
	}

	/**
	 * Optional parts of the match that did not take part leave their fields null.
	 */
	protected void analyze(Matcher m) {
		D.dprint_method_start();

		this.strPre = m.group(1);
		this.strPost = m.group(9);
		this.strFunction = m.group(2);
		this.strSeparator = m.group(4);
		this.strInputValue = m.group(5);
		this.strAccumPre = m.group(7);
		this.strInputAccum = m.group(8);

		D.dprint_method_end();
	}

	public static class ParmVariable {
		public String strComma;
		public String strPre;
		public String strPost;

		public String strPathPre;
		public String strPath;
		public String strPathOut;
		public String strPathPost;
		public String strVariable;
		public String strVariableID;

		public String strRefPathPre;
		public String strRefInputPath;

		public String strSeparator;
		public String strInputValue;

		public String strAccumPre;
		public String strInputAccum;

		public String strPreSpace;
		public String strPostSpace;

		public String strRowPre;
		public String strIndexRow;
		public String strRowPost;
		public String strColumnPre;
		public String strIndexColumn;
		public String strColumnPost;

		public String strRefPath;

		public String strValue;
		public String strExpr;

		public static final String DEFAULT_COMMA = ",";
		public static final String DEFAULT_PRE = "'";
		public static final String DEFAULT_POST = "'";

		public static final String DEFAULT_PATH_PRE = "#";
		public static final String DEFAULT_PATH_POST = ":";

		public static final String DEFAULT_REF_PATH_PRE = "?";

		public static final String DEFAULT_SEPARATOR = ":";

		public static final String DEFAULT_ACCUM_PRE = "?";

		public static final String DEFAULT_INDEX_PRE = "(";
		public static final String DEFAULT_INDEX_POST = ")";
	}

	/**
	 * パラメーターの変数を作る
	 *
	 * 第Ｎ変数、最終変数
	 *
	 * @param m
	 *            作る元のMatch
	 * @param astrIndex
	 *            index引数
	 * @return parm variable
	 */
	protected ParmVariable createParmVariable(Matcher m, String[] astrIndex) {
		D.dprint_method_start();
		D.dprint(m.group(0));

		ParmVariable pv = new ParmVariable();

		pv.strPathPre = m.group(2);
		pv.strPathOut = m.group(3);
		// Without a #path: prefix the empty string stands for the current path.
		if (pv.strPathOut != null) {
			pv.strPath = convertPath(pv.strPathOut);
		} else {
			// currentPath
			pv.strPath = "";
		}
		pv.strPathPost = m.group(4);
		pv.strVariable = m.group(5);
		pv.strVariableID = convertID(pv.strVariable);
		D.dprint(pv.strVariableID);

		pv.strRefPathPre = m.group(7);
		pv.strRefInputPath = m.group(8);

		pv.strSeparator = m.group(10);
		pv.strInputValue = m.group(11);

		pv.strAccumPre = m.group(13);
		pv.strInputAccum = m.group(14);

		pv.strIndexRow = null;
		pv.strIndexColumn = null;
		// astrIndex uses the layout of ItemIndex.getIndexRowColumn. Slot 0 is the row, 1 the
		// column and 2–5 their brackets. When no row was found, the row, column and bracket fields
		// stay null.
		if (astrIndex[0] != null) {
			pv.strRowPre = astrIndex[2];
			pv.strIndexRow = astrIndex[0];
			pv.strRowPost = astrIndex[3];
			pv.strColumnPre = astrIndex[4];
			pv.strIndexColumn = astrIndex[1];
			pv.strColumnPost = astrIndex[5];
		}

		D.dprint(pv);

		D.dprint_method_end();
		return pv;
	}

	/**
	 * 第二次変換
	 *
	 */
	@Override
	public TransValue translateSecond() {
		D.dprint_method_start();

		// The base version keeps the output already built and reports the invalid-function message
		// as both value and error.
		TransValue tv = new TransValue();
		tv.strOutput = this.strOutput;

		tv.strValue = ERROR_INVALID_FUNCTION;
		tv.strError = ERROR_INVALID_FUNCTION;
		D.dprint_method_end();
		return tv;
	}

}
