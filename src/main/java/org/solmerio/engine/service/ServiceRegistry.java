package org.solmerio.engine.service;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvents;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ClassPathUtils;
import org.junit.Assert;

/**
 * Registry for service bases paths. Services can be looked up by their base
 * path.
 */
public class ServiceRegistry {

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(ServiceRegistry.class);

	/** Global instance */
	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	/**
	 * List of service classes, key is their associated path prefix. TODO: don't
	 * consider service ids as prefixes.
	 */
	private final PairList<String, Class<? extends ISolmeRioService>> globalServices = new PairList<>();

	/**
	 * List of project service classes, key is their associated path prefix.
	 * TODO: don't consider service ids as prefixes.
	 */
	private final PairList<String, Class<? extends ISolmeRioService>> projectServices = new PairList<>();

	/** List of services that can trigger dynamic critical events. */
	private final Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices = new EnumMap<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>>(
			EHttpMethod.class) {
		// The anonymous EnumMap subclass is Serializable, so it declares its own version id.
		private static final long serialVersionUID = 1L;
		{
			// Only these four methods get a list. insertService calls get(method).add without a
			// null check, so a critical event on any method missing here would throw a
			// NullPointerException.
			put(EHttpMethod.GET,
					new PairList<Class<? extends ISolmeRioService>, String>());
			put(EHttpMethod.PUT,
					new PairList<Class<? extends ISolmeRioService>, String>());
			put(EHttpMethod.POST,
					new PairList<Class<? extends ISolmeRioService>, String>());
			put(EHttpMethod.DELETE,
					new PairList<Class<? extends ISolmeRioService>, String>());
		}
	};

	/** Do not instantiate. Use {@link #getInstance()} instead. */
	private ServiceRegistry() {
		// singleton class
	}

	/** Returns the singleton instance. */
	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/** Register the specified service with the specified path prefix. */
	@Deprecated
	public void registerGlobalService(String prefix,
			Class<? extends ISolmeRioService> serviceClass) {
		// Uses the caller's prefix instead of the annotation id.
		insertService(prefix, serviceClass, globalServices,
				criticalEventServices);
	}

	/**
	 * TODO: Convert to service class instances to fail fast if a service could
	 * not be instantiated.
	 * 
	 * @param serviceClass
	 *            the service class to be registered
	 */
	private void registerService(Class<? extends ISolmeRioService> serviceClass) {
		// Every registered class must carry the annotation. Its id becomes the path prefix.
		ASolmeRioService annotation = serviceClass
				.getAnnotation(ASolmeRioService.class);
		CCSMAssert.isNotNull(annotation,
				"Service class " + serviceClass.getName()
						+ " does not implement the "
						+ ASolmeRioService.class.getName() + " interface.");

		for (ESolmeRioServiceScope scope : ArrayUtils.addAll(annotation.scope(), annotation.scopes())) {
		switch (scope) {
		case PROJECT:
			insertService(annotation.id(), serviceClass, projectServices,
					criticalEventServices);
			break;
		case GLOBAL:
			insertService(annotation.id(), serviceClass, globalServices,
					criticalEventServices);
			break;
		default:
			// Reached only if a scope is added without a case here. JUnit's fail throws an
			// AssertionError.
			Assert.fail("New unhandled service scope!");
		}
		}
	}

	/** Register the specified service with the specified path prefix. */
	@Deprecated
	public void registerProjectService(String prefix,
			Class<? extends ISolmeRioService> serviceClass) {
		insertService(prefix, serviceClass, projectServices,
				criticalEventServices);
	}

	/**
	 * Inserts the service into the given prefix-service list and records its
	 * critical events.
	 * 
	 * @param prefix
	 *            the mapping prefix for the given service.
	 * @param serviceClass
	 *            the service to be inserted.
	 * @param services
	 *            a reference to the service lists.
	 * @param criticalEventServices
	 *            reference to the critical event services list
	 */
	private static synchronized void insertService(String prefix,
			Class<? extends ISolmeRioService> serviceClass,
			PairList<String, Class<? extends ISolmeRioService>> services,
			Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices) {
		// Static and synchronized, so all registrations lock on the class.
		for (int i = 0; i < services.size(); i++) {
			String otherPrefix = services.getFirst(i);
			// The check works in both directions. "content/" clashes with "content/x", and
			// identical prefixes clash too, since a string starts with itself. Otherwise one
			// target could match two services.
			if (prefix.startsWith(otherPrefix) || otherPrefix.startsWith(prefix)) {
				CCSMAssert
						.fail("Services are misconfigured. Had colliding service prefixes: "
								+ prefix
								+ " and "
								+ otherPrefix
								+ ". Ignoring service "
								+ serviceClass.getSimpleName());
			}
		}
		
		// Insertion order decides which entry findService meets first.
		services.add(prefix, serviceClass);
		AMelnevoServiceCriticalEvent criticalEvent = serviceClass
				.getAnnotation(AMelnevoServiceCriticalEvent.class);
		// When the single annotation is present, the container annotation is not read.
		if (criticalEvent != null) {
			criticalEventServices.get(criticalEvent.method()).add(serviceClass,
					criticalEvent.message());
		} else {
			AMelnevoServiceCriticalEvents multipleCriticalEvents = serviceClass
					.getAnnotation(AMelnevoServiceCriticalEvents.class);
			if (multipleCriticalEvents != null) {
				AMelnevoServiceCriticalEvent[] criticalEventList = multipleCriticalEvents
						.value();
				for (int i = 0; i < criticalEventList.length; i++) {
					criticalEventServices.get(criticalEventList[i].method())
							.add(serviceClass, criticalEventList[i].message());
				}
			}
		}
	}

	/**
	 * Finds the {@link ISolmeRioService} that matches the given request.
	 * 
	 * @param target
	 *            the target of the request
	 * @return The service id and the class of the respective service, or
	 *         <code>null</code> if none could be found
	 */
	public Pair<String, Class<? extends ISolmeRioService>> findGlobalService(
			String target) {
		return findService(target, globalServices);
	}

	/**
	 * Finds the {@link ISolmeRioService} that matches the given project service
	 * request.
	 * 
	 * @param target
	 *            the target of the request
	 * @return the class or null
	 */
	public Pair<String, Class<? extends ISolmeRioService>> findProjectService(
			String target) {
		return findService(target, projectServices);
	}

	/**
	 * Returns the service for the given request.
	 * 
	 * @param target
	 *            the method target of the request.
	 * @param services
	 *            the services to check for matches.
	 * @return the service, or <code>null</code> if none matches.
	 */
	private static Pair<String, Class<? extends ISolmeRioService>> findService(
			String target,
			PairList<String, Class<? extends ISolmeRioService>> services) {
		for (int i = 0; i < services.size(); i++) {
			if (target.startsWith(services.getFirst(i))) {
				// Returns the first registered prefix that the target starts with. An empty prefix
				// would match every target.
				return new Pair<>(services.getFirst(i), services.getSecond(i));
			}
		}
		return null;
	}

	/** @return the list of globally registered services. */
	public PairList<String, Class<? extends ISolmeRioService>> getGlobalServices() {
		// Returns a copy, so callers cannot change the registry through it.
		return new PairList<>(globalServices);
	}

	/** @return the list of registered project services. */
	public PairList<String, Class<? extends ISolmeRioService>> getProjectServices() {
		return new PairList<>(projectServices);
	}

	/**
	 * @param bundleInfo
	 *            bundle information for the bundle containing the services.
	 * @throws AssertionError
	 *             if a service class could not be loaded or registered
	 */
	@SuppressWarnings("unchecked")
	public void findAndRegisterServices(BundleInfo bundleInfo)
			throws AssertionError {
		LOGGER.debug("Searching for services:" + bundleInfo.getClassesDirectory());

		// Classes are loaded through the thread's context class loader, not this class's loader.
		ClassLoader classLoader = Thread.currentThread()
				.getContextClassLoader();

		Class<?> service;
		List<String> classNames = ClassPathUtils.getClassNames(bundleInfo
				.getClassesDirectory());
		for (String className : classNames) {
			try {
				service = classLoader.loadClass(className);

				// A class needs both the interface and the annotation to be registered. Any other
				// class is skipped without notice.
				if (ISolmeRioService.class.isAssignableFrom(service)
						&& service.isAnnotationPresent(ASolmeRioService.class)) {
					LOGGER.debug("Registering service: " + service);
					registerService((Class<? extends ISolmeRioService>) service);
				}
			} catch (ClassNotFoundException e) {
				CCSMAssert.fail("Could not load service: " + className
						+ "Error: " + e.getMessage());
			}
		}
	}

	/** Returns the critical event services */
	public Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> getCriticalEventServices() {
		// Unlike the getters above, this returns the live map, not a copy.
		return criticalEventServices;
	}
}
