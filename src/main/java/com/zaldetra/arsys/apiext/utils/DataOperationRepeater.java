/*
 * Runs a caller-supplied callback once for each tenant id in a list, switching the user's tenant
 * id around each call and collecting failures in a map keyed by tenant id. The list is built
 * inside repeat and holds one fixed id, so the callback runs exactly once.
 */
package com.zaldetra.arsys.apiext.utils;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.ARServerUser;
import com.zaldetra.arsys.logger.ARLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * 
 * Runs a DataOperationExecutor implementation with the user switched to a
 * tenant. If the provided DataOperationExecutor implementation doesn't succeed
 * for a tenant, its exception is put into the returned map under that
 * tenant id.
 * 
 */
public class DataOperationRepeater {

	private static final ARLogger logger = ARLogger.getLogger(DataOperationRepeater.class);

	/**
	 * Throws IllegalArgumentException for a null argument and logs in before any tenant switch.
	 * The returned map is empty when the callback succeeds.
	 */
	public Map<String, Exception> repeat(ARServerUser user, DataOperationExecutor executor) throws ARException {

		if (user == null) {
			throw new IllegalArgumentException("Null ARServerUser object");
		}
		if (executor == null) {
			throw new IllegalArgumentException("Null DataOperationExecutor implementation object");
		}

		// validate the user
		user.login();

		String userTenantId = "0";
		logger.info("Tenant Id for the provided user object is " + userTenantId);

		Map<String, Exception> errors = new HashMap<String, Exception>();

		List<String> tenantIds = new LinkedList<String>();
		tenantIds.add(userTenantId);

		// A failing callback does not stop the loop, because its exception is stored in errors and
		// the next id still runs.
		tenantIds.forEach(tenantId -> executeOperationForTenant(user, tenantId, executor, errors));
		return errors;
	}

	private void executeOperationForTenant(ARServerUser user, String tenantId, DataOperationExecutor executor,
			Map<String, Exception> errors) {
		logger.info("Executing operation for tenant id " + tenantId);
		// The tenant id is captured before the switch so that the finally block can restore it
		// even when execute throws.
		String originalTenantId = user.getTenantId();
		user.setTenantId(tenantId);
		try {
			executor.execute(user);
		} catch (Exception e) {
			logger.warn("Exception while executing the operation for tenant " + tenantId, e);
			errors.put(tenantId, e);
		} finally {
			user.setTenantId(originalTenantId);
		}
	}
}
