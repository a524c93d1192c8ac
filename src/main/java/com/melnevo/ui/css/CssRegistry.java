package com.melnevo.ui.css;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/** Registry of the modules whose style sheets make up the CSS of the UI. */
public class CssRegistry {

	/** The instance. */
	private static final CssRegistry INSTANCE = new CssRegistry();

	/** The registered modules, in the order of registration. */
	private final List<MelnevoCssModule> modules = new ArrayList<>();

	/** Returns the instance. */
	public static CssRegistry getInstance() {
		return INSTANCE;
	}

	/** Creates and registers a module. */
	public synchronized void registerModule(Class<? extends MelnevoCssModule> moduleClass) {
		try {
			modules.add(moduleClass.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to instantiate CSS module " + moduleClass.getName(), e);
		}
	}

	/** Returns the CSS files of all modules, in the order of registration. */
	public synchronized List<File> getCssFiles() throws SolmeRioException {
		List<File> files = new ArrayList<>();
		for (MelnevoCssModule module : modules) {
			files.addAll(module.getCssFiles());
		}
		return files;
	}
}
