package eu.galriro.solmerio.engine.testgap.scope.structure.abap;

/**
 * The columns of the BW data transfer process table dump.
 */
public enum EBwDtpFields {
	/**
	 * Declaration order fixes each ordinal and the order of values().
	 */
	RSBKDTP, DTP, SRC, SRCTP, TGT, TGTTP
}
