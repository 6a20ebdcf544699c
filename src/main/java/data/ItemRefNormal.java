/*
 * Resolves a plain, non-table variable reference and rewrites it with the variable's current
 * value. The constructor splits the quoted text with PATTERN_REF_SYNTAX into path, name, reference
 * path, value and accumulation pieces. Any problem is marked by appending a message to the
 * offending piece and building strOutput from the pieces, which translateSecond then returns
 * unchanged. Otherwise translateSecond looks the variable up in transXml by converted ID and path,
 * defines it when it has no value, and rebuilds the reference in the layout chosen by mode.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;

/**
 * 通常変数参照の項目
 */
public class ItemRefNormal extends ItemRef {
	public final static String ERROR_REF_NORMAL_NOT_PERIOD = "!通常変数参照に「.」は使えません!";
/**
 * コンストラクタ
 *
 * @param mRef
 */
 ItemRefNormal(Matcher mRef) {
	 super(	mRef.start(0),
			 mRef.end(0),
			 mRef.group(0),
			 null);
	 D.dprint_method_start();
	 Matcher m = PATTERN_REF_SYNTAX.matcher(mRef.group(0));
	 // find, not matches, because the syntax pattern is unanchored.
	 if(m.find()){
		 try{
			 ItemRefMain(mRef,m);
		 }catch(Exception e){
			 // 変換に失敗した場合

			 StringBufferNull sbOutput = new StringBufferNull(this.strPre);
			 sbOutput.append(this.strPathPre);
			 sbOutput.append(this.strInputPath);
			 sbOutput.append(this.strPathPost);
			 sbOutput.append(this.strVariable);
			 if(this.strRefPathPre != null){
			 	sbOutput.append(this.strRefPathPre);
			 	sbOutput.append(this.strRefInputPath);
			 }
			 sbOutput.append(this.strSeparator);
			 sbOutput.append(this.strInputValue);
			 sbOutput.append(this.strAccumPre);
			 sbOutput.append(this.strInputAccum);
			 sbOutput.append(this.strPost);
			 this.strOutput = sbOutput.toString();
			 D.dprint_method_end();
			 return;

		 }
	 }
	 else{
		 // 参照構文に一致しない場合
		 this.strError = ERROR_INVALID_REFER;
		 this.strOutput = mRef.group(0) + strError;
	 }
	 D.dprint_method_end();
	 return;
}

private void ItemRefMain(Matcher mRef, Matcher m) throws Exception {
	 D.dprint_method_start();

	 boolean bSuccess = true;
	 this.strPre       = m.group(1);
	 this.strPost      = m.group(16);

	 this.strPathPre   = m.group(3);
	 this.strInputPath = m.group(4);

	 this.strPathPost  = m.group(5);

	 if(m.group(4)!=null){
			this.strPath = Item.convertPath(m.group(4));
			// A null from convertPath marks an invalid path, and the message is attached to the
			// path as typed.
			if(strPath == null){
					this.strError = "!パス指定が間違っている!";
					this.strInputPath = strInputPath + strError;
					bSuccess = false;
			}
	 }


	 // ここだけ普通変数参照に固有処理です
	 if(!m.group(6).equals(".")){
		 this.strVariable  = m.group(6); // 変数
		 this.strVariableID = Item.convertID(this.strVariable);
		 D.dprint("+++"+this.strVariableID+"+++");
		 if(this.strVariableID.equals("")){
			 this.strError="!変数名が間違っている!";
			 this.strVariable += strError;
			 bSuccess = false;
		 }
	 }
	 // ピリオド指定だった場合
	 else{
		 this.strError=ERROR_REF_NORMAL_NOT_PERIOD;
		 this.strVariable = m.group(6)+strError; // 変数
		 this.strVariableID = null;
		 bSuccess = false;
	 }

	 this.strRefPathPre   = m.group(8);
	 this.strRefInputPath = m.group(9);

	 this.strSeparator  = m.group(11); // 区切り文字
	 this.strInputValue = m.group(12); // 入力値

	 this.strAccumPre     = m.group(14);
	 this.strInputAccum   = m.group(15);

	 if(!bSuccess){
		 D.dprint(bSuccess);
		 throw new Exception();
	 }

	 D.dprint_method_end();
}

/**
 * 変数参照の値を取得して出力文字列を作成する<br>
 */
@Override
public TransValue translateSecond() {
	D.dprint_method_start();

	// [0] エラーチェック
	if (this.strError != null) {
		TransValue tv = new TransValue();
		tv.strOutput = this.strOutput;
		tv.strValue  = this.strError;
		tv.strError  = this.strError;

		D.dprint(tv);
		D.dprint_method_end();
		return tv;
	}

	// A lookup failure appends its message to strVariable before throwing, so the rebuilt text
	// below marks the variable name.
	TransValue tv;
	try{
		tv = translateSecondMain();
	}catch(Exception e){
			// 変換に失敗した場合
			StringBufferNull sbOutput = new StringBufferNull();
			sbOutput.append(this.strPre);
			sbOutput.append(this.strPathPre);
			sbOutput.append(this.strInputPath);
			sbOutput.append(this.strPathPost);
			sbOutput.append(this.strVariable);
			if(this.strRefPathPre != null){
			 	sbOutput.append(this.strRefPathPre);
			 	sbOutput.append(this.strRefInputPath);
			}
			sbOutput.append(this.strSeparator);
			sbOutput.append(this.strInputValue);
			sbOutput.append(this.strAccumPre);
			sbOutput.append(this.strInputAccum);
			sbOutput.append(this.strPost);

			tv = new TransValue();
			tv.strOutput = sbOutput.toString();
			tv.strValue = strError;
			tv.strError = strError;
			D.dprint(tv);
			D.dprint_method_end();
			return tv;
	}

	D.dprint(tv);
	D.dprint_method_end();
	return tv;

}
private TransValue translateSecondMain() throws Exception {
	D.dprint_method_start();

	// 変数要素を取得し、エラーがあれば例外とする
	TransXml.ElementValue ev = transXml.getVariableElement(this.strVariableID, this.strPath);
	if(ev.strError != null){
		this.strVariable += ev.strError;
		this.strError = ev.strError;
		throw new Exception();
	}
	TransXml.VariableValue vv = transXml.getVariable(ev.element);

	// 値が未設定の場合は変数を定義する
	if(vv.strValue == ""){
			// vv is replaced by defineVariable's result, whose error is checked next.
			vv = defineVariable(ev.element);
	}

	if(vv.strError!=null){
		this.strError = vv.strError;
		this.strVariable += strError;
		throw new Exception();
	}

	StringBufferNull sbOutput = new StringBufferNull();
	if(mode == 0)
	{
		// ファイル出力用の場合（通常計算）
		sbOutput.append(this.strPre);
		sbOutput.append(this.strPathPre);
		sbOutput.append(this.strInputPath);
		sbOutput.append(this.strPathPost);
		sbOutput.append(this.strVariable);

		// Mode 0 keeps the path and marks as typed, but writes the reference path found in vv and
		// adds ':' when no separator was given.
		if(this.strRefPathPre!=null){
			sbOutput.append(this.strRefPathPre);
			sbOutput.append(vv.strPath);
		}
		if(strSeparator!=null){
			sbOutput.append(strSeparator);
		}
		else{
			// 区切り文字が指定されていない場合は、標準区切り文字が追加される
			sbOutput.append(DEFAULT_SEPARATOR);
		}
		sbOutput.append(vv.strValue);

		// Mode 0 writes the accumulation as vv.strExpr, while the last branch writes vv.strOutput.
		if (strAccumPre != null) {
			sbOutput.append(strAccumPre);
			sbOutput.append(vv.strExpr);
		}
		sbOutput.append(strPost);
	}
	else
	// プレビュー用の場合
	if (mode == 1) {
		sbOutput.append(" ");
		sbOutput.append(this.strVariable);
		sbOutput.append(" ");
		sbOutput.append(vv.strValue);
		sbOutput.append(" ");
	}

	else {
		// The normalized form uses ASCII quote, #, ':' and '?' whatever marks were typed; e.g. x
		// with value 3 and no path or accumulation gives 'x:3'.
		sbOutput.append("'"); // 囲い開始
		if (this.strPathPre!=null) {
			sbOutput.append("#");
			sbOutput.append(this.strInputPath );
			sbOutput.append(":");
		}
		sbOutput.append(this.strVariable);

		if(this.strRefPathPre!=null)
		{
			sbOutput.append("?");
			sbOutput.append(vv.strPath);
		}
		sbOutput.append(":");
		sbOutput.append(vv.strValue);
		if (this.strAccumPre != null) {
			sbOutput.append("?");
			sbOutput.append(vv.strOutput);
		}
		sbOutput.append("'");
		// 囲い終了
	}
	TransValue tv = new TransValue();
	tv.strOutput = sbOutput.toString();
	tv.strValue = vv.strValue;
	tv.strError = null;

	D.dprint_method_end();
	return tv;

	}
}
