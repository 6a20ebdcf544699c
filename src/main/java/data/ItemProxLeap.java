/*
 * Handles the function item that sets which pair of characters encloses text to be skipped. The
 * constructor requires group 5 to hold exactly two characters and stores them on the item and in
 * Item's static chLeapInit/chLeapTerm, so the setting takes effect as soon as it is parsed. On a
 * bad spec it instead builds an output showing the error inline. translateSecond writes the pair
 * back into the static fields, rebuilds the function text and always yields the value 0.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;

/**
 * 囲み文字のスキップ指定を行う関数の項目<br>
 */
public class ItemProxLeap extends ItemFunction {
	public static String FUNCTION_NAME="&proX_囲んだ文字をスキップ";
	private char chLeapInitParm;
	private char chLeapTermParm;
	public static String ERROR_LEAP_TWO = "！スキップ文字は２文字！";


	/**
	 * 初期化
	 *
	 * @param m
	 */
	public ItemProxLeap(Matcher m) {
		super(m.start(0),m.end(0),null,null);

		this.strInput = m.group(0);
		analyze(m);

		// スキップ文字がnullである
		if(m.group(5) == null) {
			// エラーの場合
			this.strError = "!関数名、形式が間違っています!";
			StringBufferNull sb = new StringBufferNull(m.group(1));
			sb.append(m.group(2));
			sb.append(m.group(3));
			sb.append(m.group(4));
			sb.append(strError);
			sb.append(m.group(6));
			sb.append(m.group(9));
			this.strOutput = sb.toString();
			return;
		}
		// スキップ文字がnullでない
		else
		{
			// スキップ文字が２文字でない場合
			if(m.group(5).length() != 2){
				this.strError = ERROR_LEAP_TWO;
				StringBufferNull sb = new StringBufferNull(m.group(1));
				sb.append(m.group(2));
				sb.append(m.group(3));
				sb.append(m.group(4));
				sb.append(m.group(5));
				sb.append(strError);
				sb.append(m.group(6));
				sb.append(m.group(9));
				this.strOutput = sb.toString();
				return;
			}// スキップ文字指定の文字列は必ず2文字
		}

		this.chLeapInitParm = m.group(5).charAt(0);
		this.chLeapTermParm = m.group(5).charAt(1);
		// These fields are static and shared by every Item, and any later ProxLeap constructor
		// overwrites them.
		Item.chLeapInit = this.chLeapInitParm;
		Item.chLeapTerm = this.chLeapTermParm;

	}

	@Override
	public TransValue translateSecond() {
		D.dprint_method_start();
		TransValue tv = new TransValue();
		if (strError != null) {
			tv.strOutput = strOutput;
			tv.strValue = "!計算不能!";
			tv.strError = strError;
			D.dprint(tv.strError);
			D.dprint_method_end();
			return tv;
		}
		// スキップ文字を登録し直す
		Item.chLeapInit = chLeapInitParm;
		Item.chLeapTerm = chLeapTermParm;
		StringBufferNull sbOutput = new StringBufferNull();
		if (mode == 0) {
			// ファイル出力用の場合（通常計算）
			sbOutput.append(strPre);
			sbOutput.append(strFunction);
			sbOutput.append(strSeparator);
			sbOutput.append(String.valueOf(chLeapInitParm));
			sbOutput.append(String.valueOf(chLeapTermParm));
			// The accumulated part is always written as 0, matching the value 0 returned below.
			if (strAccumPre != null) {
				sbOutput.append(strAccumPre);
				sbOutput.append("0");
			}
			sbOutput.append(strPost);
		} else
		// プレビュー用の場合
		if (mode == 1) {
			sbOutput.append(" ");
			sbOutput.append(" ");
			sbOutput.append(strFunction);
			sbOutput.append(" ");
			sbOutput.append(String.valueOf(chLeapInitParm));
			sbOutput.append(String.valueOf(chLeapTermParm));
			sbOutput.append(" ");
		}

else {
	sbOutput.append("`"); // 囲い開始`
	sbOutput.append(strFunction);
	sbOutput.append(";");
	sbOutput.append(String.valueOf(chLeapInitParm));
	sbOutput.append(String.valueOf(chLeapTermParm));
	if(strAccumPre!=null){
		sbOutput.append("?");
		sbOutput.append("0");
	}
	sbOutput.append("`");
	// 囲い終了

	}

	strOutput = sbOutput.toString();
	tv.strOutput = strOutput;
	tv.strValue = "0";
	tv.strError = null;
	D.dprint_method_end();
	return tv;
	}
}
