/*
 * Serializes one name-value pair as a self-closing resultProperties element whose two attributes
 * hold the escaped type and value.
 */
package com.ibm.sifs.cm.fci.pojo;

public class ResultProperty {
	private String propertyType;
	private String propertyValue;
	/**
	 * Defaults to false, so values are double-quoted unless setComplex(true) is called.
	 */
	private boolean isComplex = false;

	public String getPropertyType() {
		return propertyType;
	}
	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}
	public String getPropertyValue() {
		return propertyValue;
	}
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
	public boolean isComplex() {
		return isComplex;
	}
	public void setComplex(boolean isComplex) {
		this.isComplex = isComplex;
	}
	
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<resultProperties propertyType=\"");
			sb.append(escapeXml(this.getPropertyType()));
		// complex values carry JSON with double quotes, so they are wrapped in single quotes
		if(isComplex()) {
			// escapeXml turns both quote characters into entities, so a value such as {"a":1} is
			// written as {&quot;a&quot;:1} and cannot close either quoting style.
			sb.append("\" propertyValue='");
				sb.append(escapeXml(this.getPropertyValue()));
			sb.append("' />");			
		}else {
			sb.append("\" propertyValue=\"");
				sb.append(escapeXml(this.getPropertyValue()));
			sb.append("\" />");
		}

		return sb.toString();
	}

	private static String escapeXml(String value) {
		// A null type or value is written as the text null, since String.valueOf converts it.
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
