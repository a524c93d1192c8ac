package com.melnevo.index.merge_request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.ChangeRegion;
import com.melnevo.index.code_change.ChangeRegions;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.MelnevoServiceTestServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.PartitionedStorageSystemProvider;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.ServiceTestServer;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Tests the finding churn of a merge request computed by {@link MergeRequestFindingChurnCalculator} from the tracked
 * findings of the source and target branches since their merge base, and the findings in changed code that the
 * findings service adds to those after a baseline on the same project.
 */
public class MergeRequestFindingChurnCalculatorTest {

	/** The storage of the project. */
	private SchemaAwareStorageSystem projectStorageSystem;

	/** The feature's first commit f1 (timestamp 25), which changes the code of F1. */
	private CommitDescriptor f1;

	/** The last commit m3 of master. */
	private CommitDescriptor m3;

	/**
	 * The feature branch forks from master at m2, removes F2 and adds F3; master adds F4 meanwhile. Merging the
	 * feature adds F3 and removes F2; F4 is no change of the merge request. The feature's first commit changes the code
	 * of F1, which is so in changed code.
	 */
	@Test
	public void testFindingDeltaOfMerge() throws Exception {
		createProject(new InMemoryStorageSystem(null));

		FindingDelta delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(f1, m3,
				new FindingsFilterSettings(), new FindingsCalculationInfo("project", projectStorageSystem, null,
						new SimpleLogger()));

		assertEquals(Set.of("F3"), ids(delta.getAddedFindings()));
		assertEquals(Set.of("F2"), ids(delta.getRemovedFindings()));
		assertEquals(Set.of("F1"), ids(delta.getFindingsInChangedCode()));
		assertEquals(1, delta.getFindingSummary().size());
	}

	/**
	 * The findings of the feature after a baseline with include-changed-code-findings: a baseline before f1 adds F1
	 * (born at m1) to F3 (born at f1), as f1 changes its code; the baseline f1 rejects both, as the changes of the
	 * baseline commit belong to the baseline.
	 */
	@Test
	public void testBaselineWithFindingsInChangedCode() throws Exception {
		LocalLockProvider lockProvider = new LocalLockProvider();
		IStorageSystemProvider storage = new PartitionedStorageSystemProvider(new InMemoryStorageSystem(lockProvider));
		ServiceTestServer server = new MelnevoServiceTestServer(storage, lockProvider, new LocalMessageBroker());
		try {
			IndexUtils.getGlobalStorageSystemFromProvider(storage).openGlobalIndex(ProjectIndex.class, null)
					.setValue("p", new ProjectInfo("p", "p"));
			createProject(storage.openStorageSystem("p"));
			String query = "p/p/findings/?recursive=true&t=feature:25&include-changed-code-findings=true&baseline=";
			String beforeF1 = server.call("GET", query + "20", "admin:admin", null).body;
			assertTrue(beforeF1, beforeF1.contains("\"id\":\"F1\"") && beforeF1.contains("\"id\":\"F3\""));
			assertEquals("[]", server.call("GET", query + "25", "admin:admin", null).body);
		} finally {
			server.stop();
		}
	}

	/**
	 * Stores the project in the partition: master's commits m1 (F1), m2 (F1, F2) and m3 (F1, F2, F4), the feature's
	 * commit f1 forking from m2 (F1, F3), whose change of F1's code is stored in the code-change index.
	 */
	private void createProject(IStorageSystem partition) throws Exception {
		IndexSchema schema = new IndexSchema();
		schema.addEntry(CommitDescriptorIndex.NAME, CommitDescriptorIndex.class);
		schema.addEntry(TrackedFindingsIndex.INDEX_NAME, TrackedFindingsIndex.class, EStorageOption.COMPRESSED,
				EStorageOption.BRANCHED);
		schema.addEntry(TrackedFindingsByIdIndex.INDEX_NAME, TrackedFindingsByIdIndex.class, EStorageOption.BRANCHED);
		schema.addEntry(FindingBlacklistIndex.INDEX_NAME, FindingBlacklistIndex.class, EStorageOption.BRANCHED);
		schema.addEntry("code-change", CodeChangeIndex.class, EStorageOption.COMPRESSED, EStorageOption.BRANCHED);
		schema.addEntry(TaskIndex.INDEX_NAME, TaskIndex.class);
		schema.save(partition);
		projectStorageSystem = new SchemaAwareStorageSystem(partition);
		CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);

		CommitDescriptor m1 = commit(commitIndex, "master", 10, null, "F1");
		CommitDescriptor m2 = commit(commitIndex, "master", 20, m1, "F1", "F2");
		f1 = commit(commitIndex, "feature", 25, m2, "F1", "F3");
		HistoryAccessOption atF1 = HistoryAccessOption.readHeadWriteTimestamp("feature", 25);
		atF1.setExplicitParentCommit("master", 20);
		ChangeRegions changes = new ChangeRegions(10);
		changes.getRegions().add(new ChangeRegion(0, 9, 25));
		projectStorageSystem.openProjectIndex(CodeChangeIndex.class, atF1).setValue("F1.java", changes);
		m3 = commit(commitIndex, "master", 30, m2, "F1", "F2", "F4");
	}

	/**
	 * Inserts the commit (with the given parent, if any) and stores the findings of the given ids, each in a file of
	 * its own, as the tracked findings of the commit (removing the files of the other findings); a finding that the
	 * parent has keeps its birth commit.
	 */
	private CommitDescriptor commit(CommitDescriptorIndex commitIndex, String branch, long timestamp,
			CommitDescriptor parent, String... findingIds) throws Exception {
		CommitDescriptor commit = new CommitDescriptor(branch, timestamp);
		List<CommitDescriptor> parents = parent == null ? Collections.emptyList() : List.of(parent);
		commitIndex.insertCommit(new ParentedCommitDescriptor(commit, parents));
		HistoryAccessOption access = HistoryAccessOption.readHeadWriteTimestamp(branch, timestamp);
		if (parent != null && !parent.getBranchName().equals(branch)) {
			access.setExplicitParentCommit(parent.getBranchName(), parent.getTimestamp());
		}
		TrackedFindingsIndex findingsIndex = projectStorageSystem.openProjectIndex(TrackedFindingsIndex.class, access);
		List<String> removedPaths = new ArrayList<>(findingsIndex.getAllKeys());
		for (String id : findingIds) {
			removedPaths.remove(id + ".java");
		}
		findingsIndex.removeValues(removedPaths);
		for (String id : findingIds) {
			String path = id + ".java";
			List<TrackedFinding> parentFindings = findingsIndex.getValue(path);
			CommitDescriptor birth = parentFindings == null ? commit : parentFindings.get(0).getBirthCommit();
			ArrayList<TrackedFinding> findings = new ArrayList<>();
			findings.add(new TrackedFinding(new IndexFinding("Group", "Category", "Message " + id,
					new ElementLocation(path, path)), id, birth, "partition"));
			findingsIndex.setValue(path, findings);
		}
		return commit;
	}

	/** Returns the ids of the findings. */
	private static Set<String> ids(List<TrackedFinding> findings) {
		return findings.stream().map(TrackedFinding::getId).collect(Collectors.toSet());
	}
}
