/*
 * Parses a quoted definition made of a name, an optional &N pass number, an optional ?path and a
 * braced pipe-delimited table. It registers the table and each of its cells with Item.transXml,
 * then later re-emits the table with every cell evaluated. ItemDefTableMain splits the body into
 * leading blank lines, a header row, a frame line, data rows and trailing blank lines, keeping
 * RowData and CellData for each line and cell. translateSecond walks the registered cell rows in
 * step with those RowData. If parsing fails, translateSecond returns the echoed text with its
 * error marker instead.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ItemDefTable extends ItemDef {

  /**
   * Groups read by ItemDefTableMain: 1 and 13 are the ASCII or full-width quotes, 2 is the name, 3
   * is an optional &N (4 the ampersand, 5 the digits), 6 is an optional ?path (7 the mark, 8 the
   * path), 9 is the colon, 10 and 12 are the braces and 11 is the body. For "T&2:{...}", group 2
   * is T, group 5 is 2 and group 8 is null.
   */
  public static final Pattern PATTERN_DEF_TABLE =
    Pattern.compile("^(\"|”)([^&＆?？:：]+)((&|＆)([0-9]+))?((\\?|？)([^:：]*))?(:|：)(\\{|｛)([^}｝]+)(\\}|｝)(\"|”)");


  /**
   * Anchored at the line start: a bar, then one or more cells each closed by a bar. Group 0 stops
   * at the last bar, so "|a| b |x" matches as "|a| b |".
   */
  public static final Pattern PATTERN_DEF_TABLE_ROW =
                            Pattern.compile("^(\\|)(([^|]+)(\\|))*(([^|]+)(\\|))");

  /**
   * A bar followed by at least two bar-closed cells that hold only optional spaces, optional
   * colons and dashes, such as "|---|:-:|".
   */
  public static final Pattern PATTERN_DEF_TABLE_FRAME =
                            Pattern.compile("^(\\|)(( )?(:)?(\\-*)(:)?( )?(\\|))+(( )?(:)?(\\-*)(:)?( )?(\\|))");

  /**
   * Group 1 is the leading spaces, group 2 the content (starting and ending with a non-space) and
   * group 4 the trailing spaces; an empty or all-space cell does not match. "  a b " gives "  ",
   * "a b", " ".
   */
  public static final Pattern PATTERN_CELL =  Pattern.compile("^( *)([^| ]+([^|]*[^| ]+)?)( *)$");
  
  /**
   * Group 1 is the expression before any '=' or '＝', group 3 the equals sign, group 4 the text
   * typed after it and group 5 a ｜…｜ suffix including its bars. "x*2=6｜r｜" gives "x*2", "=", "6",
   * "｜r｜".
   */
  public static final Pattern PATTERN_CELL_EXPR =  Pattern.compile("([^=＝｜]*)((=|＝)([^｜]*)?)?((｜)([^｜]+)(｜))?");


  public static final String ERROR_INVALID_HEADER = "!表のヘッダーが間違っている!";
  public static final String ERROR_INVALID_FRAME = "!表の行区切りが間違っている!";
  public static final String ERROR_INVALID_ROW = "!表の%d行目が間違っている!";
  public static final String ERROR_INVALID_CELL = "!表のセルが間違っている!";



  /**
   * strOutput is the rebuilt row text, which ItemDefTableMain echoes only for the header.
   */
  private class RowData {
    String strSeparator;
    ArrayList<CellData> lCell;
    String strOutput;
  }

  /**
   * The spaces around a cell are kept so translateDefTableRow can reproduce the layout; strEqual
   * and strHasu stay null when the cell has no '=' or ｜…｜ part.
   */
  private class CellData {
    String strPre;
    String strPost;
    String strSeparator;
    private String strCalc;
    private String strEqual;
    private String strInputValue;
    private String strHasu;

    public static final String DEFAULT_PRE = " ";
    public static final String DEFAULT_POST = " ";
    public static final String DEFAULT_SEPARATOR = "|";

  }



  private Element element;

  private String strPre;
  private String strPost;
  private String strVariable;
  private String strVariableID;
  private String strPassPre;
  private int    defPassN;
  private String strPathPre;
  private String strInputPath;
  private String strSeparator;
  private String strTablePre;
  private String strTablePost;
  private String strTable;
  private String strBefore;
  private String strFrame;
  private String strAfter;

  ArrayList<RowData> lRow;

  public static final String DEFAULT_PRE = "\"";
  public static final String DEFAULT_POST = "\"";
  public static final String DEFAULT_EQUAL = "=";
  public static final String DEFAULT_PATH_PRE = "?";
  public static final String DEFAULT_EXPR_PRE = "?";
  public static final String DEFAULT_SEPARATOR = ":";
  public static final String DEFAULT_TABLE_PRE = "{";
  public static final String DEFAULT_TABLE_POST = "}";





  /**
   * When ItemDefTableMain throws, the definition is echoed with the error marker placed in the
   * name or in the table body.
   */
  public ItemDefTable(Matcher mDef, Matcher m)  {
    super(mDef);
    D.dprint_method_start();

    try {

    ItemDefTableMain(mDef, m);

    } catch (Exception e ) {

    // A row with fewer cells than the header, or an empty last cell, indexes past its split array.
    // Any other exception not thrown for a marked error, such as an &N beyond int range, marks the name.
    if (e instanceof ArrayIndexOutOfBoundsException) {
      strError = ERROR_INVALID_CELL;
      strTable += strError;
    } else if (strError == null) {
      strError = ERROR_CALC;
      strVariable += strError;
    }
    // The echo is rebuilt from whatever parts were read before the failure; the &N digits come
    // straight from group 5, because defPassN may not have been parsed yet.
    StringBufferNull sbOutput = new StringBufferNull(this.strPre);
    sbOutput.append(this.strVariable);
    if (this.strPassPre != null) {
      sbOutput.append(this.strPassPre);
      sbOutput.append(m.group(5));
    }
    sbOutput.append(this.strPathPre);
    sbOutput.append(this.strInputPath);
    sbOutput.append(this.strSeparator);
    sbOutput.append(this.strTablePre);
    sbOutput.append(this.strTable);
    sbOutput.append(this.strTablePost);
    sbOutput.append(this.strPost);
    strOutput = sbOutput.toString();

    D.dprint_method_end();
    return;
    }

    D.dprint_method_end();
  }


  private void ItemDefTableMain(Matcher mDef, Matcher m) throws Exception {

    D.dprint_method_start();

    strPre = m.group(1);
    strPost = m.group(13);

    strVariable = m.group(2);

    defPassN = 1;
    strPassPre = m.group(4);

    strPathPre = m.group(7);
    strInputPath = m.group(8);
    strSeparator = m.group(9);
    strTablePre = m.group(10);
    strTable = m.group(11);
    strTablePost = m.group(12);

    // Every part is read before the checks below throw, so the constructor can echo the whole text.
    // An empty ID marks an unusable name, and nothing is registered.
    strVariableID = Item.convertID(strVariable);
    if (strVariableID.equals("")) {
      strError = "!変数名が正しくない!";
      strVariable = strVariable + strError;
      throw new Exception();
    }

    if (m.group(3) != null) {
      defPassN = Integer.parseInt(m.group(5));
      Item.transString.resetPassDefMax(defPassN);
    }

    // 重複チェック

    NodeList nodeList = Item.transXml.searchVariable(strVariableID);
    // A name that is already registered marks the existing nodes as duplicates, and this
    // definition is not registered.
    if (nodeList.getLength() != 0) {
      // 重複エラー。Elementは複数ある可能性があるので、処理を行う
      Item.transXml.setVariableDuplicateError(nodeList);
      strError = "!変数が複数見つかった!";
      strVariable = strVariable + strError;

      throw new Exception();
    }

    // 格納先Elementを作成する。
    Element tableNode;
    element = Item.transXml.registVariableTable(strVariableID, strTable);
    tableNode = element;

    lRow = new ArrayList<RowData>();
    D.dprint(strTable);

    StringBufferNull sbOutput = new StringBufferNull();

    // The -1 limit keeps trailing empty strings. "\n|a|b|\n|-|-|\n|1|2|\n" splits into "",
    // "|a|b|", "|-|-|", "|1|2|", "": one blank line before the header, then the header, the frame,
    // one data row, and a final "" that ends the data loop.
    String[] lines = strTable.split("\n", -1);
    int ofs = 0;

    // 定義行の前の空行を処理

    strBefore = "";
    while(lines[ofs].length() == 0) {
      // 空行を取得
      strBefore += '\n';
      sbOutput.append("\n");
      ofs++;
    }

    // ヘッダー行
    Matcher mHeader = PATTERN_DEF_TABLE_ROW.matcher(lines[ofs]);
    if (! mHeader.find()) {
        // error
      strError = ERROR_INVALID_HEADER;
      strTable += strError;
      throw new Exception();
    }

    String strData = lines[ofs];
    // The column count comes from the header alone: the number of bars minus one, so "|a|b|" gives
    // 2. Every data row is read for exactly that many cells.
    int column = (int) (strData.chars().filter(ch -> ch == '|').count() - 1);

    int row = 1;
    RowData rowData = registDefTableRow(tableNode, row, column, mHeader);
    lRow.add(rowData);
    // The header is echoed from its rebuilt text, which carries any cell marker inline; data rows
    // are echoed from their raw lines.
    sbOutput.append(rowData.strOutput);
    sbOutput.append("\n");

    ofs++;
    row++;

    // 枠線
    Matcher mFrame = PATTERN_DEF_TABLE_FRAME.matcher(lines[ofs]);
    if (! mFrame.find()) {
      // error
    strError = ERROR_INVALID_FRAME;
    strTable += strError;
    throw new Exception();
    }

    strFrame = lines[ofs];
    sbOutput.append(lines[ofs]);
    sbOutput.append("\n");
    ofs++;

    // データ行
    while (lines.length > ofs) {
      if (lines[ofs].length() == 0) break;

      D.dprint(ofs); D.dprint(lines[ofs]);

      Matcher mRow = PATTERN_DEF_TABLE_ROW.matcher(lines[ofs]);
      if (! mRow.find()) {
        // error
        strError = String.format(ERROR_INVALID_ROW, row);
        strTable += strError;
        throw new Exception();
      }
      rowData = registDefTableRow(tableNode, row, column, mRow);
      lRow.add(rowData);

      sbOutput.append(lines[ofs]);
      sbOutput.append("\n");

      ofs++;
      row++;
      D.dprint(ofs); D.dprint(lines);
    }

    // A bad cell sets strError without throwing; the whole definition is then echoed with it.
    if (strError != null) {
      strTable += strError;
      throw new Exception();
    }

    // 定義行の後の空行を処理

    strAfter = "";
    D.dprint(lines.length); D.dprint(ofs);
    // Skips the empty line that ended the data loop; each line after it, whatever it holds, adds
    // one newline. With two trailing newlines strAfter is "\n", and when the rows reach the last
    // line it stays empty.
    ofs++;
    while (lines.length > ofs) {
      strAfter += '\n';
      sbOutput.append("\n");
      ofs++;
    }
    D.dprint("[" + strAfter + "]");


    D.dprint(row);
    D.dprint(column);

    // cntRow/cntColumnに補正する
    Item.transXml.registVariableTableRC(tableNode, row - 1, column);

    strOutput = sbOutput.toString();
    Item.transXml.registVariableStrout(tableNode, strOutput);
    D.dprint_method_end();
  }

  private RowData registDefTableRow(Element tableNode, int row, int column, Matcher mRow ) {
    D.dprint_method_start();

    D.dprint(tableNode);
    D.dprint(row);
    D.dprint(column);
    D.dprint(mRow.group(0));

    String strData = mRow.group(0);

    // Splitting "|1|2|" gives "", "1", "2", which is why cells are read at col + 1; trailing empty
    // strings are dropped by split.
    String[] lines = strData.split("\\|");

    RowData rowData = new RowData();
    rowData.strSeparator = "|";
    rowData.lCell = new ArrayList<CellData>();

    StringBufferNull sbOutput = new StringBufferNull("|");

    for (int col = 0; col < column; col++) {
      D.dprint(null);
      Matcher mCell = PATTERN_CELL.matcher(lines[col+1]);
      // An empty or all-space cell sets strError and adds its text plus the marker to the row
      // echo, but no CellData is added and nothing is registered; ItemDefTableMain then fails the
      // whole table.
      if (! mCell.find()) {
        D.dprint("not find");
        // error
        sbOutput.append(lines[col+1]);
        strError = ERROR_INVALID_CELL;
        sbOutput.append(strError);
      } else {
        D.dprint(mCell.group(2));
        Matcher mCellExpr = PATTERN_CELL_EXPR.matcher(mCell.group(2));
        CellData cellData = new CellData();
        if (mCellExpr.find()) {
          cellData.strCalc = mCellExpr.group(1);
          cellData.strEqual = mCellExpr.group(3);
          cellData.strInputValue = mCellExpr.group(4);
          cellData.strHasu = mCellExpr.group(5);
        } else {
          cellData.strCalc = mCell.group(2);
        }
        cellData.strPre = mCell.group(1);
        cellData.strPost = mCell.group(4);
        cellData.strSeparator = "|";

        Item.transXml.registVariableCell(tableNode, row, col+1,
           cellData.strCalc,
           cellData.strCalc,
           cellData.strHasu);

        rowData.lCell.add(cellData);
        sbOutput.append(lines[col+1]);
      }
      sbOutput.append("|");
    }

    rowData.strOutput = sbOutput.toString();

    D.dprint_method_end();
    return rowData;
  }


  @Override
  public Item.TransValue translateSecond()  {

    D.dprint_method_start();

    Item.TransValue tv = new Item.TransValue();

    if (strError != null ) {
      tv.strOutput = strOutput;
      tv.strValue = strError;
      tv.strError = strError;
      D.dprint(tv.strOutput); D.dprint(tv.strError); D.dprint(tv);
      D.dprint_method_end();
      return tv;
    }

    StringBufferNull sbOutput = new StringBufferNull();

    // Mode 0 reproduces the typed delimiters, including &N and ?path. Mode 1 writes only a space
    // and the name. Any other mode writes the DEFAULT_ delimiters and drops &N.
    if (Item.mode == 0) {
      sbOutput.append(this.strPre);
      sbOutput.append(this.strVariable);
      if (this.strPassPre != null) {
        sbOutput.append(this.strPassPre);
        sbOutput.append(this.defPassN);
      }

      if (this.strPathPre != null) {
        sbOutput.append(this.strPathPre);
        sbOutput.append(this.strInputPath);
      }
      sbOutput.append(this.strSeparator);
      sbOutput.append(this.strTablePre);
      sbOutput.append(this.strBefore);
    } else if (Item.mode == 1) {
      sbOutput.append(" ");
      sbOutput.append(this.strVariable);
      sbOutput.append(this.strBefore);
    } else {
      sbOutput.append(DEFAULT_PRE);
      sbOutput.append(this.strVariable);

      if (this.strPathPre != null) {
        sbOutput.append(DEFAULT_PATH_PRE);
        sbOutput.append(this.strInputPath);
      }
      sbOutput.append(DEFAULT_SEPARATOR);
      sbOutput.append(DEFAULT_TABLE_PRE);
      sbOutput.append(this.strBefore);

    }

    ArrayList<ArrayList<Element>> llCellElement  = Item.transXml.getCellElement(this.element);
    Iterator<ArrayList<Element>> iterRowElementList = llCellElement.iterator();
    Iterator<RowData> iterRowData = lRow.iterator();

    // Item.currentTable, currentRow and currentColumn identify the cell being evaluated while the
    // rows are translated, and they are cleared after the last row.
    Item.currentTable = this.element;
    // The field lRow was iterated on the line above; from here the local lRow, one row of cell
    // elements, hides it. Both walks start at the header row.
    ArrayList<Element> lRow = iterRowElementList.next();
    int row = 1;
    RowData rowData = iterRowData.next();
    Item.currentRow = row;

    // エラーがあった場合はエラー出力を使う

    StringBufferNull sb;
    // A row that throws has already stored its full text in this.strOutput, so the catch still
    // appends that row, with any cyclic cells shown as their expressions.
    try {
    sb = translateDefTableRow(lRow, rowData);
    sbOutput.append(sb);
    } catch (Exception e) {
      sbOutput.append(this.strOutput );
    }

    sbOutput.appendN();
    sbOutput.append(strFrame);
    sbOutput.appendN();

    // データ行
    while (iterRowElementList.hasNext()) {
      lRow = iterRowElementList.next();
      row++;
      Item.currentRow = row;
      rowData = iterRowData.next();

      // エラーがあった場合はエラー出力を使う

      try {
        sb = translateDefTableRow(lRow, rowData);
        sbOutput.append(sb);
      } catch (Exception e) {
        sbOutput.append(this.strOutput );
      }

      sbOutput.appendN();
    }

    // 定義行の後の空行を処理

    Item.currentTable = null;
    Item.currentRow = 0;
    Item.currentColumn = 0;

    if (Item.mode == 0) {
      sbOutput.append(this.strAfter);
      sbOutput.append(this.strTablePost);
      sbOutput.append(this.strPost);
    } else if (Item.mode == 1) {
      sbOutput.append(this.strAfter);
      sbOutput.append(" ");
      sbOutput.append(" ");
    } else {
      sbOutput.append(this.strAfter);
      sbOutput.append(DEFAULT_TABLE_POST);
      sbOutput.append(DEFAULT_POST);
    }

    this.strOutput = sbOutput.toString();
    tv.strOutput = this.strOutput;
    tv.strValue = "";
    tv.strError = strError;
    D.dprint(tv.strOutput); D.dprint(tv.strValue); D.dprint(strError); D.dprint(tv);
    D.dprint_method_end();
    return tv;
  }


  /**
   * Pairs each cell element with the CellData at the same position. It throws only after the last
   * cell, and only if some cell was cyclic; the completed row text is left in this.strOutput.
   */
  private StringBufferNull translateDefTableRow(ArrayList<Element> lRow, RowData rowData) throws Exception{
    StringBufferNull sbOutput = new StringBufferNull();

    sbOutput.append(rowData.strSeparator);

    Iterator<Element> iterCellElement =  lRow.iterator();
    Iterator<CellData> iterCellData = rowData.lCell.iterator();

    int column = 0;
    boolean bError = false;
    while (true) {
      if (!iterCellElement.hasNext()) {
        if (bError) {
          this.strOutput = sbOutput.toString();
          throw new Exception();
        }

        return sbOutput;
      }
      Element elementCell = iterCellElement.next();
      column++;
      Item.currentColumn = column;
      CellData cellData = iterCellData.next();
      TransXml.VariableValue vv = Item.transXml.getVariable(elementCell);
      String strOutput = vv.strOutput;
      D.dprint(strOutput);
      if (vv.strValue == "") {
        D.dprint(vv.strExpr);
      // 代入されていなければ、計算を行う
        Element nowCaption = Item.transXml.setCaptionVariable(element);
        if (!checkDefineList(elementCell)) {
        // 循環している
          D.dprint("循環"); D.dprint(vv.strOutput);
          bError = true;
          strError = "!変数の定義が循環している!";
          Item.transXml.setCurrentCaption(nowCaption);

          // A cyclic cell shows its expression, and the row throws once all of its cells are
          // written.
          strOutput = cellData.strCalc;

        } else {
          Item.AccValue av = Item.accumulate(vv.strExpr, vv.strHasu);
          // The cell is popped only on this branch, where it was pushed.
          Item.transXml.setCurrentCaption(nowCaption);
          popDefineList(elementCell);
          D.dprint(av.strOutput); D.dprint(av.strExpr); D.dprint(av.strValue);
          if (av.strValue == "!計算不能!" ) {
            av.strValue = vv.strExpr;
            D.dprint(av.strValue);
          }

          // The computed value replaces the text typed after '=': with value 6, a cell "x*2=5"
          // gets "=6" after its computed output.
          if (cellData.strEqual != null) {
            av.strOutput += cellData.strEqual + av.strValue;
          }

          if (cellData.strHasu != null) {
            av.strOutput += cellData.strHasu;
          }

          // Once stored, a later read of this cell takes the assigned branch instead of computing
          // it again.
          Item.transXml.registVariableValue(elementCell, av.strValue, av.strOutput, av.strExpr, vv.strHasu);

          strOutput = av.strOutput;
        }
      } else {
      // 代入されていればそれを元に出力

        if (cellData.strEqual != null) {
          strOutput += cellData.strEqual + vv.strValue;
        }

        if (cellData.strHasu != null) {
          strOutput += cellData.strHasu;
        }
      }

      // A cell whose value is an error makes the table an error too.
      String strCellError = Item.transXml.getVariable(elementCell).strError;
      if (strCellError != null) strError = strCellError;

      // Modes 0 and 1 keep the cell's own spacing; other modes write one space on each side.
      if (Item.mode == 0) {
        sbOutput.append(cellData.strPre);
        sbOutput.append(strOutput);
        sbOutput.append(cellData.strPost);
        sbOutput.append(cellData.strSeparator);
      } else if (Item.mode == 1) {
        sbOutput.append(cellData.strPre);
        sbOutput.append(strOutput);
        sbOutput.append(cellData.strPost);
        sbOutput.append(cellData.strSeparator);
      } else {
        sbOutput.append(" ");
        sbOutput.append(strOutput);
        sbOutput.append(" ");
        sbOutput.append("|");
      }
    }
  }

}
