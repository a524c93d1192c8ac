/*
 * Rewrites the external-upload stores in a project backup zip so that the commits of each branch
 * form one parent chain. main copies the zip entry by entry, and for the two store entries
 * performFix loads the store into memory, runs getRepairedStore and writes the rebuilt store into
 * the output entry. getRepairedStore groups commit descriptors by branch and folds the default
 * branch's commits into "##ext-main-branch##". It then replays each branch's commits in sorted
 * order, inserting each one with the commit written just before it as its parent. A pluggable
 * replicator decides what data is copied per commit, while startTime and adjustmentInfos hold
 * progress timing and parent-change notes for one run.
 */
package com.melnevo.index.backup;

import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.solmerio.engine.index.run.RecordingStore;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.util.HistoryUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResults;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Repairs the external upload stores (external analysis results and finding
 * blacklist staging) of a project backup by rewriting the commits of each
 * branch so that every commit follows the previous one on the same branch.
 */
public class InconsistentExternalUploadStoreRepairer {

	private final IStore brokenStore;
	/**
	 * Uncompressed backing of fixedStore; getRepairedStore returns this one, mirroring how
	 * performFix imports a raw store and only reads it through a CompressingStore.
	 */
	private final IStore rawFixedStore = new InMemoryStore();
	private final IStore fixedStore = new CompressingStore(rawFixedStore);
	private final String defaultBranchName;
	/**
	 * Set at the start of getRepairedStore and used by printProgress to estimate the remaining
	 * time.
	 */
	private long startTime = 0;
	private final IExternalUploadDataReplicator transferer;
	/**
	 * Notes for commits whose parent is replaced, printed after all branches are done.
	 */
	private final List<String> adjustmentInfos = new ArrayList<>();

	private InconsistentExternalUploadStoreRepairer(IStore brokenStore, String defaultBranchName,
			IExternalUploadDataReplicator transferer) {
		this.brokenStore = brokenStore;
		this.defaultBranchName = defaultBranchName;
		this.transferer = transferer;
	}

	/**
	 * Builds the repaired store in fixedStore and returns its raw backing store; the main branch
	 * is written before all other branches.
	 */
	private IStore getRepairedStore() throws StorageException {
		startTime = System.currentTimeMillis();
		List<ParentedCommitDescriptor> descriptors = HistoryUtils
				.extractCommitDescriptorsFromRawBranchedStore(brokenStore);
		ListMap<String, ParentedCommitDescriptor> commitsByBranch = new ListMap<>();
		descriptors.forEach(parentedCommitDescriptor -> commitsByBranch.add(parentedCommitDescriptor.getBranchName(),
				parentedCommitDescriptor));

		// Commits of the default branch are merged into the external main branch
		List<ParentedCommitDescriptor> extMainBranchCommits = new ArrayList<>();
		// Both lists are merged without ordering, because writeDataConsistentlyToBranch sorts
		// them, so commits of both branches interleave into one chain.
		extMainBranchCommits.addAll(commitsByBranch.getCollectionOrEmpty("##ext-main-branch##"));
		extMainBranchCommits.addAll(commitsByBranch.getCollectionOrEmpty(defaultBranchName));
		writeDataConsistentlyToBranch(extMainBranchCommits, "##ext-main-branch##");

		// The two branches already written into "##ext-main-branch##" are skipped so their commits
		// are not written a second time.
		for (String branch : commitsByBranch.getKeys()) {
			if (branch.equals(defaultBranchName) || branch.equals("##ext-main-branch##")) {
				continue;
			}
			List<ParentedCommitDescriptor> commitsOnBranch = commitsByBranch.getCollection(branch);
			writeDataConsistentlyToBranch(commitsOnBranch, branch);
		}
		// Ends the progress line, which printProgress keeps rewriting with a carriage return.
		System.out.println();
		adjustmentInfos.forEach(System.out::println);

		return rawFixedStore;
	}

	/**
	 * Writes the commits as a single chain on targetBranchName; the first sorted commit gets no
	 * parent and each later one gets the descriptor returned for the one before it. An empty list
	 * only prints its count.
	 */
	private void writeDataConsistentlyToBranch(List<ParentedCommitDescriptor> collection, String targetBranchName)
			throws StorageException {
		System.out.println("Processing " + collection.size() + " commits on branch " + targetBranchName);
		if (collection.isEmpty()) {
			return;
		}
		// The sorted order of the descriptors decides which commit becomes whose parent in the
		// rewritten chain.
		List<ParentedCommitDescriptor> orderedCommits = CollectionUtils.sort(collection);
		ParentedCommitDescriptor previousCommit = orderedCommits.get(0);
		previousCommit = replicateDataForCommit(null, previousCommit, targetBranchName);
		for (int i = 1; i < orderedCommits.size(); i++) {
			// i is the number of commits already written, so the bar runs from 1 up to size - 1 of
			// size.
			printProgress(startTime, collection.size(), i);
			ParentedCommitDescriptor currentCommit = orderedCommits.get(i);
			previousCommit = replicateDataForCommit(previousCommit, currentCommit, targetBranchName);
		}
	}

	/**
	 * Copies one commit into fixedStore and returns its new descriptor on targetBranchName, with
	 * previousCommit as the only parent; the caller passes that result back in as previousCommit
	 * for the next commit.
	 */
	private ParentedCommitDescriptor replicateDataForCommit(ParentedCommitDescriptor previousCommit,
			ParentedCommitDescriptor currentCommit, String targetBranchName) throws StorageException {
		byte[] previousCommitName = null;
		if (previousCommit != null) {
			previousCommitName = BranchedStoreUtils.createCommitName(previousCommit.getBranchName(),
					previousCommit.getTimestamp());
		}
		// Only logs the change; the data is written with the new parent whether or not it was
		// among the recorded parents.
		if (previousCommit != null && !currentCommit.getParentCommits().contains(previousCommit)) {
			adjustmentInfos.add("Adjusting  parent: " + currentCommit + " --> " + previousCommit);
		}
		// Only the branch changes, the timestamp is kept: a default-branch commit at time T is
		// read under (default branch, T) and written under ("##ext-main-branch##", T).
		long targetTimestamp = currentCommit.getTimestamp();
		CommitDescriptor fixedCommit = new CommitDescriptor(targetBranchName, targetTimestamp);
		byte[] brokenCommitName = BranchedStoreUtils.createCommitName(currentCommit.getBranchName(), targetTimestamp);
		byte[] fixedCommitName = BranchedStoreUtils.createCommitName(targetBranchName, targetTimestamp);
		IStore commitReadingStore = new RecordingStore(new BranchCommitReadingStore(brokenStore, brokenCommitName));
		// previousCommitName is null for the first commit of a branch, which writes it without a
		// parent.
		IStore commitInsertingStore = new RecordingStore(new BranchCommitInsertingStore(fixedStore, fixedCommitName, previousCommitName));
		transferer.replicateDateForCommit(fixedCommit, commitReadingStore, commitInsertingStore);
		if (previousCommit == null) {
			return new ParentedCommitDescriptor(fixedCommit);
		}
		return new ParentedCommitDescriptor(fixedCommit, previousCommit);
	}

	/**
	 * The ETA is remaining × elapsed / done. For example, with total 100, current 25 and 50 s
	 * elapsed it is 75 × 50000 / 25 = 150000 ms, shown as "00:02:30".
	 */
	private static void printProgress(long startTime, long total, long current) {
		long eta = 0;
		String etaHms = "N/A";
		if (current != 0) {
			eta = (total - current) * (System.currentTimeMillis() - startTime) / current;
			etaHms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(eta),
					TimeUnit.MILLISECONDS.toMinutes(eta) % TimeUnit.HOURS.toMinutes(1),
					TimeUnit.MILLISECONDS.toSeconds(eta) % TimeUnit.MINUTES.toSeconds(1));
		}

		StringBuilder line = new StringBuilder(140);
		// Integer division gives whole percents; total is never zero here because empty branches
		// return before any progress is printed.
		int percent = (int) (current * 100 / total);
		int numCopies = 2;
		if (percent != 0) {
			// Right-aligns the percentage in three characters: 5 gets 2 spaces, 50 gets 1 and 100
			// gets none.
			numCopies = 2 - (int) Math.log10(percent);
		}
		// The trailing padding is the difference in digit counts of total and current; with total
		// 1000 and current 25 it is 3 - 1 = 2 spaces, so the counter keeps its position.
		line.append('\r').append(String.join("", Collections.nCopies(numCopies, " "))).append(
						String.format(" %d%% [", percent)).append(String.join("", Collections.nCopies(percent, "=")))
				.append('>').append(String.join("", Collections.nCopies(100 - percent, " "))).append(']').append(
						String.join("",
								Collections.nCopies((int) Math.log10(total) - (int) Math.log10(current), " ")))
				.append(String.format(" %d/%d, ETA: %s", current, total, etaHms));
		System.out.print(line);
	}

	/**
	 * Rebuilds the commit info with the new descriptor, keeping user, message, partition and file
	 * delta. It then copies the results of every element path of that partition, pairing paths and
	 * results by list index.
	 */
	private static class ExternalAnalysisResultsReplicator implements IExternalUploadDataReplicator {
		@Override
		public void replicateDateForCommit(CommitDescriptor fixedCommit, IStore sourceStore,
				IStore targetStore) throws StorageException {
			ExternalAnalysisResultIndex brokenIndex = new ExternalAnalysisResultIndex(sourceStore);
			ExternalAnalysisResultIndex fixedIndex = new ExternalAnalysisResultIndex(targetStore);
			ExternalAnalysisCommitInfo brokenCommitInfo = brokenIndex.getCommitInfo();
			ExternalAnalysisCommitInfo fixedCommitInfo = new ExternalAnalysisCommitInfo(fixedCommit,
					brokenCommitInfo.getUsername(), brokenCommitInfo.getMessage(), brokenCommitInfo.getPartition(),
					brokenCommitInfo.getFileDelta());
			fixedIndex.setCommitInfo(fixedCommitInfo);

			List<String> paths = brokenIndex.getAllElementPaths(brokenCommitInfo.getPartition());
			List<ExternalAnalysisResults> results = brokenIndex.getAnalysisResults(brokenCommitInfo.getPartition(), paths);
			PairList<String, ExternalAnalysisResults> pathsWithResults = new PairList<>(paths.size());
			for (int i = 0; i < paths.size(); i++) {
				pathsWithResults.add(paths.get(i), results.get(i));
			}

			fixedIndex.setAnalysisResults(brokenCommitInfo.getPartition(), pathsWithResults);
		}
	}

	/**
	 * Copies only the commit info, carrying the blacklist events over to the new descriptor.
	 */
	private static class FindingsBlacklistReplicator implements IExternalUploadDataReplicator {
		@Override
		public void replicateDateForCommit(CommitDescriptor fixedCommit, IStore sourceStore,
				IStore targetStore) throws StorageException {
			FindingBlacklistStagingIndex brokenIndex = new FindingBlacklistStagingIndex(sourceStore);
			FindingBlacklistStagingIndex fixedIndex = new FindingBlacklistStagingIndex(targetStore);
			FindingBlacklistCommit brokenCommitInfo = brokenIndex.getCommitInfo();
			FindingBlacklistCommit fixedCommitInfo = new FindingBlacklistCommit(fixedCommit,
					brokenCommitInfo.getBlacklistEvents());
			fixedIndex.setCommitInfo(fixedCommitInfo);
		}
	}

	/**
	 * Expects the default branch name and the path of a project backup zip file.
	 * Writes a copy of the backup to "&lt;backup&gt;.repaired.zip" in which the
	 * external analysis results and finding blacklist staging stores are
	 * repaired; all other entries are copied unchanged.
	 */
	public static void main(String[] args) throws StorageException, IOException {
		// Any count of arguments other than two fails here, before any file is opened.
		CCSMAssert.isTrue(args.length == 2, "Expecting default branch name followed by the project backup zip file.");
		String defaultBranchName = args[0];
		File inputZipFile = new File(args[1]);
		File outputZipFile = new File(args[1] + ".repaired.zip");
		try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(inputZipFile))) {
			try (ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(outputZipFile))) {
				ZipEntry zipEntry;
				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					String entryName = zipEntry.getName();
					String fileName = StringUtils.getLastPart(entryName, "/");
					// A fresh entry carrying only the name is used, since the repaired entries
					// differ in size and checksum from the originals.
					outputStream.putNextEntry(new ZipEntry(entryName));
					// Matching uses the last path segment, so these stores are repaired in
					// whichever directory of the backup they appear.
					if ("external-analysis-results".equals(fileName)) {
						performFix(defaultBranchName, zipInputStream, outputStream,
								new ExternalAnalysisResultsReplicator());
					} else if ("finding-blacklist-staging".equals(fileName)) {
						performFix(defaultBranchName, zipInputStream, outputStream,
								new FindingsBlacklistReplicator());
					} else {
						FileSystemUtils.copy(zipInputStream, outputStream);
					}
					outputStream.closeEntry();
				}
			}
		}
	}

	/**
	 * Reads the current zip entry as a whole store, repairs it and exports the result into the
	 * current output entry. The wrapping data streams must stay unclosed, since closing them would
	 * close the zip streams that later entries still need.
	 */
	private static void performFix(String defaultBranchName, ZipInputStream zipInputStream,
			ZipOutputStream outputStream, IExternalUploadDataReplicator dataReplicator) throws IOException, StorageException {
		InMemoryStore store = new InMemoryStore();
		StorageUtils.importStore(store, new DataInputStream(zipInputStream));
		IStore externalAnalysisStore = new CompressingStore(store);
		IStore repairedExternalAnalysisStore = new InconsistentExternalUploadStoreRepairer(externalAnalysisStore,
				defaultBranchName, dataReplicator).getRepairedStore();
		StorageUtils.exportStore(repairedExternalAnalysisStore, new DataOutputStream(outputStream));
	}

	/**
	 * Reads one commit's data through sourceStore and writes it through targetStore under
	 * fixedCommit.
	 */
	private interface IExternalUploadDataReplicator {
		void replicateDateForCommit(CommitDescriptor fixedCommit, IStore sourceStore, IStore targetStore)
				throws StorageException;
	}

}
