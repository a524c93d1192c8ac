package com.melnevo.ui.build.module;

/** A JavaScript or Soy file provided by a {@link JavaScriptModuleBase}. Files are ordered by name. */
public class JavaScriptFile implements Comparable<JavaScriptFile> {

	/** The roles of a file in the compilation. */
	public enum EType {

		/** Closure code that is compiled, and checked, into the scripts. */
		CODE_REQUIRED,

		/** Third-party code that is compiled into the scripts; its warnings are ignored. */
		CODE_LIBRARY,

		/** Declarations of code that lives outside of the compiled scripts. */
		CLOSURE_EXTERN,

		/** A Soy template, compiled to JavaScript before the compilation. */
		CLOSURE_TEMPLATE
	}

	/** The role of the file. */
	private final EType type;

	/** The unique name of the file. */
	private final String name;

	/** The content of the file. */
	private final String content;

	/** Constructor. */
	public JavaScriptFile(EType type, String name, String content) {
		this.type = type;
		this.name = name;
		this.content = content;
	}

	/** Returns the role of the file. */
	public EType getType() {
		return type;
	}

	/** Returns the unique name of the file. */
	public String getName() {
		return name;
	}

	/** Returns the content of the file. */
	public String getContent() {
		return content;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(JavaScriptFile other) {
		return name.compareTo(other.name);
	}
}
