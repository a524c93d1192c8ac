package com.melnevo.service.dashboard;

import com.melnevo.service.BundleContext;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.RamUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.service.license.LicenseInfoService;

/**
 * This class holds information about the Melnevo instance.
 */
@ExportToJavaScript
public class PerspectiveContextMelnevoInfo {

    /**
     * The Melnevo version details.
     */
    public final String versionDetails;

    /**
     * The (optional) admin contact url for help in case of trouble.
     */
    public final String adminContactURL;

    /**
     * Detailed Melnevo license information.
     */
    public final LicenseInfoService.LicenseInfo licenseInfo;

    /**
     * Information about all currently enabled feature toggles.
     */
    public final Set<EFeatureToggle> enabledFeatureToggles;

    /**
     * The name of this Melnevo instance.
     */
    public final String instanceName;

    /**
     * The number of workers on this Melnevo instance.
     */
    public final int numberOfWorkers;

    /**
     * Flag to inform whether we have enough ram or not,
     * if the feature toggle DISABLE_MEMORY_CHECK is active
     * we won't block the usage for not having enough memory.
     */
    public final boolean hasSufficientRam;

    /**
     * The available memory in MB, with unit suffix.
     */
    public final String availableMemory;

    /**
     * Constructor.
     */
    public PerspectiveContextMelnevoInfo(String adminContactURL, String instanceName, int numberOfWorkers) {
        // Version, license and feature toggles are read once, at construction time.
        this.versionDetails = BundleContext.getInstance().getMelnevoVersionDetails();
        this.adminContactURL = adminContactURL;
        this.licenseInfo = createLicenseInfo();
        // Must be set before hasSufficientRam is computed, which reads it.
        this.enabledFeatureToggles = getEnabledFeatureToggles();
        this.instanceName = instanceName;
        this.numberOfWorkers = numberOfWorkers;
        // RAM size in MB, taken from the -Xmx argument rather than from the running machine.
        long ramSize = RamUtils.getRamSizeMB(RamUtils.getXmxArgument());
        // Counts as sufficient if the check for this worker count passes, or if
        // DISABLE_MEMORY_CHECK is enabled.
        this.hasSufficientRam = RamUtils.hasSufficientRam(numberOfWorkers, ramSize) || enabledFeatureToggles.contains(EFeatureToggle.DISABLE_MEMORY_CHECK);
        // For example, 4096 MB gives "4096Mb".
        this.availableMemory = String.valueOf(ramSize) + "Mb";
    }

    /**
     * Snapshot of the license, its location and any license errors.
     */
    private static LicenseInfoService.LicenseInfo createLicenseInfo() {
        LicenseManager manager = LicenseManager.getInstance();
        return new LicenseInfoService.LicenseInfo(manager.getLicense(), manager.getLicenseLocation(), manager.getErrors());
    }

    private static Set<EFeatureToggle> getEnabledFeatureToggles() {
        // Collects every toggle enabled at construction time; later changes are not reflected.
        return Stream.of(EFeatureToggle.values()).filter(EFeatureToggle::isEnabled).collect(Collectors.toSet());
    }

}
