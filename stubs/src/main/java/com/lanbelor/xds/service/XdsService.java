/* Stand-in for the host XDS service that loads the handler plug-ins: a handler runner. It creates
 * the handler configured under a key, calls classLoaded(), runs one transaction built from a SOAP
 * request file (and, for a query, the registry's response file) through execute(), prints the
 * termination condition and the final SOAP response with each attachment's content, and keeps the
 * document entries of query responses in its metadata cache (folder: system property
 * "xds.cache.dir", default target/xds-cache) for later retrieves.
 * Usage: XdsService <handlerKey> <request.xml> [<registryResponse.xml>] */
package com.lanbelor.xds.service;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.ConfigReader;
import com.lanbelor.odd.COBClassModelODD;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.log.obj.STLShouldLog;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.cache.XdsMetadataCache;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.w3c.dom.Document;

public class XdsService {
	private final XdsMetadataCache cache;

	public XdsService(File cacheDir) {
		this.cache = new XdsMetadataCache(cacheDir);
	}

	public XdsMetadataCache metadataCacheNN(STL stl) {
		return cache;
	}

	/** Creates the handler configured as Handlers/Handler[key] and calls classLoaded(). */
	public XdsHandler loadHandler(String key) throws Exception {
		CodeObject handlers = ConfigReader.global().getCINotNull("Handlers");
		CodeObject cfg = handlers.getCINotNull(key);
		XdsHandler handler = (XdsHandler) Class.forName(cfg.getAttrVal("class")).getDeclaredConstructor().newInstance();
		handler.init(key, cfg);
		handler.classLoaded();
		return handler;
	}

	/** Executes the handler; the documents of a query response it passes back are cached. */
	public HandlerTerminationCondition execute(XdsHandler handler, XdsTransactionInstance trans) throws Exception {
		trans.setActHandler(handler.handler());
		HandlerTerminationCondition cond = handler.execute(trans);
		Document rsp = trans.data().finalResponse();
		if (trans.isQueryAction() && rsp != null)
			for (XdsDoc doc : new XdsSubmitRqQueryRspParser(rsp.getDocumentElement(), trans.stl()).getDocs())
				cache.put(doc);
		return cond;
	}

	public static XdsTransactionInstance transaction(File request, File response, STLSoap stl, XdsService service) throws Exception {
		Document rq = XmlCreator.createDocument(Files.readAllBytes(request.toPath()));
		Document rsp = response == null ? null : XmlCreator.createDocument(Files.readAllBytes(response.toPath()));
		return new XdsTransactionInstance(rq, rsp, stl, service);
	}

	/** Writes the final response and, for each attachment, its content id, type and content. */
	public static void printResponse(XdsTransactionInstance trans, PrintStream out) throws Exception {
		Document rsp = trans.data().finalResponse();
		if (rsp == null) {
			out.println("(no SOAP response)");
			return;
		}
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new XmlSerializer().serialize(rsp, xml);
		out.println(xml.toString(StandardCharsets.UTF_8));
		for (int i = 0; i < trans.data().attachments().size(); i++) {
			SoapAttachment att = trans.data().attachments().get(i);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			att.getDataHandler().writeTo(content);
			out.println("--- attachment cid:" + trans.data().contentId(i) + " (" + att.getContentType() + ") ---");
			out.println(content.toString(StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: XdsService <handlerKey> <request.xml> [<registryResponse.xml>]");
			System.exit(2);
		}
		COBClassModelODD.init();
		ConfigReader.global();
		XdsService service = new XdsService(new File(System.getProperty("xds.cache.dir", "target/xds-cache")));
		STLSoap stl = new STLSoap(new STLShouldLog(STLLevel.valueOf(System.getProperty("stl.level", "INFO"))), System.err);
		XdsTransactionInstance trans = transaction(new File(args[1]), args.length > 2 ? new File(args[2]) : null, stl, service);
		XdsHandler handler = service.loadHandler(args[0]);
		try {
			HandlerTerminationCondition cond = service.execute(handler, trans);
			System.out.println("Termination condition: " + cond);
			printResponse(trans, System.out);
		} catch (Exception e) {
			System.out.println("Handler error: " + e.getMessage());
			for (Throwable t = e.getCause(); t != null; t = t.getCause())
				System.out.println("  caused by: " + t);
			System.exit(1);
		}
	}
}
