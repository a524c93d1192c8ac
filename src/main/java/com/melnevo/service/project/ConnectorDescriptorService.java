/*
 * Lists connector descriptors for users who may configure projects. process checks that
 * permission, opens the global server option index and asks the config registry to create all
 * descriptors. It keeps the ones enabled under those server options and wraps each in a transport
 * object that copies the descriptor's plain fields and its options sorted by visibility. The
 * resulting list is serialized in whatever format the query requests.
 */
package com.melnevo.service.project;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service for requesting available descriptors.
 */
@ASolmeRioService(id = "connector-descriptors", scopes = { ESolmeRioServiceScope.GLOBAL })
@ASolmeRioServiceDoc(description = "Returns the connectors available.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<ConnectorDescriptorBase>", description = "Returns the descriptors.")
public class ConnectorDescriptorService extends SolmeRioServiceBase {

	/** Used for sending descriptions to client side. */
	@ExportToJavaScript
	private static class ConnectorDescriptorTransport {

		/** Name. */
		private final String name;

		/** Description. */
		private final String description;

		/** Url. */
		private final String url;

		/** Type of connector. */
		private final EConnectorType connectorType;

		/** Options for descriptor. */
		private final List<ConfigOptionDescriptorBase> options;

		/** Logo URL. */
		private final String logoUrl;

		/** Ctor. */
		public ConnectorDescriptorTransport(ConnectorDescriptorBase descriptor) {
			// These values are copied once at construction. The transport, not the descriptor, is
			// what gets serialized.
			name = descriptor.getName();
			description = descriptor.getDescription();
			url = descriptor.getUrl();
			connectorType = descriptor.getConnectorType();
			logoUrl = descriptor.getLogoUrl();

			// Options are ordered by the natural ordering of their visibility, so options with
			// equal visibility end up next to each other.
			options = CollectionUtils.sort(descriptor.getOptions(),
					new Comparator<ConfigOptionDescriptorBase>() {

						@Override
						public int compare(ConfigOptionDescriptorBase descriptor1,
								ConfigOptionDescriptorBase descriptor2) {
							return descriptor1.getVisibility().compareTo(
									descriptor2.getVisibility());
						}
					});
		}
	}

	/** Returns the enabled connector descriptors. */
	public HttpResult process(HttpQuery query) throws UnauthorizedException,
			StorageException {
		// This throws before any index is opened if the user may not configure projects.
		getPermissions().checkConfigureProjects();
		// The server option index is needed only to decide, for each descriptor, whether it is
		// enabled.
		ServerOptionIndex serverOptionIndex =
				              openGlobalIndex(ServerOptionIndex.class, null);
		List<ConnectorDescriptorTransport> descriptors = new ArrayList<>();
		for (ConnectorDescriptorBase descriptor : ConfigRegistry.getInstance()
				.createAllDescriptors()) {
			// Disabled descriptors are skipped, so the response may be an empty list.
			if (!descriptor.isEnabled(serverOptionIndex)) {
				continue;
			}
			descriptors.add(new ConnectorDescriptorTransport(descriptor));
		}
		return serializeObjectToHttp(descriptors, query);
	}
}
