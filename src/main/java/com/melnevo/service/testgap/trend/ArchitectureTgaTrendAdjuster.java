/*
 * Limits trend recalculation to the source files that are mapped to one architecture path. At
 * construction the source-to-architecture mapping is resolved once, and the trend data cache
 * passed in is kept. Each later call compares the cache's known uniform paths with the mapped
 * source paths. Files no longer mapped are invalidated, touched files and methods outside the
 * mapping are dropped, and mapped files the cache does not yet know are added for recalculation.
 */
package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.MethodLocation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.architecture.metrics.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;

/** Adjusts the trend calculation to the files mapped to an architecture path. */
/* package */ class ArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

	/** Maps all source paths to all architecture paths. */
	private final Map<String, String> sourceToArchitecturePathMap;

	/** The trend data cache will be updated accordingly. */
	private final TgaTrendDataCache trendDataCache;

	/** Constructor. */
	public ArchitectureTgaTrendAdjuster(String architecturePath, ILogger logger,
			MetricsToArchitectureMetricsMappingIndex architectureMappingIndex, TgaTrendDataCache cache)
			throws StorageException {
		// The adjuster holds the caller's cache instance, so invalidations here act on the same
		// data the trend is counted from.
		trendDataCache = cache;
		// The mapping's keys are source uniform paths, and the lookup is done only in this
		// constructor.
		sourceToArchitecturePathMap = ArchitectureMetricsUtils.getRecursivePathMappings(architectureMappingIndex,
				architecturePath, logger);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
		// For example, cache paths {a, b} and mapped paths {b, c} invalidate a.
		trendDataCache
				.invalidateFiles(CollectionUtils.differenceSet(trendDataCache.getKnownUniformPaths(),
						sourceToArchitecturePathMap.keySet()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
		// Only methods whose file is a mapped source path are kept.
		return methods.stream().filter(method -> sourceToArchitecturePathMap.containsKey(method.getUniformPath()))
				.collect(Collectors.toSet());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> adjustFilesThatNeedToBeRecalculated(List<String> touchedFiles) {
		Stream<String> filteredFiles = filterTouchedPathsThatNeedNoUpdate(touchedFiles.stream());
		// Touched mapped files are joined with mapped files unknown to the cache, and duplicates
		// are removed. For example, touched [b, d], mapped {b, c} and cache {a, b} give [b, c].
		return Stream.concat(filteredFiles, pathsThatWereAddedToTheArchitecture()).distinct()
				.collect(Collectors.toList());
	}

	private Stream<String> pathsThatWereAddedToTheArchitecture() {
		// The difference is against the cache's current paths, so a mapped file stays in this
		// result until the cache knows it.
		return CollectionUtils.differenceSet(sourceToArchitecturePathMap.keySet(), trendDataCache.getKnownUniformPaths())
				.stream();
	}

	private Stream<String> filterTouchedPathsThatNeedNoUpdate(Stream<String> touchedPaths) {
		// Touched paths with no mapping are dropped before recalculation.
		return touchedPaths.filter(path -> sourceToArchitecturePathMap.containsKey(path));
	}
}
