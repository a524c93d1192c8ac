package org.solmerio.lib.commons.serialization.objects;

import java.io.IOException;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;

/** A serialized enum literal: the enum's class and the handle of the literal's name. */
public class SerializedEnumLiteral extends SerializedEntityBase {

	/** The handle of the enum's class description. */
	private final int classHandle;

	/** The handle of the string holding the literal's name. */
	private int nameHandle;

	/** Constructor: adds the literal (and a string of its name) to the pool. */
	public SerializedEnumLiteral(SerializedEntityPool pool, int classHandle, String name) {
		this(pool, classHandle);
		this.nameHandle = new SerializedStringObject(name, pool).getHandle();
	}

	/** Constructor for a literal whose name is set later: adds it to the pool. */
	public SerializedEnumLiteral(SerializedEntityPool pool, int classHandle) {
		super(pool);
		this.classHandle = classHandle;
	}

	/** Adds a literal of the enum constant to the pool and returns its handle. */
	public static int createLiteral(SerializedEntityPool pool, int classHandle, Enum<?> literal) {
		return new SerializedEnumLiteral(pool, classHandle, literal.name()).getHandle();
	}

	/** Returns the handle of the enum's class description. */
	public int getClassHandle() {
		return classHandle;
	}

	/** Returns the handle of the string of the name. */
	public int getNameHandle() {
		return nameHandle;
	}

	/** Sets the handle of the string of the name. */
	public void setNameHandle(int nameHandle) {
		this.nameHandle = nameHandle;
	}

	/** {@inheritDoc} */
	@Override
	protected void serialize(SerializedEntitySerializer serializer) throws IOException {
		serializer.writeEnumLiteral(this);
	}
}
