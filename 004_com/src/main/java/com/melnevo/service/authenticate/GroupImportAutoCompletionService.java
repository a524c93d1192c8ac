/*
 * Exposes group-name auto-completion as a global web-UI service answering GET requests, declared
 * entirely through the service annotations. The only code is the strategy hook: it asks the given
 * authentication tool provider for a group auto-completion strategy built from the option index
 * and server name and returns it to its caller.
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
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service for fetching available groups in Melnevo from a remote server during auto-completion. */
@ASolmeRioService(id = "group-auto-completion", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for providing group name auto-completion suggestions.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "The suggested group names.",
		description = "Returns a list of suggested group names for auto-completion."
)
@ASolmeRioServiceParameterDocs({
		// All three parameters are marked required in the documentation; this class's own code
		// reads none of them and receives only a server name and an option index through
		// getServiceStrategy.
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
				name = "input",
				description = "The current input that should be auto-completed.",
				required = true
		)
})
public class GroupImportAutoCompletionService extends AuthenticationToolServiceBase {

	/** {@inheritDoc} */
	@Override
	protected AuthenticationToolServiceStrategyBase<?> getServiceStrategy(IAuthenticationToolProvider provider,
																		  String serverName, ServerOptionIndex index)
			throws StorageException, BadRequestException {
		// Any StorageException or BadRequestException thrown while the provider creates the
		// strategy propagates unchanged; the service's own logger is passed along with the index
		// and server name.
		return provider.createGroupAutoCompletionStrategy(index, serverName, getLogger());
	}
}
