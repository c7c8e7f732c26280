/* Stand-in for the maker's framework class: a transaction log that prints each line with its level
 * and the nested parts opened by startPart and closed by stopActPart. */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLContent;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.Deque;

public class STL {
	private final STLShouldLog shouldLog;
	private final PrintStream out;
	private final Deque<String> parts = new ArrayDeque<>();

	public STL(STLShouldLog shouldLog, PrintStream out) {
		this.shouldLog = shouldLog;
		this.out = out;
	}

	public STLShouldLog shouldLog() {
		return shouldLog;
	}

	/** Number of parts started and not yet stopped. */
	public int openParts() {
		return parts.size();
	}

	public void startPart(Class<?> cls, String name) {
		parts.push(cls.getSimpleName() + "." + name);
		log(STLLevel.TRACE, "start", null);
	}

	public void stopActPart() {
		log(STLLevel.TRACE, "stop", null);
		parts.poll();
	}

	public String getDevice() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	public void trace(Object msg) { log(STLLevel.TRACE, msg, null); }
	public void trace(Object msg, Object detail) { log(STLLevel.TRACE, msg, detail); }
	public void debug(Object msg) { log(STLLevel.DEBUG, msg, null); }
	public void debug(Object msg, Object detail) { log(STLLevel.DEBUG, msg, detail); }
	public void info(Object msg) { log(STLLevel.INFO, msg, null); }
	public void warn(Object msg) { log(STLLevel.WARN, msg, null); }
	public void warn(Object msg, Object detail) { log(STLLevel.WARN, msg, detail); }
	public void error(Object msg) { log(STLLevel.ERROR, msg, null); }
	public void error(Object msg, Object detail) { log(STLLevel.ERROR, msg, detail); }

	public void addContent(STLLevel level, STLContent content) {
		log(level, content.getDescription() + ":\n" + content.text(), null);
	}

	protected void log(STLLevel level, Object msg, Object detail) {
		if (!shouldLog.level(level))
			return;
		StringBuilder sb = new StringBuilder("[").append(level).append("] ");
		for (int i = 1; i < parts.size(); i++)
			sb.append("  ");
		if (!parts.isEmpty())
			sb.append(parts.peek()).append(": ");
		sb.append(msg);
		if (detail instanceof Throwable) {
			for (Throwable t = (Throwable) detail; t != null; t = t.getCause())
				sb.append("\n    caused by ").append(t);
		} else if (detail != null) {
			sb.append(" ").append(detail);
		}
		out.println(sb);
	}
}
