package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Locale;

/**
 * The kinds of ABAP processing blocks that coverage tools report.
 */
public enum EProcessingBlockType {

	/** Methods. */
	METHOD,

	/** Subroutines. */
	FORM,

	/** Function modules. */
	FUNCTION,

	/** Dialog modules. */
	MODULE,

	/** Event blocks. */
	EVENT,

	/** The AT SELECTION-SCREEN event block. */
	ATSS;

	/** Returns the block type of the shallow entity of a processing block. */
	public static EProcessingBlockType fromShallowEntity(ShallowEntity entity) {
		String subtype = entity.getSubtype().toUpperCase(Locale.ROOT);
		if (subtype.contains("SELECTION-SCREEN")) {
			return ATSS;
		}
		for (EProcessingBlockType type : values()) {
			if (subtype.startsWith(type.name())) {
				return type;
			}
		}
		return EVENT;
	}
}
