package com.melnevo.index.testgap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

import com.melnevo.index.code_change.ChangeRegion;

/** The method infos of a file, looked up as the code change synchronizer looks up a matched method's predecessor. */
public class MethodInfoIndexTest {

	/** A method is found and removed by a region of the code change (a subclass) with its offsets. */
	@Test
	public void testLookupByChangeRegion() throws Exception {
		MethodInfoIndex index = new MethodInfoIndex(new InMemoryStore());
		index.setMethodInfo("A.java", new OffsetBasedRegion(18, 57),
				new MethodInfo("f", new CommitDescriptor("default", 1000), ""));
		assertEquals("f", index.getMethodInfo("A.java", new ChangeRegion(18, 57, 1000)).getMethodName());
		index.setMethodInfo("A.java", new OffsetBasedRegion(60, 80),
				new MethodInfo("g", new CommitDescriptor("default", 1000), ""));
		index.removeMethodInfos("A.java", List.of(new ChangeRegion(18, 57, 1000)));
		assertNull(index.getMethodInfo("A.java", new OffsetBasedRegion(18, 57)));
	}
}
