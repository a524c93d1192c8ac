package org.solmerio.engine.abap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;

/** Basic utilities for ABAP sources. */
public class AbapCoreUtils {

	/** The encoding of ABAP sources. */
	public static final String ABAP_ENCODING = StandardCharsets.UTF_8.name();

	/** The encoding of the entry names of ZIP files with ABAP sources. */
	public static final Charset ABAP_ZIP_ENCODING = StandardCharsets.UTF_8;

	/** The names of the programs that SAP BW generates (e.g. "GP0ABC123"). */
	public static final Pattern GENERATED_BW_PROGRAM_NAME = Pattern.compile("GP[0-9A-Z]+");

	/**
	 * Returns the name of the ABAP object stored at the uniform path.
	 * 
	 * @throws IllegalArgumentException
	 *             if the path is no ABAP element path.
	 */
	public static UniqueAbapElementName createElementNameFromPath(String uniformPath) {
		try {
			return new ParsedAbapElementPath(uniformPath).getElementName();
		} catch (SolmeRioException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Returns the identifier in the form ABAP uses: trimmed and in upper case. */
	public static String formatAbapIdentifier(String identifier) {
		return identifier.trim().toUpperCase(Locale.ROOT);
	}
}
