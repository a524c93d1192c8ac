package eu.galriro.check.cpp.misra.arrays;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * The element types of arrays that the array checks know.
 */
public enum EArrayType {

	/** Characters. */
	CHAR(ETokenType.CHAR),
	/** Short integers. */
	SHORT(ETokenType.SHORT),
	/** Integers. */
	INT(ETokenType.INT),
	/** Long integers. */
	LONG(ETokenType.LONG),
	/** Floating-point numbers. */
	FLOAT(ETokenType.FLOAT),
	/** Double-precision floating-point numbers. */
	DOUBLE(ETokenType.DOUBLE),
	/** Booleans. */
	BOOL(ETokenType.BOOL),
	/** Any other (e.g. user-defined) type. */
	UNKNOWN(null);

	/** The keyword of the type. */
	private final ETokenType keyword;

	/** Constructor. */
	private EArrayType(ETokenType keyword) {
		this.keyword = keyword;
	}

	/**
	 * Returns the type named by the declaration tokens before the array name (e.g.
	 * <code>static const unsigned int</code>), or {@link #UNKNOWN}.
	 */
	public static EArrayType getType(List<IToken> typeTokens) {
		EArrayType result = UNKNOWN;
		for (IToken token : typeTokens) {
			for (EArrayType type : values()) {
				if (type.keyword != null && type.keyword == token.getType()) {
					result = type;
				}
			}
		}
		return result;
	}
}
