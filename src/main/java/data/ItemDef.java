/*
 * Recognises a quoted variable definition and hands it to the matching definition kind.
 * PATTERN_DEF finds text between half- or full-width double quotes, optionally ending in $$. parse
 * then tests that whole match against the normal-definition pattern and then the table pattern,
 * and builds the first kind that fits. The constructor records the match's span and text in Item.
 */
package data;

import cmn.D;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

public class ItemDef extends Item {
	/*****************************************************************************************************************************/
	//正規表現定義
	//   Matcher          ItemDef         ItemDefTable,ItemDefNormal ...
	/*****************************************************************************************************************************/
	//変数定義用正規表現
	//  半角"（U+0022）、全角”（U+201D）で囲まれたもの
	public static final Pattern PATTERN_DEF   = Pattern.compile("^(\"|”)([^\"”]+)(\\$\\$)?(\"|”)");

	/*****************************************************************************************************************************/
		//メッセージ
	public static final String ERROR_INVALID_VARIABLE = "!変数名が正しくない!";
	public static final String ERROR_DUPLICATED_VARIABLE = "!変数が複数見つかった!";
	/*****************************************************************************************************************************/



	/*****************************************************************************************************************************/
	//コンストラクタ
	/*****************************************************************************************************************************/
	//コンストラクタ
	ItemDef(Matcher mDef) {
		// Span and text come from group 0, the whole quoted definition, so a subclass item covers
		// the full source text and not just one part of it.
		super(mDef.start(0), mDef.end(0), mDef.group(0), null);
	}


	/*****************************************************************************************************************************/
	//定義
	/*****************************************************************************************************************************/
	public static Item parse(Matcher mDef) {
		D.dprint_method_start();
		D.dprint(mDef.group(0));

		Item item;
		// The normal pattern is tried before the table pattern, so text that both patterns accept
		// becomes an ItemDefNormal.
		Matcher m = ItemDefNormal.PATTERN_DEF_NORMAL.matcher(mDef.group(0));
		if (m.find()) {
			item = new ItemDefNormal(mDef, m);
			D.dprint_method_end();
			return item;
		}
		m = ItemDefTable.PATTERN_DEF_TABLE.matcher(mDef.group(0));
		if (m.find()) {
			item = new ItemDefTable(mDef, m);
			D.dprint_method_end();
			return item;
		}
		
		//これらに該当しなかったら、無視される
		D.dprint_method_end();
		// Callers must handle a null result here.
		return null;
	}

}
