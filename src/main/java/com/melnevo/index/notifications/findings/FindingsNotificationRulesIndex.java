package com.melnevo.index.notifications.findings;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The findings notification rules of each user, by user name. */
@AIndex(name = FindingsNotificationRulesIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class FindingsNotificationRulesIndex extends SerializationBasedValueIndexBase<FindingsNotificationRules>
		implements IGlobalIndex {

	/** The name of the index (the store the storage migrations name). */
	public static final String INDEX_NAME = "findings-notification-rules";

	/** Constructor. */
	public FindingsNotificationRulesIndex(IStore store) {
		super(store);
	}
}
