/*
 * Answers GET requests with the current user's basic permissions in one basic permission scope,
 * which is read from the query. With no query target it returns the lookup for the whole scope.
 * With a target it returns only the permission set for that instance id.
 */
package org.solmerio.engine.service.permissions;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Service with which the basic permission can be loaded */
@ASolmeRioService(id = "basic-permissions", scopes = {
		ESolmeRioServiceScope.GLOBAL }, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for the EBasicPermissions on different instances in a EBasicPermissionScope.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns a permission lookup of Java type PermissionLookup for the whole permission scopy or a set of EBasicPermission for a single instance idetified by the instance id in the query target.", returnValue = "PermissionLookup<EBasicPermission> or Set<EBasicPermisson>")
@ASolmeRioServiceParameterDoc(name = "permissionScope", description = "Determines the basic permission scope for the instances. Represented by the enum values of EBasicPermissionScope.")
public class BasicPermissionService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		// Only GET is supported; every other method is refused before the scope is resolved.
		if (query.getMethod() != EHttpMethod.GET) {
			throw new MethodNotSupportedException(query);
		}
		String instanceId = query.getTarget();
		// The lookup is built for the requested scope before the target is inspected, so both
		// branches answer from the same lookup.
		PermissionLookup<EBasicPermission> permissionLookup = getPermissions()
				.getPermissionLookup(PermissionUtils.getPermissionScope(query));
		// An empty or missing target selects the whole-scope lookup, which holds the global
		// permissions and the per-instance permissions together.
		if (StringUtils.isEmpty(instanceId)) {
			return serializeObjectToHttp(permissionLookup, query);
		} else {
			// For a single instance, the result is the set of permissions the lookup reports for
			// that id.
			return serializeObjectToHttp(permissionLookup.getPermissions(instanceId), query);
		}
	}

}
