/*
 * Brings the type index and the method-to-type mapping in line with the content delta. Deleted
 * paths are removed from both indexes first. Each added or changed file found in the content index
 * is then re-extracted: a type extractor chosen by the file's language yields its types, which are
 * stored with an MD5 digest of the text, and a method type extractor, where the language has one,
 * yields its methods by type. Results are gathered per path and written to each index in one call
 * after the loop.
 */
package org.solmerio.engine.index.dependencies;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Keeps the {@link TypeIndex} (and the {@link MethodToTypeMappingIndex}) up to
 * date with the content: the types of added or changed files are extracted by
 * the language's type extractor, deleted files are removed.
 */
@ASolmeRioProcessor(description = "Synchronizes the type index with the content.")
public class TypeIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The type index to write to. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "rw-index", description = "The type index to write to.")
	public TypeIndex typeIndex;

	/** The method to type mapping to write to. */
	@ASolmeRioFieldParameter(parameter = "method-to-type-map", attribute = "rw-index", description = "The method to type mapping to write to.")
	public MethodToTypeMappingIndex methodToTypeMappingIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		typeIndex.removeFiles(deletedPaths);
		methodToTypeMappingIndex.removeValues(deletedPaths);

		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		// Overall work is the number of changed paths, while work is only reported for non-null
		// elements.
		setOverallWork(changedPaths.size());
		PairList<String, TypeInfo> types = new PairList<>();
		PairList<String, SetMap<String, String>> methodTypes = new PairList<>();
		for (TokenElementInfo element : contentIndex.getValues(changedPaths)) {
			// Null elements are skipped, so they add nothing to either index and report no work.
			if (element == null) {
				continue;
			}
			String uniformPath = element.getUniformPath();
			String text = element.getText();
			// The digest is computed from the same text the types were extracted from, so each
			// stored entry records which content it describes.
			types.add(uniformPath, new TypeInfo(DependencyAnalysisFactory
					.createTypeExtractor(element.getLanguage(), uniformPath).extractTypes(uniformPath, text),
					Digester.createMD5Digest(text)));
			IMethodTypeExtractor methodTypeExtractor = DependencyAnalysisFactory
					.createMethodTypeExtractor(element.getLanguage());
			// The factory may return null for a language without method types; such files get no
			// entry in the method-to-type mapping.
			if (methodTypeExtractor != null) {
				methodTypes.add(uniformPath, methodTypeExtractor.extractMethodTypes(uniformPath, text));
			}
			workDone(1);
		}
		// Both indexes are written once with all collected pairs rather than once per file.
		typeIndex.setValues(types);
		methodToTypeMappingIndex.setValues(methodTypes);
		return null;
	}
}
