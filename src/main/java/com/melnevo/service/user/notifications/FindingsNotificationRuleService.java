/*
 * Serves the findings notification rules of the current user as a global service. The shared
 * behaviour comes from NotificationRuleServiceBase, and this subclass only fixes the rules type
 * and the global index the service works on.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.findings.FindingsNotificationRules;
import com.melnevo.index.notifications.findings.FindingsNotificationRulesIndex;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service for the findings notification rules of the current user. */
@ASolmeRioService(id = "findings-notification-rules", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Reads and stores the findings notification rules of the current user: "
		+ "mails sent when a commit of a project adds findings or changes code with findings.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingsNotificationRules", description = "Returns the rules of the current user.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "Success", description = "Stores the rules (JSON) of the current user.")
public class FindingsNotificationRuleService extends NotificationRuleServiceBase<FindingsNotificationRules> {

	/** Constructor. */
	public FindingsNotificationRuleService() {
		// Hands the rules class to the base class, which is generic over that same type; the two
		// must agree, because getIndex below returns an index of FindingsNotificationRules.
		super(FindingsNotificationRules.class);
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<FindingsNotificationRules> getIndex() throws StorageException {
		// Opens the index through the global storage system rather than a project's, which matches
		// the GLOBAL scope declared on the class; a StorageException while opening passes straight
		// to the caller.
		return getGlobalStorageSystem().openGlobalIndex(FindingsNotificationRulesIndex.class, null);
	}
}
