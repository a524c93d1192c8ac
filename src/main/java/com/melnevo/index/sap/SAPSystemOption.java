package com.melnevo.index.sap;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** Option for the connection to an SAP system. */
@AOptionCategory(category = EOptionCategory.SAP, orderingHint = 500)
public class SAPSystemOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "sap.system";

	/** Option Description. */
	public static final String OPTION_DESCRIPTION = "SAP System Connection";

	/** The id of the SAP System */
	@AOptionFieldDescription(description = "The ID of the SAP system")
	public String sapSystemId = null;

	@Override
	public String validate() {
		// Always returns null, so no check is made on sapSystemId, which may stay null.
		return null;
	}

}
