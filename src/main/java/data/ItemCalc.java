/*
 * Parses a bracketed calculation of the form [text=value?expression|hasu|$$] and recomputes its
 * value; ASCII and full-width brackets and marks are both accepted. The constructor splits the
 * text with PATTERN_CALC_SYNTAX. On bad syntax or a bad hasu part, it records an error and an
 * echo. translateSecond then calls accumulate on the calculation text and rewrites the bracket in
 * one of three output modes.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

public class ItemCalc extends Item {
	/**
	 * Matches a bracket at the start of the text whose content does not begin with ] or ^ and is
	 * at least two characters long. It is rejected when "(" follows.
	 */
	public final static Pattern PATTERN_CALC = Pattern
			.compile("^(\\[|［)([^]］^][^]］]+)(\\]|］)(?!\\()");

	/**
	 * Groups: 1 opening bracket, 2 calculation text, 4 and 5 equals sign with an optional space, 6
	 * written value, 8 and 9 expression marker and expression, 10 the bar-delimited hasu part, 14
	 * the $$ flag, 15 closing bracket.
	 */
	public final static Pattern PATTERN_CALC_SYNTAX = Pattern
			.compile("(\\[|［)([^=＝?？|｜]+?)((=|＝)( |　)?([^?？|｜$]*))?((\\?|？)([^|｜$]*))?((\\||｜)([^|｜$]+)(\\||｜))?(\\$\\$)?(\\]|］)");

	private String strPre;
	private String strPost;

	private String strCalc;
	private String strEqual;
	private String strInputValue;
	private String strExpressionPre;
	private String strExpression;
	private String strHasu;
	private String strTex;

	// DEFAULT
	public final static String DEFAULT_PRE = "[";
	public final static String DEFAULT_POST = "]";
	public final static String DEFAULT_EQUAL = "=";
	public final static String DEFAULT_EXPR_PRE = "?";

	// ERROR
	public final static String ERROR_INVALID_CALC = "!計算指定が間違っている!";

	
	ItemCalc(Matcher mCalc) {
		super(mCalc.start(0), mCalc.end(0), mCalc.group(0), null);

		Matcher m = PATTERN_CALC_SYNTAX.matcher(mCalc.group(0));

		// The failure echo is the whole matched text with the error marker appended.
		if (m.find() == false) {
			this.strError = ERROR_INVALID_CALC;
			this.strOutput = mCalc.group(0) + this.strError;

			return;
		}

		this.strPre = m.group(1);
		this.strPost = m.group(15);

		StringBufferNull sbOutput = new StringBufferNull();

		this.strCalc = m.group(2);

		// The equals sign keeps its following space so the output reproduces it. Null means no "="
		// was written, and "=" is printed instead.
		if (m.group(4) == null) {
			this.strEqual = null;
		} else if (m.group(5) == null) {
			this.strEqual = m.group(4);
		} else {
			this.strEqual = m.group(4) + m.group(5);
		}

		if (m.group(6) != null) {
			this.strInputValue = m.group(6);
		} else {
			this.strInputValue = "";
		}

		// Stays null when no "?" part was written, which later decides whether the expression is
		// printed.
		this.strExpressionPre = m.group(8);
		if (m.group(9) != null) {
			this.strExpression = m.group(9);
		} else {
			this.strExpression = "";
		}

		this.strHasu = "";
		if (m.group(10) != null) {
			Matcher m_hasu = PATTERN_HASU.matcher(m.group(10));

			// Echoes the source pieces with the error marker placed before the closing bracket.
			if (m_hasu.find() == false) {
				this.strError = "!端数が間違っている!";

				sbOutput.append(m.group(1));
				sbOutput.append(m.group(2));
				sbOutput.append(m.group(3));
				sbOutput.append(m.group(7));
				sbOutput.append(m.group(10));
				sbOutput.append(this.strError);
				sbOutput.append(m.group(15));

				this.strOutput = sbOutput.toString();

				return;
			} else {
				this.strHasu = m.group(10);
			}
		}

		D.dprint("m.group(14) " + m.group(14));
		this.strTex = "";
		if (m.group(14) != null) {
			this.strTex = m.group(14);
		}
	}

	/**
	 * The written value is never reused: accumulate recomputes it from strCalc with the hasu
	 * setting. Mode 0 keeps the original brackets, mode 1 pads with spaces and drops the
	 * expression and hasu, and other modes use ASCII brackets.
	 */
	@Override
	public TransValue translateSecond() {
		D.dprint_method_start();

		TransValue tv = new TransValue();

		if (this.strError != null) {
			tv.strOutput = this.strOutput;
			tv.strValue = this.strError;
			tv.strError = this.strError;
			D.dprint(tv);
			D.dprint_method_end();

			return tv;
		}

		StringBuffer sbOutput = new StringBuffer();

		D.dprint(this.strCalc);

		AccValue av = accumulate(this.strCalc, this.strHasu);
		D.dprint("av.strValue " + av.strValue);

		tv.strOutput = av.strOutput;

		if (mode == 0) {
			sbOutput.append(this.strPre);
			sbOutput.append(av.strOutput);

			if (strEqual != null) {
				sbOutput.append(strEqual);
			} else {
				sbOutput.append("=");
			}

			sbOutput.append(av.strValue);

			if (this.strExpressionPre != null) {
				sbOutput.append(this.strExpressionPre);
				D.dprint(av.strValue);
				sbOutput.append(av.strExpr);
			}

			sbOutput.append(this.strHasu);
			sbOutput.append(this.strTex);
			sbOutput.append(this.strPost);
		} else if (mode == 1) {
			sbOutput.append(" ");
			sbOutput.append(av.strOutput);

			if (strEqual != null) {
				sbOutput.append(strEqual);
			} else {
				sbOutput.append("=");
			}

			sbOutput.append(av.strValue);
			sbOutput.append(this.strTex);
			sbOutput.append(" ");
		} else {
			sbOutput.append("[");
			sbOutput.append(av.strOutput);

			if (strEqual != null) {
				sbOutput.append(strEqual);
			} else {
				sbOutput.append("=");
			}

			sbOutput.append(av.strValue);

			if (this.strExpressionPre != null) {
				sbOutput.append("?");
				sbOutput.append(av.strExpr);
			}

			sbOutput.append(this.strHasu);
			sbOutput.append(this.strTex);
			sbOutput.append("]");
		}

		tv.strOutput = sbOutput.toString();
		tv.strValue = av.strValue;

		// A value starting with "!" is an error marker, like the messages in this file, and is
		// also reported as the error.
		if (tv.strValue.charAt(0) == '!') {
			tv.strError = tv.strValue;
		}

		D.dprint(tv);
		D.dprint_method_end();

		return tv;
	}
}
