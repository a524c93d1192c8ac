/*
 * Builds an ArchitectureAssessmentInfo from an annotated architecture definition. The component
 * tree is converted recursively, each matched type and each end of a type dependency is resolved
 * to a file through ITypeToFileLookup, and the definition's sorted policies are copied along with
 * their type dependencies. Languages found in the type index but missing from the configured
 * supported set are reported by readable name. All methods are static and keep no state of their
 * own.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.configuration.ArchitectureAnalysisConfiguration;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Converts an annotated {@link ArchitectureDefinition} (i.e. its components) into an
 * {@link ArchitectureAssessmentInfo} object.
 */
public class ArchitectureAssessmentInfoUtils {

	/**
	 * Converts the annotated architecture into an {@link ArchitectureAssessmentInfo} object, including the languages
	 * in use that are not supported by the architecture analysis.
	 */
	public static ArchitectureAssessmentInfo convertToAssessmentInfo(ArchitectureDefinition annotatedArchitecture,
			ITypeToFileLookup typeToFileLookup, TypeIndex typeIndex) throws StorageException {

		// Each file known to the type index contributes the language derived from its path, and
		// the set keeps each language once.
		Set<ELanguage> usedLanguages = new HashSet<>();
		for (String uniformPath : typeIndex.getAllFiles()) {
			usedLanguages.add(ELanguage.fromPath(uniformPath));
		}
		// Languages in use but absent from the supported set: for example, files in languages A
		// and B with only A supported leave {B}, which is reported below by readable name.
		Set<ELanguage> unsupportedLanguages = CollectionUtils.subtract(usedLanguages,
				ArchitectureAnalysisConfiguration.SUPPORTED_LANGUAGES);

		ArchitectureAssessmentInfo architectureAssessment = new ArchitectureAssessmentInfo(
				convertArchitecture(annotatedArchitecture, typeToFileLookup), annotatedArchitecture.getOrphans(),
				annotatedArchitecture.isFileBased(), annotatedArchitecture.getFindingCreation(),
				unsupportedLanguages.stream().map(language -> language.getReadableName()).collect(Collectors.toSet()));
		addDependencyPolicies(architectureAssessment, annotatedArchitecture, typeToFileLookup);
		return architectureAssessment;
	}

	private static ArchitectureAssessmentInfo.ArchitectureComponentInfo convertArchitecture(
			ArchitectureDefinition annotatedArchitecture, ITypeToFileLookup typeToFileLookup) {
		// The definition itself is passed as the root node, so the info tree starts at the
		// architecture and mirrors its components beneath it.
		return convertComponent(annotatedArchitecture, annotatedArchitecture, typeToFileLookup);
	}

	private static ArchitectureAssessmentInfo.ArchitectureComponentInfo convertComponent(ComponentNode component,
			ArchitectureDefinition annotatedArchitecture, ITypeToFileLookup typeToFileLookup) {
		// Overlap warnings for each component are requested from the whole architecture.
		ArchitectureAssessmentInfo.ArchitectureComponentInfo result = new ArchitectureAssessmentInfo.ArchitectureComponentInfo(
				component.getName(), component.getPosition(), component.getDimension(),
				getMatchedTypes(component, typeToFileLookup), component.getStereotype(),
				annotatedArchitecture.getOverlapComponentsWarnings(component));
		// Children are converted recursively, depth first, in the order getChildren returns them.
		if (component.hasChildren()) {
			for (ComponentNode child : component.getChildren()) {
				result.addSubComponent(convertComponent(child, annotatedArchitecture, typeToFileLookup));
			}
		}
		return result;
	}

	/**
	 * Types matched by a component, mapped to their respective uniform path.
	 */
	private static Map<String, String> getMatchedTypes(ComponentNode component, ITypeToFileLookup typeToFileLookup) {
		Map<String, String> result = new HashMap<>();
		for (String type : component.getMatchedTypes()) {
			result.put(type, getFileForType(type, typeToFileLookup));
		}
		return result;
	}

	/**
	 * Resolves a type to the first file in the lookup's order; when the list is empty the type
	 * name itself is returned, so a type with no file maps to its own name rather than null.
	 */
	private static String getFileForType(String type, ITypeToFileLookup typeToFileLookup) {
		List<String> files = typeToFileLookup.getFilesForType(type);
		if (!files.isEmpty()) {
			return files.get(0);
		}
		return type;
	}

	/**
	 * Adds all dependency policies with their respective type dependencies to the assessment object
	 */
	private static void addDependencyPolicies(ArchitectureAssessmentInfo architectureAssessment,
			ArchitectureDefinition annotatedArchitecture, ITypeToFileLookup typeToFileLookup) {
		// Policies are added in the definition's sorted order, each carrying all of its type
		// dependencies with both ends resolved to files.
		for (DependencyPolicy policy : annotatedArchitecture.getSortedPolicies()) {
			String sourceComponent = policy.getSource().getName();
			String targetComponent = policy.getTarget().getName();
			ArchitectureAssessmentInfo.DependencyPolicyInfo dependencyPolicy = new ArchitectureAssessmentInfo.DependencyPolicyInfo(
					sourceComponent, targetComponent, policy.getType(), policy.getAssessment(), policy.getPoints());
			Set<TypeDependency> typeDependencies = policy.getTypeDependencies();
			for (TypeDependency typeDependency : typeDependencies) {
				dependencyPolicy.addDependency(createTypeDependencyInfo(typeDependency, typeToFileLookup));
			}
			architectureAssessment.addPolicy(dependencyPolicy);
		}
	}

	/**
	 * Both ends use getFileForType, so an unresolved type shows its own name as its file.
	 */
	public static ArchitectureAssessmentInfo.TypeDependencyInfo createTypeDependencyInfo(TypeDependency typeDependency,
			ITypeToFileLookup typeToFileLookup) {
		return new ArchitectureAssessmentInfo.TypeDependencyInfo(typeDependency.getSource(), typeDependency.getTarget(),
				getFileForType(typeDependency.getSource(), typeToFileLookup),
				getFileForType(typeDependency.getTarget(), typeToFileLookup));
	}

}
