package com.melnevo.core.authenticate.crowd;

import org.solmerio.engine.service.shared.data.EAuthenticationTool;

import com.melnevo.core.authenticate.base.AuthenticationToolProviderBase;

/** The Crowd provider: Crowd servers only log users in; their users and groups are not imported. */
public class CrowdProvider extends AuthenticationToolProviderBase<CrowdServerDescription> {

	/** {@inheritDoc} */
	@Override
	public Class<CrowdServerDescription> getServerDescriptionClass() {
		return CrowdServerDescription.class;
	}

	/** {@inheritDoc} */
	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}
}
