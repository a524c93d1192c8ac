package com.melnevo.index.repository.sap.abapsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.sap.conn.jco.JCoDestinationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Tests the synchronization of the ABAP sources of an SAP system into a Git repository and the validation of the
 * connection, against an SAP system given as a folder of the JCo stand-in.
 */
public class AbapSystemSynchronizationTest {

	/** The import parameters of the export function that the SAP system declares. */
	private static final String[] IMPORT_PARAMETERS = { "I_EXPORT_CONFIG_ID", "I_INCLUDE_YZ_NAMESPACE",
			"I_CUSTOM_NAMESPACES", "I_IS_FULL_EXPORT", "I_SCI_VARIANT", "I_SCI_USER", "I_INCLUDE_BW_OBJECTS",
			"I_ADD_TEST_COVERAGE", "I_CLEAR_TEST_COVERAGE" };

	/** The source of the report in the full export. */
	private static final String REPORT_SOURCE = "REPORT zreport.\nWRITE 'Hello'.\n";

	/** The folder of the SAP systems and the working directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The folder of the export function of the SAP system "sap1". */
	private File function;

	/** The storage of the server. */
	private IStorageSystemProvider storage;

	/** The folder of the SAP connection "erp" in the working directory. */
	private File configurationFolder;

	/**
	 * Creates the SAP system "sap1" with the export function, which returns a full export with two reports, a class
	 * and a Code Inspector result, and the server's storage with the connection "erp" to the system.
	 */
	@Before
	public void setUp() throws Exception {
		File systems = folder.newFolder("systems");
		System.setProperty(JCoDestinationManager.SYSTEMS_FOLDER_PROPERTY, systems.getPath());
		function = new File(systems, "sap1/CQSE/GET_MELNEVO_EXPORT");
		for (String parameter : IMPORT_PARAMETERS) {
			FileSystemUtils.writeFileUTF8(new File(function, "import/" + parameter), "");
		}
		setExport("X", "20261201", "sources/ZROOT/PROG/ZREPORT.abap", REPORT_SOURCE,
				"sources/ZROOT/PROG/ZOLD.abap", "REPORT zold.\n", "sources/ZROOT/CLAS/ZCL_FOO.abap", "CLASS zcl_foo.",
				"ci_results.xml", "<DATA><item><OBJTYPE>PROG</OBJTYPE><OBJNAME>ZREPORT</OBJNAME><SOBJTYPE>PROG"
						+ "</SOBJTYPE><SOBJNAME>ZREPORT</SOBJNAME><TEST>CL_CI_TEST_SELECT</TEST><CODE>0001</CODE>"
						+ "<KIND>W</KIND><ERRCNT>1</ERRCNT><CONSECCNT>0</CONSECCNT><LINE>2</LINE><COL>0</COL>"
						+ "<TEXT>Nested SELECT</TEXT></item></DATA>");

		storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(null));
		ServerOptionIndex optionIndex = IndexUtils.getGlobalStorageSystemFromProvider(storage)
				.openGlobalIndex(ServerOptionIndex.class, null);
		File workingDirectory = folder.newFolder("working");
		configurationFolder = new File(workingDirectory, "sap.abap.system/erp");
		MelnevoWorkingDirectoryOption workingDirectoryOption = new MelnevoWorkingDirectoryOption();
		workingDirectoryOption.workingDirectory = workingDirectory.getPath();
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
		registry.putOption(ServerOptionRegistry.SERVER_CATEGORY, "ts.working.directory", null, workingDirectoryOption,
				optionIndex);
		registry.putOption(ServerOptionRegistry.SERVER_CATEGORY, AbapSystemDescription.OPTION_NAME, "erp",
				createDescription("sap1"), optionIndex);
	}

	/** Sets the ZIP that the export function returns: the export meta data and the given files (name, content). */
	private void setExport(String fullExport, String toDate, String... files) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zipStream = new ZipOutputStream(zip)) {
			addEntry(zipStream, "export_meta_data.xml", "<DATA><EXPORT_META_DATA><FULL_EXPORT>" + fullExport
					+ "</FULL_EXPORT><SYSID>ABC</SYSID><TZONE>3600</TZONE><TO_DATE>" + toDate
					+ "</TO_DATE><TO_TIME>120000</TO_TIME></EXPORT_META_DATA></DATA>");
			for (int i = 0; i < files.length; i += 2) {
				addEntry(zipStream, files[i], files[i + 1]);
			}
		}
		FileSystemUtils.writeFileBinary(new File(function, "export/E_ZIP_CONTENT"), zip.toByteArray());
	}

	/** Adds a file to the ZIP. */
	private static void addEntry(ZipOutputStream zipStream, String name, String content) throws Exception {
		zipStream.putNextEntry(new ZipEntry(name));
		zipStream.write(content.getBytes(StandardCharsets.UTF_8));
		zipStream.closeEntry();
	}

	/** Clears the folder setting. */
	@After
	public void tearDown() {
		System.clearProperty(JCoDestinationManager.SYSTEMS_FOLDER_PROPERTY);
	}

	/** Runs the synchronization job of the connection "erp". */
	private void synchronize(AbapSynchronizeTriggerBase trigger) throws Exception {
		trigger.init(JobDescriptor.createMaintenanceTriggerWithParameter(trigger.getClass(),
				AbapSystemDescription.OPTION_NAME + "/erp"), storage, new SimpleLogger(), null, null, null, null, null);
		trigger.execute();
	}

	/** Returns the content of the file in the Git repository of the connection. */
	private String readRepositoryFile(String path) throws Exception {
		return FileSystemUtils.readFileUTF8(new File(configurationFolder, "git/" + path));
	}

	/**
	 * A full synchronization job commits the sources of the export and their Code Inspector results to the Git
	 * repository of the connection.
	 */
	@Test
	public void testFullSynchronization() throws Exception {
		synchronize(new AbapFullSynchronizeTrigger());

		try (Git git = Git.open(new File(configurationFolder, "git"))) {
			RevCommit commit = git.log().call().iterator().next();
			assertTrue(commit.getFullMessage().contains("(import from ABC"));
		}
		assertEquals(REPORT_SOURCE, readRepositoryFile("ZROOT/PROG/ZREPORT.abap"));
		assertTrue(readRepositoryFile("ZROOT/PROG/ZREPORT.abap.sci.json").contains("Nested SELECT"));
		assertEquals(1, new File(configurationFolder, "archive").list().length);
		assertNotNull(IndexUtils.getGlobalStorageSystemFromProvider(storage)
				.openGlobalIndex(ExternalCredentialsIndex.class, null).getExternalCredentials("ABAP Repositories"));
	}

	/**
	 * An incremental synchronization after the full one commits the deletions and moves first, then the changes of
	 * each author and transport as one commit.
	 */
	@Test
	public void testIncrementalSynchronization() throws Exception {
		synchronize(new AbapFullSynchronizeTrigger());
		setExport("", "20261202", "sources/ZROOT/PROG/ZREPORT.abap", "REPORT zreport.\nWRITE 'Bye'.\n",
				"object_meta_data.xml", "<DATA><OBJECT_META_DATA><OBJ_NAME>ZREPORT</OBJ_NAME><OBJECT>PROG</OBJECT>"
						+ "<AUTHOR>DEV1</AUTHOR><CHANGED_DATE>20261202</CHANGED_DATE><CHANGED_TIME>100000"
						+ "</CHANGED_TIME><TRANSPORT_TEXT>Say bye</TRANSPORT_TEXT></OBJECT_META_DATA></DATA>",
				"deleted.xml", "<DATA><DELETED><OBJ_NAME>ZOLD</OBJ_NAME><OBJECT>PROG</OBJECT></DELETED></DATA>",
				"moved.xml", "<DATA><MOVED><OBJ_NAME>ZCL_FOO</OBJ_NAME><OBJECT>CLAS</OBJECT><SRC_PATH>ZROOT</SRC_PATH>"
						+ "<DST_PATH>ZROOT/ZSUB</DST_PATH></MOVED></DATA>",
				"changed_packages.xml", "<DATA/>");
		synchronize(new AbapIncrementalSynchronizeTrigger());

		assertEquals("REPORT zreport.\nWRITE 'Bye'.\n", readRepositoryFile("ZROOT/PROG/ZREPORT.abap"));
		assertFalse(new File(configurationFolder, "git/ZROOT/PROG/ZOLD.abap").exists());
		assertEquals("CLASS zcl_foo.", readRepositoryFile("ZROOT/ZSUB/CLAS/ZCL_FOO.abap"));
		try (Git git = Git.open(new File(configurationFolder, "git"))) {
			Iterator<RevCommit> commits = git.log().call().iterator();
			RevCommit change = commits.next();
			assertEquals("DEV1", change.getAuthorIdent().getName());
			assertTrue(change.getFullMessage().startsWith("Say bye"));
			assertTrue(commits.next().getFullMessage().startsWith("Deletions/moves"));
		}
	}

	/** A ZIP with a broken BW table leaves the repository as the ZIP before it left it. */
	@Test
	public void testFailedImportKeepsPreviousImport() throws Exception {
		CanonicalFile zip = new CanonicalFile(new File(function, "export/E_ZIP_CONTENT"));
		try (AbapGitImporter importer = new AbapGitImporter(new CanonicalFile(new File(configurationFolder, "git")),
				"nomail.com", 180, new SimpleLogger())) {
			importer.updateRepository(zip);
			setExport("X", "20261202", "sources/ZROOT/PROG/ZREPORT.abap", "REPORT zreport.\nWRITE 'Bye'.\n");
			importer.updateRepository(zip);
			setExport("X", "20261203", "bw_queries.xml", "<DATA>");
			assertThrows(GitBridgeException.class, () -> importer.updateRepository(zip));
		}
		assertEquals("REPORT zreport.\nWRITE 'Bye'.\n", readRepositoryFile("ZROOT/PROG/ZREPORT.abap"));
	}

	/**
	 * The settings with their defaults (e.g. the Code Inspector include pattern) are valid; the connection validation
	 * reaches the system and finds the export function, or says why not.
	 */
	@Test
	public void testValidateConnection() throws Exception {
		assertNull(createDescription("sap1").validate());
		GlobalSapSystemConnectionOption globalOption = new GlobalSapSystemConnectionOption();
		assertNull(createDescription("sap1").validate(globalOption));
		assertTrue(createDescription("sap2").validate(globalOption).startsWith("Unable to access SAP system"));

		FileSystemUtils.deleteRecursively(function);
		assertTrue(createDescription("sap1").validate(globalOption)
				.startsWith("RFC function /CQSE/GET_MELNEVO_EXPORT not available"));

		AbapSystemDescription sncDescription = createDescription("sap1");
		sncDescription.isSncEnabled = true;
		assertTrue(sncDescription.validate(globalOption).startsWith("If SNC is enabled"));
	}

	/** Returns the description of a direct connection to the application server. */
	private static AbapSystemDescription createDescription(String applicationServer) {
		AbapSystemDescription description = new AbapSystemDescription();
		description.jcoAshost = applicationServer;
		description.jcoUser = "developer";
		description.jcoPasswd = "secret";
		return description;
	}
}
