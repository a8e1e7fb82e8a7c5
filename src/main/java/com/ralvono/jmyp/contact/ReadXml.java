/*
 * Parses a contacts XML file into Contactor objects, one per card element. Each named child's text
 * goes into the matching field, and each repeated email, address, date, im, phone and url element
 * goes into the matching list. The two helpers search all descendants, not only direct children,
 * and a missing tag yields "" rather than null.
 */
package com.ralvono.jmyp.contact;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads back the cards that WriteXml writes.
 */
public class ReadXml {

	public Vector<Contactor> readXMLFile(String path) throws Exception {
		// Parse errors and a missing file propagate as exceptions, so a bad file gives no partial
		// list.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
		Vector<Contactor> list = new Vector<Contactor>();
		// Cards are found at any depth; a file with none gives an empty vector.
		NodeList cards = doc.getElementsByTagName("card");
		for (int i = 0; i < cards.getLength(); i++) {
			Element card = (Element) cards.item(i);
			Contactor people = new Contactor();
			people.firstname = text(card, "firstname");
			people.lastname = text(card, "lastname");
			people.middlename = text(card, "middlename");
			people.prefix = text(card, "prefix");
			people.suffix = text(card, "suffix");
			people.nickname = text(card, "nickname");
			people.firstnamePhonetic = text(card, "firstnamePhonetic");
			people.lastnamePhonetic = text(card, "lastnamePhonetic");
			people.middlenamePhonetic = text(card, "middlenamePhonetic");
			people.organization = text(card, "organization");
			people.jobtitle = text(card, "jobtitle");
			people.department = text(card, "department");
			people.birthday = text(card, "birthday");
			people.note = text(card, "note");
			people.firstknow = text(card, "firstknow");
			people.lastknow = text(card, "lastknow");
			people.kind = text(card, "kind");
			// A missing lable attribute reads as "", which is what DOM getAttribute returns for an
			// absent attribute.
			for (Element e : children(card, "email"))
				people.addEmail(e.getAttribute("lable"), e.getTextContent());
			for (Element e : children(card, "address"))
				people.addAddress(e.getAttribute("lable"), text(e, "country"), text(e, "city"),
						text(e, "state"), text(e, "street"), text(e, "zip"), text(e, "countrycode"));
			for (Element e : children(card, "date"))
				people.addDate(e.getAttribute("lable"), e.getTextContent());
			for (Element e : children(card, "im"))
				people.addIm(e.getAttribute("lable"), e.getTextContent());
			for (Element e : children(card, "phone"))
				people.addPhone(e.getAttribute("lable"), e.getTextContent());
			for (Element e : children(card, "url"))
				people.addUrl(e.getAttribute("lable"), e.getTextContent());
			list.add(people);
		}
		return list;
	}

	private static Vector<Element> children(Element parent, String tag) {
		Vector<Element> elements = new Vector<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			elements.add((Element) nodes.item(i));
		return elements;
	}

	/**
	 * Takes the first matching descendant in document order; when a tag appears more than once,
	 * the later ones are ignored.
	 */
	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}
}
