package com.ibm.sifs.act.util;

import com.ibm.sifs.ecomm.ECommConstants;
import com.ibm.sifs.ecomm.pojo.Communication;
import com.ibm.sifs.ecomm.util.Utility;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Turns one archived e-mail or chat, exported as XML, into the communication JSON that
 * CommUtil.processPipeline reads. The export layout, one record per message:
 *
 * <pre>
 * &lt;email&gt;
 *   &lt;id&gt;MSG-1001&lt;/id&gt;                      sourceCommId (required)
 *   &lt;from&gt;alice@bank.example&lt;/from&gt;        initiator
 *   &lt;to&gt;bob@bank.example&lt;/to&gt;              participants: every to, cc and bcc, in that
 *   &lt;cc&gt;...&lt;/cc&gt; &lt;bcc&gt;...&lt;/bcc&gt;               order, each once (all repeatable)
 *   &lt;subject&gt;Q3 numbers&lt;/subject&gt;           commSubject
 *   &lt;sent&gt;2024-03-01T09:15:00&lt;/sent&gt;       commStartTime and commEndTime (UTC)
 *   &lt;body&gt;...&lt;/body&gt;                        commText
 *   &lt;attachment&gt;report.pdf&lt;/attachment&gt;     counted (repeatable)
 *   &lt;queue&gt;q1&lt;/queue&gt;                       queues [{"id":"q1"}] (repeatable)
 * &lt;/email&gt;
 *
 * &lt;chat&gt;
 *   &lt;id&gt;CHAT-77&lt;/id&gt;                        sourceCommId (required)
 *   &lt;initiator&gt;alice&lt;/initiator&gt;            else the first message's sender
 *   &lt;participant&gt;bob&lt;/participant&gt;          repeatable; every other sender joins them
 *   &lt;start&gt;2024-03-01T09:00:00&lt;/start&gt;      else the first message's time
 *   &lt;end&gt;2024-03-01T09:20:00&lt;/end&gt;          else the last message's time
 *   &lt;subject&gt;...&lt;/subject&gt;                  optional
 *   &lt;message from="alice" time="2024-03-01T09:00:05"&gt;Hi&lt;/message&gt;   repeatable
 *   &lt;queue&gt;q1&lt;/queue&gt;
 * &lt;/chat&gt;
 * </pre>
 *
 * Times are yyyy-MM-dd'T'HH:mm:ss in UTC and come out as yyyy-MM-dd HH:mm:ss. A chat's commText is
 * one "sender: text" line per message. commType is "e-mail" or "chat", commChannel "e-comm", and
 * metaFeatures carries totalSize (bytes of the XML record) and, for e-mail, noOfAttachments. Every
 * key is always present (missing values are ""), since a key missing from a whole batch breaks the
 * pipeline.
 */
public class XMLParser {

	public static String parseEmailData(String content) throws Exception {
		Element email = parse(content, "email");
		Communication comm = new Communication();
		comm.setSourceCommId(id(email));
		comm.setCommType(ECommConstants.EMAIL_COMM_TYPE);
		comm.setCommChannel(ECommConstants.ECOMM_CHANNEL);
		comm.setInitiator(text(email, "from"));
		Set<String> participants = new LinkedHashSet<String>();
		participants.addAll(texts(email, "to"));
		participants.addAll(texts(email, "cc"));
		participants.addAll(texts(email, "bcc"));
		comm.setParticipants(new ArrayList<String>(participants));
		comm.setCommSubject(text(email, "subject"));
		String sent = time(text(email, "sent"));
		comm.setCommStartTime(sent);
		comm.setCommEndTime(sent);
		comm.setCommText(text(email, ECommConstants.BODY));

		Map<String, String> metaFeatures = new LinkedHashMap<String, String>();
		metaFeatures.put(ECommConstants.TOTAL_SIZE, String.valueOf(Utility.computeSize(content)));
		metaFeatures.put(ECommConstants.NO_OF_ATTACHMENTS, String.valueOf(texts(email, ECommConstants.ATTACHMENT).size()));
		comm.setMetaFeatures(comm.generateMetaFeatures(metaFeatures));
		return toJSON(comm, email);
	}

	public static String parseChatData(String content) throws Exception {
		Element chat = parse(content, "chat");
		NodeList messages = chat.getElementsByTagName("message");
		String initiator = text(chat, "initiator");
		if (initiator.isEmpty() && messages.getLength() > 0) {
			initiator = ((Element) messages.item(0)).getAttribute("from").trim();
		}
		Set<String> participants = new LinkedHashSet<String>(texts(chat, "participant"));
		StringBuilder commText = new StringBuilder();
		String firstTime = "";
		String lastTime = "";
		for (int i = 0; i < messages.getLength(); i++) {
			Element message = (Element) messages.item(i);
			String from = message.getAttribute("from").trim();
			if (!from.isEmpty() && !from.equals(initiator)) {
				participants.add(from);
			}
			if (commText.length() > 0) {
				commText.append('\n');
			}
			commText.append(from).append(": ").append(message.getTextContent().trim());
			String time = message.getAttribute("time").trim();
			if (!time.isEmpty()) {
				firstTime = firstTime.isEmpty() ? time : firstTime;
				lastTime = time;
			}
		}
		participants.remove(initiator);

		Communication comm = new Communication();
		comm.setSourceCommId(id(chat));
		comm.setCommType(ECommConstants.CHAT_COMM_TYPE);
		comm.setCommChannel(ECommConstants.ECOMM_CHANNEL);
		comm.setInitiator(initiator);
		comm.setParticipants(new ArrayList<String>(participants));
		comm.setCommSubject(text(chat, "subject"));
		String start = text(chat, "start");
		String end = text(chat, "end");
		comm.setCommStartTime(time(start.isEmpty() ? firstTime : start));
		comm.setCommEndTime(time(end.isEmpty() ? lastTime : end));
		comm.setCommText(commText.toString());

		Map<String, String> metaFeatures = new LinkedHashMap<String, String>();
		metaFeatures.put(ECommConstants.TOTAL_SIZE, String.valueOf(Utility.computeSize(content)));
		comm.setMetaFeatures(comm.generateMetaFeatures(metaFeatures));
		return toJSON(comm, chat);
	}

	private static String toJSON(Communication comm, Element root) {
		JSONObject commObject = new JSONObject(comm.toJSON());
		JSONArray queues = new JSONArray();
		for (String queue : texts(root, "queue")) {
			queues.put(new JSONObject().put(ECommConstants.SERVICE_KEY_ID, queue));
		}
		commObject.put(ECommConstants.COMM_QUEUES, queues);
		return commObject.toString();
	}

	/** Parses the record without DTDs or external entities; the root must be the expected one. */
	private static Element parse(String content, String rootName) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(null);
		Element root = builder.parse(new InputSource(new StringReader(content.trim()))).getDocumentElement();
		if (!rootName.equals(root.getTagName())) {
			throw new IllegalArgumentException("Expected <" + rootName + "> but found <" + root.getTagName() + ">");
		}
		return root;
	}

	private static String id(Element root) {
		String id = text(root, "id");
		if (id.isEmpty()) {
			throw new IllegalArgumentException("<" + root.getTagName() + "> has no <id>");
		}
		return id;
	}

	/** The trimmed text of the first child element of that name, "" when there is none. */
	private static String text(Element root, String name) {
		List<String> values = texts(root, name);
		return values.isEmpty() ? "" : values.get(0);
	}

	/** The trimmed, non-empty texts of the direct child elements of that name, in order. */
	private static List<String> texts(Element root, String name) {
		List<String> values = new ArrayList<String>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element && name.equals(((Element) children.item(i)).getTagName())) {
				String value = children.item(i).getTextContent().trim();
				if (!value.isEmpty()) {
					values.add(value);
				}
			}
		}
		return values;
	}

	private static String time(String xmlTime) throws Exception {
		return xmlTime.isEmpty() ? "" : Utility.formatDate(xmlTime);
	}
}
