/*
 * Serves the project notification rules of the current user as a global service. The shared
 * behaviour comes from NotificationRuleServiceBase, and this subclass only fixes the rules type
 * and the global index the service works on.
 */
package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.project.ProjectNotificationRules;
import com.melnevo.index.notifications.project.ProjectNotificationRulesIndex;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service for the project notification rules of the current user. */
@ASolmeRioService(id = "project-notification-rules", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Reads and stores the project notification rules of the current user: "
		+ "mails sent when a metric of a project violates a threshold after a commit.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ProjectNotificationRules", description = "Returns the rules of the current user.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "Success", description = "Stores the rules (JSON) of the current user.")
public class ProjectNotificationRuleService extends NotificationRuleServiceBase<ProjectNotificationRules> {

	/** Constructor. */
	public ProjectNotificationRuleService() {
		// Hands the rules class to the base class, which is generic over that same type; the two
		// must agree, because getIndex below returns an index of ProjectNotificationRules.
		super(ProjectNotificationRules.class);
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<ProjectNotificationRules> getIndex() throws StorageException {
		// Opens the index through the global storage system rather than a project's, matching the
		// GLOBAL scope declared on the class; a StorageException while opening passes on to the
		// caller.
		return getGlobalStorageSystem().openGlobalIndex(ProjectNotificationRulesIndex.class, null);
	}
}
