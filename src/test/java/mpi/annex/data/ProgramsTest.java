/*
 * Runs two command-line programs of the data package on files in ReadersTest's data directory and
 * checks what they print or show. ShoeboxParser output is captured by swapping System.out, and the
 * FlexEncReader test finds the window that its main opens.
 */
package mpi.annex.data;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.Test;

public class ProgramsTest {
	static final File DATA = ReadersTest.DATA;

	static String runShoeboxParser(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush fills the buffer on each println, and the finally block restores System.out
		// even when main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			ShoeboxParser.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void shoeboxParserCommandLine() throws Exception {
		// No arguments prints a usage line, while a file alone or with a .typ or .mkr file prints
		// nothing.
		assertTrue(runShoeboxParser().startsWith("ShoeboxParser sbxfile\n"));
		assertEquals("", runShoeboxParser(new File(DATA, "sample.sbx").getPath()));
		assertEquals("", runShoeboxParser(new File(DATA, "sample.sbx").getPath(), new File(DATA, "sample.typ").getPath()));
		assertEquals("", runShoeboxParser(new File(DATA, "sample.sbx").getPath(), new File(DATA, "sample.mkr").getPath()));

		File dir = Files.createTempDirectory("sbx").toFile();
		Files.copy(new File(DATA, "sample.sbx").toPath(), new File(dir, "a.sbx").toPath());
		Files.copy(new File(DATA, "plain.txt").toPath(), new File(dir, "b.txt").toPath());
		String out = runShoeboxParser("-d", dir.getPath());
		assertTrue(out, out.contains("Parsing " + new File(dir, "b.txt").getPath()));
		// With -d, every file in the directory is parsed, the text file included, and the summary
		// counts both with an empty exception list.
		assertTrue(out, out.endsWith("Parsed 2 files.\nExceptions in: []\n"));
	}

	@Test
	public void flexEncReaderWindowShowsDecodedLines() throws Exception {
		FlexEncReader.main(new String[] {new File(DATA, "flex.txt").getPath()});
		JTextArea area = null;
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JFrame && frame.isVisible()) {
				JScrollPane pane = (JScrollPane) ((JFrame) frame).getContentPane().getComponent(0);
				area = (JTextArea) pane.getViewport().getView();
				// Disposing the frame leaves no window behind; if no frame is visible, area stays
				// null and the test fails.
				frame.dispose();
			}
		}
		assertEquals("\\uni ma\u00f1ana\n\\iso gar\u00e7on\n", area.getText());
	}
}
