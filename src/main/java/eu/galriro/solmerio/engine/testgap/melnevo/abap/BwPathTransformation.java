package eu.galriro.solmerio.engine.testgap.melnevo.abap;

import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwDtpFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwQueryFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwTransformationFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Transforms paths to expected BW source file paths.
 *
 * <p>
 * The generated programs of BW transformations, DTPs and queries are structured in "BW Objects". This functionality
 * maps the generated BW source file paths to these structured files.
 */
public class BwPathTransformation implements Function<String, String> {

	/** Pattern for generated program names for queries in SAP systems. */
	private static final Pattern QUERY_GP_NAME_PATTERN = Pattern.compile("^GP(.*)$");

	/** Pattern for generated program names for DTPs in SAP systems. */
	private static final Pattern DTP_GP_NAME_PATTERN = Pattern.compile("^DTP_(.*)$");

	/** Pattern for generated program names for transformations in SAP systems. */
	private static final Pattern TRANSFORMATION_GP_NAME_PATTERN = Pattern.compile("^(.*)$");

	/**
	 * The prefix that automatically generated source files of BW transformations, DTPs and queries are prefixed with.
	 * Used for identification of the original generated program name or filename.
	 */
	private static final String GENERATED_SOURCES_DIR_PREFIX = "$TMP/PROG/";

	/**
	 * Map with mapping from source file path to BW path.
	 *
	 * <p>
	 * Keys are uniform source file paths, values are BW paths. If a source file path is not present, it has not been
	 * modified.
	 */
	private final Map<String, String> transformations = new HashMap<>();

	/** The constructor initializes the mapping from source file path to BW path. */
	public BwPathTransformation(List<Map<EBwTransformationFields, String>> transformationData,
			List<Map<EBwDtpFields, String>> dtpData, List<Map<EBwQueryFields, String>> queryData) {
		// The order matters on key clashes. HashMap.put keeps the last record for a generated file
		// path, so queries override DTPs, which override transformations.
		addTransformations(transformationData, EBwTransformationFields.TRANPROG, TRANSFORMATION_GP_NAME_PATTERN,
				BwPathTransformation::createBwTransformationPath);
		addTransformations(dtpData, EBwDtpFields.DTP, DTP_GP_NAME_PATTERN,
				BwPathTransformation::createBwDtpPath);
		addTransformations(queryData, EBwQueryFields.RNAME, QUERY_GP_NAME_PATTERN,
				BwPathTransformation::createBwQueryPath);
	}

	/** Creates a BW transformation path for the given data row. */
	private static String createBwTransformationPath(Map<EBwTransformationFields, String> record, String generatedName) {
		return createBwDtpOrTransformationPath(
				record,
				generatedName,
				EBwTransformationFields.TARGETTYPE, EBwTransformationFields.TARGETNAME,
				EBwTransformationFields.SOURCETYPE, EBwTransformationFields.SOURCENAME,
				"Transformation");
	}

	/** Creates a BW DTP path for the given data row. */
	private static String createBwDtpPath(Map<EBwDtpFields, String> record, String generatedName) {
		return createBwDtpOrTransformationPath(
				record,
				generatedName,
				EBwDtpFields.TGTTP, EBwDtpFields.TGT,
				EBwDtpFields.SRCTP, EBwDtpFields.SRC,
				"DTP");
	}

	/** Common implementation for {@link #createBwTransformationPath} and {@link #createBwDtpPath}. */
	private static <E extends Enum<E>> String createBwDtpOrTransformationPath(
			Map<E, String> record,
			String generatedName,
			E targetTypeField, E targetNameField,
			E sourceTypeField, E sourceNameField,
			String programType) {
		// Example: target "T"/"N", source "S" "M", generated "GPX" gives "BW
		// Objects/Transformations and DTPs by Target/T/N/Source S M (Transformation GPX).abap".
		StringBuilder sb = new StringBuilder("BW Objects");
		sb.append("/Transformations and DTPs by Target/");
		appendField(record, sb, targetTypeField);
		sb.append("/");
		appendField(record, sb, targetNameField);
		sb.append("/Source ");
		appendField(record, sb, sourceTypeField);
		sb.append(" ");
		appendField(record, sb, sourceNameField);
		sb.append(" (");
		sb.append(programType);
		sb.append(" ");
		sb.append(generatedName);
		sb.append(").abap");
		return sb.toString();
	}

	/** Creates a BW query path for the given data row. */
	private static String createBwQueryPath(Map<EBwQueryFields, String> record, String generatedName) {
		// Example: InfoCube "C", component "K", generated "GPX" gives "BW Objects/Queries by
		// InfoCube/C/Component K (Query GPX).abap".
		StringBuilder sb = new StringBuilder("BW Objects");
		sb.append("/Queries by InfoCube/");
		appendField(record, sb, EBwQueryFields.INFOCUBE);
		sb.append("/Component ");
		appendField(record, sb, EBwQueryFields.COMPID);
		sb.append(" (Query ");
		sb.append(generatedName);
		sb.append(").abap");
		return sb.toString();
	}

	/** Helper method for {@link #createBwDtpOrTransformationPath} and {@link #createBwQueryPath}. */
	private static <E extends Enum<E>> void appendField(Map<E, String> record, StringBuilder sb, E field) {
		// '/' becomes '!' so that a field value cannot add path segments. Only runs of two or more
		// whitespace characters collapse to a single space. Example: "A/B  C" becomes "A!B C". A
		// missing field fails with a NullPointerException.
		sb.append(record.get(field)
				.replace('/', '!')
				.replaceAll("\\s\\s+", " "));
	}

	@Override
	public String apply(String uniformPath) {
		String transformedPath = transformations.get(uniformPath);
		// Paths without a mapping are returned unchanged, so this acts as the identity for all
		// other files.
		if (transformedPath == null) {
			// If there is no transformed path, the given path has not been transformed.
			return uniformPath;
		}
		return transformedPath;
	}

	/** Adds transformation mappings for the given records into {@link #transformations}. */
	private <E extends Enum<E>> void addTransformations(List<Map<E, String>> records,
			E generatedProgramNameField, Pattern sourcePattern,
			BiFunction<Map<E, String>, String, String> recordToPath) {
		for (Map<E, String> record : records) {
			String recordName = record.get(generatedProgramNameField);
			Matcher matcher = sourcePattern.matcher(recordName);
			// The transformation pattern accepts any name without line terminators. A null name
			// fails before this check, in matcher().
			CCSMAssert.isTrue(
					matcher.matches(),
					"The source pattern " + sourcePattern
							+ " does not match the generated program name " + recordName + " parsed from the XML.");
			// All three kinds normalize to a "GP" name. "GPXYZ", "DTP_XYZ" and "XYZ" each give
			// "GPXYZ" and the key "$TMP/PROG/GPXYZ.abap".
			String generatedName = "GP" + matcher.group(1);
			transformations.put(GENERATED_SOURCES_DIR_PREFIX + generatedName + ".abap",
					recordToPath.apply(record, generatedName));
		}
	}
}
