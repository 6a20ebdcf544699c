/*
 * Inserts the current date, time or both into the output, using either a default pattern for each
 * function or a DateTimeFormatter pattern given in parentheses. The constructor picks the pattern
 * and checks it. A bad pattern leaves error text in strOutput, which translateSecond returns as
 * not computable. &datetime_start fixes its text at construction. The other functions take the
 * time at the first translateSecond call and reuse it afterwards, because strDatetime is cached.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ItemDatetime extends ItemFunction {
	/**
	 * The negative lookahead keeps &datetime_start and &datetime_ended from being read as plain
	 * &datetime; group 4 is the format, in ASCII or full-width parentheses.
	 */
	public static Pattern PATTERN_FUNCTION = Pattern.compile("(&datetime(?!_)|&datetime_start|&datetime_ended|&date|&time)((\\(|（)([^)）]+)(\\)|）))?");

	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_START = 1;
	private static final int TYPE_END = 2;
	private static final int TYPE_DATE = 3;
	private static final int TYPE_TIME = 4;

	private int type;
	private String strFormat;
	private DateTimeFormatter dtFormatter;
	private String strDatetime;
	private String strParmPre;
	private String strParmPost;
	private String strInputFormat;

	public static final String DEFALUT_PARM_PRE = "(";
	public static final String DEFALUT_PARM_POST = ")";
	public static final String ERROR_INVALID_FORMAT = "!日時のフォーマット指定が間違っている!";

	ItemDatetime(Matcher mFunc, Matcher mDatetime) {
		super(mFunc.start(0), mFunc.end(0), mFunc.group(0), null);
		D.dprint_method_start();

		D.dprint(mFunc.group(0));
		analyze(mFunc);
		D.dprint(mDatetime.group(0));
		strFunction = mDatetime.group(1);
		D.dprint(strFunction);

		// 引数がない場合のデフォルト値を設定
		if (strFunction.equals("&datetime")) {
			type = TYPE_NORMAL;
			// The quoted literals give the same text as the plain pattern used by the other
			// functions.
			strFormat = "yyyy'-'MM'-'dd' 'HH':'mm':'ss";
		}
		else if(strFunction.equals("&datetime_start")) {
			type = TYPE_START;
			strFormat ="yyyy-MM-dd HH:mm:ss";
		}
		else if(strFunction.equals("&datetime_ended")) {
			type = TYPE_END;
			strFormat ="yyyy-MM-dd HH:mm:ss";
		}
		else if(strFunction.equals("&date")) {
			type = TYPE_DATE;
			strFormat ="yyyy-MM-dd";
		}
		else if(strFunction.equals("&time")) {
			type = TYPE_TIME;
			strFormat ="HH:mm:ss";
		}
		D.dprint(strFormat);
		strParmPre = mDatetime.group(3);
		strParmPost = mDatetime.group(5);
		strInputFormat = mDatetime.group(4);

		// 日時フォーマットが指定されていたら変更する
		D.dprint(strInputFormat);
		// A given format replaces the default entirely.
		if (strInputFormat != null) strFormat = strInputFormat;
		D.dprint(strFormat);

		// フォーマットをチェック
		try {
			// Formatting the present time once also rejects letters that a LocalDateTime cannot
			// fill, such as the zone 'z'.
			dtFormatter = DateTimeFormatter.ofPattern(strFormat);
			dtFormatter.format(LocalDateTime.now());
		} catch (Exception e) {
			strError = ERROR_INVALID_FORMAT;

			// outputの編集
			StringBufferNull sbOutput = new StringBufferNull(strPre);
			sbOutput.append(strFunction);
			if (strParmPre != null) {
				sbOutput.append(strParmPre);
				sbOutput.append(strInputFormat);
				sbOutput.append(strError);
				sbOutput.append(strParmPost);
			}
			sbOutput.append(strSeparator);
			sbOutput.append(strInputValue);
			sbOutput.append(strPost);

			strOutput = sbOutput.toString();
			D.dprint(strOutput);
			D.dprint(strError);
			D.dprint_method_end();
			return;
		}

		// 開始日時だけは生成時点の時刻で固定する
		strDatetime = (type == TYPE_START) ?  dtFormatter.format(LocalDateTime.now()) : null;
		D.dprint_method_end();
		return;
	}

	@Override
	public TransValue translateSecond() {
		D.dprint_method_start();

		TransValue tv = new TransValue();

		if (strOutput != null){
			tv.strOutput = strOutput;
			tv.strValue = "!計算不能!";
			tv.strError = strError;
			D.dprint(tv.strError);
			D.dprint_method_end();
			return tv;
		}

		// Computed once: later calls return the same text, and &datetime_start already has its
		// value.
		if (strDatetime == null) strDatetime = dtFormatter.format(LocalDateTime.now());
		D.dprint(strDatetime);

		StringBuffer sbOutput = new StringBuffer();
		if (mode == 0) {
			sbOutput.append(strPre);
			sbOutput.append(strFunction);
			if (strParmPre != null) {
				sbOutput.append(strParmPre);
				sbOutput.append(strInputFormat);
				sbOutput.append(strParmPost);
			}
			// Mode 0 keeps the user's delimiters and adds ";" when the call had no separator.
			if (strSeparator != null) {
				sbOutput.append(strSeparator);
			} else {
				sbOutput.append(";");
			}
			sbOutput.append(strDatetime);
			sbOutput.append(strPost);
		}
		else if (mode == 1) {
			sbOutput.append(" ");
			sbOutput.append(" ");
			sbOutput.append(strFunction);
			sbOutput.append(" ");
			sbOutput.append(strDatetime);
			sbOutput.append(" ");
		}
		else {
			sbOutput.append("`");
			sbOutput.append(strFunction);
			if (strParmPre != null) {
				sbOutput.append("(");
				sbOutput.append(strInputFormat);
				sbOutput.append(")");
			}
			sbOutput.append(";");
			sbOutput.append(strDatetime);
			sbOutput.append("`");
		}

		strOutput = sbOutput.toString();
		D.dprint(strOutput);

		tv.strOutput = strOutput;
		tv.strValue = strDatetime;
		tv.strError = null;

		D.dprint_method_end();
		return tv;
	}
}
