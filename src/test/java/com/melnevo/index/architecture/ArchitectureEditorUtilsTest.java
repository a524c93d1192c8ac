package com.melnevo.index.architecture;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Tests the architecture definitions that the architecture editor's JSON gives. */
public class ArchitectureEditorUtilsTest {

	/** Leaf components may leave out the list of their sub-components. */
	@Test
	public void testLeafComponentsWithoutSubComponents() throws Exception {
		ArchitectureDefinition architecture = ArchitectureEditorUtils.deserializeArchitectureDefinition(
				"{\"name\":\"layers\",\"root\":[{\"name\":\"ui\",\"codeMappings\":[[\"include\",\"ui\\\\..*\"]],"
						+ "\"subComponents\":[{\"name\":\"view\",\"codeMappings\":[]}]},"
						+ "{\"name\":\"data\",\"codeMappings\":[[\"include\",\"data\\\\..*\"]]}]}",
				new NoOpLogger());
		assertNotNull(architecture.getComponentByName("view"));
		assertNotNull(architecture.getComponentByName("data"));
	}
}
