package com.melnevo.core.authenticate.tfs;

import org.solmerio.engine.service.shared.data.EAuthenticationTool;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;

/** Synchronizes the groups and users of a TFS authorization server on the schedule of its option. */
public class TfsAuthorizationSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

	/** {@inheritDoc} */
	@Override
	protected IAuthenticationToolProvider getToolProvider() {
		return new TfsAuthorizationProvider();
	}

	/** {@inheritDoc} */
	@Override
	protected EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.TFS;
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ServerDescriptionBase> getDescriptionClass() {
		return TfsAuthorizationServerDescription.class;
	}
}
