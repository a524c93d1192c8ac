/*
 * Names the fields of a BW query as enum constants.
 */
package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

public enum EBwQueryFields {
	RSRREPDIR, INFOCUBE, COMPID, RNAME
}
