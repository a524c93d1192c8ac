package com.melnevo.index.testgap.abap;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.testgap.MethodLocation;

import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Tests how the SCOV upload job maps the execution counts of SCOV IDs to the methods of the code. */
public class PersistScovUploadTriggerTest {

	/**
	 * The counts of the mapped SCOV IDs go to their methods (summed where several IDs map to one method); an unmapped
	 * ID keeps its place in the feature list and is left out.
	 */
	@Test
	public void testMapFeatureDeltasToMethodDeltas() throws Exception {
		MethodLocation run = new MethodLocation("ZROOT/PROG/ZREPORT.abap", new OffsetBasedRegion(10, 40));
		MethodLocation form = new MethodLocation("ZROOT/PROG/ZREPORT.abap", new OffsetBasedRegion(50, 80));
		ScovIdFeature runFeature = new ScovIdFeature("ZREPORT", "", "FORM", "RUN");
		ScovIdFeature formFeature = new ScovIdFeature("ZREPORT", "", "FORM", "WRITE_ALL");
		ScovIdFeature unmappedFeature = new ScovIdFeature("ZOTHER", "", "FORM", "X");
		AbapScovMethodMappingIndex mappingIndex = new AbapScovMethodMappingIndex(new InMemoryStore());
		mappingIndex.putMappings(Map.of(runFeature, run.toIndexKey(), formFeature, form.toIndexKey()));

		List<String> features = List.of(runFeature.toString(), unmappedFeature.toString(), formFeature.toString());
		List<Set<MethodLocation>> methodSets = mappingIndex.getMappings(features);
		assertEquals(List.of(Set.of(run), Set.of(), Set.of(form)), methodSets);
		assertEquals(Map.of(run, 3L, form, 5L), PersistScovUploadTrigger.mapFeatureDeltasToMethodDeltas(
				Map.of(features.get(0), 3L, features.get(1), 7L, features.get(2), 5L), features, methodSets,
				new SimpleLogger()));
	}
}
