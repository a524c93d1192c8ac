package com.melnevo.index.repository.sap.abapsystem;

import java.io.File;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generic server option for SAP connections. Intended for configuraiton parameters that
 * are specific to the Melnevo server and not the SAP connection (such as the path to the
 * SNC library). Otherwise these would have to be duplicated in every SAP connection.
 */
@AOptionCategory(category = EOptionCategory.SAP, orderingHint = 90)
public class GlobalSapSystemConnectionOption implements IOption {

	/** Serialization compatibility. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "sap.abap.global";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "SAP ABAP System Connections - Global Settings";

	/** The location of the cryptolib library to be loaded. */
	@AOptionFieldDescription(description = "Full path to the library which provides the SNC service")
	public String jcoSncLibrary = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// An empty library path is valid here. Whether SNC actually requires a library is checked
		// per connection in AbapSystemDescription.
		if (StringUtils.isEmpty(jcoSncLibrary)) {
			return null;
		}

		// Surrounding whitespace is ignored for the lookup, but the error messages show the value
		// as entered.
		File sncLibraryFile = new File(jcoSncLibrary.trim());
		if (!sncLibraryFile.exists()) {
			return "SNC library file " + jcoSncLibrary + " not found.";
		}
		// This rejects paths that exist but are not regular files, such as directories.
		if (!sncLibraryFile.isFile()) {
			return "SNC library file " + jcoSncLibrary + " is not a file.";
		}
		return null;
	}
}
