/*
 * Exposes group synchronization with a remote server as a global service answering GET requests,
 * declared through the annotations. Per its documented method, it synchronizes every group and the
 * users in them, or just one group when a name is given, and groups deleted remotely lose their
 * users but are kept so that their access rights stay. The code only supplies the strategy, asking
 * the given authentication tool provider for a group synchronization strategy built from the
 * option index and server name.
 */
package com.melnevo.service.authenticate;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceStrategyBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service for synchronizing all groups, or a single group, with a remote server. */
@ASolmeRioService(id = "synchronize-groups", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for synchronizing all groups in Melnevo with a remote server.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "List<String> containing names of synchronized groups or String with the " +
				"synchronized group name",
		description = "Synchronizes all groups with a remote server. Will also automatically update all users in the "
				+ "groups."
				+ "In case groups are deleted on the server, the process will remove all users (and additional remote "
				+ "server "
				+ "information) from them, but will not delete them, in order to preserve access rights."
				+ "Supports synchronization of a single group."
)
@ASolmeRioServiceParameterDocs({
		// Unlike the other two parameters, group is not marked required; the documented return
		// value is a list of synchronized group names, or a single name when one group is
		// synchronized.
		@ASolmeRioServiceParameterDoc(
				name = "server-name",
				description = "The name of the remote server.",
				required = true
		),
		@ASolmeRioServiceParameterDoc(
				name = "server-type",
				description = "The type of the remote server (e.g. ldap or crowd).",
				required = true
		),
		@ASolmeRioServiceParameterDoc(
				name = "group",
				description = "The name of that group that should be synchronized."
		)
})
public class GroupSynchronizeService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider provider,
																		  String serverName, ServerOptionIndex index)
			throws StorageException, BadRequestException {
		// Exceptions from strategy creation propagate unchanged, and the service's logger goes to
		// the provider with the index and server name.
		return provider.createGroupSynchronizeStrategy(index, serverName, getLogger());
	}
}
