/*
 * Applies newly uploaded line coverage to the test-related indexes for commits on the default
 * branch. For each partition and path in the coverage delta whose coverage carries exactly this
 * commit's timestamp, the file's method regions are converted from offsets to lines. Each method
 * with at least one fully or partially covered line inside its region is recorded in the
 * executed-method index and gets its last-tested timestamp set to the commit timestamp. A file in
 * which at least one method was hit is also recorded as covered by this commit in the delta index.
 * The coverage index and its delta arrive through the setter before process runs.
 */
package com.melnevo.index.testgap;

import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.Region;

/**
 * Processor that updates the {@link TestInfoIndex} based on the
 * {@link LineCoverageIndex}.
 */
@ASolmeRioProcessor(description = "Updates the test-related indexes based on newly uploaded coverage info.")
public class TestInfoSynchronizer extends SolmeRioProcessorBase {

	/** The commit currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The current commit identifying the revision for which coverage was uploaded.")
	public CommitDescriptor commit;

	/** The index for the test timestamps. */
	@ASolmeRioFieldParameter(parameter = "tga-test-info", attribute = "rw-index", description = "The index containing the last test timestamp.")
	public TestInfoIndex testInfoIndex;

	/** The test delta index for storing covered files. */
	@ASolmeRioFieldParameter(parameter = "test-delta", attribute = "rw-index", description = "Index storing delta for method changes and test execution.")
	public TestCoverageDeltaIndex deltaIndex;

	/** The {@link ExecutedMethodIndex}. */
	@ASolmeRioFieldParameter(parameter = "executed-methods", attribute = "rw-index", description = "Index storing all executed methods.")
	public ExecutedMethodIndex executedMethodIndex;

	/** The {@link MethodInfoIndex} to find relevant methods in. */
	@ASolmeRioFieldParameter(parameter = "tga-method-info", attribute = "r-index", description = "The index containing all the methods in the system.")
	public MethodInfoIndex methodInfoIndex;

	/** {@link CommitDescriptorIndex}. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "Index containing commit descriptors.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The {@link TokenElementIndex} to access the content of files. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content index.")
	public TokenElementIndex contentIndex;

	/** The {@link LineCoverageIndex}. */
	private LineCoverageIndex coverageIndex;

	/** The {@link KeyDelta}. */
	private KeyDelta coverageDelta;

	/** The setter for the coverage index. */
	@ASolmeRioParameter(name = "line-coverage", minOccurrences = 1, maxOccurrences = 1, description = "The index for storing coverage information.")
	public void setCoverageStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The coverage index.") LineCoverageIndex newIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		coverageIndex = newIndex;
		coverageDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		if (!commit.getBranchName().equals(commitDescriptorIndex.getDefaultBranchName())) {
			// We only update the main branch here.
			return null;
		}

		List<String> changedFiles = coverageDelta.getAddedOrChangedKeysAsStrings();
		if (changedFiles.isEmpty()) {
			return null;
		}

		Map<PartitionAndPath, LineCoverageInfo> coverageInfosByPartitionAndPath = coverageIndex
				.getCoverageInfosRaw(changedFiles);
		for (Map.Entry<PartitionAndPath, LineCoverageInfo> entry : coverageInfosByPartitionAndPath
				.entrySet()) {
			// Only coverage whose timestamp matches the current commit is applied; entries in a
			// changed file that carry another timestamp are skipped.
			if (entry.getValue().getTimestamp() != commit.getTimestamp()) {
				continue;
			}
			// A path without any method info has no regions to match, so its coverage is ignored.
			MethodInfoContainer container = methodInfoIndex.getValue(entry.getKey().getUniformPath());
			if (container == null) {
				continue;
			}
			processCoverageForFile(entry.getKey().getPartition(), entry.getKey().getUniformPath(), container,
					entry.getValue());
		}
		return null;
	}

	/**
	 * Updates timestamps for test info if given coverage info covers given
	 * method.
	 */
	private void processCoverageForFile(String partition, String uniformPath,
			MethodInfoContainer container, LineCoverageInfo coverageInfo) throws SolmeRioException {
		TokenElementInfo tokenElementInfo = contentIndex.getValue(uniformPath);

		// The file content is required to turn method offsets into line numbers, so a missing file
		// fails the assertion instead of being skipped.
		CCSMAssert.isNotNull(tokenElementInfo, "The file for which coverage was uploaded does not exist.");

		TokenElementIndexDeltaScope.IndexTokenElement element = new TokenElementIndexDeltaScope.IndexTokenElement(
				tokenElementInfo);
		boolean coveredAtLeastOneMethod = false;
		for (Map.Entry<OffsetBasedRegion, MethodInfo> entry : container.entrySet()) {
			OffsetBasedRegion region = entry.getKey();
			// The element is only used to convert the region, the context is
			// not needed
			Region convertedRegion = TextElementUtils
					.convertFilteredOffsetRegionToRawLineRegion((ITextElement) element, region);
			LineBasedRegion lineBasedRegion = new LineBasedRegion(convertedRegion.getStart(), convertedRegion.getEnd());

			// The stream is built anew for every method because a Stream can be consumed only once
			// and noneMatch is a terminal operation.
			Stream<Integer> coveredLines = Stream.concat(coverageInfo.getFullyCoveredLines().stream(),
					coverageInfo.getPartiallyCoveredLines().stream());
			if (coveredLines.noneMatch(lineBasedRegion::containsPosition)) {
				continue;
			}

			updateIndexes(partition, uniformPath, region, entry.getValue());
			coveredAtLeastOneMethod = true;
		}

		// The file is recorded once, after all its methods are checked, and only if at least one
		// of them was hit.
		if (coveredAtLeastOneMethod) {
			deltaIndex.addCoveredFile(commit, partition, uniformPath);
		}
	}

	/**
	 * Updates TestInfoIndex and ExecutedMethodIndex for the given method.
	 */
	private void updateIndexes(String partition, String uniformPath, OffsetBasedRegion region, MethodInfo methodInfo)
			throws StorageException {
		// The method is recorded as executed on every match, whatever timestamp the test info
		// already holds.
		executedMethodIndex
				.addExecutedMethod(new AssociatedMethodInfo(uniformPath, region, methodInfo));

		// The result is null when no timestamp is stored yet for this partition, path and region.
		Long oldLastTestTimestamp = testInfoIndex.getTimestamp(partition, uniformPath, region);

		// The null check comes first because comparing a null Long with a long would throw on
		// unboxing. Writing only when the value is missing or differs avoids rewriting an
		// identical timestamp.
		if (oldLastTestTimestamp == null || oldLastTestTimestamp != commit.getTimestamp()) {
			testInfoIndex.setTimestamp(partition, uniformPath, region, commit.getTimestamp());
		}
	}

}
