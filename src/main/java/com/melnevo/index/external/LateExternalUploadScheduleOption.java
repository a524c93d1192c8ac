/*
 * Server option that holds the schedule for the delayed external upload trigger and the age in
 * minutes after which an upload counts as late. The static getters read the stored option and
 * differ when it is absent: the schedule getter returns null, while the threshold getter returns
 * the 60-minute default.
 */
package com.melnevo.index.external;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** Option for the processing schedule of late external uploads. */
@AOptionCategory(category = EOptionCategory.LIMITS, orderingHint = 1000)
public class LateExternalUploadScheduleOption implements IOption {

    /**
     * Used both as the field's initial value and as the fallback when no option is stored.
     */
    private static final int DEFAULT_AGE_THRESHOLD = 60;
    
	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "late.upload.schedule";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "Late External Upload Processing";

	/** Upload schedule. */
	@AOptionFieldDescription(description = "Upload schedule defining when to process uploads for old timestamps causing potentially expensive rollback operations. Leave empty for 'normal' upload processing.")
	@AScheduleOption(triggerClass = DelayedExternalUploadIntegrationTrigger.class)
	public String uploadSchedule = "";

	/** Age threshold in minutes after which an upload is considered late. */
	@AOptionFieldDescription(description = "Age threshold in minutes defining when an upload is considered 'late'")
	public int uploadAgeThreshold = DEFAULT_AGE_THRESHOLD;

	/** Validate. */
	@Override
	public String validate() {
		// No field combination is rejected here, including an empty schedule or a negative
		// threshold.
		return null;
	}

	/** Returns the delayed schedule. */
	public static String getUploadSchedule(ServerOptionIndex serverOptionIndex) throws StorageException {
		// Looks the option up by name through the registry on every call, so changes to the stored
		// option are seen on the next read.
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry
				.getInstance().getServerOption(OPTION_NAME, LateExternalUploadScheduleOption.class, serverOptionIndex);

		if (lateUploadOption == null) {
			// Callers must handle null here as well as the empty string, which is the field's
			// default meaning normal processing.
			return null;
		}

		return lateUploadOption.uploadSchedule;
	}

	/** Returns the age threshold in minutes. */
	public static int getAgeThreshold(ServerOptionIndex serverOptionIndex) throws StorageException {
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry
				.getInstance().getServerOption(OPTION_NAME, LateExternalUploadScheduleOption.class, serverOptionIndex);

		if (lateUploadOption == null) {
			// Keeps the threshold at 60 minutes when no option has been stored.
			return DEFAULT_AGE_THRESHOLD;
		}

		return lateUploadOption.uploadAgeThreshold;
	}

}
