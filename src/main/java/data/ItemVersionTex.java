/*
 * Function item &version_tex; its overridden value() returns Main.VERSION_proTex, the TeX
 * conversion version.
 */
package data;

import application.Main;

import com.florianingerl.util.regex.Matcher;

/**
 * &version_tex：TeX文書の変換のバージョン
 */
public class ItemVersionTex extends ItemError {

  public static String FUNCTION_NAME = "&version_tex";

  ItemVersionTex(Matcher m) {
    super(m);
  }

  @Override
  protected String value() {
    return Main.VERSION_proTex;
  }
}
