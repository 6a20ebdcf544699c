/*
 * Holds the captions, variables, tables and cells of one translation as a DOM tree whose element
 * names are the IDs and whose kind attribute tells them apart. currentCaption acts as a cursor:
 * registCaption moves it while captions are parsed, variables and tables are created under it, and
 * unqualified lookups start from it, so callers such as defineVariable save and restore it around
 * work done under another caption. Values, outputs, expressions and rounding specs live in
 * attributes; an empty value means not yet computed, and a value beginning with "!" is an error.
 * Cells are td children of tr rows under the table element and are numbered from 1.
 */
package data;

import cmn.D;

import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 見出し・変数・表を保持するXML<br>
 * 見出しは深さで入れ子になり、変数と表はそれを定義した見出しの子、セルは表の行（tr）の子（td）になる。<br>
 */
public class TransXml {
	static final String ATTR_ROW = "row";
	static final String ATTR_COLUMN = "column";
	private static final String ATTR_KIND = "kind";
	private static final String ATTR_DEPTH = "depth";
	private static final String ATTR_TEXT = "text";
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_OUTPUT = "output";
	private static final String ATTR_EXPR = "expr";
	private static final String ATTR_HASU = "hasu";
	private static final String ATTR_ERROR = "error";
	private static final String KIND_CAPTION = "caption";
	private static final String KIND_VARIABLE = "variable";
	private static final String KIND_TABLE = "table";
	private static final String TAG_ROOT = "root";
	private static final String TAG_ROW = "tr";
	private static final String TAG_CELL = "td";

	public static final String ERROR_NOT_FOUND_VARIABLE = "!変数が見つからない!";

	/**
	 * isName creates elements in this separate document only to test names; those elements are
	 * never attached.
	 */
	private static final Document documentName = newDocument(); // 名前の検査用
	private final Document document = newDocument();
	private final Element root;
	/**
	 * Starts at root and is replaced by registCaption, setCurrentCaption and setCaptionVariable.
	 */
	private Element currentCaption;

	public static class VariableValue {
		public String strValue;  // 未定義の間は""
		public String strOutput;
		public String strExpr;
		public String strHasu;
		public String strPath;   // 変数がある見出しの経路
		public String strError;
	}

	public static class ElementValue {
		public Element element;
		public String strError;
	}

	public static class CellValue {
		public Element element;
		public String strError;
	}

	public static class IndexRC {
		public int indexRow;
		public int indexColumn;
	}

	public TransXml() {
		root = document.createElement(TAG_ROOT);
		document.appendChild(root);
		currentCaption = root;
	}

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// Wrapped as unchecked so that this method can initialize fields.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * XMLの要素名にできるか
	 */
	static boolean isName(String str) {
		// DOM createElement throws DOMException for a string that is not a legal XML name, which
		// is the test used here; the element is discarded.
		try {
			documentName.createElement(str);
			return true;
		} catch (DOMException e) {
			return false;
		}
	}

	/*****************************************************************************************************************************/
	// 見出し
	/*****************************************************************************************************************************/

	/**
	 * 見出しを登録し、現在の見出しにする。深さが浅いか同じ見出しまで戻った所の子になる。
	 *
	 * @return 見出しの要素。同じ所に同じ名前の見出しがあればnull
	 */
	public Element registCaption(String strID, int depth) {
		D.dprint_method_start();
		Element parent = currentCaption;
		// Climbs while the caption is as deep as or deeper than the new one; root has no depth
		// attribute, so it is checked first. Example: with captions at depth 1 and depth 2 and the
		// depth-2 one current, a new depth-2 caption becomes a child of the depth-1 caption, and a
		// new depth-1 caption becomes a child of root.
		while (parent != root && Integer.parseInt(parent.getAttribute(ATTR_DEPTH)) >= depth) {
			parent = (Element) parent.getParentNode();
		}
		// The current caption is set to root before the duplicate check, so a rejected duplicate
		// leaves later definitions at the top level until another caption is registered.
		currentCaption = root;
		if (!children(parent, strID, KIND_CAPTION).isEmpty()) {
			D.dprint_method_end();
			return null;
		}
		Element element = document.createElement(strID);
		element.setAttribute(ATTR_KIND, KIND_CAPTION);
		element.setAttribute(ATTR_DEPTH, String.valueOf(depth));
		parent.appendChild(element);
		currentCaption = element;
		D.dprint_method_end();
		return element;
	}

	/**
	 * 現在の見出しを設定する。nullは最上位
	 */
	public void setCurrentCaption(Element element) {
		currentCaption = (element == null) ? root : element;
	}

	/**
	 * 変数・表・セルを定義した見出しを現在の見出しにする
	 *
	 * @return それまでの見出し
	 */
	public Element setCaptionVariable(Element element) {
		// Returns the previous caption so the caller can restore it with setCurrentCaption after
		// evaluating.
		Element caption = currentCaption;
		currentCaption = captionOf(element);
		return caption;
	}

	// 要素を含む見出し（最上位はroot）
	private Element captionOf(Node node) {
		// Walks up from the parent, past tr rows and table elements, to the nearest caption or to
		// root; for a td cell this skips its row and its table.
		Element parent = (Element) node.getParentNode();
		while (parent != root && !KIND_CAPTION.equals(parent.getAttribute(ATTR_KIND))) {
			parent = (Element) parent.getParentNode();
		}
		return parent;
	}

	/**
	 * 要素を含む見出しの経路 /root/見出し/…
	 */
	public String getNodePath(Element element) {
		StringBuilder sb = new StringBuilder();
		// Builds the path from the top down by inserting each ancestor name at the front and stops
		// at the document node, so the first segment is always /root.
		for (Node node = captionOf(element); node != document; node = node.getParentNode()) {
			sb.insert(0, "/" + node.getNodeName());
		}
		return sb.toString();
	}

	/*****************************************************************************************************************************/
	// 変数の登録
	/*****************************************************************************************************************************/

	/**
	 * 現在の見出しで定義済みの、同じIDの変数・表
	 */
	public NodeList searchVariable(String strID) {
		// Wrapped as a NodeList so setVariableDuplicateError can take the result; an index past
		// the end gives null.
		ArrayList<Element> list = children(currentCaption, strID, KIND_VARIABLE, KIND_TABLE);
		return new NodeList() {
			public Node item(int index) {
				return (index < list.size()) ? list.get(index) : null;
			}

			public int getLength() {
				return list.size();
			}
		};
	}

	public Element registVariableNormal(String strID, String strCalc, String strHasu) {
		Element element = createVariable(currentCaption, strID, KIND_VARIABLE);
		// A new variable gets an empty value, meaning not computed, and its calculation is stored
		// as both output and expression until defineVariable fills them in.
		setValue(element, "", strCalc, strCalc, strHasu);
		return element;
	}

	public Element registVariableTable(String strID, String strTable) {
		Element element = createVariable(currentCaption, strID, KIND_TABLE);
		element.setAttribute(ATTR_TEXT, strTable);
		return element;
	}

	/**
	 * セルを登録する。行（1がヘッダー）がなければ作る
	 */
	public Element registVariableCell(Element table, int row, int column, String strExpr, String strOutput, String strHasu) {
		// getElementsByTagName returns descendants in document order, so row - 1 picks the row-th
		// tr; a missing row is always appended at the end, so rows must be registered in
		// increasing order.
		NodeList listRow = table.getElementsByTagName(TAG_ROW);
		Element elementRow = (Element) listRow.item(row - 1);
		if (elementRow == null) {
			elementRow = document.createElement(TAG_ROW);
			table.appendChild(elementRow);
		}
		// Cells get no kind attribute; they are reached through their tr and td tags and their row
		// and column attributes.
		Element element = createVariable(elementRow, TAG_CELL, null);
		element.setAttribute(ATTR_ROW, String.valueOf(row));
		element.setAttribute(ATTR_COLUMN, String.valueOf(column));
		element.setAttribute(ATTR_TEXT, strExpr);
		setValue(element, "", strOutput, strExpr, strHasu);
		return element;
	}

	public void registVariableTableRC(Element table, int row, int column) {
		// Stores the table's row and column counts, which getIndexMax reads later.
		table.setAttribute(ATTR_ROW, String.valueOf(row));
		table.setAttribute(ATTR_COLUMN, String.valueOf(column));
	}

	public void registVariableStrout(Element table, String strOutput) {
		table.setAttribute(ATTR_OUTPUT, strOutput);
	}

	public void registVariableValue(Element element, String strValue, String strOutput, String strExpr, String strHasu) {
		setValue(element, strValue, strOutput, strExpr, strHasu);
	}

	/**
	 * 同じ変数が複数定義された。以後、それぞれの値はエラーになる
	 */
	public void setVariableDuplicateError(NodeList nodeList) {
		// Each element gets an error attribute, which getVariable reports ahead of any value.
		for (int i = 0; i < nodeList.getLength(); i++) {
			((Element) nodeList.item(i)).setAttribute(ATTR_ERROR, ItemDef.ERROR_DUPLICATED_VARIABLE);
		}
	}

	private Element createVariable(Element parent, String strID, String strKind) {
		Element element = document.createElement(strID);
		// Elements without a kind, such as cells, are never matched by the kind-filtered searches.
		if (strKind != null) element.setAttribute(ATTR_KIND, strKind);
		parent.appendChild(element);
		return element;
	}

	private void setValue(Element element, String strValue, String strOutput, String strExpr, String strHasu) {
		element.setAttribute(ATTR_VALUE, strValue);
		// Null texts are stored as empty strings, so later reads always find the attribute set.
		element.setAttribute(ATTR_OUTPUT, strOutput != null ? strOutput : "");
		element.setAttribute(ATTR_EXPR, strExpr != null ? strExpr : "");
		element.setAttribute(ATTR_HASU, strHasu != null ? strHasu : "");
	}

	/*****************************************************************************************************************************/
	// 変数の取得
	/*****************************************************************************************************************************/

	/**
	 * 変数・セルの値。値が「!」で始まればエラーでもある
	 */
	public VariableValue getVariable(Element element) {
		VariableValue vv = new VariableValue();
		String strValue = element.getAttribute(ATTR_VALUE);
		vv.strValue = strValue.isEmpty() ? "" : strValue;
		vv.strOutput = element.getAttribute(ATTR_OUTPUT);
		vv.strExpr = element.getAttribute(ATTR_EXPR);
		vv.strHasu = element.getAttribute(ATTR_HASU);
		// Drops the leading /root from the node path. Example: /root/A/B gives /A/B; an element
		// directly under root gives "" and so "/".
		String strPath = getNodePath(element).substring(TAG_ROOT.length() + 1);
		vv.strPath = strPath.isEmpty() ? "/" : strPath;
		// An explicit error attribute, such as the duplicate-definition mark, takes precedence
		// over an error value.
		if (element.hasAttribute(ATTR_ERROR)) {
			vv.strError = element.getAttribute(ATTR_ERROR);
		} else if (strValue.startsWith("!")) {
			vv.strError = strValue;
		}
		return vv;
	}

	/**
	 * 変数・表の要素。経路がなければ現在の見出し、なければ文書全体から探す
	 *
	 * @param strPath 経路（nullは指定なし）
	 * @return 要素。見つからない・複数見つかった時はエラー
	 */
	public ElementValue getVariableElement(String strID, String strPath) {
		ElementValue ev = new ElementValue();
		// Exactly one match is required; a name found several times is reported as a duplicate
		// instead of one being picked.
		ArrayList<Element> list = getVariableElementMulti(strID, strPath);
		if (list.isEmpty()) {
			ev.strError = ERROR_NOT_FOUND_VARIABLE;
		} else if (list.size() > 1) {
			ev.strError = ItemDef.ERROR_DUPLICATED_VARIABLE;
		} else {
			ev.element = list.get(0);
		}
		return ev;
	}

	/**
	 * 同じIDの変数・表をすべて探す
	 */
	ArrayList<Element> getVariableElementMulti(String strID, String strPath) {
		ArrayList<Element> list = new ArrayList<>();
		// Without a path, direct children of the current caption are tried first; only if there
		// are none is the whole document searched for variables or tables of that name at any
		// depth, which can return several.
		if (strPath == null || strPath.isEmpty()) {
			list = children(currentCaption, strID, KIND_VARIABLE, KIND_TABLE);
			if (list.isEmpty()) {
				for (Element element : toList(document.getElementsByTagName(strID))) {
					if (isKind(element, KIND_VARIABLE, KIND_TABLE)) list.add(element);
				}
			}
		} else {
			// getCaption returns at most one caption, so with a path the results are that
			// caption's direct children.
			for (Element caption : getCaption(strPath)) list.addAll(children(caption, strID, KIND_VARIABLE, KIND_TABLE));
		}
		return list;
	}

	/**
	 * 同じIDの表をすべて探す
	 */
	public ArrayList<ElementValue> getTableElementMulti(String strID, String strPath) {
		ArrayList<ElementValue> list = new ArrayList<>();
		for (Element element : getVariableElementMulti(strID, strPath)) {
			// Plain variables with the same name are skipped, and each table carries its own
			// error, if any, instead of failing the whole list.
			if (!KIND_TABLE.equals(element.getAttribute(ATTR_KIND))) continue;
			ElementValue ev = new ElementValue();
			ev.element = element;
			if (element.hasAttribute(ATTR_ERROR)) ev.strError = element.getAttribute(ATTR_ERROR);
			list.add(ev);
		}
		return list;
	}

	// 経路の見出し。「/」で始まれば最上位から、でなければ現在の見出しから、なければその親から順に
	private ArrayList<Element> getCaption(String strPath) {
		ArrayList<Element> list = new ArrayList<>();
		// Example: for "A/B" with current caption C under root, C/A/B is tried first, then
		// root/A/B, and the search stops at the first that resolves; for "/A/B" only root/A/B is
		// tried, and "/" resolves to root itself.
		String[] astrID = strPath.substring(strPath.startsWith("/") ? 1 : 0).split("/");
		Node start = strPath.startsWith("/") ? root : currentCaption;
		for (; start != document; start = start.getParentNode()) {
			Element caption = (Element) start;
			for (String strID : astrID) {
				// Empty segments are skipped; once a segment fails, caption stays null for the
				// rest of the path.
				if (caption == null || strID.isEmpty()) continue;
				ArrayList<Element> listChild = children(caption, strID, KIND_CAPTION);
				// Only the first caption with that name is followed; registCaption refuses
				// duplicates under one parent.
				caption = listChild.isEmpty() ? null : listChild.get(0);
			}
			if (caption != null) {
				list.add(caption);
				break;
			}
		}
		return list;
	}

	// 名前がstrName、種類がastrKindのどれかの子
	private ArrayList<Element> children(Element parent, String strName, String... astrKind) {
		ArrayList<Element> list = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Only direct children are examined, not deeper descendants.
			if (node.getNodeName().equals(strName) && isKind((Element) node, astrKind)) list.add((Element) node);
		}
		return list;
	}

	private static boolean isKind(Element element, String... astrKind) {
		// An element without a kind yields "" from getAttribute and so matches no listed kind.
		return Arrays.asList(astrKind).contains(element.getAttribute(ATTR_KIND));
	}

	private static ArrayList<Element> toList(NodeList nodeList) {
		ArrayList<Element> list = new ArrayList<>();
		for (int i = 0; i < nodeList.getLength(); i++) list.add((Element) nodeList.item(i));
		return list;
	}

	/*****************************************************************************************************************************/
	// 表
	/*****************************************************************************************************************************/

	/**
	 * セルの要素を行ごとに（ヘッダー行から）
	 */
	public ArrayList<ArrayList<Element>> getCellElement(Element table) {
		ArrayList<ArrayList<Element>> list = new ArrayList<>();
		// Rows come in document order, and each row's td list becomes one inner list, beginning
		// with the header row.
		NodeList listRow = table.getElementsByTagName(TAG_ROW);
		for (int i = 0; i < listRow.getLength(); i++) {
			list.add(toList(((Element) listRow.item(i)).getElementsByTagName(TAG_CELL)));
		}
		return list;
	}

	/**
	 * row行column列（1から）のセル
	 */
	public CellValue getCellValue(Element table, int row, int column) {
		CellValue cv = new CellValue();
		// Indexes are 1-based; a missing row or column gives ERROR_OUT_OB_INDEX.
		Element elementRow = (Element) table.getElementsByTagName(TAG_ROW).item(row - 1);
		if (row > 0 && column > 0 && elementRow != null) {
			cv.element = (Element) elementRow.getElementsByTagName(TAG_CELL).item(column - 1);
		}
		if (cv.element == null) cv.strError = ItemIndex.ERROR_OUT_OB_INDEX;
		return cv;
	}

	/**
	 * 表の行数（ヘッダーを含む）と列数
	 */
	public IndexRC getIndexMax(Element table) {
		IndexRC irc = new IndexRC();
		// Each count is 0 when registVariableTableRC has not stored it.
		irc.indexRow = table.hasAttribute(ATTR_ROW) ? Integer.parseInt(table.getAttribute(ATTR_ROW)) : 0;
		irc.indexColumn = table.hasAttribute(ATTR_COLUMN) ? Integer.parseInt(table.getAttribute(ATTR_COLUMN)) : 0;
		return irc;
	}

	/**
	 * 最初のセルがstrValueの行
	 *
	 * @return 行（1から）。ない時は0、複数ある時は負
	 */
	public int getIndexRowFromValue(Element table, String strValue) throws XPathExpressionException {
		ArrayList<Element> list = new ArrayList<>();
		// The first cell of every row, header row included, is compared.
		for (ArrayList<Element> listCell : getCellElement(table)) list.add(listCell.get(0));
		return getIndexFromValue(list, strValue, ATTR_ROW);
	}

	/**
	 * ヘッダーのセルがstrValueの列
	 *
	 * @return 列（1から）。ない時は0、複数ある時は負
	 */
	public int getIndexColumnFromValue(Element table, String strValue) throws XPathExpressionException {
		ArrayList<ArrayList<Element>> llCell = getCellElement(table);
		// A table with no rows has no header, so the column search sees an empty list and returns
		// 0.
		return getIndexFromValue(llCell.isEmpty() ? new ArrayList<>() : llCell.get(0), strValue, ATTR_COLUMN);
	}

	// セルの中で文字がstrValueのものの行・列
	private int getIndexFromValue(ArrayList<Element> listCell, String strValue, String strAttr) {
		ArrayList<Element> list = new ArrayList<>();
		for (Element cell : listCell) {
			// The search text is stripped, but cell texts are compared as stored.
			if (cell.getAttribute(ATTR_TEXT).equals(strValue.strip())) list.add(cell);
		}
		// Returns 0 for no match and minus the count for several. Example: two matching cells give
		// -2; a single match whose row attribute is 3 gives 3.
		if (list.size() != 1) return -list.size();
		return Integer.parseInt(list.get(0).getAttribute(strAttr));
	}
}
