/*
 * Declares the single callback that DataOperationRepeater invokes once per tenant, passing a user
 * whose tenant id has been switched.
 */
package com.zaldetra.arsys.apiext.utils;

import com.zaldetra.arsys.api.ARServerUser;

/**
 * 
 * An arsystemapi operation that DataOperationRepeater runs with the user
 * switched to a tenant.
 *
 */
public interface DataOperationExecutor {

	void execute(ARServerUser user) throws Exception;

}
