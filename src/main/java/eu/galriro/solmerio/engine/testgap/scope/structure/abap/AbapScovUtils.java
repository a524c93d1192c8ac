package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Locale;

/**
 * Utility methods for the names ABAP coverage (SCOV) gives processing blocks.
 */
public class AbapScovUtils {

	/**
	 * Returns the name of the processing block as SCOV reports it: the upper-case name, for event
	 * blocks the event's statement.
	 */
	public static String buildSCOVMethodName(ShallowEntity block, EProcessingBlockType blockType) {
		String name = blockType == EProcessingBlockType.EVENT || block.getName() == null ? block.getSubtype()
				: block.getName();
		return name.toUpperCase(Locale.ROOT);
	}
}
