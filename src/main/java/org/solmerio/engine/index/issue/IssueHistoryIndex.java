/*
 * Stores MelnevoIssue objects in a compressed keyed-object index, configured through a private
 * describer. The describer gives each issue's id, its list of keys (seven fixed ones plus the
 * issue's custom field names), an accessor and a value type per key, and byte conversion through
 * StorageUtils. Rollback does nothing, so branch timestamps leave stored issues unchanged.
 */
package org.solmerio.engine.index.issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Index for {@link MelnevoIssue}s.
 * 
 */
@AIndex(name = IssueHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED })
public class IssueHistoryIndex extends KeyedObjectIndexBase<MelnevoIssue> implements IProjectIndex {

	/** The index name */
	public static final String INDEX_NAME = "issue-history";

	/** Describer */
	private static final IKeyedObjectDescriber<MelnevoIssue> DESCRIBER = new IssueDescriber();

	/** Constructor */
	public IssueHistoryIndex(IStore store) {
		// One static describer is shared by every instance; its accessor map is only written in
		// its constructor.
		super(store, DESCRIBER);
	}

	/** Does nothing. */
	public void performRollback(Map<String, Long> timestampByBranch) {
		// nothing to do here
	}

	/** Describes {@link MelnevoIssue} */
	private static class IssueDescriber implements IKeyedObjectDescriber<MelnevoIssue> {
		/** Value accessors */
		private Map<String, Function<MelnevoIssue, String>> defaultValueAccessors = new HashMap<>();

		/** Constructor */
		private IssueDescriber() {
			defaultValueAccessors.put("subject", MelnevoIssue::getSubject);
			defaultValueAccessors.put("assignee", MelnevoIssue::getAssignee);
			defaultValueAccessors.put("author", MelnevoIssue::getAuthor);
			// Both timestamps are turned into date strings, and getType reports these two keys as
			// DATE.
			defaultValueAccessors.put("created",
					issue -> EKeyedObjectType.timestampToDateString(issue.getCreated()));
			defaultValueAccessors.put("updated",
					issue -> EKeyedObjectType.timestampToDateString(issue.getUpdated()));
			defaultValueAccessors.put("status", MelnevoIssue::getStatus);
			// The boolean becomes "true" or "false".
			defaultValueAccessors.put("closed", issue -> Boolean.toString(issue.isClosed()));
		}

		/** {@inheritDoc} */
		@Override
		public String getId(MelnevoIssue issue) {
			return issue.getId();
		}

		/** {@inheritDoc} */
		@Override
		public List<String> getKeys(MelnevoIssue issue) {
			List<String> result = new ArrayList<>();
			// Fixed keys come in HashMap iteration order, not insertion order; a custom field
			// named like a fixed key, e.g. "status", is listed twice.
			result.addAll(defaultValueAccessors.keySet());
			result.addAll(issue.getCustomFieldNames());
			return result;
		}

		/**
		 * Returns the accessor for the given key, falling back to the custom field of that name.
		 */
		public Function<MelnevoIssue, String> getValueAccessor(String key) {
			// Fixed keys win, so a custom field named like one of them is never read through this
			// method.
			Function<MelnevoIssue, String> accessor = defaultValueAccessors.get(key);
			if (accessor != null) {
				return accessor;
			}
			// Any other key, known or not, gets a lambda that reads the custom field of that name
			// when applied.
			return issue -> issue.getCustomFieldValue(key);
		}

		/** Returns the value type for the given key. */
		public EKeyedObjectType getType(String key) {
			// Only the two timestamp keys are DATE; every other key, custom fields included, is
			// STRING.
			switch (key) {
			case "created":
			case "updated":
				return EKeyedObjectType.DATE;
			default:
				return EKeyedObjectType.STRING;
			}
		}

		/** {@inheritDoc} */
		@Override
		public byte[] serialize(MelnevoIssue issue) throws StorageException {
			return StorageUtils.serialize(issue);
		}

		/** {@inheritDoc} */
		@Override
		public MelnevoIssue deserialize(byte[] value) throws StorageException {
			// The cast holds only for bytes written by serialize above.
			return (MelnevoIssue) StorageUtils.deserialize(value);
		}

	}
}
