/*
 * Converts whole documents through TransString and compares the output text, the error count and
 * the error list. Error-free cases go through convertTwice, which also feeds the output back in to
 * prove that converted text stays unchanged. Cases expecting errors call translate directly and
 * compare the marked text. The cases cover bracket calculations, rounding specs, named
 * definitions, captions, Markdown tables and cell references, built-in functions, skipped
 * characters, code blocks and TeX.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Converts whole documents through TransString, as application.Main does.
 */
public class TransStringTest {

	private static TransString translate(String text) {
		// The results are read only after translate has run, so the helper calls it before
		// returning.
		TransString transString = new TransString(text, 0);
		transString.translate();
		return transString;
	}

	/** Converts a document that must hold no error and returns the output. */
	private static String convert(String text) {
		TransString transString = translate(text);
		// The error list is the failure message, so a broken case shows which lines failed.
		assertEquals(String.valueOf(transString.getListError()), "0", transString.getCountError());
		return transString.getStrOutput();
	}

	/** Converts the output once more: a document without errors must not change. */
	private static String convertTwice(String text) {
		String output = convert(text);
		// Filled-in answers and specs must parse back to the same values; [1+2=3] recomputes 3.
		assertEquals(output, convert(output));
		return output;
	}

	@Test
	public void calculation() {
		// A '?' appends the expression with its values written in, "$$" stays after the result,
		// and full-width brackets and operators produce full-width output.
		assertEquals("[1+2=3] ［１＋２＝３］ [10/4=2.5?10/4] [2*3=6$$]",
				convertTwice("[1+2=] ［１＋２＝］ [10/4=?] [2*3=$$]"));
	}

	@Test
	public void roundingSpec() {
		// With no spec the result is cut at five places. 切り上げ takes 3.5 to 4, and 五捨六入1 takes 0.25
		// down to 0.2 but 0.26 up to 0.3.
		assertEquals("[2/3=0.66666] [2/3=0.67|四捨五入2|] [7/2=4|切り上げ|] [0.25=0.2|五捨六入1|] [0.26=0.3|五捨六入1|]"
				+ " [1/8=0.125|3|] [5/3=1|切り捨て|]",
				convertTwice("[2/3=] [2/3=|四捨五入2|] [7/2=|切り上げ|] [0.25=|五捨六入1|] [0.26=|五捨六入1|] [1/8=|3|] [5/3=|切り捨て|]"));

		// An unreadable spec is marked. 四捨五入 with no digit count rounds 1/3 to 0.
		TransString ts = translate("[1/3=|二桁|]\n\"x:1/3=|四捨五入|\" 'x'");
		assertEquals("[1/3=|二桁|!端数が間違っている!]\n\"x:1/3=0|四捨五入|\" 'x:0'", ts.getStrOutput());
		assertEquals("1", ts.getCountError());
		assertEquals("[1行目: [1/3=|二桁|!端数が間違っている!]]", ts.getListError().toString());
	}

	@Test
	public void definitionIsDefinedOnDemand() {
		// 単価 is referenced before its definition appears and is still computed first. '金額:?' shows
		// both the value and the expansion.
		assertEquals("\"金額:'単価:1,000円'*3=3,000円?1,000円*3\" \"単価:1,000円=1,000円\" '金額:3,000円?1,000円*3'",
				convertTwice("\"金額:'単価'*3=?\" \"単価:1,000円=\" '金額:?'"));
	}

	@Test
	public void definitionErrors() {
		// A cycle marks both names and both values. A duplicated name marks every definition and
		// reference. A name starting with a digit is rejected, and quoted text without a colon is
		// left alone.
		TransString ts = translate("\"a:'b'=\" \"b:'a'=\"\n\"x:1=\" \"x:2=\" 'x'\n\"1a:1=\" \"hello\"");
		assertEquals("\"a!変数の定義が循環している!:'b'=!変数の定義が循環している!\" \"b!変数の定義が循環している!:'a'=!変数の定義が循環している!\"\n"
				+ "\"x!変数が複数見つかった!:1=\" \"x!変数が複数見つかった!:2=\" 'x!変数が複数見つかった!'\n"
				+ "\"1a!変数名が正しくない!:1=\" \"hello\"", ts.getStrOutput());
		assertEquals("6", ts.getCountError());
	}

	@Test
	public void referenceAndCaptions() {
		// An unqualified 単価 after ## 明細 takes 200円 from that section. '#/見積:' and '#見積:' reach the
		// 100円 definition, even from # 別. n, defined before any caption, is visible everywhere.
		String text = "\"n:1=\"\n# 見積\n\"単価:100円=\"\n## 明細\n\"単価:200円=\"\n'単価' '#/見積:単価?' '#明細:単価:0' 'n'\n# 別\n'#見積:単価'";
		assertEquals("\"n:1=1\"\n# 見積\n\"単価:100円=100円\"\n## 明細\n\"単価:200円=200円\"\n"
				+ "'単価:200円' '#/見積:単価?/見積:100円' '#明細:単価:200円' 'n:1'\n# 別\n'#見積:単価:100円'", convertTwice(text));

		// Under # 別, the unqualified name resolves to that section's 2. An unknown caption fails
		// like an unknown name.
		TransString ts = translate("# 見積\n\"単価:1=\"\n# 別\n\"単価:2=\"\n'単価' '不明' '#なし:単価'");
		assertEquals("# 見積\n\"単価:1=1\"\n# 別\n\"単価:2=2\"\n'単価:2' '不明!変数が見つからない!' '#なし:単価!変数が見つからない!'",
				ts.getStrOutput());
	}

	@Test
	public void table() {
		// '.' is the table being defined, @0 is the current row, and (*) takes a whole column. The
		// sum lists the amounts it found, 300 and 9.9, and yields 309.9. The spec inside a cell
		// uses full-width bars because | separates cells.
		String text = "\"表:{\n|品名|単価|数量|金額|\n|---|---:|---:|---:|\n|りんご|100|3|'.'(@0)(2)*'.'(@0)(3)=|\n"
				+ "|みかん|10/3=｜四捨五入1｜|1+2=|'.'(@0)(2)*'.'(@0)(3)=|\n|合計|-|-|`&sum('.'(*)(4));`=|\n}\"";
		assertEquals("\"表:{\n|品名|単価|数量|金額|\n|---|---:|---:|---:|\n|りんご|100|3|'.:100'(@0)(2)*'.:3'(@0)(3)=300|\n"
				+ "|みかん|10/3=3.3｜四捨五入1｜|1+2=3|'.:3.3'(@0)(2)*'.:3'(@0)(3)=9.9|\n"
				+ "|合計|-|-|`&sum('.:300:9.9'(*)(4));309.9`=309.9|\n}\"", convertTwice(text));

		// Covers a broken separator row, a blank cell, a short row, a name starting with a digit,
		// an oversized & count and an unknown name inside a cell.
		TransString ts = translate("\"表:{\n|a|b|\n|--x|---|\n|1|2|\n}\" \"空:{\n|a|b|\n|---|---|\n| 1 |  |\n}\""
				+ " \"短:{\n|a|b|c|\n|---|---|---|\n|1||\n}\" [1=] \"1表:{\n|a|b|\n|---|---|\n|1|2|\n}\""
				+ " \"長&99999999999:{\n|a|b|\n|---|---|\n|1|2|\n}\" \"誤:{\n|a|b|\n|---|---|\n|1|'不明'=|\n}\"");
		assertEquals("\"表:{\n|a|b|\n|--x|---|\n|1|2|\n!表の行区切りが間違っている!}\" \"空:{\n|a|b|\n|---|---|\n| 1 |  |\n!表のセルが間違っている!}\""
				+ " \"短:{\n|a|b|c|\n|---|---|---|\n|1||\n!表のセルが間違っている!}\" [1=1] \"1表!変数名が正しくない!:{\n|a|b|\n|---|---|\n|1|2|\n}\""
				+ " \"長!計算不能!&99999999999:{\n|a|b|\n|---|---|\n|1|2|\n}\" \"誤:{\n|a|b|\n|---|---|\n|1|'不明!変数が見つからない!'=!変数が見つからない!|\n}\"",
				ts.getStrOutput());
		assertEquals("6", ts.getCountError());
	}

	@Test
	public void tableCellReference() {
		// The table is referenced before it is defined. (2)(2) is the りんご row's 数量, 3, and @-1 is
		// the column to the left.
		String text = "合計 '表'(0)(0) りんご '表'(りんご)(金額) 2行2列 '表'(2)(2)\n\"表:{\n|品名|数量|金額|\n|---|---|---|\n"
				+ "|りんご|3|'.'(@0)(@-1)*2=|\n|みかん|4|'.'(@0)(@-1)*2=|\n|合計|-|`&sum('.'(*)(3));`=|\n}\"";
		String output = convertTwice(text);
		assertEquals("合計 '表:14'(0)(0) りんご '表:6'(りんご)(金額) 2行2列 '表:3'(2)(2)", output.substring(0, output.indexOf('\n')));
	}

	@Test
	public void tableCellReferenceErrors() {
		// The cases are, in order: a row out of range, the row label x used twice, an unknown
		// column label, an offset outside a table, and '.' outside a table.
		TransString ts = translate("\"表:{\n|a|b|\n|---|---|\n|x|1|\n|x|2|\n}\"\n'表'(9)(1) '表'(x)(b) '表'(2)(c) '表'(@1)(1) '.'(1)(1)");
		String output = ts.getStrOutput();
		assertEquals("'表'(9!表の行・列の範囲を外れています!)(1) '表'(x!表の行指定・列指定が重複しています!)(b) "
				+ "'表'(2)(c!表の行指定・列指定が見つかりません!) '表'(@1!表外でオフセット指定は使えません!)(1) "
				+ "'.!表外で「.」は使えません!'(1)(1)",
				output.substring(output.lastIndexOf('\n') + 1));
		assertEquals("5", ts.getCountError());
	}

	@Test
	public void countSumAndAssert() {
		// count and sum gather every definition of '_', three of them, and '?' expands 1+2+3.
		// assert writes 0 when both values agree.
		String text = "\"_:1=\" \"_:2=\" \"_:3=\" `&count('_');` `&sum('_');?` `&sum('表'(*)(2));` `&assert('a', '表'(2)(2));`\n"
				+ "\"a:1=\"\n\"表:{\n|a|b|\n|---|---|\n|x|1|\n|y|10|\n|z|100|\n}\"";
		String output = convertTwice(text);
		assertEquals("\"_:1=1\" \"_:2=2\" \"_:3=3\" `&count('_:1:2:3');3` `&sum('_:1:2:3');6?1+2+3` `&sum('表:1:10'(*)(2));11`"
				+ " `&assert('a:1', '表:1'(2)(2));0`", output.substring(0, output.indexOf('\n')));

		TransString ts = translate("\"a:1=\" \"b:2=\" `&assert('a', 'b');` `&count('なし');`");
		assertEquals("\"a:1=1\" \"b:2=2\" `&assert('a:1', 'b:2');!数が一致していません!` `&count('なし:');!変数が見つからない!`",
				ts.getStrOutput());
		assertEquals("2", ts.getCountError());

		// Each failed reference or bad parameter inside count and assert is reported; the nine
		// cases give nine errors.
		ts = translate("\"表:{\n|a|b|\n|---|---|\n|x|1|\n}\"\n`&count('表'(9)(2));` `&count('表'(@x)(2));` `&count('.'(1)(1));` `&count('a', '?');`"
				+ " `&assert('表'(2)(1), '表'(2)(2));` `&assert('表'(9)(2));` `&assert('表'(@x)(2));` `&assert('なし'(2)(2));` `&assert('表'(2)(2), '?');`");
		output = ts.getStrOutput();
		assertEquals("`&count('表:'(9)(2));!表の行・列の範囲を外れています!` `&count('表:'(@x)(2));!表の行指定・列指定が間違っています!`"
				+ " `&count('.:'(1)(1));!表外で「.」は使えません!` `&count('a', '?'!パラメーターの指定が間違っている!);`"
				+ " `&assert('表:x'(2)(1), '表:1'(2)(2));!数が一致していません!` `&assert('表:'(9)(2));!表の行・列の範囲を外れています!`"
				+ " `&assert('表:'(@x)(2));!表の行指定・列指定が間違っています!` `&assert('なし:'(2)(2));!変数が見つからない!`"
				+ " `&assert('表'(2)(2), '?'!パラメーターの指定が間違っている!);`", output.substring(output.lastIndexOf('\n') + 1));
		assertEquals("9", ts.getCountError());
	}

	@Test
	public void otherFunctions() {
		// &error yields 3, one for each of the three errors written before it.
		TransString ts = translate("`&date;` `&time(HH);` `&datetime(yyyy);`\n`&version;` `&version_tex;` `&foo;` `&date(qqqqqqq);` `&time(VV);` `&error;`");
		String[] lines = ts.getStrOutput().split("\n");
		assertTrue(lines[0], lines[0].matches("`&date;\\d{4}-\\d\\d-\\d\\d` `&time\\(HH\\);\\d\\d` `&datetime\\(yyyy\\);\\d{4}`"));
		assertEquals("`&version;0.04` `&version_tex;0.04` `&foo;`!関数名、形式が間違っています! `&date(qqqqqqq!日時のフォーマット指定が間違っている!);`"
				+ " `&time(VV!日時のフォーマット指定が間違っている!);` `&error;3`",
				lines[1]);
	}

	@Test
	public void skipCharacters() {
		// Straight quotes are skipped before the setting, and after it 「」 is skipped instead.
		assertEquals("[3\"個\"*2=6] `&proX_囲んだ文字をスキップ;「」` [3「個」*2=6]",
				convertTwice("[3\"個\"*2=] `&proX_囲んだ文字をスキップ;「」` [3「個」*2=]"));
	}

	@Test
	public void textAndCodeStayAsWritten() {
		// Plain text and everything inside a ``` code block stay exactly as written.
		String text = "plain \"hello\" text\n```\n[1+2=] 'x' `&foo;`\n```\n";
		assertEquals(text, convert(text));
	}

	@Test
	public void texCommands() {
		// In TeX, ;{} after a command receives its value, and brackets inside \textbf are still
		// computed.
		String text = "\\documentclass[a4paper]{article}\n\"a:3=\"\n$\\frac{1}{4};{}$ $\\frac{'a'}{2};{}$ $\\pi;{}$ \\textbf{[1+2=]}";
		assertEquals("\\documentclass[a4paper]{article}\n\"a:3=3\"\n$\\frac{1}{4};0.25{}$ $\\frac{'a:3'}{2};1.5{}$ $\\pi;3.14159{}$ \\textbf{[1+2=3]}",
				convertTwice(text));
	}
}
