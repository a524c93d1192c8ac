package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import eu.galriro.check.framework.core.xpath.ShallowEntityXPath;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.util.FindingUtils;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Checks the names of modules, types, methods, parameters, attributes, global and local variables
 * and constants against the configured patterns (a kind without patterns is not checked); each
 * name matching none of its patterns becomes a finding under the key "findings".
 */
public class NamingConventionAnalyzer extends ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** The key of the findings. */
	private static final String FINDINGS_KEY = "findings";

	/** The patterns of module names. */
	public PatternList modulePattern;

	/** The patterns of type names. */
	public PatternList typePattern;

	/** The patterns of method names. */
	public PatternList methodPattern;

	/** The patterns of method parameter names. */
	public PatternList methodParameterPattern;

	/** The patterns of attribute names. */
	public PatternList attributePattern;

	/** The patterns of global variable names. */
	public PatternList globalVariablePattern;

	/** The patterns of local variable names. */
	public PatternList localVariablePattern;

	/** The patterns of constant names. */
	public PatternList constantPattern;

	/** The name of the finding group. */
	public String findingGroupName = "Naming conventions";

	/** The finding group. */
	private FindingGroup findingGroup;

	/** {@inheritDoc} */
	@Override
	protected void setUp(ITokenResource root) {
		findingGroup = NodeUtils.getFindingReport(root).getOrCreateCategory("Naming Conventions")
				.getOrCreateFindingGroup(findingGroupName);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) throws SolmeRioException {
		List<ShallowEntity> entities = element.getShallowEntities(getLogger());
		if (entities == null) {
			return;
		}
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			switch (entity.getType()) {
			case MODULE:
				check(element, entity, entity.getName(), modulePattern, "module");
				break;
			case TYPE:
				check(element, entity, entity.getName(), typePattern, "type");
				break;
			case METHOD:
				if (!entity.getSubtype().equals("constructor")) {
					check(element, entity, entity.getName(), methodPattern, "method");
				}
				checkVariables(element, entity, methodParameterPattern, "parameter");
				break;
			case ATTRIBUTE:
				if (isConstant(ShallowEntityXPath.getModifiers(entity))) {
					checkVariables(element, entity, constantPattern, "constant");
				} else if (entity.getParent() != null && entity.getParent().getType() == EShallowEntityType.TYPE) {
					checkVariables(element, entity, attributePattern, "attribute");
				} else {
					checkVariables(element, entity, globalVariablePattern, "global variable");
				}
				break;
			case STATEMENT:
				checkVariables(element, entity, localVariablePattern, "local variable");
				break;
			default:
				break;
			}
		}
	}

	/** Checks the names of the variables the entity declares. */
	private void checkVariables(ITokenElement element, ShallowEntity entity, PatternList patterns, String kind)
			throws SolmeRioException {
		if (patterns == null) {
			return;
		}
		for (TypedVariable variable : TypeInfoExtractorFactory
				.getTypeInfoExtractor(element.getLanguage(), null, getLogger()).extract(entity)) {
			check(element, entity, variable.getVariableName(), patterns, kind);
		}
	}

	/** Creates a finding if the name matches none of the patterns. */
	private void check(ITokenElement element, ShallowEntity entity, String name, PatternList patterns, String kind)
			throws SolmeRioException {
		if (patterns == null || name == null) {
			return;
		}
		String normalizedName = normalizeName(name);
		if (!patterns.matchesAny(normalizedName)) {
			FindingUtils.createAndAttachFinding(findingGroup,
					"The " + kind + " name `" + normalizedName + "` violates the naming convention", element,
					ResourceUtils.createTextRegionLocationForFilteredOffsets(element, entity.getStartOffset(),
							entity.getEndOffset()),
					FINDINGS_KEY);
		}
	}

	/** Returns the name as it is checked (e.g. without qualification). */
	protected String normalizeName(String name) {
		return name;
	}

	/** Returns whether an attribute with the modifiers is a constant. */
	protected boolean isConstant(Set<String> modifiers) {
		return modifiers.contains("const");
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getKeys() {
		return new String[] { FINDINGS_KEY };
	}
}
