/*
 * Checks that DataOperationRepeater runs an operation with the user's tenant set to "0" and then
 * puts back the caller's tenant "7", whether the operation returns or throws. It also checks that
 * a null user or a null operation is refused with IllegalArgumentException.
 */
package com.zaldetra.arsys.apiext.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.arsys.api.ARServerUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataOperationRepeaterTest {

    @Test
    void runsWithTheTenantSwitchedAndRestored() throws Exception {
	ARServerUser user = new ARServerUser("Demo", "", "srv", 0);
	user.setTenantId("7");
	List<String> tenants = new ArrayList<String>();
	Map<String, Exception> errors = new DataOperationRepeater().repeat(user, u -> tenants.add(u.getTenantId()));
	// The operation ran once and saw tenant "0". The returned map is keyed by tenant id.
	assertEquals(List.of("0"), tenants);
	assertTrue(errors.isEmpty());
	assertEquals("7", user.getTenantId());

	IllegalStateException failure = new IllegalStateException("down");
	Map<String, Exception> failed = new DataOperationRepeater().repeat(user, u -> {
	    throw failure;
	});
	// A thrown exception does not escape. The same instance comes back in the map under the tenant
	// it failed for.
	assertSame(failure, failed.get("0"));
	assertEquals("7", user.getTenantId());
    }

    @Test
    void refusesNullArguments() {
	assertThrows(IllegalArgumentException.class, () -> new DataOperationRepeater().repeat(null, u -> { }));
	assertThrows(IllegalArgumentException.class,
		() -> new DataOperationRepeater().repeat(new ARServerUser("Demo", "", "srv", 0), null));
    }
}
