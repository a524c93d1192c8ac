package com.melnevo.index.simulink.content;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.builder.ModelBuildingParameters;
import org.solmerio.lib.simulink.builder.SimulinkModelBuilder;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Reads Simulink files from the binary element index and records them in the
 * source code index.
 *
 * The stored content of a Simulink element in the source code index does not
 * consist of the textual representation of the model.
 *
 * Instead, we store a placeholder text for each model which just notes that the
 * model exists and adds a check sum of the binary data.
 */
@ASolmeRioProcessor(description =
        "Synchronizes Matlab Simulink files from the binary element index to the source code index "
                + "and performs basic content preprocessing.")
public class SimulinkFileSynchronizer extends SolmeRioProcessorBase {

	/** The resource type of Simulink model objects recorded in the source code index */
	public static final String SIMULINK_RESOURCE_TYPE = "Simulink Model";

	/** The binary element index */
	private BinaryElementIndex binaryElementIndex;

	/** The KeyDelta of the {@link #binaryElementIndex} */
	private KeyDelta binaryElementDelta;

	/** The token-based element output index. */
	@ASolmeRioFieldParameter(parameter = "basic-token-elements", attribute = "rw-index", description = "The output index.")
	public BasicTokenElementIndex basicTokenElementIndex;

	/** The resource type for model files. */
	@ASolmeRioFieldParameter(parameter = "ext-resource-type", attribute = "rw-index", description = "Extended resource type.")
	public ExtendedResourceTypeIndex extendedResourceTypeIndex;

	/** The index with info about the parsed Simulink models. */
	@ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "rw-index", description = "Simulink model info.")
	public SimulinkModelInfoIndex modelInfoIndex;

	/**
	 * Setter for input parameter
	 */
	@ASolmeRioParameter(name = "binary-content", minOccurrences = 1, maxOccurrences = 1, description = "The input data.")
	public void setBinaryElementData(@ASolmeRioAttribute(name = "r-index", description = "The index.") BinaryElementIndex index,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.binaryElementIndex = index;
		this.binaryElementDelta = delta;
	}

	@Override
	public Void process() throws SolmeRioException {
		// Deletions are handled before additions. Only .mdl and .slx keys are removed from the
		// three output indexes, and nothing is called when none was deleted.
		List<String> deletedKeys = filterSimulinkModels(binaryElementDelta.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			basicTokenElementIndex.removeValues(deletedKeys);
			extendedResourceTypeIndex.removeValues(deletedKeys);
			modelInfoIndex.removeByUniformPaths(deletedKeys);
		}

		// The loop pairs changedKeys.get(i) with binaryContent.get(i), so the values must come
		// back in key order.
		List<String> changedKeys = filterSimulinkModels(binaryElementDelta.getAddedOrChangedKeysAsStrings());
		List<byte[]> binaryContent = binaryElementIndex.getValues(changedKeys);

		PairList<String, BasicTokenElementInfo> elementValues = new PairList<>();
		PairList<String, String> typeValues = new PairList<>();
		for (int i = 0; i < changedKeys.size(); i++) {
			String uniformPath = changedKeys.get(i);
			// The stored content does not contain the actual model. Instead, we store a
			// placeholder content and check sum, so that models with identical binary data
			// get identical content.
			elementValues.add(uniformPath,
					new BasicTokenElementInfo(uniformPath, ELanguage.LINE,
							"Model placeholder. Check sum: " + Digester.createMD5Digest(binaryContent.get(i)),
							Collections.emptyList(), Collections.emptyList()));
			typeValues.add(uniformPath, SIMULINK_RESOURCE_TYPE);

			// Models that fail to parse become null here. The stored model info is then only
			// removed, while the placeholder and resource type are still written below.
			modelInfoIndex.addOrUpdateModel(uniformPath, parseModel(uniformPath, binaryContent.get(i)));
		}

		// Nothing is written when no Simulink model was added or changed.
		if (!elementValues.isEmpty()) {
			basicTokenElementIndex.setValues(elementValues);
			extendedResourceTypeIndex.setValues(typeValues);
		}

		return null;
	}

	/**
	 * Parses Simulink models.
	 *
	 * Returns null and logs a warning if the model cannot be parsed.
	 */
	private SimulinkModel parseModel(String uniformPath, byte[] bytes) {
		try {
			return parseModelFromData(uniformPath, bytes, getLogger());
		} catch (IOException | SimulinkModelBuildingException e) {
			// Parse errors are logged and swallowed, so one broken model does not abort processing
			// of the other changed models.
			getLogger().warn("Encountered unparsable Simulink model: " + uniformPath + ": " + e.getMessage(), e);
			return null;
		}
	}

	/** Parses the Simulink model of the given data. */
	public static SimulinkModel parseModelFromData(String uniformPath, byte[] bytes, ILogger logger)
			throws IOException, SimulinkModelBuildingException {
		// Both the stream and the builder are closed by try-with-resources, even when building
		// throws.
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
				SimulinkModelBuilder modelBuilder = new SimulinkModelBuilder(inputStream, logger, uniformPath, null)) {
			return modelBuilder.buildModel(new ModelBuildingParameters().setGuessMdlEncoding(true)
					.setPreserveUnconnectedLines(true));
		}
	}

	/**
	 * Filters the given list of uniform paths and only retains those that point to Simulink models (ending in .mdl or .slx)
	 */
	public static List<String> filterSimulinkModels(List<String> paths) {
		return CollectionUtils.filter(paths, SimulinkFileSynchronizer::isSimulinkPath);
	}

	/** @see #filterSimulinkModels(List) */
	public static boolean isSimulinkPath(String path) {
		// Only the path suffix is checked. The file content is never inspected.
		return StringUtils.endsWithOneOf(path, ".mdl", ".slx");
	}

}
