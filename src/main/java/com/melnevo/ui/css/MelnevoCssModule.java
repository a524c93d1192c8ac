package com.melnevo.ui.css;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.melnevo.ui.BundleContext;

/** The style sheets of the UI: the CSS files in the "css" resources of the UI bundle, sorted by name. */
public class MelnevoCssModule {

	/** Returns the CSS files of the module. */
	public List<File> getCssFiles() {
		File cssDirectory = BundleContext.getInstance().getResourceManager().getResourceAsFile("css");
		File[] files = cssDirectory.listFiles((directory, name) -> name.endsWith(".css"));
		if (files == null) {
			return List.of();
		}
		return Arrays.stream(files).sorted().collect(Collectors.toList());
	}
}
