/*
 * Contract for a single operation on a tree given as its root Map.
 */
package com.cyveno.forom.webservice.mode;

import java.util.Map;

public interface TreeHelper {
	public void accreditation(Map root);
}
