package eu.galriro.solmerio.engine.testgap;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;

/**
 * Bundle context for the test gap bundle. Gives access to the bundle's resources (e.g. the method
 * mapping analyzer).
 */
public class BundleContext extends BundleContextBase {

	/** The single instance. */
	private static BundleContext instance;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		synchronized (BundleContext.class) {
			if (instance == null) {
				instance = this;
			}
		}
	}

	/** Returns the single instance. */
	public static synchronized BundleContext getInstance() {
		assertInstanceIsNotNull(instance);
		return instance;
	}
}
