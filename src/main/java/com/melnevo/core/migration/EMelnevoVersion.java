package com.melnevo.core.migration;

/** Enumeration of the Melnevo versions. */
public enum EMelnevoVersion {

	/** Version 1.0.0 */
	VERSION_1_0_0(1, 0, 0),

	/** Version 1.1.0 */
	VERSION_1_1_0(1, 1, 0),

	/** Version 1.1.1 */
	VERSION_1_1_1(1, 1, 1),

	/** Version 1.2.0 */
	VERSION_1_2_0(1, 2, 0),

	/** Version 1.2.1 */
	VERSION_1_2_1(1, 2, 1),

	/** Version 1.3.0 */
	VERSION_1_3_0(1, 3, 0),

	/** Version 1.3.1 */
	VERSION_1_3_1(1, 3, 1),

	/** Version 1.3.2 */
	VERSION_1_3_2(1, 3, 2),

	/** Version 1.4.0 */
	VERSION_1_4_0(1, 4, 0),

	/** Version 1.5.0 */
	VERSION_1_5_0(1, 5, 0),

	/** Version 1.5.1 */
	VERSION_1_5_1(1, 5, 1),
	
	/** Version 1.6.0 */
	VERSION_1_6_0(1, 6, 0),
	
	/** Version 1.6.1 */
	VERSION_1_6_1(1, 6, 1),
	
	/** Version 1.6.2 */
	VERSION_1_6_2(1, 6, 2),
	
	/** Version 2.0.0 */
	VERSION_2_0_0(2, 0, 0),
	
	/** Version 2.0.1 */
	VERSION_2_0_1(2, 0, 1),
	
	/** Version 2.0.2 */
	VERSION_2_0_2(2, 0, 2),
	
	/** Version 2.0.3 */
	VERSION_2_0_3(2, 0, 3),
	
	/** Version 2.0.4 */
	VERSION_2_0_4(2, 0, 4),
	
	/** Version 2.0.5 */
	VERSION_2_0_5(2, 0, 5),
	
	/** Version 2.0.6 */
	VERSION_2_0_6(2, 0, 6),
	
	/** Version 3.0.0 */
	VERSION_3_0_0(3, 0, 0),
	
	/** Version 3.0.1 */
	VERSION_3_0_1(3, 0, 1),
	
	/** Version 3.0.2 */
	VERSION_3_0_2(3, 0, 2),
	
	/** Version 3.0.3 */
	VERSION_3_0_3(3, 0, 3),
	
	/** Version 3.1.0 */
	VERSION_3_1_0(3, 1, 0),
	
	/** Version 3.1.1 */
	VERSION_3_1_1(3, 1, 1),
	
	/** Version 3.1.2 */
	VERSION_3_1_2(3, 1, 2),
	
	/** Version 3.1.3 */
	VERSION_3_1_3(3, 1, 3),
	
	/** Version 3.1.4 */
	VERSION_3_1_4(3, 1, 4),
	
	/** Version 3.1.5 */
	VERSION_3_1_5(3, 1, 5),
	
	/** Version 3.2.0 */
	VERSION_3_2_0(3, 2, 0),

	/** Version 3.2.1 */
	VERSION_3_2_1(3, 2, 1),
	
	/** Version 3.2.2 */
	VERSION_3_2_2(3, 2, 2),
	
	/** Version 3.2.3 */
	VERSION_3_2_3(3, 2, 3),

	/** Version 3.2.4 */
	VERSION_3_2_4(3, 2, 4),

	/** Version 3.2.5 */
	VERSION_3_2_5(3, 2, 5),

	/** Version 3.2.6 */
	VERSION_3_2_6(3, 2, 6),

	/** Version 3.2.7 */
	VERSION_3_2_7(3, 2, 7),

	/** Version 3.3.0 */
	VERSION_3_3_0(3, 3, 0),

	/** Version 3.3.1 */
	VERSION_3_3_1(3, 3, 1),

	/** Version 3.3.2 */
	VERSION_3_3_2(3, 3, 2),

	/** Version 3.3.3 */
	VERSION_3_3_3(3, 3, 3),

	/** Version 3.3.4 */
	VERSION_3_3_4(3, 3, 4),

	/** Version 3.3.5 */
	VERSION_3_3_5(3, 3, 5),

	/** Version 3.4.0 */
	VERSION_3_4_0(3, 4, 0),

	/** Version 3.4.1 */
	VERSION_3_4_1(3, 4, 1),

	/** Version 3.4.2 */
	VERSION_3_4_2(3, 4, 2),

	/** Version 3.4.3 */
	VERSION_3_4_3(3, 4, 3),

	/** Version 3.4.4 */
	VERSION_3_4_4(3, 4, 4),

	/** Version 3.4.5 */
	VERSION_3_4_5(3, 4, 5),

	/** Version 3.4.6 */
	VERSION_3_4_6(3, 4, 6),

	/** Version 3.4.7 */
	VERSION_3_4_7(3, 4, 7),

	/** Version 3.4.8 */
	VERSION_3_4_8(3, 4, 8),

	/** Version 3.4.9 */
	VERSION_3_4_9(3, 4, 9),

	/** Version 3.4.10 */
	VERSION_3_4_10(3, 4, 10),

	/** Version 3.5.0 */
	VERSION_3_5_0(3, 5, 0),

	/** Version 3.5.1 */
	VERSION_3_5_1(3, 5, 1),

	/** Version 3.5.2 */
	VERSION_3_5_2(3, 5, 2),

	/** Version 3.5.3 */
	VERSION_3_5_3(3, 5, 3),

	/** Version 3.5.4 */
	VERSION_3_5_4(3, 5, 4),

	/** Version 3.5.5 */
	VERSION_3_5_5(3, 5, 5),

	/** Version 3.5.6 */
	VERSION_3_5_6(3, 5, 6),

	/** Version 3.6.0 */
	VERSION_3_6_0(3, 6, 0),

	/** Version 3.6.1 */
	VERSION_3_6_1(3, 6, 1),

	/** Version 3.6.2 */
	VERSION_3_6_2(3, 6, 2),

	/** Version 3.7.0 */
	VERSION_3_7_0(3, 7, 0),

	/** Version 3.7.1 */
	VERSION_3_7_1(3, 7, 1),

	/** Version 3.7.2 */
	VERSION_3_7_2(3, 7, 2),

	/** Version 3.7.3 */
	VERSION_3_7_3(3, 7, 3),

	/** Version 3.7.4 */
	VERSION_3_7_4(3, 7, 4),

	/** Version 3.7.5 */
	VERSION_3_7_5(3, 7, 5),

	/** Version 3.7.6 */
	VERSION_3_7_6(3, 7, 6),

	/** Version 3.8.0 */
	VERSION_3_8_0(3, 8, 0),

	/** Version 3.8.1 */
	VERSION_3_8_1(3, 8, 1),

	/** Version 3.8.2 */
	VERSION_3_8_2(3, 8, 2),

	/** Version 3.8.3 */
	VERSION_3_8_3(3, 8, 3),

	/** Version 3.8.4 */
	VERSION_3_8_4(3, 8, 4),

	/** Version 3.8.5 */
	VERSION_3_8_5(3, 8, 5),

	/** Version 3.8.6 */
	VERSION_3_8_6(3, 8, 6),

	/** Version 3.9.0 */
	VERSION_3_9_0(3, 9, 0),

	/** Version 3.9.1 */
	VERSION_3_9_1(3, 9, 1),

	/** Version 3.9.2 */
	VERSION_3_9_2(3, 9, 2),

	/** Version 3.9.3 */
	VERSION_3_9_3(3, 9, 3),

	/** Version 3.9.4 */
	VERSION_3_9_4(3, 9, 4),

	/** Version 3.9.5 */
	VERSION_3_9_5(3, 9, 5),

	/** Version 3.9.6 */
	VERSION_3_9_6(3, 9, 6),

	/** Version 4.0.0 */
	VERSION_4_0_0(4, 0, 0),

	/** Version 4.0.1 */
	VERSION_4_0_1(4, 0, 1),

	/** Version 4.0.2 */
	VERSION_4_0_2(4, 0, 2),

	/** Version 4.0.3 */
	VERSION_4_0_3(4, 0, 3),

	/** Version 4.0.4 */
	VERSION_4_0_4(4, 0, 4),

	/** Version 4.0.5 */
	VERSION_4_0_5(4, 0, 5),

	/** Version 4.1.0 */
	VERSION_4_1_0(4, 1, 0),

	/** Version 4.1.1 */
	VERSION_4_1_1(4, 1, 1),

	/** Version 4.1.2 */
	VERSION_4_1_2(4, 1, 2),

	/** Version 4.1.3 */
	VERSION_4_1_3(4, 1, 3),

	/** Version 4.1.4 */
	VERSION_4_1_4(4, 1, 4),

	/** Version 4.1.5 */
	VERSION_4_1_5(4, 1, 5),

	/** Version 4.2.0 */
	VERSION_4_2_0(4, 2, 0),

	/** Version 4.2.1 */
	VERSION_4_2_1(4, 2, 1),

	/** Version 4.2.2 */
	VERSION_4_2_2(4, 2, 2),

	/** Version 4.2.3 */
	VERSION_4_2_3(4, 2, 3),

	/** Version 4.2.4 */
	VERSION_4_2_4(4, 2, 4),

	/** Version 4.2.5 */
	VERSION_4_2_5(4, 2, 5),

	/** Version 4.2.6 */
	VERSION_4_2_6(4, 2, 6),

	/** Version 4.2.7 */
	VERSION_4_2_7(4, 2, 7),

	/** Version 4.2.8 */
	VERSION_4_2_8(4, 2, 8),

	/** Version 4.3.0 */
	VERSION_4_3_0(4, 3, 0),

	/** Version 4.3.1 */
	VERSION_4_3_1(4, 3, 1),

	/** Version 4.3.2 */
	VERSION_4_3_2(4, 3, 2),

	/** Version 4.3.3 */
	VERSION_4_3_3(4, 3, 3),

	/** Version 4.3.4 */
	VERSION_4_3_4(4, 3, 4),

	/** Version 4.3.5 */
	VERSION_4_3_5(4, 3, 5),

	/** Version 4.3.6 */
	VERSION_4_3_6(4, 3, 6);

	/** The current version of Melnevo. */
	public static final EMelnevoVersion CURRENT_VERSION = values()[values().length - 1];

	/** The major component of the version number. */
	private final int major;

	/** The minor component of the version number. */
	private final int minor;

	/** The patch component of the version number. */
	private final int patch;

	/** Constructor. */
	private EMelnevoVersion(int major, int minor, int patch) {
		// Components are stored as given, with no range check. The rest of this enum relies on
		// declaration order: CURRENT_VERSION is the last constant, so new versions must be
		// appended at the end in ascending order.
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The patch part is dropped when it is zero, so 4.3.0 prints as "4.3" while 4.3.6 prints
		// as "4.3.6".
		String result = major + "." + minor;

		if (patch > 0) {
			result += "." + patch;
		}

		return result;
	}

	/**
	 * Converts this version to a metric for comparison.
	 */
	public int toMetric() {
		// Gives two decimal digits each to minor and patch, so 4.3.6 becomes ((4 * 100 + 3) * 100)
		// + 6 = 40306 and 3.4.10 becomes 30410. Larger versions get larger metrics only while
		// minor and patch stay below 100. A patch of 100 would collide with the next minor, for
		// example 3.4.100 and 3.5.0 both giving 30500.
		return ((major * 100) + minor) * 100 + patch;
	}

}
