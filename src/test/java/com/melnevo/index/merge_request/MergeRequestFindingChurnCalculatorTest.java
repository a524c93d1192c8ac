package com.melnevo.index.merge_request;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.code_change.ChangeRegion;
import com.melnevo.index.code_change.ChangeRegions;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.lib.commons.logging.SimpleLogger;

/**
 * Tests the finding churn of a merge request computed by {@link MergeRequestFindingChurnCalculator} from the tracked
 * findings of the source and target branches since their merge base.
 */
public class MergeRequestFindingChurnCalculatorTest {

	/** The storage of the project. */
	private SchemaAwareStorageSystem projectStorageSystem;

	/**
	 * The feature branch forks from master at m2, removes F2 and adds F3; master adds F4 meanwhile. Merging the
	 * feature adds F3 and removes F2; F4 is no change of the merge request. The feature's first commit changes the code
	 * of F1, which is so in changed code.
	 */
	@Test
	public void testFindingDeltaOfMerge() throws Exception {
		InMemoryStorageSystem partition = new InMemoryStorageSystem(null);
		IndexSchema schema = new IndexSchema();
		schema.addEntry(CommitDescriptorIndex.NAME, CommitDescriptorIndex.class);
		schema.addEntry(TrackedFindingsIndex.INDEX_NAME, TrackedFindingsIndex.class, EStorageOption.BRANCHED);
		schema.addEntry(TrackedFindingsByIdIndex.INDEX_NAME, TrackedFindingsByIdIndex.class, EStorageOption.BRANCHED);
		schema.addEntry(FindingBlacklistIndex.INDEX_NAME, FindingBlacklistIndex.class, EStorageOption.BRANCHED);
		schema.addEntry("code-change", CodeChangeIndex.class, EStorageOption.BRANCHED);
		schema.addEntry(TaskIndex.INDEX_NAME, TaskIndex.class);
		schema.save(partition);
		projectStorageSystem = new SchemaAwareStorageSystem(partition);
		CommitDescriptorIndex commitIndex = projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null);

		CommitDescriptor m1 = commit(commitIndex, "master", 10, null, "F1");
		CommitDescriptor m2 = commit(commitIndex, "master", 20, m1, "F1", "F2");
		CommitDescriptor f1 = commit(commitIndex, "feature", 25, m2, "F1", "F3");
		HistoryAccessOption atF1 = HistoryAccessOption.readHeadWriteTimestamp("feature", 25);
		atF1.setExplicitParentCommit("master", 20);
		ChangeRegions changes = new ChangeRegions(10);
		changes.getRegions().add(new ChangeRegion(0, 9, 25));
		projectStorageSystem.openProjectIndex(CodeChangeIndex.class, atF1).setValue("F1.java", changes);
		CommitDescriptor m3 = commit(commitIndex, "master", 30, m2, "F1", "F2", "F4");

		FindingDelta delta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(f1, m3,
				new FindingsFilterSettings(), new FindingsCalculationInfo("project", projectStorageSystem, null,
						new SimpleLogger()));

		assertEquals(Set.of("F3"), ids(delta.getAddedFindings()));
		assertEquals(Set.of("F2"), ids(delta.getRemovedFindings()));
		assertEquals(Set.of("F1"), ids(delta.getFindingsInChangedCode()));
		assertEquals(1, delta.getFindingSummary().size());
	}

	/**
	 * Inserts the commit (with the given parent, if any) and stores the findings of the given ids, each in a file of
	 * its own, as the tracked findings of the commit (removing the files of the other findings).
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
			ArrayList<TrackedFinding> findings = new ArrayList<>();
			findings.add(new TrackedFinding(new IndexFinding("Group", "Category", "Message " + id,
					new ElementLocation(path, path)), id, commit, "partition"));
			findingsIndex.setValue(path, findings);
		}
		return commit;
	}

	/** Returns the ids of the findings. */
	private static Set<String> ids(List<TrackedFinding> findings) {
		return findings.stream().map(TrackedFinding::getId).collect(Collectors.toSet());
	}
}
