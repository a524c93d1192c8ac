package org.solmerio.engine.service.ide;

import static org.junit.Assert.assertEquals;

import org.junit.ClassRule;
import org.junit.Test;

import com.melnevo.index.configuration.AnalysisTestUtils;
import com.melnevo.service.AnalysedProjectRule;

/**
 * An IDE maps the files of its workspace to the analysed project through
 * {@code project-mapping} as the server joins it.
 */
public class AutoProjectMappingServiceTest {

	/** The server and its project. */
	@ClassRule
	public static final AnalysedProjectRule project = AnalysedProjectRule.analysed("src/A.java",
			AnalysisTestUtils.DEAD_STORE_CLASS);

	/**
	 * A workspace file is mapped to the project's file, with the workspace
	 * prefix to replace; a file the project does not hold has no mapping.
	 */
	@Test
	public void testProjectMapping() throws Exception {
		assertEquals("[{\"uniformPath\":\"src/A.java\",\"project\":\"p\",\"from\":\"/home/dev/ws/\",\"to\":\"\"}]",
				project.getServer().call("GET", "project-mapping?file=/home/dev/ws/src/A.java,/home/dev/ws/src/B.java",
						"admin:admin", null).body);
		assertEquals("[]", project.getServer().call("GET", "project-mapping?file=/home/dev/ws/src/A.java", "alice:key",
				null).body);
	}
}
