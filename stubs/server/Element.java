/*
 * Server stand-in: one XML element of an XMPP stanza (name, namespace, attributes, text, children), read
 * whole from Smack's pull parser (MXParser), and the escaping used to write replies.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

class Element {
	final String name;
	final String ns;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Element> children = new ArrayList<Element>();
	private final StringBuilder text = new StringBuilder();

	Element(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	/** Reads the element whose start tag the parser is on, up to and including its end tag. */
	static Element read(XmlPullParser p) throws Exception {
		Element e = new Element(p.getName(), p.getNamespace());
		for (int i = 0; i < p.getAttributeCount(); i++) {
			e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
		}
		while (true) {
			int ev = p.next();
			if (ev == XmlPullParser.START_TAG) {
				e.children.add(read(p));
			} else if (ev == XmlPullParser.TEXT) {
				e.text.append(p.getText());
			} else if (ev == XmlPullParser.END_TAG) {
				return e;
			}
		}
	}

	String attr(String key) {
		return attrs.get(key);
	}

	String text() {
		return text.toString().trim();
	}

	/** The first child of that name, or null. */
	Element child(String childName) {
		for (Element c : children) {
			if (c.name.equals(childName)) {
				return c;
			}
		}
		return null;
	}

	/** The text of the first child of that name, or null. */
	String childText(String childName) {
		Element c = child(childName);
		return c == null ? null : c.text();
	}

	/** The element as XML; the namespace is written where it differs from the parent's. */
	String toXml(String parentNs) {
		StringBuilder sb = new StringBuilder("<").append(name);
		if (ns != null && ns.length() > 0 && !ns.equals(parentNs)) {
			sb.append(" xmlns=\"").append(esc(ns)).append('"');
		}
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
		}
		sb.append('>').append(esc(text.toString()));
		for (Element c : children) {
			sb.append(c.toXml(ns));
		}
		return sb.append("</").append(name).append('>').toString();
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
