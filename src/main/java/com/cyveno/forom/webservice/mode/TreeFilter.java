/*
 * Predicate contract for tree nodes: filter returns true when an object passes.
 */
package com.cyveno.forom.webservice.mode;

public interface TreeFilter {
	public boolean filter(Object obj);
}
