package com.melnevo.index.gitbridge.abap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Tests the listing of ABAP export archives by {@link AbapGitImporterUtils}. */
public class AbapGitImporterUtilsTest {

	/** Holds the export directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Exports are listed oldest first, one with an upper-case extension among them. */
	@Test
	public void testSortedExportZips() throws Exception {
		File directory = folder.newFolder("exports");
		new File(directory, "export_20240102-120000000_full.zip").createNewFile();
		new File(directory, "export_20240101-120000000_full.ZIP").createNewFile();

		List<String> names = CollectionUtils.map(AbapGitImporterUtils.getSortedExportZips(directory), File::getName);

		assertEquals(List.of("export_20240101-120000000_full.ZIP", "export_20240102-120000000_full.zip"), names);
	}
}
