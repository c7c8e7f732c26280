/* Stand-in for the maker's framework class: how a handler ends, telling the host whether to go on
 * with the next handler. */
package com.lanbelor.susi.core.service.handler;

public enum HandlerTerminationCondition {
	NOTHING_EXECUTED_CONTINUE, CONTINUE, STOP_TRANSACTION_EXCUTE_ERROR_FINALIZE
}
