/*
 * Runs ODDBaseHandler on a FindDocuments request with a one-document response. It checks that the
 * handler returns NOTHING_EXECUTED_CONTINUE and logs a warning that it is only a template.
 */
package com.lanbelor.odd.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbelor.odd.HostRun;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;

import org.junit.jupiter.api.Test;

class ODDBaseHandlerTest {
	@Test
	void onlyWarnsAndContinues() throws Exception {
		HostRun run = HostRun.run("ODDBaseHandler", "examples/query/FindDocuments.xml", "examples/query/rsp-one-document.xml");
		assertEquals(HandlerTerminationCondition.NOTHING_EXECUTED_CONTINUE, run.cond);
		assertTrue(run.log.contains("[WARN] Using ODDBaseHandler, this is only a template"));
	}
}
