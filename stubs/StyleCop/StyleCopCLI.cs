// Stand-in for the StyleCop command line runner "StyleCopCLI.exe" that StyleCopExecutor runs through mono; no
// registry serves the runner, and the StyleCop libraries of the NuGet registry cannot be fetched on this project's
// machines. It checks the spacing and layout rules of the C# formatting analysis itself, under StyleCop's rule ids and
// names, leaves out the rules that the settings file switches off, and writes the violations report that
// StyleCopReportAnalyzer reads. The build compiles it with Debian's mcs beside StyleCopExecutor's class.
// Usage: mono StyleCopCLI.exe -cs FILES [-set SETTINGS] -out RESULTS
using System;
using System.Collections.Generic;
using System.IO;
using System.Text;
using System.Text.RegularExpressions;
using System.Xml;

/// <summary>Checks the formatting of C# files and writes the violations as XML.</summary>
public static class StyleCopCLI {

	/// <summary>The namespace of the spacing rules.</summary>
	private const string SpacingRules = "StyleCop.CSharp.SpacingRules";

	/// <summary>The namespace of the layout rules.</summary>
	private const string LayoutRules = "StyleCop.CSharp.LayoutRules";

	/// <summary>Comments, strings and characters, whose content the code rules do not look at.</summary>
	private static readonly Regex CommentsAndLiterals = new Regex(
			"//[^\n]*|/\\*.*?\\*/|@\"(?:\"\"|[^\"])*\"|\"(?:\\\\.|[^\"\\\\\n])*\"|'(?:\\\\.|[^'\\\\\n])+'",
			RegexOptions.Singleline);

	/// <summary>The rule id, name, namespace, the pattern of a violating line (raw or with masked literals) and the message.</summary>
	private static readonly string[][] LineRules = {
		new[] { "SA1027", "TabsMustNotBeUsed", SpacingRules, "raw", "\t", "Tabs must not be used." },
		new[] { "SA1028", "CodeMustNotContainTrailingWhitespace", SpacingRules, "raw", "[ \t]$", "Code must not contain trailing whitespace." },
		new[] { "SA1025", "CodeMustNotContainMultipleWhitespaceInARow", SpacingRules, "code", "\\S[ \t]{2,}\\S", "Code must not contain multiple whitespace characters in a row." },
		new[] { "SA1000", "KeywordsMustBeSpacedCorrectly", SpacingRules, "code", "\\b(if|for|foreach|while|switch|catch|using|lock)\\(", "A keyword must be followed by a space." },
		new[] { "SA1001", "CommasMustBeSpacedCorrectly", SpacingRules, "code", "\\s,|,[^\\s,>\\]]", "A comma must be followed by a space and not be preceded by one." },
		new[] { "SA1003", "SymbolsMustBeSpacedCorrectly", SpacingRules, "code", "[^\\s=!<>+\\-*/%&|^](==|!=|&&|\\|\\||[+\\-*/%]?=(?!>))|(==|!=|&&|\\|\\||[+\\-*/%]?=)(?![\\s>=])", "An operator must be surrounded by spaces." },
		new[] { "SA1500", "CurlyBracketsForMultiLineStatementsMustNotShareLine", LayoutRules, "code", "\\S\\s*\\{\\s*$|^\\s*\\}\\s*[^\\s);,]", "A curly bracket of a multi-line statement must stand on its own line." },
	};

	/// <summary>Reads the arguments, checks the files and writes the report, or prints the error with exit code 1.</summary>
	public static int Main(string[] args) {
		List<string> files = new List<string>();
		string settings = null;
		string output = null;
		for (int i = 0; i < args.Length; i++) {
			if (args[i] == "-set" && i + 1 < args.Length) {
				settings = args[++i];
			} else if (args[i] == "-out" && i + 1 < args.Length) {
				output = args[++i];
			} else if (args[i] != "-cs") {
				files.Add(args[i]);
			}
		}
		if (output == null) {
			Console.Error.WriteLine("Usage: StyleCopCLI.exe -cs FILES [-set SETTINGS] -out RESULTS");
			return 1;
		}
		try {
			HashSet<string> disabledRules = ReadDisabledRules(settings);
			XmlWriterSettings writerSettings = new XmlWriterSettings();
			writerSettings.Indent = true;
			writerSettings.Encoding = new UTF8Encoding(false);
			using (XmlWriter writer = XmlWriter.Create(output, writerSettings)) {
				writer.WriteStartElement("StyleCopViolations");
				foreach (string file in files) {
					Check(Path.GetFullPath(file), disabledRules, writer);
				}
				writer.WriteEndElement();
			}
			return 0;
		} catch (Exception e) {
			Console.Error.WriteLine("StyleCop failed: " + e.Message);
			return 1;
		}
	}

	/// <summary>The names of the rules that the settings file (may be null) switches off.</summary>
	private static HashSet<string> ReadDisabledRules(string settings) {
		HashSet<string> names = new HashSet<string>();
		if (settings != null) {
			XmlDocument document = new XmlDocument();
			document.Load(settings);
			foreach (XmlNode name in document.SelectNodes(
					"//Rule[RuleSettings/BooleanProperty[@Name='Enabled' and normalize-space(.)='False']]/@Name")) {
				names.Add(name.Value);
			}
		}
		return names;
	}

	/// <summary>Writes the violations of the enabled rules in the file.</summary>
	private static void Check(string file, HashSet<string> disabledRules, XmlWriter writer) {
		string text = File.ReadAllText(file).Replace("\r\n", "\n");
		string[] lines = text.Split('\n');
		string[] codeLines = CommentsAndLiterals.Replace(text, match => Regex.Replace(match.Value, "[^\n]", "x")).Split('\n');
		int blankLines = 0;
		for (int i = 0; i < lines.Length; i++) {
			foreach (string[] rule in LineRules) {
				if (Regex.IsMatch(rule[3] == "raw" ? lines[i] : codeLines[i], rule[4])) {
					Write(writer, file, i + 1, rule[0], rule[1], rule[2], rule[5], disabledRules);
				}
			}
			blankLines = lines[i].Trim().Length == 0 ? blankLines + 1 : 0;
			if (blankLines == 2 && i + 1 < lines.Length) {
				Write(writer, file, i + 1, "SA1507", "CodeMustNotContainMultipleBlankLinesInARow", LayoutRules,
						"Code must not contain multiple blank lines in a row.", disabledRules);
			}
		}
	}

	/// <summary>Writes one violation unless its rule is switched off.</summary>
	private static void Write(XmlWriter writer, string file, int line, string id, string name, string ruleNamespace,
			string message, HashSet<string> disabledRules) {
		if (disabledRules.Contains(name)) {
			return;
		}
		writer.WriteStartElement("Violation");
		writer.WriteAttributeString("Section", "Root");
		writer.WriteAttributeString("LineNumber", line.ToString());
		writer.WriteAttributeString("Source", file);
		writer.WriteAttributeString("RuleNamespace", ruleNamespace);
		writer.WriteAttributeString("Rule", name);
		writer.WriteAttributeString("RuleId", id);
		writer.WriteString(message);
		writer.WriteEndElement();
	}
}
