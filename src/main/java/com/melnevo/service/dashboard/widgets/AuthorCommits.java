package com.melnevo.service.dashboard.widgets;

import java.util.List;

import org.solmerio.engine.index.shared.RepositoryLogEntry;

/**
 * Class to encapsulate given commits with associated authors.
 */
public class AuthorCommits {

    /** The username of the author or null if a not resoluble alias is present.*/
    private final String username;

    /** The fullName of the author or the alias if not resoluble. */
    private final String fullName;

    /** The commits of the author. */
    private final List<RepositoryLogEntry> commits;

    /**
     * The username is null when the author could not be resolved to a user, and fullName then
     * holds the alias. The list is stored as given, without a copy.
     */
    public AuthorCommits(String username, String fullName, List<RepositoryLogEntry> commits) {
        this.username = username;
        this.fullName = fullName;
        this.commits = commits;
    }

    public List<RepositoryLogEntry> getCommits() {
        return commits;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }
}
