/*
 * Synchronizes groups asynchronously against a TFS authorization server, using per-instance
 * credentials. It checks that a stored group still exists by looking it up by id with those
 * credentials. It hands the same credentials to each import strategy it creates, so existence
 * checks and imports run under one login. It also names the manual TFS synchronize trigger class
 * for the base class.
 */
package com.melnevo.core.authenticate.tfs;

import com.melnevo.core.authenticate.base.AsynchronousGroupSynchronizeStrategyBase;
import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.GroupImportStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * TFS implementation of group synchronize strategy base. Instead of just one static authentication, this version uses
 * instance-specific credentials.
 */
public class TfsGroupSynchronizeStrategy
		extends AsynchronousGroupSynchronizeStrategyBase<TfsAuthorizationServerDescription> {

/**
 * Set only in the constructor; used for the id lookup and passed to each created import strategy.
 */
private AccountCredentialsOption credentials;

	public TfsGroupSynchronizeStrategy(NamedServer<TfsAuthorizationServerDescription> server,
			AccountCredentialsOption credentials, ILogger logger) {
		super(server, logger);
		this.credentials = credentials;
	}

	@Override
	protected boolean groupExists(ServerOptionIndex optionIndex, UserGroup group)
			throws AuthenticationToolServiceException {

		// A group counts as existing exactly when the id lookup returns non-null.
		return TfsAuthorizationUtils.findGroupById(credentials, group) != null;
	}

	@Override
	protected GroupImportStrategyBase<TfsAuthorizationServerDescription> createGroupImportStrategy(
			NamedServer<TfsAuthorizationServerDescription> server, ILogger logger) {
		return new TfsGroupImportStrategy(server, credentials, logger);
	}

	@Override
	protected Class<? extends PrivilegedTriggerBase> getTriggerClass() {
		// Going through the raw Class type lets this cast compile without a static check; it is
		// unchecked at runtime.
		return (Class<? extends PrivilegedTriggerBase>) (Class) TfsAuthorizationSynchronizeTriggerManual.class;
	}
}
