/*
 * Exposes importing a single group from a remote server as a global service answering GET
 * requests; its id, parameters and documented return value all come from the annotations. The code
 * only supplies the strategy: it asks the given authentication tool provider for a group import
 * strategy built from the option index and server name and returns it to the caller.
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

/** Service for importing a group from a remote server. */
@ASolmeRioService(id = "import-group", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Service for importing Melnevo groups from a remote server.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "List<String> containing names of imported users from the imported group",
		description = "Imports one group from a remote server."
)
@ASolmeRioServiceParameterDocs({
		// The group parameter names the one group to import and, like the server name and type, is
		// marked required; nothing in this class reads these parameters itself.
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
				description = "The name of the group that should be imported.",
				required = true
		)
})
public class GroupImportService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider provider,
																		  String serverName, ServerOptionIndex index)
			throws StorageException, BadRequestException {
		// Exceptions from strategy creation propagate unchanged; the service's logger is passed to
		// the provider together with the index and server name.
		return provider.createGroupImportStrategy(index, serverName, getLogger());
	}
}
