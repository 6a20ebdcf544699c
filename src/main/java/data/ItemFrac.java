/*
 * Evaluates a TeX \frac whose numerator and denominator are expressions and rewrites it with both
 * evaluated, optionally followed by the quotient after a ';'. The constructor reads the parts from
 * the fraction match and, if that throws, echoes them unchanged. translateSecond evaluates the
 * numerator and the denominator with Item.accumulate, then evaluates the quotient from their
 * values and rebuilds the text for the current output mode.
 */
package data;

import cmn.D;
import cmn.StringBufferNull;

import com.florianingerl.util.regex.Matcher;
import com.florianingerl.util.regex.Pattern;

public class ItemFrac extends ItemTex {

  /**
   * Group 1 is \frac; groups 2-4 and 5-7 are the braced numerator and denominator; 9 is an
   * optional ';' or '；' with 10 the typed value; 11 is an optional trailing "{}".
   * "\frac{a+1}{2};3{}" gives 3=a+1, 6=2, 10=3.
   */
  public static Pattern PATTERN_TEX = Pattern.compile("^(\\\\frac)(\\{)([^}]+)(\\})(\\{)([^}]+)(\\})((;|；)([^?？{]*))?(\\{\\})?");


  private String strParmPre1;
  private String strParmPost1;
  private String strParmPre2;
  private String strParmPost2;

  private String strNum;
  private String strDen;

  ItemFrac(Matcher mTex, Matcher mFrac) {
    super(mTex.start(0), mTex.end(0), mTex.group(0), null);

    D.dprint_method_start();

    try {
      D.dprint("try");
      ItemFracMain(mTex, mFrac);

      } catch (Exception e) {
      D.dprint("catch");
      StringBufferNull sbOutput = new StringBufferNull(this.strTex);
      sbOutput.append(strParmPre1);
      sbOutput.append(strNum);
      sbOutput.append(strParmPost1);
      sbOutput.append(strParmPre2);
      sbOutput.append(strDen);
      sbOutput.append(strParmPost2);
      sbOutput.append(strSeparator);
      sbOutput.append(strInputValue);
      sbOutput.append(strPost);
      this.strOutput = sbOutput.toString();

      D.dprint(this.strOutput); D.dprint(this.strError);
      D.dprint_method_end();
      return;
    }

    D.dprint_method_end();
  }

  private void ItemFracMain(Matcher mTex, Matcher mFrac) throws Exception{
    D.dprint("ItemFracMain");
    D.dprint_method_start();

    D.dprint_name("mTex", mTex.group(0));
    // analyze runs first; strTex, strSeparator, strInputValue and strPost are then overwritten
    // from the fraction match.
    analyze(mTex);

    D.dprint_name("mFrac", mFrac.group(0));
    strTex = mFrac.group(1);
    D.dprint(strTex);
    strParmPre1 = mFrac.group(2);
    strParmPost1 = mFrac.group(4);
    strNum = mFrac.group(3);
    strParmPre2 = mFrac.group(5);
    strParmPost2 = mFrac.group(7);
    strDen = mFrac.group(6);

    strSeparator = mFrac.group(9);
    strInputValue = mFrac.group(10);
    strPost = mFrac.group(11);
    D.dprint_method_end();
  }

  @Override
  public Item.TransValue translateSecond() {
    D.dprint_method_start();

    Item.TransValue tv = new TransValue();

    if (strError != null ) {
      tv.strOutput = strOutput;
      tv.strValue = strError;
      tv.strError = strError;
      D.dprint(tv);
      D.dprint_method_end();
      return tv;
    }

    String strHasu = "";
    StringBufferNull sbOutput = new StringBufferNull();

    D.dprint(strNum); D.dprint(strDen);

    AccValue avNum = Item.accumulate(strNum, strHasu);

    AccValue avDen = Item.accumulate(strDen, strHasu);

    // The quotient is evaluated from the two computed values as text: values 3 and 2 give "3/2".
    String strCalc = avNum.strValue + "/" + avDen.strValue;
    AccValue av = Item.accumulate(strCalc, strHasu);

    D.dprint(av);

    tv.strOutput = av.strOutput;

    if (mode == 0) {
      sbOutput.append(this.strTex);
      sbOutput.append(this.strParmPre1);
      sbOutput.append(avNum.strOutput);
      sbOutput.append(this.strParmPost1);
      sbOutput.append(this.strParmPre2);
      sbOutput.append(avDen.strOutput);
      sbOutput.append(this.strParmPost2);

      // Mode 0 writes the quotient only when a separator was typed, in place of the typed value;
      // mode 1 omits both the quotient and strPost.
      if (this.strSeparator != null) {
        sbOutput.append(this.strSeparator);
        sbOutput.append(av.strValue);
      }
      sbOutput.append(this.strPost);
    } else if (mode == 1) {
      sbOutput.append(this.strTex);
      sbOutput.append(this.strParmPre1);
      sbOutput.append(avNum.strOutput);
      sbOutput.append(this.strParmPost1);
      sbOutput.append(this.strParmPre2);
      sbOutput.append(avDen.strOutput);
      sbOutput.append(this.strParmPost2);
    } else {
      sbOutput.append(this.strTex);
      sbOutput.append(this.strParmPre1);
      sbOutput.append(avNum.strOutput);
      sbOutput.append(this.strParmPost1);
      sbOutput.append(this.strParmPre2);
      sbOutput.append(avDen.strOutput);
      sbOutput.append(this.strParmPost2);

      if (this.strSeparator != null) {
        sbOutput.append(";");
        sbOutput.append(av.strValue);
      }
      sbOutput.append(this.strPost);
    }

    tv.strOutput = sbOutput.toString();
    tv.strValue = av.strValue;
    // A value beginning with '!' is an error marker, so it is reported as the error as well.
    if (tv.strValue.charAt(0) == '!') {
      tv.strError = tv.strValue;
    }

    D.dprint(tv);
    D.dprint_method_end();
    return tv;

  }

}
