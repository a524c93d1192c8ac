package org.solmerio.engine.sourcecode.resource;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.core.core.ISolmeRioProcessorInfo;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.text.TextElement;

/**
 * Selects the source code elements below the given roots (optionally of the given languages only)
 * into one container. Elements with the same uniform path under several roots are merged into
 * the first: the values of the merge keys (without merge keys, of all keys; lists or collections of
 * the analyses' results) are joined, values the first lacks are taken over.
 */
public class TokenResourceSelector implements ISolmeRioProcessor {

	/** Whether an empty selection is allowed; otherwise it fails. */
	public boolean allowEmpty = false;

	/** The roots. */
	private final List<IResource> roots = new ArrayList<>();

	/** The included languages; empty means all. */
	private final Set<ELanguage> includedLanguages = EnumSet.noneOf(ELanguage.class);

	/** The keys whose values are merged. */
	private final List<String> mergeKeys = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioProcessorInfo processorInfo) {
		// the selector needs nothing from the processor info
	}

	/** Adds a root. */
	public void addRoot(IResource root) {
		roots.add(root);
	}

	/** Adds a language to select. */
	public void addIncludedLanguage(ELanguage language) {
		includedLanguages.add(language);
	}

	/** Adds a key whose values are merged for elements with the same uniform path. */
	public void addMergeKey(String key) {
		mergeKeys.add(key);
	}

	/** {@inheritDoc} */
	@Override
	public ITokenResource process() throws SolmeRioException {
		Map<String, ITokenElement> elements = new LinkedHashMap<>();
		for (IResource root : roots) {
			for (ITokenElement element : TokenElementUtils.listTokenElements(root)) {
				if (!includedLanguages.isEmpty() && !includedLanguages.contains(element.getLanguage())) {
					continue;
				}
				ITokenElement existing = elements.putIfAbsent(element.getUniformPath(), element);
				if (existing != null) {
					merge(existing, element);
				}
			}
		}
		if (elements.isEmpty() && !allowEmpty) {
			throw new SolmeRioException("No elements selected");
		}
		TokenContainer result = new TokenContainer("root");
		for (ITokenElement element : elements.values()) {
			result.addChild(element);
		}
		return result;
	}

	/**
	 * Merges the values of the merge keys (without merge keys, of all keys) of the other element into
	 * the element.
	 */
	@SuppressWarnings("unchecked")
	private void merge(ITokenElement element, ITokenElement other) {
		Collection<String> keys = mergeKeys;
		if (keys.isEmpty() && other instanceof TextElement) {
			keys = new ArrayList<>(((TextElement) other).getValueKeys());
		}
		for (String key : keys) {
			Object otherValue = other.getValue(key);
			Object value = element.getValue(key);
			if (otherValue instanceof Collection && value instanceof Collection) {
				List<Object> joined = new ArrayList<>((Collection<Object>) value);
				joined.addAll((Collection<Object>) otherValue);
				element.setValue(key, joined);
			} else if (value == null) {
				element.setValue(key, otherValue);
			}
		}
	}
}
