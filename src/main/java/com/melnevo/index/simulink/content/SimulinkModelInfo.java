package com.melnevo.index.simulink.content;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.simulink.model.SimulinkElementBase;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Relevant property info for model files.
 *
 * Gets serialized into the {@link SimulinkModelInfoIndex}.
 */
public class SimulinkModelInfo implements Serializable {

	/**
	 * Instances are stored with Java serialization. Changing this value or the fields makes
	 * entries already in the index unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The name of the model. */
	private final String modelName;
	/** All block IDs contained in the model, sorted. */
	private final List<String> blockIds;

	public SimulinkModelInfo(SimulinkModel model) {
		this.modelName = model.getName();

		// Sorting makes the stored list independent of the depth-first traversal order, so equal
		// models yield equal info.
		this.blockIds = CollectionUtils.map(SimulinkUtils.listBlocksDepthFirst(model), SimulinkElementBase::getId);
		Collections.sort(blockIds);
	}

	public String getModelName() {
		return modelName;
	}

	public List<String> getBlockIds() {
		return blockIds;
	}
}
