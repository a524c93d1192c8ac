package com.melnevo.service.audit;

import com.melnevo.service.audit.dotgraph.ExporterCSharpExceptions;
import com.melnevo.service.audit.dotgraph.ExporterExceptionsBase;
import com.melnevo.service.audit.dotgraph.ExporterJavaExceptions;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.driver.error.EnvironmentException;
import org.solmerio.engine.core.driver.instance.TempFileFactory;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Service which climbs the parse tree of custom exceptions and generates the corresponding hierarchy for each
 * programming language.
 */
@ASolmeRioService(id = "exceptions-hierarchy", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns hierarchies of custom exceptions.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Hierarchies of exceptions.", description = "Returns hierarchies of exceptions.")
@ASolmeRioServiceParameterDoc(name = ExceptionsHierarchyService.NAME_GRAPHVIZ_FORMAT, methods = EHttpMethod.GET, description = "Whether a DOT format is expected.", required = true)
public class ExceptionsHierarchyService extends SolmeRioServiceBase {
	/**
	 * Project storage system, used to access the indexes of the project.
	 */
	private SchemaAwareStorageSystem storageSystem;

	/**
	 * History access option determined from the query.
	 */
	private HistoryAccessOption historyOption;

	/**
	 * The findings type ID to be used
	 */
	private static final String TYPE_ID = "Code Anomalies/Custom Exception Definition.";

	/**
	 * Parameter name for the graph output format
	 */
	public static final String NAME_GRAPHVIZ_FORMAT = "isdot";

	/** Returns the exception hierarchies either as DOT graphs or as SVG images. */
	public HttpResult process(HttpQuery query) throws StorageException, BadRequestException {
		// Required boolean: true returns the raw DOT graphs, false returns them rendered as SVG.
		boolean isDotFormatRequired = query.getBooleanParameter(NAME_GRAPHVIZ_FORMAT);
		String projectId = getServiceInfo().getProjectName();
		// These fields are set per request and read by processLanguage and its helpers, so they
		// must be assigned before the language loop.
		storageSystem = getProjectStorageSystem(projectId);
		historyOption = determineHistoryOption(query);

		Set<ELanguage> projectLanguages = getProjectLanguages(storageSystem);
		ArrayList<String> dotHierarchies = new ArrayList<>();
		ArrayList<String> svgHierarchies = new ArrayList<>();

		for (ELanguage language : projectLanguages) {
			// A language without an exporter contributes an empty string, so the DOT list holds
			// one entry per project language.
			String hierarchyForLanguage = processLanguage(language);
			dotHierarchies.add(hierarchyForLanguage);
		}

		// Dot Graph format, html demands a SVG image
		if (isDotFormatRequired) {
			return serializeObjectToHttp(dotHierarchies, query);
		}

		// Failed conversions drop out, so the SVG list can be shorter than the language list, and
		// its positions no longer line up with languages.
		for (String dotHierarchy : dotHierarchies) {
			Optional<String> svgHierarchy = convertDotToSvg(dotHierarchy);
			// Failed conversions have already been logged and are skipped.
			if (svgHierarchy.isPresent()) {
				svgHierarchies.add(svgHierarchy.get());
			}
		}
		return serializeObjectToHttp(svgHierarchies, query);
	}

	/** Performs transformation from a DOT graph to SVG */
	private Optional<String> convertDotToSvg(String hierarchyForLanguage) {
		try {
			// Graphviz writes to a file, so the SVG goes through a temporary file and is parsed
			// back into a string.
			TempFileFactory tempFactory = new TempFileFactory(FileSystemUtils.getTmpDir());
			File svgFile = tempFactory.getTempFile("exceptions", "svg");
			new GraphvizGenerator().generateFile(hierarchyForLanguage, svgFile, EGraphvizOutputFormat.SVG);
			String svgString = XMLUtils.print(XMLUtils.parse(svgFile));
			svgFile.delete();
			return Optional.of(svgString);
		} catch (GraphvizException | IOException | TransformerException | SAXException | EnvironmentException e) {
			getLogger().error("DOT exception while printing the exception hierarchy " + e);
		}
		return Optional.empty();
	}

	/** Analyzes findings from the {@link FindingsIndex} and builds a hierarchy using the language-specific exporter. */
	private String processLanguage(ELanguage language) throws StorageException {
		ExporterExceptionsBase exporter;
		switch (language) {
		case JAVA:
			exporter = new ExporterJavaExceptions();
			break;
		case CS:
			exporter = new ExporterCSharpExceptions();
			break;
		default:
			getLogger().warn("Exception hierarchy analysis is not implemented for language "
					+ language.getReadableName());
			return "";
		}

		FindingsIndex findingsIndex = storageSystem.openIndex(FindingsIndex.INDEX_NAME, FindingsIndex.class, historyOption);
		ArrayList<IndexFinding> findings = collectMatchingFindings(findingsIndex, language, TYPE_ID);
		ArrayList<Pair<String, String>> edges = retrieveExceptionNames(findings);
		String hierarchy = exporter.exportExceptionPairs(edges);
		return hierarchy;
	}

	/**
	 * Anomaly analysis is performed on a per-language basis. It is not meaningful to place Java and
	 * C-Sharp exceptions in the same graph. Therefore, we will iterate by all project languages.
	 */
	private static Set<ELanguage> getProjectLanguages(SchemaAwareStorageSystem storageSystem) throws StorageException {
		// Opened with a null history option, unlike the other indexes, which use the option taken
		// from the query.
		MetaIndex projectMetaIndex = storageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfile profile = projectConfiguration.getEmbeddedProfile();

		return profile.getLanguages();
	}

	/** Retrieve all matching findings for a given language. */
	private static ArrayList<IndexFinding> collectMatchingFindings(FindingsIndex findingsIndex,
			ELanguage hierarchyLanguage, String typeId) throws StorageException {

		ArrayList<IndexFinding> result = new ArrayList<>();

		for (Pair<String, ArrayList<IndexFinding>> findingsIndexEntry : findingsIndex.getAllFindings()) {
			if (CollectionUtils.isNullOrEmpty(findingsIndexEntry.getSecond())) {
				continue;
			}

			for (IndexFinding finding : findingsIndexEntry.getSecond()) {
				// The language comes from the finding's path, not from the finding's type.
				ELanguage findingInLanguage = ELanguage.fromPath(finding.getLocation().getUniformPath());

				// Exact string comparison against TYPE_ID, including its trailing period.
				if (finding.getTypeId().equals(typeId) && findingInLanguage == hierarchyLanguage) {
					result.add(finding);
				}
			}
		}

		return result;
	}

	/**
	 * Converts the location of each finding from a text-based representation to a corresponding superclass and
	 * subclass location. The corresponding class is identifyied within the corresponding {@link TokenElementIndex}
	 */
	protected ArrayList<Pair<String, String>> retrieveExceptionNames(ArrayList<IndexFinding> findings)
			throws StorageException {
		TypeIndex typeIndex = storageSystem.openProjectIndex(TypeIndex.class, historyOption);
		ArrayList<Pair<String, String>> result = new ArrayList<>();

		for (IndexFinding finding : findings) {
			String uniformPath = finding.getLocation().getUniformPath();
			// Assumes every finding of this type carries a text-region location; any other
			// location kind throws ClassCastException.
			TextRegionLocation regionLocation = (TextRegionLocation) finding.getLocation();
			// The subclass is the type entity that starts on the finding's raw start line.
			String subclass = getClassNameDefinedAtLine(uniformPath, regionLocation.getRawStartLine());
			// The superclass name is whatever follows this fixed prefix; "Custom Exception
			// Definition which inherits from: IOException" gives "IOException". A message shorter
			// than the prefix throws.
			String unqualifiedSuperclass = finding.getMessage().substring(
					"Custom Exception Definition which inherits from: ".length());
			String superclass = getQualifiedNameOfClass(unqualifiedSuperclass, typeIndex);
			result.add(new Pair<>(subclass, superclass));
		}

		return result;
	}

	/** Find the first class entity from a token index which is defined at a given line number and returns its name. */
	private String getClassNameDefinedAtLine(String uniformPath, int lineNumber) throws StorageException {
		TokenElementIndex tokenElementIndex = storageSystem.openProjectIndex(TokenElementIndex.class, "content",
				historyOption);
		// The file must be present in the "content" token index, since the result is used without
		// a null check.
		UnmodifiableList<ShallowEntity> entities = tokenElementIndex.getValue(uniformPath).getShallowEntities();

		List<ShallowEntity> visitorResults = ShallowEntityTraversalUtils.selectEntities(entities,
				entity -> entity.getType() == EShallowEntityType.TYPE && entity.getStartLine() == lineNumber);
		// Fails if no type starts on that line; if several do, the first one selected is used.
		CCSMAssert.isTrue(!visitorResults.isEmpty(),
				"A class name derived from Exception could not be found at line " + lineNumber);
		return visitorResults.get(0).getName();
	}

	/**
	 * Iterate through all type names and outputs a qualified name for the superclass. It is not possible to reparse
	 * the superclass identifier in an inheritance hierarchy clause, because it is a function of imports and other
	 * Java compilation units that may not be identifyied by a parser.
	 * This method works if results are 0 or 1. Not all cases are handled.
	 */
	private String getQualifiedNameOfClass(String unqualifiedClassName, TypeIndex typeIndex) throws StorageException {
		ArrayList<String> qualifiedNames = new ArrayList<>();
		// The leading dot keeps ".IOException" from matching "com.x.MyIOException".
		String suffix = "." + unqualifiedClassName;
		Set<String> typeNames = typeIndex.getAllTypeNames();
		for (String typeName : typeNames) {
			if (typeName.endsWith(suffix)) {
				qualifiedNames.add(typeName);
			}
		}

		switch (qualifiedNames.size()) {
		case 0:
			// No match, for example a type outside the indexed code, keeps the unqualified name.
			return unqualifiedClassName;
		case 1:
			return qualifiedNames.get(0);
		default:
			// The suffix match is ambiguous here; picking the first one
			// only produces a visual error in the hierarchy graph.
			getLogger().warn(
					"Multiple exceptions end with the same suffix. One of them: " + qualifiedNames.get(0));
			return qualifiedNames.get(0);
		}
	}
}
