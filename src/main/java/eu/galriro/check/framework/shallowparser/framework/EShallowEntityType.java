package eu.galriro.check.framework.shallowparser.framework;

/**
 * The kinds of entities a shallow parser finds.
 */
public enum EShallowEntityType {

	/** Modules, namespaces, packages and files. */
	MODULE,

	/** Classes, interfaces, structs, enums and other types. */
	TYPE,

	/** Methods, functions and procedures. */
	METHOD,

	/** Attributes of types and global variables. */
	ATTRIBUTE,

	/** Statements. */
	STATEMENT,

	/** Everything else: directives, annotations, labels, case labels, imports. */
	META
}
