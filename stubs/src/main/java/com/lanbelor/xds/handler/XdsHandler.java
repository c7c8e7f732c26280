/* Stand-in for the maker's framework class: a handler plug-in; the host gives it its configuration
 * node and name, calls classLoaded() once and execute() for each transaction. */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.ConfigReader;
import com.lanbelor.config.interfaces.xds.XdsCommunityResource;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

public abstract class XdsHandler {
	private String name;
	private CodeObject cfg;

	/** Called by the host before classLoaded(). */
	public void init(String name, CodeObject cfg) {
		this.name = name;
		this.cfg = cfg;
	}

	public CodeObject handler() {
		return cfg;
	}

	public String getName() {
		return name;
	}

	/** The community this host belongs to (the Community of the configuration). */
	public XdsCommunityResource localCommunityNN() throws SException {
		try {
			for (CodeObject child : ConfigReader.global().getChilds())
				if (child instanceof XdsCommunityResource)
					return (XdsCommunityResource) child;
		} catch (CodeSystemException e) {
			throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, e.getMessage(), cfg.buildCfgHierarchyInfo(), e);
		}
		throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, "No local community configured", cfg.buildCfgHierarchyInfo());
	}

	public void classLoaded() throws CodeSystemException {
	}

	public abstract HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException;
}
