// Stand-in for the .NET method mapping analyzer "Bummer/Bummer.exe" that MethodMappingAnalysisUtils runs through
// mono; the analyzer is the maker's own program and is not served. It reads the method debug information of a Mono
// debug-info file (MDB, what Debian's mono compiler writes) with Debian's Mono.CompilerServices.SymbolWriter and prints
// the mapping from method tokens to source lines as JSON. The build compiles it with Debian's mcs into the resources
// of the bundle eu.galriro.solmerio.engine.testgap (Bummer/Bummer.exe).
// Usage: mono Bummer.exe -f:<debug-info file> -a:<assembly name>
using System;
using System.Collections.Generic;
using System.IO;
using System.Text;
using Mono.CompilerServices.SymbolWriter;

/// <summary>Prints the method mappings of a debug-info file.</summary>
public static class Bummer {

	/// <summary>The line of compiler-hidden code, also given for methods without lines.</summary>
	private const int CompilerHiddenLine = 0xFEEFEE;

	/// <summary>Reads the arguments and prints the mappings, or the error with exit code 1.</summary>
	public static int Main(string[] args) {
		string debugInfoPath = null;
		string assemblyName = null;
		foreach (string argument in args) {
			if (argument.StartsWith("-f:")) {
				debugInfoPath = argument.Substring(3);
			} else if (argument.StartsWith("-a:")) {
				assemblyName = argument.Substring(3);
			}
		}
		if (debugInfoPath == null) {
			Console.Error.WriteLine("Usage: Bummer.exe -f:<debug-info file> -a:<assembly name>");
			return 1;
		}
		if (assemblyName == null) {
			assemblyName = Path.GetFileNameWithoutExtension(debugInfoPath);
		}
		try {
			Console.Out.Write(ToJson(StripAssemblyExtension(assemblyName), MonoSymbolFile.ReadSymbolFile(debugInfoPath)));
			return 0;
		} catch (Exception e) {
			Console.Error.WriteLine("Cannot read the debug information of " + debugInfoPath + ": " + e.Message);
			return 1;
		}
	}

	/// <summary>A debug-info file is named after the assembly's file ("Lib.dll.mdb"): the name drops ".dll" or ".exe".</summary>
	private static string StripAssemblyExtension(string name) {
		string lower = name.ToLowerInvariant();
		if (lower.EndsWith(".dll") || lower.EndsWith(".exe")) {
			return name.Substring(0, name.Length - 4);
		}
		return name;
	}

	/// <summary>Returns the JSON array with the one mapping container of the assembly.</summary>
	private static string ToJson(string assemblyName, MonoSymbolFile file) {
		StringBuilder json = new StringBuilder("[{\"AssemblyName\":").Append(Quote(assemblyName))
				.Append(",\"MethodMappings\":[");
		List<string> mappings = new List<string>();
		foreach (MethodEntry method in file.Methods) {
			mappings.Add(ToJson(method, file));
		}
		return json.Append(string.Join(",", mappings.ToArray())).Append("]}]").ToString();
	}

	/// <summary>Returns the JSON of one method: its token, source file and the first and last line of its code.</summary>
	private static string ToJson(MethodEntry method, MonoSymbolFile file) {
		int startLine = int.MaxValue;
		int endLine = int.MinValue;
		string sourceFile = method.CompileUnit.SourceFile.FileName;
		foreach (LineNumberEntry line in method.GetLineNumberTable().LineNumbers) {
			if (line.IsHidden || line.Row <= 0 || line.Row == CompilerHiddenLine) {
				continue;
			}
			if (startLine == int.MaxValue) {
				sourceFile = file.GetSourceFile(line.File).FileName;
			}
			startLine = Math.Min(startLine, line.Row);
			endLine = Math.Max(endLine, Math.Max(line.Row, line.EndRow));
		}
		if (startLine == int.MaxValue) {
			startLine = endLine = CompilerHiddenLine;
		}
		return "{\"MethodToken\":" + method.Token + ",\"SourceFile\":" + Quote(sourceFile) + ",\"StartLine\":" + startLine
				+ ",\"EndLine\":" + endLine + "}";
	}

	/// <summary>Returns the JSON string of the text.</summary>
	private static string Quote(string text) {
		StringBuilder quoted = new StringBuilder("\"");
		foreach (char character in text) {
			if (character == '"' || character == '\\') {
				quoted.Append('\\').Append(character);
			} else if (character < ' ') {
				quoted.Append("\\u").Append(((int) character).ToString("x4"));
			} else {
				quoted.Append(character);
			}
		}
		return quoted.Append('"').ToString();
	}
}
