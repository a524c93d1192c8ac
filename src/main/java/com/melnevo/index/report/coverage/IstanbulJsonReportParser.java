package com.melnevo.index.report.coverage;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.melnevo.index.report.parser.ReportParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.lang3.NotImplementedException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Parse istanbul reports in JSON format that have a structure like this
 *
 * <pre>
 * {
 * 	"full/path/to/File.java": {
 * 		"path": "full/path/to/File.java",
 * 		"statementMap": {
 * 			"0": {
 * 				"start": {
 * 					"line": 1,
 * 					"column": 1
 * 				},
 * 				"end": {
 * 					"line": 1,
 * 					"column": 1
 * 				}
 * 			},
 * 			"1": { ... }
 * 		},
 * 		"fnMap": {
 * 			"0": {
 *              "name":"constructor",
 *              "loc": { ... }
 *              "decl": { ... }
 *              "line":1
 *          },
 *          "1": { ... }
 * 		},
 * 		"s": { "0": 0, "1": 0 },
 * 		"b": {
 * 			"0": [ 0, 0 ],
 * 			"1": [ 0 ]
 * 		},
 * 		"f": {
 * 			"0": 0,
 * 			"1": 0,
 * 			"2": 0
 * 		}
 * 	}
 * }
 * </pre>
 *
 * Additionally, it may have certain meta data, which is not used for the
 * coverage:
 *
 * <pre>
 * "__metaData": {
 *     "__programVersion": "1.0.0",
 *     "__partition": true
 *   }
 * </pre>
 */
public class IstanbulJsonReportParser extends CoverageReportParserBase {

	/**
	 * Each entry is added under its own "path" field, not under the JSON key it was read from.
	 */
	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever coverageInfoRetriever)
			throws ReportParserException {
		IstanbulJson json = deserializeReportJson(report);
		for (PathData pathData : json.pathData.values()) {
			parsePathData(coverageInfoRetriever, pathData);
		}
	}

	/**
	 * Deserialize the JSON input with our GSON deserializer that uses our custom
	 * object model.
	 */
	public static IstanbulJsonReportParser.IstanbulJson deserializeReportJson(String in)
			throws ReportParserException {
		IstanbulJson json;
		try {
			// Any SolmeRioException from deserialization becomes a ReportParserException with a
			// fixed message.
			json = JsonUtils.deserializeFromJsonWithNullCheck(in, IstanbulJson.class);
		} catch (SolmeRioException e) {
			throw new ReportParserException("Unable to parse Istanbul JSON report", e);
		}
		return json;
	}

	/**
	 * Add the coverage data from this path data object to the given coverage
	 * retriever.
	 */
	private static void parsePathData(CoverageInfoRetriever coverageInfoRetriever, PathData pathData)
			throws ReportParserException {
		// The info is created before any counter is checked, so it exists even when every counter
		// is zero or an exception follows.
		LineCoverageInfo lineCoverageInfo = coverageInfoRetriever.getOrCreateLineCoverageInfo(pathData.path);
		// Statement counters take precedence: when "s" is present, "f" is ignored even if it has
		// entries. An entry with neither fails the whole report.
		if (pathData.statementCounters != null) {
			pathData.statementCounters.forEach((statementId, counter) -> processCoverageCounter(statementId, counter,
					lineCoverageInfo, id -> pathData.statementDefinitions.get(id)));
		} else if (pathData.functionCounters != null) {
			pathData.functionCounters
					.forEach((functionId, counter) -> processCoverageCounter(functionId, counter, lineCoverageInfo,
							id -> pathData.functionDefinitions.get(id).getTotalLocation()));
		} else {
			throw new ReportParserException("Found neither function nor statement coverage in the report");
		}
	}

	/** Set line coverage based on a counter greater than 0. */
	private static void processCoverageCounter(String id, long count, LineCoverageInfo lineCoverageInfo,
			LocationLookup locationLookup) {
		// Zero counts are skipped, so lines are only ever marked fully covered. Uncovered lines
		// get no entry from this parser.
		if (count == 0) {
			return;
		}
		Location location = locationLookup.findLocation(id);
		lineCoverageInfo.addLineCoverage(location.getLineRange(), ELineCoverage.FULLY_COVERED);
	}

	/** A line/column position in a source file. */
	public static class Position {

		/** Due to TypeScript's generated code, this may be null! */
		@Nullable
		public Integer line;
		public int column;
	}

	/** Our custom location range for our JSON data. */
	public static class Location {

		public Position start;
		public Position end;

		/** Return the range of lines this range spans. */
		public IntStream getLineRange() {
			// Null line numbers shrink the range: both null gives no lines, and start null with
			// end 7 gives just line 7. Start 3 and end 5 give 3, 4 and 5; a start after the end
			// gives no lines.
			Integer lineA = start.line;
			Integer lineB = end.line;
			if (lineA == null && lineB == null) {
				return IntStream.empty();
			}
			if (lineA == null) {
				return IntStream.rangeClosed(lineB, lineB); // B can't be null here
			}
			if (lineB == null) {
				return IntStream.rangeClosed(lineA, lineA);
			}
			return IntStream.rangeClosed(lineA, lineB);
		}

		/** Prettyprint the location for diagnostic purposes. */
		@Override
		public String toString() {
			return "Location[" + start.line + ":" + start.column + "-" + end.line + ":" + end.column + "]";
		}
	}

	/**
	 * An entry of the <code>fnMap</code> Map with the locations of a function's
	 * body and declaration.
	 */
	public static class FunctionSpec {

		@SerializedName("loc")
		private Location bodyLocation;

		@SerializedName("decl")
		private Location declarationLocation;

		/**
		 * Return a total location of declaration and body. We have to do this since
		 * (some) functions' bodies can be on a different line than the declaration
		 * itself and coverage reports often assume that the declaration is in the same
		 * line as the opening brace. Thus we just merge both here.
		 */
		public Location getTotalLocation() {
			// The result shares the Position objects of declaration and body. E.g. a declaration
			// on line 10 and a body on lines 11 to 20 give lines 10 to 20.
			Location totalLocation = new Location();
			totalLocation.start = declarationLocation.start;
			totalLocation.end = bodyLocation.end;
			return totalLocation;
		}
	}

	/**
	 * Istanbul stores the counters for each executed statement/function/branch as
	 * mapping from a sub ID to a counter. The sub ID is an ever-incrementing
	 * integer starting at 0 that indexes into the range declarations stored in the
	 * object.
	 */
	public static class CoverageCounters extends HashMap<String, Long> {

		private static final long serialVersionUID = 1L;
	}

	/** A single entry of this coverage file. */
	public static class PathData {

		/**
		 * This field, not the JSON key of the entry, is the path the coverage is recorded under.
		 */
		public String path;

		/** Declares ranges of lines that are statements. */
		@Nullable
		@SerializedName("statementMap")
		public Map<String, Location> statementDefinitions;

		/** Functions with their entire range across lines. */
		@Nullable
		@SerializedName("fnMap")
		public Map<String, FunctionSpec> functionDefinitions;

		/** Map from a statement's ID to the execution count. */
		@Nullable
		@SerializedName("s")
		public CoverageCounters statementCounters;

		/** Map from a function's ID to the execution count. */
		@Nullable
		@SerializedName("f")
		public CoverageCounters functionCounters;
	}

	/** The meta data object of an Istanbul JSON file. */
	public static class IstanbulJsonMetaData {

		@SerializedName("__programVersion")
		public String programVersion;

		/**
		 * The example shows a boolean here. Gson's string binding reads it as "true" or "false".
		 */
		@SerializedName("__partition")
		public String partition;
	}

	/**
	 * The data model for an Istanbul JSON file with custom parse logic to get the
	 * required data structure.
	 */
	@JsonAdapter(IstanbulJsonTypeAdapterFactory.class)
	public static class IstanbulJson {

		/**
		 * Keyed by the JSON key of each file entry. A repeated key keeps the last entry read.
		 */
		public Map<String, PathData> pathData = new HashMap<>();

		@Nullable
		public IstanbulJsonMetaData metaData;
	}

	/**
	 * Custom adapter for reading an Istanbul report. This allows us to deserialize
	 * the file via the stream, which is necessary because the {@link PathData}
	 * doesn't know their path, so they cannot be read separately.
	 */
	private static class IstanbulJsonAdapter extends TypeAdapter<IstanbulJson> {

		private final Gson gson;

		private IstanbulJsonAdapter(Gson gson) {
			this.gson = gson;
		}

		/** Serialization not implemented. */
		@Override
		public void write(JsonWriter out, IstanbulJson value) {
			throw new NotImplementedException("We currently only need deserialization.");
		}

		/**
		 * Deserialize the {@link IstanbulJson} format.
		 */
		@Override
		public IstanbulJson read(JsonReader in) throws IOException {
			IstanbulJson istanbulJson = new IstanbulJson();
			// Nested objects go through gson's own adapters, so their SerializedName mappings
			// apply.
			TypeAdapter<PathData> pathDataAdapter = gson.getAdapter(PathData.class);
			TypeAdapter<IstanbulJsonMetaData> metaDataAdapter = gson.getAdapter(IstanbulJsonMetaData.class);
			in.beginObject();
			// Every key except "__metaData" is read as a file entry, so any other top-level value
			// must have the PathData shape.
			while (in.peek() != JsonToken.END_OBJECT) {
				String key = in.nextName();

				// The meta data is stored under a special key next to the
				// per-file entries.
				if (key.equals("__metaData")) {
					istanbulJson.metaData = metaDataAdapter.read(in);
					continue;
				}

				PathData pathData = pathDataAdapter.read(in);
				istanbulJson.pathData.put(key, pathData);
			}
			in.endObject();

			return istanbulJson;
		}
	}

	/** To create the adapter we used above. */
	private static class IstanbulJsonTypeAdapterFactory implements TypeAdapterFactory {
		/**
		 * Create an instance of {@link IstanbulJsonAdapter} to ensure that we always
		 * have one available.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			// Gson asks this factory only for the annotated IstanbulJson type, which is what makes
			// the unchecked cast hold.
			return (TypeAdapter<T>) new IstanbulJsonAdapter(gson);
		}
	}

	@FunctionalInterface
	private interface LocationLookup {
		/**
		 * Maps a counter's ID to the location of its statement or function.
		 */
		Location findLocation(String id);
	}
}
