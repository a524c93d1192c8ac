/*
 * Provides create, read, update, delete and list operations on dashboard descriptors, on top of
 * ElementListServiceBase. process sets up the alias lookup and a dashboard index for the current
 * request, then lets the base class dispatch to the overrides here. Reads require READ access, and
 * descriptors are returned with user names resolved for the caller. Deletes and edits require
 * READ_WRITE access. Every write stamps the caller as author. Updates may not change the owner,
 * and only dashboard admins may create dashboards for another owner. Names use an owner/name form,
 * and the owner is the text before the first slash.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.dashboard.UserResolvedDashboardDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for managing (i.e. CRUD) of dashboard descriptions. The element type
 * managed are {@link DashboardDescriptor} instances. Note that for PUT
 * operations the user transmitted as part of the dashboard description will be
 * replaced by the user performing the query.
 */
@ASolmeRioService(
		id = "dashboards", scopes = { ESolmeRioServiceScope.GLOBAL },
		type = { ESolmeRioServiceType.WEB_UI })
@ASolmeRioServiceDoc(description = "Service for managing (i.e. CRUD) of dashboard descriptions. The element type "
		+ "managed are DashboardDescriptor instances. Note that for PUT operations the user transmitted as part "
		+ "of the dashboard description will be replaced by the user performing the query.")
public class DashboardService extends ElementListServiceBase<DashboardDescriptor> {

	/** The {@link DashboardIndex}. */
	private DashboardIndex dashboardIndex;

	/** The {@link UserAliasLookup}. */
	private UserAliasLookup userAliasLookup;

	/** Constructor */
	public DashboardService() {
		super(DashboardDescriptor.class);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both fields are reset at the start of every request, before the base class calls back
		// into the overrides below, which all depend on them.
		userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// The index reads the head state and writes unbranched, using the current time as the
		// write timestamp.
		dashboardIndex = openGlobalIndex(DashboardIndex.class,
				HistoryAccessOption.readHeadWriteTimestampUnbranched(DateUtils.getNow().getTime()));
		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected DashboardDescriptor getElement(String elementName, HttpQuery query) throws StorageException,
			ServiceException {
		// The owner/name form is asserted before the lookup. An absent dashboard yields null for
		// the base class to handle. A found one must pass the read check before it is wrapped with
		// user details resolved for the caller.
		checkDashboardNameAndReturnOwner(elementName);
		DashboardDescriptor value = dashboardIndex.getValue(elementName);
		if (value != null) {
			DashboardServiceBase.checkDashboardAccess(value, getPermissions(), getUser(), EDashboardAccessRight.READ);
			value = new UserResolvedDashboardDescriptor(value, getPermissions(), getUser(), userAliasLookup);
		}
		return value;
	}

	/**
	 * {@inheritDoc}
	 *
	 * Lists all accessible dashboard names.
	 */
	protected String[] listElementNames() throws StorageException {
		List<String> names = new ArrayList<>();
		// Built from listElements, so only the names of dashboards the caller may read are listed.
		for (DashboardDescriptor dashboard : listElements()) {
			names.add(dashboard.getQualifiedName());
		}
		return CollectionUtils.toArray(names, String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected DashboardDescriptor[] listElements() throws StorageException {
		List<DashboardDescriptor> dashboards = new ArrayList<>();
		// Every stored dashboard is tested for read access, and those that fail are left out
		// instead of raising an error; this filtering is why checkGetAllPermissions does nothing.
		for (DashboardDescriptor dashboard : dashboardIndex.getAllEntries().extractSecondList()) {
			if (DashboardServiceBase.mayAccessDashboard(dashboard, getPermissions(), getUser(),
					EDashboardAccessRight.READ)) {
				dashboards.add(dashboard);
			}
		}

		// User names in the remaining descriptors are resolved for the calling user before the
		// array is returned.
		return CollectionUtils.toArray(UserResolvedDashboardDescriptor.resolveUsers(dashboards, getPermissions(),
				getUser(), userAliasLookup), DashboardDescriptor.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(DashboardDescriptor dashboard, HttpQuery query) throws StorageException,
			ServiceException {
		String qualifiedName = dashboard.getQualifiedName();
		checkDashboardNameAndReturnOwner(qualifiedName);
		// Deletion needs read-write access; read access alone is not enough.
		DashboardServiceBase.checkDashboardAccess(dashboard, getPermissions(), getUser(),
				EDashboardAccessRight.READ_WRITE);

		dashboardIndex.removeValue(qualifiedName);
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(DashboardDescriptor existingDashboard, DashboardDescriptor element, HttpQuery query)
			throws StorageException, BadRequestException {
		// The author is overwritten with the caller on every update, whatever the client sent.
		element.author = getUser().getUsername();

		// The submitted owner must equal the stored owner, so an update can't move a dashboard to
		// another owner; a mismatch is rejected, and the message quotes the request target.
		if (!(existingDashboard.owner.equals(element.owner))) {
			throw new BadRequestException("Owner name '" + element.owner
					+ "' of dashboard inconsistent with name of the URL '" + query.getTarget() + "'.");
		}

		dashboardIndex.setValue(element.getQualifiedName(), element);
	}

	/**
	 * Performs name-based checks on a dashboard name. Note that the owner name is
	 * not checked for existence. Returns the extracted owner name.
	 */
	public static String checkDashboardNameAndReturnOwner(String elementName) throws AssertionError {
		// Names without a slash fail the assertion. split with limit 2 keeps the text before the
		// first slash only, so "alice/team/board" gives "alice". The owner is not checked against
		// the user index.
		CCSMAssert.isTrue(elementName.contains("/"), "Expecting qualified name separator in dashboard name '"
				+ elementName + "'");

		return elementName.split("/", 2)[0];
	}

	/** {@inheritDoc} */
	protected void checkGetAllPermissions() {
		// cf. #listElements which filters the dashboards based on the access permission
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(DashboardDescriptor currentValue) throws StorageException, ServiceException {
		// A single get needs read rights only, while delete and edit below require read-write.
		DashboardServiceBase.checkDashboardAccess(currentValue, getPermissions(), getUser(), EDashboardAccessRight.READ);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(DashboardDescriptor currentValue) throws StorageException, ServiceException {
		DashboardServiceBase.checkDashboardAccess(currentValue, getPermissions(), getUser(),
				EDashboardAccessRight.READ_WRITE);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(DashboardDescriptor currentValue) throws StorageException, ServiceException {
		DashboardServiceBase.checkDashboardAccess(currentValue, getPermissions(), getUser(),
				EDashboardAccessRight.READ_WRITE);
	}

	/** {@inheritDoc} */
	protected void checkCreatePermissions() {
		// all users can create dashboards
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(DashboardDescriptor newElement) {
		// all users can create dashboards
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(DashboardDescriptor newElement, HttpQuery query) throws StorageException,
			BadRequestException {

		// The author is always the caller, as in updateElement.
		newElement.author = getUser().getUsername();

		// Empty owners are rejected first. After that, a non-admin may only create dashboards
		// owned by themselves, while an admin may name any owner, whose existence is not checked
		// here.
		if (StringUtils.isEmpty(newElement.owner)) {
			throw new BadRequestException("Dashboard owner can't be empty.");
		}

		if (!getPermissions().hasAdminDashboardAccess() && !newElement.owner.equals(getUser().getUsername())) {
			throw new BadRequestException("Dashboard owner '" + newElement.owner
					+ "' does not match the current user.");
		}

		// setValue is called without checking whether the qualified name already exists.
		dashboardIndex.setValue(newElement.getQualifiedName(), newElement);
	}
}
