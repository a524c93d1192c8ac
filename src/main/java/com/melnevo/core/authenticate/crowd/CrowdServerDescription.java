package com.melnevo.core.authenticate.crowd;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.core.authenticate.base.ServerDescriptionBase;

/** Server option: a Crowd server that checks the passwords of users, and the application Melnevo is there. */
@AOptionCategory(category = EOptionCategory.AUTH, orderingHint = 200)
public class CrowdServerDescription extends ServerDescriptionBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The URL of the Crowd server. */
	@AOptionFieldDescription(description = "The URL of the Crowd server, e.g. https://crowd.example.com/crowd")
	public String url = "";

	/** The name of the application in Crowd. */
	@AOptionFieldDescription(description = "The name of the application in Crowd")
	public String applicationName = "";

	/** The password of the application in Crowd. */
	@APasswordOption
	@AOptionFieldDescription(description = "The password of the application in Crowd")
	public String applicationPassword = "";

	/** {@inheritDoc} */
	@Override
	public EAuthenticationTool getAuthenticationTool() {
		return EAuthenticationTool.CROWD;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEmpty() {
		return StringUtils.isEmpty(url);
	}
}
