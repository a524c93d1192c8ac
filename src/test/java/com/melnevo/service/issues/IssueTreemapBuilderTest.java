/*
 * Builds an issue tree map over in-memory indexes: a metric directory giving each path 10 lines of
 * code, a commit-to-issue mapping and the files each commit changed. The builder gets the issue
 * ids "1" and "2" and the root "src", and each child's tooltip should count the commits of those
 * issues that changed the file.
 */
package com.melnevo.service.issues;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

import com.melnevo.service.metrics.treemap.TreeMapNode;

/**
 * Builds the issue tree map from the commits of the issues and the files they changed, as the issue tree map service
 * does.
 */
public class IssueTreemapBuilderTest {

	/** Each file counts the commits of the issues that changed it; an issue without commits adds nothing. */
	@Test
	public void testCommitsPerFile() throws Exception {
		// One numeric metric, so each entry's value array has a single element.
		MetricDirectorySchema schema = new MetricDirectorySchema();
		schema.addEntry(new MetricDirectorySchemaEntry("loc", "Lines of Code", null, EMetricValueType.NUMERIC,
				EnumSet.noneOf(EMetricProperty.class)));
		MetricDirectoryIndex metrics = new MetricDirectoryIndex(new InMemoryStore());
		// The directory "src" gets an entry as well as its files, all with the same 10 lines.
		for (String path : List.of("src", "src/A.java", "src/B.java", "src/C.java")) {
			MetricDirectoryEntry entry = new MetricDirectoryEntry(path, schema);
			entry.setValues(new Object[] { 10.0 });
			metrics.setValue(path, entry);
		}
		CommitDescriptor first = new CommitDescriptor("master", 1000);
		CommitDescriptor second = new CommitDescriptor("master", 2000);
		RepositoryCommitIssueMappingIndex mapping = new RepositoryCommitIssueMappingIndex(new InMemoryStore());
		// Both commits belong to issue "1"; issue "2" has no commit, so it adds nothing.
		mapping.setIdsForCommit(first, List.of("1"));
		mapping.setIdsForCommit(second, List.of("1"));
		RepositoryLogFileIndex files = new RepositoryLogFileIndex(new InMemoryStore());
		// src/A.java is changed by both commits, src/B.java by the first only, src/C.java by
		// neither, giving 2, 1 and 0.
		files.insertEntries(List.of(new RepositoryLogFileEntry(first, "src/A.java", false),
				new RepositoryLogFileEntry(first, "src/B.java", false),
				new RepositoryLogFileEntry(second, "src/A.java", false)));

		TreeMapNode root = new IssueTreemapBuilder(null, null, metrics, schema, 0, 0, Color.WHITE, new NoOpLogger(),
				List.of("1", "2"), mapping, files).buildTreeMap("src");
		List<String> counts = new ArrayList<>();
		// Each child joins its path and its tooltip, which holds the commit count.
		for (ITreeMapNode<Void> child : root.getChildren()) {
			TreeMapNode node = (TreeMapNode) child;
			counts.add(node.getText() + " " + node.getTooltip());
		}
		assertEquals(List.of("src/A.java 2", "src/B.java 1", "src/C.java 0"), counts);
	}
}
