package org.solmerio.engine.core.driver.runner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.lib.commons.options.AOption;

/**
 * Base class of the programs that can be started from the command line, such
 * as the server's starter. Its <code>main</code> creates the runnable class
 * that was started (<code>java ... com.melnevo.index.MelnevoStarter -c
 * file</code>), sets the runnable's {@link AOption} flags from the arguments,
 * loads the bundles and runs {@link #doRun()}.
 */
public abstract class SolmeRioRunnableBase {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(SolmeRioRunnableBase.class);

	/** Exit code for wrong arguments. */
	private static final int EXIT_CODE_USAGE = 2;

	/** The bundles of the program; set by {@link #run(String[])} before {@link #doRun()}. */
	protected BundlesConfiguration bundleConfig;

	/** Runs the program after the options were set and the bundles were loaded. */
	protected abstract void doRun();

	/**
	 * Sets the options from the arguments, loads the bundles and runs the
	 * program.
	 * 
	 * @throws IllegalArgumentException
	 *             if the arguments are not valid options.
	 */
	public void run(String[] args) {
		parseOptions(args);
		start();
	}

	/** Loads the bundles and runs the program. */
	private void start() {
		bundleConfig = new BundlesConfiguration();
		loadBundles(bundleConfig);
		doRun();
	}

	/**
	 * Creates the BundleContext of each bundle with its {@link BundleInfo}.
	 * Bundles without a BundleContext class are skipped.
	 */
	private static void loadBundles(BundlesConfiguration bundleConfig) {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		for (BundleInfo bundleInfo : bundleConfig.getBundles()) {
			String className = bundleInfo.getId() + "." + BundlesConfiguration.BUNDLE_CONTEXT_CLASS_NAME;
			Class<?> contextClass;
			try {
				contextClass = Class.forName(className, true, classLoader);
			} catch (ClassNotFoundException e) {
				LOGGER.warn("Bundle " + bundleInfo.getId() + " has no " + className + "; it is skipped");
				continue;
			}
			try {
				contextClass.getConstructor(BundleInfo.class).newInstance(bundleInfo);
				LOGGER.info("Loaded bundle " + bundleInfo.getId());
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("Could not load bundle " + bundleInfo.getId(), e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Could not create " + className, e);
			}
		}
	}

	/**
	 * Calls the {@link AOption} methods of this runnable for the arguments.
	 * Options are given as <code>-x</code> or <code>--long-name</code>; a
	 * method with a parameter takes the next argument, a greedy one each
	 * following argument up to the next option.
	 */
	private void parseOptions(String[] args) {
		Map<String, Method> options = new HashMap<>();
		for (Method method : getClass().getMethods()) {
			AOption option = method.getAnnotation(AOption.class);
			if (option == null) {
				continue;
			}
			if (option.shortName() != 0) {
				options.put("-" + option.shortName(), method);
			}
			if (!option.longName().isEmpty()) {
				options.put("--" + option.longName(), method);
			}
		}

		for (int i = 0; i < args.length; i++) {
			Method method = options.get(args[i]);
			if (method == null) {
				throw new IllegalArgumentException("Unknown option: " + args[i]);
			}
			if (method.getParameterCount() == 0) {
				invoke(method);
			} else if (method.getAnnotation(AOption.class).greedy()) {
				while (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					invoke(method, args[++i]);
				}
			} else {
				if (i + 1 >= args.length) {
					throw new IllegalArgumentException("Option " + args[i] + " needs a value");
				}
				invoke(method, args[++i]);
			}
		}
	}

	/** Calls the option method with the arguments. */
	private void invoke(Method method, Object... arguments) {
		try {
			Class<?>[] parameterTypes = method.getParameterTypes();
			for (int i = 0; i < arguments.length; i++) {
				if (parameterTypes[i] == long.class || parameterTypes[i] == Long.class) {
					arguments[i] = Long.parseLong((String) arguments[i]);
				}
			}
			method.invoke(this, arguments);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException("Option method " + method + " is not accessible", e);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Option method " + method.getName() + " needs a number", e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException("Invalid option value: " + e.getCause().getMessage(), e.getCause());
		}
	}

	/**
	 * Starts the runnable class that the program was started with, e.g.
	 * <code>java -cp ... com.melnevo.index.MelnevoStarter -c file</code>.
	 */
	public static void main(String[] args) {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
		String command = System.getProperty("sun.java.command", "").trim();
		String className = command.split("\\s+")[0];
		SolmeRioRunnableBase runnable;
		try {
			Class<?> runnableClass = Class.forName(className);
			runnable = (SolmeRioRunnableBase) runnableClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			System.err.println("Start a runnable class, e.g. java -cp ... com.melnevo.index.MelnevoStarter "
					+ "(could not create '" + className + "': " + e + ")");
			System.exit(EXIT_CODE_USAGE);
			return;
		}
		try {
			runnable.parseOptions(args);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.exit(EXIT_CODE_USAGE);
		}
		runnable.start();
	}
}
