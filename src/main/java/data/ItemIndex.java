/*
 * Resolves the row and column parts written in parentheses into numeric table indexes. getIndex
 * and getIndexRowColumn extract the bracketed text. convertTableIndex and convertTableIndexMulti
 * read the table's maximum indexes from TransXml and convert each part through
 * convertTableIndexRow or convertTableIndexColumn. A part can be an @ offset from the current
 * cell, a number or function result, or a heading value. Out-of-range, missing and duplicate
 * indexes come back as error text in the returned objects rather than as exceptions.
 */
package data;

import cmn.D;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

public class ItemIndex {

	/**
	 * Matches one balanced pair of half- or full-width parentheses, and nesting is allowed through
	 * the recursive rep group. Group 2 is the opening bracket, group 3 the inner text and group 6
	 * the closing bracket.
	 */
	public static final Pattern PATTERN_TABLE_INDEX = Pattern
			.compile("(?<rep>(\\(|（)((([^(（)）]+)|(?'rep'))+)(\\)|）))");

	/**
	 * A leading @ or ＠ marks an offset from the current row or column. A lone * or ＊ selects the
	 * whole range in convertTableIndexMulti.
	 */
	public static final char INDICATOR_OFFSET0 = '@';
	public static final char INDICATOR_OFFSET1 = '＠';
	public static final String INDICATOR_ALL0 = "*";
	public static final String INDICATOR_ALL1 = "＊";

	public static final String ERROR_INVALID_INDEX = "!表の行指定・列指定が間違っています!";
	public static final String ERROR_NOT_FOUND_INDEX = "!表の行指定・列指定が見つかりません!";
	public static final String ERROR_DUPLICATE_INDEX = "!表の行指定・列指定が重複しています!";
	public static final String ERROR_NOT_OFFSET_WITHOUT_TABLE = "!表外でオフセット指定は使えません!";
	public static final String ERROR_INVALID_OFFSET = "!表のオフセット指定が間違っています!";
	public static final String ERROR_OUT_OB_INDEX = "!表の行・列の範囲を外れています!";

	/**
	 * インデックス指定を取得 ()で囲まれた部分
	 *
	 * @param strIndex
	 * @return インデックス
	 */
	public static String getIndex(String strIndex) {
		D.dprint_method_start();
		D.dprint(strIndex);

		String str;

		// Only the first bracketed part counts: "(2)(3)" gives "2" and "(a(b))" gives "a(b)".
		// Without brackets the result is null.
		Matcher m = PATTERN_TABLE_INDEX.matcher(strIndex);
		if (m.find()) {
			str = m.group(3);
		} else {
			str = null;
		}

		D.dprint(str);
		D.dprint_method_end();
		return str;
	}

	/**
	 * インデックス指定(行・列)を取得 ()で囲まれた部分
	 *
	 * @param strIndex
	 * @return インデックス(行・列)
	 */
	public static String[] getIndexRowColumn(String strIndex) {
		D.dprint_method_start();
		D.dprint(strIndex);

		/* 0:row, 1:column, 2:rowPre, 3:rowPost, 4:columnPre, 5:columnPost */
		String[] str = new String[6];

		// The first bracketed part is the row, and the next one found after it is the column. For
		// example, "(3)(名前)" gives row "3" and column "名前", each with "(" and ")" as brackets. If
		// only one part exists, the column and its bracket slots stay null.
		Matcher m = PATTERN_TABLE_INDEX.matcher(strIndex);
		if (m.find()) {
			D.dprint(m.group(0));
			str[0] = m.group(3);
			str[2] = m.group(2);
			str[3] = m.group(6);

			if (m.find()) {
				D.dprint(m.group(0));
				str[1] = m.group(3);
				str[4] = m.group(2);
				str[5] = m.group(6);
			} else {
				D.dprint("2unmatch");
				str[1] = null;
			}
		} else {
			str[0] = null;
			str[1] = null;
		}

		D.dprint(str);
		D.dprint_method_end();
		return str;
	}

	/**
	 * 値指定による行・列指定の変換値
	 */
	public static class IndexValue {
		public ItemIndex.Index indexRow;
		public ItemIndex.Index indexColumn;
		public String strError;
	}

	/**
	 * 値指定から行・列のindexへの変換
	 *
	 * @param transXml
	 *            変換中の見出し・変数・表
	 * @param elementTable
	 *            変換対象の表
	 * @param strRow
	 *            行index
	 * @param strColumn
	 *            列index
	 * @param currentRow
	 *            現在の行
	 * @param currentColumn
	 *            現在の列
	 * @return 行、列index
	 */
	public static IndexValue convertTableIndex(TransXml transXml,
			Element elementTable, String strRow, String strColumn,
			int currentRow, int currentColumn) throws Exception {
		D.dprint_method_start();
		D.dprint(strRow);
		D.dprint(strColumn);

		// The current position comes from Item.currentRow and Item.currentColumn. When both parts
		// fail, only the row's error goes into strError.
		IndexValue iv = new IndexValue();

		// 表の最大行、列を取得
		TransXml.IndexRC ircMax = transXml.getIndexMax(elementTable);

		// 行の指定が値による指定ならindexに変換
		iv.indexRow = convertTableIndexRow(transXml, elementTable, strRow,
				ircMax.indexRow, Item.currentRow);
		iv.indexColumn = convertTableIndexColumn(transXml, elementTable,
				strColumn, ircMax.indexColumn, Item.currentColumn);

		// エラーが出ているindexのエラーを返す
		if (iv.indexRow.strError != null) {
			iv.strError = iv.indexRow.strError;
		} else if (iv.indexColumn.strError != null) {
			iv.strError = iv.indexColumn.strError;
		}

		D.dprint_method_end();
		return iv;
	}

	/**
	 * 複数値指定による行・列指定の変換値
	 */
	public static class IndexMultiValue {
		public ItemIndex.Index indexRowFrom;
		public ItemIndex.Index indexRowTo;
		public ItemIndex.Index indexColumnFrom;
		public ItemIndex.Index indexColumnTo;
		public String strError;
	}

	/**
	 * 複数値指定から行・列のindexへの変換
	 *
	 * @param transXml
	 *            変換中の見出し・変数・表
	 * @param elementTable
	 *            変換対象の表
	 * @param strRow
	 *            行index
	 * @param strColumn
	 *            列index
	 * @param currentRow
	 *            現在の行
	 * @param currentColumn
	 *            現在の列
	 * @return 行、列index
	 */
	public static IndexMultiValue convertTableIndexMulti(TransXml transXml,
			Element elementTable, String strRow, String strColumn,
			int currentRow, int currentColumn) throws Exception {
		D.dprint_method_start();
		D.dprint(strRow);
		D.dprint(strColumn);

		// After both parts are resolved, only the first error is copied to strError, in the order
		// row-from, row-to, column-from, column-to.
		IndexMultiValue imv = new IndexMultiValue();

		// 表の最大行、列を取得
		TransXml.IndexRC ircMax = transXml.getIndexMax(elementTable);

		// 行の指定が値による指定ならindexに変換
		if (strRow.equals(INDICATOR_ALL0) || strRow.equals(INDICATOR_ALL1)) {
			// 全index
			imv.indexRowFrom = new Index();
			// A whole-range marker runs from index 2 to one below the table maximum, so a maximum
			// of 5 gives rows 2 to 4.
			imv.indexRowFrom.intIndex = 2;
			imv.indexRowFrom.strIndex = strRow;
			imv.indexRowTo = new Index();
			imv.indexRowTo.intIndex = ircMax.indexRow - 1;
			imv.indexRowTo.strIndex = strRow;
		} else {
			// Only the first : or ： splits the text, so "2:4" gives rows 2 through 4. "4:2" ends
			// up as the same range because of the swap below, which compares intIndex even when
			// one end carries an error. Text without a colon gives a single index used as both
			// ends.
			String[] strSplit = strRow.split(":|：", 2);
			if (strSplit.length == 1) {
				imv.indexRowFrom = convertTableIndexRow(transXml, elementTable,
						strSplit[0], ircMax.indexRow, Item.currentRow);
				imv.indexRowTo = imv.indexRowFrom;
			} else {
				// 複数行index指定
				Index indexFrom = convertTableIndexRow(transXml, elementTable,
						strSplit[0], ircMax.indexRow, Item.currentRow);
				Index indexTo = convertTableIndexRow(transXml, elementTable,
						strSplit[1], ircMax.indexRow, Item.currentRow);
				if (indexFrom.intIndex <= indexTo.intIndex) {
					imv.indexRowFrom = indexFrom;
					imv.indexRowTo = indexTo;
				} else {
					imv.indexRowFrom = indexTo;
					imv.indexRowTo = indexFrom;
				}
			}
		}

		if (strColumn.equals(INDICATOR_ALL0) || strColumn.equals(INDICATOR_ALL1)) {
			// 全index
			imv.indexColumnFrom = new Index();
			// Columns follow the same rules as rows: * spans 2 to the maximum minus one, and a
			// from:to pair is put in ascending order.
			imv.indexColumnFrom.intIndex = 2;
			imv.indexColumnFrom.strIndex = strColumn;
			imv.indexColumnTo = new Index();
			imv.indexColumnTo.intIndex = ircMax.indexColumn - 1;
			imv.indexColumnTo.strIndex = strColumn;
		} else {
			String[] strSplit = strColumn.split(":|：", 2);
			if (strSplit.length == 1) {
				imv.indexColumnFrom = convertTableIndexColumn(transXml,
						elementTable, strSplit[0], ircMax.indexColumn,
						Item.currentColumn);
				imv.indexColumnTo = imv.indexColumnFrom;
			} else {
				// 複数列index指定
				Index indexFrom = convertTableIndexColumn(transXml,
						elementTable, strSplit[0], ircMax.indexColumn,
						Item.currentColumn);
				Index indexTo = convertTableIndexColumn(transXml,
						elementTable, strSplit[1], ircMax.indexColumn,
						Item.currentColumn);
				if (indexFrom.intIndex <= indexTo.intIndex) {
					imv.indexColumnFrom = indexFrom;
					imv.indexColumnTo = indexTo;
				} else {
					imv.indexColumnFrom = indexTo;
					imv.indexColumnTo = indexFrom;
				}
			}
		}

		// エラーが出ているindexのエラーを返す
		if (imv.indexRowFrom.strError != null) {
			imv.strError = imv.indexRowFrom.strError;
		} else if (imv.indexRowTo.strError != null) {
			imv.strError = imv.indexRowTo.strError;
		} else if (imv.indexColumnFrom.strError != null) {
			imv.strError = imv.indexColumnFrom.strError;
		} else if (imv.indexColumnTo.strError != null) {
			imv.strError = imv.indexColumnTo.strError;
		}

		D.dprint_method_end();
		return imv;
	}

	/**
	 * index値
	 */
	public static class Index {
		/**
		 * intIndex is the resolved position. strIndex keeps the input text, with the error message
		 * appended whenever strError is set.
		 */
		int intIndex;
		String strIndex;
		String strError;
	}

	/**
	 * 行のindex変換 <ul> <li>数値に変換</li> <li>文字列の場合は、見出しから変換</li> <li>＠（現在のセル基準）
	 * </ul>
	 *
	 * @param transXml
	 *            変換中の見出し・変数・表
	 * @param elementTable
	 *            変換対象の表
	 * @param strIndex
	 *            index
	 * @param maxIndex
	 *            最大index
	 * @param currentIndex
	 *            現在のindex
	 * @return 変換したindex
	 */
	private static Index convertTableIndexRow(TransXml transXml,
			Element elementTable, String strIndex, int maxIndex,
			int currentIndex) {
		Index index = new Index();

		// index取得
		if (strIndex.charAt(0) == INDICATOR_OFFSET0
				|| strIndex.charAt(0) == INDICATOR_OFFSET1) {
			// A current index of 0 means there is no current cell, so an offset has nothing to
			// count from.
			if (currentIndex == 0) {
				// 表外ではオフセット指定は使えない
				index.strError = ERROR_NOT_OFFSET_WITHOUT_TABLE;
				index.strIndex = strIndex + index.strError;
			} else {
				// オフセット
				index.intIndex = Integer.valueOf(strIndex.substring(1))
						+ currentIndex;
				// The number after the marker is added to the current index, and the sum must fall
				// within 1 to maxIndex. At current row 3, "@-1" gives 2, and "@2" gives 5, which
				// is accepted only when maxIndex is at least 5.
				D.dprint(index.intIndex);
				if (index.intIndex > 0 && index.intIndex <= maxIndex) {
					index.strIndex = strIndex;
					index.strError = null;
				} else {
					index.strError = ERROR_OUT_OB_INDEX;
					index.strIndex = strIndex + index.strError;
				}

			}
		} else {
			D.dprint(strIndex);

			// 関数（`〜）関数の返す値を受け取れる
			Item.AccValue av = Item.accumulate(strIndex, "");
			D.dprint(av.strValue);

			// index取得
			try {
				// The text is first evaluated by Item.accumulate, so a function result can serve
				// as the index, and its value must parse as an integer. 0 stands for the last
				// index. With maxIndex 5, "0" gives 5, "3" gives 3, and "7" or "-1" give the
				// out-of-range error.
				index.intIndex = Integer.valueOf(av.strValue);
				if (index.intIndex == 0) {
					index.intIndex = maxIndex;
					index.strIndex = strIndex;
				} else if (index.intIndex >= 0 && index.intIndex <= maxIndex) {
					index.strIndex = strIndex;
					index.strError = null;
				} else {
					index.strError = ERROR_OUT_OB_INDEX;
					index.strIndex = strIndex + index.strError;
				}
			} catch (Exception e) {
				// 見出しからindexに変換
				try {
					// If no integer could be read, including a null accumulated value, the raw
					// strIndex is looked up as a heading instead of the accumulated value. A
					// positive result is the row, 0 means no heading matched, and a negative
					// result means the heading occurs more than once.
					int row = transXml.getIndexRowFromValue(elementTable,
							strIndex);
					if (row > 0) {
						index.intIndex = row;
						index.strIndex = strIndex;
						index.strError = null;
					} else if (row == 0) {
						index.strError = ERROR_NOT_FOUND_INDEX;
						index.strIndex = strIndex + index.strError;
					} else {
						index.strError = ERROR_DUPLICATE_INDEX;
						index.strIndex = strIndex + index.strError;
					}
				} catch (XPathExpressionException xp) {
					D.dprint(e);
					// A failed XPath query becomes an error message built from the exception text.
					index.strError = "!error" + xp.toString() + "!";
					index.strIndex = strIndex + index.strError;
				}
			}
		}

		return index;
	}

	/**
	 * 列のindex変換 <ul> <li>数値に変換</li> <li>文字列の場合は、見出しから変換</li> <li>＠（現在のセル基準）
	 * </ul>
	 *
	 * @param transXml
	 *            変換中の見出し・変数・表
	 * @param elementTable
	 *            変換対象の表
	 * @param strIndex
	 *            index
	 * @param maxIndex
	 *            最大index
	 * @param currentIndex
	 *            現在のindex
	 * @return 変換したindex
	 */
	private static Index convertTableIndexColumn(TransXml transXml,
			Element elementTable, String strIndex, int maxIndex,
			int currentIndex) {
		// Follows convertTableIndexRow step for step. Only the heading lookup differs: it goes
		// through transXml.getIndexColumnFromValue.
		Index index = new Index();

		// index取得
		if (strIndex.charAt(0) == INDICATOR_OFFSET0
				|| strIndex.charAt(0) == INDICATOR_OFFSET1) {
			if (currentIndex == 0) {
				// 表外ではオフセット指定は使えない
				index.strError = ERROR_NOT_OFFSET_WITHOUT_TABLE;
				index.strIndex = strIndex + index.strError;
			} else {
				// オフセット
				index.intIndex = Integer.valueOf(strIndex.substring(1))
						+ currentIndex;
				D.dprint(index.intIndex);
				if (index.intIndex > 0 && index.intIndex <= maxIndex) {
					index.strIndex = strIndex;
					index.strError = null;
				} else {
					index.strError = ERROR_OUT_OB_INDEX;
					index.strIndex = strIndex + index.strError;
				}

			}
		} else {
			D.dprint(strIndex);

			// 関数（`〜）関数の返す値を受け取れる
			Item.AccValue av = Item.accumulate(strIndex, "");
			D.dprint(av.strValue);

			// index取得
			try {
				index.intIndex = Integer.valueOf(av.strValue);
				if (index.intIndex == 0) {
					index.intIndex = maxIndex;
					index.strIndex = strIndex;
				} else if (index.intIndex >= 0 && index.intIndex <= maxIndex) {
					index.strIndex = strIndex;
					index.strError = null;
				} else {
					index.strError = ERROR_OUT_OB_INDEX;
					index.strIndex = strIndex + index.strError;
				}
			} catch (Exception e) {
				// 見出しからindexに変換
				try {
					// Same result convention as the row lookup: positive is the column, 0 is not
					// found, and negative is a duplicate.
					int column = transXml.getIndexColumnFromValue(elementTable,
							strIndex);
					if (column > 0) {
						index.intIndex = column;
						index.strIndex = strIndex;
						index.strError = null;
					} else if (column == 0) {
						index.strError = ERROR_NOT_FOUND_INDEX;
						index.strIndex = strIndex + index.strError;
					} else {
						index.strError = ERROR_DUPLICATE_INDEX;
						index.strIndex = strIndex + index.strError;
					}
				} catch (XPathExpressionException xp) {
					D.dprint(e);
					index.strError = "!error" + xp.toString() + "!";
					index.strIndex = strIndex + index.strError;
				}
			}
		}

		return index;
	}

}
