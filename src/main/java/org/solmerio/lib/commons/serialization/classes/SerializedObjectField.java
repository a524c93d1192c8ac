package org.solmerio.lib.commons.serialization.classes;

/** A field of an object or array type. */
public class SerializedObjectField extends SerializedFieldBase {

	/** The type in JVM notation (e.g. "Ljava/lang/String;" or "[I"). */
	private String typeName;

	/** Constructor; the type is given in JVM notation. */
	public SerializedObjectField(String name, String typeName) {
		super(name);
		this.typeName = typeName;
	}

	/** Returns the type in JVM notation. */
	public String getTypeName() {
		return typeName;
	}

	/** Sets the type in JVM notation. */
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/** {@inheritDoc} */
	@Override
	public char getTypeCode() {
		return typeName.charAt(0);
	}

	/** Returns the JVM notation of a class name, e.g. "Ljava/lang/String;" for "java.lang.String". */
	public static String createJvmNotationFromPlainClassName(String className) {
		return "L" + className.replace('.', '/') + ";";
	}
}
