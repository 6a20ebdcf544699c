/*
 * Holds an exact number together with its unit and the notation it was read in, does arithmetic on
 * it, and writes it back in that same notation. The constructor applies the magnitude word,
 * percent, wari and dozen suffixes once. Every later value comes from derive, which passes zeros
 * for those suffixes so no value is scaled twice. add and subtract first convert the right side
 * into the left side's unit through the factor table; the other operations use the raw values.
 * write turns BigValue's plain decimal string into the stored digits, separators, minus sign and
 * unit placement.
 */
package value;

import java.math.BigInteger;

/**
 * 単位と表記を持つ数値。値は BigValue で正確に保持し、読み取った時の数字・小数点・桁区切り・
 * マイナス記号の表記と単位の綴りで書き戻します。
 * 各表の添字 0 は「なし」を表す予備で、照合には使いません。
 */
public class UnitValue {

//	数字（文字列中の位置が数値）：半角、全角、漢数字、大字
	public static final String[] STR_NUMBER_LIST = {
		"0123456789",
		"０１２３４５６７８９",
		"〇一二三四五六七八九",
		"零壱弐参肆伍陸漆捌玖",
	};

//	桁（添字 i が 10^i）。後ろから照合するので、長い語は接頭語より後に置く
	public static final String[] STR_KETA_LIST = {
		"", "十", "百", "千", "万", "十万", "百万", "千万",
		"億", "十億", "百億", "千億", "兆", "十兆", "百兆", "千兆", "京",
	};

//	パーセント（÷100）、割（÷10）、ダース（×12）
	public static final String[] STR_PERCENT_LIST = {"", "%", "％", "パーセント", "ﾊﾟｰｾﾝﾄ"};
	public static final String[] STR_WARI_LIST = {"", "割"};
	public static final String[] STR_DOZEN_LIST = {"", "ダース", "ﾀﾞｰｽ"};

//	単位 [種類][単位][綴り]。種類は後ろから、単位と綴りは前から照合するので、
//	短い綴りが長い綴りを隠さない順に並べる（面積は長さより後、mm は m より前）
	public static final String[][][] STR_UNIT_LIST = {
		{{""}},
//		1: 円
		{{""}, {"", "円", "￥", "¥"}},
//		2: ドル
		{{""}, {"", "ドル", "＄"}},
//		3: 長さ
		{{""},
			{"", "mm", "ｍｍ", "㎜", "ミリメートル", "ミリ"},
			{"", "cm", "ｃｍ", "㎝", "センチメートル", "センチ"},
			{"", "m", "ｍ", "メートル"},
			{"", "km", "ｋｍ", "㎞", "キロメートル"}},
//		4: 面積
		{{""},
			{"", "㎡", "m²", "ｍ²", "平方メートル"},
			{"", "㎢", "km²", "ｋｍ²", "平方キロメートル"}},
//		5: 株
		{{""}, {"", "株"}},
	};

//	同じ種類の基準単位に対する倍率（STR_UNIT_LIST[i][j] に対応）
	private static final String[][] STR_FACTOR_LIST = {
		{""},
		{"", "1"},
		{"", "1"},
		{"", "0.001", "0.01", "1", "1000"},
		{"", "1", "1000000"},
		{"", "1"},
	};

//	数値の前に書く単位 {i, j, k}
	public static final int[][] PRE_UNIT = {
		{1, 1, 2},
		{1, 1, 3},
		{2, 1, 2},
	};

	/**
	 * Indexed directly by periodNotation, so notation 0 is '.'. STR_COMMA is indexed with
	 * commaNotation - 1 instead, because 0 there means the input had no separator.
	 */
	private static final String STR_PERIOD = ".．。";
	private static final String STR_COMMA = ",，、";
	/**
	 * Indexed directly by plus, so notation 0 writes '-'.
	 */
	private static final String STR_MINUS = "-－―ー‐△▲";

	private final BigValue value;
	private final int unitKind;
	private final int unitIndex;
	private final int unitSpell;
	private final int numberNotation;
	private final int periodNotation;
	private final int commaNotation;
	private final int plus;

	/**
	 * keta is a power of ten, so "3万" arrives as 3 with keta 4. The suffixes apply in the order
	 * magnitude, percent, wari, dozen, so 5 with percent becomes 0.05.
	 */
	public UnitValue(BigValue bv, int i, int j, int k, int keta, int percent, int wari, int dozen, int numberNotation, int periodNotation, int commaNotation, int plus) {
		BigValue v = bv;
		if (keta != 0) v = v.multiply(new BigValue(BigInteger.TEN.pow(keta)));
		if (percent != 0) v = v.divide(new BigValue(100));
		if (wari != 0) v = v.divide(new BigValue(10));
		if (dozen != 0) v = v.multiply(new BigValue(12));
		this.value = v;
		this.unitKind = i;
		this.unitIndex = j;
		this.unitSpell = k;
		this.numberNotation = numberNotation;
		this.periodNotation = periodNotation;
		this.commaNotation = commaNotation;
		this.plus = plus;
	}

//	値だけを差し替える。単位は左辺、無ければ右辺 other のものを使う
	private UnitValue derive(BigValue bv, UnitValue other) {
		// The unit comes from the left side unless it has none. Notation always stays the left
		// side's. negate passes null, so it keeps its own unit even when that is kind 0.
		UnitValue u = (unitKind != 0 || other == null) ? this : other;
		// Zeros for the four scaling arguments keep an already scaled value from being multiplied
		// again.
		return new UnitValue(bv, u.unitKind, u.unitIndex, u.unitSpell, 0, 0, 0, 0, numberNotation, periodNotation, commaNotation, plus);
	}

//	同じ種類の単位なら、右辺の値を左辺の単位に換算する
	private BigValue convert(UnitValue other) {
		// The value passes through unchanged when the left side has no unit, the kinds differ or
		// the units match. This is why 1株+2円 gives 3株.
		if (unitKind == 0 || unitKind != other.unitKind || unitIndex == other.unitIndex) return other.value;
		BigValue from = new BigValue(STR_FACTOR_LIST[unitKind][other.unitIndex]);
		BigValue to = new BigValue(STR_FACTOR_LIST[unitKind][unitIndex]);
		// Example: 1m-30cm gives 30 × 0.01 / 1 = 0.3, and 1 - 0.3 = 0.7. Likewise 1km² onto ㎡ is 1
		// × 1000000 / 1.
		return other.value.multiply(from).divide(to);
	}

	public UnitValue add(UnitValue other) {
		return derive(value.add(convert(other)), other);
	}

	public UnitValue subtract(UnitValue other) {
		return derive(value.subtract(convert(other)), other);
	}

	/**
	 * Units are not converted for products, quotients or powers; only the unit choice in derive
	 * applies.
	 */
	public UnitValue multiply(UnitValue other) {
		return derive(value.multiply(other.value), other);
	}

	public UnitValue divide(UnitValue other) {
		return derive(value.divide(other.value), other);
	}

	public UnitValue pow(UnitValue other, int precision, int effective) {
		return derive(value.pow(other.value, precision, effective), other);
	}

	public UnitValue powerRoot(UnitValue other, int precision, int effective) {
		return derive(value.powerRoot(other.value, precision, effective), other);
	}

	public UnitValue negate() {
		return derive(value.negate(), null);
	}

	public int signum() {
		return value.signum();
	}

	public boolean isZero() {
		return value.isZero();
	}

	public BigValue bigValue() {
		return value;
	}

	@Override
	public String toString() {
		return toString(BigValue.MAX_PLACE);
	}

	public String toString(long place) {
		return write(value.toString(place), false, false, false, true);
	}

	/**
	 * bNoUnit drops the unit, and bNoComma suppresses separators even if the input had them.
	 */
	public String toString(long place, boolean bHankaku, boolean bNoComma, boolean bNoUnit) {
		return write(value.toString(place), bHankaku, bNoComma, false, !bNoUnit);
	}

	/**
	 * bComma forces separators even when the input had none; those are then ASCII commas.
	 */
	public String toString(long place, int rounding, boolean bHankaku, boolean bComma) {
		return write(value.toString(place, rounding), bHankaku, false, bComma, true);
	}

//	BigValue の文字列（[-]数字[.数字]）を、この値の表記と単位で書く
//	桁区切りは入力にあった時（bComma なら常に）だけ、入力の文字（bHankaku か入力に無ければ ','）で入れる
	private String write(String str, boolean bHankaku, boolean bNoComma, boolean bComma, boolean bUnit) {
		// A zero char means no separators are written.
		char comma = 0;
		if (!bNoComma && (commaNotation != 0 || bComma)) {
			comma = (bHankaku || commaNotation == 0) ? ',' : STR_COMMA.charAt(commaNotation - 1);
		}
		StringBuilder sb = new StringBuilder();
		boolean bMinus = str.startsWith("-");
		if (bMinus) str = str.substring(1);
		// Digit sets are positional, so each ASCII digit's code minus '0' picks its glyph; 3500 in
		// kanji becomes 三五〇〇, not 三千五百.
		String digits = STR_NUMBER_LIST[bHankaku ? 0 : numberNotation];
		// end marks where integer digits stop, so separators never enter the fraction.
		int end = str.indexOf('.');
		if (end == -1) end = str.length();
		for (int n = 0; n < str.length(); n++) {
			char ch = str.charAt(n);
			if (ch == '.') {
				sb.append(bHankaku ? '.' : STR_PERIOD.charAt(periodNotation));
				continue;
			}
			// A separator goes before a digit when the integer digits left, end - n, are a
			// multiple of three and it is not the first digit. For "3000", end is 4 and n=1 gives
			// 3, so the result is 3,000.
			if (comma != 0 && n < end && n > 0 && (end - n) % 3 == 0) sb.append(comma);
			sb.append(digits.charAt(ch - '0'));
		}

		// An ASCII minus is forced when half-width output is asked for.
		String strSign = bMinus ? String.valueOf(bHankaku ? '-' : STR_MINUS.charAt(plus)) : "";
		if (!bUnit || unitKind == 0) return strSign + sb;
		String strUnit = STR_UNIT_LIST[unitKind][unitIndex][unitSpell];
		// PRE_UNIT holds the triples whose spelling goes before the digits (￥, ¥, ＄). The sign
		// still leads, giving -＄5.
		for (int[] pre : PRE_UNIT) {
			if (pre[0] == unitKind && pre[1] == unitIndex && pre[2] == unitSpell) return strSign + strUnit + sb;
		}
		return strSign + sb + strUnit;
	}
}
