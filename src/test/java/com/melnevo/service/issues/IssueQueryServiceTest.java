package com.melnevo.service.issues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.service.AnalysedProjectRule;

/**
 * The issues of a project, stored as an issue tracker synchronizer stores
 * them, are queried through {@code issue-query/} as the server joins it.
 */
public class IssueQueryServiceTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.created();

	/** Stores an open and a closed issue in the project "p". */
	@BeforeClass
	public static void storeIssues() throws Exception {
		SchemaAwareStorageSystem storage = IndexUtils.openProjectStorageSystem(project.getServer().storage, "p");
		PairList<String, MelnevoIssue> issues = new PairList<>();
		issues.add("PRJ-1", new MelnevoIssue("PRJ-1", "Crash on start", "bob", "ann", "", 1000L, 2000L, "open", false,
				"", Collections.emptyList(), Collections.emptyList(), null));
		issues.add("PRJ-2", new MelnevoIssue("PRJ-2", "Typo", "bob", "ann", "", 1000L, 3000L, "closed", true, "",
				Collections.emptyList(), Collections.emptyList(), null));
		// as TrackerSynchronizerBase stores the synchronized issues and their versions
		storage.openProjectIndex(IssueIndex.class, null).setValues(issues);
		PairList<Long, MelnevoIssue> history = new PairList<>();
		history.add(2000L, issues.getSecond(0));
		history.add(3000L, issues.getSecond(1));
		storage.openIndex(IssueHistoryIndex.INDEX_NAME, IssueHistoryIndex.class, null).store(history);
	}

	/** A query selects the open issue; a query that does not parse is a bad request. */
	@Test
	public void testIssueQuery() throws Exception {
		String result = project.getServer().call("GET", "p/p/issue-query/?query=status%20%3D%20open", "admin:admin",
				null).body;
		assertTrue(result, result.contains("\"resultSize\":1") && result.contains("Crash on start"));
		assertEquals(400,
				project.getServer().call("GET", "p/p/issue-query/?query=status%20%3D", "admin:admin", null).status);
	}

	/** With max set to 0, no issues are returned, but the result size is the number of matching issues. */
	@Test
	public void testIssueCountWithMaxZero() throws Exception {
		String result = project.getServer().call("GET", "p/p/issue-query/?query=status%20%3D%20open&max=0",
				"admin:admin", null).body;
		assertTrue(result, result.contains("\"resultSize\":1") && !result.contains("Crash on start"));
	}
}
