/*
 * A callback that decides, for each GET or POST request, whether it may proceed.
 */
package com.elravex.inzonata.ro.webapi;

public interface RequestValidator {

	public boolean validateRequest(GetRequest<?> request);
	public boolean validateRequest(PostRequest<?> request);
}
