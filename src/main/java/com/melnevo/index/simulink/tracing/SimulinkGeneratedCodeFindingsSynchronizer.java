package com.melnevo.index.simulink.tracing;

import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.text.comments.utils.CommentUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Creates simulink findings based on tracing findings from generated code.
 */
@ASolmeRioProcessor(description = "Creates simulink findings based on tracing findings from the generated source code.")
public class SimulinkGeneratedCodeFindingsSynchronizer extends DerivedFindingsIndexSynchronizerBase {

	/**
	 * Resolves the '<abbreviation>/...' form of generated links into a full block path for the
	 * model.
	 */
	@ASolmeRioFieldParameter(parameter = "simulink-tracelink-abbr", attribute = "r-index", description = "The index containing abbreviations.", optional = false)
	public TracelinkAbbreviationIndex tracelinkAbbreviationIndex;

	@ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "r-index", description = "The model info index.")
	public SimulinkModelInfoIndex modelInfoIndex;

	/**
	 * One path segment: letters, digits, underscore or hyphen. Any other character, such as a
	 * space, prevents a match, so a link is only recognised if every segment stays within this
	 * set.
	 */
	private static final String CODE_LINK_ELEMENT_REGEX = "[A-Za-z0-9_-]+";

	/**
	 * Matches generated links in comments: '&lt;Abbreviation&gt;/ElementIdsSeparatedBySlash' or
	 * 'ModelName/ElementIdsSeparatedBySlash'
	 */
	private static final Pattern CODE_LINK_PATTERN = Pattern.compile(
			"'((<" + CODE_LINK_ELEMENT_REGEX + ">|" + CODE_LINK_ELEMENT_REGEX + ")(/" + CODE_LINK_ELEMENT_REGEX
					+ ")+)'");

	/**
	 * As we don't have proper mapping information from the final generated code back to the simulink file, we do our
	 * best by extracting the tracing info from comments. We create "beacons" that associate a line number in the code
	 * file with the corresponding simulink block. Then, when deriving findings, we simply map a finding in the code to
	 * the block whose beacon is directly above and has the largest line number. Only the first block that comes up in
	 * a comment is used.
	 */
	private static class TracingBeacon implements Comparable<TracingBeacon> {

		/**
		 * Line number in the code where the beacon starts.
		 */
		private final int line;
		/**
		 * The location of where the associated finding should be reported.
		 */
		private final ElementLocation targetLocation;

		public TracingBeacon(int line, ElementLocation targetLocation) {
			this.line = line;
			this.targetLocation = targetLocation;
		}

		@Override
		public int compareTo(TracingBeacon other) {
			// Ordering uses only the line, so binary search compares lines alone and the target
			// location of a probe beacon may be null.
			return Integer.compare(line, other.line);
		}
	}

	@Override
	protected void deriveFindings(TokenElementInfo sourceElement, ListMap<String, IndexFinding> partitionToFindings)
			throws StorageException {

		List<TracingBeacon> beacons = extractBeacons(sourceElement);
		if (beacons.isEmpty()) {
			return;
		}

		for (String partition : partitionToFindings.getKeys()) {
			for (IndexFinding finding : partitionToFindings.getCollection(partition)) {
				// Findings without a text region get line 0 and therefore map to the base beacon
				// that extractBeacons places at line 0.
				int line = 0;
				if (finding.getLocation() instanceof TextRegionLocation) {
					line = ((TextRegionLocation) finding.getLocation()).getRawStartLine();
				}

				ElementLocation resultElementLocation = resolveLocationViaBeacons(line, beacons);
				reportDerivedFinding(finding, resultElementLocation, partition);
			}
		}
	}

	/**
	 * Finds the best target location for a given line in the text file which contains the provided beacons.
	 */
	private static ElementLocation resolveLocationViaBeacons(int line, List<TracingBeacon> beacons) {
		CCSMAssert.isFalse(beacons.isEmpty(), "Beacons may not be empty at this point.");

		// Binary search needs the beacons in ascending line order. A miss returns
		// -(insertionPoint) - 1, and the beacon before the insertion point is the one directly
		// above the line. With beacons at 0, 10 and 25, line 17 gives -3, then insertion point 2,
		// then index 1 (line 10). Line 30 gives index 2. An exact hit on 10 gives index 1.
		// Math.max keeps index 0 when the line lies before the first beacon.
		int index = Collections.binarySearch(beacons, new TracingBeacon(line, null));
		if (index < 0) {
			index = -index - 1;
			index = Math.max(0, index - 1);
		}
		return beacons.get(index).targetLocation;
	}

	/**
	 * Extracts a sorted list of beacons for the provided file.
	 *
	 * @return the extracted, sorted beacons from the code.
	 */
	private List<TracingBeacon> extractBeacons(TokenElementInfo sourceElement) throws StorageException {
		Optional<Pair<String, String>> modelNameAndPath = getModelNameAndPath(sourceElement);
		if (!modelNameAndPath.isPresent()) {
			return Collections.emptyList();
		}

		String uniformPath = modelNameAndPath.get().getSecond();

		ElementLocation baseLocation = new ElementLocation(uniformPath, uniformPath);

		List<TracingBeacon> result = new ArrayList<>();
		// The base beacon makes the list non-empty whenever a model path is known, which the
		// assertion in resolveLocationViaBeacons depends on. It also maps code above the first
		// link comment to the model file itself.
		result.add(new TracingBeacon(0, baseLocation));

		// Beacons are appended in comment token order, which gives the ascending line order needed
		// for the binary search.
		for (IToken comment : CommentUtils.getCommentTokens(sourceElement.getTokens())) {
			Optional<String> targetId = extractTargetId(comment.getText(), modelNameAndPath.get().getFirst());
			if (targetId.isPresent()) {
				// The beacon starts on the line after the comment, so a finding on the comment's
				// own line still maps to the previous beacon.
				result.add(new TracingBeacon(comment.getLineNumber() + 1,
						resolveElementLocation(targetId.get(), baseLocation)));
			}
		}

		return result;
	}

	/**
	 * Resolves the element location for a simulink path like {@code ProjectA/SubSystem/Block1}. Attempts to find the
	 * deepest prefix of the full path that belongs to exactly one uniform path. Falls back to the base location if no
	 * such prefix exists.
	 *
	 * @param targetElementId the simulink path to look up
	 * @param baseLocation    the location of the model file determined via
	 *                        {@link #getModelNameAndPath(org.solmerio.engine.index.shared.TokenElementInfo)}.
	 * @return an ElementLocation for this simulink path.
	 */
	private ElementLocation resolveElementLocation(String targetElementId, ElementLocation baseLocation)
			throws StorageException {
		String currentId = targetElementId;
		// Drops trailing segments until a prefix has exactly one uniform path. Zero or several
		// matches both move on to the parent. A prefix without a separator is never looked up, so
		// 'M/Sub/B1' tries 'M/Sub/B1', then 'M/Sub', and then falls back to the base location.
		while (currentId.contains(UniformPathUtils.SEPARATOR)) {
			List<String> found = modelInfoIndex.getUniformPathsForBlockId(currentId);
			if (found.size() == 1) {
				return new QualifiedNameLocation(currentId, baseLocation.getLocation(), baseLocation.getUniformPath());
			}
			currentId = UniformPathUtils.getParentPath(currentId);
		}
		return baseLocation;
	}

	/**
	 * @param modelName the model name. Used for resolving abbreviated paths
	 * @return The link in the comment text, paths with abbreviations are resolved. Returns {@link Optional#empty()} if
	 * no path is found in the provided comment text or an abbreviation can not be resolved.
	 */
	private Optional<String> extractTargetId(String commentText, String modelName) throws StorageException {
		Matcher matcher = CODE_LINK_PATTERN.matcher(commentText);
		// Only the first link in a comment is used. Later links in the same comment are ignored.
		if (!matcher.find()) {
			return Optional.empty();
		}
		String link = matcher.group(1);
		String firstPart = UniformPathUtils.extractProject(link);
		if (!firstPart.startsWith("<")) {
			// An unabbreviated link is returned unchanged. Its first segment is not checked
			// against modelName.
			return Optional.of(link);
		}
		// Strip the surrounding angle brackets
		String abbreviation = firstPart.substring(1, firstPart.length() - 1);
		// The pattern guarantees an abbreviated first segment is '<' + name + '>', so stripping
		// one character at each end leaves the bare abbreviation.
		Optional<String> resolvedLink = tracelinkAbbreviationIndex.replaceAbbreviation(link, modelName, abbreviation);

		if (!resolvedLink.isPresent()) {
			getLogger().warn("Encountered abbreviated path " + link + " for model " + modelName +
					", which can not be resolved using the abbreviation index.");
		}

		// An unresolved abbreviation yields no beacon, so code after this comment keeps the
		// previous beacon's target.
		return resolvedLink;
	}

	private Optional<Pair<String, String>> getModelNameAndPath(TokenElementInfo sourceElement)
			throws StorageException {
		Optional<String> modelName = SimulinkGeneratorTracingUtils.extractModelName(sourceElement);
		if (!modelName.isPresent()) {
			return Optional.empty();
		}

		// Empty if the file names no model or the model name has no unique uniform path. In that
		// case no beacons and no target paths are produced.
		return modelInfoIndex.getUniqueUniformPathForModelName(modelName.get(), getLogger())
				.map(path -> new Pair<>(modelName.get(), path));
	}

	@Override
	protected boolean isPotentialSourceFile(String path) {
		// Only files that ELanguage maps to CPP are examined.
		return ELanguage.fromPath(path) == ELanguage.CPP;
	}

	@Override
	protected String getPartition() {
		return "simulink-generated-code";
	}

	@Override
	protected List<String> determineTargetElementPaths(TokenElementInfo sourceElement) throws StorageException {
		// Uses the same lookup as extractBeacons, so a file gets a target path exactly when it can
		// get beacons.
		Optional<Pair<String, String>> nameAndPath = getModelNameAndPath(sourceElement);
		if (nameAndPath.isPresent()) {
			return Collections.singletonList(nameAndPath.get().getSecond());
		}
		return Collections.emptyList();
	}

}
