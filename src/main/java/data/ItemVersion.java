/*
 * Function item &version; its overridden value() returns Main.strVersion.
 */
package data;

import application.Main;

import com.florianingerl.util.regex.Matcher;

/**
 * &version：このプログラムのバージョン
 */
public class ItemVersion extends ItemError {

  public static String FUNCTION_NAME = "&version";

  ItemVersion(Matcher m) {
    super(m);
  }

  @Override
  protected String value() {
    return Main.strVersion;
  }
}
