/*
 * Stores time-versioned objects of the form id;status;created in a keyed object index and checks
 * which ids queries select at chosen times. The nested describer gives the index each object's id,
 * its two attributes and their types, and the bytes to store, and the index keeps them in an
 * in-memory store. The last query names an unknown attribute and must end the test with the
 * expected compilation error.
 */
package org.solmerio.engine.persistence.index.keyed.query;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Queries select objects by their attribute values at a time. */
public class QueryEngineTest {

	/** Objects "id;status;created" described by splitting. */
	private static class Describer implements IKeyedObjectDescriber<String> {

		/** Column indexes. */
		private static final Map<String, Integer> COLUMNS = Map.of("status", 1, "created", 2);

		@Override
		public String getId(String object) {
			// The id is column 0, so both versions of object 1 share the id "1".
			return object.split(";")[0];
		}

		@Override
		public List<String> getKeys(String object) {
			return List.of("status", "created");
		}

		@Override
		public Function<String, String> getValueAccessor(String key) {
			return object -> object.split(";")[COLUMNS.get(key)];
		}

		@Override
		public EKeyedObjectType getType(String key) {
			// Typing created as a date lets the queries compare it with < and <=; any key outside
			// the table gets null, as priority in the last query does.
			return key.equals("created") ? EKeyedObjectType.DATE : COLUMNS.containsKey(key) ? EKeyedObjectType.STRING : null;
		}

		@Override
		public byte[] serialize(String object) {
			return StringUtils.stringToBytes(object);
		}

		@Override
		public String deserialize(byte[] value) {
			return StringUtils.bytesToString(value);
		}
	}

	/** Index of such objects. */
	private static class Index extends KeyedObjectIndexBase<String> {

		/** Constructor. */
		Index() {
			super(new InMemoryStore(), new Describer());
		}
	}

	/** AND/OR/NOT, comparisons, IN and LIKE on the versions valid at the time; unknown attributes fail. */
	@Test(expected = QueryCompilationException.class)
	public void selectIdsAtTime() throws Exception {
		Index index = new Index();
		PairList<Long, String> versions = new PairList<>();
		// Object 1 is open from 10 and closed from 30, so it is open in a query at 25 and closed
		// in one at 40.
		versions.add(10L, "1;open;2020-01-01");
		versions.add(30L, "1;closed;2020-01-01");
		versions.add(20L, "2;open;2020-02-01");
		versions.add(20L, "3;in progress;2019-05-01");
		index.store(versions);
		IQueryPreprocessor none = IQueryPreprocessor.empty();

		assertEquals(List.of("1", "2"), QueryEngine.selectIds(index, "status = OPEN", 25, none));
		assertEquals(List.of("2"), QueryEngine.selectIds(index, "status = open", 40, none));
		// At 40 only object 3 is neither open nor closed, and its created date 2019-05-01 is
		// before 2020-01-01.
		assertEquals(List.of("3"),
				QueryEngine.selectIds(index, "not (status in [open, closed]) and created < 2020-01-01", 40, none));
		assertEquals(List.of("1", "3"), QueryEngine.selectIds(index, "status ~ 'in *' or created <= 2020-01-01", 40, none));
		// Closed counts as a known status even though it only holds from time 30.
		assertEquals(List.of("open", "closed", "in progress").size(), index.getKnownValues("status").size());
		QueryEngine.selectIds(index, "priority = high", 40, none);
	}
}
