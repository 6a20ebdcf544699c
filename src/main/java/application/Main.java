/*
 * Converts the UTF-8 text file named by the first command-line argument in place. It reads the
 * file, saves a .bak copy beside it, translates the text with TransString, and overwrites the
 * original with the result. It then writes a per-line character diff to .diff and, when the error
 * count is nonzero, the error list to .err. The steps share static fields, so they must run in the
 * order main calls them: openAction sets strSrc and strSrcFileName, main sets strFileTrunc, and
 * replaceAction sets strDst, cntError and strError. Each action prints its own message and returns
 * false on failure, and main then stops.
 */
package application;

import cmn.D;

import data.TransString;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.incava.diff.Diff;
import org.incava.diff.Difference;

public class Main {
	public static final String VERSION_proTex = "0.04";

	public static String strSrcFileName = null;    // 変換対象文章を読み込むファイル名
	public static String strDstFileName = null;    // 変換された文章を書き込むファイル名
	public static String strSrcDir = null;         // strSrcFileNameがあるフォルダ名

	public static String strSrc;
	public static String strDst;
	/**
	 * Canonical path of the input without its extension; it is the base for the .bak, .diff and
	 * .err file names.
	 */
	public static String strFileTrunc;
	public static int cntError;
	public static String strError; // エラーコメント

	public static final String strVersion = "0.04";

	/**
	 * Main
	 */
	public static void main(String[] args) {
		// 引数チェック
		try {
			String str = args[0]; // 引数がない時は例外が発生する
		} catch (Exception e) {
			// 引数を忘れた時用
			printMsg("引数に、ファイル名を指定してください");
			System.exit(-1); // 終了コード「-1」で終了
		}

		// コマンドライン引数のファイルをStringに読み込み変換。TeX文書の不整合記述を報告
		String strFileName = args[0];
		boolean rv = openAction(strFileName); // 変換対象文書を読み込む
		if (rv == false) return;

		// バックアップファイルを作る
		File file = new File(strFileName);
		try {
			// Cuts at the last dot of the file name, e.g. /a/doc.tex becomes /a/doc; a name with
			// no dot is kept whole.
			String strPath = file.getCanonicalPath();
			int indexDot = strPath.lastIndexOf(".");
			// This also covers a dot that belongs to a directory, so /a.b/doc stays /a.b/doc, and
			// no dot at all, where -1 <= -1.
			if (indexDot <= strPath.lastIndexOf(File.separator)) indexDot = strPath.length();
			strFileTrunc = strPath.substring(0, indexDot); // 拡張子を除いたパス
		} catch (IOException e) {
			printMsg("システムエラー発生　" + strFileName);
			return;
		}
		D.dprint(strFileTrunc);

		Path pathSrc = Paths.get(strFileName); // 処理対象ファイル
		String strBack = strFileTrunc + ".bak";
		Path pathDst = Paths.get(strBack); // バックアップファイル名

		// バックアップファイルの存在確認
		try {
			// Files.copy without a replace option fails when the target exists, so any old backup
			// is removed first.
			Files.deleteIfExists(pathDst); // 存在する場合消す
		} catch (IOException e) {
			String str = "既存のバックアップファイル" + strBack + "が削除できませんでした";
			printMsg(str);
			return;
		}
		// バックアップファイルを作成
		try {
			Files.copy(pathSrc, pathDst);
		} catch (IOException e) {
			String str = "バックアップファイル" + strBack + "が作成できませんでした";
			printMsg(str);
			return;
		}

		rv = replaceAction(); // 変換実行
		// replaceAction 読み込み済みstrSrcをstrDstに変換します
		if (rv == false) return;

		// The original is overwritten only after the backup copy has succeeded.
		rv = saveAction(strFileName); // 結果を上書き保存
		if (rv == false) return;

		// The diff is written after saving, so a failed diff write still leaves the converted file
		// in place.
		rv = diffAction(strSrc, strDst); // 差分報告
		if (rv == false) return;

		System.out.println("変換エラー　" + String.valueOf(cntError));
		if (cntError != 0) {
			System.out.println(strError);
			String strFileError = strFileTrunc + ".err";
			File fileError = new File(strFileError);
			try {
				FileWriter fileWriter = new FileWriter(fileError, StandardCharsets.UTF_8);
				fileWriter.write(strError);
				fileWriter.close();
			} catch (IOException e) {
				String str = "エラーファイル" + strFileError + "の書込ができませんでした";
				printMsg(str);
				D.dprint_method_end();
				return;
			}

		}
	}

	/**
	 * 変換を実行
	 * strSrcを変換してstrDst、cntError、strErrorに格納します。
	 */
	static boolean replaceAction() {
		TransString transString = new TransString(strSrc, 0);
		transString.translate();

		strDst = transString.getStrOutput(); // 変換後文章
		String strCntError = transString.getCountError(); // エラーカウント取得
		// The count arrives as a string and is parsed into an int here.
		cntError = Integer.parseInt(strCntError);

		ArrayList<String> listError = transString.getListError();
		// An empty error list joins to an empty string.
		strError = String.join("\n", listError);
		printMsg("変換しました");
		return true;
	}

	/**
	 * [処理概要] 変換前後の文字列の差分を行ごとに求め、差分ファイルに書き込みます。
	 * @param strSrc 変換前の文字列
	 * @param strDst 変換後の文字列
	 */
	private static boolean diffAction(String strSrc, String strDst) {
		D.dprint_method_start();
		// Lines are paired by index with the converted text, so each source line is compared with
		// the line at the same position.
		String[] aSrc = strSrc.split("\n"); // 各行
		String[] aDst = strDst.split("\n");

		ArrayList<String> lstrDiff = new ArrayList<String>(); // 差分行のリスト
		for (int i = 0; i < aSrc.length; i++) {
			// 各行操作
			String[] src = aSrc[i].split(""); // 1文字ずつに分割
			String[] dst = aDst[i].split("");
			Diff<String> diff = new Diff<String>(src, dst); // 文字単位の差分を取る
			List<Difference> lDiff = diff.execute();
			if (lDiff.size() != 0) {
				// Line numbers in the report are 1-based.
				StringBuffer sb = new StringBuffer(String.format("%d:", i + 1)); // 差分行の行番号
				int index = 0;
				Iterator<Difference> iter = lDiff.iterator();
				while (iter.hasNext()) {
					Difference o = iter.next();
					// index marks how far the source line has been copied so far; any unchanged
					// text before this difference is copied first.
					if (index < o.getDeletedStart()) sb.append(aSrc[i].substring(index, o.getDeletedStart())); // 変更のない部分
					// A deleted end of -1 marks a pure insertion, and the cursor stays at the
					// insertion point. For example, "ac" to "abc" gives "1:a＜→b＞c".
					if (o.getDeletedEnd() == -1) {
						sb.append(String.format("＜→%s＞", aDst[i].substring(o.getAddedStart(), o.getAddedEnd() + 1))); // 追加
						index = o.getDeletedStart();
					} else if (o.getAddedEnd() == -1) {
						sb.append(String.format("＜%s→＞", aSrc[i].substring(o.getDeletedStart(), o.getDeletedEnd() + 1))); // 削除
						index = o.getDeletedEnd() + 1;
					} else {
						// Otherwise it is a replacement. For example, "abc" to "axc" gives
						// "1:a＜b→x＞c".
						sb.append(String.format("＜%s→%s＞", aSrc[i].substring(o.getDeletedStart(), o.getDeletedEnd() + 1), //
								aDst[i].substring(o.getAddedStart(), o.getAddedEnd() + 1))); // 変更
						index = o.getDeletedEnd() + 1;
					}
				} // iter.hasNext()
				// Copies the unchanged tail after the last difference.
				if (index < aSrc[i].length()) sb.append(aSrc[i].substring(index));
				lstrDiff.add(sb.toString());
			} // lDiff.size() != 0
		} // i --- for aSrc[i]
		String strDiff = String.join("\n", lstrDiff);

		// 差分ファイルへの書込
		String strFileDiff = strFileTrunc + ".diff";
		File file = new File(strFileDiff);
		try {
			PrintWriter fileWriter = new PrintWriter( //
					new BufferedWriter( //
							new OutputStreamWriter( //
									new FileOutputStream(file), "UTF-8")));
			fileWriter.write(strDiff);
			fileWriter.close();
			if (fileWriter.checkError()) throw new IOException(); // PrintWriterは書込エラーを例外にしない
		} catch (IOException e) {
			String str = "ファイル" + strFileDiff + "の書込ができませんでした";
			printMsg(str);
			D.dprint_method_end();
			return false;
		}

		D.dprint_method_end();
		return true;
	}

	/**
	 * [処理概要] ファイルを開いてStringに読み込みます。
	 * @param strFileName 変換前文章ファイル名
	 */
	static boolean openAction(String strFileName) {
		D.dprint_method_start();
		D.dprint(strFileName);

		File file = new File(strFileName);
		// The byte length also sets the buffer size below; an unreadable or missing path reports 0
		// here, and the open below then fails.
		int length = (int) file.length();

		InputStreamReader fr = null;
		try {
			fr = new InputStreamReader(new FileInputStream(file), "UTF-8");
		} catch (Exception e) {
			String str = "ファイル" + strFileName + "のオープンができませんでした";
			printMsg(str);
			D.dprint_method_end();
			return false;
		}

		// The buffer is sized from the byte length, which is never smaller than the UTF-8
		// character count, so one read can hold the whole file; only the characters read are kept.
		char[] aCh = new char[length + 2]; // ファイルのバイト長＋2の読込バッファ
		int cntRead; // 読み込んだ文字数
		try {
			// read returns -1 on an empty file; clamping it to 0 makes strSrc an empty string.
			cntRead = Math.max(fr.read(aCh), 0);
		} catch (IOException e) {
			String str = "ファイル" + strFileName + "の読込ができませんでした";
			printMsg(str);
			D.dprint_method_end();
			return false;
		}
		try {
			fr.close();
		} catch (IOException e) {
			String str = "ファイル" + strFileName + "のクローズができませんでした";
			printMsg(str);
			D.dprint_method_end();
			return false;
		}
		strSrc = String.valueOf(aCh, 0, cntRead); // 読み込みデータをStringに蓄える
		// saveAction writes back to this remembered name, not to its own argument.
		strSrcFileName = file.toString(); // 読み込みファイル名記憶
		strSrcDir = (new File(strSrcFileName)).getParent(); // 読み込みファイルの親ディレクトリ
		D.dprint(strSrcFileName);

		printMsg("ファイルを読込みました");
		D.dprint(strSrc);

		D.dprint_method_end();
		return true;
	}

	/**
	 * [処理概要] 変換後文書を読み込んだファイルに上書きします。
	 * @param strFileName 保存ファイル名（メッセージ表示用）
	 */
	static boolean saveAction(String strFileName) {
		D.dprint_method_start();
		D.dprint("+" + strSrcFileName + "+");
		D.dprint(strDst + "+++++++++");

		// The argument is used only in the error message; the target is the file that openAction
		// read.
		File file = new File(strSrcFileName);
		try {
			PrintWriter fileWriter = new PrintWriter( //
					new BufferedWriter( //
							new OutputStreamWriter( //
									new FileOutputStream(file), "UTF-8")));
			fileWriter.write(strDst);
			fileWriter.close();
			if (fileWriter.checkError()) throw new IOException(); // PrintWriterは書込エラーを例外にしない
		} catch (IOException e) {
			String str = "ファイル" + strFileName + "の書込ができませんでした";
			printMsg(str);
			D.dprint_method_end();
			return false;
		}

		printMsg("元テキストを上書保存しました");
		D.dprint_method_end();
		return true;
	}

	/**
	 * ターミナルにメッセージを表示します。
	 */
	static void printMsg(String strMsg) {
		System.out.println(strMsg);
	}

}
