package com.melnevo.service.dashboard;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/**
 * This class holds context information for the current user and Melnevo instance.
 */
@ExportToJavaScript
public class PerspectiveContext {

    /**
     * The user information.
     */
    public final PerspectiveContextUserInfo userInfo;

    /**
     * The project information.
     */
    public final PerspectiveContextProjectsInfo projectsInfo;

    /**
     * The Melnevo instance information.
     */
    public final PerspectiveContextMelnevoInfo melnevoInfo;

    /**
     * Constructor.
     */
    public PerspectiveContext(PerspectiveContextUserInfo userInfo,
                              PerspectiveContextProjectsInfo projectsInfo,
                              PerspectiveContextMelnevoInfo melnevoInfo) {
        // The three parts are kept as the given references; nothing is copied or checked for null.
        this.userInfo = userInfo;
        this.projectsInfo = projectsInfo;
        this.melnevoInfo = melnevoInfo;
    }
}
