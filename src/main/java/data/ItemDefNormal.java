/*
 * Parses one normal variable definition of the form "name&N?path:calc=value?expr|hasu|$$",
 * registers it in the shared XML store, and later renders it back as text. The constructor splits
 * the match into its parts and registers the variable. Any problem makes ItemDefNormalMain throw,
 * and the constructor's catch then saves the source text, with the error appended, in strOutput.
 * translateSecond runs afterwards: with an error it returns that saved text; otherwise it looks
 * the variable up, may define it, and rebuilds the definition in one of three layouts chosen by
 * mode.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ItemDefNormal extends ItemDef {
	/*****************************************************************************************************************************/
		//正規表現、変数定義
	//定義
	/*
	  変数定義（普通の変数の定義）

	  "変数名&通過数?経路:計算式=値?式|端数|$$"
	*/
	public static final Pattern PATTERN_DEF_NORMAL = Pattern.compile("^(\"|”)([^&＆?？:：|｜]+)((&|＆)([0-9]+))?((\\?|？)([^:：]*))?(:|：)([^\"”=＝|｜]+?)((=|＝)( |　)?([^\"”?？$|｜]*))?((\\?|？)([^\"”$|｜]*))?((\\||｜)([^|｜]*)(\\||｜))?(\\$\\$)?(\"|”)");

	/*****************************************************************************************************************************/


	/*****************************************************************************************************************************/
	//変数定義
	/*****************************************************************************************************************************/
	//変数名
	private Element element;           //変数の要素
	/**
	 * Opening and closing quotes as written, half- or full-width; only the source-reproducing
	 * layouts echo them unchanged.
	 */
	private String strPre;
	private String strPost;

	private String strVariable;           //変数名
	private String strVariableID;         //変数ID
	private String strPassPre;            //&通過数の開始
	/**
	 * Defaults to 1 when the definition has no &N part.
	 */
	private int    defPassN;              //&通過数
	private String strPathPre;          //?経路の開始
	private String strInputPath;          //経路
	private String strSeparator;          //:（注目引数との間、セパレータ）
	private String strCalc;                     //計算式（第２引数）
	private String strEqual;              //=
	private String strInputValue;           //値（第３引数）

	private String strExpressionPre;                   //?
	private String strExpression;           //式

	/**
	 * Holds the whole |...| part including both bars; an error message may be appended to it.
	 */
	private String strHasu;                 //|端数|
	private String strTex;                    //$$
	/*****************************************************************************************************************************/
		//デフォルトの文字列
	public static final String DEFAULT_PRE = "\"";
	public static final String DEFAULT_POST = "\"";
	public static final String DEFAULT_EQUAL = "=";
	public static final String DEFAULT_PATH_PRE = "?";
	public static final String DEFAULT_EXPR_PRE = "?";
	public static final String DEFAULT_SEPARATOR = ":";



	/*****************************************************************************************************************************/
	//コンストラクタ
	/*****************************************************************************************************************************/
	//コンストラクタ
	ItemDefNormal(Matcher mDef,Matcher m) {
		super(mDef);

		D.dprint_method_start();
		try {

			ItemDefNormalMain(mDef, m);

		} catch (Exception e) {
			// An exception not thrown for a marked error, such as an &N beyond int range
			if (strError == null) {
				strError = ERROR_CALC;
				strVariable = strVariable + strError;
			}
			//正しい表示を出力する
			StringBufferNull sbOutput = new StringBufferNull(strPre);
			sbOutput.append(strVariable);
			if (strPassPre != null) {
				sbOutput.append(strPassPre);
				// The raw digits of group 5 are echoed because defPassN may not have been parsed
				// yet.
				sbOutput.append(m.group(5));
			}
			sbOutput.append(strPathPre);
			sbOutput.append(strInputPath);
			sbOutput.append(strSeparator);
			sbOutput.append(strCalc);
			sbOutput.append(strEqual);
			sbOutput.append(strInputValue);
			sbOutput.append(strExpressionPre);
			sbOutput.append(strExpression);
			sbOutput.append(strHasu);
			sbOutput.append(strTex);
			sbOutput.append(strPost);
			// translateSecond returns this strOutput unchanged for as long as strError is set.
			strOutput = sbOutput.toString();


			D.dprint_method_end();
			return;
		}

		D.dprint_method_end();
		return;
	}

	private void ItemDefNormalMain(Matcher mDef,Matcher m) throws Exception {
		D.dprint_method_start();

		// Errors do not stop parsing: each check records its message and clears this flag, and one
		// exception is thrown at the end. With both a bad name and a bad |...| part, strVariable
		// and strHasu each get their own message, while strError keeps only the later, hasu one.
		boolean bSuccess = true;   //処理成功

		//パーツ毎に取り出し


		strPre = m.group(1);
		strPost = m.group(23);

		strVariable = m.group(2);
		strVariableID = convertID(strVariable);

//IDが不正（集などIDに使えない文字）だと、ここでエラー
//本来ならこんなとこで書き換えを宣言するのは間違いなんだけど、
//緊急対応
if( strVariableID.equals("")) {
	// An empty ID from convertID marks the name invalid; the message is appended to the name so it
	// shows in the echoed output.
	strError = "!変数名が正しくない!";
	strVariable = strVariable + strError;
	bSuccess = false;
}

		// Default count when no &N is given; it is overwritten below only when group 3 matched.
		defPassN = 1;
		strPassPre = m.group(4);


		strPathPre = m.group(7);
		strInputPath = m.group(8);
		strSeparator = m.group(9);
		// Group 10 is lazy, so in "a:b*c=5" strCalc stops at "b*c" and "=5" goes to the equals
		// part.
		strCalc = m.group(10);

//等号の後に空白があれば、それも含める
if(m.group(12) == null) {

	// With no equals sign strEqual stays null, which tells translateSecond to leave out the value.
	strEqual = null;

} else {
	if(m.group(13) == null) {
		strEqual = m.group(12);
	} else {
		// A single half- or full-width space after the sign is kept with it. For example, "= 5"
		// gives strEqual "= " and value "5", so the output reproduces the spacing.
		strEqual = m.group(12) + m.group(13);
	}
}

		strInputValue = m.group(14);

		strExpressionPre = m.group(16);
		strExpression = m.group(17);



		strHasu = m.group(18);
		if (m.group(18) != null) {
			// The whole |...| text, bars included, is checked with PATTERN_HASU; a failed check
			// appends the message to strHasu.
			Matcher m_hasu = PATTERN_HASU.matcher(m.group(18));
			if (!m_hasu.find()) {
				strError = "!端数が間違っている!";
				strHasu = strHasu + strError;
				bSuccess = false;
			}
		}

		// An absent $$ gives an empty string rather than null.
		strTex = "";
		if (m.group(22) != null) {
			strTex = m.group(22);
		}

		// Read after the other parts, so the constructor's catch can still echo them all.
		if (m.group(3) != null) {
			// The parsed count is also passed to transString.resetPassDefMax before registration.
			defPassN = Integer.parseInt(m.group(5), 10);
			transString.resetPassDefMax(defPassN);
		}

		//xmlにある？
		NodeList nodeList = transXml.searchVariable(strVariableID);
		// A non-empty node list means the ID is already registered. The IDs "_" and "__" may be
		// registered again. Any other repeat marks the existing nodes as duplicates and leaves
		// element null; translateSecond never reads element then, because strError is set.
		if (nodeList.getLength() != 0) {
			if (strVariableID.equals("_") || strVariableID.equals("__")) {
				element = transXml.registVariableNormal(strVariableID, strCalc, strHasu);
			} else {
				//エラー：同じ変数が複数定義された
				transXml.setVariableDuplicateError(nodeList);
				strError = "!変数が複数見つかった!";
				strVariable = strVariable + strError;
				bSuccess = false;
			}
		} else {
			//未登録
			element = transXml.registVariableNormal(strVariableID, strCalc, strHasu);
		}
		if (!bSuccess) {
			// The exception carries no message; the constructor's catch tells marked errors from
			// others by whether strError is set.
			throw new Exception();
		}
		
		D.dprint_method_end();
	}



	/*****************************************************************************************************************************/
	//第２段階：変換
	/*****************************************************************************************************************************/
	@Override
	public TransValue translateSecond() {

		D.dprint_method_start();

		TransValue tv = new TransValue();

		// A parse error returns the source text saved by the constructor and uses the error
		// message as the value too.
		if (strError != null) {
			tv.strOutput = strOutput;             //出力
			tv.strValue = strError;               //値
			tv.strError = strError;                        //エラー
			D.dprint(tv.strOutput);
			D.dprint(tv.strError);
			D.dprint(tv);
			D.dprint_method_end();
			return tv;
		}

		StringBufferNull sbOutput = new StringBufferNull();

		// currentVariableElement is set only while the lookup and any definition run, and is
		// cleared right after.
		currentVariableElement = element;
		TransXml.VariableValue variableValue = transXml.getVariable(element);
		if (variableValue.strError == null) {
			D.dprint(variableValue.strValue);
			if (variableValue.strValue == "") {
				variableValue = defineVariable(element);
			}
		}
		currentVariableElement = null;
		D.dprint(variableValue.strValue);

		//変数自体がおかしい
		if (variableValue.strError != null) {
			// A lookup or definition error rebuilds the source layout with the error inserted
			// after the name, using the written calc strCalc instead of the computed output.
			sbOutput.append(strPre);
			sbOutput.append(strVariable);
			sbOutput.append(variableValue.strError);
			if (strPassPre != null) {
				sbOutput.append(strPassPre);
				sbOutput.append(defPassN);
			}
			if (strPathPre != null) {
				sbOutput.append(strPathPre);
				sbOutput.append(strInputPath);
			}
			sbOutput.append(strSeparator);
			sbOutput.append(strCalc);
			if (strEqual != null) {
				sbOutput.append(strEqual); //＝
				sbOutput.append(variableValue.strValue);
			}
			if (strExpressionPre != null) {
				sbOutput.append(strExpressionPre);
				sbOutput.append(variableValue.strExpr);
			}

			sbOutput.append(strHasu);
			sbOutput.append(strTex);
			sbOutput.append(strPost);
			tv.strOutput = sbOutput.toString();  //出力
			tv.strValue = variableValue.strValue;                                      //値
			tv.strError = variableValue.strError;                               //エラー
			D.dprint(tv);
			D.dprint_method_end();
			return tv;
		}

		if (mode == 0) {
			// Mode 0 reproduces the source layout but replaces path, calc and expression with the
			// looked-up strPath, strOutput and strExpr.
			sbOutput.append(strPre);
			sbOutput.append(strVariable);
			if (strPassPre != null) {
				sbOutput.append(strPassPre);
				sbOutput.append(defPassN);
			}
			if (strPathPre != null) {
				sbOutput.append(strPathPre);
				sbOutput.append(variableValue.strPath);
			}
			sbOutput.append(strSeparator);
			sbOutput.append(variableValue.strOutput);
			if (strEqual != null) {
				sbOutput.append(strEqual);
				sbOutput.append(variableValue.strValue);
			}
			if (strExpressionPre != null) {
				sbOutput.append(strExpressionPre);
				sbOutput.append(variableValue.strExpr);
			}

			sbOutput.append(strHasu);
			sbOutput.append(strTex);
			sbOutput.append(strPost);
		} else if (mode == 1) {
			// Mode 1 gives a space-padded line of name, computed output, optional =value and $$,
			// without quotes, count, path, expression or |...| part.
			sbOutput.append(" ");
			sbOutput.append(strVariable);
			sbOutput.append(" ");
			sbOutput.append(variableValue.strOutput);
			if (strEqual != null) {
				sbOutput.append(strEqual);
				sbOutput.append(variableValue.strValue);
			}
			sbOutput.append(strTex);
			sbOutput.append(" ");
		} else {
			// Any other mode normalises the delimiters to half-width quotes, "?" and ":", drops
			// the &N count, and keeps the written expression rather than strExpr. strEqual stays
			// as written, so ”a：b＝5” becomes "a:<output>＝<value>".
			sbOutput.append("\"");
			sbOutput.append(strVariable);
			if (strPathPre != null) {
				sbOutput.append("?");
				sbOutput.append(variableValue.strPath);
			}

			sbOutput.append(":");
			sbOutput.append(variableValue.strOutput);
			if (strEqual != null) {
				sbOutput.append(strEqual);
				sbOutput.append(variableValue.strValue);
			}
			if (strExpressionPre != null) {
				sbOutput.append("?");
				sbOutput.append(strExpression);
			}

			sbOutput.append(strHasu);
			sbOutput.append(strTex);
			sbOutput.append("\"");
		}
		tv.strOutput = sbOutput.toString();        //出力
		tv.strValue = variableValue.strValue;                                            //値
		// Any error would have returned earlier, so none is reported here.
		tv.strError = null;                                      //エラー
		D.dprint(tv.strOutput);
		D.dprint(tv.strValue);
		D.dprint(strError);
		D.dprint(tv);

		D.dprint_method_end();
		return tv;
	}

}
