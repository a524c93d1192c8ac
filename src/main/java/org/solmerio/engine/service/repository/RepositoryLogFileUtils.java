/*
 * Provides two static helpers for repository log data. The first pairs each file entry's uniform
 * path with its element history, fetched from the history index in a single bulk lookup. The
 * second applies the global data privacy option to a commit log. When that option limits
 * developers to their own commits and the user lacks VIEW_ALL_USER_DATA, only the user's own
 * commits are kept.
 */
package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Provides utility functions to work with repository log entries and files. */
public class RepositoryLogFileUtils {

	/**
	 * Augments the given list of {@link RepositoryLogFileEntry} with
	 * {@link RepositoryLogFileHistoryEntry} that include history information
	 * from the {@link ElementHistoryIndex}.
	 */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(
			List<RepositoryLogFileEntry> entries,
			ElementHistoryIndex historyIndex) throws StorageException {
		// Paths are collected in entry order, so index i in uniformPaths matches index i in
		// entries.
		List<String> uniformPaths = CollectionUtils.map(entries,
				RepositoryLogFileEntry::getUniformPath);

		// The loop below reads historyEntries by the same position as uniformPaths, so it relies
		// on one result per path, in the same order.
		List<ElementHistoryEntry> historyEntries = historyIndex
				.getValues(uniformPaths, true);
		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>();
		// An empty input list gives an empty result list.
		for (int i = 0; i < entries.size(); i++) {
			result.add(new RepositoryLogFileHistoryEntry(
					uniformPaths.get(i), historyEntries.get(i)));
		}
		return result;
	}

	/**
	 * Applies the data privacy filter to a list of {@link RepositoryLogEntry}.
	 */
	public static List<RepositoryLogEntry> applyDataPrivacyFilterToLog(
			List<RepositoryLogEntry> entries,
			SchemaAwareStorageSystem globalStorageSystem,
			ServicePermissions permissions, User currentUser,
			UserAliasLookup userAliasLookup) throws StorageException {
		DataPrivacyOption dataPrivacyOption = DataPrivacyOption
				.getDataPrivacyOption(globalStorageSystem);
		// Filtering applies only when the option is set and the user also lacks the permission; in
		// any other case the same list instance is returned unchanged.
		if (dataPrivacyOption.limitDevelopersLogToOwnCommits && !permissions
				.userHasProjectPermission(EProjectPermission.VIEW_ALL_USER_DATA)) {
			// Each author is resolved through the alias lookup and compared with the user's name.
			// An entry whose resolved author differs, or resolves to null, is dropped.
			return CollectionUtils.filter(entries,
					element -> currentUser.getUsername()
							.equals(userAliasLookup
									.resolveAlias(element.getAuthor())));
		}

		return entries;
	}
}
