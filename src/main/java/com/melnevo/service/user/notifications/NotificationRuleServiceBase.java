package com.melnevo.service.user.notifications;

import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.INotificationRules;

import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Base class for a service that serves notification rules.
 * 
 * @param <T>
 *            The type that will be returned when querying the result to this
 *            service.
 */
public abstract class NotificationRuleServiceBase<T extends INotificationRules<? extends INotificationRule>>
		extends SolmeRioServiceBase {

	/** The element class. */
	private final Class<T> elementClass;

	/** Constructor */
	public NotificationRuleServiceBase(Class<T> elementClass) {
		this.elementClass = elementClass;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		checkPermissions();

		switch (query.getMethod()) {
		case GET:
			return serializeObjectToHttp(getIndex().getValue(getIndexKey()), query);
		case PUT:
			T newValue = parseElement(query);
			if (newValue == null) {
				throw new BadRequestException("Can't set notifications rules to null.");
			}
			getIndex().setValue(getIndexKey(), newValue);
			return SUCCESS;
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Returns the index that saves the notification rules. */
	protected abstract ValueIndexBase<T> getIndex() throws StorageException;

	/** Returns id of the user that has these notification rules. */
	protected String getIndexKey() {
		return getUser().getUsername();
	}

	/** Checks that the request has enough valid permissions. */
	protected void checkPermissions() throws UnauthorizedException {
		if (getUser() == null) {
			throw new UnauthorizedException("User must be logged in to edit user specific notificaton rules.");
		}
	}

	/** Parses the query into a notification rule set. */
	protected T parseElement(HttpQuery query) throws ServiceException {
		return parseObjectFromHttpWithNullCheck(query, elementClass);
	}
}
