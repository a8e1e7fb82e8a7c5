/*
 * Holds one contact: name, work and note fields, plus six lists of labelled entries (phones,
 * emails, IMs, URLs, postal addresses and dates). ReadXml fills the text fields directly through
 * package access and fills the lists through the add methods. Other code reads them back through
 * getters that turn an unset value into "". Identity rests on the joined display name, so equals
 * and hashCode agree, and two contacts with the same names count as one.
 */
package com.ralvono.jmyp.contact;

import java.util.Vector;

/**
 * One contact as it is backed up. Text getters give "" for a value never set.
 */
public class Contactor {
	/**
	 * These fields are package-private so ReadXml, in the same package, can assign them without
	 * setters; null means never set.
	 */
	String firstname, lastname, middlename, prefix, suffix, nickname;
	String firstnamePhonetic, lastnamePhonetic, middlenamePhonetic;
	String organization, jobtitle, department, birthday, note;
	/**
	 * These three have getters but no setters, so code outside the package can only read them.
	 */
	String firstknow, lastknow, kind;
	/**
	 * Each list starts empty and is never replaced. It keeps entries in the order the add methods
	 * are called, duplicates included.
	 */
	private final Vector<Phone> phones = new Vector<Phone>();
	private final Vector<Email> emails = new Vector<Email>();
	private final Vector<Im> ims = new Vector<Im>();
	private final Vector<Url> urls = new Vector<Url>();
	private final Vector<Address> addresses = new Vector<Address>();
	private final Vector<Date> dates = new Vector<Date>();

	/**
	 * The entry types are plain holders with public fields; lable is the same name the XML uses
	 * for the label attribute.
	 */
	public static class Phone {
		public String lable, address;
	}

	public static class Email {
		public String lable, address;
	}

	public static class Im {
		public String lable, address;
	}

	public static class Url {
		public String lable, address;
	}

	public static class Address {
		public String lable, country, city, state, street, zip, countrycode;
	}

	public static class Date {
		public String lable, date;
	}

	/**
	 * Maps null to "" so that joining names never yields "null". With firstname "张", middlename
	 * unset and lastname "三", getDisplayname gives "张三", not "张null三".
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	/**
	 * The name as the phone's contacts store shows it: family, middle and given name joined
	 * without spaces.
	 */
	public String getDisplayname() {
		return text(firstname) + text(middlename) + text(lastname);
	}

	/**
	 * Two contacts are the same person when their display names match.
	 */
	@Override
	public boolean equals(Object o) {
		// Two contacts with no names at all both give "" and so compare equal.
		return o instanceof Contactor && getDisplayname().equals(((Contactor) o).getDisplayname());
	}

	@Override
	public int hashCode() {
		// Built from the same string as equals, so equal contacts always hash alike, as hash sets
		// and maps require.
		return getDisplayname().hashCode();
	}

	/**
	 * Each add method wraps its arguments in a new entry and appends it; nothing is checked or
	 * merged.
	 */
	public void addPhone(String lable, String address) {
		Phone phone = new Phone();
		phone.lable = lable;
		phone.address = address;
		phones.add(phone);
	}

	public void addEmail(String lable, String address) {
		Email email = new Email();
		email.lable = lable;
		email.address = address;
		emails.add(email);
	}

	public void addIm(String lable, String address) {
		Im im = new Im();
		im.lable = lable;
		im.address = address;
		ims.add(im);
	}

	public void addUrl(String lable, String address) {
		Url url = new Url();
		url.lable = lable;
		url.address = address;
		urls.add(url);
	}

	public void addAddress(String lable, String country, String city, String state,
			String street, String zip, String countrycode) {
		Address address = new Address();
		address.lable = lable;
		address.country = country;
		address.city = city;
		address.state = state;
		address.street = street;
		address.zip = zip;
		address.countrycode = countrycode;
		addresses.add(address);
	}

	public void addDate(String lable, String date) {
		Date d = new Date();
		d.lable = lable;
		d.date = date;
		dates.add(d);
	}

	/**
	 * The getters hand out the contact's own vectors, so a caller that changes one changes the
	 * contact.
	 */
	public Vector<Phone> getPhone() {
		return phones;
	}

	public Vector<Email> getEmails() {
		return emails;
	}

	public Vector<Im> getIm() {
		return ims;
	}

	public Vector<Url> getUrl() {
		return urls;
	}

	public Vector<Address> getAddress() {
		return addresses;
	}

	public Vector<Date> getDates() {
		return dates;
	}

	public String getFirstname() {
		return text(firstname);
	}

	/**
	 * Setters store the value as given, null included; the matching getter turns null back into
	 * "".
	 */
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return text(lastname);
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getMiddlename() {
		return text(middlename);
	}

	public void setMiddlename(String middlename) {
		this.middlename = middlename;
	}

	public String getPrefix() {
		return text(prefix);
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return text(suffix);
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public String getNickname() {
		return text(nickname);
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getFirstnamePhonetic() {
		return text(firstnamePhonetic);
	}

	public void setFirstnamePhonetic(String firstnamePhonetic) {
		this.firstnamePhonetic = firstnamePhonetic;
	}

	public String getLastnamePhonetic() {
		return text(lastnamePhonetic);
	}

	public void setLastnamePhonetic(String lastnamePhonetic) {
		this.lastnamePhonetic = lastnamePhonetic;
	}

	public String getMiddlenamePhonetic() {
		return text(middlenamePhonetic);
	}

	public void setMiddlenamePhonetic(String middlenamePhonetic) {
		this.middlenamePhonetic = middlenamePhonetic;
	}

	public String getOrganization() {
		return text(organization);
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getJobtitle() {
		return text(jobtitle);
	}

	public void setJobtitle(String jobtitle) {
		this.jobtitle = jobtitle;
	}

	public String getDepartment() {
		return text(department);
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getBirthday() {
		return text(birthday);
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getNote() {
		return text(note);
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getFirstknow() {
		return text(firstknow);
	}

	public String getLastknow() {
		return text(lastknow);
	}

	public String getKind() {
		return text(kind);
	}
}
