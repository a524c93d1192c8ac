/*
 * Serves HTTP reads, writes and deletes of options kept in an option registry, while subclasses
 * supply the index and the permission checks. process takes the request target as the option
 * category and the "name" parameter as the option name, opens the index once and dispatches by
 * method. GET with an empty target returns the descriptor schema; otherwise it returns one option
 * or all options of the category. PUT parses, validates and stores the request body, and DELETE
 * removes the option. Option names may carry a selector that extractOptionNameAndSelector splits
 * off. Options returned by GET have their passwords masked, and a parsed option gets them restored
 * from the stored one before validation and saving.
 */
package org.solmerio.engine.service.option;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.OptionDescriptor;
import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.PasswordOptionUtils;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Service for managing SolmeRio options.
 */
@ASolmeRioServiceDoc(description = "Manages a set of options.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<OptionDescriptor>|Map<String, IOption>|IOption", description = "If no target is given, returns the option schema in the form of a list of option descriptors. If a "
				+ "target is given, it's first component (separated by ':') is treated as a category and a container of stored IOptions for that container is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "the string 'success' or a message describing the error", description = "Sets the IOption that was given in the request body for the category given as the "
				+ "request target."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "the string 'success'", description = "Removes an IOption for the category given as the request target."), })
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "name", methods = { EHttpMethod.GET }, required = false, description = "If given, causes the service to return only the IOption stored under the given option name. For multi options, "
				+ "a selector part must be given in order to retrieve one entry from the option set. If an unknown selector part is given, the default for that "
				+ "option is returned. If only the multipart option name is given, null is returned."),
		@ASolmeRioServiceParameterDoc(name = "name", methods = { EHttpMethod.PUT, EHttpMethod.DELETE }, required = true, description = "The name of the option to modify."),
		@ASolmeRioServiceParameterDoc(name = "saveIfValidationFails", methods = { EHttpMethod.PUT }, required = false, description = "If false, values of settings are not saved when validation fails, "
				+ "otherwise, validation process is by-passed and settings are saved anyway. Defaults to false.") })
public abstract class OptionServiceBase extends SolmeRioServiceBase {

	/** The constant for the parameter name in several places. */
	protected static final String NAME_PARAMETER = "name";

	/** how to behave when validation fails */
	protected static final String SAVING_BEHAVIOUR_PARAMETER = "saveIfValidationFails";

	/** Registry to use to read and write options. */
	private final OptionRegistryBase registry;

	/**
	 * Constructor.
	 */
	public OptionServiceBase(OptionRegistryBase registry) {
		// The registry is fixed at construction and serves every descriptor lookup, read, write
		// and removal of this service.
		this.registry = registry;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		String optionCategory = query.getTarget();
		String optionName = query.getStringParameter(NAME_PARAMETER);

		// This is read for every method, though only PUT and DELETE use it.
		boolean saveIfValidationFails = query.getBooleanParameter(SAVING_BEHAVIOUR_PARAMETER);
		// The index is opened before dispatch so the same instance goes to every handler of this
		// request; an unsupported method still opens it before being rejected.
		OptionIndexBase index = openOptionIndex();

		switch (query.getMethod()) {
		case GET:
			return processGet(query, optionCategory, optionName, index);
		case PUT:
			return processPut(query, optionCategory, optionName, saveIfValidationFails, index);
		case DELETE:
			// For DELETE the write checks run first; they throw on a missing category or name or
			// on permission failures, and any messages they return block the delete unless
			// saveIfValidationFails is set.
			List<String> deleteValidationErrors = checkModificationParameters(query, optionCategory, optionName);
			if (!saveIfValidationFails && !deleteValidationErrors.isEmpty()) {
				// Blocking messages are sent back as the serialized response body rather than
				// thrown.
				return serializeObjectToHttp(deleteValidationErrors, query);
			}
			return deleteOption(optionCategory, optionName, index);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Handles HTTP PUT method to change an option. */
	protected HttpResult processPut(HttpQuery query, String optionCategory, String optionName,
			boolean saveIfValidationFails, OptionIndexBase index) throws InternalServiceException, ServiceException,
			StorageException {
		// The write checks run before the descriptor lookup, so a missing category, a missing name
		// or a permission failure surfaces before an unknown option name does; the messages they
		// return are only applied further down.
		List<String> validationErrors = checkModificationParameters(query, optionCategory, optionName);

		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		// The descriptor is looked up by the bare option name without its selector, and it
		// supplies the class the request body is parsed into.
		OptionDescriptor descriptor = registry.getOptionDescriptor(optionNameAndSelector.getFirst());

		if (descriptor == null) {
			throw new BadRequestException("No descriptor for option " + optionNameAndSelector.getFirst() + " found!");
		}

		IOption existingOption = null;
		// The stored value is fetched only if one exists, so existingOption stays null for a new
		// option; it is needed both to restore masked passwords and for the unchanged comparison.
		if (registry.containsOptionValue(optionCategory, optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), index)) {

			existingOption = registry.getOption(optionCategory, optionNameAndSelector.getFirst(),
					optionNameAndSelector.getSecond(), descriptor.getOptionClass(), index);
		}

		try {
			IOption newOption = parseOption(saveIfValidationFails, query, descriptor, existingOption);

			// nothing to store if the option is unchanged
			if (JsonUtils.serializeToJSON(newOption).equals(JsonUtils.serializeToJSON(existingOption))) {
				// Options are compared as JSON, so equal serialized forms count as unchanged;
				// because this runs before the validation-message check, an unchanged PUT reports
				// success even when the write checks returned messages.
				return SUCCESS;
			}

			// This is reached only for a changed option; the write-check messages are returned
			// instead of storing, unless saveIfValidationFails is set.
			if (!saveIfValidationFails && !validationErrors.isEmpty()) {
				return serializeObjectToHttp(validationErrors, query);
			}
			registry.putOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(),
					newOption, index);
		} catch (OptionParsingException e) {
			// Parse, schedule and validation failures become a plain-text response carrying the
			// message, not a thrown service error.
			return new HttpResult(EMimeType.PLAIN, e.getMessage());
		}

		return SUCCESS;
	}

	/** Return the relevant option index. */
	protected abstract OptionIndexBase openOptionIndex() throws StorageException;

	/** Process GET request. Return errors as an HTTP result. */
	private HttpResult processGet(HttpQuery query, String optionCategory, String optionName, OptionIndexBase index)
			throws StorageException, ServiceException {
		// An empty target means no category, so the schema is returned and no read check runs; the
		// schema path has its own permission check.
		if (optionCategory.isEmpty()) {
			return getOptionsSchema(query);
		}

		// The subclass read check covers the category and, if given, the option name, and it runs
		// before any value is read.
		checkReadPermissionsAndPreconditions(optionCategory, query, optionName);

		// With a name, a single option is returned; without one, the whole category map is
		// returned.
		if (optionName != null) {
			return serializeObjectToHttp(getSingleOption(optionCategory, optionName, index, registry), query);
		}

		return getOptions(optionCategory, query, index);
	}

	/** Serialize the option descriptors as per GET request. */
	private HttpResult getOptionsSchema(HttpQuery query) throws StorageException, ServiceException {
		checkSchemaPermissionsAndPreconditions(query);
		return serializeObjectToHttp(registry.getOptionDescriptors(), query);
	}

	/** Checks preconditions and permissions for perusing the option schema. */
	protected abstract void checkSchemaPermissionsAndPreconditions(HttpQuery query)
			throws ServiceException, StorageException;

	/** Checks preconditions and permissions for reading all or a single option. */
	protected abstract void checkReadPermissionsAndPreconditions(String optionCategory, HttpQuery query,
			String optionName) throws ServiceException, StorageException;

	/** Get a single option by category and name. Masks password options. */
	public static IOption getSingleOption(String optionCategory, String optionName, OptionIndexBase index,
			OptionRegistryBase registry) throws StorageException, ServiceException {
		// The name may carry a selector after the registry's separator; only the part before it
		// finds the descriptor, and the selector picks the entry of a multi option. The method is
		// static and takes index and registry explicitly, so it can be used without a service
		// instance.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		OptionDescriptor descriptor = registry.getOptionDescriptor(optionNameAndSelector.getFirst());
		if (descriptor == null) {
			// An unknown option name is reported as not found here, whereas processPut reports it
			// as a bad request.
			throw new ServiceNotFoundException("Unknown option name: " + optionNameAndSelector.getFirst());
		}

		// The descriptor's option class tells the registry which type to read the stored value as.
		IOption option = registry.getOption(optionCategory, optionNameAndSelector.getFirst(),
				optionNameAndSelector.getSecond(), descriptor.getOptionClass(), index);
		PasswordOptionUtils.maskPasswords(option);
		return option;
	}

	/** Get a map of all options for the given category. */
	private HttpResult getOptions(String optionCategory, HttpQuery query, OptionIndexBase index)
			throws StorageException {
		// Every option in the category map is masked before the map is serialized.
		Map<String, IOption> options = registry.getOptions(optionCategory, index);

		for (IOption option : options.values()) {
			PasswordOptionUtils.maskPasswords(option);
		}

		return serializeObjectToHttp(options, query);
	}

	/** Check if the given request parameters are valid */
	protected List<String> checkModificationParameters(HttpQuery query, String optionCategory, String optionName)
			throws InternalServiceException, ServiceException, StorageException {
		// A missing category or name is thrown as an internal error before the subclass check
		// runs. The subclass returns non-fatal messages instead, and the list is empty when
		// nothing blocks the change.
		if (optionCategory.isEmpty()) {
			throw new InternalServiceException("No valid option category given.");
		}

		if (optionName == null) {
			throw new InternalServiceException("No option name given.");
		}

		return checkWritePermissionsAndPreconditions(optionCategory, query, optionName);
	}

	/** Checks preconditions and permissions for editing options. */
	protected abstract List<String> checkWritePermissionsAndPreconditions(String optionCategory, HttpQuery query,
			String optionName) throws ServiceException, StorageException;

	/** Parses and verifies the option from the given request. If the option is invalid, an exception describing
	 * the error is thrown. */
	private IOption parseOption(boolean saveIfValidationFails, HttpQuery query, OptionDescriptor descriptor,
			IOption existingOption) throws OptionParsingException, StorageException {

		IOption option;
		try {
			// The body is parsed into the descriptor's class, and parse failures are wrapped so
			// processPut can turn them into a plain-text response.
			option = (IOption) parseObjectFromHttp(query, descriptor.getOptionClass());
		} catch (ServiceException e) {
			throw new OptionParsingException("Could not process option: " + e.getMessage(), e);
		}

		// Check for schedule cycles and non-parseable schedules
		String scheduleParsingError = ScheduleOptionUtils.validateScheduleOptions(option);
		// Schedule errors are raised even when saveIfValidationFails is set, unlike the validate
		// calls below.
		if (scheduleParsingError != null) {
			throw new OptionParsingException(scheduleParsingError);
		}

		// Masked passwords in the request body are filled in from the stored option before
		// validation, so validation and storage work on the real values; existingOption is null
		// when nothing was stored yet.
		PasswordOptionUtils.unmaskPasswords(option, existingOption);
		// saveIfValidationFails skips both validation steps entirely.
		if (!saveIfValidationFails) {
			String validationError = option.validate();
			// The storage-aware validation runs only if the basic one passed, so at most one error
			// message is reported.
			if (validationError == null && option instanceof IOptionWithStorageAwareValidation) {
				validationError = ((IOptionWithStorageAwareValidation) option).validate(getServiceInfo());
			}

			if (validationError != null) {
				throw new OptionParsingException("Invalid option value: " + validationError);
			}
		}

		return option;
	}

	/** Handles HTTP DELETE method to delete an option. */
	private HttpResult deleteOption(String optionCategory, String optionName, OptionIndexBase index)
			throws StorageException {
		// DELETE needs no descriptor; the name is only split into option name and selector, as for
		// PUT.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		return removeOptionFromRegistry(optionCategory, optionNameAndSelector, index);
	}

	/** Delete the given option and indicate success. */
	private HttpResult removeOptionFromRegistry(String optionCategory,
			ImmutablePair<String, String> optionNameAndSelector, OptionIndexBase index) throws StorageException {
		// Removal goes through the registry with the same category, name and selector split as a
		// PUT would use, and it reports success afterwards.
		registry.removeOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(),
				index);
		return SUCCESS;
	}

	/** Thrown whenever an option couldn't be parsed. */
	private static class OptionParsingException extends Exception {
		/** Generated serialVersionUID */
		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public OptionParsingException(String message) {
			super(message);
		}

		/** Constructor. */
		public OptionParsingException(String message, Throwable cause) {
			super(message, cause);
		}
	}

}
