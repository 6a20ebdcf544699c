/*
 * Evaluates a text arithmetic expression into a UnitValue. It accepts many alternate spellings of
 * digits, decimal points, separators, operators and brackets. value() resets the scan position and
 * runs a recursive-descent parser whose levels are, in order: sums and differences, products and
 * quotients, powers and roots, an optional sign, then a bracket group or a numeric item. The
 * parser levels pull tokens from lex(), which advances the instance's index and leaves a token's
 * variant code in intItem and its text in strItem; lex_reverse() uses those to step back one
 * token. yacc_numeric and yacc_pre_numeric then re-read each numeric token's text, normalize its
 * digits and peel off suffixes in the same order lex consumed them, while the notation flags and
 * precision settings are static and so apply to every instance at once.
 */
package value;

import cmn.D;

public class Expression {
	/**
	 * Text to parse; index walks over it from 0 up to its length.
	 */
	private String strExpression;

	
//	ステートメントの予約空間
	private boolean bLeap;
//	ステートメントの開始文字
	private char chStartLeap;
//	ステートメントの終了文字
	private char chEndLeap;
	
	
//	数値表記オプション
	private static boolean bNumberZenkaku;
	/**
	 * These notation flags are static and shared by every instance, and they start false as Java
	 * defaults. Until resetOption() runs, the lexer accepts only ASCII digits and position 0 of
	 * each symbol list, and reads no percent, wari or dozen suffix.
	 */
	private static boolean bNumberKanji;
	private static boolean bNumberKyu;

//	ピリオド表記オプション
	private static boolean bPeriodZenkaku;
	private static boolean bPeriodMaru;
	
//	カンマ表記オプション
	private static boolean bCommaZenkaku;
	private static boolean bCommaTen;

//	プラス表記オプション
	private static boolean bPlusZenkaku;


//	マイナス表記オプション
	private static boolean bMinusZenkaku;
	private static boolean bMinusDash;
	private static boolean bMinusChouon;
	private static boolean bMinusHyphen;
	private static boolean bMinusSankakuWhite;
	private static boolean bMinusSankakuBlack;
	
//	かけ算表記オプション
	private static boolean bMultZenkaku;
	private static boolean bMultKakeru;

//	割り算表記オプション
	private static boolean bDivideZenkaku;
	private static boolean bDivideWaru;

//	べき乗表記オプション
	private static boolean bPowZenkaku;
	
//	かっこオプション
	private static boolean bKakkoHanChu;
	private static boolean bKakkoHanDai;
	private static boolean bKakkoZenShou;
	private static boolean bKakkoZenChu;
	private static boolean bKakkoZenDai;
	private static boolean bKakkoZenSumi;
	private static boolean bKakkoKikkou;
	
//	パーセント表記オプション
	private static boolean bPercentHankaku;
	private static boolean bPercentZenkaku;
	private static boolean bPercentHanmoji;
	private static boolean bPercentZenmoji;
	
//	割オプション
	private static boolean bWariZenmoji;

//	ダース表記オプション
	private static boolean bDozenHanmoji;
	private static boolean bDozenZenmoji;
			

	/**
	 * Full source text of the last ITEM or PRE_ITEM token, including the suffixes and inner spaces
	 * lex took with it; lex_reverse relies on its length.
	 */
	private String strItem;
	/**
	 * Variant code of the last operator or bracket token, that is its position in the matching
	 * symbol list; after a numeric token it is -1. Bracket matching and the sign notation passed
	 * to UnitValue read it.
	 */
	private int intItem;
	/**
	 * Token codes returned by lex(); the parser only compares them in switches, so they just need
	 * to be distinct.
	 */
	private static final int EOF = 0;
	private static final int KAKKO_LEFT = 1;
	private static final int KAKKO_RIGHT = 2;
	private static final int PLUS = 11;
	private static final int MINUS = 12;
	private static final int MULT = 31;
	private static final int DIV = 32;
	private static final int POW = 41;
	private static final int POWER_ROOT = 42;
	
	/**
	 * PRE_ITEM is a number introduced by one of UnitValue.PRE_UNIT's prefix units; ITEM is a
	 * number starting with a digit or period.
	 */
	private static final int PRE_ITEM = 98;
	private static final int ITEM = 99;

	/**
	 * Left and right lists pair up by position, so a group closes only with the bracket at the
	 * same index; position 0 is always accepted, the others only while their flag is set.
	 */
	private static final String LIST_KAKKO_LEFT = "([{（［｛【〔";
	private static final String LIST_KAKKO_RIGHT = ")]}）］｝】〕";

	/**
	 * In each operator list position 0 is always accepted, and the variant code returned by the
	 * lex method is the matched position.
	 */
	private static final String LIST_PLUS = "+＋";
	private static final String LIST_MULT = "*＊×";
	private static final String LIST_DIV = "/／÷";

	private static final String LIST_POW = "^＾";
	/**
	 * The root operator has a single spelling and no option flag.
	 */
	private static final String LIST_POWER_ROOT = "#";

	/**
	 * Position 0 is the canonical decimal point written into normalized digit strings; positions 1
	 * and 2 are accepted under bPeriodZenkaku and bPeriodMaru.
	 */
	private static final String PERIOD = ".．。";
	/**
	 * Always skipped between tokens: half-width space, full-width space, newline and tab.
	 */
	private static final String SPACE = " 　\n\t";

	
	
	/**
	 * Defaults handed to UnitValue.pow and powerRoot; setSeido replaces the static copies for
	 * every instance.
	 */
	private static final int PRECISION = 100;
	private static final int EFFECTIVE = 100;
	private static int precision = PRECISION;
	private static int effective = EFFECTIVE;

	/**
	 * Without reserved spans only SPACE characters are skipped between tokens.
	 */
	public Expression(String _strExpression){
		this.strExpression = _strExpression;
		this.bLeap = false;
		this.chStartLeap = 0;
		this.chEndLeap = 0;
	}
	

	/**
	 * With _bLeap true, any run from _chStartLeap through the next _chEndLeap is skipped like
	 * whitespace; a start character with no later end character is not skipped.
	 */
	public Expression(String _strExpression, boolean _bLeap, char _chStartLeap, char _chEndLeap){
		this.strExpression = _strExpression;
		this.bLeap = _bLeap;
		this.chStartLeap = _chStartLeap;
		this.chEndLeap = _chEndLeap;
	}
	
	
	/**
	 * Sets the precision and effective values passed to pow and powerRoot; being static, it
	 * affects all later evaluations in every instance.
	 */
	public static void setSeido(int _precision, int _effective){
		precision = _precision;
		effective = _effective;
	}
	
	/**
	 * Turns every alternate notation on; the setFalse methods then switch single notations off.
	 * Call it before parsing, since all flags start false.
	 */
	public static void resetOption(){
		bNumberZenkaku = true;
		bNumberKanji = true;
		bNumberKyu = true;

		bPeriodZenkaku = true;
		bPeriodMaru = true;
		
		bCommaZenkaku = true;
		bCommaTen = true;

		bPlusZenkaku = true;

		bMinusZenkaku = true;
		bMinusDash = true;
		bMinusChouon = true;
		bMinusHyphen = true;
		bMinusSankakuWhite = true;
		bMinusSankakuBlack = true;

		bMultZenkaku = true;
		bMultKakeru = true;

		bDivideZenkaku = true;
		bDivideWaru = true;

		bPowZenkaku = true;

		bKakkoHanChu = true;
		bKakkoHanDai = true;
		bKakkoZenShou = true;
		bKakkoZenChu = true;
		bKakkoZenDai = true;
		bKakkoZenSumi = true;
		bKakkoKikkou = true;

		bPercentHankaku = true;
		bPercentZenkaku = true;
		bPercentHanmoji = true;
		bPercentZenmoji = true;

		bWariZenmoji = true;

		bDozenHanmoji = true;
		bDozenZenmoji = true;
	}
	
	
	
	/**
	 * Each setFalse method clears one static flag, so the lexer stops accepting that spelling in
	 * every instance until resetOption() runs again.
	 */
	public static void setFalseNumberZenkaku(){
		bNumberZenkaku = false;
	}

	public static void setFalseNumberKanji(){
		bNumberKanji = false;
	}

	public static void setFalseNumberKyu(){
		bNumberKyu = false;
	}


	public static void setFalsePeriodZenkaku(){
		bPeriodZenkaku = false;
	}

	public static void setFalsePeriodMaru(){
		bPeriodMaru = false;
	}
	
	
	public static void setFalseCommaZenkaku(){
		bCommaZenkaku = false;
	}
	
	public static void setFalseCommaTen(){
		bCommaTen = false;
	}

	
	public static void setFalsePlusZenkaku(){
		bPlusZenkaku = false;
	}


	public static void setFalseMinusZenkaku(){
		bMinusZenkaku = false;
	}

	public static void setFalseMinusDash(){
		bMinusDash = false;
	}

	public static void setFalseMinusChouon(){
		bMinusChouon = false;
	}

	public static void setFalseMinusHyphen(){
		bMinusHyphen = false;
	}

	public static void setFalseMinusSankakuWhite(){
		bMinusSankakuWhite = false;
	}

	public static void setFalseMinusSankakuBlack(){
		bMinusSankakuBlack = false;
	}

	
	public static void setFalseMultZenkaku(){
		bMultZenkaku = false;
	}

	public static void setFalseMultKakeru(){
		bMultKakeru = false;
	}

	
	public static void setFalseDivideZenkaku(){
		bDivideZenkaku = false;
	}

	public static void setFalseDivideWaru(){
		bDivideWaru = false;
	}
	
	
	public static void setFalsePowZenkaku(){
		bPowZenkaku = false;
	}

	
	public static void setFalseKakkoHanChu(){
		bKakkoHanChu = false;
	}

	public static void setFalseKakkoHanDai(){
		bKakkoHanDai = false;
	}

	public static void setFalseKakkoZenShou(){
		bKakkoZenShou = false;
	}

	public static void setFalseKakkoZenChu(){
		bKakkoZenChu = false;
	}

	public static void setFalseKakkoZenDai(){
		bKakkoZenDai = false;
	}

	public static void setFalseKakkoZenSumi(){
		bKakkoZenSumi = false;
	}

	public static void setFalseKakkoKikkou(){
		bKakkoKikkou = false;
	}

	
	public static void setFalsePercentHankaku(){
		bPercentHankaku = false;
	}

	public static void setFalsePercentZenkaku(){
		bPercentZenkaku = false;
	}

	public static void setFalsePercentHanmoji(){
		bPercentHanmoji = false;
	}

	public static void setFalsePercentZenmoji(){
		bPercentZenmoji = false;
	}

	
	public static void setFalseWariZenmoji(){
		bWariZenmoji = false;
	}

	
	public static void setFalseDozenHanmoji(){
		bDozenHanmoji = false;
	}

	public static void setFalseDozenZenmoji(){
		bDozenZenmoji = false;
	}

	
	
	
	
	/**
	 * Sets the full-width, kanji and kyu digit flags; ASCII digits in STR_NUMBER_LIST[0] are
	 * accepted whatever is passed.
	 */
	public static void setNumberOption(boolean bHankaku, boolean bZenkaku, boolean bKanji, boolean bKyu){
		bNumberZenkaku = bZenkaku;
		bNumberKanji = bKanji;
		bNumberKyu = bKyu;
	}


	/**
	 * Restarts scanning at the beginning of the text so value() can be called repeatedly; the end
	 * position stays readable through validExpression().
	 */
	private UnitValue yacc(){
		this.index = 0;
		UnitValue unitvalue = yacc_sub();
		return unitvalue;
	}

	/**
	 * Entry for a full expression, used both at top level and for the inside of a bracket group.
	 */
	private UnitValue yacc_sub(){
		UnitValue unitvalue = yacc_kagenshiki();
		return unitvalue;
	}

//	加減式
	private UnitValue yacc_kagenshiki(){
		// Left-associative chain of + and -, each operand from yacc_kou so products bind tighter.
		// Example "1-2+3": 1, then MINUS gives -1, then PLUS gives 2.
		int tok;
		UnitValue expr_a;
		UnitValue expr_b;

// The outer loop only serves as the label target; break loop ends the chain with expr_a as the
// result.
loop:	for(;;){
		expr_a = yacc_kou();
		if(null==expr_a) return null;
		for(;;){
			tok = lex();
			switch(tok) {
			case EOF:
				break loop;
			case PLUS:
				expr_b = yacc_kou();
				// A missing right operand returns the total so far instead of failing, while a
				// missing first operand makes this level null.
				if(null==expr_b){
					return expr_a;
				} else {
					expr_a = expr_a.add(expr_b);
					break;
				}
			case MINUS:
				expr_b = yacc_kou();
				if(null==expr_b){
					return expr_a;
				} else {
					expr_a = expr_a.subtract(expr_b);
					break;
				}
			// Tokens that cannot continue the chain are pushed back for an enclosing level, such
			// as a bracket group awaiting its closer. An item right after a term also ends it, so
			// "1 2" yields 1 and leaves index on the 2.
			case KAKKO_LEFT:
			case KAKKO_RIGHT:
			case ITEM:
			case PRE_ITEM:
			case MULT:
			case DIV:
			case POW:
			case POWER_ROOT:
				lex_reverse(tok);
				break loop;
			default:
				return null;
			}
		}
}
		return expr_a;
	}

//	項式
	private UnitValue yacc_kou(){
		// Left-associative chain of * and /, each operand from yacc_inshi so powers bind tighter
		// than products.
		int tok;
		UnitValue expr_a;
		UnitValue expr_b;

loop:	for(;;){
		expr_a = yacc_inshi();
		if(null==expr_a) return null;
		for(;;){
			tok = lex();
			switch(tok) {
			case EOF:
				break loop;
			case MULT:
				expr_b = yacc_inshi();
				if(null==expr_b){
					return expr_a;
				} else {
					expr_a = expr_a.multiply(expr_b);
					break;
				}
			case DIV:
				expr_b = yacc_inshi();
				if(null==expr_b){
					return expr_a;
				} else {
					// A zero divisor moves index back one and returns null. After + or - the
					// caller keeps its total, so "1+2/0" gives 1, while "2/0" alone gives null.
					if(expr_b.isZero()){
						index--;
						return null;
					}
					expr_a = expr_a.divide(expr_b);
					break;
				}
			case KAKKO_LEFT:
			case KAKKO_RIGHT:
			case PLUS:
			case MINUS:
			case ITEM:
			case PRE_ITEM:
			case POW:
			case POWER_ROOT:
				lex_reverse(tok);
				break loop;
			default:
				return null;
			}
		}
}
		return expr_a;
	}

//	因式
	private UnitValue yacc_inshi(){
		// Chain of ^ and # evaluated left to right, each operand from yacc_nijishiki so a sign
		// attaches to the operand: "2^3^2" is (2^3)^2 = 64.
		int tok;
		UnitValue expr_a;
		UnitValue expr_b;

loop:	for(;;){
		expr_a = yacc_nijishiki();
		if(null==expr_a) return null;
		for(;;){
			tok = lex();
			switch(tok) {
			case EOF:
				break loop;
			case POW:
				expr_b = yacc_nijishiki();
				if(null==expr_b){
					return expr_a;
				} else {
					// Base and exponent must both have signum 1; zero or negative gives null, so
					// "2^-1" and "0^2" fail.
					if(1!=expr_a.signum()){
						index--;
						return null;
					}
					if(1!=expr_b.signum()){
						index--;
						return null;
					}
					expr_a = expr_a.pow(expr_b, precision, effective);
					break;
				}
			case POWER_ROOT:
				expr_b = yacc_nijishiki();
				if(null==expr_b){
					return expr_a;
				} else {
					if(1!=expr_a.signum()){
						index--;
						return null;
					}
					if(1!=expr_b.signum()){
						index--;
						return null;
					}
					// Uses the static precision and effective settings, after the same positivity
					// checks as for powers.
					expr_a = expr_a.powerRoot(expr_b, precision, effective);
					break;
				}
			case KAKKO_LEFT:
			case KAKKO_RIGHT:
			case PLUS:
			case MINUS:
			case MULT:
			case DIV:
			case ITEM:
			case PRE_ITEM:
				lex_reverse(tok);
				break loop;
			default:
				return null;
			}
		}
}
		return expr_a;
	}

//	二次式
	private UnitValue yacc_nijishiki(){
		// Reads one optional sign. plus keeps the sign's variant code from intItem for UnitValue,
		// and a minus negates the parsed operand, so "-(2+3)" gives -5; with no sign plus stays 0.
		UnitValue expr;

		int tok = lex();
		int plus = 0;
		boolean _plus = true;
		switch(tok) {
		case EOF:
			return null;
		case PLUS:
			plus = this.intItem;
			break;
		case MINUS:
			_plus = false;
			plus = this.intItem;
			break;
		case KAKKO_LEFT:
		case KAKKO_RIGHT:
		case MULT:
		case DIV:
		case ITEM:
		case PRE_ITEM:
			// These tokens are put back so yacc_ichijishiki reads them again.
			lex_reverse(tok);
			break;
		default:
			break;
		}


		expr = yacc_ichijishiki(plus);
		if(null==expr) return null;
		if(!_plus){
			expr = expr.negate();
		}

		return expr;
	}

//	一次式
	private UnitValue yacc_ichijishiki(int plus){
		// Parses a bracket group or a numeric item; operator tokens and a stray right bracket are
		// pushed back and give null.
		int tok = lex();
		UnitValue expr;
		switch(tok) {
		case EOF:
			return null;
		case KAKKO_LEFT:
			// The opener's list position must match the closer's, so "(1]" fails: "(" is position
			// 0 of the left list and "]" is position 1 of the right.
			int itemKakko = this.intItem;
			int indexOld = index;
			expr = yacc_sub();
			if(null==expr) {
				// When the inside fails, index returns to just after the bracket and lex_reverse
				// steps back over it, leaving the bracket unread.
				index = indexOld;
				lex_reverse(tok);
				return null;
			}
			int kakko = lex();
			if(KAKKO_RIGHT!=kakko) {
				// Without a closing bracket, index returns to just after the opening bracket.
				index = indexOld;
				return null;
			}
			if(intItem!=itemKakko){
				// On a mismatched closer, lex_reverse with tok KAKKO_LEFT steps index back one, so
				// it rests on that closing bracket.
				lex_reverse(tok);
				return null;
			}
			return expr;
		case KAKKO_RIGHT:
			lex_reverse(tok);
			return null;
		case PLUS:
		case MINUS:
		case MULT:
		case DIV:
		case POW:
		case POWER_ROOT:
			lex_reverse(tok);
			return null;
		case ITEM:
			// plus carries the sign notation into the UnitValue.
			expr = yacc_numeric(strItem, plus);
			return expr;
		case PRE_ITEM:
			expr = yacc_pre_numeric(strItem, plus);
			return expr;
		default:
			return null;
		}
	}

	/**
	 * Re-reads an ITEM token: digits of each enabled notation become the same-position character
	 * of STR_NUMBER_LIST[0], separators are dropped, the decimal point is normalized, then
	 * suffixes are read. Example: "1,234" becomes "1234" with commaNotation 1.
	 */
	private UnitValue yacc_numeric(String strItem, int plus){
		int i;
		int match;
		int numberNotation = 0;
		int periodNotation = 0;
		int commaNotation = 0;
		char[] srcStr = strItem.toCharArray();
		char[] dstStr = new char[srcStr.length];
		int j = 0;
		for(i=0; i<srcStr.length; i++){
			match = -1;
			match = UnitValue.STR_NUMBER_LIST[0].indexOf(srcStr[i]);
			if(-1==match){
				if(bNumberZenkaku && (-1!=(match = UnitValue.STR_NUMBER_LIST[1].indexOf(srcStr[i])))){
					// numberNotation records the first non-ASCII notation seen: 1 for list 1, 2
					// for list 2.
					if(0==numberNotation){
						numberNotation = 1;
					}
				} else if(bNumberKanji && (-1!=(match = UnitValue.STR_NUMBER_LIST[2].indexOf(srcStr[i])))){
					if(0==numberNotation){
						numberNotation = 2;
					}
				} else if(bNumberKyu){
					// A list 3 character gives 3 unless list 1 came first: from 0 it passes
					// through 2 to 3, from 2 it becomes 3, and 1 stays 1.
					match = UnitValue.STR_NUMBER_LIST[3].indexOf(srcStr[i]);
					if(-1!=match){
						if(0==numberNotation){
							numberNotation = 2;
						}
						if(1!=numberNotation){
							numberNotation = 3;
						}
					}
				}
			}
			if(-1==match){
				match = checkPeriod(srcStr[i]);
				if(-1==match){
					match = checkComma(srcStr[i]);
					if(-1==match){
						// Any other character ends the digits, leaving i on the first suffix
						// character.
						break;
					} else {
						// Only the last separator's spelling is kept, stored as its checkComma
						// code plus one so that 0 means none.
						commaNotation = match+1;
					}
				} else {
					// A second period ends the number, since BigValue takes only one.
					if(-1!=new String(dstStr, 0, j).indexOf(PERIOD.charAt(0))) break;
					// periodNotation keeps the checkPeriod code, which is 0 for the plain point as
					// well as for no point.
					periodNotation = match;
					dstStr[j] = PERIOD.charAt(0);
					j++;
				}
			} else {
				dstStr[j] = UnitValue.STR_NUMBER_LIST[0].charAt(match);
				j++;
			}
		}

		// dstStr is sized to the source, and only its first j characters are filled.
		String str = new String(dstStr);
		str = str.substring(0, j);
		
		BigValue bv = new BigValue(str);

		int[] aKeta;
		// Suffixes are read in the order lex_numeric consumed them (keta, percent, wari, dozen,
		// unit), and each call returns the characters it used so i moves past them.
		aKeta = yacc_keta(strItem.substring(i));
		i += aKeta[1];

		int[] aPercent;
		aPercent = yacc_percent(strItem.substring(i));
		i += aPercent[1];
		
		int[] aWari;
		aWari = yacc_wari(strItem.substring(i));
		i += aWari[1];
		
		int[] aDozen;
		aDozen = yacc_dozen(strItem.substring(i));
		i += aDozen[1];
		
		int[] aUnit;
		aUnit = yacc_unit(strItem.substring(i));
		i += aUnit[3];
		
		UnitValue expr = new UnitValue(bv, aUnit[0], aUnit[1], aUnit[2], aKeta[0], aPercent[0], aWari[0], aDozen[0], numberNotation, periodNotation, commaNotation, plus);
		
		return expr;
	}

	
	/**
	 * Like yacc_numeric, but a leading prefix unit supplies the value's unit and no trailing unit
	 * is read.
	 */
	private UnitValue yacc_pre_numeric(String strItem, int plus){
		int i;
		int match;
		int numberNotation = 0;
		int periodNotation = 0;
		int commaNotation = 0;

		int[] aUnit;
		aUnit = yacc_pre_unit(strItem);
		
		// Digits are scanned in the text after the prefix, so i counts from there until aUnit[3]
		// is added back.
		char[] srcStr = strItem.substring(aUnit[3]).toCharArray();
		char[] dstStr = new char[srcStr.length];
		int j = 0;
		for(i=0; i<srcStr.length; i++){
			match = -1;
			match = UnitValue.STR_NUMBER_LIST[0].indexOf(srcStr[i]);
			if(-1==match){
				if(bNumberZenkaku && (-1!=(match = UnitValue.STR_NUMBER_LIST[1].indexOf(srcStr[i])))){
					if(0==numberNotation){
						numberNotation = 1;
					}
				} else if(bNumberKanji && (-1!=(match = UnitValue.STR_NUMBER_LIST[2].indexOf(srcStr[i])))){
					if(0==numberNotation){
						numberNotation = 2;
					}
				} else if(bNumberKyu){
					match = UnitValue.STR_NUMBER_LIST[3].indexOf(srcStr[i]);
					if(-1!=match){
						if(0==numberNotation){
							numberNotation = 2;
						}
						if(1!=numberNotation){
							numberNotation = 3;
						}
					}
				}
			}
			if(-1==match){
				match = checkPeriod(srcStr[i]);
				if(-1==match){
					match = checkComma(srcStr[i]);
					if(-1==match){
						break;
					} else {
						commaNotation = match+1;
					}
				} else {
					if(-1!=new String(dstStr, 0, j).indexOf(PERIOD.charAt(0))) break;
					periodNotation = match;
					dstStr[j] = PERIOD.charAt(0);
					j++;
				}
			} else {
				dstStr[j] = UnitValue.STR_NUMBER_LIST[0].charAt(match);
				j++;
			}
		}

		String str = new String(dstStr);
		str = str.substring(0, j);
		
		// lex_pre_numeric lets a comma come first, so only commas may follow the prefix unit; that
		// reads as 0, like a lone period.
		BigValue bv = new BigValue(str.isEmpty() ? "0" : str);

		// Converts i into a position in strItem: a one-character prefix followed by "12" gives i =
		// 2, then 3.
		i += aUnit[3];

		int[] aKeta;
		aKeta = yacc_keta(strItem.substring(i));
		i += aKeta[1];

		int[] aPercent;
		aPercent = yacc_percent(strItem.substring(i));
		i += aPercent[1];
		
		int[] aWari;
		aWari = yacc_wari(strItem.substring(i));
		i += aWari[1];
		
		int[] aDozen;
		aDozen = yacc_dozen(strItem.substring(i));
		i += aDozen[1];
		
		UnitValue expr = new UnitValue(bv, aUnit[0], aUnit[1], aUnit[2], aKeta[0], aPercent[0], aWari[0], aDozen[0], numberNotation, periodNotation, commaNotation, plus);

		return expr;
	}

	
	/**
	 * Finds a keta suffix after leading spaces and returns its list index and the characters used,
	 * or {0, 0}. Entries are tried from the end of STR_KETA_LIST, and index 0 is never matched, so
	 * 0 means none.
	 */
	private int[] yacc_keta(String str){
		// Spaces and reserved spans between the number and its suffix are skipped within str, as
		// lex_keta skipped them, and count in the length returned.
		int sp = skip_space(str);
		int[] ret = new int[2];
		for(int i=UnitValue.STR_KETA_LIST.length-1; 0<i; i--){
			if(str.startsWith(UnitValue.STR_KETA_LIST[i], sp)) {
				ret[0] = i;
				ret[1] = sp + UnitValue.STR_KETA_LIST[i].length();
				return ret;
			}
		}
		ret[0] = 0;
		ret[1] = 0;
		return ret;
	}

	
	/**
	 * Returns checkPercent's kind and length with the skipped spaces added to the length; those
	 * spaces count even when no percent is found, as in yacc_wari and yacc_dozen.
	 */
	private int[] yacc_percent(String str){
		int sp = skip_space(str);
		int[] ret = checkPercent(str.substring(sp));
		ret[1] += sp;
		return ret;
	}

	private int[] yacc_wari(String str){
		int sp = skip_space(str);
		int[] ret = checkWari(str.substring(sp));
		ret[1] += sp;
		return ret;
	}

	private int[] yacc_dozen(String str){
		int sp = skip_space(str);
		int[] ret = checkDozen(str.substring(sp));
		ret[1] += sp;
		return ret;
	}

	/**
	 * Searches each unit spelling STR_UNIT_LIST[i][j][k] from the last category down, skipping
	 * index 0 at each level; the first match returns {i, j, k, length including spaces}. With no
	 * match all four stay 0, so spaces are not counted.
	 */
	private int[] yacc_unit(String str){
		int sp = skip_space(str);
		int[] ret = new int[4];
loop:	for(int i=UnitValue.STR_UNIT_LIST.length-1; 0<i; i--){
			for(int j=1; j<UnitValue.STR_UNIT_LIST[i].length; j++){
				for(int k=1; k<UnitValue.STR_UNIT_LIST[i][j].length; k++){
					if(str.startsWith(UnitValue.STR_UNIT_LIST[i][j][k], sp)) {
						ret[0] = i;
						ret[1] = j;
						ret[2] = k;
						ret[3] = sp + UnitValue.STR_UNIT_LIST[i][j][k].length();
						break loop;
					}
				}
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Compares the start of str with each prefix unit in PRE_UNIT order; the first match returns
	 * its three STR_UNIT_LIST indices and its length, otherwise all zeros.
	 */
	private int[] yacc_pre_unit(String str){
		skip_space();
		int[] ret = new int[4];
		for(int i=0; i<UnitValue.PRE_UNIT.length; i++){
			if(str.startsWith(UnitValue.STR_UNIT_LIST[UnitValue.PRE_UNIT[i][0]][UnitValue.PRE_UNIT[i][1]][UnitValue.PRE_UNIT[i][2]])) {
				ret[0] = UnitValue.PRE_UNIT[i][0];
				ret[1] = UnitValue.PRE_UNIT[i][1];
				ret[2] = UnitValue.PRE_UNIT[i][2];
				ret[3] = UnitValue.STR_UNIT_LIST[UnitValue.PRE_UNIT[i][0]][UnitValue.PRE_UNIT[i][1]][UnitValue.PRE_UNIT[i][2]].length();
				return ret;
			}
		}
		ret[0] = 0;
		ret[1] = 0;
		ret[2] = 0;
		ret[3] = 0;
		return ret;
	}

	
	
	
	
	
	
	
	
	
	
	

	/**
	 * Scan position in strExpression, shared by lex and every parser level and kept between 0 and
	 * the text length.
	 */
	private int index;
	/**
	 * Returns the next token code and advances index past it. Checks run in a fixed order:
	 * brackets, signs, multiply, divide, power, root, a number starting with a digit or period,
	 * then a prefix unit with a number. A character matching none is passed over by skip() and
	 * lexing retries, so unknown text is ignored.
	 */
	private int lex(){
		skip_space();
		int length = strExpression.length();
		// At the end EOF comes back on every call, which is how every parser loop stops.
		if(index==length) return EOF;
		char ch = strExpression.charAt(index);
		intItem = lexKakkoLeft(ch);
		if(-1!=intItem){
			index++;
			return KAKKO_LEFT;
		}
		intItem = lexKakkoRight(ch);
		if(-1!=intItem){
			index++;
			return KAKKO_RIGHT;
		}
		intItem = lexPlus(ch);
		if(-1!=intItem) {
			index++;
			return PLUS;
		}
		intItem = lexMinus(ch);
		if(-1!=intItem){
			index++;
			return MINUS;
		}
		intItem = lexMult(ch);
		if(-1!=intItem){
			index++;
			return MULT;
		}
		intItem = lexDiv(ch);
		if(-1!=intItem){
			index++;
			return DIV;
		}
		intItem = lexPow(ch);
		if(-1!=intItem){
			index++;
			return POW;
		}
		intItem = LIST_POWER_ROOT.indexOf(ch);
		if(-1!=intItem){
			index++;
			return POWER_ROOT;
		}
		boolean b;
		b = lex_number(ch);
		if(true==b){
			// lex_numeric stores the whole token, suffixes included, in strItem.
			lex_numeric();
			return ITEM;
		}
		// A prefix unit without a following number falls through to skip(), which passes over one
		// character and retries.
		b = lex_pre_unit();
		if(true==b){
			b = lex_pre_numeric();
			if(true==b){
				return PRE_ITEM;
			}
		}
		if(skip()){
			int lex = lex();
			return lex;
		} else {
			// skip() fails only at the end of text or at a reserved-span start with no end, and
			// either case ends the token stream.
			return EOF;
		}
	}

	/**
	 * Returns 0 for the ASCII plus, 1 for the full-width plus while enabled, and -1 otherwise.
	 */
	private int lexPlus(char ch){
		if(LIST_PLUS.charAt(0)==ch){
			return 0;
		}
		if(bPlusZenkaku && (LIST_PLUS.charAt(1)==ch)){
			return 1;
		}
		return -1;
	}

	/**
	 * Variant codes 0 to 6 follow the literal string's positions; only position 0 is accepted
	 * without a flag.
	 */
	private int lexMinus(char ch){
		if("-－―ー‐△▲".charAt(0)==ch){
			return 0;
		}
		if(bMinusZenkaku && ("-－―ー‐△▲".charAt(1)==ch)){
			return 1;
		}
		if(bMinusDash && ("-－―ー‐△▲".charAt(2)==ch)){
			return 2;
		}
		if(bMinusChouon && ("-－―ー‐△▲".charAt(3)==ch)){
			return 3;
		}
		if(bMinusHyphen && ("-－―ー‐△▲".charAt(4)==ch)){
			return 4;
		}
		if(bMinusSankakuWhite && ("-－―ー‐△▲".charAt(5)==ch)){
			return 5;
		}
		if(bMinusSankakuBlack && ("-－―ー‐△▲".charAt(6)==ch)){
			return 6;
		}
		return -1;
	}
	
	private int lexMult(char ch){
		if(LIST_MULT.charAt(0)==ch){
			return 0;
		}
		if(bMultZenkaku && (LIST_MULT.charAt(1)==ch)){
			return 1;
		}
		if(bMultKakeru && (LIST_MULT.charAt(2)==ch)){
			return 2;
		}
		return -1;
	}
	
	
	private int lexDiv(char ch){
		if(LIST_DIV.charAt(0)==ch){
			return 0;
		}
		if(bDivideZenkaku && (LIST_DIV.charAt(1)==ch)){
			return 1;
		}
		if(bDivideWaru && (LIST_DIV.charAt(2)==ch)){
			return 2;
		}
		return -1;
	}
	
	

	private int lexPow(char ch){
		if(LIST_POW.charAt(0)==ch){
			return 0;
		}
		if(bPowZenkaku && (LIST_POW.charAt(1)==ch)){
			return 1;
		}
		return -1;
	}

	
	/**
	 * The variant code is the bracket's list position; lexKakkoRight applies the same flag per
	 * position, so switching a pair off disables both sides.
	 */
	private int lexKakkoLeft(char ch){
		if(LIST_KAKKO_LEFT.charAt(0)==ch){
			return 0;
		}
		if(bKakkoHanChu && (LIST_KAKKO_LEFT.charAt(1)==ch)){
			return 1;
		}
		if(bKakkoHanDai && (LIST_KAKKO_LEFT.charAt(2)==ch)){
			return 2;
		}
		if(bKakkoZenShou && (LIST_KAKKO_LEFT.charAt(3)==ch)){
			return 3;
		}
		if(bKakkoZenChu && (LIST_KAKKO_LEFT.charAt(4)==ch)){
			return 4;
		}
		if(bKakkoZenDai && (LIST_KAKKO_LEFT.charAt(5)==ch)){
			return 5;
		}
		if(bKakkoZenSumi && (LIST_KAKKO_LEFT.charAt(6)==ch)){
			return 6;
		}
		if(bKakkoKikkou && (LIST_KAKKO_LEFT.charAt(7)==ch)){
			return 7;
		}
		
		return -1;
	}
	
	private int lexKakkoRight(char ch){
		if(LIST_KAKKO_RIGHT.charAt(0)==ch){
			return 0;
		}
		if(bKakkoHanChu && (LIST_KAKKO_RIGHT.charAt(1)==ch)){
			return 1;
		}
		if(bKakkoHanDai && (LIST_KAKKO_RIGHT.charAt(2)==ch)){
			return 2;
		}
		if(bKakkoZenShou && (LIST_KAKKO_RIGHT.charAt(3)==ch)){
			return 3;
		}
		if(bKakkoZenChu && (LIST_KAKKO_RIGHT.charAt(4)==ch)){
			return 4;
		}
		if(bKakkoZenDai && (LIST_KAKKO_RIGHT.charAt(5)==ch)){
			return 5;
		}
		if(bKakkoZenSumi && (LIST_KAKKO_RIGHT.charAt(6)==ch)){
			return 6;
		}
		if(bKakkoKikkou && (LIST_KAKKO_RIGHT.charAt(7)==ch)){
			return 7;
		}
		
		return -1;
	}
	
	/**
	 * Undoes the last lex() call, using strItem's length for items and one character for operators
	 * and brackets. It must follow that lex() directly, since another call overwrites strItem.
	 * Spaces lex skipped before the token stay skipped, which does no harm because they would be
	 * skipped again.
	 */
	private void lex_reverse(int lex){
		switch(lex) {
		case ITEM:
		case PRE_ITEM:
			index = index - strItem.length();
			break;
		case KAKKO_LEFT:
		case KAKKO_RIGHT:
		case PLUS:
		case MINUS:
		case MULT:
		case DIV:
		case POW:
		case POWER_ROOT:
			index--;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts on a character lex_number accepted and consumes a run of digits, separators and
	 * periods, then any keta, percent, wari, dozen and unit suffix, each after optional spaces.
	 * The span from the start, with spaces and suffixes, becomes strItem.
	 */
	private void lex_numeric(){
		int length = strExpression.length();
		int old_index = index;
		index++;
		char ch;
		
loop:		for(;;){
			if(index==length) break;
			ch = strExpression.charAt(index);
			if(true==lex_number(ch)){
				index++;
			} else {
				int comma = checkComma(ch);
				if(-1==comma){
					int period = checkPeriod(ch);
					if(-1==period){
						break loop;
					} else {
						index++;
					}
				} else {
					index++;
				}
			}
		}
		lex_keta();
		lex_percent();
		lex_wari();
		lex_dozen();
		lex_unit();
		strItem = strExpression.substring(old_index, index);
	}
	
	

	/**
	 * Consumes a prefix unit followed directly by a digit, separator or period, then the digits
	 * and the keta, percent, wari and dozen suffixes, but no trailing unit. Returns false and
	 * restores index when the character after the prefix cannot start a number.
	 */
	private boolean lex_pre_numeric(){
		int old_index = index;

//		プレユニットのインデックスを進める
		for(int i=0; i<UnitValue.PRE_UNIT.length; i++){
			if(strExpression.startsWith(UnitValue.STR_UNIT_LIST[UnitValue.PRE_UNIT[i][0]][UnitValue.PRE_UNIT[i][1]][UnitValue.PRE_UNIT[i][2]], index)){
				index = index + UnitValue.STR_UNIT_LIST[UnitValue.PRE_UNIT[i][0]][UnitValue.PRE_UNIT[i][1]][UnitValue.PRE_UNIT[i][2]].length();
				break;
			}
		}

		
		int length = strExpression.length();
		char ch;

		D.dprint(strExpression);
		D.dprint(index);
		
//		プレユニットで式が終わる場合は数値なし
		if(index==length){
			// index stays after the prefix here, and lex's skip() then finds the end and returns
			// EOF.
			return false;
		}
		ch = strExpression.charAt(index);
		if(true==lex_number(ch)){
		} else {
			int comma = checkComma(ch);
			if(-1==comma){
				int period = checkPeriod(ch);
				if(-1==period){
					// A space between prefix and digits also fails here, since no spaces are
					// skipped after the prefix.
					index = old_index;
					return false;
				}
			}
		}
		

loop:		for(;;){
			if(index==length) break;
			ch = strExpression.charAt(index);
			if(true==lex_number(ch)){
				index++;
			} else {
				int comma = checkComma(ch);
				if(-1==comma){
					int period = checkPeriod(ch);
					if(-1==period){
						break loop;
					} else {
						index++;
					}
				} else {
					index++;
				}
			}
		}
		lex_keta();
		lex_percent();
		lex_wari();
		lex_dozen();
		strItem = strExpression.substring(old_index, index);

		return true;
	}

	
	
	
	/**
	 * True for a digit of any enabled notation or for a period, so ".5" starts a number;
	 * separators cannot start one.
	 */
	private boolean lex_number(char ch){
		int match;
		match = UnitValue.STR_NUMBER_LIST[0].indexOf(ch);
		if(-1!=match) return true;
		if(bNumberZenkaku){
			match = UnitValue.STR_NUMBER_LIST[1].indexOf(ch);
			if(-1!=match){
				return true;
			}
		}
		if(bNumberKanji){
			match = UnitValue.STR_NUMBER_LIST[2].indexOf(ch);
			if(-1!=match){
				return true;
			}
		}
		if(bNumberKyu){
			match = UnitValue.STR_NUMBER_LIST[3].indexOf(ch);
			if(-1!=match){
				return true;
			}
		}
		
		if(-1!=checkPeriod(ch)){
			return true;
		}
		
		return false;
	}
	
	

	/**
	 * Skips spaces, then advances over the first keta spelling found, searching from the last list
	 * entry down; returns its index or -1.
	 */
	private int lex_keta(){
		skip_space();
		for(int i=UnitValue.STR_KETA_LIST.length-1; 0<i; i--){
			if(strExpression.startsWith(UnitValue.STR_KETA_LIST[i], index)) {
				index += UnitValue.STR_KETA_LIST[i].length();
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Advances over a percent spelling and returns its kind 1 to 4, or -1 with index left after
	 * the skipped spaces; the wari and dozen readers work the same way.
	 */
	private int lex_percent(){
		skip_space();
		String str = strExpression.substring(index);
		int[] ret = checkPercent(str);
		if(ret[0]==0) return -1;
		index += ret[1];
		return ret[0];
	}
	
	private int lex_wari(){
		skip_space();
		String str = strExpression.substring(index);
		int[] ret = checkWari(str);
		if(ret[0]==0) return -1;
		index += ret[1];
		return ret[0];
	}
	
	private int lex_dozen(){
		skip_space();
		String str = strExpression.substring(index);
		int[] ret = checkDozen(str);
		if(ret[0]==0) return -1;
		index += ret[1];
		return ret[0];
	}
	
	
	
	/**
	 * Advances over the first unit spelling found, searched as in yacc_unit, and returns only its
	 * category index i.
	 */
	private int lex_unit(){
		skip_space();
loop:		for(int i=UnitValue.STR_UNIT_LIST.length-1; 0<i; i--){
			for(int j=1; j<UnitValue.STR_UNIT_LIST[i].length; j++){
				for(int k=1; k<UnitValue.STR_UNIT_LIST[i][j].length; k++){
					if(strExpression.startsWith(UnitValue.STR_UNIT_LIST[i][j][k], index)){
						index += UnitValue.STR_UNIT_LIST[i][j][k].length();
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Only tests for a prefix unit at index after skipping spaces; the prefix itself is consumed
	 * later by lex_pre_numeric.
	 */
	private boolean lex_pre_unit(){
		skip_space();
		for(int i=0; i<UnitValue.PRE_UNIT.length; i++){
			if(strExpression.startsWith(UnitValue.STR_UNIT_LIST[UnitValue.PRE_UNIT[i][0]][UnitValue.PRE_UNIT[i][1]][UnitValue.PRE_UNIT[i][2]], index)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Advances past SPACE characters and, when reserved spans are on, past whole spans from start
	 * through end character, until neither is found. With start '<' and end '>', " <a> 5" is
	 * skipped up to the 5. An unterminated start restores index to it and stops.
	 */
	private void skip_space(){
		int length = strExpression.length();
loop:	for(;;){
			if(index==length) return;
			char ch = strExpression.charAt(index);
			if(-1!=SPACE.indexOf(ch)){
				index++;
				continue loop;
			}
			if(true==bLeap){
				if(ch==chStartLeap){
					int old_index = index;
loop_skip:	for(;;){
						index++;
						if(index==length){
							index = old_index;
							break loop;
						}
						ch = strExpression.charAt(index);
						if(ch==chEndLeap){
							index++;
							// The recursion keeps going because a span may be followed by more
							// spaces or another span.
							skip_space();
							return;
						}
					}
				} else {
					break loop;
				}
			} else {
				break loop;
			}
		}
	}
	
	
	// How many characters skip_space() would skip at the start of str.
	private int skip_space(String str){
		// A separate Expression with the same span settings leaves this instance's index
		// untouched.
		Expression expr = new Expression(str, bLeap, chStartLeap, chEndLeap);
		expr.skip_space();
		return expr.index;
	}
	
	/**
	 * Passes over one unrecognized character, or over a whole reserved span when index is on its
	 * start character. Returns false at the end of text, or when the span never ends, in which
	 * case index is restored.
	 */
	private boolean skip(){
		int length = strExpression.length();
		if(index==length){
			return false;
		}
		if(true==bLeap){
			char ch = strExpression.charAt(index);
			if(ch==chStartLeap){
				int old_index = index;
loop_skip:	for(;;){
					index++;
					if(index==length){
						index = old_index;
						return false;
					}
					ch = strExpression.charAt(index);
					if(ch==chEndLeap){
						index++;
						return true;
					}
				}
			} else {
				index++;
			}
		} else {
			index++;
		}

		return true;
	}
	
	
	
	
	
	/**
	 * Returns 0 for the plain point, 1 or 2 for the alternates while enabled, else -1;
	 * yacc_numeric stores this code as periodNotation.
	 */
	private int checkPeriod(char ch){
		if(PERIOD.charAt(0)==ch){
			return 0;
		}
		if(bPeriodZenkaku && (PERIOD.charAt(1)==ch)){
			return 1;
		}
		if(bPeriodMaru && (PERIOD.charAt(2)==ch)){
			return 2;
		}
		return -1;
	}

	/**
	 * Position 0 of the literal, an underscore, is never compared, so codes 0 to 2 come from
	 * positions 1 to 3.
	 */
	private int checkComma(char ch){
		if("_,，、".charAt(1)==ch){
			return 0;
		}
		if(bCommaZenkaku && ("_,，、".charAt(2)==ch)){
			return 1;
		}
		if(bCommaTen && ("_,，、".charAt(3)==ch)){
			return 2;
		}
		return -1;
	}
	

	/**
	 * Tries STR_PERCENT_LIST entries 1 to 4 in that order, each under its own flag (entry 3 under
	 * bPercentZenmoji, entry 4 under bPercentHanmoji). Returns {entry, length} for the first match
	 * at the start of str, or {0, 0}.
	 */
	private int[] checkPercent(String str){
		int[] aRet = new int[2];
		
		if(bPercentHankaku){
			int ret = checkPercentSub(str, 1);
			if(0!=ret){
				aRet[0] = 1;
				aRet[1] = ret;
				return aRet;
			}
		}
		if(bPercentZenkaku){
			int ret = checkPercentSub(str, 2);
			if(0!=ret){
				aRet[0] = 2;
				aRet[1] = ret;
				return aRet;
			}
		}
		if(bPercentZenmoji){
			int ret = checkPercentSub(str, 3);
			if(0!=ret){
				aRet[0] = 3;
				aRet[1] = ret;
				return aRet;
			}
		}
		if(bPercentHanmoji){
			int ret = checkPercentSub(str, 4);
			if(0!=ret){
				aRet[0] = 4;
				aRet[1] = ret;
				return aRet;
			}
		}
		aRet[0] =0;
		aRet[1] =0;
		return aRet;
	}

	private int checkPercentSub(String str, int indexPercent){
		int ret;
		if(str.startsWith(UnitValue.STR_PERCENT_LIST[indexPercent])){
			ret = UnitValue.STR_PERCENT_LIST[indexPercent].length();
		} else {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Only entry 1 of STR_WARI_LIST is recognized, and only while bWariZenmoji is set; returns {1,
	 * length} or {0, 0}.
	 */
	private int[] checkWari(String str){
		int[] ret = new int[2];

		if(bWariZenmoji){
			if(str.startsWith(UnitValue.STR_WARI_LIST[1])){
				ret[0] = 1;
				ret[1] =UnitValue.STR_WARI_LIST[1].length();
				return ret;
			}
		}
		ret[0] =0;
		ret[1] =0;
		return ret;
	}

	
	/**
	 * Entry 1 is tried under bDozenZenmoji before entry 2 under bDozenHanmoji; returns {entry,
	 * length} or {0, 0}.
	 */
	private int[] checkDozen(String str){
		int[] aRet = new int[2];
		
		if(bDozenZenmoji){
			int ret = checkDozenSub(str, 1);
			if(0!=ret){
				aRet[0] = 1;
				aRet[1] = ret;
				return aRet;
			}
		}
		if(bDozenHanmoji){
			int ret = checkDozenSub(str, 2);
			if(0!=ret){
				aRet[0] = 2;
				aRet[1] = ret;
				return aRet;
			}
		}
		aRet[0] =0;
		aRet[1] =0;
		return aRet;
	}

	private int checkDozenSub(String str, int indexDozen){
		int ret;
		if(str.startsWith(UnitValue.STR_DOZEN_LIST[indexDozen])){
			ret = UnitValue.STR_DOZEN_LIST[indexDozen].length();
		} else {
			ret = 0;
		}
		return ret;
	}

	
	
	
	
	
	
	
	
	
	

	/**
	 * Parses from the start of the text and returns null when the first term fails, as with empty
	 * text, "2/0" or "0^2". A failing later term after + or - instead ends parsing with the total
	 * so far.
	 */
	public UnitValue value(){
		UnitValue value = yacc();
		
		return value;
	}
	
	
	/**
	 * Index where the last value() call left the scanner, which tells how much of the text formed
	 * the expression; "1 2" gives 2. Before any parse it is 0.
	 */
	public int validExpression(){
		
		
		return this.index;
	}
	

	@Override
	public String toString() {
		return strExpression;
	}
}
