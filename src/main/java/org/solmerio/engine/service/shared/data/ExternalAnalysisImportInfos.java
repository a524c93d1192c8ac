package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The infos parsed from an external analysis report (findings, metrics,
 * coverage, ...), each for an element given by its uniform path.
 */
public class ExternalAnalysisImportInfos implements Serializable, Iterable<ExternalAnalysisImportInfo<?>> {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The infos. */
	private final List<ExternalAnalysisImportInfo<?>> infos = new ArrayList<>();

	/** Constructor for an empty collection. */
	public ExternalAnalysisImportInfos() {
		// empty
	}

	/** Constructor. */
	public ExternalAnalysisImportInfos(Collection<? extends ExternalAnalysisImportInfo<?>> infos) {
		this.infos.addAll(infos);
	}

	/** Constructor. */
	public ExternalAnalysisImportInfos(ExternalAnalysisImportInfo<?>... infos) {
		this(Arrays.asList(infos));
	}

	/** Adds an info. */
	public void addInfo(ExternalAnalysisImportInfo<?> info) {
		infos.add(info);
	}

	/** Adds all infos of the given collection. */
	public void addAll(ExternalAnalysisImportInfos other) {
		infos.addAll(other.infos);
	}

	/** Returns the infos. */
	public List<ExternalAnalysisImportInfo<?>> getInfos() {
		return infos;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator<ExternalAnalysisImportInfo<?>> iterator() {
		return infos.iterator();
	}

	/** Returns the infos of the given type. */
	public <T extends ExternalAnalysisImportInfo<?>> List<T> filterByType(Class<T> type) {
		return infos.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/** Removes the infos the filter accepts. */
	public void filterInfos(Predicate<ExternalAnalysisImportInfo<?>> filter) {
		infos.removeIf(filter);
	}

	/** Returns the uniform paths of the elements the infos are for, sorted. */
	public Set<String> getContainedPaths() {
		return infos.stream().map(ExternalAnalysisImportInfo::getUniformPath)
				.collect(Collectors.toCollection(TreeSet::new));
	}
}
