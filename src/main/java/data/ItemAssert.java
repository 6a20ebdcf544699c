/*
 * Parses an &assert call whose arguments are quoted variable references, each optionally followed
 * by a row and column index, and checks that all referenced values are equal. The constructor
 * splits the matched text into one ParmVariable per argument. When any argument is malformed, it
 * builds an echo of the source with error markers in strOutput. translateSecond treats a non-null
 * strOutput or strError as failure; otherwise it resolves each argument through
 * defineVariableMulti or translateParmTable, compares the collected values, and rewrites the call
 * in one of three output modes with "0" or a mismatch message as its value.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import value.BigValue;
import value.Expression;
import value.UnitValue;

public class ItemAssert extends ItemFunction {
	/**
	 * ASCII and full-width brackets, quotes and commas are accepted alike. The named group rep
	 * recurses to match balanced parentheses, so an index is two such groups, row then column. In
	 * this numbering, group 4 is the first argument with its index and trailing spaces, 8 is that
	 * index, 16 holds the remaining comma-led arguments and 25 is the closing bracket, matching
	 * the indices read in ItemAssertMain.
	 */
	public static Pattern PATTERN_FUNCTION = Pattern.compile("(&assert)(\\(|（)"
			+ "( *)(('|’)([^'’]+)('|’)((?<rep>(\\(|（)((([^(（)）]+)|(?'rep'))+)(\\)|）))(?'rep'))?( *))"
			+ "(((,|、)( *)('|’)([^'’]+)('|’)((?'rep')(?'rep'))?( *))*)(\\)|）)");

	/**
	 * Opening bracket text of the call, kept so every output mode except mode 1 can reproduce it.
	 */
	private String strParmPre;
	private String strParmPost;
	/**
	 * One entry per argument in source order; entries for arguments that did not parse have strPre
	 * null, which the error echo uses to tell them apart.
	 */
	private ArrayList<ParmVariable> listPV;

	public static String ERROR_ASSERT_EQUAL = "!数が一致していません!";

	
	/**
	 * The whole matched call becomes this item's source span; parsing itself is done by
	 * ItemAssertMain.
	 */
	public ItemAssert(Matcher mFunc, Matcher mAssert) {
		super(mFunc.start(0), mFunc.end(0), mFunc.group(0), null);

		D.dprint_method_start();

		try {
			D.dprint("try");

			ItemAssertMain(mFunc, mAssert);
		} catch (Exception e) {
			D.dprint("catch");

			StringBufferNull sbOutput = new StringBufferNull(strPre);

			sbOutput.append(this.strFunction);
			sbOutput.append(this.strParmPre);

			Iterator<ParmVariable> iter = this.listPV.iterator();

			while (iter.hasNext()) {
				ParmVariable pv = iter.next();

				sbOutput.append(pv.strComma);
				sbOutput.append(pv.strPreSpace);

				if (pv.strPre != null) {
					sbOutput.append(pv.strPre);
					sbOutput.append(pv.strPathPre);
					sbOutput.append(pv.strPathOut);
					sbOutput.append(pv.strPathPost);

					// These are the same tests ItemAssertMain used to reject the argument, so each
					// marker lands next to the faulty piece.
					if (pv.strPath == null) {
						this.strError = "!パス指定が間違っている!";
						sbOutput.append(this.strError);
					}

					sbOutput.append(pv.strVariable);

					if (pv.strVariableID.equals("")) {
						this.strError = "!変数名が間違っている!";
						sbOutput.append(this.strError);
					}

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
				} else {
					sbOutput.append(pv.strPost);
					this.strError = "!パラメーターの指定が間違っている!";
					sbOutput.append(this.strError);
				}

				sbOutput.append(pv.strPostSpace);
			}

			sbOutput.append(this.strParmPost);
			sbOutput.append(this.strSeparator);
			sbOutput.append(this.strInputValue);
			sbOutput.append(this.strAccumPre);
			sbOutput.append(this.strInputAccum);
			sbOutput.append(this.strPost);

			this.strOutput = sbOutput.toString();

			D.dprint(this.strOutput);
			D.dprint(this.strError);
			D.dprint_method_end();

			return;
		}

		D.dprint(this.strOutput);
		D.dprint_method_end();
	}

	// for assert
	private void
	ItemAssertMain(Matcher mFunc, Matcher mAssert) throws Exception {
		// Fills strFunction, strParmPre, strParmPost and listPV after analyze has read the
		// surrounding function match. Every argument is parsed before failing, so the
		// constructor's catch branch can echo all of them. Throws a bare Exception when any
		// argument is malformed.
		D.dprint_method_start();

		D.dprint_name("mFunc", mFunc.group(0));

		analyze(mFunc);

		D.dprint_name("mAssert", mAssert.group(0));

		this.strFunction = mAssert.group(1);
		D.dprint(this.strFunction);

		this.strParmPre = mAssert.group(2);

		this.strParmPost = mAssert.group(25);

		// Failures are collected instead of thrown at once, so each argument still gets an entry
		// in listPV.
		boolean bSuccess = true;

		this.listPV = new ArrayList<ParmVariable>();
		Matcher mEach = PATTERN_EACH.matcher(mAssert.group(4));
		ItemFunction.ParmVariable pv;

		// A placeholder keeps the raw first argument so the echo can reproduce it.
		if (mEach.find() == false) {
			bSuccess = false;
			pv = new ParmVariable();
			pv.strPre = null;
			pv.strPost = mAssert.group(4);
		} else {
			D.dprint_name("mParm", mEach.group(0));

			String astrIndex[];

			// Without an index, a one-element array holding null stands for no index.
			if (mAssert.group(8) != null) {
				astrIndex = ItemIndex.getIndexRowColumn(mAssert.group(8));
			} else {
				astrIndex = new String[1];
				astrIndex[0] = null;
			}

			pv = createParmVariable(mEach, astrIndex);
			// The first argument has no separating comma.
			pv.strComma = null;
			pv.strPre = mAssert.group(5);
			pv.strPost = mAssert.group(7);
			pv.strPreSpace = mAssert.group(3);
			pv.strPostSpace = mAssert.group(15);

			if (pv.strPath == null) {
				bSuccess = false;
			}

			if (pv.strVariableID.equals("")) {
				bSuccess = false;
			}
		}

		this.listPV.add(pv);

		// Each PATTERN_PARM match is read as comma (1), leading spaces (2), quotes (3 and 5), body
		// (4), index (6) and trailing spaces (13).
		Matcher mParm = PATTERN_PARM.matcher(mAssert.group(16));

		while (mParm.find()) {
			D.dprint(mParm.group(0));

			ItemFunction.ParmVariable pv2;

			mEach = PATTERN_EACH.matcher(mParm.group(4));

			if (mEach.find() == false) {
				bSuccess = false;
				pv = new ParmVariable();
				pv.strPre = null;
				// The whole match, comma included, goes into strPost, so the echo reproduces the
				// argument text exactly.
				pv.strPost = mParm.group(0);
				this.listPV.add(pv);
				continue;
			}

			D.dprint(mEach.group(0));

			String astrIndex[];

			if (mParm.group(6) != null) {
				astrIndex = ItemIndex.getIndexRowColumn(mParm.group(6));
			} else {
				astrIndex = new String[1];
				astrIndex[0] = null;
			}

			pv2 = createParmVariable(mEach, astrIndex);

			pv2.strPreSpace = mParm.group(2);
			pv2.strPostSpace = mParm.group(13);

			pv2.strComma = mParm.group(1);
			pv2.strPre = mParm.group(3);
			pv2.strPost = mParm.group(5);

			if (pv2.strPath == null) {
				bSuccess = false;
			}

			if (pv2.strVariableID.equals("")) {
				bSuccess = false;
			}

			this.listPV.add(pv2);
		}

		if (bSuccess == false) {
			throw new Exception();
		}

		D.dprint_method_end();
	}

	/**
	 * When the constructor failed, returns its echo with a placeholder value. Otherwise resolves
	 * every argument, decides equality, and sets strValue, strAccum and strOutput.
	 */
	@Override
	public TransValue translateSecond() {
		D.dprint_method_start();

		TransValue tv = new TransValue();

		// A non-null strOutput here comes from the constructor's failure path, so that echo is
		// returned unchanged.
		if (this.strOutput != null) {
			tv.strOutput = this.strOutput;
			tv.strValue = "!計算不能!";
			tv.strError = this.strError;
			D.dprint(tv.strError);
			D.dprint_method_end();

			return tv;
		}

		if (this.strError != null) {
			tv.strOutput = this.strOutput;
			tv.strValue = "!計算不能!";
			tv.strError = this.strError;
			D.dprint(tv.strError);
			D.dprint_method_end();

			return tv;
		}

		List<String> listValue = new ArrayList<String>();

		Iterator<ParmVariable> iter = this.listPV.iterator();
		boolean bError = false;
		String strError = null;

		while (iter.hasNext()) {
			ParmVariable pv = iter.next();

			ParmList pm;

			// An argument without a row index is a plain variable that may resolve to several
			// values; an indexed argument reads a range of table cells.
			if (pv.strIndexRow == null) {
				pm = defineVariableMulti(pv.strVariableID, pv.strPath);
			} else {
				pm = translateParmTable(pv);
			}

			// The last failing argument's error wins, but values from the other arguments are
			// still gathered.
			if (pm.strError != null) {
				bError = true;
				strError = pm.strError;
			}

			listValue.addAll(pm.listValue);

			// These joins feed the rebuilt output; for example, values 3 and 4 from a two-cell
			// range become "3:4".
			pv.strValue = String.join(":", pm.listValue);
			pv.strRefPath = String.join("?", pm.listPath);
			pv.strExpr = String.join(":", pm.listExpr);
		}

		D.dprint(listValue);

		if (bError == false) {
			Iterator<String> iterStr = listValue.iterator();
			// Texts are compared first. With zero or one value the loop never runs and the assert
			// passes.
			String strFirst = iterStr.hasNext() ? iterStr.next() : null;
			boolean isEqual = true;

			while (iterStr.hasNext()) {
				String strOther = iterStr.next();
				if (!strFirst.equals(strOther)) {
					isEqual = false;
					break;
				}
			}

			// Only when the texts differ is each value evaluated as an Expression and compared as
			// a BigValue, so the outcome then rests on BigValue.equals. A value that does not
			// evaluate counts as a mismatch. isEqual being false implies at least two values, so
			// the first next() always has an element.
			if (isEqual == false) {
				D.dprint("BigValueで比較");

				iterStr = listValue.iterator();
				Expression exprFirst = new Expression(iterStr.next(), bLeap, chLeapInit, chLeapTerm);
				UnitValue uvFirst = exprFirst.value();
				BigValue bvFirst = (uvFirst != null) ? uvFirst.bigValue() : null;

				D.dprint(bvFirst);
				isEqual = true;
				for (; ;) {
					if (iterStr.hasNext() != true) {
						break;
					}

					String strOther = iterStr.next();
					D.dprint(strOther);
					Expression exprOther = new Expression(strOther, bLeap, chLeapInit, chLeapTerm);
					UnitValue uvOther = exprOther.value();
					BigValue bvOther = (uvOther != null) ? uvOther.bigValue() : null;
					D.dprint(bvOther);

					if (bvFirst == null || bvOther == null || bvFirst.equals(bvOther) != true) {
						D.dprint("不一致");
						isEqual = false;
						break;
					}
				}
			}
			D.dprint(isEqual);

			// Every collected value joined by ":", for example "3:3" for two equal arguments.
			this.strAccum = String.join(":", listValue);

			if (isEqual == true) {
				this.strValue = "0";
				tv.strError = null;
			} else {
				this.strValue = ERROR_ASSERT_EQUAL;
				this.strError = this.strValue;
				tv.strError = this.strValue;
			}
		} else {
			this.strValue = strError;
			tv.strError = strError;
			D.dprint(this.strValue);
		}

		D.dprint(tv.strError);

		// Mode 0 rebuilds the source with its own delimiters and the fresh values, falling back to
		// ":" and ";" when no separator was written. Mode 1 gives a space-separated plain form.
		// Any other mode gives a backquoted form with ASCII delimiters and the index always
		// written as (row)(column).
		if (mode == 0) {
			StringBufferNull sbOutput = new StringBufferNull(this.strPre);

			sbOutput.append(this.strFunction);
			sbOutput.append(this.strParmPre);

			Iterator<ParmVariable> iterPv = this.listPV.iterator();

			while (iterPv.hasNext()) {
				ParmVariable pv = iterPv.next();

				sbOutput.append(pv.strComma);
				sbOutput.append(pv.strPreSpace);
				sbOutput.append(pv.strPre);
				sbOutput.append(pv.strPathPre);
				sbOutput.append(pv.strPathOut);
				sbOutput.append(pv.strPathPost);
				sbOutput.append(pv.strVariable);

				// Reference paths and expressions are printed only where the source had their
				// prefixes.
				if (pv.strRefPathPre != null) {
					sbOutput.append(pv.strRefPathPre);
					sbOutput.append(pv.strRefPath);
				}

				if (pv.strSeparator != null) {
					sbOutput.append(pv.strSeparator);
				} else {
					sbOutput.append(":");
				}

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

			sbOutput.append(this.strParmPost);

			if (this.strSeparator != null) {
				sbOutput.append(this.strSeparator);
			} else {
				sbOutput.append(";");
			}

			sbOutput.append(this.strValue);

			if (this.strAccumPre != null) {
				sbOutput.append(this.strAccumPre);
				sbOutput.append(this.strAccum);
			}

			sbOutput.append(this.strPost);

			this.strOutput = sbOutput.toString();
		} else if (mode == 1) {
			StringBufferNull sbOutput = new StringBufferNull(" ");

			sbOutput.append(this.strFunction);
			sbOutput.append(" ");

			Iterator<ParmVariable> iterPv = this.listPV.iterator();

			while (iterPv.hasNext()) {
				ParmVariable pv = iterPv.next();

				sbOutput.append(pv.strComma);
				sbOutput.append(pv.strPreSpace);
				sbOutput.append(" ");
				sbOutput.append(pv.strVariable);

				sbOutput.append(" ");
				sbOutput.append(pv.strValue);
				sbOutput.append(" ");

				sbOutput.append(pv.strRowPre);
				sbOutput.append(pv.strIndexRow);
				sbOutput.append(pv.strRowPost);
				sbOutput.append(pv.strColumnPre);
				sbOutput.append(pv.strIndexColumn);
				sbOutput.append(pv.strColumnPost);
			}

			sbOutput.append(" ");
			sbOutput.append(" ");
			sbOutput.append(this.strValue);
			sbOutput.append(" ");

			this.strOutput = sbOutput.toString();
		} else {
			StringBufferNull sbOutput = new StringBufferNull("`");

			sbOutput.append(this.strFunction);
			sbOutput.append("(");

			Iterator<ParmVariable> iterPv = this.listPV.iterator();

			while (iterPv.hasNext()) {
				ParmVariable pv = iterPv.next();

				if (pv.strComma != null) {
					sbOutput.append(",");
				}

				sbOutput.append(pv.strPreSpace);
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

				if (pv.strSeparator != null) {
					sbOutput.append(pv.strSeparator);
				} else {
					sbOutput.append(":");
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

			// The overall value is printed only when the source had a separator.
			if (this.strSeparator != null) {
				sbOutput.append(";");
				sbOutput.append(this.strValue);
			}

			if (this.strAccumPre != null) {
				sbOutput.append("?");
				sbOutput.append(this.strAccum);
			}

			sbOutput.append("`");

			this.strOutput = sbOutput.toString();
		}

		tv.strValue = this.strValue;
		tv.strOutput = this.strOutput;

		D.dprint(this.strOutput);
		D.dprint(this.strError);
		D.dprint(tv.strError);
		D.dprint_method_end();

		return tv;
	}

	
	/**
	 * Collects the values of every cell in the indexed range across all matching tables. A missing
	 * table, a bad index or a cell error is recorded in pm.strError, and a later error overwrites
	 * an earlier one.
	 */
	private ParmList translateParmTable(ParmVariable pv) {
		D.dprint_method_start();

		String strTableID = pv.strVariableID;
		String strTablePath = pv.strPath;

		// "." stands for the table currently being processed; outside a table it is an error.
		if (strTableID.equals(".")) {
			if (Item.currentTable == null) {
				this.strError = "!表外で「.」は使えません!";

				ParmList pm = new ParmList();
				pm.strError = this.strError;

				D.dprint_method_end();
				return pm;
			}

			strTableID = Item.currentTable.getNodeName();

			D.dprint(strTableID);

			// The table's node path, with its first five characters removed, serves as the table
			// path.
			strTablePath = Item.transXml.getNodePath(currentTable)
					.substring(5);

			D.dprint(strTablePath);
		}

		ArrayList<TransXml.ElementValue> lev = Item.transXml.getTableElementMulti(
				strTableID, strTablePath);

		Iterator<TransXml.ElementValue> iterEv = lev.iterator();
		ParmList pm = new ParmList();
		// Several tables may match the ID and path; none at all gives the not-found error.
		if (lev.isEmpty()) pm.strError = TransXml.ERROR_NOT_FOUND_VARIABLE;

		while (iterEv.hasNext()) {
			TransXml.ElementValue ev = iterEv.next();

			// Tables whose lookup carries an error are skipped without touching pm.strError.
			if (ev.strError == null) {
				try {
					// The index is resolved against the current row and column into inclusive
					// bounds. For example, rows 1..2 and columns 1..3 give six cells, read row by
					// row.
					ItemIndex.IndexMultiValue imv = ItemIndex.convertTableIndexMulti(
							Item.transXml, ev.element, pv.strIndexRow,
							pv.strIndexColumn, Item.currentRow,
							Item.currentColumn);

					for (int row = imv.indexRowFrom.intIndex; row <= imv.indexRowTo.intIndex; row++) {
						for (int column = imv.indexColumnFrom.intIndex; column <= imv.indexColumnTo.intIndex; column++) {
							TransXml.CellValue cv = Item.transXml.getCellValue(
									ev.element, row, column);

							if (cv.strError != null) {
								pm.strError = cv.strError;
							} else {
								TransXml.VariableValue vv = Item.transXml
										.getVariable(cv.element);

								// An empty stored value is computed on demand through
								// defineVariable before it is collected.
								if ("".equals(vv.strValue)) {
									vv = Item.defineVariable(cv.element);
								}

								pm.listValue.add(vv.strValue);
								pm.listPath.add(vv.strPath);
								pm.listExpr.add(vv.strExpr);
							}
						}
					}
				} catch (Exception e) {
					// Any failure while resolving the index or reading cells stops this table and
					// records the invalid-index error.
					pm.strError = ItemIndex.ERROR_INVALID_INDEX;
				}
			}
		}

		return pm;
	}
}
