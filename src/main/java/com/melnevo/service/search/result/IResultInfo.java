package com.melnevo.service.search.result;

/** The details of a search result of one source (code, issue, commit), sent to the UI. */
public interface IResultInfo {
	// a marker: the UI reads the fields of the implementations
}
