/*
 * Checks that after COBClassModelODD.init() and a configuration reset, the item "local" loads as
 * an XdsCommunityResource whose registry endpoint is a WSE.
 */
package com.lanbelor.odd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.config.ConfigReader;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.xds.XdsCommunityResource;

import org.junit.jupiter.api.Test;

class COBClassModelODDTest {
	@Test
	void initRegistersTheXdsConfigurationClasses() throws Exception {
		COBClassModelODD.init();
		ConfigReader.reset();
		assertTrue(ConfigReader.global().getCI("local") instanceof XdsCommunityResource);
		assertTrue(((XdsCommunityResource) ConfigReader.global().getCI("local")).xdsRegistryWSE() instanceof WSE);
	}
}
