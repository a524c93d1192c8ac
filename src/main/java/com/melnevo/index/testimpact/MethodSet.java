package com.melnevo.index.testimpact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Represents a set of methods and a timestamp for the creation time of the set.
 *
 * <p> This class is backed by a TreeSet. Methods are added or removed by providing their keys.
 */
class MethodSet implements Serializable, Iterable<String> {

	/**
	 * Sorting follows the natural String order of the backing TreeSet, which also rejects null
	 * elements.
	 */
	public static final long serialVersionUID = 1L;
	private final long timestamp;
	private final TreeSet<String> methods = new TreeSet<>();

	MethodSet(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Constructs a new method set with the given timestamp containing the given methods. */
	MethodSet(long timestamp, Set<String> collection) {
		this.timestamp = timestamp;
		methods.addAll(collection);
	}

	/** Constructs a new method set from a previous method set (by copying it). */
	private MethodSet(MethodSet sourceMethods) {
		this.timestamp = sourceMethods.timestamp;
		this.methods.addAll(sourceMethods.methods);
	}

	/**
	 * Returns a new method set that is the set of methods from {@code minuend} which are not
	 * included in {@code subtrahend}.
	 */
	static MethodSet getRelativeComplement(MethodSet minuend, MethodSet subtrahend) {
		// The result keeps the minuend's timestamp, and neither input is changed.
		MethodSet complement = new MethodSet(minuend);
		complement.methods.removeAll(subtrahend.methods);
		return complement;
	}

	/** Adds the given method to the set */
	public void add(String method) {
		methods.add(method);
	}

	/** Removes the given list of methods from the set */
	public void removeAll(List<String> methods) {
		this.methods.removeAll(methods);
	}

	@Nonnull
	@Override
	public Iterator<String> iterator() {
		return methods.iterator();
	}

	/**
	 * Returns the contents of the set as a List. Changing the returned List does not affect the set.
	 */
	public List<String> toList() {
		// The list is sorted and cannot be modified.
		return Collections.unmodifiableList(new ArrayList<>(methods));
	}

	/**
	 * Returns the contents of the set as an unmodifiable Set view.
	 */
	public Set<String> toSet() {
		// This is a live view: later add or removeAll calls show through it, but callers cannot
		// modify the set.
		return Collections.unmodifiableSet(methods);
	}

}
