package eu.galriro.solmerio.engine.testgap.analysis.feature.abap;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.solmerio.engine.testgap.analysis.feature.UniqueSingleKeyFeatureBase;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.AbapScovUtils;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EProcessingBlockType;

import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class extends {@code UniqueSingleKeyFeatureBase} to represent a unique
 * feature key, specifically designated for uniquely identifying ABAP Methods
 * mentioned in SCOV report.
 */
public class ScovIdFeature extends UniqueSingleKeyFeatureBase {

	private static final String SCOV_AT_SELECTION_SCREEN_NAME = "AT SELECTION-SCREEN";

	/**
	 * Separator used to join the different parts of the feature key.
	 * 
	 * @see #ScovIdFeature(String, String, String, String)
	 */
	public static final char ID_SEPARATOR = '#';

	/** Creates a feature identifier from the given identification parts. */
	public ScovIdFeature(String objectName, String localClass, String blockType, String name) {
		// The parts are joined with '#' and upper-cased, so the key does not depend on case. The
		// name first loses its last ':' part.
		super(joinAndCapitalize(objectName, localClass, blockType, removeArtificialSuffix(name)));
	}

	/** Creates a feature identifier from the given identification parts. */
	public ScovIdFeature(String objectName, String localClass, EProcessingBlockType blockType, String name) {
		this(objectName, localClass, blockType.name(), name);
	}

	/** Creates the feature identifier from the shallow entity of a method. */
	public static ScovIdFeature createFrom(String objectName, ShallowEntity method) throws SolmeRioException {
		EProcessingBlockType blockType = EProcessingBlockType.fromShallowEntity(method);

		String name = AbapScovUtils.buildSCOVMethodName(method, blockType);

		// Handling of ATSS blocks
		if (blockType == EProcessingBlockType.ATSS) {
			// ATSS blocks always use this fixed name, whatever buildSCOVMethodName returned.
			name = SCOV_AT_SELECTION_SCREEN_NAME;
		}

		// Handling of class name for clashing report names with same method names
		String localClass = "";
		// Stays empty unless the method sits in a class; the parent's name then keeps same-named
		// methods of different classes apart.
		if (AbapUtils.hasClassParent(method)) {
			localClass = method.getParent().getName();
		}
		return new ScovIdFeature(objectName, localClass, blockType, name);
	}

	/** Returns the object name referenced by this feature. */
	public String getObjectName() {
		return StringUtils.getFirstParts(methodKey, 1, ID_SEPARATOR);
	}

	/** Returns the block type referenced by this feature. */
	public String getProcedureType() {
		// Part order is object, local class, block type, name. An empty local class still takes a
		// slot: "ZPROG##METHOD#RUN" splits to ["ZPROG", "", "METHOD", "RUN"].
		return methodKey.split(Character.toString(ID_SEPARATOR))[2];
	}

	/** Returns the local class referenced by this feature. */
	public String getLocalClass() {
		return methodKey.split(Character.toString(ID_SEPARATOR))[1];
	}

	/** Returns the procedure name referenced by this feature. */
	public String getProcedureName() {
		// The name is whatever follows the last separator.
		return StringUtils.getLastPart(methodKey, ID_SEPARATOR);
	}

	/**
	 * In ABAP there are methods/functions/etc. which share the same name. But they
	 * may not be distinguished since they all look like some artificial index.
	 * Therefore we will remove all indices from ids.
	 */
	private static String removeArtificialSuffix(String methodId) {
		return StringUtils.removeLastPart(methodId, ':');
	}

	/** Joins the given elements. */
	private static String joinAndCapitalize(String... elements) {
		return StringUtils.concat(elements, String.valueOf(ID_SEPARATOR)).toUpperCase();
	}

	/** Creates a unique key to be used for class-level features */
	public static String createLocalMethodId(String localClass, String blockType, String name) {
		// Same joining but without the object name, so the key has three parts, e.g.
		// "LCL#METHOD#RUN".
		return joinAndCapitalize(localClass, blockType, name);
	}

}
