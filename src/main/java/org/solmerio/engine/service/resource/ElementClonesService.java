package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.code_clones.CloneClassIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns the clone instances ({@link CloneInfo}) located at the element whose uniform path follows the
 * slash, or with {@code recursive} within it: per clone class of those elements, its first instance, which
 * is the one in the element the class is stored under. Registered under {@code clones/} (found by the
 * service scan).
 */
@ASolmeRioService(id = "clones/", scopes = { ESolmeRioServiceScope.PROJECT })
public class ElementClonesService extends SolmeRioServiceBase {

	/** The parameter to include the clone instances of all elements below the path. */
	private static final String RECURSIVE_PARAMETER = "recursive";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkReadCurrentProject();
		String path = StringUtils.stripSuffix(query.getTarget(), "/");
		List<String> prefixes = new ArrayList<>();
		// the clone class index keys a class by its element's path and the first unit of the clone
		prefixes.add(path + "#");
		if (query.getBooleanParameter(RECURSIVE_PARAMETER)) {
			prefixes.add(path.isEmpty() ? path : path + "/");
		}
		List<CloneInfo> clones = new ArrayList<>();
		for (CloneClassInfo cloneClass : openIndexInProject(CloneClassIndex.INDEX_NAME, CloneClassIndex.class,
				determineHistoryOption(query)).getEntriesStartingWith(prefixes).extractSecondList()) {
			clones.add(cloneClass.getInstances().get(0));
		}
		return serializeObjectToHttp(clones, query);
	}
}
