/* Stand-in for the maker's framework class: a list of XDS objects of one kind. */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.obj.cfg.XdsObjToStringCfg;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class XdsContainerBase<T extends XdsObjBase> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	/** True when an object with the same id is in the list. */
	public boolean containsId(String id) {
		for (T obj : this)
			if (obj.getUUID(false).equals(id))
				return true;
		return false;
	}

	public String toString(XdsObjToStringCfg cfg) {
		String sep = cfg.multiLine() ? "\n\t" : " ";
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("(").append(size()).append(")");
		for (T obj : this) {
			sb.append(cfg.multiLine() ? "\n" : " ").append(obj.getClass().getSimpleName()).append(" ").append(obj.getId());
			if (cfg.printTags()) {
				Map<String, XdsTagBase> only = cfg.only(obj.getClass());
				Collection<? extends XdsTagBase> tags = only != null ? only.values() : obj.tags();
				for (XdsTagBase<?> tag : tags) {
					Object value;
					try {
						value = tag.getXValue(obj);
					} catch (Exception e) {
						value = e.getMessage();
					}
					sb.append(sep).append(tag.getId()).append("=").append(value);
				}
			}
			if (cfg.printXml()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					new XmlSerializer().serialize(obj.getXmlRef(), out);
				} catch (Exception e) {
					// keep what was written
				}
				sb.append(sep).append(out.toString(StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}
}
