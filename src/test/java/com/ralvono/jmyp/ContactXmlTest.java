/*
 * Round-trips two contacts through WriteXml and ReadXml by way of a temporary file. For the first
 * contact it checks every field kind it set; for the second, which has only a first name and an
 * email, it checks that it comes back with no phones. The test runs under Robolectric because
 * writeXMLFile takes the application as its Context.
 */
package com.ralvono.jmyp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvono.jmyp.contact.Contactor;
import com.ralvono.jmyp.contact.ReadXml;
import com.ralvono.jmyp.contact.WriteXml;

import java.io.File;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactXmlTest {

	@Test
	public void readXmlReadsBackWhatWriteXmlWrote() throws Exception {
		Contactor zhang = new Contactor();
		// With first name 张 and last name 三, the display name read back is 张三: first, then last.
		zhang.setFirstname("张");
		zhang.setLastname("三");
		zhang.setNote("同事");
		zhang.setOrganization("研发部门");
		zhang.addPhone("手机", "13800000000");
		zhang.addPhone("公司", "010-1234");
		zhang.addEmail("个人", "zs@mail.test");
		zhang.addAddress("住宅", "中国", "北京", "北京", "长安街1号", "100000", null);
		zhang.addDate("周年纪念日", "2020-01-01");
		zhang.addIm("QQ", "12345");
		// The url has an empty label; it must still be written and read back.
		zhang.addUrl("", "http://zs.test");
		Contactor li = new Contactor();
		li.setFirstname("李");
		li.addEmail("公司", "li@mail.test");
		Vector<Contactor> people = new Vector<Contactor>();
		people.add(zhang);
		people.add(li);

		File xml = File.createTempFile("AddressList", ".xml");
		assertTrue(new WriteXml().writeXMLFile(xml.getPath(), people, RuntimeEnvironment.getApplication()));
		Vector<Contactor> back = new ReadXml().readXMLFile(xml.getPath());

		assertEquals(2, back.size());
		Contactor z = back.get(0);
		assertEquals("张三", z.getDisplayname());
		// Compares the read contact with the one built here, using Contactor's equals.
		assertEquals(zhang, z);
		assertEquals("同事", z.getNote());
		assertEquals("研发部门", z.getOrganization());
		// A job title that was never set comes back as an empty string, not null.
		assertEquals("", z.getJobtitle());
		assertEquals(2, z.getPhone().size());
		// Phones keep the order they were added in; the second is the 公司 entry. The field is
		// spelled lable.
		assertEquals("公司", z.getPhone().get(1).lable);
		assertEquals("010-1234", z.getPhone().get(1).address);
		assertEquals("zs@mail.test", z.getEmails().get(0).address);
		assertEquals("长安街1号", z.getAddress().get(0).street);
		assertEquals("100000", z.getAddress().get(0).zip);
		assertEquals("2020-01-01", z.getDates().get(0).date);
		assertEquals("12345", z.getIm().get(0).address);
		assertEquals("http://zs.test", z.getUrl().get(0).address);
		assertEquals("li@mail.test", back.get(1).getEmails().get(0).address);
		// A contact without phones reads back with an empty phone list.
		assertEquals(0, back.get(1).getPhone().size());
	}
}
