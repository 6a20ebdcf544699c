/*
 * Turns a \pi token into a constant reference whose value is pi to 24 decimal places. The
 * constructor splits the matched token into separator, input value and trailing {}; if that fails,
 * it keeps an output that echoes those pieces. translateSecond later runs accumulate on the
 * constant and rebuilds the token around the computed value.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

public class ItemPi extends ItemTex {
	 /**
	  * Group 1 is \pi, 3 the ASCII or full-width semicolon, 4 the input up to any question mark or
	  * brace, 7 the text after a question mark, 8 an optional trailing {}; e.g. \pi;3.14{} gives
	  * 3=';', 4='3.14', 8='{}'.
	  */
	 public static Pattern PATTERN_TEX = Pattern.compile("^(\\\\pi)((;|\uff1b)([^?\uff1f{]*)((\\?|\uff1f)([^{]*))?)?(\\{\\})?$");
	 public  final String STR_PI = "3.141592653589793238462643";

	 ItemPi(Matcher mTex,Matcher mPi)
	 {
		 super(mTex.start(0),
			   mTex.end(0),
			   mTex.group(0),
			   null);
		 D.dprint_method_start();
		 try{
			 ItemPiMain(mTex,mPi);
		 }catch(Exception e){
			 // 変換に失敗した場合
			 StringBufferNull sbOutput = new StringBufferNull(this.strTex);
			 sbOutput.append(this.strSeparator);
			 sbOutput.append(this.strInputValue);
			 sbOutput.append(this.strPost);
			 this.strOutput = sbOutput.toString();
			 D.dprint(strOutput);
			 D.dprint(this.strError);
			 D.dprint_method_end();
			 return;
		 }
		 D.dprint_method_end();
		 return;
	 }
	 private void ItemPiMain(Matcher mTex,Matcher mPi) throws Exception {
		 D.dprint_method_start();
		 D.dprint_name("mTex",mTex.group(0));
		 analyze(mTex);
		 // デバッグプリント
		 for(int i=0;i<mPi.groupCount()+1;i++){
			 D.dprint(Integer.toString(i)+"「"+mPi.group(i)+"」");
		 }
		 // Indices follow PATTERN_TEX's numbering; the question-mark part (groups 5-7) is matched
		 // but not kept.
		 this.strSeparator  = mPi.group(3); // 区切り文字
		 this.strInputValue = mPi.group(4); // 入力値
		 this.strPost       = mPi.group(8); // 後置
		 D.dprint(strTex);
		 D.dprint("*"+strPost+"*");
		 D.dprint_method_end();
	 }
	 @Override
	 public TransValue translateSecond() {
		 D.dprint_method_start();
		 TransValue tv = new TransValue();

		 // エラーがある場合
		 if(this.strError != null){
			 tv.strOutput = this.strOutput;
			 tv.strValue  = this.strError;
			 tv.strError  = this.strError;
			 D.dprint(tv);
			 D.dprint_method_end();
			 return tv;
		 }
		 String strHasu = "";

		 StringBufferNull sbOutput = new StringBufferNull();
		 AccValue av = accumulate(STR_PI, strHasu);
		 D.dprint(av);

		 // 出力文字列表示形式作成
		 tv.strOutput = av.strOutput;
		 // Mode 0 keeps the separator as typed, the last branch always writes an ASCII ';', and
		 // mode 1 keeps only strTex.
		 if(mode == 0)
		 {
			// 通常表示形式
			sbOutput.append(strTex);
			if(strSeparator!=null){
				sbOutput.append(strSeparator);
				sbOutput.append(av.strValue);
			}
			sbOutput.append(strPost);
		 }
		 else if (mode == 1)
		 {
			 // 単純表示形式
			 sbOutput.append(strTex);
		 }
		 else
		 {
			 sbOutput.append(strTex);
			 if(strSeparator!=null){
				 sbOutput.append(";");
				 sbOutput.append(av.strValue);
			 }
			 sbOutput.append(strPost);
		 }

		 tv.strOutput = sbOutput.toString();
		 tv.strValue  = av.strValue;
		// A value from accumulate that begins with '!' is an error message, so it is also reported
		// as strError.
		if(tv.strValue.charAt(0)=='!'){
			tv.strError  = tv.strValue;
		}
		 D.dprint(tv);
		 D.dprint(tv.strOutput);
		 D.dprint_method_end();
		 return tv;
	 }
}
