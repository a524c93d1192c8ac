package com.melnevo.index.reviews.crucible.data;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.melnevo.index.reviews.crucible.FileInRevision;

/** Tests the files that a {@link DetailedReviewData} covers. */
public class DetailedReviewDataTest {

	/** Files in the review's range are added to a review without review items. */
	@Test
	public void testFilesInRangeOfReviewWithoutItems() {
		DetailedReviewData review = new DetailedReviewData();
		FileInRevision file = new FileInRevision("src/A.java", "3");

		review.addFileInRevisionsInRange(List.of(file));

		assertEquals(Set.of(file), review.extractFilesInRevisions());
	}
}
