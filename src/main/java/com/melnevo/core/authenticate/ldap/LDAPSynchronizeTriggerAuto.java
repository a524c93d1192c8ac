package com.melnevo.core.authenticate.ldap;

import org.solmerio.engine.service.shared.data.EAuthenticationTool;

import com.melnevo.core.authenticate.base.AuthenticationToolSynchronizeTriggerAutoBase;
import com.melnevo.core.authenticate.base.IAuthenticationToolProvider;
import com.melnevo.core.authenticate.base.ServerDescriptionBase;

/** Synchronizes the groups and users of an LDAP server on the schedule of its option. */
public class LDAPSynchronizeTriggerAuto extends AuthenticationToolSynchronizeTriggerAutoBase {

	/** {@inheritDoc} */
	@Override
	protected IAuthenticationToolProvider getToolProvider() {
		return new LDAPProvider();
	}

	/** {@inheritDoc} */
	@Override
	protected EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.LDAP;
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends ServerDescriptionBase> getDescriptionClass() {
		return LDAPServerDescription.class;
	}
}
