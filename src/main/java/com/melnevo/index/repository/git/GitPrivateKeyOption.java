package com.melnevo.index.repository.git;

import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** Option for the Git private key. */
@AOptionCategory(category = EOptionCategory.ACCOUNT, orderingHint = 2000)
public class GitPrivateKeyOption implements IOption {

	/** Version used for Java serialization. */
	private static final long serialVersionUID = 1;

	/** The name of this option. */
	public static final String OPTION_NAME = "git.privatekey";

	/** Option text. */
	public static final String OPTION_DESCRIPTION = "Git Private Key";

	/** The private key. */
	@AMultilineOption
	@AOptionFieldDescription(description = "The private key used to connect to the Git server")
	public String privateKey = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// no validation for private key
		return null;
	}

}
