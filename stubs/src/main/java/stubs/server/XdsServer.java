/* Stand-in for the XDS registry and repository that the handlers and ODDSrcRq talk to: one SOAP 1.2
 * server on localhost keeping in memory what it is sent. ProvideAndRegisterDocumentSetRequest (ITI-41)
 * stores metadata and documents; SubmitObjectsRequest registers entries (ITI-61, ITI-42) or, with the
 * UpdateDocumentSet action (ITI-57), new versions that deprecate the approved entries of the same
 * logical id; AdhocQueryRequest (ITI-18, FindDocuments and GetAll) answers the stored entries matching
 * patient id and status; RetrieveDocumentSetRequest (ITI-43) answers the stored documents. It serves
 * every path, so the registry and repository endpoints of the configuration may both point at it.
 * Usage: XdsServer <port> [<seedFolder>]: the seed folder's ProvideAndRegisterDocumentSetRequest files
 * (bare or in a SOAP envelope) are stored at start as if they were sent. */
package stubs.server;

import com.lanbelor.xds.util.SoapUtil;
import com.lanbelor.xds.util.XdsXml;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XdsServer {
	private static final String FIND_DOCUMENTS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
	private static final String GET_ALL = "urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3";
	private final HttpServer http;
	private final Document store;
	/** Registry objects by id, in the order they were stored. */
	private final Map<String, Element> objects = new LinkedHashMap<>();
	private final Map<String, byte[]> documents = new LinkedHashMap<>();

	private XdsServer(int port) throws Exception {
		store = XmlCreator.createDocument();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::exchange);
		http.start();
	}

	public static XdsServer start(int port, File seedFolder) throws Exception {
		XdsServer server = new XdsServer(port);
		File[] seeds = seedFolder == null ? null : seedFolder.listFiles((dir, name) -> name.endsWith(".xml"));
		if (seeds != null) {
			Arrays.sort(seeds);
			for (File seed : seeds) {
				Element rsp = server.handle("", XdsXml.bodyRoot(XmlCreator.createDocument(Files.readAllBytes(seed.toPath())).getDocumentElement()), null);
				if (!XdsXml.STATUS_SUCCESS.equals(rsp.getAttribute("status")))
					throw new IllegalArgumentException("Seed " + seed + " refused: " + rsp.getTextContent().trim());
			}
		}
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		XdsServer server = start(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("XDS registry/repository listening on http://localhost:" + server.port() + "/ with " + server.documents.size()
				+ " document(s)" + (args.length > 1 ? " seeded from " + args[1] : ""));
	}

	private void exchange(HttpExchange ex) {
		try (ex) {
			MimeHeaders headers = new MimeHeaders();
			ex.getRequestHeaders().forEach((k, vs) -> vs.forEach(v -> headers.addHeader(k, v)));
			SOAPMessage rq = MessageFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL).createMessage(headers, ex.getRequestBody());
			Element env = SoapUtil.toDom(rq).getDocumentElement();
			Element header = XdsXml.child(env, XdsXml.SOAP12, "Header");
			Element action = header == null ? null : XdsXml.child(header, XdsXml.WSA, "Action");
			String act = action == null ? "" : action.getTextContent().trim();
			Element rsp = handle(act, XdsXml.bodyRoot(env), rq);
			// The reply header holds only wsa:Action, with no wsa:RelatesTo echoing the request's
			// MessageID as WS-Addressing replies carry.
			Element a = store.createElementNS(XdsXml.WSA, "wsa:Action");
			a.setTextContent(act + "Response");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new XmlSerializer().serialize(SoapUtil.envelope(List.of(a), rsp), bytes);
			ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
			ex.sendResponseHeaders(200, bytes.size());
			try (OutputStream os = ex.getResponseBody()) {
				bytes.writeTo(os);
			}
		} catch (Exception e) {
			try {
				byte[] fault = ("<s:Envelope xmlns:s=\"" + XdsXml.SOAP12 + "\"><s:Body><s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
						+ "<s:Reason><s:Text xml:lang=\"en\">" + String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
						+ "</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>").getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
				ex.sendResponseHeaders(500, fault.length);
				ex.getResponseBody().write(fault);
			} catch (Exception ignored) {
				// the client went away
			}
		}
	}

	/** The response element for one request body. */
	synchronized Element handle(String action, Element body, SOAPMessage msg) throws Exception {
		switch (body.getLocalName()) {
		case "ProvideAndRegisterDocumentSetRequest":
			return provideAndRegister(body, msg);
		case "SubmitObjectsRequest":
			return action.endsWith("UpdateDocumentSet") ? update(body) : register(body);
		case "AdhocQueryRequest":
			return query(body);
		case "RetrieveDocumentSetRequest":
			return retrieve(body);
		default:
			throw new IllegalArgumentException("Unsupported request " + body.getLocalName());
		}
	}

	private Element registryResponse(List<String[]> errors) {
		Element rr = store.createElementNS(XdsXml.RS, "rs:RegistryResponse");
		rr.setAttribute("status", errors.isEmpty() ? XdsXml.STATUS_SUCCESS : XdsXml.STATUS_FAILURE);
		addErrors(rr, errors);
		return rr;
	}

	private void addErrors(Element parent, List<String[]> errors) {
		if (errors.isEmpty())
			return;
		Element list = store.createElementNS(XdsXml.RS, "rs:RegistryErrorList");
		for (String[] error : errors) {
			Element e = store.createElementNS(XdsXml.RS, "rs:RegistryError");
			e.setAttribute("errorCode", error[0]);
			e.setAttribute("codeContext", error[1]);
			e.setAttribute("severity", "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error");
			list.appendChild(e);
		}
		parent.appendChild(list);
	}

	private static String externalId(Element obj, String scheme) {
		for (Element ei : XdsXml.children(obj, XdsXml.RIM, "ExternalIdentifier"))
			if (scheme.equals(ei.getAttribute("identificationScheme")))
				return ei.getAttribute("value");
		return null;
	}

	private static String uniqueId(Element eo) {
		return externalId(eo, "urn:uuid:2e82c1f6-a085-4c72-9da3-8640a32e42ab");
	}

	private Element provideAndRegister(Element body, SOAPMessage msg) throws Exception {
		Element sor = XdsXml.child(body, XdsXml.LCM, "SubmitObjectsRequest");
		Map<String, byte[]> docs = new LinkedHashMap<>();
		for (Element doc : XdsXml.children(body, XdsXml.XDSB, "Document")) {
			Element include = XdsXml.child(doc, XdsXml.XOP, "Include");
			docs.put(doc.getAttribute("id"), include == null ? Base64.getMimeDecoder().decode(doc.getTextContent().trim()) : attachment(msg, include.getAttribute("href")));
		}
		List<String[]> errors = new ArrayList<>();
		for (Element eo : XdsXml.descendants(sor, XdsXml.RIM, "ExtrinsicObject")) {
			byte[] content = docs.get(eo.getAttribute("id"));
			if (content == null) {
				errors.add(new String[] { "XDSMissingDocument", "No document for entry " + eo.getAttribute("id") });
				continue;
			}
			// Size and hash slots that are already given are kept without being checked against
			// the content, whereas an XDS.b repository refuses values that do not match.
			if (XdsXml.slotValues(eo, "size").isEmpty())
				XdsXml.addSlot(eo, "size", List.of(Integer.toString(content.length)));
			if (XdsXml.slotValues(eo, "hash").isEmpty())
				XdsXml.addSlot(eo, "hash", List.of(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content))));
			// A second document with the same unique id replaces the stored bytes, where an XDS
			// registry refuses a duplicate unique id.
			documents.put(uniqueId(eo), content);
		}
		return errors.isEmpty() ? register(sor) : registryResponse(errors);
	}

	private static byte[] attachment(SOAPMessage msg, String href) throws Exception {
		String cid = href.replaceFirst("^cid:", "");
		for (java.util.Iterator<?> it = msg.getAttachments(); it.hasNext();) {
			AttachmentPart part = (AttachmentPart) it.next();
			if (part.getContentId() != null && part.getContentId().replaceAll("[<>]", "").equals(java.net.URLDecoder.decode(cid, "UTF-8")))
				return part.getRawContentBytes();
		}
		throw new IllegalArgumentException("No attachment " + href);
	}

	/** Stores the registry objects; an entry without patient id or unique id refuses the whole submission. */
	private Element register(Element sor) {
		// Only patient id and unique id are checked here. Other required metadata, and whether the
		// patient id is known, are not checked, unlike in an XDS registry.
		List<String[]> errors = new ArrayList<>();
		List<Element> objs = registryObjects(sor);
		for (Element obj : objs)
			if ("ExtrinsicObject".equals(obj.getLocalName()) && (uniqueId(obj) == null || externalId(obj, "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427") == null))
				errors.add(new String[] { "XDSRegistryMetadataError", "Entry " + obj.getAttribute("id") + " lacks patient id or unique id" });
		if (errors.isEmpty())
			for (Element obj : objs)
				keep(obj);
		return registryResponse(errors);
	}

	private static List<Element> registryObjects(Element sor) {
		List<Element> objs = new ArrayList<>();
		Element list = XdsXml.child(sor, XdsXml.RIM, "RegistryObjectList");
		for (String kind : List.of("ExtrinsicObject", "RegistryPackage", "Association"))
			if (list != null)
				objs.addAll(XdsXml.children(list, XdsXml.RIM, kind));
		return objs;
	}

	private void keep(Element obj) {
		Element copy = (Element) store.importNode(obj, true);
		if (!copy.hasAttribute("status"))
			copy.setAttribute("status", XdsXml.APPROVED);
		if (!copy.hasAttribute("lid"))
			copy.setAttribute("lid", copy.getAttribute("id"));
		objects.put(copy.getAttribute("id"), copy);
	}

	/** ITI-57: each new entry version deprecates the approved entries with its logical id (or unique id). */
	private Element update(Element sor) {
		List<String[]> errors = new ArrayList<>();
		List<Element> previous = new ArrayList<>();
		for (Element eo : registryObjects(sor)) {
			if (!"ExtrinsicObject".equals(eo.getLocalName()))
				continue;
			String lid = eo.getAttribute("lid");
			List<Element> found = new ArrayList<>();
			for (Element old : objects.values())
				if ("ExtrinsicObject".equals(old.getLocalName()) && XdsXml.APPROVED.equals(old.getAttribute("status"))
						&& (lid.isEmpty() ? uniqueId(eo) != null && uniqueId(eo).equals(uniqueId(old)) : lid.equals(old.getAttribute("lid"))))
					found.add(old);
			if (found.isEmpty())
				errors.add(new String[] { "XDSMetadataVersionError", "No approved entry to update for " + eo.getAttribute("id") });
			else if (lid.isEmpty())
				eo.setAttribute("lid", found.get(0).getAttribute("lid"));
			previous.addAll(found);
		}
		if (!errors.isEmpty())
			return registryResponse(errors);
		for (Element old : previous)
			old.setAttribute("status", XdsXml.DEPRECATED);
		for (Element obj : registryObjects(sor)) {
			obj.setAttribute("status", XdsXml.APPROVED);
			keep(obj);
		}
		return registryResponse(errors);
	}

	/** The values of a query parameter with their quotes and parentheses removed. */
	private static List<String> param(Element query, String name) {
		List<String> values = new ArrayList<>();
		for (String value : XdsXml.slotValues(query, name))
			for (String v : value.replaceAll("^\\(|\\)$", "").split("','|',\\s*'"))
				if (!v.replace("'", "").trim().isEmpty())
					values.add(v.replace("'", "").trim());
		return values;
	}

	private Element query(Element rq) {
		Element query = XdsXml.child(rq, XdsXml.RIM, "AdhocQuery");
		Element rsp = store.createElementNS(XdsXml.QUERY, "query:AdhocQueryResponse");
		String id = query == null ? "" : query.getAttribute("id");
		List<String> patient = param(query, FIND_DOCUMENTS.equals(id) ? "$XDSDocumentEntryPatientId" : "$patientId");
		// Other stored queries, such as GetDocuments or FindSubmissionSets, are refused here,
		// though an XDS registry answers them.
		if (!FIND_DOCUMENTS.equals(id) && !GET_ALL.equals(id) || patient.size() != 1) {
			rsp.setAttribute("status", XdsXml.STATUS_FAILURE);
			addErrors(rsp, List.<String[]>of(new String[] { "XDSStoredQueryParamNumber", "Only FindDocuments and GetAll with one patient id are served" }));
			return rsp;
		}
		// With no $XDSDocumentEntryStatus, every status matches, while the profile makes that
		// parameter required for FindDocuments. Other FindDocuments filters, such as class code or
		// dates, are ignored.
		List<String> status = param(query, "$XDSDocumentEntryStatus");
		rsp.setAttribute("status", XdsXml.STATUS_SUCCESS);
		// The requested return type is not read: full objects are always returned, even when only
		// ObjectRef was asked for.
		Element list = store.createElementNS(XdsXml.RIM, "rim:RegistryObjectList");
		rsp.appendChild(list);
		List<String> ids = new ArrayList<>();
		for (Element obj : objects.values())
			if (!"Association".equals(obj.getLocalName()) && patient.get(0).equals(externalId(obj, "ExtrinsicObject".equals(obj.getLocalName())
					? "urn:uuid:58a6f841-87b3-4a3e-92fd-a8ffeff98427" : "urn:uuid:6b5aea1a-874d-4603-a4bc-96a0a7b38446"))
					&& ("ExtrinsicObject".equals(obj.getLocalName()) ? status.isEmpty() || status.contains(obj.getAttribute("status")) : GET_ALL.equals(id))) {
				list.appendChild(obj.cloneNode(true));
				ids.add(obj.getAttribute("id"));
			}
		if (GET_ALL.equals(id))
			for (Element obj : objects.values())
				if ("Association".equals(obj.getLocalName()) && ids.contains(obj.getAttribute("sourceObject")) && ids.contains(obj.getAttribute("targetObject")))
					list.appendChild(obj.cloneNode(true));
		return rsp;
	}

	private Element retrieve(Element rq) {
		Element rsp = store.createElementNS(XdsXml.XDSB, "xdsb:RetrieveDocumentSetResponse");
		Element rr = store.createElementNS(XdsXml.RS, "rs:RegistryResponse");
		rsp.appendChild(rr);
		List<String[]> errors = new ArrayList<>();
		int found = 0;
		for (Element dr : XdsXml.children(rq, XdsXml.XDSB, "DocumentRequest")) {
			// The RepositoryUniqueId and HomeCommunityId of the request are not compared, so every
			// requested id is served from this one store.
			String uid = XdsXml.child(dr, XdsXml.XDSB, "DocumentUniqueId").getTextContent().trim();
			Element eo = null;
			for (Element obj : objects.values())
				if (uid.equals(uniqueId(obj)))
					eo = obj;
			byte[] content = documents.get(uid);
			if (content == null || eo == null) {
				errors.add(new String[] { "XDSDocumentUniqueIdError", "Document " + uid + " not found" });
				continue;
			}
			found++;
			Element doc = store.createElementNS(XdsXml.XDSB, "xdsb:DocumentResponse");
			add(doc, "RepositoryUniqueId", XdsXml.slotValues(eo, "repositoryUniqueId").isEmpty() ? "" : XdsXml.slotValues(eo, "repositoryUniqueId").get(0));
			add(doc, "DocumentUniqueId", uid);
			add(doc, "mimeType", eo.getAttribute("mimeType"));
			// The document goes back inline in base64, whereas ITI-43 responses send it as an
			// MTOM/XOP attachment.
			add(doc, "Document", Base64.getEncoder().encodeToString(content));
			rsp.appendChild(doc);
		}
		rr.setAttribute("status", errors.isEmpty() ? XdsXml.STATUS_SUCCESS : found > 0 ? XdsXml.STATUS_PARTIAL : XdsXml.STATUS_FAILURE);
		addErrors(rr, errors);
		return rsp;
	}

	private void add(Element parent, String name, String text) {
		Element e = store.createElementNS(XdsXml.XDSB, "xdsb:" + name);
		e.setTextContent(text);
		parent.appendChild(e);
	}
}
