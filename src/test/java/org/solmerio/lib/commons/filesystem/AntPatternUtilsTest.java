package org.solmerio.lib.commons.filesystem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

/** Tests the conversion of ANT patterns that path includes and excludes rest on. */
public class AntPatternUtilsTest {

	/** "**" spans directories, "*" and "?" stay within one. */
	@Test
	public void testWildcards() {
		Pattern pattern = AntPatternUtils.convertPattern("src/**/*.java", true);
		assertTrue(pattern.matcher("src/A.java").matches());
		assertTrue(pattern.matcher("src/a/b/A.java").matches());
		assertFalse(pattern.matcher("test/A.java").matches());
		assertFalse(pattern.matcher("src/A.java.bak").matches());

		Pattern single = AntPatternUtils.convertPattern("*/?.c", true);
		assertTrue(single.matcher("dir/x.c").matches());
		assertFalse(single.matcher("a/b/x.c").matches());
		assertFalse(single.matcher("dir/xy.c").matches());
	}

	/** A trailing slash matches everything below; backslashes and case are handled as asked. */
	@Test
	public void testDirectoryPatternAndCase() {
		Pattern directory = AntPatternUtils.convertPattern("lib\\", true);
		assertTrue(directory.matcher("lib/x/y.txt").matches());
		assertFalse(directory.matcher("library/y.txt").matches());

		assertTrue(AntPatternUtils.convertPattern("**/*.JAVA", false).matcher("a/B.java").matches());
		assertFalse(AntPatternUtils.convertPattern("**/*.JAVA", true).matcher("a/B.java").matches());
		assertTrue(AntPatternUtils.convertPattern("a+b/(c).txt", true).matcher("a+b/(c).txt").matches());
	}
}
