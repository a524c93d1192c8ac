package com.melnevo.index.external.tools;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.AOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base of the command line programs that copy a backup ZIP and replace one store of an external upload in each project
 * by a smaller one: the subclass copies the commits it keeps from the store of the backup into the new store.
 */
public abstract class ExternalUploadMinimizerBase extends SolmeRioRunnableBase {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ExternalUploadMinimizerBase.class);

	/** Exit code for invalid options. */
	private static final int EXIT_CODE_INVALID_OPTION = 1;

	/** The last commit timestamp to include. */
	protected long endTimestamp = Long.MAX_VALUE;

	/** The backup ZIP to read. */
	private String inputFile;

	/** The backup ZIP to write. */
	private String outputFile;

	/** Sets {@link #inputFile}. */
	@AOption(shortName = 'b', longName = "backup", description = "The backup ZIP file to read.")
	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	/** Sets {@link #outputFile}. */
	@AOption(shortName = 'o', longName = "output", description = "The backup ZIP file to write.")
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	/** Sets the end time stamp (inclusive). */
	@AOption(shortName = 'e', longName = "end", description = "The last timestamp to include.")
	public void setEndTimestamp(long timestamp) {
		exitIfFalse(endTimestamp == Long.MAX_VALUE, "May only set end timestamp once!");
		endTimestamp = timestamp;
	}

	/** Prints the message and ends the program if the condition does not hold. */
	protected static void exitIfFalse(boolean condition, String message) {
		if (!condition) {
			System.err.println(message);
			System.exit(EXIT_CODE_INVALID_OPTION);
		}
	}

	/** Returns the name of the store that is minimized. */
	protected abstract String getChangedStoreName();

	/**
	 * Copies the commits to keep from the input store to the output store (both raw branched stores).
	 * 
	 * @param commitsByBranch
	 *            the commits of the input store for each branch, in the order of their timestamps.
	 */
	protected abstract void minimizeStore(CompressingStore inputStore, CompressingStore outputStore,
			Map<String, List<ParentedCommitDescriptor>> commitsByBranch) throws StorageException;

	/** {@inheritDoc} */
	@Override
	protected void doRun() {
		exitIfFalse(inputFile != null && outputFile != null, "Input (-b) and output (-o) backup files are required.");
		try (ZipInputStream input = new ZipInputStream(new FileInputStream(inputFile));
				ZipOutputStream output = new ZipOutputStream(new FileOutputStream(outputFile))) {
			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null) {
				output.putNextEntry(new ZipEntry(entry.getName()));
				if (getChangedStoreName().equals(StringUtils.getLastPart(entry.getName(), "/"))) {
					System.out.println("Minimizing " + entry.getName());
					minimizeEntry(input, output);
				} else {
					FileSystemUtils.copy(input, output);
				}
				output.closeEntry();
			}
		} catch (IOException | StorageException e) {
			LOGGER.error("Could not minimize backup " + inputFile, e);
			System.exit(EXIT_CODE_INVALID_OPTION);
		}
	}

	/** Reads the store of the current ZIP entry and writes its minimized form to the output. */
	private void minimizeEntry(ZipInputStream input, ZipOutputStream output) throws IOException, StorageException {
		InMemoryStore inputStore = new InMemoryStore();
		StorageUtils.importStore(inputStore, new DataInputStream(input));
		CompressingStore compressingInputStore = new CompressingStore(inputStore);

		Map<String, List<ParentedCommitDescriptor>> commitsByBranch = new LinkedHashMap<>();
		for (ParentedCommitDescriptor commit : HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(compressingInputStore)) {
			commitsByBranch.computeIfAbsent(commit.getBranchName(), branch -> new ArrayList<>()).add(commit);
		}

		InMemoryStore outputStore = new InMemoryStore();
		minimizeStore(compressingInputStore, new CompressingStore(outputStore), commitsByBranch);
		// the output stream stays open for the following entries
		StorageUtils.exportStore(outputStore, new DataOutputStream(output));
	}
}
