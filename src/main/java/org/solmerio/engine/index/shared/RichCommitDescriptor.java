package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A version of a {@link ParentedCommitDescriptor} that is extended with additional
 * information that is relevant within the scheduling process of a repository.
 */
public class RichCommitDescriptor extends ParentedCommitDescriptor {

	/** SVUID */
	private static final long serialVersionUID = 1L;

	/**
	 * A list of scheduling hints that will be added to the infrastructure trigger
	 * that is generated for the resulting scheduling point.
	 */
	private final List<CommitDescriptor> schedulingHints = new ArrayList<>();

	/**
	 * By default this value is false which means that this {@link RichCommitDescriptor}
	 * has some value as a potential scheduling point in itself. If it is true this means
	 * that the descriptor only contains <i>hints</i> that should be used for other
	 * scheduling points in the sequence.
	 */
	private boolean onlyHints = false;

	/** By default no index run will be scheduled on an external data trigger */
	private boolean scheduleExternalDataTriggers;

	/** Constructor */
	public RichCommitDescriptor(CommitDescriptor commitDescriptor, List<CommitDescriptor> parentCommits,
			List<CommitDescriptor> schedulingHints) {
		super(commitDescriptor, parentCommits);
		// Hints are copied, so later changes to the caller's list do not show.
		this.schedulingHints.addAll(schedulingHints);
	}

	/** Returns an unmodifiable list of all scheduling hints */
	public UnmodifiableList<CommitDescriptor> getSchedulingHints() {
		return CollectionUtils.asUnmodifiable(schedulingHints);
	}

	/**
	 * Creates a {@link RichCommitDescriptor} which provides only scheduling hints and no
	 * proper scheduling point by itself.
	 */
	public static CommitDescriptor createHintsOnlyDescriptor(List<CommitDescriptor> schedulingHints) {
		// This is a placeholder commit named "invalid" at timestamp 0 with no parents. Callers
		// should check isOnlyHints before using its name or timestamp.
		RichCommitDescriptor richDescriptor = new RichCommitDescriptor(
				new CommitDescriptor("invalid", 0L),
				Collections.emptyList(),
				schedulingHints);
		// The flag is set only here, so this factory is the only source of hints-only descriptors.
		richDescriptor.onlyHints = true;
		return richDescriptor;
	}

	/** Returns true if the given {@link CommitDescriptor} only provides scheduling hints */
	public static boolean isOnlyHints(CommitDescriptor commit) {
		// Any CommitDescriptor may be passed; descriptors that are not RichCommitDescriptor always
		// report false.
		return commit instanceof RichCommitDescriptor && ((RichCommitDescriptor) commit).onlyHints;
	}

	/** Returns true if the descriptor indicates that an external data trigger should causes a scheduling point at this revision */
	public static boolean isScheduleExternalDataTriggers(CommitDescriptor commit) {
		// False for descriptors that are not RichCommitDescriptor and, by default, for rich ones
		// too.
		return commit instanceof RichCommitDescriptor && ((RichCommitDescriptor) commit).scheduleExternalDataTriggers;
	}

	/** Sets the {@link #scheduleExternalDataTriggers} */
	public void setScheduleExternalDataTriggers(boolean scheduleExternalDataTriggers) {
		this.scheduleExternalDataTriggers = scheduleExternalDataTriggers;
	}

}
