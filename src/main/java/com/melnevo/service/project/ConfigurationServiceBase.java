package com.melnevo.service.project;

import java.util.Optional;

import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ValueIndexListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Base class for services that manage a list of configuration objects that each require validation.
 *
 * @param <T>
 *     The type of the elements managed by this service.
 * @see ValueIndexListServiceBase
 */
public abstract class ConfigurationServiceBase<T> extends ValueIndexListServiceBase<T> {
	/** Constructor */
	public ConfigurationServiceBase(Class<T> elementClass) {
		super(elementClass);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementUpdateQuery(T currentElement, T newElement, HttpQuery query)
			throws StorageException, ServiceException {
		// Validation runs before the superclass stores anything; an invalid element returns its
		// error text and nothing is updated.
		Optional<HttpResult> maybeError = validateAndMaybeGetErrorResult(newElement);
		if (maybeError.isPresent()) {
			return maybeError.get();
		}
		return super.elementUpdateQuery(currentElement, newElement, query);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementCreateQuery(T newValue, HttpQuery query)
			throws ServiceException, StorageException {
		// Same validation as for updates, so no invalid element is created either.
		Optional<HttpResult> maybeError = validateAndMaybeGetErrorResult(newValue);
		if (maybeError.isPresent()) {
			return maybeError.get();
		}
		return super.elementCreateQuery(newValue, query);
	}

	/**
	 * Validates the element and if it fails, returns an optional containing an error result. If the
	 * exception is not a known validation exception, it is rethrown by this method.
	 */
	private Optional<HttpResult> validateAndMaybeGetErrorResult(T newValue) throws StorageException, ServiceException {
		try {
			validateElement(newValue, getServiceInfo().getSpecificationLoader());
		} catch (ServiceException e) {
			// Only exceptions caused by a trigger compilation or project configuration failure
			// become a plain-text result; every other ServiceException propagates to the caller.
			if (e.getCause() instanceof TriggerCompilationException
					|| e.getCause() instanceof ProjectConfigurationException) {
				return Optional.of(new HttpResult(EMimeType.PLAIN, e.getMessage()));
			}
			throw e;
		} catch (AssertionError e) {
			// an element lacking a part its constructor requires, e.g. JSON without the profile's languages
			throw new BadRequestException("Invalid " + elementClass.getSimpleName() + ": " + e.getMessage(), e);
		}
		// Empty means the element passed validation.
		return Optional.empty();
	}

	/**
	 * Validates the element. If validation fails, a service exception should be thrown that wraps a
	 * {@link TriggerCompilationException} or {@link ProjectConfigurationException} with the detailed message of
	 * what went wrong.
	 *
	 * @param element
	 *     The element to validate
	 * @param specificationLoader
	 *     Loader for dependent services and plugin definitions.
	 */
	protected abstract void validateElement(T element, SpecificationLoader specificationLoader)
			throws StorageException, InternalServiceException;
}
