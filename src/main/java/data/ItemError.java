/*
 * Replaces a function item with the count of errors so far, re-emitting the call text in one of
 * three output styles. It returns that count as its value, with no error.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;

public class ItemError extends ItemFunction {

  public static String FUNCTION_NAME = "&error";

  ItemError(Matcher m) {
    super(m.start(0), m.end(0), null, null);

    strInput = m.group(0);

    analyze(m);
  }

  @Override
  public Item.TransValue translateSecond() {
    D.dprint_method_start();

    // Every output form shows this value (the error count so far), and it is also the item's value.
    String strCountError = value();

    StringBufferNull sbOutput = new StringBufferNull();

    if (Item.mode == 0) {
      sbOutput.append(this.strPre);
      sbOutput.append(this.strFunction);
      // Mode 0 keeps the typed separator, or writes ';' if none was typed; when an accumulation
      // prefix is present, the count is written a second time after it.
      if (this.strSeparator != null) {
        sbOutput.append(this.strSeparator);
      } else {
        sbOutput.append(";");
      }
      sbOutput.append(strCountError);
      if (this.strAccumPre != null) {
        sbOutput.append(this.strAccumPre);
        sbOutput.append(strCountError);
      }
      sbOutput.append(this.strPost);
    } else if (Item.mode == 1) {
      sbOutput.append(" ");
      sbOutput.append(" ");
      sbOutput.append(this.strFunction);
      sbOutput.append(" ");
      sbOutput.append(strCountError);
      sbOutput.append(" ");
    } else {
      // Other modes wrap the call in backquotes and use ASCII ';' and '?'.
      sbOutput.append("`");
      sbOutput.append(this.strFunction);
      sbOutput.append(";");
      sbOutput.append(strCountError);
      if (this.strAccumPre != null) {
        sbOutput.append("?");
        sbOutput.append(strCountError);
      }
      sbOutput.append("`");
    }

    this.strOutput = sbOutput.toString();

    TransValue tv = new TransValue();
    tv.strOutput = this.strOutput;
    tv.strValue = strCountError;
    tv.strError = null;

    D.dprint_method_end();
    return tv;
  }

  /**
   * The value shown: the error count so far; ItemVersion and ItemVersionTex show a version.
   */
  protected String value() {
    return Item.transString.getCountError();
  }

}
