/* Stand-in for the maker's framework class: the host's metadata cache, keeping each document entry
 * (its ExtrinsicObject XML) in a folder under its uniqueId, so that later runs find it too. */
package com.lanbelor.xds.cache;

import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class XdsMetadataCache {
	private final File dir;

	public XdsMetadataCache(File dir) {
		this.dir = dir;
	}

	private File file(String uniqueId) {
		return new File(dir, uniqueId.replaceAll("[^A-Za-z0-9._-]", "_") + ".xml");
	}

	/** Keeps the entry; one without a uniqueId is ignored. */
	public void put(XdsDoc doc) throws Exception {
		String uid = doc.getUniqueId(false);
		if (uid == null)
			return;
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file(uid))) {
			new XmlSerializer().serialize(doc.getXmlRef(), out);
		}
	}

	/** The cached entry, or null. */
	public XdsDoc get(String uniqueId) {
		File f = file(uniqueId);
		try {
			return f.isFile() ? new XdsDoc(XmlCreator.createDocument(Files.readAllBytes(f.toPath())).getDocumentElement()) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
