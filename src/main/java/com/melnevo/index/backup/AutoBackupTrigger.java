/*
 * Runs a full backup when its schedule fires. The path comes from the triggering
 * AutoBackupOption's storage location: every placeholder is replaced by the current timestamp, the
 * host name, the configured port, or the sanitized instance name or URL prefix. execute then
 * creates the parent directory, swaps in the file returned by getNonExistingFile and writes the
 * zip. An IOException is logged, not rethrown.
 */
package com.melnevo.index.backup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/** A trigger that stores backups at regular intervals. */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	/** Formatter for the date part of the backup name. */
	public static SimpleDateFormat getTimestampFormat() {
		// A fresh formatter is returned on each call, so callers never share one; SimpleDateFormat
		// is not thread-safe.
		return new SimpleDateFormat("yyyyMMdd-HHmmss");
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String outputPath = getBackupPath();
		File outputFile = new File(outputPath);
		try {
			FileSystemUtils.ensureParentDirectoryExists(outputFile);
			outputFile = FileSystemUtils.getNonExistingFile(outputFile);
			
			BackupWriter.writeFullBackupZip(rootStorageSystemProvider, 
					new BufferedOutputStream(new FileOutputStream(outputFile)), lockProvider);
		} catch (IOException e) {
			// The message shows the path before getNonExistingFile may have changed it.
			getLogger().error("Failed to create backup file " + outputPath + ": " + e.getMessage(), e);
		}
	}

	/** Returns the path of the backup file to create. */
	private String getBackupPath() throws StorageException {
		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);
		String outputPath = option.storageLocation;
		// replaceAll replaces every occurrence of the placeholder, so a location that uses it
		// twice gets the timestamp twice.
		outputPath = outputPath.replaceAll(AutoBackupOption.TIMESTAMP_PLACEHOLDER, getTimestampFormat().format(new Date()));
		outputPath = outputPath.replaceAll(AutoBackupOption.HOSTNAME_PLACEHOLDER, SystemUtils.getHostName());
		outputPath = outputPath.replaceAll(AutoBackupOption.PORT_PLACEHOLDER, getConfiguredPort());
		outputPath = outputPath.replaceAll(AutoBackupOption.INSTANCE_NAME_PLACEHOLDER, sanitizePathPart(instanceConfiguration.instanceName));
		outputPath = outputPath.replaceAll(AutoBackupOption.URL_PREFIX_PLACEHOLDER, sanitizePathPart(instanceConfiguration.urlPrefix));
		return outputPath;
	}

	private static String sanitizePathPart(String part) {
		// Any character that is not a letter, underscore or hyphen becomes an underscore, digits
		// included; for example, "prod 1" becomes "prod__".
		return part.replaceAll("[^a-zA-Z_-]", "_");
	}

	private String getConfiguredPort() {
		// The HTTPS port is preferred, then the HTTP port, then 0; with no HTTPS port and HTTP
		// port 8080, the result is "8080".
		int port = instanceConfiguration.httpsPort.orElseGet(() -> instanceConfiguration.httpPort.orElse(0));
		return Integer.toString(port);
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}
}
