package com.melnevo.index.backup;

import java.io.File;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/** An option configuring automated backups. */
@AOptionCategory(category = EOptionCategory.BACKUP)
public class AutoBackupOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of this option as used in the option hierarchy. */
	public static final String OPTION_NAME = "schedule.backup";

	/** The user-friendly description for this option. */
	public static final String OPTION_DESCRIPTION = "Automatic backup";

	/**
	 * Character sequence replaced by the current timestamp when generating the
	 * file name of the backup.
	 */
	public static final String TIMESTAMP_PLACEHOLDER = "%t";

	/**
	 * Character sequence replaced by the host name of the machine when generating
	 * the file name of the backup.
	 */
	public static final String HOSTNAME_PLACEHOLDER = "%h";

	/**
	 * Character sequence replaced by the port of the machine when generating the
	 * file name of the backup.
	 */
	public static final String PORT_PLACEHOLDER = "%p";

	/**
	 * Character sequence replaced by the instance name when generating the file
	 * name of the backup.
	 */
	public static final String INSTANCE_NAME_PLACEHOLDER = "%i";

	/**
	 * Character sequence replaced by the url prefix when generating the file name
	 * of the backup.
	 */
	public static final String URL_PREFIX_PLACEHOLDER = "%u";

	/** The storage location for the new backup file. */
	@AOptionFieldDescription(description = "Full path to store the backup ZIP into." + " '" + TIMESTAMP_PLACEHOLDER
			+ "' is replaced by the current date/time stamp." + " '" + HOSTNAME_PLACEHOLDER
			+ "' is replaced by the name of the host machine." + " '" + PORT_PLACEHOLDER
			+ "' is replaced by the configured HTTPS or HTTP port." + " '" + INSTANCE_NAME_PLACEHOLDER
			+ "' is replaced by the configured instance name." + " '" + URL_PREFIX_PLACEHOLDER
			+ "' is replaced by the configured URL prefix.")
	public String storageLocation = new File(System.getProperty("java.io.tmpdir"), "melnevo-backup-"
			+ TIMESTAMP_PLACEHOLDER + ".zip").getAbsolutePath();

	/** The automatic update schedule. */
	@AOptionFieldDescription(description = "Backup schedule")
	@AScheduleOption(triggerClass = AutoBackupTrigger.class)
	public String updateSchedule = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Without a schedule no backup runs, so the storage location is not checked. An empty or
		// null schedule always validates.
		if (StringUtils.isEmpty(updateSchedule)) {
			return null;
		}

		// Only the parent directory is checked, with placeholders still unreplaced. A bare file
		// name with no directory has a null parent and is rejected.
		File parent = new File(storageLocation).getParentFile();
		// A null result means valid. Any other value is the error message shown for the option.
		if (parent != null && parent.isDirectory() && parent.canWrite()) {
			return null;
		}

		// If there is no parent directory, the message shows "null" as the directory.
		return "Directory '" + parent + "' must exist and be writable!";
	}

}
