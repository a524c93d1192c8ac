package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Represents the current state during a {@link MethodTaintGraphGenerationAnalysis}, i.e. tracks all active references,
 * the current influences on them, and the position in the CFG of the method.
 */
public class MethodTaintGraphGenerationAnalysisState {

	/**
	 * Maintains for every {@link TaintGraphReferenceBase} a list of
	 * {@link TaintGraphReferenceBase}s that might have influenced it, i.e. its values are taken from the values of those
	 * references.
	 */
	private Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap;

	/**
	 * Maintains for every {@link String} variable (using lower case) the currently active corresponding
	 * {@link TaintGraphReferenceBase}.
	 */
	private Map<String, TaintGraphReferenceBase> currentReferences;

	/**
	 * The node of the {@link ControlFlowGraph} the analysis is currently at.
	 */
	private ControlFlowNode node;

	/**
	 * The identifier of the method this object belongs to / has analyzed.
	 */
	private final String methodIdentifier;

	public String getMethodIdentifier() {
		return methodIdentifier;
	}

	/**
	 * Takes both maps as given, without copying; the new state owns and mutates them from here on.
	 */
	private MethodTaintGraphGenerationAnalysisState(
			Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap,
			Map<String, TaintGraphReferenceBase> currentReferences, ControlFlowNode node, String methodIdentifer) {
		this.currentReferences = currentReferences;
		this.influenceMap = influenceMap;
		this.node = node;
		this.methodIdentifier = methodIdentifer;
	}

	/**
	 * Creates a new, empty state at the given node. This is used at the beginning of the method.
	 */
	public MethodTaintGraphGenerationAnalysisState(ControlFlowNode node, String methodIdentifier) {
		this(new HashMap<>(), new HashMap<>(), node, methodIdentifier);
	}

	/**
	 * Does a shallow clone of the given state
	 */
	public static MethodTaintGraphGenerationAnalysisState cloneFrom(
			MethodTaintGraphGenerationAnalysisState other) {
		// The two maps and the influence sets inside are copied, so adding to a set through either
		// state does not show in the other.
		Map<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> influenceMap = new HashMap<>();
		for (Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> entry : other.influenceMap.entrySet()) {
			influenceMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
		}
		Map<String, TaintGraphReferenceBase> currentReferences = new HashMap<>();
		currentReferences.putAll(other.currentReferences);
		return new MethodTaintGraphGenerationAnalysisState(influenceMap, currentReferences, other.node,
				other.methodIdentifier);
	}

	/**
	 * Does a shallow clone of the given state, but sets a new node
	 */
	public static MethodTaintGraphGenerationAnalysisState cloneFrom(
			MethodTaintGraphGenerationAnalysisState other, ControlFlowNode node) {
		MethodTaintGraphGenerationAnalysisState newState = cloneFrom(other);
		// The node is replaced after cloning, so the copy reports the new node id and compares
		// unequal to other.
		newState.node = node;
		return newState;
	}

	/**
	 * Creates a new state that joins on every level the states in the given list.
	 */
	static MethodTaintGraphGenerationAnalysisState join(List<MethodTaintGraphGenerationAnalysisState> states) {
		// An empty list yields null rather than a state, so callers must check for it.
		if (states.isEmpty()) {
			return null;
		}
		// The joined state takes node and method identifier from the first state only. It starts
		// empty, so the first state's references are copied in unjoined and its influence sets are
		// copied into fresh sets.
		MethodTaintGraphGenerationAnalysisState joinedState = new MethodTaintGraphGenerationAnalysisState(
				states.get(0).node, states.get(0).methodIdentifier);
		for (MethodTaintGraphGenerationAnalysisState inState : states) {
			joinedState.addNewReferencesAndInfluences(inState);
		}
		return joinedState;
	}

	/**
	 * The result holds the given references plus all their direct and indirect influences. An empty
	 * input gives an empty set.
	 */
	public Set<TaintGraphReferenceBase> getInfluencesRecursiveOn(Set<TaintGraphReferenceBase> references) {
		Set<TaintGraphReferenceBase> influences = new HashSet<>();
		for (TaintGraphReferenceBase reference : references) {
			influences.addAll(getInfluencesRecursiveOn(reference));
		}
		// Add original references
		influences.addAll(references);

		return influences;
	}

	/**
	 * Returns the reference and all references that influence it directly or through other
	 * references. Example: with {b -> {a}, a -> {p}}, asking for b gives {b, a, p}.
	 */
	public Set<TaintGraphReferenceBase> getInfluencesRecursiveOn(TaintGraphReferenceBase reference) {
		Set<TaintGraphReferenceBase> influences = new HashSet<>();
		Deque<TaintGraphReferenceBase> open = new ArrayDeque<>(Collections.singleton(reference));
		while (!open.isEmpty()) {
			TaintGraphReferenceBase current = open.pop();
			// References already collected are not followed again, so cycles end.
			if (influences.add(current)) {
				open.addAll(influenceMap.getOrDefault(current, Collections.emptySet()));
			}
		}
		return influences;
	}

	/**
	 * Joins the given state into this state.
	 *
	 * @return true if new information was found
	 */
	public boolean addNewReferencesAndInfluences(MethodTaintGraphGenerationAnalysisState inState) {
		// Start with whatever the influences of the incoming state added
		boolean newInfo = addInfluencesFrom(inState);

		// For every reference of the incoming state
		for (Entry<String, TaintGraphReferenceBase> inStateReferenceEntry : inState.currentReferences.entrySet()) {

			// Influences were merged above first, so the checks in joinReferencesWith already see
			// inState's influence sets in this map.
			TaintGraphReferenceBase inStateCurrentReference = inStateReferenceEntry.getValue();

			if (!containsReferenceFor(inStateReferenceEntry.getKey())) {
				// There is a new reference, no need to join
				newInfo = true;
				putReferenceFor(inStateReferenceEntry.getKey(), inStateCurrentReference);
			} else {
				// Uses |= so that an unchanged variable does not clear true from earlier ones.
				newInfo |= joinReferencesWith(inState, inStateReferenceEntry, inStateCurrentReference);
			}
		}

		return newInfo;
	}

	private boolean joinReferencesWith(MethodTaintGraphGenerationAnalysisState inState,
	                                   Entry<String, TaintGraphReferenceBase> inStateReferenceEntry,
	                                   TaintGraphReferenceBase inStateCurrentReference) {
		// no new information until we find some
		boolean newInfoFromInState = false;
		TaintGraphReferenceBase currentReference = getReferenceFor(inStateReferenceEntry.getKey());
		// This branch reports new information only when it adds to an existing set.
		if (!inState.containsInfluenceOn(inStateCurrentReference)) {
			// reference makes no influence for this variable
			if (containsInfluenceOn(currentReference)) {
				// just add the influence, if both states agree (must)
				newInfoFromInState = getInfluencesOn(currentReference).add(inStateCurrentReference);
			}
		} else if (currentReference.equals(inStateCurrentReference)
				|| isInfluencedByAll(currentReference, inState.getInfluencesOn(inStateCurrentReference))) {
			// already applied influence, nothing new for fixed point iteration
		} else {
			// We have something new
			newInfoFromInState = true;

			// Use field, parameter or method call if it's the same, and there was some influence on it before
			if (currentReference.getClass().equals(inStateCurrentReference.getClass())
					|| TaintAnalysisUtils.isFieldOrReturnValueForField(currentReference)
					&& TaintAnalysisUtils.isFieldOrReturnValueForField(inStateCurrentReference)) {

				// The SSA depends only on the node id: node 12 gives "12_join" for every join at
				// that node. The union below therefore also keeps any influences already stored
				// under newReference.
				TaintGraphReferenceBase newReference = currentReference.cloneWithNewSSA(node.getId() + "_join", null);
				Set<TaintGraphReferenceBase> currentRefInfluences = influenceMap.getOrDefault(currentReference,
						Collections.emptySet());

				// With no recorded influence, a parameter lists itself, so the joined reference
				// still leads back to the parameter's incoming value.
				if (currentRefInfluences.isEmpty()
						&& currentReference.getType() == EReferenceType.PARAMETER) {

					// parameter fields have an influence on itself from their original values
					currentRefInfluences = Collections.singleton(currentReference);
				}

				// we always need the union of the influences to grow monotonically
				@SuppressWarnings("unchecked")
				Set<TaintGraphReferenceBase> influenceSet = CollectionUtils.unionSet(currentRefInfluences,
						inState.influenceMap.getOrDefault(inStateCurrentReference, Collections.emptySet()),
						influenceMap.getOrDefault(newReference, Collections.emptySet()));

				putInfluenceOn(newReference, influenceSet);
				// The variable now points at the join reference. The old reference keeps its own
				// entry in influenceMap.
				putReferenceFor(inStateReferenceEntry.getKey(), newReference);

			} else if (inStateCurrentReference.getType() == EReferenceType.LOCAL) {
				// The reference types differ and the inState has a local reference: use the one from inState
				putReferenceFor(inStateReferenceEntry.getKey(), inStateCurrentReference);
			} else {
				// The reference types differ and inState's reference is not local: nothing changes
				newInfoFromInState = false;
			}
		}

		// True when the differing-influence branch changed a reference, or an influence was added.
		return newInfoFromInState;
	}

	private boolean addInfluencesFrom(MethodTaintGraphGenerationAnalysisState inState) {
		boolean newInfo = false;

		// influenceMap only is a fixed point lattice, if always the union is used; same applies to currentReferences

		for (Entry<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> inStateInfluenceEntry :
				inState.influenceMap.entrySet()) {
			Set<TaintGraphReferenceBase> influenceEntry = getInfluencesOn(inStateInfluenceEntry.getKey());

			// A missing key gets a fresh set, so incoming sets are copied, not shared. Existing
			// sets are extended in place.
			if (!containsInfluenceOn(inStateInfluenceEntry.getKey())) {
				// a new influence spawned

				newInfo = true;
				influenceEntry = new HashSet<>();
				putInfluenceOn(inStateInfluenceEntry.getKey(), influenceEntry);
			}

			// addAll is true only if the set actually grew, which keeps the fixed point iteration
			// finite.
			newInfo |= influenceEntry.addAll(inStateInfluenceEntry.getValue());
		}

		return newInfo;
	}

	private boolean containsInfluenceOn(TaintGraphReferenceBase reference) {
		return influenceMap.containsKey(reference);
	}

	/**
	 * Checks if all potential influences are contained within the set of influences for the given reference.
	 *
	 * @param reference            The reference for which the containment relationship should be checked.
	 * @param potentialInfluences  The set of influences to be checked.
	 */

	private boolean isInfluencedByAll(TaintGraphReferenceBase reference,
	                                  Set<TaintGraphReferenceBase> potentialInfluences) {
		// With no entry, the result is false even for an empty potentialInfluences.
		if (containsInfluenceOn(reference)) {
			Set<TaintGraphReferenceBase> influences = getInfluencesOn(reference);
			return influences.containsAll(potentialInfluences);
		} else {
			return false;
		}
	}

	private Set<TaintGraphReferenceBase> getInfluencesOn(TaintGraphReferenceBase reference) {
		// Null when there is no entry; callers check containsInfluenceOn first.
		return influenceMap.get(reference);
	}

	public UnmodifiableMap<TaintGraphReferenceBase, Set<TaintGraphReferenceBase>> getUnmodifiableInfluenceMap() {
		return CollectionUtils.asUnmodifiable(influenceMap);
	}

	public void putInfluenceOn(TaintGraphReferenceBase reference, Set<TaintGraphReferenceBase> influences) {
		// The set is stored as given; later additions to it change this state.
		influenceMap.put(reference, influences);
	}

	public UnmodifiableMap<String, TaintGraphReferenceBase> getUnmodifiableReferenceMap() {
		return CollectionUtils.asUnmodifiable(currentReferences);
	}

	public void putReferenceFor(String referenceName, TaintGraphReferenceBase reference) {
		// No case folding happens here; callers must pass the lower-cased name used as key
		// throughout.
		currentReferences.put(referenceName, reference);
	}

	public boolean containsReferenceFor(String referenceName) {
		return currentReferences.containsKey(referenceName);
	}

	public TaintGraphReferenceBase getReferenceFor(String referenceName) {
		return currentReferences.get(referenceName);
	}

	/**
	 * Returns all tracked field references in the current state of the analysis
	 */
	public Set<TaintGraphField> getFieldReferences() {
		// The cast relies on every FIELD-typed reference being a TaintGraphField.
		return currentReferences.entrySet().stream().map(entry -> entry.getValue()).filter(
				reference -> reference.getType() == EReferenceType.FIELD).map(
				field -> (TaintGraphField) field).collect(Collectors.toSet());
	}

	@Override
	public String toString() {
		return currentReferences + "\n" + influenceMap;
	}

	@Override
	public int hashCode() {
		// Mixes in mutable maps, so the hash changes as the state changes. methodIdentifier takes
		// no part in hash or equality.
		return node.hashCode() + currentReferences.hashCode() + influenceMap.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MethodTaintGraphGenerationAnalysisState)) {
			return false;
		}
		MethodTaintGraphGenerationAnalysisState other = (MethodTaintGraphGenerationAnalysisState) obj;
		// States at different nodes are never equal, even with identical maps.
		return node.equals(other.node) && currentReferences.equals(other.currentReferences) && influenceMap
				.equals(other.influenceMap);
	}

	/**
	 * Gets all MethodCallReferences encountered during the generation analysis.
	 */
	public Set<MethodCallReference> getMethodCallReferences() {
		// Only influenceMap keys are scanned; references present only in currentReferences are not
		// reported.
		return influenceMap
				.keySet()
				.stream()
				.filter(key -> key.getType() == EReferenceType.METHOD_CALL_INPUT)
				.map(key -> (MethodCallInputValueReference) key)
				.map(ref -> ref.getMethodCallReference())
				.collect(Collectors.toSet());
	}

	public int getCFGNodeId() {
		return node.getId();
	}

}
