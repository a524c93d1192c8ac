package org.solmerio.lib.commons.clone;

/** An object that can create a deep copy of itself. */
public interface IDeepCloneable {

	/** Returns a deep copy of this object. */
	IDeepCloneable deepClone() throws DeepCloneException;
}
