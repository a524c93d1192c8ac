package com.melnevo.index.task;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.engine.service.shared.data.Task;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Index for {@link Task}. */
@AIndex(name = TaskIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP })
public class TaskIndex extends SerializationBasedValueIndexBase<Task> implements IProjectIndex {

	/** The index name in the backend. */
	public static final String INDEX_NAME = "tasks";

	/** Creates this index on the given store. */
	public TaskIndex(IStore store) {
		super(store);
	}

	/**
	 * Sets the task for the given id. If no task for this particular id exists yet, it is created.
	 */
	public void setTask(int id, Task task) throws StorageException {
		// Zero and above are accepted. The id is stored under its decimal string form as the key.
		CCSMAssert.isTrue(id >= 0, "id must be positive");

		setValue(String.valueOf(id), task);
	}

	/** Returns all tasks for which the status is OPEN. */
	public List<Task> getOpenTasks() throws StorageException {
		// Loads every stored task and filters by status in memory, so the cost grows with the
		// total task count.
		List<Task> allTasks = this.getAllEntries().extractSecondList();

		List<Task> openTasks = TaskUtils.filterTasksByStatus(allTasks, EnumSet.of(ETaskStatus.OPEN));

		return openTasks;
	}
}
