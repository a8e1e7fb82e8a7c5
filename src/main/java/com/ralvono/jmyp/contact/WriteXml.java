/*
 * Turns a list of Contactor objects into a DOM tree, writes it as indented XML to a file and
 * announces the result with a broadcast. writeXMLFile builds a root element holding one card per
 * contact. Each card has a fixed sequence of single-value elements followed by grouped lists, with
 * null text replaced by empty strings. The document is then handed to callWriteXmlFile for
 * serialisation. Once serialisation is attempted, a broadcast with action
 * com.ralvono.jmyp.service.contact, state upload, the card count and the file path is sent whether
 * the write succeeded or not. The boolean result is true only when the file was written and at
 * least one card was produced.
 */
package com.ralvono.jmyp.contact;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class WriteXml {
	/**
	 * Pretty-prints the document into w with four-space indentation. Transformer errors are
	 * printed and thrown on to the caller.
	 */
	public static void callWriteXmlFile(Document doc, Writer w,
			String encoding) throws TransformerException {
		try {

			Source source = new DOMSource(doc);
			Result result = new StreamResult(w);
			// A new Transformer is created for each call. INDENT turns on line breaks, and the
			// width is set through an Apache-namespaced output property, which a transformer that
			// does not recognise it may ignore.
			Transformer xformer = TransformerFactory.newInstance()
					.newTransformer();

			xformer.setOutputProperty(OutputKeys.INDENT, "yes");
			xformer
					.setOutputProperty(
							"{http://xml.apache.org/xslt}indent-amount", "4");
			xformer.transform(source, result);

		} catch (TransformerConfigurationException e) {

			e.printStackTrace();
			throw e;
		} catch (TransformerException e) {

			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns false when writing fails or the list is empty, and true otherwise. num rises once
	 * per contact, so after the loop it equals people_Vector.size(). An empty vector still
	 * produces a file holding only the root element and a broadcast with count 0.
	 */
	public Boolean writeXMLFile(String outfile, Vector<Contactor> people_Vector,Context context) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {

			db = dbf.newDocumentBuilder();

		} catch (Exception exc) {
		}
		Document doc = db.newDocument();

		Element root = doc.createElement("root");
		doc.appendChild(root);

		int num = 0;

		for (int i = 0; i < people_Vector.size(); i++) {
			Contactor people = people_Vector.get(i);
			// Each card gets all of the elements below even when a value is empty, so every card
			// shares one child layout: the scalar fields first, then emails, multiAddress, dates,
			// kind, ims, phones and urls.
			Element lxr = doc.createElement("card");
			root.appendChild(lxr);

			Element eFirstName = doc.createElement("firstname");
			lxr.appendChild(eFirstName);
			// A null getter result becomes an empty text node, so a missing value appears as an
			// empty element instead of being left out.
			Text tFirstName = doc
					.createTextNode(people.getFirstname() == null ? ""
							: people.getFirstname());
			eFirstName.appendChild(tFirstName);

			Element eLastName = doc.createElement("lastname");
			lxr.appendChild(eLastName);
			Text tLastName = doc.createTextNode(people.getLastname() == null ? ""
					: people.getLastname());
			eLastName.appendChild(tLastName);

			Element eMiddleName = doc.createElement("middlename");
			lxr.appendChild(eMiddleName);
			Text tMiddleName = doc.createTextNode(people.getMiddlename() == null ? ""
							: people.getMiddlename());
			eMiddleName.appendChild(tMiddleName);

			Element ePrefix = doc.createElement("prefix");
			lxr.appendChild(ePrefix);
			Text tPrefix = doc.createTextNode(people.getPrefix() == null ? ""
					: people.getPrefix());
			ePrefix.appendChild(tPrefix);

			Element eSuffix = doc.createElement("suffix");
			lxr.appendChild(eSuffix);
			Text tSuffix = doc.createTextNode(people.getSuffix() == null ? ""
					: people.getSuffix());
			eSuffix.appendChild(tSuffix);

			Element eNickname = doc.createElement("nickname");
			lxr.appendChild(eNickname);
			Text tNickname = doc.createTextNode(people.getNickname() == null ? ""
					: people.getNickname());
			eNickname.appendChild(tNickname);

			Element eFirstnamePhonetic = doc.createElement("firstnamePhonetic");
			lxr.appendChild(eFirstnamePhonetic);
			Text tFirstnamePhonetic = doc.createTextNode(people
					.getFirstnamePhonetic() == null ? "" : people
					.getFirstnamePhonetic());
			eFirstnamePhonetic.appendChild(tFirstnamePhonetic);

			Element eLastnamePhonetic = doc.createElement("lastnamePhonetic");
			lxr.appendChild(eLastnamePhonetic);
			Text tLastnamePhonetic = doc.createTextNode(people
					.getLastnamePhonetic() == null ? "" : people
					.getLastnamePhonetic());
			eLastnamePhonetic.appendChild(tLastnamePhonetic);

			Element eMiddlenamePhonetic = doc.createElement("middlenamePhonetic");
			lxr.appendChild(eMiddlenamePhonetic);
			Text tMiddlenamePhonetic = doc.createTextNode(people
					.getMiddlenamePhonetic() == null ? "" : people
					.getMiddlenamePhonetic());
			eMiddlenamePhonetic.appendChild(tMiddlenamePhonetic);

			Element eOrganization = doc.createElement("organization");
			lxr.appendChild(eOrganization);
			Text tOrganization = doc.createTextNode(people
					.getOrganization() == null ? "" : people
					.getOrganization());
			eOrganization.appendChild(tOrganization);

			Element eJobtitle = doc.createElement("jobtitle");
			lxr.appendChild(eJobtitle);
			Text tJobtitle = doc.createTextNode(people.getJobtitle() == null ? ""
					: people.getJobtitle());
			eJobtitle.appendChild(tJobtitle);

			Element eDepartment = doc.createElement("department");
			lxr.appendChild(eDepartment);
			Text tDepartment = doc.createTextNode(people.getDepartment() == null ? ""
					: people.getDepartment());
			eDepartment.appendChild(tDepartment);

			Element eBirthday = doc.createElement("birthday");
			lxr.appendChild(eBirthday);
			Text tBirthday = doc.createTextNode(people.getBirthday() == null ? ""
					: people.getBirthday());
			eBirthday.appendChild(tBirthday);

			Element eNote = doc.createElement("note");
			lxr.appendChild(eNote);
			Text tNote = doc.createTextNode(people.getNote() == null ? ""
					: people.getNote());
			eNote.appendChild(tNote);

			Element eFirstknow = doc.createElement("firstknow");
			lxr.appendChild(eFirstknow);
			Text tFirstknow = doc.createTextNode(people.getFirstknow() == null ? ""
					: people.getFirstknow());
			eFirstknow.appendChild(tFirstknow);

			Element eLastknow = doc.createElement("lastknow");
			lxr.appendChild(eLastknow);
			Text tLastknow = doc.createTextNode(people.getLastknow() == null ? ""
					: people.getLastknow());
			eLastknow.appendChild(tLastknow);

			Element eEmails = doc.createElement("emails");
			lxr.appendChild(eEmails);

			// The emails container is appended before the loop, so a contact with no emails still
			// gets an empty emails element. The same holds for the other lists below.
			for (int j = 0; j < people.getEmails().size(); j++) {

				Element eEmail = doc.createElement("email");
				// The label goes through String.valueOf, so a null label is written as the text
				// "null". For example, an email read with an unlisted type and no data3 text ends
				// up as lable="null".
				eEmail.setAttribute("lable", String.valueOf(people.getEmails().get(j).lable));
				Text tEmail = doc.createTextNode
				(people.getEmails().get(j).address == null ? ""
								: people.getEmails().get(j).address);
				eEmail.appendChild(tEmail);
				eEmails.appendChild(eEmail);
			}

			Element eMultiAddress = doc.createElement("multiAddress");
			lxr.appendChild(eMultiAddress);
			for (int j = 0; j < people.getAddress().size(); j++) {

				// Each address gets six children in the order country, city, state, street, zip,
				// countrycode, and null parts are written as empty text.
				Element eAddress = doc.createElement("address");
				eAddress.setAttribute("lable", String.valueOf(people.getAddress().get(j).lable));

				Element eCountry = doc.createElement("country");
				Text tCountry = doc.createTextNode(people.getAddress()
						.get(j).country == null ? "" : people.getAddress()
						.get(j).country);
				eCountry.appendChild(tCountry);
				eAddress.appendChild(eCountry);

				Element eCity = doc.createElement("city");
				Text tCity = doc.createTextNode(people.getAddress().get(j).city == null ? ""
						: people.getAddress().get(j).city);
				eCity.appendChild(tCity);
				eAddress.appendChild(eCity);

				Element eState = doc.createElement("state");
				Text tState = doc.createTextNode(people.getAddress().get(j).state == null ? ""
						: people.getAddress().get(j).state);
				eState.appendChild(tState);
				eAddress.appendChild(eState);

				Element eStreet = doc.createElement("street");
				Text tStreet = doc.createTextNode(people.getAddress().get(j).street == null ? ""
								: people.getAddress().get(j).street);
				eStreet.appendChild(tStreet);
				eAddress.appendChild(eStreet);

				Element eZip = doc.createElement("zip");
				Text tZip = doc.createTextNode(people.getAddress().get(j).zip == null ? ""
						: people.getAddress().get(j).zip);
				eZip.appendChild(tZip);
				eAddress.appendChild(eZip);

				Element eCountrycode = doc.createElement("countrycode");
				Text tCountrycode = doc.createTextNode(people.getAddress()
						.get(j).countrycode == null ? "" : people.getAddress()
						.get(j).countrycode);
				eCountrycode.appendChild(tCountrycode);
				eAddress.appendChild(eCountrycode);

				eMultiAddress.appendChild(eAddress);
			}

			Element eDates = doc.createElement("dates");
			lxr.appendChild(eDates);

			// Only the labelled entries from getDates() are listed here; the birthday is written
			// separately as the single birthday element above.
			for (int j = 0; j < people.getDates().size(); j++) {
				Element eDate = doc.createElement("date");
				eDate.setAttribute("lable", String.valueOf(people.getDates().get(j).lable));
				Text tDate = doc
						.createTextNode(people.getDates().get(j).date == null ? "": people.getDates().get(j).date);
				eDate.appendChild(tDate);

				eDates.appendChild(eDate);
			}

			Element eKind = doc.createElement("kind");
			lxr.appendChild(eKind);
			Text tKind = doc.createTextNode(people.getKind() == null ? ""
					: people.getKind());
			eKind.appendChild(tKind);

			Element eIms = doc.createElement("ims");
			lxr.appendChild(eIms);
			for (int j = 0; j < people.getIm().size(); j++) {
				Element eIm = doc.createElement("im");
				eIm.setAttribute("lable", String.valueOf(people.getIm().get(j).lable));
				Text tIm = doc
						.createTextNode(people.getIm().get(j).address == null ? ""
								: people.getIm().get(j).address);
				eIm.appendChild(tIm);
				eIms.appendChild(eIm);
			}

			Element ePhones = doc.createElement("phones");
			lxr.appendChild(ePhones);
			for (int j = 0; j < people.getPhone().size(); j++) {
				Element ePhone = doc.createElement("phone");
				ePhone.setAttribute("lable", String.valueOf(people.getPhone().get(j).lable));
				Text tPhone = doc
						.createTextNode(people.getPhone().get(j).address == null ? ""
								: people.getPhone().get(j).address);
				ePhone.appendChild(tPhone);
				ePhones.appendChild(ePhone);
			}

			Element eUrls = doc.createElement("urls");
			lxr.appendChild(eUrls);

			for (int j = 0; j < people.getUrl().size(); j++) {
				Element eUrl = doc.createElement("url");
				eUrl.setAttribute("lable", String.valueOf(people.getUrl().get(j).lable));
				Text tUrl = doc
						.createTextNode(people.getUrl().get(j).address == null ? "" : people.getUrl().get(j).address);
				eUrl.appendChild(tUrl);
				eUrls.appendChild(eUrl);
			}
			// num counts the cards built. It becomes the count extra of the broadcast and decides
			// the return value.
			num++;
		}
		try {
			// FileOutputStream creates the file or truncates an existing one. No charset is passed
			// to OutputStreamWriter, so the platform default is used.
			FileOutputStream fos = new FileOutputStream(outfile);
			OutputStreamWriter outwriter = new OutputStreamWriter(fos);
			callWriteXmlFile(doc, outwriter, "utf-8");
			// Closing the writer flushes its buffered characters and also closes fos, so the
			// following close has nothing left to write.
			outwriter.close();
			fos.close();

			 // The success broadcast carries the card count and the path of the file just written.
			 Intent intent = new Intent("com.ralvono.jmyp.service.contact");
			 intent.putExtra("count", num);
			 intent.putExtra("state", "upload");
			 intent.putExtra("localpath", outfile);
			 context.sendBroadcast(intent);
			 
		} catch (Exception e) {
			e.printStackTrace();
			 // The failure broadcast carries the same extras as the success one. The partial file
			 // is deleted first, so the receiver's upload fails and reports the backup as failed.
			 new File(outfile).delete();
			 Intent intent = new Intent("com.ralvono.jmyp.service.contact");
			 intent.putExtra("count", num);
			 intent.putExtra("state", "upload");
			 intent.putExtra("localpath", outfile);
			 context.sendBroadcast(intent);
			return false;
		}
		// This point is reached only after a successful write. An empty list still produced a file
		// and a broadcast, but it is reported as false.
		if (num == 0) {
			return false;
		} else {
			return true;
		}

	}
}
