/*
 * Builds a method-issue synchronizer by setting its fields and stores directly, runs it once for a
 * commit tied to issue CALC-2, and checks the issue map stored for each of two methods in A.java.
 */
package com.melnevo.index.testgap;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** The method-issue mapping of a project with an issue tracker, as the analysis of a commit updates it. */
public class MethodIssueSynchronizerTest {

	/**
	 * In a file changed by a commit of issue CALC-2, a method added by that commit (it has no predecessor) gets the
	 * issue, and a method carried over from a predecessor keeps the issues of its predecessor.
	 */
	@Test
	public void testAddedAndCarriedOverMethods() throws Exception {
		CommitDescriptor previous = new CommitDescriptor("default", 500);
		CommitDescriptor commit = new CommitDescriptor("default", 1000);
		MethodIssueSynchronizer synchronizer = new MethodIssueSynchronizer();
		synchronizer.commit = commit;
		synchronizer.metaIndex = new MetaIndex(new InMemoryStore());
		// The configuration with a Jira connector gives the project an issue tracker, and the
		// commit-issue mapping below ties the commit at 1000 to CALC-2.
		synchronizer.metaIndex.setValue(JsonUtils.deserializeFromJson(
				"{name: 'p', id: 'p', connectors: [{type: 'Jira'}]}", ProjectConfiguration.class),
				ProjectConfiguration.class);
		synchronizer.repositoryCommitIssueMappingIndex = new RepositoryCommitIssueMappingIndex(new InMemoryStore());
		synchronizer.repositoryCommitIssueMappingIndex.setIdsForCommit(commit, List.of("CALC-2"));

		OffsetBasedRegion carried = new OffsetBasedRegion(0, 10);
		OffsetBasedRegion added = new OffsetBasedRegion(20, 30);
		String carriedKey = MethodInfoIndex.makeKeyFromPathAndRegion("A.java", carried);
		MethodInfoIndex methodInfoIndex = new MethodInfoIndex(new InMemoryStore());
		// The carried method is created with its own key and the previous commit at 500, linking
		// it to the mapping stored under carriedKey in the old index; the added method below gets
		// no such link.
		methodInfoIndex.setMethodInfo("A.java", carried, new MethodInfo("g", 500, 500, "", carriedKey, commit,
				previous, Collections.emptyList()));
		methodInfoIndex.setMethodInfo("A.java", added, new MethodInfo("f", commit, ""));
		MethodIssueIndex oldMethodIssueIndex = new MethodIssueIndex(new InMemoryStore());
		MethodIssueMapping oldMapping = new MethodIssueMapping();
		// CALC-1 is recorded as last changing the carried method at timestamp 500.
		oldMapping.setCommitTimestampForIssueIds(List.of("CALC-1"), 500);
		oldMethodIssueIndex.setValue(carriedKey, oldMapping);
		MethodIssueIndex methodIssueIndex = new MethodIssueIndex(new InMemoryStore());
		// The first index, empty here, is where the results are read from afterwards; the second
		// holds the carried method's earlier mapping.
		synchronizer.setMethodIssueStores(methodIssueIndex, oldMethodIssueIndex);
		// The old method info index is empty, and the delta lists A.java as changed with no
		// deletions.
		synchronizer.setMethodInfoStoresAndDelta(methodInfoIndex, new MethodInfoIndex(new InMemoryStore()),
				KeyDelta.fromStrings(List.of("A.java"), Collections.emptyList()));

		synchronizer.process();

		// The added method maps CALC-2 to the commit's timestamp 1000, while the carried one keeps
		// exactly CALC-1=500, so the commit's issue is not added to it even though its file
		// changed.
		assertEquals("{CALC-2=1000}", methodIssueIndex
				.getValue(MethodInfoIndex.makeKeyFromPathAndRegion("A.java", added)).getLastChangeByIssueId().toString());
		assertEquals("{CALC-1=500}", methodIssueIndex.getValue(carriedKey).getLastChangeByIssueId().toString());
	}
}
