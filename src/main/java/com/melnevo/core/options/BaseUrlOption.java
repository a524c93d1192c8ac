/*
 * Holds the instance base URL as a server option, checks it, and reads it back from stored server
 * options. validate accepts an empty value or an http/https URL and otherwise returns an error
 * message. getBaseUrl with a storage system opens the server option index and hands it to the
 * index variant. That variant returns null when the option is missing or empty, and otherwise
 * returns the trimmed URL with a trailing slash.
 */
package com.melnevo.core.options;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.option.AOptionCategory;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Ensure to call {@link #validate()} when using this option to have a valid URL!
 */
@AOptionCategory(category = EOptionCategory.SERVER, orderingHint = 100)
public class BaseUrlOption implements IOption {

	private static final long serialVersionUID = 1L;
	private static final Set<String> SUPPORTED_PROTOCOLS = new HashSet<>(Arrays.asList("http", "https"));
	public static final String OPTION_NAME = "baseurl";
	public static final String OPTION_DESCRIPTION = "Melnevo instance base URL";

	@AOptionFieldDescription(description = "The base URL of the Melnevo instance")
	public String baseUrl = "";

	@Override
	public String validate() {
		// An empty value counts as valid and means no base URL is set.
		if (StringUtils.isEmpty(baseUrl)) {
			return null;
		}
		try {
			URL url = new URL(baseUrl);
			if (SUPPORTED_PROTOCOLS.contains(url.getProtocol().toLowerCase())) {
				return null;
			}
			return "Protocal " + url.getProtocol() + " for base URL not supported!";
		} catch (MalformedURLException e) {
			return "Invalid base URL: " + e.getMessage();
		}
	}

	/** Returns the base URL from the server options. */
	public static String getBaseUrl(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		return getBaseUrl(optionIndex);
	}

	/** Returns the base URL from the option index. */
	public static String getBaseUrl(ServerOptionIndex optionIndex) throws StorageException {
		BaseUrlOption option = ServerOptionRegistry.getInstance().getOption(
				"server", OPTION_NAME, null, BaseUrlOption.class, optionIndex);

		if (option == null || StringUtils.isEmpty(option.baseUrl)) {
			return null;
		}
		return StringUtils.ensureEndsWith(option.baseUrl.trim(), "/");
	}
}
