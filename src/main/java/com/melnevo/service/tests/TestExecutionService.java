/*
 * Serves a project's test executions as a list of values through the inherited list service.
 * process stores the incoming query in a shared field before delegating to the base class, and
 * getIndex and getElementKey both read that field. They therefore depend on process having run for
 * the current request. Editing requires the same external-upload permission that report uploads
 * check.
 */
package com.melnevo.service.tests;

import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SimpleValueIndexListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Provides access to the {@link TestExecutionIndex}.
 */
@ASolmeRioService(id = TestExecutionService.SERVICE_NAME, scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
public class TestExecutionService
		extends SimpleValueIndexListServiceBase<TestExecutionWithPartition> {

	/** Service name. */
	public static final String SERVICE_NAME = "test-executions";

	/** Keeps the query for later use. */
	private HttpQuery query;

	/** Constructor. */
	public TestExecutionService() {
		super(TestExecutionWithPartition.class);
	}

	/** Constructor for subclasses. */
	protected TestExecutionService(Class<TestExecutionWithPartition> elementClass) {
		super(elementClass);
	}

	/** {@inheritDoc} */
	@Override
	protected ValueIndexBase<TestExecutionWithPartition> getIndex() throws StorageException {
		try {
			// The history option comes from the query stored by process, so the index is opened at
			// whatever point in history the request asks for.
			return openProjectIndex(TestExecutionIndex.class, determineHistoryOption(query));
		} catch (BadRequestException ex) {
			// The overridden signature declares only StorageException, so a bad history parameter
			// is wrapped rather than passed on as a request error.
			throw new StorageException(ex);
		}
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Stored before delegating because the base processing calls back into getIndex and
		// getElementKey, which read this field.
		this.query = query;
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions() throws StorageException, UnauthorizedException {
		getPermissions().checkExternalUpload();
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementKey(TestExecutionWithPartition element) {
		// The key comes from the request's element name, not from the element, so every element
		// handled in one request gets the same key.
		return getElementName(query);
	}

}
