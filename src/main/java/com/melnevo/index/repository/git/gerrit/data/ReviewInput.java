/*
 * Request body for a Gerrit review. It sets one label to a vote's value, carries the tag "melnevo"
 * and a message, and groups inline comments by file path.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.melnevo.index.repository.git.gerrit.EGerritReviewVote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReviewInput {

	private static final String MESSAGE_PREFIX = "Melnevo Review\n\n";
	private final String tag = "melnevo";
	private final String message;

	private final Map<String, String> labels = new HashMap<>();
	private final Map<String, List<CommentInput>> comments;

	public ReviewInput(String reviewLabel, EGerritReviewVote reviewVote, CommentInput comment, String message) {
		// A single comment is wrapped in a one-element set and handled like any collection.
		this(reviewLabel, reviewVote, Collections.singleton(comment), message);
	}

	public ReviewInput(String reviewLabel, EGerritReviewVote reviewVote, Collection<CommentInput> comments,
			String message) {
		labels.put(reviewLabel, reviewVote.getLabel());

		this.message = message;
		// Comments are keyed by path. Because singleton lists are immutable, duplicate paths are
		// merged by copying into a new ArrayList; for example, two comments on one file become one
		// list of two.
		this.comments = comments.stream().collect(Collectors.toMap(CommentInput::getPath, Collections::singletonList, (comments1, comments2) -> {
			List<CommentInput> result = new ArrayList<>();
			result.addAll(comments1);
			result.addAll(comments2);
			return result;
		}));
	}
}
