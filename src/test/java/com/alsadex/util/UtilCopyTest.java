/*
 * Exercises UtilCopy's three copy operations inside a fresh temporary folder: binCopy for one
 * file, treeCopy for a directory skeleton and xCopy for whole trees, each called with the
 * destination first and the source second. Helpers write and read contents as ISO-8859-1 so they
 * compare as plain strings. fails runs a call that must throw and returns its message, after which
 * each test reads the matching last-error getter, so both message and code are checked.
 */
package com.alsadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilCopyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new test instance for each test method, so overwrite and make-dir modes set
	 * in one test never carry into another.
	 */
	private UtilCopy uc = new UtilCopy();

	private String path(String p){
		return new File(tmp.getRoot(), p).getPath();
	}

	private void write(String p, String text) throws Exception{
		File f = new File(path(p));
		// Creates the parent directories so nested names such as src/sub/deep/c.log can be written
		// in one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
	}

	private String read(String p) throws Exception{
		return new String(Files.readAllBytes(new File(path(p)).toPath()), "ISO-8859-1");
	}

	private interface Call {
		void run() throws Exception;
	}

	private String fails(Call call){
		try{
			call.run();
		}catch(Exception e){
			return e.getMessage();
		}
		// fail always throws, so the return below only satisfies the compiler.
		fail("no exception");
		return null;
	}

	@Test
	public void binCopyKeepsExistingFilesWithOverwriteOff() throws Exception{
		write("src/a.txt", "new");
		write("out/a.txt", "old");
		uc.unsetOverwriteMode();
		// The destination out is a directory, so the copy targets out/a.txt, which exists; with
		// overwrite off this must fail and leave the old content in place.
		assertTrue(fails(() -> uc.binCopy(path("out"), path("src/a.txt"))).startsWith("destination file still exists"));
		assertEquals(UtilCopy.BC_ERROR_OVERWRITE, uc.getLastBCError());
		assertTrue(fails(() -> uc.binCopy(path("out/a.txt"), path("src/a.txt"))).startsWith("destination file still exists"));
		assertEquals("old", read("out/a.txt"));
		uc.setOverwriteMode();
		assertEquals(UtilCopy.BC_ERROR_NO_ERROR, uc.binCopy(path("out"), path("src/a.txt")));
		assertEquals("new", read("out/a.txt"));
		// Copying src/a.txt into its own directory names the same file, which is refused even with
		// overwrite on.
		assertTrue(fails(() -> uc.binCopy(path("src"), path("src/a.txt"))).startsWith("source and destination are the same file"));
		assertEquals(UtilCopy.BC_ERROR_OUTPUT, uc.getLastBCError());
		assertEquals("new", read("src/a.txt"));
		uc.setMakeDirMode();
		// With make-dir mode the missing deep/er directories are created; success is checked only
		// through the copied content.
		uc.binCopy(path("deep/er/b.txt"), path("src/a.txt"));
		assertEquals("new", read("deep/er/b.txt"));
	}

	@Test
	public void treeCopyRefusesOnlyACopyIntoItself() throws Exception{
		write("src/sub/deep/c.log", "c");
		// srcbak begins with the same characters as src but is not inside it, so this copy must
		// succeed; only the directories arrive, not c.log.
		assertEquals(UtilCopy.TC_ERROR_NO_ERROR, uc.treeCopy(path("srcbak"), path("src")));
		assertTrue(new File(path("srcbak/sub/deep")).isDirectory());
		assertFalse(new File(path("srcbak/sub/deep/c.log")).exists());
		Call[] calls = {() -> uc.treeCopy(path("src/sub/x"), path("src")), () -> uc.treeCopy(path("src"), path("src")),
				() -> uc.treeCopy(path("dst"), path("none")), () -> uc.treeCopy(path("dst"), path("src/a.txt"))};
		int[] errors = {UtilCopy.TC_ERROR_ENDLESS_COPY, UtilCopy.TC_ERROR_ENDLESS_COPY,
				UtilCopy.TC_ERROR_FROM_NOT_FOUND, UtilCopy.TC_ERROR_FROM_IS_NOT_A_DIR};
		write("src/a.txt", "a");
		for(int i = 0; i < calls.length; i++){
			fails(calls[i]);
			assertEquals("call " + i, errors[i], uc.getLastTCError());
		}
		assertFalse(new File(path("src/sub/x")).exists());
	}

	@Test
	public void xCopyCompletesAPartialDestination() throws Exception{
		write("src/a.txt", "a");
		write("src/sub/deep/c.log", "c");
		new File(path("dst/sub")).mkdirs();
		assertEquals(UtilCopy.XC_ERROR_NO_ERROR, uc.xCopy(path("dst"), path("src")));
		assertEquals("a", read("dst/a.txt"));
		assertEquals("c", read("dst/sub/deep/c.log"));
	}

	@Test
	public void xCopyWithMaskCopiesTheListedFiles() throws Exception{
		write("src/a.txt", "a");
		write("src/b.log", "b");
		write("src/x.log/c.log", "c");
		// Without the recurse option only top-level files matching the mask are copied: b.log, but
		// neither a.txt nor the directory x.log.
		assertEquals(0, uc.xCopy(path("dst"), path("src"), ".*\\.log", 0));
		assertEquals("b", read("dst/b.log"));
		assertFalse(new File(path("dst/a.txt")).exists());
		assertFalse(new File(path("dst/x.log")).exists());
		assertEquals(0, uc.xCopy(path("dst2"), path("src"), ".*\\.log", UtilCopy.XC_OPTION_RECURSE));
		assertEquals("c", read("dst2/x.log/c.log"));
		// Unlike treeCopy, a missing source reports XC_ERROR_FROM_IS_NOT_A_DIR rather than a
		// not-found code.
		Call[] calls = {() -> uc.xCopy(path("dst"), path("src"), null, 0), () -> uc.xCopy(path("dst"), path("src"), "[", 0),
				() -> uc.xCopy(path("dst"), path("none"), ".*", 0), () -> uc.xCopy(path("src/a.txt"), path("src"), ".*", 0)};
		int[] errors = {UtilCopy.XC_ERROR_CANT_BUILD_FILE_LIST, UtilCopy.XC_ERROR_REGEX_SYNTAX_ERROR,
				UtilCopy.XC_ERROR_FROM_IS_NOT_A_DIR, UtilCopy.XC_ERROR_TO_IS_NOT_A_DIR};
		for(int i = 0; i < calls.length; i++){
			fails(calls[i]);
			assertEquals("call " + i, errors[i], uc.getLastXCError());
		}
	}
}
