/*
 * Table cell reference item. The constructor splits the matched text, using the inherited
 * reference syntax and ItemIndex, into path, table name, row and column parts, and records any
 * name or path error. translateSecond then resolves the table, converts the row and column
 * indexes, defines the cell on demand through defineVariable, and rebuilds the text in the form
 * chosen by mode. Each error is appended to the part of the text that caused it and returned as
 * both value and error.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;

import org.w3c.dom.Element;

/**
 * 表のセル参照の項目 '表'(行)(列)<br>
 * 行・列は番号（0は最後）、最初の列・ヘッダーのセルの文字、@オフセットで指定する。表の「.」は計算中の表。<br>
 */
public class ItemRefTable extends ItemRef {
	public final static String ERROR_PERIOD_WITHOUT_TABLE = "!表外で「.」は使えません!";

	private String strRowPre;
	private String strIndexRow;
	private String strRowPost;
	private String strColumnPre;
	private String strIndexColumn;
	private String strColumnPost;

	ItemRefTable(Matcher mRef) {
		super(mRef.start(0), mRef.end(0), mRef.group(0), null);
		D.dprint_method_start();

		// group(0) is the whole reference matched earlier; if it fails the finer syntax, the item
		// becomes an invalid-reference error whose output is the raw text followed by the message.
		Matcher m = PATTERN_REF_SYNTAX.matcher(mRef.group(0));
		if (!m.find()) {
			this.strError = ERROR_INVALID_REFER;
			this.strOutput = mRef.group(0) + strError;
			D.dprint_method_end();
			return;
		}
		this.strPre = m.group(1);
		this.strPost = m.group(16);
		this.strPathPre = m.group(3);
		this.strInputPath = m.group(4);
		this.strPathPost = m.group(5);
		this.strVariable = m.group(6);
		this.strRefPathPre = m.group(8);
		this.strRefInputPath = m.group(9);
		this.strSeparator = m.group(11);
		this.strInputValue = m.group(12);
		this.strAccumPre = m.group(14);
		this.strInputAccum = m.group(15);

		// Group 4 of the outer match holds the (row)(column) part; the array returns the row
		// index, the column index, then the row brackets and the column brackets.
		String[] astrIndex = ItemIndex.getIndexRowColumn(mRef.group(4));
		this.strIndexRow = astrIndex[0];
		this.strIndexColumn = astrIndex[1];
		this.strRowPre = astrIndex[2];
		this.strRowPost = astrIndex[3];
		this.strColumnPre = astrIndex[4];
		this.strColumnPost = astrIndex[5];

		// A path is optional; when one is given but cannot be converted, the error text is
		// appended to the input path so the output marks where it failed.
		if (strInputPath != null) {
			this.strPath = Item.convertPath(strInputPath);
			if (strPath == null) {
				this.strError = "!パス指定が間違っている!";
				this.strInputPath += strError;
			}
		}
		this.strVariableID = Item.convertID(strVariable);
		if (strVariableID.equals("")) {
			this.strError = "!変数名が間違っている!";
			this.strVariable += strError;
		}
		// With a parse error the output is built now from the input pieces, and translateSecond
		// later returns it unchanged.
		if (strError != null) {
			this.strOutput = output(strRefInputPath, strInputValue, strInputAccum);
		}
		D.dprint_method_end();
	}

	@Override
	public TransValue translateSecond() {
		D.dprint_method_start();

		TransValue tv = new TransValue();
		if (strError == null) {
			// translateCell can set strError itself, so strError is checked again after the call.
			TransXml.VariableValue vv = translateCell();
			if (strError == null) {
				tv.strValue = vv.strValue;
				// mode 0 rewrites the reference with the resolved path, value and expression; mode
				// 1 shows the name, indexes and value between spaces; any other mode builds the
				// quoted form #path:name?path:value?expr followed by the indexes in round
				// brackets.
				if (mode == 0) {
					strOutput = output(vv.strPath, vv.strValue, vv.strExpr);
				} else if (mode == 1) {
					strOutput = " " + strVariable + index("(", ")") + " " + vv.strValue + " ";
				} else {
					StringBufferNull sbOutput = new StringBufferNull("'");
					if (strPathPre != null) {
						sbOutput.append("#");
						sbOutput.append(strInputPath);
						sbOutput.append(":");
					}
					sbOutput.append(strVariable);
					if (strRefPathPre != null) {
						sbOutput.append("?");
						sbOutput.append(vv.strPath);
					}
					sbOutput.append(":");
					sbOutput.append(vv.strValue);
					if (strAccumPre != null) {
						sbOutput.append("?");
						sbOutput.append(vv.strExpr);
					}
					sbOutput.append("'");
					sbOutput.append(index("(", ")"));
					strOutput = sbOutput.toString();
				}
			} else {
				// When resolution fails, the output repeats the input pieces, which now carry the
				// appended error text.
				strOutput = output(strRefInputPath, strInputValue, strInputAccum);
			}
		}
		tv.strOutput = strOutput;
		if (strError != null) {
			tv.strValue = strError;
			tv.strError = strError;
		}

		D.dprint(tv);
		D.dprint_method_end();
		return tv;
	}

	/**
	 * 参照するセルの値。値が未定義なら定義する。エラーはstrErrorと、その箇所に付ける
	 */
	private TransXml.VariableValue translateCell() {
		Element table;
		// For "." the table is the one whose cell is being computed, taken from currentTable; any
		// other name is looked up by ID and path and must match exactly one element.
		if (strVariableID.equals(".")) {
			table = currentTable;
			if (table == null) {
				strError = ERROR_PERIOD_WITHOUT_TABLE;
				strVariable += strError;
				return null;
			}
		} else {
			TransXml.ElementValue ev = transXml.getVariableElement(strVariableID, strPath);
			if (ev.strError != null) {
				strError = ev.strError;
				strVariable += strError;
				return null;
			}
			table = ev.element;
		}

		ItemIndex.IndexValue iv;
		try {
			// currentRow and currentColumn are passed so that relative or offset indexes resolve
			// from the cell being computed; any exception from the conversion becomes an
			// invalid-index error on the row part.
			iv = ItemIndex.convertTableIndex(transXml, table, strIndexRow, strIndexColumn, currentRow, currentColumn);
		} catch (Exception e) {
			strError = ItemIndex.ERROR_INVALID_INDEX;
			strIndexRow += strError;
			return null;
		}
		// On a conversion error, the index strings returned by the conversion replace the row and
		// column text, so the error mark appears there.
		if (iv.strError != null) {
			strError = iv.strError;
			strIndexRow = iv.indexRow.strIndex;
			strIndexColumn = iv.indexColumn.strIndex;
			return null;
		}

		// Indexes are 1-based here; a cell outside the table puts the error after the column part.
		TransXml.CellValue cv = transXml.getCellValue(table, iv.indexRow.intIndex, iv.indexColumn.intIndex);
		if (cv.strError != null) {
			strError = cv.strError;
			strIndexColumn += strError;
			return null;
		}
		// The referenced cell is computed now if it has no value yet; this can recurse into other
		// cells, and circular references surface here.
		TransXml.VariableValue vv = defineVariable(cv.element);
		if (vv.strError != null) {
			strError = vv.strError;
			strVariable += strError;
		}
		return vv;
	}

	// 通常の出力形式
	private String output(String strRefPath, String strValue, String strAccum) {
		// Reassembles the reference in input order: prefix, path, name, the optional referenced
		// path, the separator and value, the optional accumulated expression, the suffix, then
		// (row)(column); DEFAULT_SEPARATOR is used when a value is shown but the input had no
		// separator.
		StringBufferNull sbOutput = new StringBufferNull(strPre);
		sbOutput.append(strPathPre);
		sbOutput.append(strInputPath);
		sbOutput.append(strPathPost);
		sbOutput.append(strVariable);
		if (strRefPathPre != null) {
			sbOutput.append(strRefPathPre);
			sbOutput.append(strRefPath);
		}
		if (strValue != null) {
			sbOutput.append(strSeparator != null ? strSeparator : DEFAULT_SEPARATOR);
			sbOutput.append(strValue);
		}
		if (strAccumPre != null) {
			sbOutput.append(strAccumPre);
			sbOutput.append(strAccum);
		}
		sbOutput.append(strPost);
		sbOutput.append(index(strRowPre, strRowPost, strColumnPre, strColumnPost));
		return sbOutput.toString();
	}

	/**
	 * Puts the same brackets around both indexes, as the preview and normalized forms need.
	 */
	private String index(String strPre, String strPost) {
		return index(strPre, strPost, strPre, strPost);
	}

	// (行)(列)
	private String index(String strRowPre, String strRowPost, String strColumnPre, String strColumnPost) {
		return strRowPre + strIndexRow + strRowPost + strColumnPre + strIndexColumn + strColumnPost;
	}
}
