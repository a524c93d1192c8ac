package org.solmerio.engine.index.resource;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.solmerio.engine.index.resource.ContainerIndexSynchronizer.ContainerTree;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the directory tree that the container index keeps. */
public class ContainerIndexSynchronizerTest {

	/**
	 * When a deletion leaves a directory with a single child directory, the compact paths of its ancestors
	 * lead down to the deepest directory with more than one child.
	 */
	@Test
	public void testCompactPathsAfterDeletion() throws Exception {
		ContainerIndex index = new ContainerIndex(new InMemoryStore());
		ContainerTree tree = new ContainerTree(index);
		tree.addElement("src/a/x/F1.java", "1");
		tree.addElement("src/a/x/F2.java", "2");
		tree.addElement("src/a/y/F3.java", "3");
		tree.store();
		assertEquals("a", index.getValue("src").getDeepestRelativePathWithMoreThanOneChild());

		tree = new ContainerTree(index);
		tree.removeElement("src/a/y/F3.java");
		tree.store();
		assertEquals("a/x", index.getValue("src").getDeepestRelativePathWithMoreThanOneChild());
		assertEquals("src/a/x", index.getValue("").getDeepestRelativePathWithMoreThanOneChild());
	}
}
