/*
 * Debug tracing to standard error; each public method ends in dprint, which does nothing while
 * bDebug is false and otherwise prefixes the text with the calling class and method.
 */
package cmn;

import java.util.Arrays;

/**
 * デバッグ出力。bDebug が false の間は何も出力しません。
 */
public class D {
	/** true にすると、標準エラーにメソッドの出入りと値を出力します。 */
	private static final boolean bDebug = false;

	/**
	 * 値を出力します。配列は要素を並べて出力します。
	 */
	public static void dprint(Object obj) {
		if (!bDebug) return;
		String str = (obj instanceof Object[]) ? Arrays.deepToString((Object[]) obj) : String.valueOf(obj);
		System.err.println(caller() + " " + str);
	}

	/**
	 * 名前を付けて値を出力します。
	 */
	public static void dprint_name(String strName, Object obj) {
		dprint(strName + "=" + obj);
	}

	/**
	 * メソッドの開始を出力します。
	 */
	public static void dprint_method_start() {
		dprint("start");
	}

	/**
	 * メソッドの終了を出力します。
	 */
	public static void dprint_method_end() {
		dprint("end");
	}

	// D の外で最初に現れる呼び出し元
	private static String caller() {
		// Skips every frame of D itself, including the dprint wrappers, so the first other frame
		// names the real caller; empty if there is none.
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (!e.getClassName().equals(D.class.getName())) return e.getClassName() + "." + e.getMethodName();
		}
		return "";
	}
}
