package com.ibm.sifs.cm.fci.pojo;

/**
 * A typed property of an Event, written by Event.toXML inside its Properties element.
 */
public class Property {
	private String type;
	private String value;
	private String form;

	public void setType(String type) {
		this.type = type;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public void setForm(String form) {
		this.form = form;
	}

	/**
	 * Every field is written, and a null field comes out as the text "null", as in Event.
	 */
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<Property>");
			sb.append("<Type>");
				sb.append(escapeXml(this.type));
			sb.append("</Type>");
			sb.append("<Value>");
				sb.append(escapeXml(this.value));
			sb.append("</Value>");
			sb.append("<Form>");
				sb.append(escapeXml(this.form));
			sb.append("</Form>");
		sb.append("</Property>");
		return sb.toString();
	}

	/**
	 * Replaces the five XML predefined entities and passes every other character through. A null
	 * value becomes the text "null".
	 */
	private static String escapeXml(String value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
