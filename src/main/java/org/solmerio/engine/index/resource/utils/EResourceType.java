package org.solmerio.engine.index.resource.utils;

/***
 * Type of the resource used in the index
 */
public enum EResourceType {

    /**
     * This type is used to represent resources that are not known at this point i.e.
     * referenced but not present
     */
    UNKNOWN,

    /**
     * This type is used to represent resources that are of type File e.g. Java files
     */
    FILE,

    /**
     * This type is used for representing containers e.g. Java packages
     */
    CONTAINER;

}
