/*
 * Runs the command-line entry point on a temporary file. It checks that the file is rewritten in
 * place and that three companions are left beside it under the whole name: a .bak copy of the
 * input, a .diff with line numbers showing each change as ＜→…＞, and a .err list of the lines that
 * hold errors.
 */
package application;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class MainTest {

	@Test
	public void rewritesTheFileAndLeavesBackupDiffAndErrors() throws Exception {
		Path dir = Files.createTempDirectory("main");
		Path file = dir.resolve("見積"); // a name without a dot
		Files.writeString(file, "[1+2=]\n'x'\n");

		Main.main(new String[] { file.toString() });

		assertEquals("[1+2=3]\n'x!変数が見つからない!'\n", Files.readString(file));
		assertEquals("[1+2=]\n'x'\n", Files.readString(dir.resolve("見積.bak")));
		assertEquals("1:[1+2=＜→3＞]\n2:'x＜→!変数が見つからない!＞'", Files.readString(dir.resolve("見積.diff")));
		assertEquals("2行目: 'x!変数が見つからない!'", Files.readString(dir.resolve("見積.err")));
	}
}
