package org.solmerio.lib.commons.xml;

/**
 * Processes the XML elements of one kind; XML readers call it for each
 * element of the target kind they visit.
 * 
 * @param <E>
 *            the enum of the element names.
 * @param <X>
 *            the exception processing may throw.
 */
public interface IXMLElementProcessor<E extends Enum<E>, X extends Exception> {

	/** Returns the kind of elements processed. */
	E getTargetElement();

	/** Processes the current element. */
	void process() throws X;
}
