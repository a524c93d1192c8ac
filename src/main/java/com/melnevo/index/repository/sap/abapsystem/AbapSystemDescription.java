package com.melnevo.index.repository.sap.abapsystem;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import java.io.File;
import java.io.IOException;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.abap.util.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.AMultilineOption;
import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Contains the connection information to an ABAP system. */
@AOptionCategory(category = EOptionCategory.SAP, orderingHint = 100)
public class AbapSystemDescription implements IOptionWithStorageAwareValidation {

	/** Prefix of JCo destinations created during full validation. */
	private static final String JCO_VALIDATION_DESTINATION_PREFIX = "VALIDATE";

	/** Serial version to ensure long-term persistence compatibility. */
	private static final long serialVersionUID = 1;

	/** Option key. */
	public static final String OPTION_NAME = "sap.abap.system";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "SAP ABAP System Connection";

	/** Application server. */
	@AOptionFieldDescription(description = "SAP ABAP application server, mandatory for a direct connection")
	public String jcoAshost = "";

	/** System number. */
	@AOptionFieldDescription(description = "Instance number of the SAP ABAP application server (such as '00', formerly 'system number'), mandatory for a direct connection")
	public String jcoSysnr = "00";

	/**
	 * Name of the SAP system as string. Only used for logon balanced connections
	 */
	@AOptionFieldDescription(description = "System ID of the SAP system, mandatory for a logon balancing connection")
	public String jcoR3Name = "";

	/**
	 * Hostname of the message server of the SAP system, used for logon balanced
	 * connection
	 */
	@AOptionFieldDescription(description = "SAP message server, mandatory for a logon balancing connection")
	public String jcoMshost = "";

	/**
	 * Group of SAP application servers the logon is balanced on, used for logon
	 * balanced connection
	 */
	@AOptionFieldDescription(description = "Group of SAP application servers, mandatory for a logon balancing connection")
	public String jcoGroup = "";

	/**
	 * Port of the message server of the SAP system, used for logon balanced
	 * connection
	 */
	@AOptionFieldDescription(description = "SAP message server port, optional for a logon balancing "
			+ "connection. Usually, this is 36xx with xx being the system number.")
	public String jcoMsserv = "";

	/** SAP router string connection details. */
	@AOptionFieldDescription(description = "SAP Router string for connection to systems behind a "
			+ "SAP Router. SAP Router string contains the chain of SAP Routers and their "
			+ "port numbers and has the form: (/H/<host>[/S/<port>])+")
	public String jcoSaprouter = "";

	/** Client ID. */
	@AOptionFieldDescription(description = "SAP client (such as '001'), mandatory logon parameter")
	public String jcoClient = "001";

	/** User name. */
	@AOptionFieldDescription(description = "Logon user for password-based authentication")
	public String jcoUser = "";

	/** Password. */
	@AOptionFieldDescription(description = "Logon password for password-based authentication")
	@APasswordOption
	public String jcoPasswd = "";

	/** SNC toggle. */
	@AOptionFieldDescription(description = "Enable secure Network Communications (SNC)")
	public boolean isSncEnabled = false;

	/** SNC partner name. */
	@AOptionFieldDescription(description = "SNC name of the communication partner server. For example: p:CN=SNC, O=ACompany, C=EN")
	public String jcoSncPartnername = "";

	/** SNC communication name. */
	@AOptionFieldDescription(description = "Own SNC name of the caller. For example: p:CN=MELNEVO, O=ACompany, C=EN")
	public String jcoSncMyname = "";

	/** Whether single sign-on via SNC is enabled. */
	@AOptionFieldDescription(description = "Enable the SSO mechanism of SNC. If disabeled user/password must be provieded.")
	public boolean isSsoEnabledForSnc = false;

	/** Path to X.509 certificate */
	@AOptionFieldDescription(description = "Path to X.509 certificate as logon ticket (*.crt file)")
	public String x509certificatePath = "";

	/** Toggle for including objects in the default custom namespaces. */
	@AOptionFieldDescription(description = "Include objects in default custom namespaces Y.. / Z...")
	public boolean includeDefaultCustomNamespace = true;

	/** Additional custom namespaces, separated by comma. */
	@AOptionFieldDescription(description = "Further custom namespaces to inclucde, e.g. '/ABC/' (separated by commas)")
	public String addtionalCustomNamespaces = "";

	/** Schedule for fetching incremental ABAP source code updates. */
	@AOptionFieldDescription(description = "Schedule incremental code update (code changes are only visible after "
			+ "these updates, e.g. specify '*/10 * * * *' to trigger every 10 minutes)")
	@AScheduleOption(triggerClass = AbapIncrementalSynchronizeTrigger.class)
	public String incrementalSynchronizationSchedule = "";

	/** Schedule for fetching full ABAP source code updates. */
	@AOptionFieldDescription(description = "Schedule full code and Code Inspector results update "
			+ "(for example '0 1 * * *' to trigger full update every night at 01:00)")
	@AScheduleOption(triggerClass = AbapFullSynchronizeTrigger.class)
	public String fullSynchronizationSchedule = "";

	/** Name of the SAP Code Inspector variant. */
	@AOptionFieldDescription(description = "Name of the SAP Code Inspector variant for which findings should be uploaded to Melnevo (optional)")
	public String codeInspectorVariantName = "ZCQSE_MELNEVO_DEFAULT";

	/** User name of the owner of the SAP Code Inspector variant. */
	@AOptionFieldDescription(description = "Name of the owner of the SAP Code Inspector variant, if this is not a global variant "
			+ "(leave empty for global variants)")
	public String codeInspectorVariantUser = "";

	/** Pattern list (Ant style) defining which objects to check. */
	@AOptionFieldDescription(description = "Code Inspector include specification, only matching objects will be checked by "
			+ "SAP Code Inspector. Specified as list (comma or line separated) of patterns "
			+ "matching against the object path as in Melnevo. Use '**' or '?' as wildcards.")
	@AMultilineOption
	public String codeInspectorInclude = "**.abap";

	/** Pattern list (Ant style) defining which objects to exclude. */
	@AOptionFieldDescription(description = "Code Inspector exclude specification, matching objects will not be checked by "
			+ "SAP Code Inspector. Specified as list (comma or line separated) of patterns "
			+ "matching against the object path in Melnevo. Use '**' or '?' as wildcards.")
	@AMultilineOption
	public String codeInspectorExclude = "";

	/** Whether the archive with the source code is enabled. */
	@AOptionFieldDescription(description = "Enbale ABAP exports archive.")
	public boolean enableArchive = true;

	/** Whether BW objects should be included. */
	@AOptionFieldDescription(description = "Include programs generated from BW objects")
	public boolean includeBwObjects = false;

	/** Whether test coverage data should be included in incremental exports. */
	@AOptionFieldDescription(description = "Include code coverage data in incremental exports, regardless of code changes")
	public boolean addTestCoverage = false;

	/** Whether COVRES should be cleared after incremental exports */
	@AOptionFieldDescription(description = "Clear table COVRES after incremental exports")
	public boolean clearTestCoverage = false;

	/** Notes. */
	@AOptionFieldDescription(description = "Description / notes for this connection")
	@AMultilineOption
	public String notes = "";

	/**
	 * Returns the SAP cryptographic X.509 certificate file content in single line
	 * canonical format, or null if no X.509 certificate file is specified.
	 */
	public String getX509CertificateString() throws IOException {
		// Null means that no certificate is configured, so callers must handle a null result.
		if (StringUtils.isEmpty(x509certificatePath)) {
			return null;
		}
		String certificate = FileSystemUtils.readFile(new File(x509certificatePath));
		// The certificate is reduced to one line because the validation regex matches the whole
		// string.
		certificate = JcoUtils.formatCertificateInSingleLine(certificate);
		return certificate;
	}

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// A connection is either direct (application server) or logon balanced (system ID), never
		// both. Equal emptiness means both or neither is set, so the settings are rejected before
		// any detailed checks run.
		if (jcoAshost.trim().isEmpty() == jcoR3Name.trim().isEmpty()) {
			return "Specify either application server (for direct connection) or SAP system id (for logon balancing connection).";
		}

		// Every check appends its own line. An empty joiner has length 0, which makes the method
		// return null, meaning the settings are valid.
		StringJoiner message = new StringJoiner("\n");

		if (isDirectConnection()) {
			validateDirectConnectionSettings(message);
		} else {
			validateLogonBalancedConnectionSettings(message);
		}

		validateSncSettings(message);

		validateLogonSettings(message);

		// Each entry must be an uppercase name between slashes, and entries are separated by a
		// comma with optional whitespace. For example, "/ABC/, /X1_/" passes, while "/abc/" or
		// "ABC" fails.
		if (!StringUtils.isEmpty(addtionalCustomNamespaces)
				&& !addtionalCustomNamespaces.matches("/[A-Z0-9_]+/(,\\s*/[A-Z0-9_]+/)*")) {
			message.add("Invalid format of custom namspaces list.");
		}

		validateCodeInspectorSettings(message);

		// Null signals a valid description; a non-null string lists all problems, one per line.
		if (message.length() > 0) {
			return message.toString();
		}

		return null;
	}

	/**
	 * Validates the connection data. This also checks that the SNC library specified
	 * in the global configuration has been specified.
	 */
	@Override
	public String validate(IStorageInfo storageInfo) throws StorageException {
		// Loads the server-wide SAP option, for example the SNC library path. This is stored
		// globally rather than per connection.
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(storageInfo.getGlobalStorageSystem());
		GlobalSapSystemConnectionOption globalSapOption = ServerOptionRegistry
				.getInstance().getServerOption(GlobalSapSystemConnectionOption.OPTION_NAME,
						GlobalSapSystemConnectionOption.class, optionIndex);
		return validate(globalSapOption);
	}

	/** Validates the SNC library setting and the connection using the given global options. */
	/* package */ String validate(GlobalSapSystemConnectionOption globalSapOption) {

		// A missing global option counts as an unset library. The early return skips the
		// connection attempt, because JCo cannot establish SNC without the library.
		if (isSncEnabled && (globalSapOption == null || StringUtils.isEmpty(globalSapOption.jcoSncLibrary.trim()))) {
			return "If SNC is enabled, path to SAP CryptoLib library must be specified in "
					+ GlobalSapSystemConnectionOption.OPTION_DESCRIPTION;
		}
		// This opens a real connection to the SAP system, so it can be slow and depends on network
		// reachability.
		return validateConnection(globalSapOption);
	}

	/** Validates settings for SNC connections. */
	private void validateSncSettings(StringJoiner message) {
	
		// SNC logon reads its credentials from the directory named by SECUDIR, so the check is
		// made before any connection is attempted.
		if (isSncEnabled && !JcoUtils.isSecudirSet()) {
			message.add(
					"SNC login is enabled, but environment variable SECUDIR is not set. "
					+ "This environment variable must be set to the direcotry holding 'cred_v2' file. ");
		}

		// SSO without SNC is flagged here. validateLogonSettings still skips the user and password
		// checks whenever SSO is set.
		if (!isSncEnabled && isSsoEnabledForSnc) {
			message.add("Single sign-on requires also to enable Secure Network Communication (SNC)");
		}

		// A certificate is optional, so an empty path is not an error.
		if (StringUtils.isEmpty(x509certificatePath)) {
			return;
		}

		File certificateFile = new File(x509certificatePath);
		// Returning early on an unreadable file means that the IOException branch below only
		// covers failures during the read itself.
		if (!FileSystemUtils.isReadableFile(certificateFile)) {
			message.add("Certificate file " + x509certificatePath + " is not readable.");
			return;
		}

		try {
			String certificate = getX509CertificateString();

			// we do not attempt to parse ASN.1, but at least check if this looks like a Base64
			// encoded cert
			if (!certificate.matches("[A-Za-z0-9+/]+=*")) {
				message.add(x509certificatePath + " is not a Base64 encoded X.509 certificate");
			}
		} catch (IOException ex) {
			message.add("IOException occured when trying to access " + x509certificatePath + ": " + ex.getMessage());
		}
	}

	/** Validates settings for Code Inspector variants. */
	private void validateCodeInspectorSettings(StringJoiner message) {
		// The include list is not trimmed, so a value of only whitespace passes this check.
		if (!StringUtils.isEmpty(codeInspectorVariantName) && codeInspectorInclude.isEmpty()) {
			message.add("If a Code Inspector variant is specified, also a Code Inspector include pattern must be stated.");
		}

		if (!StringUtils.isEmpty(codeInspectorVariantUser) && StringUtils.isEmpty(codeInspectorVariantName)) {
			message.add("Code Inspector variant user is specified, but no variant name given.");
		}

		// The same conversion is applied when building the RFC call. A pattern list rejected here
		// would throw IllegalArgumentException at export time instead.
		try {
			AbapUtils.convertAntPatternList(codeInspectorInclude);
		} catch (IllegalArgumentException ex) {
			message.add("Error in Code Inspector include pattern list: " + ex.getMessage());
		}

		try {
			AbapUtils.convertAntPatternList(codeInspectorExclude);
		} catch (IllegalArgumentException ex) {
			message.add("Error in Code Inspector exclude pattern list: " + ex.getMessage());
		}
	}

	/** Validates the logon options. */
	private void validateLogonSettings(StringJoiner message) {
	
		// The client must be exactly three digits, such as "001". Leading or trailing spaces fail.
		if (!jcoClient.matches("\\d\\d\\d")) {
			message.add("Client must be a three-digit number. ");
		}

		// With SSO the logon uses SNC credentials, so user and password are not required.
		if (isSsoEnabledForSnc) {
			return;
		}

		if (StringUtils.isEmpty(jcoUser)) {
			message.add("User name must not be empty. ");
		}

		if (StringUtils.isEmpty(jcoPasswd)) {
			message.add("Password must not be empty. ");
		}
	}

	private void validateLogonBalancedConnectionSettings(StringJoiner message) {
		if (jcoR3Name.trim().isEmpty()) {
			message.add("SAP system name is mandatory for logon balanced connection. ");
		}
		if (jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is mandatory for logon balanced connection. ");
		}
		if (jcoMshost.trim().isEmpty()) {
			message.add("SAP message server is mandatory for logon balanced connection. ");
		}
		if (!jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is superfluous for logon balanced connection. ");
		}
		// jcoSysnr defaults to "00", so a logon balanced connection reports this error until the
		// field is cleared.
		if (!jcoSysnr.trim().isEmpty()) {
			message.add("Instance number is superfluous for logon balanced connection. ");
		}
	}

	private void validateDirectConnectionSettings(StringJoiner message) {
	
		if (jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is mandatory for direct connection. ");
		}
		// The instance number must be exactly two digits, such as "00". An empty value also fails.
		if (!jcoSysnr.matches("\\d\\d")) {
			message.add("Instance number is mandatory for direct connection and must be a two-digit number. ");
		}
		if (!jcoR3Name.trim().isEmpty()) {
			message.add("SAP system name is superfluous for direct connection. ");
		}
		if (!jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is superfluous for direct connection. ");
		}
		if (!jcoMshost.trim().isEmpty()) {
			message.add("SAP message server superfluous for direct connection. ");
		}
	}

	/** Returns whether this connection description is for a direct ABAP connection. */
	public boolean isDirectConnection() {
		// Only the application server decides the connection type. The exclusivity check in
		// validate() keeps this consistent with jcoR3Name.
		return !jcoAshost.trim().isEmpty();
	}

	/**
	 * Validates the connection using the connection data and the SNC library specified in
	 * the global options.
	 **/
	private String validateConnection(GlobalSapSystemConnectionOption globalSapOption) {
	
		StringJoiner message = new StringJoiner("\n");

		MelnevoJcoDestinationDataProvider jcoDestinationDataProvider = MelnevoJcoDestinationDataProvider
				.getInstance();

		String jcoConnectionName = getDestinationName();

		// A failure here is recorded, but the ping is still attempted so that both errors can be
		// reported together.
		try {
			jcoDestinationDataProvider.setPropertiesFromSystemDescription(jcoConnectionName, this, globalSapOption);
		} catch (RepositoryException e) {
			message.add("Error during setting of JCo properties: " + e.getMessage());
		}

		try {
			JCoDestination destination = JcoUtils.getJcoDestination(jcoConnectionName);
			// The ping proves reachability and logon before checking for the function module.
			destination.ping();
			JCoFunction function = JcoUtils.getJcoFunction(destination, "/CQSE/GET_MELNEVO_EXPORT");
			// A null result means the function module is not present in the SAP system.
			if (function == null) {
				message.add("RFC function /CQSE/GET_MELNEVO_EXPORT not available in SAP system. "
						+ "Deploy Melnevo connector to SAP system first.");
			}
		} catch (JCoException | SolmeRioException e) {
			message.add("Unable to access SAP system: " + e.getMessage());
		}

		if (message.length() > 0) {
			return message.toString();
		}
		return null;
	}

	/** Returns whether the logon is done using a password (as opposed to SSO via SNC). */
	public boolean isPasswordLogon() {
		// Password logon applies unless both SNC and SSO are enabled. For example, SNC without SSO
		// still uses user and password.
		return !isSncEnabled || !isSsoEnabledForSnc;
	}

	/**
	 * Returns destination name for this system description. For connections by
	 * SAP system name (logon balancing) the message server IP/hostname and
	 * port are used.
	 */
	/* package */ String getDestinationName() {
	
		// For example, host "sap1" with instance "00" gives "VALIDATE_sap1_00". An empty message
		// server port gives a name ending in "_", such as "VALIDATE_msg1_".
		if (isDirectConnection()) {
			return makeDestination(jcoAshost, jcoSysnr);
		} else {
			return makeDestination(jcoMshost, jcoMsserv);
		}
	}

	/** Returns JCO destination name consisting of given parts. */
	private static String makeDestination(String... parts) {
		return Stream.concat(Stream.of(JCO_VALIDATION_DESTINATION_PREFIX), Stream.of(parts))
				.collect(Collectors.joining("_"));
	}

}
