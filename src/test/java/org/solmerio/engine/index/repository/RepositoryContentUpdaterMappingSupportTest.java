package org.solmerio.engine.index.repository;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.Test;

/** Tests the languages that {@link RepositoryContentUpdaterMappingSupport} gives to paths. */
public class RepositoryContentUpdaterMappingSupportTest {

	/** A known text file name is a line file in any directory. */
	@Test
	public void testKnownTextFileNameInDirectory() {
		RepositoryContentUpdaterMappingSupport mapping = new RepositoryContentUpdaterMappingSupport();
		assertEquals(ELanguage.LINE, mapping.determineLanguage("module.def"));
		assertEquals(ELanguage.LINE, mapping.determineLanguage("src/Module.def"));
	}
}
