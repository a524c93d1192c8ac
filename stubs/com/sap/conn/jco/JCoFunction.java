/*
 * Stand-in for SAP JCo (com.sap.conn.jco), which no package registry serves and whose SAP system can't be
 * had. Its destinations and RFC functions answer from a local folder, see JCoDestinationManager.
 */
package com.sap.conn.jco;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A call of an RFC function: its import parameters are set, it is executed, its export parameters are read. */
public class JCoFunction {

	/** The name of the function. */
	private final String name;

	/** The folder of the function in the folder of the SAP system. */
	private final File functionFolder;

	/** The import parameters, with their default values. */
	private final JCoParameterList importParameters = new JCoParameterList();

	/** The export parameters, filled by {@link #execute(JCoDestination)}. */
	private final JCoParameterList exportParameters = new JCoParameterList();

	/** Constructor. */
	JCoFunction(String name, File functionFolder) throws JCoException {
		this.name = name;
		this.functionFolder = functionFolder;
		for (File parameterFile : listParameterFiles("import")) {
			importParameters.add(parameterFile.getName(),
					new String(readParameterFile(parameterFile), StandardCharsets.UTF_8));
		}
	}

	/** Returns the name of the function. */
	public String getName() {
		return name;
	}

	/** Executes the function at the destination: the export parameters take the values the function returns. */
	public void execute(JCoDestination destination) throws JCoException {
		destination.ping();
		if (!functionFolder.isDirectory()) {
			throw new JCoException("RFC function " + name + " not found");
		}
		for (File parameterFile : listParameterFiles("export")) {
			exportParameters.add(parameterFile.getName(), readParameterFile(parameterFile));
		}
	}

	/** Returns the import parameters. */
	public JCoParameterList getImportParameterList() {
		return importParameters;
	}

	/** Returns the export parameters. */
	public JCoParameterList getExportParameterList() {
		return exportParameters;
	}

	/** Returns the files of the parameters in the given subfolder of the function's folder. */
	private File[] listParameterFiles(String subfolder) {
		File[] files = new File(functionFolder, subfolder).listFiles(File::isFile);
		if (files == null) {
			return new File[0];
		}
		return files;
	}

	/** Returns the content of the file of a parameter. */
	private byte[] readParameterFile(File parameterFile) throws JCoException {
		try {
			return Files.readAllBytes(parameterFile.toPath());
		} catch (IOException e) {
			throw new JCoException("Can not read parameter " + parameterFile.getName() + " of " + name, e);
		}
	}
}
