/*
 * Checks that ContentBasedTrackingAlgorithm pairs a finding across an edit that shifts its line.
 * The index helper serves one in-memory element for A.java, and the finding helper builds a
 * TrackedFinding whose text region spans one whole line. The test records an EDIT of A.java at the
 * new commit. It then tracks the old findings into the new ones and expects exactly one pair.
 */
package com.melnevo.index.tracking.algorithm;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Tracks findings from one commit to the next. */
public class ContentBasedTrackingAlgorithmTest {

	/** Returns an index holding the code of the file (kept in memory, as the element holds its parsed entities). */
	private static TokenElementIndex index(String code) {
		TokenElementInfo element = new TokenElementInfo("A.java", ELanguage.JAVA, code, Collections.emptyList());
		return new TokenElementIndex(new InMemoryStore()) {
			/** {@inheritDoc} */
			@Override
			public List<TokenElementInfo> getValues(List<String> uniformPaths) {
				// Every path other than A.java maps to null, so only that file resolves to the
				// element.
				return CollectionUtils.map(uniformPaths, path -> path.equals("A.java") ? element : null);
			}
		};
	}

	/** Returns a finding on the given line of the code. */
	private static TrackedFinding finding(String code, int line, String id, long timestamp) {
		// The limit -1 keeps trailing empty strings, so a line index still finds its line when the
		// code ends in a newline.
		String[] lines = code.split("\n", -1);
		int start = 0;
		for (int i = 0; i < line - 1; i++) {
			start += lines[i].length() + 1;
		}
		// The end offset is inclusive, start plus length minus one: " int unused = 1;" has 16
		// characters, giving 22 to 37.
		TextRegionLocation location = new TextRegionLocation("A.java", "A.java", start,
				start + lines[line - 1].length() - 1, line, line);
		return new TrackedFinding(new IndexFinding("group", "category", "message", location), id,
				new CommitDescriptor("master", timestamp), "partition");
	}

	/** A finding whose code moved down by a line is the same finding. */
	@Test
	public void testFindingMovedByInsertedLineIsTracked() throws Exception {
		String oldCode = "class A {\n void m() {\n int unused = 1;\n }\n}";
		String newCode = "class A {\n // comment\n void m() {\n int unused = 1;\n }\n}";
		TrackedFinding oldFinding = finding(oldCode, 3, "old", 1);
		TrackedFinding newFinding = finding(newCode, 4, "new", 2);
		// This finding lies on the inserted comment line and must stay unmatched.
		TrackedFinding otherFinding = finding(newCode, 2, "other", 2);
		ElementHistoryIndex historyIndex = new ElementHistoryIndex(new InMemoryStore());
		// The EDIT entry is stamped with commit 2, the same commit the algorithm is built for.
		historyIndex.setValue("A.java",
				new ElementHistoryEntry(ERepositoryChangeType.EDIT, new CommitDescriptor("master", 2)));
		ContentBasedTrackingAlgorithm algorithm = new ContentBasedTrackingAlgorithm(
				new CommitDescriptor("master", 2), index(newCode), index(oldCode), Collections.emptyList(),
				historyIndex, new ProcessorInfoMock(new LoggerMock()), new LoggerMock());

		// The unrelated finding comes first, so the match cannot rest on list position.
		PairList<TrackedFinding, TrackedFinding> matches = algorithm.performTracking(List.of(oldFinding),
				List.of(otherFinding, newFinding), 2);

		assertEquals(1, matches.size());
		assertEquals("old", matches.getFirst(0).getId());
		assertEquals("new", matches.getSecond(0).getId());
	}
}
