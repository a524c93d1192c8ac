/*
 * Converts architecture definitions between the forms used by an editor. A definition is written
 * to XML text through ArchitectureXMLWriter, and JSON is deserialized into ArchitectureInfo and
 * then rebuilt into an ArchitectureDefinition with its constraints, component tree and dependency
 * policies.
 */
package com.melnevo.index.architecture;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Handles all functionality required to edit architecture definitions in a GUI, i.e. convert back and forth between the
 * various versions of architectures.
 */
public class ArchitectureEditorUtils {

	/** Converts an architecture definition to its XML representation. */
	public static String architectureDefinitionToXML(ArchitectureDefinition architecture, ISolmeRioLogger logger,
			String projectName) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ArchitectureXMLWriter writer = new ArchitectureXMLWriter(stream, architecture, logger, projectName);
		writer.writeArchitecture();
		writer.close();

		try {
			// Bytes are decoded as UTF-8; if that charset name is rejected, the error is logged
			// and the platform default charset is used instead.
			return stream.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.error("UTF-8 encoding not supported", e);
			return stream.toString();
		}
	}

	/** Deserializes an architecture definition from its serialized JSON representation. */
	public static ArchitectureDefinition deserializeArchitectureDefinition(String architectureInfoJson, ILogger logger)
			throws SolmeRioException {
		ArchitectureInfo architectureData = JsonUtils.deserializeFromJsonWithNullCheck(architectureInfoJson,
				ArchitectureInfo.class);

		return writeArchitectureDefinition(architectureData, logger);
	}

	/**
	 * Creates an architecture definition from the {@link ArchitectureInfo} object (e.g. created by deserialization of
	 * a serialized architecture definition).
	 */
	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo data, ILogger logger)
			throws SolmeRioException {
		ArchitectureDefinition architecture = new ArchitectureDefinition(data.getName(), data.isFileBased(),
				data.getFindingCreation(), data.getScopeIncludePattern(), data.getScopeExcludePattern());

		architecture.addConstraints(data.getConstraints());

		// All components, with their subtrees, are added before any policy, because each policy
		// looks up its source and target components by name in this tree.
		for (ArchitectureComponentInfo componentData : data.getComponents()) {
			architecture.addChild(createComponent(componentData, logger));
		}

		for (ArchitecturePolicyInfo policyData : data.getPolicies()) {
			ComponentNode from = architecture.getComponentByName(policyData.getSource());
			ComponentNode to = architecture.getComponentByName(policyData.getTarget());
			DependencyPolicy policy = new DependencyPolicy(from, to, policyData.getPolicyType(),
					policyData.getPoints());
			// Tolerated dependencies are rebuilt from their from and to type names only.
			for (ArchitectureAssessmentInfo.TypeDependencyInfo toleratedDependency : policyData
					.getToleratedDependencies()) {
				policy.addToleratedTypeDependency(
						new TypeDependency(toleratedDependency.getFrom(), toleratedDependency.getTo()));
			}
			// The policy is held by no local collection, so registerWithComponents is the only
			// call that connects it to its components; without it the policy would be dropped.
			policy.registerWithComponents();
		}

		return architecture;
	}

	/** Creates a {@link ComponentNode} from the {@link ArchitectureComponentInfo} object. */
	public static ComponentNode createComponent(ArchitectureComponentInfo data, ILogger logger) throws SolmeRioException {
		ComponentNode component = new ComponentNode(data.getName(), data.getPosition(), data.getDimension(),
				data.getStereotype());
		component.setDescription(data.getComment());

		// Each mapping is a two-element array of a type name and a regex, and the name is matched
		// case-insensitively through toUpperCase. For example, {"include", "x.*"} adds an include
		// regex, any other valid type adds an exclude regex, and an unknown name makes valueOf
		// throw IllegalArgumentException.
		for (String[] mappingData : data.getCodeMappings()) {
			if (ECodeMappingType.valueOf(mappingData[0].toUpperCase()) == ECodeMappingType.INCLUDE) {
				component.addIncludeRegex(mappingData[1], logger);
			} else {
				component.addExcludeRegex(mappingData[1], logger);
			}
		}
		// Sub-components may be null in the data object, unlike code mappings, which start as an
		// empty list; children are built recursively, depth first.
		if (data.getSubComponents() != null) {
			for (ArchitectureComponentInfo subComponent : data.getSubComponents()) {
				component.addChild(createComponent(subComponent, logger));
			}
		}
		return component;
	}
}
