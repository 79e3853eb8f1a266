/*
 * Writes the resultData block of an assessment: an escaped score and context, a fixed focal object
 * reference, then inside resultDetails one reference per party followed by each ResultProperty's
 * XML.
 */
package com.ibm.sifs.cm.fci.pojo;

import java.util.ArrayList;
import java.util.List;

public class ResultData {
	private String score;
	private String context;
	/**
	 * toXML uses only the size of this list, emitting one resultObjects reference per party.
	 */
	private List<Person> parties = new ArrayList<Person>();
	private List<ResultProperty> resultProperties = new ArrayList<ResultProperty>();
	
	public String getScore() {
		return score;
	}
	public void setScore(String score) {
		this.score = score;
	}
	public String getContext() {
		return context;
	}
	public void setContext(String context) {
		this.context = context;
	}
	public List<Person> getParties() {
		return parties;
	}
	public void setParties(List<Person> parties) {
		this.parties = parties;
	}
	public List<ResultProperty> getResultProperties() {
		return resultProperties;
	}
	public void setResultProperties(List<ResultProperty> resultProperties) {
		this.resultProperties = resultProperties;
	}
	
	public String toXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<resultData>");
			sb.append("<score>");
				sb.append(escapeXml(this.getScore()));
			sb.append("</score>");
			// Always points at Id 001, the id AssessmentMessage gives the event result object.
			sb.append("<focalObject Id=\"001\"/>");
			sb.append("<context>");
				sb.append(escapeXml(this.getContext()));
			sb.append("</context>");
			sb.append("<resultDetails>");
				if(this.getParties() != null && !this.getParties().isEmpty()) {
					// Ids run from 1 to n in list order, so three parties give Id 1, 2 and 3;
					// these match the party result objects only when AssessmentMessage holds a
					// list of the same length.
					for(int i=0; i < this.getParties().size(); i++) {
						sb.append("<resultObjects Id=\"");
							sb.append(i+1);
						sb.append("\"/>");
					}
				}
				// Null and empty lists both leave resultDetails holding only the party references.
				if(this.getResultProperties() != null && !this.getResultProperties().isEmpty()) {
					for(ResultProperty resultProperties: this.getResultProperties()) {
						sb.append(resultProperties.toXML());
					}
				}
			sb.append("</resultDetails>");
		sb.append("</resultData>");
		return sb.toString();
	}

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
