/*
 * Holds an exact rational number as numerator / (denominator * 10^scale); a negative scale
 * multiplies by 10^-scale instead, so "12.5" is stored exactly as 125 with scale 1. The parsing
 * and integer constructors build values, and add, subtract, multiply and divide combine them. Each
 * of those four returns a new instance passed through regulate, which makes the denominator
 * positive, strips common factors 2, 3, 5 and 7, and moves factors of ten into the scale. The
 * primitive conversions, the toString variants and the round methods apply the scale as a power of
 * ten before producing a result. pow splits a rational exponent into an integer power and a
 * Newton-method root; the methods shown never modify an existing instance.
 */
package value;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public class BigValue extends Number{
	
	/**
	 * Multiplying by this value negates a numerator in both parsers and in subtract.
	 */
	private static final BigInteger INT_MINUS = new BigInteger("-1");
	/**
	 * floatValue and doubleValue apply a large scale in steps of 10^POW_MAX.
	 */
	private static final int POW_MAX = 100;//10の累乗で一度に扱う桁数

	//*******************************定数***********************************
	public static final BigValue ONE = new BigValue(BigInteger.ONE,BigInteger.ONE,0);
	public static final BigValue TEN = new BigValue(BigInteger.TEN,BigInteger.ONE,0);
	public static final BigValue ZERO = new BigValue(BigInteger.ZERO,BigInteger.ONE,0);
	public static final BigValue MINUS_ONE = new BigValue(INT_MINUS,BigInteger.ONE,0);
	/**
	 * round adds or subtracts this one-half before truncating toward zero.
	 */
	public static final BigValue HALF = new BigValue(BigInteger.ONE,new BigInteger("2"),0);

	public static final int MAX_FLOAT_PLACE = 9;	//float型の最大桁
	public static final int MAX_DOUBLE_PLACE = 19;	//double型の最大桁

	/**
	 * Number of fractional digits that toString() asks toString(long) for.
	 */
	public static final long MAX_PLACE = 13;	//出力される最大桁数

	/**
	 * Rounding modes for toString(long, int); the switch there has no default, so any other number
	 * leaves the digits cut like ROUND_DOWN.
	 */
	public static final int ROUND_DOWN = 0;		//切り捨て
	public static final int ROUND_SHISHAGONYU = 1;	//四捨五入
	public static final int ROUND_UP = 2;		//切り上げ
	public static final int ROUND_GOSHA = 3;	//五捨六入


	//分子
	protected BigInteger numerator;

	//分母
	private BigInteger denominator;

	//10進のスケール（値 = 分子 / (分母 * 10^scale)）
	private long scale;

	//value1 * 10^scale
	private static BigInteger powLong(BigInteger value1, long scale) {

		// Callers only pass a positive scale, which powTenLong asserts: a positive scale
		// difference or the negation of a negative scale.
		BigInteger S = powTenLong(scale);
		BigInteger ret_v = value1.multiply(S);
		return ret_v;
	}

	//10^exponent
	private static BigInteger powTenLong(long exponent) {

		// Square-and-multiply keeps ret_v * x^e equal to 10^exponent. For 10^5: e=5 gives ret=10
		// and e=4; squaring gives x=100, e=2, then x=10^4, e=1; the last step gives ret=10^5.
		assert exponent > 0;

		BigInteger x = BigInteger.TEN;
		BigInteger ret_v = BigInteger.ONE;

		long e = exponent;
		while (e > 0) {

			if (e % 2 == 0) {
				x = x.multiply(x);
				e = e >> 1;
			} else {
				ret_v = ret_v.multiply(x);
				e--;
			}
		}
		return ret_v;
	}

	// *****************************************************************
	//constructor

	public BigValue(char[] in) {
	
		// Accepts an optional sign, digits and at most one '.'; in[0] is read with no length
		// check, so an empty array throws ArrayIndexOutOfBoundsException.
		boolean bPlus;
		int index;
		if(in[0] == '-') {
			bPlus = false;
			index = 1;
		}
		else if(in[0] == '+') {
			bPlus = true;
			index = 1;
		}
		else {
			bPlus = true;
			index = 0;
		}

		// An input of exactly "0" after the sign takes the else branch; anything else first has
		// its leading zeros skipped, and input made only of zeros ends as zero.
		if((in[index] != '0') || (in.length != index + 1)) {
			while(in[index] == '0') {
				index++;
				if(index >= in.length)	break;
			}
			if(index >= in.length) {
				//全て０文字だった。
				numerator = BigInteger.ZERO;
				scale = 0;
			}
			else {

				// Trace "-012.50": the sign sets index 1, the zero is skipped to index 2, '.' is
				// found at pos 4, scale = 7-4-1 = 2 and the digits "1250" give 1250, so the value
				// is -12.50.
				int pos = index;
				while(pos < in.length) {
					if(in[pos] == '.')	break;
					pos++;
				}
				if(pos == in.length) {
					//'.'が無い場合
					scale = 0;
					String str = new String(in, index, in.length - index);
					numerator = new BigInteger(str);
				}
				else if((pos == index) && (pos + 1 == in.length)) {
					//文字列全てが'.'だった場合
					numerator = BigInteger.ZERO;
					scale = 0;
				}
				else {
					//小数の場合
					scale = in.length - pos - 1;
					// The buffer holds the digits from index onward with the point dropped, so it
					// is one char shorter than that span.
					char[] out = new char[in.length - index - 1];
					int i;
					int j;
					for(i = index, j = 0; i < in.length; i++) {
		
						if(i == pos)	continue;
						out[j] = in[i];
						j++;
					}
					String str = new String(out);
					numerator = new BigInteger(str);
				}
			}
		}
		else {
			numerator = BigInteger.ZERO;
			scale = 0;
		}
		// Every parsed value is a decimal fraction, so the denominator is always 1 here.
		denominator = BigInteger.ONE;

		// The sign is applied last, so "-0" and "-." both end as zero.
		if(bPlus == false) {
			numerator = numerator.multiply(INT_MINUS);
		}
	}

	/**
	 * Goes through the decimal string of the int; the result has denominator 1 and scale 0.
	 */
	public BigValue(int val) {

		String str = String.valueOf(val);
		numerator = new BigInteger(str);
		denominator = BigInteger.ONE;
		scale = 0;
	}

	public BigValue(long val) {

		String str = String.valueOf(val);
		numerator = new BigInteger(str);
		denominator = BigInteger.ONE;
		scale = 0;
	}

	/**
	 * Same grammar as the char[] constructor, using substrings. Stripping zeros from "0.5" leaves
	 * ".5", which parses as scale 1 with an empty integer part and digits "5". An empty string
	 * throws StringIndexOutOfBoundsException from charAt(0).
	 */
	public BigValue(String val) {

		boolean bPlus;
		if(val.charAt(0) == '-') {
			bPlus = false;
			val = val.substring(1);
		}
		else if(val.charAt(0) == '+') {
			bPlus = true;
			val = val.substring(1);
		}
		else {
			bPlus = true;
		}

		if(val.equals("0") == false) {

			while(val.charAt(0) == '0') {
				val = val.substring(1);
				if(val.isEmpty())	break;
			}

			if(val.isEmpty()) {
				//全てが0だった。
				numerator = BigInteger.ZERO;
				scale = 0;
			}
			else {
		
				// After zero stripping, a lone "." is the only one-char string that contains a
				// point, and it means zero.
				int pos = val.indexOf('.');
				if(pos == -1) {
					//'.'が無い場合
					scale = 0;
					String str = val;
					numerator = new BigInteger(str);
				}
				else if(val.length() == 1) {
					//文字列全てが'.'だった場合
					numerator = BigInteger.ZERO;
					scale = 0;
				}
				else {
					//'.'が含まれていた場合
					scale = val.length() - pos - 1;
					String seisu = val.substring(0,pos);
					String shousu = val.substring(pos+1);
					String str = seisu + shousu;
					numerator = new BigInteger(str);
				}
			}
		}
		else {
			numerator = BigInteger.ZERO;
			scale = 0;
		}
		denominator = BigInteger.ONE;

		if(bPlus == false) {
			numerator = numerator.multiply(INT_MINUS);
		}
	}

	public BigValue(BigInteger val) {

		numerator = val;
		denominator = BigInteger.ONE;
		scale = 0;
	}

	/**
	 * The parts are stored as given, without regulate, so a negative denominator stays until an
	 * operation normalizes it.
	 */
	public BigValue(BigInteger _numerator, BigInteger _denominator) {

		numerator = _numerator;
		denominator = _denominator;
		scale = 0;
	}

	public BigValue(long _numerator, long _denominator) {

		numerator = BigInteger.valueOf(_numerator);
		denominator = BigInteger.valueOf(_denominator);
		scale = 0;
	}

	/**
	 * Every arithmetic result is built through this constructor before regulate runs.
	 */
	public BigValue(BigInteger _numerator, BigInteger _denominator, long _scale) {

		numerator = _numerator;
		denominator = _denominator;
		scale = _scale;
	}

	/**
	 * The fields are copied by reference; BigInteger is immutable, so the copy and the original
	 * cannot change each other's parts.
	 */
	public BigValue(BigValue val) {

		numerator = val.numerator;
		denominator = val.denominator;
		scale = val.scale;
	}

	// *****************************************************************
	// Override right method

	@Override
	public int intValue() {

		// The scale goes into the denominator (or numerator), then BigInteger.divide truncates
		// toward zero and intValue keeps the low 32 bits. Example: 7/(2*10^1) = 0.35 becomes 7/20
		// = 0.
		BigInteger num;
		BigInteger den;
		if(scale > 0) {
			num = numerator;
			den = powLong(denominator,scale);
		}
		else if(scale < 0) {
			num = powLong(numerator,-scale);
			den = denominator;
		}
		else {
			num = numerator;
			den = denominator;
		}

		BigInteger value1 = num.divide(den);
		int ret_v = value1.intValue();
		return ret_v;
	}

	/**
	 * Same folding as intValue; longValue keeps the low 64 bits of the truncated quotient.
	 */
	@Override
	public long longValue() {
	
		BigInteger num;
		BigInteger den;
		if(scale > 0) {
			num = numerator;
			den = powLong(denominator,scale);
		}
		else if(scale < 0) {
			num = powLong(numerator,-scale);
			den = denominator;
		}
		else {
			num = numerator;
			den = denominator;
		}

		BigInteger value1 = num.divide(den);
		long ret_v = value1.longValue();
		return ret_v;
	}

	@Override
	public float floatValue() {
	
		BigDecimal bdNumerator = new BigDecimal(numerator);
		BigDecimal bdDenominator = new BigDecimal(denominator);
		// The fraction is cut (toward zero) to MAX_FLOAT_PLACE decimal places more than the
		// denominator has digits, so even a small fraction keeps MAX_FLOAT_PLACE digits; the scale
		// is then applied exactly. Scaling in steps of 10^POW_MAX keeps each BigDecimal.pow
		// argument within int range.
		BigDecimal bdValue = bdNumerator.divide(bdDenominator,MAX_FLOAT_PLACE + bdDenominator.precision(),RoundingMode.DOWN);

		BigDecimal div;
		BigDecimal mul;
		// Dividing a BigDecimal by an exact power of ten always terminates, so divide without a
		// MathContext does not throw here.
		if(scale > 0) {
			long _scale = scale;
			div = BigDecimal.TEN.pow(POW_MAX);
			while(_scale > POW_MAX) {
				bdValue = bdValue.divide(div);
				_scale -= POW_MAX;
			}
			if(_scale != 0) {
				int i_scale = (int)_scale;
				div = BigDecimal.TEN.pow(i_scale);
				bdValue = bdValue.divide(div);
			}
		}
		else if(scale < 0) {
			// For a negative scale the value is multiplied by 10^-scale, stepping by 10^POW_MAX
			// only while the remaining scale lies below the int range.
			long _scale = scale;
			mul = BigDecimal.TEN.pow(POW_MAX);
			while(_scale < Integer.MIN_VALUE) {
				bdValue = bdValue.multiply(mul);
				_scale += POW_MAX;
			}
			if(_scale != 0) {
				int i_scale = (int)_scale;
				mul = BigDecimal.TEN.pow(-i_scale);
				bdValue = bdValue.multiply(mul);
			}
		}

		float ret_v = bdValue.floatValue();
		return ret_v;
	}

	@Override
	public double doubleValue() {
	
		// Same steps as floatValue, with MAX_DOUBLE_PLACE extra digits. Example: 1/3 has a
		// one-digit denominator, so the quotient is cut to 20 digits before scaling.
		BigDecimal bdNumerator = new BigDecimal(numerator);
		BigDecimal bdDenominator = new BigDecimal(denominator);
		BigDecimal bdValue = bdNumerator.divide(bdDenominator,MAX_DOUBLE_PLACE + bdDenominator.precision(),RoundingMode.DOWN);

		BigDecimal div;
		BigDecimal mul;
		if(scale > 0) {
			long _scale = scale;
			div = BigDecimal.TEN.pow(POW_MAX);
			while(_scale > POW_MAX) {
				bdValue = bdValue.divide(div);
				_scale -= POW_MAX;
			}
			if(_scale != 0) {
				int i_scale = (int)_scale;
				div = BigDecimal.TEN.pow(i_scale);
				bdValue = bdValue.divide(div);
			}
		}
		else if(scale < 0) {
			long _scale = scale;
			mul = BigDecimal.TEN.pow(POW_MAX);
			while(_scale < Integer.MIN_VALUE) {
				bdValue = bdValue.multiply(mul);
				_scale += POW_MAX;
			}
			if(_scale != 0) {
				int i_scale = (int)_scale;
				mul = BigDecimal.TEN.pow(-i_scale);
				bdValue = bdValue.multiply(mul);
			}
		}

		double ret_v = bdValue.doubleValue();
		return ret_v;
	}

	/**
	 * Truncated quotient as in intValue, keeping only the low 8 bits.
	 */
	@Override
	public byte byteValue() {

		BigInteger num;
		BigInteger den;
		if(scale > 0) {
			num = numerator;
			den = powLong(denominator,scale);
		}
		else if(scale < 0) {
			num = powLong(numerator,-scale);
			den = denominator;
		}
		else {
			num = numerator;
			den = denominator;
		}

		BigInteger value1 = num.divide(den);
		byte ret_v = value1.byteValue();
		return ret_v;
	}

	/**
	 * Truncated quotient as in intValue, keeping only the low 16 bits.
	 */
	@Override
	public short shortValue() {

		BigInteger num;
		BigInteger den;
		if(scale > 0) {
			num = numerator;
			den = powLong(denominator,scale);
		}
		else if(scale < 0) {
			num = powLong(numerator,-scale);
			den = denominator;
		}
		else {
			num = numerator;
			den = denominator;
		}

		BigInteger value1 = num.divide(den);
		short ret_v = value1.shortValue();
		return ret_v;
	}

	/**
	 * Truncates to MAX_PLACE (13) fractional digits; it does not round.
	 */
	@Override
	public String toString() {

		return toString(MAX_PLACE);
	}

	//*******************************************************************
	//特別なメソッド

	public String toString(long place) {

		//決められた桁数だけBigIntegerの文字列を取り出す
	
		//スケールを適用する。
		BigInteger num;
		// After the scale is folded in, num/den is the whole value with scale 0.
		BigInteger den;
		if(scale == 0) {
			num = numerator;
			den = denominator;
		}
		else if(scale > 0) {
			num = numerator;
			den = powLong(denominator,scale);
		}
		else {
			num = powLong(numerator,-scale);
			den = denominator;
		}
	
		Boolean bPlus;
		// Digits are produced from the magnitude, and the sign is added back only after trimming.
		if(num.signum() == -1) {
			bPlus = false;
			num = num.abs();
		}
		else {
			bPlus = true;
		}

		// Long division: the quotient gives the integer digits, and each loop pass multiplies the
		// remainder by ten for one more digit. Example 1/8 with place 3: "0", then 10/8=1 r2,
		// 20/8=2 r4, 40/8=5 r0, giving "0125".
		BigInteger[] aDivide = num.divideAndRemainder(den);
		String strCore = aDivide[0].toString();

		//小数点以下を必要な桁数だけ取り出す
		for(long keta = place; keta > 0; keta--) {

			BigInteger shou = aDivide[1].multiply(BigInteger.TEN);
			aDivide = shou.divideAndRemainder(den);
			{
				char[] ach = new char[1];

				// Each digit is 0 to 9 because the remainder entering the pass is smaller than the
				// divisor.
				ach[0] = (char)('0' + aDivide[0].intValue());
		
				String str = String.valueOf(ach);
				strCore = strCore.concat(str);
			}
		}

		//小数点の直前に挿入
		int length = strCore.length();
		// The last place chars are the fraction. A "0" is put in front so the integer part is
		// never empty: "0125" becomes "00.125", then trims to "0.125".
		int i_place = (int)place;
		String strSeisu = strCore.substring(0,length-i_place);
		String strShousu = strCore.substring(length-i_place,length);
		String strValue = "0" + strSeisu + "." + strShousu;

		//余分な０を削除
		strValue = toStringTrim(strValue);
	
		//符号
		if(bPlus == false) {
			strValue = "-" + strValue;
		}

		return strValue;
	}

	//*******************************************************************
	//あらかじめ丸めを行う場合
	public String toString(long place, int rounding) {

		// Digits are cut as in toString(long), then the remainder left after the last digit
		// decides whether roundUp adds one unit to the magnitude. Negative values therefore round
		// away from zero, e.g. -0.125 half-up to 2 places gives -0.13.
		BigInteger num;
		BigInteger den;
		if(scale == 0) {
			num = numerator;
			den = denominator;
		}
		else if(scale > 0) {
			num = numerator;
			den = powLong(denominator,scale);
		}
		else {
			num = powLong(numerator,-scale);
			den = denominator;
		}

		Boolean bPlus;
		if(num.signum() == -1) {
			bPlus = false;
			num = num.abs();
		}
		else {
			bPlus = true;
		}

		BigInteger[] aDivide = num.divideAndRemainder(den);
		String strCore = aDivide[0].toString();

		long keta;
		//小数点以下を必要な桁数だけ取り出す
		for(keta = place; keta > 0; keta--) {

			BigInteger shou = aDivide[1].multiply(BigInteger.TEN);
			aDivide = shou.divideAndRemainder(den);
			{
				char[] ach = new char[1];

				ach[0] = (char)('0' + aDivide[0].intValue());
		
				String str = String.valueOf(ach);
				strCore = strCore.concat(str);
			}
		}

		//残った小数を使って丸めを行う。
		switch(rounding) {
			case ROUND_DOWN:
				//無条件に
				break;
			// Example 0.125 with place 2: the digits are "012" and the next digit is 5, which is
			// at least 5, so the result is "013", i.e. 0.13.
			case ROUND_SHISHAGONYU:
				//次の桁と比べる。（四捨五入）
				BigInteger hasu = aDivide[1].multiply(BigInteger.TEN);
				aDivide = hasu.divideAndRemainder(den);
				if(aDivide[0].compareTo(new BigInteger("5")) >= 0) {
					//切り上げ
					strCore = roundUp(strCore);
				}
				break;
			// Any nonzero remainder rounds up, so 0.121 with place 2 gives 0.13.
			case ROUND_UP:
				if(aDivide[1].compareTo(BigInteger.ZERO) > 0) {
					//切り上げ
					strCore = roundUp(strCore);
				}
				break;
			// The next digit must exceed 5, or be 5 with more remainder after it. So 0.125 stays
			// 0.12, while 0.1251 and 0.126 give 0.13.
			case ROUND_GOSHA:
				//次の桁と比べる。（五捨六入）
				hasu = aDivide[1].multiply(BigInteger.TEN);
				aDivide = hasu.divideAndRemainder(den);
				int compare = aDivide[0].compareTo(new BigInteger("5"));
				if(compare > 0) {
					//切り上げ
					strCore = roundUp(strCore);
				}
				else if(compare == 0) {
					//次の桁が5のとき
					if(aDivide[1].equals(BigInteger.ZERO) == false) {
						// 次の桁は5なのにまだ残りがある場合
						strCore = roundUp(strCore);
					}
				}
				break;
		}

		//小数点の直前に挿入
		int length = strCore.length();
		// roundUp can make strCore one char longer ("999" becomes "1000"); splitting from the end
		// still leaves exactly place fractional digits.
		int i_place = (int)place;
		String strSeisu = strCore.substring(0,length-i_place);
		String strShousu = strCore.substring(length-i_place,length);
		String strValue = "0" + strSeisu + "." + strShousu;

		//余分な０を削除
		strValue = toStringTrim(strValue);
	
		//符号
		if(bPlus == false) {
			strValue = "-" + strValue;
		}

		return strValue;
	}

	//数字列の末尾に1を加える（繰り上がりを含む）
	private String roundUp(String str) {

		//繰り上がる場所を選択
		int l;
		// Finds the rightmost non-'9' digit, adds one to it and replaces the nines after it with
		// zeros: "124" becomes "125" and "1299" becomes "1300". All nines become "1" plus as many
		// zeros as there were digits, e.g. "999" becomes "1000".
		int length = str.length();
		for(l = length - 1; l  >= 0; l--) {
			char ch = str.charAt(l);
			if(ch == '9')	continue;
			//ループを抜けることは、9ではない文字が見つかった（その文字に加算すれば良い）
			break;
		}

		String strUp;
		if(l < 0) {
			//1桁増える場合
			strUp = new String("1");
			for(int i = 0; i < length; i++) {
				strUp = strUp.concat("0");
			}
			return strUp;
		}

		if(l != length - 1) {
			strUp = str.substring(0,l);

			char ch = str.charAt(l);
			String strCon = String.valueOf( (char)(ch + 1) );

			strUp = strUp.concat(strCon);
			for(int i = 0; i < length - l - 1; i++) {
				strUp = strUp.concat("0");
			}
			return strUp;
		}
		else {
			//通常（末尾の1文字だけ切り上げ）

			strUp = str.substring(0,length-1);

			char ch = str.charAt(l);
			String strCon = String.valueOf( (char)(ch + 1) );

			strUp = strUp.concat(strCon);

			return strUp;
		}
	}

	//先頭と末尾の余分な０、末尾の'.'を削除
	private static String toStringTrim(String strOrg) {

		// Callers always pass a string with a '.', so the first loop stops at latest at "0." and
		// the second stops at the point, which is not '0'. Examples: "010.500" becomes "10.5" and
		// "00.000" becomes "0".
		while(true) {
			if(strOrg.charAt(0) != '0')			break;
			if(strOrg.charAt(1) == '.')		break;
			strOrg = strOrg.substring(1);
		}

		if(strOrg.indexOf('.') != -1) {
			while(true) {
				if(strOrg.charAt(strOrg.length()-1) != '0')	break;
				strOrg = strOrg.substring(0,strOrg.length()-1);
			}
			if(strOrg.charAt(strOrg.length()-1) == '.') {
				strOrg = strOrg.substring(0,strOrg.length()-1);
			}
		}
		return strOrg;
	}

	// *****************************************************************

	public String toStringMember() {

		// Shows the raw stored parts, numerator / (denominator) [scale], without folding or
		// regulating.
		return numerator.toString() + " / (" + denominator.toString() + ") [" + String.valueOf(scale) + "]";
	}

	// *****************************************************************
	// logic method

	public boolean equals(BigValue value1) {

		// This overloads rather than overrides equals(Object), so hash-based collections do not
		// use it. It compares stored fields, so 1/2 and 2/4 built directly compare unequal.
		if(!numerator.equals(value1.numerator)) {
			return false;
		}
		if(!denominator.equals(value1.denominator)) {
			return false;
		}
		if(scale != value1.scale) {
			return false;
		}
		return true;
	}

	/**
	 * Zero is decided by the numerator alone; the denominator is not checked.
	 */
	public boolean isZero() {

		if(numerator.equals(BigInteger.ZERO))
			return true;
		else
			return false;
	}

	/**
	 * With equal denominators, the numerator with the smaller scale is multiplied by 10^difference
	 * and the larger scale is kept. Example: 2 (scale 0) + 15 (scale 1) gives 20 + 15 = 35 with
	 * scale 1, i.e. 3.5.
	 */
	public BigValue add(BigValue val) {

		BigInteger ret_n;
		BigValue ret_v;

		//*******************************************************
		//分母が等しい場合
		if(denominator.compareTo(val.denominator) == 0) {

			//スケールが等しい場合
			if(scale == val.scale) {
				ret_n = numerator.add(val.numerator);
				ret_v = new BigValue(ret_n,denominator,scale);
			}
			//this のほうがスケールが小さい場合
			else if(scale < val.scale) {
				long scale_dif = val.scale - scale;
				BigInteger aNumerator = powLong(numerator,scale_dif);
				ret_n = aNumerator.add(val.numerator);
				ret_v = new BigValue(ret_n,denominator,val.scale);
			}
			// this のほうがスケールが大きい場合
			else {
				long scale_dif = scale - val.scale;
				BigInteger bNumerator = powLong(val.numerator,scale_dif);
				ret_n = numerator.add(bNumerator);
				ret_v = new BigValue(ret_n,denominator,scale);
			}
		}
		//*******************************************************
		//分母が異なる場合
		else {

			// With different denominators the numerators are cross-multiplied, their scales are
			// aligned the same way, and the denominators are multiplied: 1/3 + 1/2 = (2+3)/6.
			BigInteger aNumerator = numerator.multiply(val.denominator);
			BigInteger bNumerator = val.numerator.multiply(denominator);

			BigInteger numerator_v;
			BigInteger denominator_v;
			long scale_v = 0;

			// *************************************************************
			//分子の加算（スケールを調節）

			//スケールが等しい場合
			if(scale == val.scale) {
				scale_v = scale;
			}
			//this のほうがスケールが小さい場合
			else if(scale < val.scale) {
				long scale_dif = val.scale - scale;

				aNumerator = powLong(aNumerator,scale_dif);
				scale_v = val.scale;
			}
			// this のほうがスケールが大きい場合
			else if(scale > val.scale) {
				long scale_dif = scale - val.scale;

				bNumerator = powLong(bNumerator,scale_dif);
				scale_v = scale;
			}

			// *************************************
			//加算

			numerator_v = aNumerator.add(bNumerator);

			//分母の計算
			denominator_v = denominator.multiply(val.denominator);

			ret_v = new BigValue(numerator_v,denominator_v,scale_v);
		}

		// regulate reduces the result so repeated additions do not keep growing the denominator.
		ret_v = ret_v.regulate();
		return ret_v;
	}

	public BigValue subtract(BigValue val) {

		// Adds val with its numerator negated, so a - b gives the same normalized form as add.
		BigInteger minusNumerator = val.numerator.multiply(INT_MINUS);
		BigValue minusVal = new BigValue(minusNumerator,val.denominator,val.scale);
		BigValue ret_v = add(minusVal);
		return ret_v;
	}

	public BigValue multiply(BigValue val) {

		// Scales add because the powers of ten multiply. Example: 1.5 (15, scale 1) * 0.2 (2,
		// scale 1) = 30 with scale 2, which regulate turns into 3 with scale 1.
		BigInteger ret_n = numerator.multiply(val.numerator);
		BigInteger ret_d = denominator.multiply(val.denominator);
		long ret_s = scale + val.scale;

		BigValue ret_v = new BigValue(ret_n,ret_d,ret_s);
		ret_v = ret_v.regulate();
		return ret_v;
	}

	public BigValue divide(BigValue val) {

		// Scales subtract. A zero val puts zero in the denominator, and yakubun inside regulate
		// then throws ArithmeticException.
		BigInteger ret_n = numerator.multiply(val.denominator);
		BigInteger ret_d = denominator.multiply(val.numerator);
		long ret_s = scale - val.scale;

		BigValue ret_v = new BigValue(ret_n,ret_d,ret_s);
		ret_v = ret_v.regulate();
		return ret_v;
	}

	//x^y
	public BigValue pow(BigValue _exponent, int precision, int effective) {

		// The exponent becomes a reduced fraction l/k with scale 0, the base is raised to l, and a
		// k-th root follows when k is not 1. Example: 1.5 is 15 with scale 1, giving 15/10, which
		// reduces to 3/2, so the result is sqrt(x^3).
		BigValue exponent = _exponent.regulate();

		BigInteger l = exponent.numerator;
		BigInteger k = exponent.denominator;
		if(exponent.scale < 0) {
			l = powLong(l,-exponent.scale);
		}
		else if(exponent.scale > 0) {
			k = powLong(k,exponent.scale);
		}
		
		exponent = new BigValue(l,k,0);
		exponent = exponent.yakubun();

		l = exponent.numerator;
		k = exponent.denominator;
		if(k.signum() < 0) {
			l = l.negate();
		}

		//指数が負の場合は逆数を底とする
		BigValue base;
		if(l.signum() < 0) {

			l = l.negate();
			// x^-n = (1/x)^n. Swapping the numerator and denominator and negating the scale
			// inverts the whole value, and yakubun moves the sign of a negative x back to the
			// numerator.
			base = new BigValue(denominator,numerator,-scale).yakubun();
		}
		else {
			base = this;
		}

		// The integer part of the exponent is computed exactly; only the root step that follows
		// approximates.
		base = base.power(l);

		//分母が1の時は単なる累乗だけで計算終了
		BigValue ret_v;
		// A whole exponent needs no root, so precision and effective are not used.
		if(k.equals(BigInteger.ONE)) {
			ret_v = base;
		}
		//累乗根を計算。
		else {
			ret_v = base.powerRoot(k,precision,effective);
		}
		return ret_v;
	}

	//整数乗（二乗を繰り返す方法）
	public BigValue power(BigInteger exponent) {
	
		// Square-and-multiply on the numerator and denominator separately, keeping ND * nd^e equal
		// to the base^exponent. An exponent of 0 skips the loop and gives 1 with scale 0.
		BigInteger nd[] = new BigInteger[2];
		nd[0] = numerator;
		nd[1] = denominator;

		BigInteger ND[] = new BigInteger[2];
		ND[0] = BigInteger.ONE;
		ND[1] = BigInteger.ONE;

		for(BigInteger e = exponent; e.signum() > 0;) {
		
			//奇数の場合、ND[i]*nd[i] を行う
			if(e.testBit(0) == true) {
				ND[0] = ND[0].multiply(nd[0]);
				ND[1] = ND[1].multiply(nd[1]);

				e = e.subtract(BigInteger.ONE);
			}
			else {
				nd[0] = nd[0].multiply(nd[0]);
				nd[1] = nd[1].multiply(nd[1]);

				e = e.shiftRight(1);
			}
		}

		// (10^scale)^e = 10^(scale*e). The result is not regulated: (3/2, scale 1)^3 gives 27/8
		// with scale 3.
		long s = scale * exponent.longValue();
		BigValue ret_v = new BigValue(ND[0],ND[1],s);
		return ret_v;
	}

	//exponent乗根
	public BigValue powerRoot(BigValue exponent, int precision, int effective) {
	
		// Builds the reciprocal exponent (denominator*10^scale)/numerator by negating the scale.
		BigValue e = new BigValue(exponent.denominator,exponent.numerator,-exponent.scale);

		// Example: an exponent of 3 becomes 1/3, and pow then takes a cube root through Newton's
		// method.
		BigValue ret_v = pow(e, precision, effective);
		return ret_v;
	}

	//底(this)のexponent乗根を求める。exponentは１より大きい
	public BigValue powerRoot(BigInteger exponent, int precision, int effective) {
	
		//ニュートン法を実行する
		//  -REPEAT---x_{j+1} = x_j - (x_j^exponent - a)/(exponent * x_j^(exponent-1))----------
		//------------------------- |x_{j+1} - x_j| < precision ---------------------------------

		//安全のため、初期値については0より大きければ何でも良い
		BigValue root = this;
		// Starts from the value itself, and the first test compares it with ZERO, so an input
		// smaller than 10^-precision is returned unchanged. For sqrt(2): x0=2, (4-2)/4 = 0.5 gives
		// 1.5, then (2.25-2)/3 gives about 1.41667.
		BigValue rootPrev = ZERO;
		//x_j ^ (exponent-1) の部分
		BigInteger e_1 = exponent.subtract(BigInteger.ONE);
		
		while(true) {
		
			// The tolerance is 1/(1*10^precision) = 10^-precision.
			BigValue bvPrecision = new BigValue(BigInteger.ONE,BigInteger.ONE,precision);

			//|x_{j+1} - x_j| < precision の判定
			BigValue diff = root.subtract(rootPrev);
			BigValue diffAbs = diff.abs();
			BigValue flag = diffAbs.subtract(bvPrecision);

			if(flag.signum() < 0)	break;//判定

			//x_j = x_{j+1};
			root = root.roundEffective(effective);
			rootPrev = root;

			// x_j^(exponent-1)
			BigValue xe_1 = rootPrev.power(e_1);

			// f'(x_j) = exponent * xe_1
			BigValue exe_1 = xe_1.mult(exponent);
		
			// xx = (x_j ^ exponent - a)
			BigValue xe = xe_1.multiply(rootPrev);
			BigValue xe_a = xe.subtract(this);

			// xx / f'(x_j)
			BigValue bunsu = xe_a.divide(exe_1);

			// x_{j+1} = x_j - f(x_j) / f'(x_j)
			root = rootPrev.subtract(bunsu);

			root = root.roundEffective(effective);

		}	// -------------ENDREPEAT-------------------------------------------------------------
		return root;//新しいroot
	}

	//return this * b
	private BigValue mult(BigInteger b) {

		// An integer factor changes only the numerator; the result is not regulated.
		BigInteger n = numerator.multiply(b);
		//整数を掛けるので分子だけを計算する。
		BigValue ret_v = new BigValue(n,denominator,scale);
		return ret_v;
	}

	//分子・分母のビット数を有効バイト数(effective)程度に丸める
	private static BigInteger[] roundEffective(BigInteger nd[],int effective) {

		// Keeps the numerator and denominator near effective*8 bits. Example with effective 1:
		// 1000/3 has quotient 333, which is 9 bits, more than 8, so the value becomes 333/1 and
		// the fraction is dropped.
		BigInteger ND[] = new BigInteger[2];
		ND[0] = nd[0];
		ND[1] = nd[1];

		//商が有効ビット数を超える場合は整数部だけにする
		BigInteger div = nd[0].divide(nd[1]);
		int bit = div.bitLength();
		if(bit > effective * 8) {
			ND[0] = div;
			ND[1] = BigInteger.ONE;
		}
		//分母が有効ビット数を超える場合は両方をシフトする
		else if(div.signum() == 1) {

			bit = nd[1].bitLength();
			if(bit > effective * 8) {
			
				// Shifting both parts by the same amount keeps their ratio approximately, and
				// leaves the denominator with effective*8+1 bits.
				ND[0] = nd[0].shiftRight(bit - effective*8 - 1);
				ND[1] = nd[1].shiftRight(bit - effective*8 - 1);
			}
		}
		else {

			//逆数で判断する
			div = nd[1].divide(nd[0]);

			//逆数の商が有効ビット数を超える場合
			bit = div.bitLength();
			if(bit > effective * 8) {
				ND[1] = div;
				ND[0] = BigInteger.ONE;
			}
			else {
				//分子が有効ビット数を超える場合は両方をシフトする
				bit = nd[0].bitLength();
				if(bit > effective * 8) {
				
					ND[0] = nd[0].shiftRight(bit - effective*8 - 1);
					ND[1] = nd[1].shiftRight(bit - effective*8 - 1);
				}
			}
		}
		return ND;
	}

	/**
	 * Only the numerator and denominator change; the scale is kept, so the power of ten is not
	 * approximated.
	 */
	private BigValue roundEffective(int effective) {

		BigInteger nd[] = new BigInteger[2];
		nd[0] = numerator;
		nd[1] = denominator;
		BigInteger ND[];
		ND = roundEffective(nd,effective);
		//有効桁数より多い場合、作り直す
		BigValue ret_v = new BigValue(ND[0],ND[1],scale);
		return ret_v;
	}

	/**
	 * Both parts are made non-negative, which also removes a stored negative denominator.
	 */
	public BigValue abs() {

		BigInteger ret_n = numerator.abs();
		BigInteger ret_d = denominator.abs();
		BigValue ret_v = new BigValue(ret_n,ret_d, scale);
	
		return ret_v;
	}

	/**
	 * Only the numerator's sign changes, so with a negative denominator the result is still the
	 * arithmetic negation.
	 */
	public BigValue negate() {

		BigInteger ret_n = numerator.negate();	// -1 * this.numerator
		BigValue ret_v = new BigValue(ret_n,denominator, scale);
		return ret_v;
	}

	/**
	 * Multiplying the signs of both parts gives the right sign even before regulate has made the
	 * denominator positive.
	 */
	public int signum() {

		int n = numerator.signum();
		int d = denominator.signum();

		int ret_v = n * d;

		return ret_v;
	}

	//***********************************************
	public BigValue regulate() {

		//約分

		BigValue ret_v;
		// yakubun runs first so the denominator is positive and reduced before factors of ten move
		// into the scale.
		ret_v = yakubun();

		//分子が丸められないか？
		ret_v = ret_v.regulateNumerator();

		//分母が丸められないか？
		ret_v = ret_v.regulateDenominator();

		return ret_v;
	}

	//約分
	private BigValue yakubun() {

		// Makes the denominator positive, sets it to 1 when the numerator is a multiple of it,
		// then removes common factors 2, 3, 5 and 7. No other common factor is removed; 11/22 with
		// scale 0 stays 11/22.
		BigValue ret_v = new BigValue(this);

		if(ret_v.denominator.signum() == -1) {
			ret_v = new BigValue(ret_v.numerator.negate(),ret_v.denominator.negate(),ret_v.scale);
		}

		// ONE is already in lowest form, so it skips the division step.
		if(!ret_v.equals(ONE)) {

			//分子が分母で割り切れる場合は分母を1にする
			BigInteger[] aDivide = ret_v.numerator.divideAndRemainder(ret_v.denominator);
			if(aDivide[1].equals(BigInteger.ZERO)) {
				ret_v = new BigValue(aDivide[0],BigInteger.ONE,ret_v.scale);
			}
		}

		ret_v = ret_v.regulateYakubun(2);
		ret_v = ret_v.regulateYakubun(3);
		ret_v = ret_v.regulateYakubun(5);
		ret_v = ret_v.regulateYakubun(7);

		return ret_v;
	}
	
	//分子と分母を num で割り切れる限り割る
	private BigValue regulateYakubun(int num) {

		// Divides both parts by num for as long as both are multiples of it. Example with 2: 12/18
		// becomes 6/9 and stops, because 9 is odd.
		BigInteger bi = BigInteger.valueOf(num);
		BigValue ret_v = new BigValue(this);

		//分子の確認
		BigInteger[] n = ret_v.numerator.divideAndRemainder(bi);
		while(n[1].equals(BigInteger.ZERO)) {

			//分母の確認
			BigInteger[] d = ret_v.denominator.divideAndRemainder(bi);
			if(!d[1].equals(BigInteger.ZERO))
				break;
	
			//両方とも numで割る
			ret_v = new BigValue(n[0],d[0],ret_v.scale);

			n = ret_v.numerator.divideAndRemainder(bi);
		}
		return ret_v;
	}

	/**
	 * Moves factors of ten from the numerator into the scale. A positive scale stops at 0 (1500
	 * with scale 1 becomes 150 with scale 0), while a negative scale keeps falling (100 with scale
	 * -1 becomes 1 with scale -3).
	 */
	private BigValue regulateNumerator() {

		BigValue ret_v = new BigValue(this);

		//分子が０の時はそのまま返す
		if(numerator.equals(BigInteger.ZERO)) {
			//値が０の場合
			return ret_v;
		}
		if(ret_v.scale == 0) {
			//先にscale量を確認
			return ret_v;
		}
		
		//分子の確認
		BigInteger[] n = ret_v.numerator.divideAndRemainder(BigInteger.TEN);
		while(n[1].equals(BigInteger.ZERO)) {
			//10で割り切れる場合うち消す。
			ret_v = new BigValue(n[0],ret_v.denominator,ret_v.scale - 1);

			//丸める桁数が０の場合繰り上がりはしない。
			if(ret_v.scale == 0)	break;

			n = ret_v.numerator.divideAndRemainder(BigInteger.TEN);
		}

		return ret_v;
	}

	/**
	 * Each factor of ten taken from the denominator raises the scale by one: 3/20 with scale 0
	 * becomes 3/2 with scale 1, i.e. 0.15.
	 */
	private BigValue regulateDenominator() {

		BigValue ret_v = new BigValue(this);

		if(scale == Long.MAX_VALUE) {
			return ret_v;//最大値が指定された場合計算は行わない。
		}

		//　分母の確認
		BigInteger[] d = ret_v.denominator.divideAndRemainder(BigInteger.TEN);
		while(d[1].equals(BigInteger.ZERO)) {
			//10で割り切れる場合
		
			//繰り上がりするが、分子をうち消さない
			ret_v = new BigValue(ret_v.numerator,d[0],ret_v.scale + 1);

			//スケールが最大値の場合はやめる。
			if(scale == Long.MAX_VALUE)	break;
			d = ret_v.denominator.divideAndRemainder(BigInteger.TEN);
		}
		return ret_v;
	}

	//切り捨て（0方向）
	public BigValue roundDown() {

		// Folds in the scale, makes the divisor positive and truncates toward zero: -3.5 gives -3.
		BigInteger n,d;
		n = numerator;
		d = denominator;
		if(scale < 0) {
			n = powLong(n,-scale);
		}
		else if(scale > 0) {
			d = powLong(d,scale);
		}
		if(d.signum() == -1) {
			n = n.negate();
			d = d.negate();
		}

		BigInteger i = n.divide(d);
		BigValue ret_v = new BigValue(i,BigInteger.ONE,0);
		return ret_v;
	}

	//切り上げ（0から離れる方向）
	public BigValue roundUp() {

		// The remainder takes the numerator's sign, so a fraction moves the quotient one step away
		// from zero: 7/2 gives 4 and -7/2 gives -4.
		BigInteger n,d,a[];
		n = numerator;
		d = denominator;
		if(scale < 0) {
			n = powLong(n,-scale);
		}
		else if(scale > 0) {
			d = powLong(d,scale);
		}
		if(d.signum() == -1) {
			n = n.negate();
			d = d.negate();
		}

		a = n.divideAndRemainder(d);

		if(a[1].signum() == 1) {
			//余りがあった場合は加算
			a[0] = a[0].add(BigInteger.ONE);
		}
		else if(a[1].signum() == -1 ) {
			//割り切れなかったときは減算
			a[0] = a[0].subtract(BigInteger.ONE);
		}

		BigValue ret_v = new BigValue(a[0],BigInteger.ONE,0);
		return ret_v;
		
	}

	//四捨五入
	public BigValue round() {

		// Rounds half away from zero by shifting the value 0.5 away from zero and then truncating:
		// 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2.
		if(this.signum() == 0) {
			return this;
		}

		BigValue t;
		if(this.signum() == 1) {
			t = this.add(HALF);
		}
		else {
			t = this.subtract(HALF);
		}

		BigInteger n,d,i;
		n = t.numerator;
		d = t.denominator;
		if(t.scale < 0) {
			n = powLong(n,-t.scale);
		}
		else if(t.scale > 0) {
			d = powLong(d,t.scale);
		}
		if(d.signum() == -1) {
			n = n.negate();
			d = d.negate();
		}

		i = n.divide(d);

		BigValue ret_v = new BigValue(i,BigInteger.ONE,0);
		return ret_v;
	}

}
