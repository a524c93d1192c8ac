package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Base class of the findings indexes: the findings of each file, in partitions
 * (one per analysis). When findings are stored, the project's findings schema
 * decides on them: findings of a type switched off are dropped, and findings of
 * a type set to red or yellow get that assessment.
 */
public abstract class FindingsIndexBase extends PartitionedIndexBase<ArrayList<IndexFinding>> {

	/** Constructor. */
	protected FindingsIndexBase(IStore store) {
		super(store);
	}

	/** Stores the findings of the given files in the partition, applying the findings schema. */
	public void setFindings(String partition, PairList<String, ? extends List<IndexFinding>> findingsByPath,
			FindingsSchema schema) throws StorageException {
		PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
		for (int i = 0; i < findingsByPath.size(); i++) {
			values.add(findingsByPath.getFirst(i), applySchema(findingsByPath.getSecond(i), schema));
		}
		setValues(partition, values);
	}

	/** Stores the findings of one file in the partition, applying the findings schema. */
	public void setFindings(String partition, String uniformPath, List<IndexFinding> findings,
			FindingsSchema schema) throws StorageException {
		PairList<String, ArrayList<IndexFinding>> values = new PairList<>();
		values.add(uniformPath, applySchema(findings, schema));
		setValues(partition, values);
	}

	/** Returns the findings left after applying the schema, with their assessment set. */
	private static ArrayList<IndexFinding> applySchema(List<IndexFinding> findings, FindingsSchema schema) {
		ArrayList<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : findings) {
			FindingTypeDescription type = null;
			if (schema != null) {
				type = schema.getFindingType(finding.getCategoryName(), finding.getGroupName());
			}
			if (type == null || type.getEnablement() == EFindingEnablement.AUTO) {
				result.add(finding);
			} else if (type.getEnablement() == EFindingEnablement.RED) {
				finding.setAssessment(ETrafficLightColor.RED);
				result.add(finding);
			} else if (type.getEnablement() == EFindingEnablement.YELLOW) {
				finding.setAssessment(ETrafficLightColor.YELLOW);
				result.add(finding);
			}
		}
		return result;
	}

	/** Returns the findings of the given files in the partition (null for unknown files). */
	public List<ArrayList<IndexFinding>> getFindings(String partition, List<String> uniformPaths)
			throws StorageException {
		return getValues(partition, uniformPaths);
	}

	/** Removes the findings of the given files from the partition. */
	public void removeFindings(String partition, List<String> uniformPaths) throws StorageException {
		store.removeWithStrings(makeKeys(partition, uniformPaths));
	}

	/** Removes all findings of the given partitions. */
	public void removeFindings(List<String> partitions) throws StorageException {
		for (String partition : partitions) {
			store.remove(StorageUtils.listKeysStartingWith(makeKey(partition, ""), store));
		}
	}

	/** Returns the findings of all files of all partitions, by partition key (partition and path). */
	public PairList<String, ArrayList<IndexFinding>> getAllFindings() throws StorageException {
		PairList<String, ArrayList<IndexFinding>> result = new PairList<>();
		for (String partition : getPartitions()) {
			List<String> keys = new ArrayList<>();
			for (byte[] key : StorageUtils.listKeysStartingWith(makeKey(partition, ""), store)) {
				keys.add(splitKey(StringUtils.bytesToString(key)).getSecond());
			}
			List<ArrayList<IndexFinding>> values = getValues(partition, keys);
			for (int i = 0; i < keys.size(); i++) {
				result.add(makeKey(partition, keys.get(i)), values.get(i));
			}
		}
		return result;
	}
}
