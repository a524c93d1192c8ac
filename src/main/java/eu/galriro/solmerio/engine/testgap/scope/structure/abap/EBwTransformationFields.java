/*
 * Names the fields of a BW transformation as enum constants.
 */
package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

public enum EBwTransformationFields {
	RSTRAN, SOURCENAME, SOURCETYPE, SOURCESUBTYPE,
	TARGETNAME, TARGETTYPE, TARGETSUBTYPE, TRANPROG
}
