/*
 * Checks makeFileList, which collects the files of a base directory whose names match
 * semicolon-separated include regexes and none of the exclude regexes, then hands them out through
 * getFirstFile and getNextFile. The tests cover skipped invalid patterns, A-Z and Z-A ordering,
 * recursion, the fileList_ file kept in the working directory until close, error codes for bad
 * arguments, and FileOutputString's one-byte-per-char output.
 */
package com.alsadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class makeFileListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String dir(String... files) throws Exception{
		for(String f : files){
			File fl = new File(tmp.getRoot(), f);
			fl.getParentFile().mkdirs();
			fl.createNewFile();
		}
		// Ends with a separator because listed entries are expected to be this string followed
		// directly by the relative name.
		return tmp.getRoot().getPath() + File.separator;
	}

	private List<String> read(makeFileList fl){
		List<String> l = new ArrayList<String>();
		for(String s = fl.getFirstFile(); s != null; s = fl.getNextFile()){
			// Strips the root path and one separator, leaving names such as sub/a4.pdf.
			l.add(s.substring(tmp.getRoot().getPath().length() + 1));
		}
		return l;
	}

	private File[] listFiles(){
		return new File(".").listFiles((d, n) -> n.startsWith("fileList_"));
	}

	@Test
	public void listsMatchingFilesInOrder() throws Exception{
		String d = dir("a1.pdf", "a2.txt", "b.pdf", "c.pdf", "a.pdf/x.pdf", "sub/a4.pdf", ".hid/a3.pdf");
		// The invalid patterns [ and ( are skipped; a2.txt is excluded, and neither the directory
		// a.pdf nor any file below sub or .hid is listed.
		makeFileList fl = new makeFileList(d, "a.*;[;b\\.pdf", ".*\\.txt;(", makeFileList.MFL_OPTION_ORDER_AZ);
		assertEquals("[a1.pdf, b.pdf]", read(fl).toString());
		assertEquals("[a1.pdf, b.pdf]", read(fl).toString());
		fl.close();
		fl = new makeFileList(d, "a.*;b.*", null, makeFileList.MFL_OPTION_ORDER_ZA | makeFileList.MFL_OPTION_RECURSE_SUBDIR);
		assertEquals(4, fl.getNbFiles());
		// Z-A sorts by the whole relative path, so sub/a4.pdf comes before b.pdf; a3.pdf under
		// .hid is still not listed.
		assertEquals("[sub/a4.pdf, b.pdf, a2.txt, a1.pdf]", read(fl).toString().replace(File.separatorChar, '/'));
		int n = listFiles().length;
		fl.close();
		// close is expected to delete exactly one fileList_ file from the working directory.
		assertEquals(n - 1, listFiles().length);
		assertNull(fl.getFirstFile());
	}

	@Test
	public void accentedNameIsReadBackWhole() throws Exception{
		String d = dir("\u00e9t\u00e9.pdf", "b.pdf", "\u0142.pdf");
		makeFileList fl = new makeFileList(d, ".*", null, makeFileList.MFL_OPTION_ORDER_ZA);
		// Z-A goes by character code: ł (U+0142) above é (U+00E9) above b.
		assertEquals("[\u0142.pdf, \u00e9t\u00e9.pdf, b.pdf]", read(fl).toString());
		fl.close();
		fl = new makeFileList(d, "\u00e9.*", null, 0);
		assertEquals(d + "\u00e9t\u00e9.pdf", fl.getFirstFile());
		fl.close();
	}

	@Test
	public void badBaseOrMasksSetTheirErrors() throws Exception{
		String d = dir("a.pdf");
		String[] reps = {d + "none", d + "a.pdf", d, d};
		String[] masks = {".*", ".*", null, "[;("};
		int[] errors = {makeFileList.MFL_ERROR_BASE_REP_DOESNT_EXIST, makeFileList.MFL_ERROR_BASE_REP_IS_NOT_DIR,
				makeFileList.MFL_ERROR_NO_MASK, makeFileList.MFL_ERROR_NO_VALID_MASK};
		for(int i = 0; i < reps.length; i++){
			makeFileList fl = new makeFileList(reps[i], masks[i], null, 0);
			assertFalse(fl.getStatus());
			assertEquals(errors[i], fl.getLastError());
			assertNull(fl.getFirstFile());
		}
	}

	@Test
	public void fileOutputStringWritesLowByteOfEachChar() throws Exception{
		File f = tmp.newFile();
		FileOutputString out = new FileOutputString(f);
		assertEquals(3, out.write("A\u00e9\u0142"));
		assertEquals(0, out.write((String) null));
		out.close();
		// The low byte of U+0142 is 0x42, so ł is written as B; a null string writes nothing and
		// returns 0.
		assertArrayEquals(new byte[]{0x41, (byte) 0xe9, 0x42}, Files.readAllBytes(f.toPath()));
	}
}
