package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.melnevo.index.testgap.MethodLastTestedIndex.AccessKey;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

public class TestInfoMergeUtils {

	/**
	 * Transfers the last tested timestamps of the parent commits into the new
	 * {@link MethodLastTestedIndex}. For every method in the
	 * {@link MethodInfoIndex}, the timestamps of its predecessors on the parent
	 * branches are looked up and the latest one is stored for the method.
	 *
	 * @param parentCommits                         the descriptor of the parent commits from which test info should be obtained
	 * @param methodInfoIndex                       the method info index providing the methods and their predecessors
	 * @param methodLastTestedIndexesOfParents      the last coverage indices of the parent commits whose data should be transferred
	 * @param newMethodLastTestedIndex              the most recent last coverage index, in which the inherited timestamps will be inserted
	 * @param oldPartitionToLastUpdateMaps          Partition to last update maps for the parents.
	 */
	public static void mergeTestInfos(List<CommitDescriptor> parentCommits, MethodInfoIndex methodInfoIndex,
									  MethodLastTestedIndex[]  methodLastTestedIndexesOfParents, MethodLastTestedIndex newMethodLastTestedIndex,
									  List<Map<String, Long>> oldPartitionToLastUpdateMaps) throws StorageException {
		// Position i of this list must match index i of methodLastTestedIndexesOfParents and
		// oldPartitionToLastUpdateMaps, so the parent commits must be given in the same order.
		List<String> branches = CollectionUtils.map(parentCommits, CommitDescriptor::getBranchName);

		// collect all methods of the method info index
		List<AssociatedMethodInfo> methods = getAllMethodInfos(methodInfoIndex);

		// for every method there could be one or multiple predecessor methods
		List<AssociatedMethodTimestamp> testInfosFromAllPredecessors = getTestInfosOfPredecessors(methodLastTestedIndexesOfParents, methods, branches, oldPartitionToLastUpdateMaps);

		// store the latest timestamp per method
		storeLatestTimestamp(newMethodLastTestedIndex, testInfosFromAllPredecessors);
	}

	private static List<AssociatedMethodInfo> getAllMethodInfos(MethodInfoIndex methodInfoIndex)
			throws StorageException {
		List<AssociatedMethodInfo> methods = new ArrayList<>();
		methodInfoIndex.getAllEntries().forEach((methodKey, methodInfoContainer) -> {
			methods.addAll(methodInfoContainer.getAllMethodInfos(methodKey));
		});
		return methods;
	}

	private static List<AssociatedMethodTimestamp> getTestInfosOfPredecessors(MethodLastTestedIndex[] oldMethodLastTestedIndexes, List<AssociatedMethodInfo> methods,
																		   List<String> branches, List<Map<String, Long>> oldPartitionToLastUpdateMaps) throws StorageException {
		List<AssociatedMethodTimestamp> timestampsForMethodKeys = new ArrayList<>();
		// The loop is bounded by the number of branches, so the index array and the map list must
		// be at least that long.
		for(int i = 0; i < branches.size(); i++){
			// this list contains the test info associated with the method key of the predecessor of this method
			timestampsForMethodKeys.addAll(getPredecessorTimestampsAndUpdateKey(oldMethodLastTestedIndexes[i], methods,
					branches.get(i), oldPartitionToLastUpdateMaps.get(i)));
		}
		return timestampsForMethodKeys;
	}

	private static List<AssociatedMethodTimestamp> getPredecessorTimestampsAndUpdateKey(MethodLastTestedIndex oldMethodLastTestedIndex, List<AssociatedMethodInfo> methods, String branch, Map<String, Long> oldPartitionToLastUpdateMap) throws StorageException {
		// This map is keyed by the predecessor's key string. If two methods name the same
		// predecessor, the later one in the list replaces the earlier one.
		Map<String, AssociatedMethodInfo> predecessorsToMethodsMap = getPredecessorsOnBranch(methods, branch);

		// this list contains the test info associated with the method key of the predecessor of this method
		List<AssociatedMethodTimestamp> timestampsForMethodKeys = new ArrayList<>();

		// these predecessor methods associated with test info are used as methodkeys for the MethodInfoIndex of the new commit
		for (AssociatedMethodTimestamp timestamp : oldMethodLastTestedIndex.getTimestampsForMethodKeys(new ArrayList<>(predecessorsToMethodsMap.keySet()), oldPartitionToLastUpdateMap)) {
			String methodKey = getKey(timestamp);
			// The lookup only finds a method if getKey builds the same string as the predecessor
			// keys collected from the method infos.
			AssociatedMethodInfo method = predecessorsToMethodsMap.get(methodKey);

			// update key of the timestamp, so the timestamp is associated with right method in the new partition
			AssociatedMethodTimestamp withAssociatedMethod = timestamp.withAssociatedMethod(method);
			timestampsForMethodKeys.add(withAssociatedMethod);
		}
		return timestampsForMethodKeys;
	}

	/**
	 * Returns the serialized method id, used as the key on the {@link MethodLastTestedIndex}
	 */
	private static String getKey(AssociatedMethodTimestamp timestamp) {
		return MethodInfoIndex.makeKeyFromPathAndRegion(timestamp.getUniformPath(), timestamp.getAssociatedRegion());
	}

	private static Map<String, AssociatedMethodInfo> getPredecessorsOnBranch(List<AssociatedMethodInfo> methods, String branch) {
		Map<String, AssociatedMethodInfo> predecessors = new HashMap<>();
		for (AssociatedMethodInfo method : methods) {
			Pair<CommitDescriptor, String> predecessorInBranch = method.extractPredecessorInBranch(branch);
			// Methods without a predecessor on this branch contribute no key.
			if (predecessorInBranch != null) {
				// dummy methodinfo serve a the initial predecessors, which are null and dont need to be transfered to
				// the new commit
				predecessors.put(predecessorInBranch.getSecond(), method);
			}
		}
		return predecessors;
	}

	private static void storeLatestTimestamp(MethodLastTestedIndex newMethodLastTestedIndex, List<AssociatedMethodTimestamp> testInfosFromAllPredecessors) throws StorageException {
		// The same method can get timestamps from several parent branches, and the merge function
		// keeps the latest. For example, 300 and 200 give 300. Without a merge function, toMap
		// would throw IllegalStateException on the duplicate key.
		Map<AccessKey, Long> maxima = testInfosFromAllPredecessors.stream().collect(Collectors.toMap(
				info -> new AccessKey(
						info.getPartition(),
						info.getUniformPath(),
						info.getAssociatedRegion()),
				AssociatedMethodTimestamp::getTimestamp, Math::max));
		PairList<AccessKey, Long> lastTestedTimestamps = new PairList<>(maxima);
		newMethodLastTestedIndex.setLastTestedTimestamps(lastTestedTimestamps, 0);
	}

}
