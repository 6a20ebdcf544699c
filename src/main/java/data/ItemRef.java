/*
 * Base for variable references written between straight or curly single quotes. parse picks the
 * concrete subclass from PATTERN_REF's match, and the protected fields hold the pieces the
 * subclasses split out of the reference.
 */
package data;

import cmn.D;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

/**
 * 変数参照項目の基底クラス<br>
 * 通常変数参照とテーブル変数参照に対応する。<br>
 */
public abstract  class ItemRef extends Item {
	/**
	 * Group 4 is the optional ASCII or full-width bracketed part after the closing quote, with
	 * nested brackets matched through the recursive group rep; its presence marks a table
	 * reference.
	 */
	public final static Pattern PATTERN_REF = Pattern.compile("^('|’)([^'’]+)('|’)((?<rep>(\\(|（)((([^()（）]+)|(?'rep'))+)(\\)|）))(?'rep'))?");
	/**
	 * Groups: 1 opening quote, 3-5 optional #path: prefix, 6 variable name, 8-9 optional ?refpath,
	 * 11-12 optional :value, 14-15 optional ?accum, 16 closing quote; e.g. '#a:x?p:5?e' gives path
	 * a, variable x, refpath p, value 5, accum e.
	 */
	public final static Pattern PATTERN_REF_SYNTAX = Pattern.compile("('|’)((#|＃)([^:：]+)(:|：))?" // group 2-5
			                                                              + "([^?？:：'’]+)((\\?|？)([^:：'’?？]*))?" // group 6-9
				                                                          + "((:|：)([^'’?]*)((\\?|？)([^'’]*))?)?" // group 10-15
			                                                              + "('|’)");           // group 16
	protected String strPre;
	protected String strPost;
	protected String strPathPre;
	protected String strPath;
	protected String strInputPath;
	protected String strPathPost;
	protected String strVariable;
	protected String strVariableID;
	protected String strRefPathPre;
	protected String strRefInputPath;
	protected String strSeparator;
	protected String strInputValue;
	protected String strAccumPre;
	protected String strInputAccum;
	public final static String DEFAULT_PRE = "'";
	public final static String DEFAULT_POST = "'";
	public final static String DEFAULT_PATH_PRE  = "#";
	public final static String DEFAULT_PATH_POST  = ":";
	public final static String DEFAULT_REF_PATH_PRE = "?";
	public final static String DEFAULT_SEPARATOR = ":";
	public final static String DEFAULT_ACCUM_PRE = "?";

	// エラーメッセージ
	public final static String ERROR_INVALID_REFER = "!変数参照指定が間違っている!";

	/**
	 * コンストラクタ
	 *
	 * @param start
	 * @param end
	 * @param strInput
	 * @param strOutput
	 */
	public ItemRef(int start, int end, String strInput,String strOutput) {
		super(start, end, strInput, strOutput);
	}

	/**
	 * 通常変数参照かテーブル変数参照かを判断して項目を生成する
	 *
	 * @param mRef
	 * @return 生成した項目
	 */
	public static Item parse(Matcher mRef) {
		D.dprint_method_start();
		D.dprint(mRef.group(0));
		Item item;
		if(mRef.group(4) == null){
			// 括弧指定がない場合は通常変数参照
			item = new ItemRefNormal(mRef);
		}else{
			// 括弧指定がある場合はItemRefTableを使う
			item = new ItemRefTable(mRef);
		}
		D.dprint_method_end();
		return item;
	}

}
