/*
 * Evaluates an &count call over one or more quoted variable names, each optionally followed by row
 * and column indexes into a table. The constructor parses the arguments into ParmVariable records.
 * If any record fails, it rebuilds the call text with error markers into strOutput, and that makes
 * translateSecond return at once. Otherwise translateSecond looks up each parameter's values,
 * reduces them with accumulateValues, formats the result through Expression and rewrites the call
 * in one of three output layouts. accumulateValues is protected so a subclass can replace the
 * count with another reduction.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import value.Expression;
import value.UnitValue;

public class ItemCount extends ItemFunction {
	/**
	 * Accepts ASCII or full-width parentheses, quotes and commas. Group 4 is the first parameter:
	 * its quotes, an optional index part (group 8, two balanced bracket groups matched through the
	 * recursive "rep" group) and trailing spaces (group 15). Group 16 holds every further
	 * comma-led parameter, and group 25 is the closing parenthesis.
	 */
	public static Pattern PATTERN_FUNCTION =  Pattern.compile(
			"(&count)(\\(|（)( *)((['’])([^'’]+)(['’])((?<rep>(\\(|（)((([^(（）)]+)|(?'rep'))+)(\\)|）))(?'rep'))?( *))(((,|、)( *)(['’])([^'’]+)(['’])((?'rep')(?'rep'))?( *))*)(\\)|）)"
			);

	private String strParmPre;
	private String strParmPost;
	/**
	 * One record per parameter in input order, including parameters that failed to parse; both the
	 * constructor's catch block and translateSecond walk it.
	 */
	private ArrayList<ParmVariable> listPV;

	ItemCount(Matcher mFunc, Matcher mCount) {
		super(mFunc.start(0), mFunc.end(0), mFunc.group(0), null);
		D.dprint_method_start();

		// ItemCountMain keeps filling listPV when a parameter fails and throws only after every
		// parameter is recorded, so the catch below can rebuild the full text.
		try {
			D.dprint("try");
			ItemCountMain(mFunc, mCount);
		}
		catch (Exception e) {
			D.dprint("catch");
			// Rebuilds the call in input order, putting an error marker right after each faulty
			// path, variable name or unparsed parameter; when several fail, strError keeps the
			// last one.
			StringBufferNull sbOutput = new StringBufferNull(strPre);
			sbOutput.append(strFunction);
			sbOutput.append(strParmPre);
			Iterator<ParmVariable> iter = listPV.iterator();
			while (iter.hasNext()) {
				ParmVariable pv = iter.next();
				sbOutput.append(pv.strComma);
				sbOutput.append(pv.strPreSpace);

				if (pv.strPre != null) {
					sbOutput.append(pv.strPre);
					sbOutput.append(pv.strPathPre);
					sbOutput.append(pv.strPathOut);
					sbOutput.append(pv.strPathPost);
					if (pv.strPath == null) {
						strError = "!パス指定が間違っている!";
						sbOutput.append(strError);
					}
					sbOutput.append(pv.strVariable);
					if (pv.strVariableID.equals("")) {
						strError = "!変数名が間違っている!";
						sbOutput.append(strError);
					}

					// 代入クラス変数とクラス変数への代入はセット
					sbOutput.append(pv.strRefPathPre);
					sbOutput.append(pv.strRefInputPath);

					sbOutput.append(pv.strSeparator);
					sbOutput.append(pv.strInputValue);

					sbOutput.append(pv.strAccumPre);
					sbOutput.append(pv.strInputAccum);

					sbOutput.append(pv.strPost);
					sbOutput.append(pv.strRowPre);
					sbOutput.append(pv.strIndexRow);
					sbOutput.append(pv.strRowPost);
					sbOutput.append(pv.strColumnPre);
					sbOutput.append(pv.strIndexColumn);
					sbOutput.append(pv.strColumnPost);
				}
				else {
					sbOutput.append(pv.strPost);
					strError = "!パラメーターの指定が間違っている!";
					sbOutput.append(strError);
				}
				sbOutput.append(pv.strPostSpace);
			}
			sbOutput.append(strParmPost);
			sbOutput.append(strSeparator);
			sbOutput.append(strInputValue);
			sbOutput.append(strAccumPre);
			sbOutput.append(strInputAccum);
			sbOutput.append(strPost);
			// translateSecond treats a non-null strOutput as this failure and skips evaluation.
			strOutput = sbOutput.toString();
			D.dprint(strOutput);
			D.dprint(strError);
			D.dprint_method_end();
			return;
		}
		D.dprint(strOutput);
		D.dprint_method_end();
		return;
	}
	private void ItemCountMain(Matcher mFunc, Matcher mCount) throws Exception {
		D.dprint_method_start();

		D.dprint_name("mFunc", mFunc.group(0));
		analyze(mFunc);

		D.dprint_name("mCount", mCount.group(0));
		strFunction = mCount.group(1);
		D.dprint(strFunction);
		strParmPre = mCount.group(2);
		strParmPost = mCount.group(25);

		boolean bSuccess = true;	// 分析が成功したかチェックするフラグ
		ParmVariable pv;
		listPV = new ArrayList<>();

		// The first parameter comes from the function pattern's own groups; the rest are split out
		// of group 16 below.
		Matcher mEach = PATTERN_EACH.matcher(mCount.group(4));
		if (!mEach.find()) {
			bSuccess = false;
			pv = new ParmVariable();
			pv.strPre = null;
			pv.strPost = mCount.group(4);
		}
		else {
			D.dprint_name("mParm", mEach.group(0));
			String[] astrIndex;
			// Without an index part, createParmVariable gets a one-element array holding null
			// instead of row and column strings.
			if (mCount.group(8) != null) {
				astrIndex = ItemIndex.getIndexRowColumn(mCount.group(8));
			} else {
				astrIndex = new String[1];
				astrIndex[0] = null;
			}
			pv = createParmVariable(mEach, astrIndex);
			// The first parameter has no comma; the backtick output adds "," only before
			// parameters whose strComma is set.
			pv.strComma = null;
			pv.strPre = mCount.group(5);
			pv.strPost = mCount.group(7);
			pv.strPreSpace = mCount.group(3);
			pv.strPostSpace = mCount.group(15);

			// A missing path or an empty converted ID marks failure, but the record is still added
			// so the error text can show it.
			if (pv.strPath == null) bSuccess = false;
			if (pv.strVariableID.equals("")) bSuccess = false;
		}
		listPV.add(pv);

		Matcher mParm = PATTERN_PARM.matcher(mCount.group(16));
		while (mParm.find()) {
			D.dprint(mParm.group(0));
			mEach = PATTERN_EACH.matcher(mParm.group(4));
			if (!mEach.find()) {
				bSuccess = false;
				pv = new ParmVariable();
				pv.strPre = null;
				// The whole match, comma and spaces included, is kept so the rebuilt text loses
				// nothing.
				pv.strPost = mParm.group(0);
				listPV.add(pv);
				continue;
			}
			D.dprint(mEach.group(0));
			String[] astrIndex;
			if (mParm.group(6) != null) {
				astrIndex = ItemIndex.getIndexRowColumn(mParm.group(6));
			} else {
				astrIndex = new String[1];
				astrIndex[0] = null;
			}
			pv = createParmVariable(mEach, astrIndex);
			pv.strPreSpace = mParm.group(2);
			pv.strPostSpace = mParm.group(13);

			pv.strComma = mParm.group(1);
			pv.strPre = mParm.group(3);
			pv.strPost = mParm.group(5);

			if (pv.strPath == null) bSuccess = false;
			if (pv.strVariableID.equals("")) bSuccess = false;
			listPV.add(pv);
		}
		if (!bSuccess) throw new Exception();
		D.dprint_method_end();
		return;
	}

	@Override
	public TransValue translateSecond() {
		D.dprint_method_start();

		TransValue tv = new TransValue();

		// A non-null strOutput means the constructor already built error text, so the value is
		// reported as not computable.
		if (strOutput != null) {
			tv.strOutput = strOutput;
			tv.strValue = "!計算不能!";
			tv.strError = strError;
			D.dprint(tv.strError);
			D.dprint_method_end();
			return tv;
		}

		// translateParmTable sets this field when "." is used outside a table, so a later call
		// returns that message as the value.
		if (strError != null) {
			tv.strOutput = strOutput;
			tv.strValue = strError;
			tv.strError = strError;
			D.dprint(tv.strError);
			D.dprint_method_end();
			return tv;
		}

		List<String> listValue = new ArrayList<>();
		Iterator<ParmVariable> iter = listPV.iterator();
		boolean bError = false;
		// This local shadows the field. A lookup error of any parameter becomes the value and the
		// returned error.
		String strError = null;
		while(iter.hasNext()) {
			ParmVariable pv = iter.next();
			ParmList pm;
			// Parameters without a row index are read as plain variables that may be defined at
			// several paths; indexed ones read table cells.
			if (pv.strIndexRow == null) {
				pm = Item.defineVariableMulti(pv.strVariableID, pv.strPath);
			}
			else {
				pm = translateParmTable(pv);
			}
			if (pm.strError != null) {
				bError = true;
				strError = pm.strError;
			}
			// All parameters' values go into one list for the count. Each parameter also keeps its
			// own values joined by ":" and its paths by "?" for the rewritten text, so values "3"
			// and "5" give "3:5".
			listValue.addAll(pm.listValue);
			pv.strValue = String.join(":", pm.listValue);
			pv.strRefPath = String.join("?", pm.listPath);
			pv.strExpr = String.join(":",  pm.listExpr);
		}
		D.dprint(listValue);
		if (!bError) {
			// Counts collected values (ItemSum adds them). A variable matching 2 definitions plus
			// a 1..2 × 1..3 cell range gives 2 + 6 = 8.
			strAccum = accumulateValues(listValue);
			D.dprint(strAccum);
			// The count or sum goes through Expression so it is formatted like any other computed value.
			Expression expr = new Expression(strAccum, bLeap,  chLeapInit, chLeapTerm);
			UnitValue value =  expr.value();
			D.dprint(value);
			if (value != null) {
				strValue = value.toString(DEFAULT_PLACE, DEFAULT_ROUNDING, bHankaku, bComma);
			} else {
				strValue = "!計算不能!";
			}
		} else {
			strValue = strError;
			D.dprint(strValue);
		}

		// outputの編集
		if (mode == 0) {
			StringBufferNull sbOutput = new StringBufferNull(strPre);
			sbOutput.append(strFunction);
			sbOutput.append(strParmPre);

			Iterator<ParmVariable> iterPv = listPV.iterator();
			while (iterPv.hasNext()) {
				ParmVariable pv = iterPv.next();
				sbOutput.append(pv.strComma);
				sbOutput.append(pv.strPreSpace);
				sbOutput.append(pv.strPre);
				sbOutput.append(pv.strPathPre);
				sbOutput.append(pv.strPathOut);
				sbOutput.append(pv.strPathPost);
				sbOutput.append(pv.strVariable);
				if (pv.strRefPathPre != null) {
					sbOutput.append(pv.strRefPathPre);
					sbOutput.append(pv.strRefPath);
				}
				sbOutput.append(pv.strSeparator != null ? pv.strSeparator : ":");
				sbOutput.append(pv.strValue);
				if (pv.strAccumPre != null) {
					sbOutput.append(pv.strAccumPre);
					sbOutput.append(pv.strExpr);
				}
				sbOutput.append(pv.strPost);
				sbOutput.append(pv.strRowPre);
				sbOutput.append(pv.strIndexRow);
				sbOutput.append(pv.strRowPost);
				sbOutput.append(pv.strColumnPre);
				sbOutput.append(pv.strIndexColumn);
				sbOutput.append(pv.strColumnPost);
			}
			sbOutput.append(strParmPost);
			if (strSeparator != null) {
				sbOutput.append(strSeparator);
				sbOutput.append(strValue);
			}
			if (strAccumPre != null) {
				 sbOutput.append(strAccumPre);
				 sbOutput.append(strAccum);
			}
			sbOutput.append(strPost);
			strOutput = sbOutput.toString();
		}
		else if (mode == 1) {
			StringBufferNull sbOutput = new StringBufferNull(" ");
			sbOutput.append(strFunction);
			sbOutput.append(strParmPre);

			Iterator<ParmVariable> iterPv = listPV.iterator();
			while (iterPv.hasNext()) {
				ParmVariable pv = iterPv.next();
				sbOutput.append(pv.strPreSpace);
				sbOutput.append(pv.strPre);
				sbOutput.append(pv.strVariable);
				sbOutput.append(" ");
				sbOutput.append(pv.strValue);
				sbOutput.append(pv.strPost);
				sbOutput.append(pv.strRowPre);
				sbOutput.append(pv.strIndexRow);
				sbOutput.append(pv.strRowPost);
				sbOutput.append(pv.strColumnPre);
				sbOutput.append(pv.strIndexColumn);
				sbOutput.append(pv.strColumnPost);
			}
			sbOutput.append(strParmPost);
			if (strSeparator != null) {
				sbOutput.append(" ");
				sbOutput.append(strValue);
			}
			sbOutput.append(" ");
			strOutput = sbOutput.toString();
		}
		else {
			StringBufferNull sbOutput = new StringBufferNull("`");
			sbOutput.append(strFunction);
			sbOutput.append("(");

			Iterator<ParmVariable> iterPv = listPV.iterator();
			while (iterPv.hasNext()) {
				ParmVariable pv = iterPv.next();
				if (pv.strComma != null) sbOutput.append(",");
				sbOutput.append("'");
				if (pv.strPathPre != null) {
					sbOutput.append("#");
					sbOutput.append(pv.strPathOut);
					sbOutput.append(":");
				}
				sbOutput.append(pv.strVariable);
				if (pv.strRefPathPre != null) {
					sbOutput.append("?");
					sbOutput.append(pv.strRefPath);
				}
				sbOutput.append(pv.strValue);
				if (pv.strAccumPre != null) {
					sbOutput.append("?");
					sbOutput.append(pv.strExpr);
				}
				sbOutput.append("'");
				sbOutput.append("(");
				sbOutput.append(pv.strIndexRow);
				sbOutput.append(")");
				sbOutput.append("(");
				sbOutput.append(pv.strIndexColumn);
				sbOutput.append(")");
			}
			sbOutput.append(")");
			if (strSeparator != null) {
				sbOutput.append(";");
				sbOutput.append(strValue);
			}
			if (strAccumPre != null) {
				 sbOutput.append("?");
				 sbOutput.append(strAccum);
			}
			sbOutput.append("`");
			strOutput = sbOutput.toString();
		}

		tv.strValue = strValue;
		tv.strOutput = strOutput;
		tv.strError = strError;

		D.dprint(strOutput);
		D.dprint(this.strError);
		D.dprint_method_end();
		return tv;
	}
	/**
	 * What the collected values make: their number here, their sum in ItemSum.
	 */
	protected String accumulateValues(List<String> listValue) {
		return String.valueOf(listValue.size());
	}

	private ParmList translateParmTable(ParmVariable pv) {
		D.dprint_method_start();

		String strTableID = pv.strVariableID;	// コンバート後のID
		String strTablePath = pv.strPath;
		// "." names the current table. Its ID is the node name, and its path is the node path
		// without the leading "/root", so "/root/a/t" becomes "/a/t".
		if (strTableID.equals(".")){
			if (currentTable == null) {
				// Returns an empty list carrying the error, so the count becomes that error.
				strError = "!表外で「.」は使えません!";
				ParmList pm = new ParmList();
				pm.strError = strError;
				D.dprint_method_end();
				return pm;
			}
			strTableID = currentTable.getNodeName();
			D.dprint(strTableID);
			strTablePath = transXml.getNodePath(currentTable).substring("/root".length());
			D.dprint(strTablePath);
		}
		// Several tables may share the ID, and cells from each one found are collected; finding
		// none is an error.
		ArrayList<TransXml.ElementValue> lev = transXml.getTableElementMulti(strTableID, strTablePath);
		Iterator<TransXml.ElementValue> iterEv = lev.iterator();
		ParmList pm = new ParmList();
		if (lev.isEmpty()) pm.strError = TransXml.ERROR_NOT_FOUND_VARIABLE;
		while (iterEv.hasNext()) {
			TransXml.ElementValue ev = iterEv.next();
			if (ev.strError == null) {
				try {
					ItemIndex.IndexMultiValue imv = ItemIndex.convertTableIndexMulti(transXml, ev.element, pv.strIndexRow, pv.strIndexColumn, currentRow, currentColumn);
					// Both bounds are inclusive, so a row range from 2 to 4 visits three rows.
					for (int row = imv.indexRowFrom.intIndex; row <= imv.indexRowTo.intIndex; row++) {
						for (int column = imv.indexColumnFrom.intIndex; column <= imv.indexColumnTo.intIndex; column++) {
							TransXml.CellValue cv = transXml.getCellValue(ev.element, row, column);
							// A failing cell records its error but the loops go on; only the last
							// error is kept.
							if (cv.strError != null) {
								pm.strError = cv.strError;
							} else {
								TransXml.VariableValue vv = transXml.getVariable(cv.element);
								if (vv.strValue == "") {
									vv= Item.defineVariable(cv.element);
								}
								pm.listValue.add(vv.strValue);
								pm.listPath.add(vv.strPath);
								pm.listExpr.add(vv.strExpr);
							}
						}
					}
				} catch (Exception e) {
					pm.strError = ItemIndex.ERROR_INVALID_INDEX;
				}
			}
		}
		D.dprint_method_end();
		return pm;
	}
}
