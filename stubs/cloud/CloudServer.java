/*
 * Stand-in for the maker's cloud server, which can't be had here: a small FTP server that does the
 * work the client asks of it. Users come from a file (see users.txt beside this one); each user's
 * space and each group's shared space is a folder under the storage folder given at start. Every
 * upload of a name is kept as a version; the bytes are kept exactly as sent (header and encrypted
 * body), nothing is decrypted. Passive data connections only, on 127.0.0.1.
 *
 *   java stubs/cloud/CloudServer.java stubs/cloud/users.txt <storage folder> [port, default 5050]
 */
package cloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer implements Runnable {
	/** Versions of a file "name" live in <folder>/.versions/name/<upload second>. */
	static final String VERSIONS = ".versions";
	static final Pattern VERSION = Pattern.compile("^(.*)<VERSION_HISTORY:(\\d+)>$");
	/** PASS carries the password and then the client's version, written as Util.VERSION is ("2.0"). */
	static final Pattern PASS = Pattern.compile("^(.*)(\\d\\.\\d+)$");

	static class Account {
		String name, password, expiry, minVersion;
		List<String> groups = new ArrayList<String>();
		double sizeGb;
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final File storage;
	private final ServerSocket server;

	public CloudServer(File usersFile, File storage, int port) throws IOException {
		for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			Account a = new Account();
			a.name = f[0];
			a.password = f[1];
			if (!f[2].equals("-"))
				a.groups.addAll(Arrays.asList(f[2].split(",")));
			a.expiry = f[3];
			a.sizeGb = Double.parseDouble(f[4]);
			a.minVersion = f[5];
			accounts.put(a.name, a);
		}
		this.storage = storage;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void main(String[] args) throws IOException {
		CloudServer s = new CloudServer(new File(args[0]), new File(args[1]),
				args.length > 2 ? Integer.parseInt(args[2]) : 5050);
		System.out.println("cloud server on 127.0.0.1:" + s.server.getLocalPort() + ", storage " + args[1]);
		s.run();
	}

	/** Starts serving on a background thread. */
	public CloudServer start() {
		Thread t = new Thread(this, "cloud-server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void close() throws IOException {
		server.close();
	}

	/** The folder of a user's own space, or of a group's space. */
	public File space(String user, String group) {
		return group == null ? new File(storage, "users/" + user) : new File(storage, "groups/" + group);
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				new Thread(new Runnable() {
					public void run() {
						new Session(s).serve();
					}
				}).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	static long sizeOf(File f) {
		File[] children = f.listFiles();
		if (children == null)
			return f.length();
		long size = 0;
		for (File c : children)
			size += sizeOf(c);
		return size;
	}

	static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteAll(c);
		f.delete();
	}

	/** The versions of a file, oldest first; empty when there is no such file. */
	static List<File> versions(File folder, String name) {
		File[] files = new File(new File(folder, VERSIONS), name).listFiles();
		List<File> list = new ArrayList<File>();
		if (files != null)
			list.addAll(Arrays.asList(files));
		list.sort((f1, f2) -> Long.compare(Long.parseLong(f1.getName()), Long.parseLong(f2.getName())));
		return list;
	}

	class Session {
		final Socket socket;
		OutputStream out;
		BufferedReader in;
		Account account;
		String pendingUser, renameFrom;
		File root;
		String cwd = "/";
		ServerSocket passive;

		Session(Socket socket) {
			this.socket = socket;
		}

		void reply(String text) throws IOException {
			out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		void serve() {
			try {
				out = socket.getOutputStream();
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				reply("220 cloud server ready");
				String line;
				while ((line = in.readLine()) != null) {
					int space = line.indexOf(' ');
					String cmd = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.ROOT);
					String arg = space < 0 ? "" : line.substring(space + 1);
					if (cmd.equals("QUIT")) {
						reply("221 bye");
						break;
					}
					command(cmd, arg);
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				try {
					socket.close();
					if (passive != null)
						passive.close();
				} catch (IOException e) {
				}
			}
		}

		/** The absolute path inside the space for a client path: absolute, relative or empty. */
		String resolve(String path) {
			List<String> parts = new ArrayList<String>();
			String full = path.startsWith("/") ? path : cwd + "/" + path;
			for (String p : full.split("/")) {
				if (p.isEmpty() || p.equals("."))
					continue;
				if (p.equals("..")) {
					if (!parts.isEmpty())
						parts.remove(parts.size() - 1);
				} else
					parts.add(p);
			}
			return "/" + String.join("/", parts);
		}

		File file(String path) {
			return new File(root, resolve(path));
		}

		void command(String cmd, String arg) throws IOException {
			if (cmd.equals("USER")) {
				pendingUser = arg;
				reply("331 password please");
				return;
			}
			if (cmd.equals("PASS")) {
				login(arg);
				return;
			}
			if (account == null) {
				reply("530 please log in");
				return;
			}
			synchronized (CloudServer.this) {
				loggedIn(cmd, arg);
			}
		}

		void login(String pass) throws IOException {
			String user = pendingUser == null ? "" : pendingUser;
			String group = null;
			Account a = accounts.get(user);
			int cut = user.lastIndexOf('_');
			if (a == null && cut > 0 && accounts.containsKey(user.substring(0, cut))
					&& accounts.get(user.substring(0, cut)).groups.contains(user.substring(cut + 1))) {
				a = accounts.get(user.substring(0, cut));
				group = user.substring(cut + 1);
			}
			Matcher m = PASS.matcher(pass);
			if (a == null) {
				reply("531 no such user");
			} else if (!m.matches() || !m.group(1).equals(a.password)) {
				reply("538 wrong password");
			} else if (compareVersions(m.group(2), a.minVersion) < 0) {
				reply("530 client version too old, " + a.minVersion + " or later needed");
			} else {
				account = a;
				root = space(a.name, group);
				root.mkdirs();
				cwd = "/";
				if (!a.groups.isEmpty())
					reply("230-You've belong to " + String.join(",", a.groups) + " LIMIT");
				reply("230-EXPIRE:" + a.expiry);
				reply("230 logged in");
			}
		}

		Socket data() throws IOException {
			if (passive == null)
				throw new IOException("no PASV");
			passive.setSoTimeout(30000);
			try {
				return passive.accept();
			} finally {
				passive.close();
				passive = null;
			}
		}

		void loggedIn(String cmd, String arg) throws IOException {
			switch (cmd) {
			case "SYST":
				reply("215 UNIX Type: L8");
				break;
			case "TYPE":
			case "MODE":
			case "NOOP":
				reply("200 ok");
				break;
			case "PWD":
				reply("257 \"" + cwd + "\"");
				break;
			case "PASV":
				passive = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				int p = passive.getLocalPort();
				reply("227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 0xff) + ")");
				break;
			case "CWD":
				if (arg.isEmpty() || file(arg).isDirectory()) {
					cwd = resolve(arg);
					reply("250 ok");
				} else
					reply("550 no such folder");
				break;
			case "MKD":
				reply(file(arg).mkdirs() ? "257 created" : "550 not created");
				break;
			case "RMD":
				deleteAll(file(arg));
				reply("250 removed");
				break;
			case "DELE":
				dele(arg);
				break;
			case "RNFR":
				renameFrom = arg;
				reply("350 ready");
				break;
			case "RNTO":
				rename(arg);
				break;
			case "LIST":
				list(arg);
				break;
			case "RETR":
				retr(arg);
				break;
			case "STOR":
				stor(arg);
				break;
			case "SITE":
				site(arg);
				break;
			default:
				reply("502 not implemented");
			}
		}

		/** For "a/b<VERSION_HISTORY:n>" the folder, the name and the version; version null if none. */
		String[] split(String path) {
			Matcher m = VERSION.matcher(path);
			String version = null;
			if (m.matches()) {
				path = m.group(1);
				version = m.group(2);
			}
			String full = resolve(path);
			int slash = full.lastIndexOf('/');
			return new String[] { full.substring(0, slash), full.substring(slash + 1), version };
		}

		/** The stored upload a path names: its version, or the newest one; null if none. */
		File upload(String path) {
			String[] s = split(path);
			List<File> versions = versions(new File(root, s[0]), s[1]);
			if (s[2] != null) {
				File f = new File(new File(new File(root, s[0]), VERSIONS), s[1] + "/" + s[2]);
				return f.exists() ? f : null;
			}
			return versions.isEmpty() ? null : versions.get(versions.size() - 1);
		}

		void dele(String path) throws IOException {
			String[] s = split(path);
			File folder = new File(new File(root, s[0]), VERSIONS + "/" + s[1]);
			File target = s[2] == null ? folder : new File(folder, s[2]);
			if (!target.exists() || file(path).isDirectory()) {
				reply("550 no such file");
				return;
			}
			deleteAll(target);
			String[] left = folder.list();
			if (left != null && left.length == 0)
				folder.delete();
			reply("250 deleted");
		}

		void rename(String to) throws IOException {
			String[] from = split(renameFrom), dest = split(to);
			File dir = file(renameFrom);
			boolean ok;
			if (dir.isDirectory())
				ok = dir.renameTo(file(to));
			else {
				File target = new File(new File(root, dest[0]), VERSIONS + "/" + dest[1]);
				target.getParentFile().mkdirs();
				ok = !target.exists() && new File(new File(root, from[0]), VERSIONS + "/" + from[1]).renameTo(target);
			}
			reply(ok ? "250 renamed" : "553 not renamed");
		}

		void list(String arg) throws IOException {
			File folder = file(arg);
			StringBuilder listing = new StringBuilder();
			SimpleDateFormat date = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
			String[] names = folder.list();
			if (names != null) {
				for (String name : names) {
					if (!name.startsWith("."))
						listing.append("drwxr-xr-x 1 owner group 0 ")
								.append(date.format(new Date(new File(folder, name).lastModified())))
								.append(' ').append(name).append("\r\n");
				}
				String[] files = new File(folder, VERSIONS).list();
				for (String name : files == null ? new String[0] : files) {
					List<File> versions = versions(folder, name);
					if (versions.isEmpty())
						continue;
					File newest = versions.get(versions.size() - 1);
					listing.append("-rw-r--r-- 1 owner group ").append(newest.length()).append(' ')
							.append(date.format(new Date(newest.lastModified()))).append(' ').append(name)
							.append("\r\n");
				}
			}
			reply("150 listing");
			try (Socket d = data()) {
				d.getOutputStream().write(listing.toString().getBytes(StandardCharsets.UTF_8));
			}
			reply("226 done");
		}

		void retr(String path) throws IOException {
			File f = upload(path);
			if (f == null) {
				reply("550 no such file");
				return;
			}
			reply("150 sending");
			try (Socket d = data(); InputStream body = new FileInputStream(f)) {
				body.transferTo(d.getOutputStream());
			} catch (IOException e) {
				reply("426 connection closed, transfer aborted");
				return;
			}
			reply("226 done");
		}

		/**
		 * Takes the 48-byte header first; its total size (bytes 8-15) tells whether a body follows:
		 * 235 asks for it, 226 ends an upload that is the header alone. An upload whose connection
		 * closes before the total size has arrived is not kept and gets 426.
		 */
		void stor(String path) throws IOException {
			String[] s = split(path);
			File folder = new File(new File(new File(root, s[0]), VERSIONS), s[1]);
			folder.mkdirs();
			long sec = System.currentTimeMillis() / 1000;
			while (new File(folder, Long.toString(sec)).exists())
				sec++;
			File target = new File(folder, Long.toString(sec));
			reply("150 ready");
			long got = 0, total = 0;
			try (Socket d = data(); OutputStream store = new FileOutputStream(target)) {
				InputStream body = d.getInputStream();
				byte[] head = body.readNBytes(48);
				store.write(head);
				got = head.length;
				for (int i = 8; i < 16 && head.length == 48; i++)
					total = (total << 8) | (head[i] & 0xff);
				if (total > 48) {
					reply("235 send the body");
					got += body.transferTo(store);
				}
			} catch (IOException e) {
				// the connection broke: what arrived is counted below
			}
			if (got < Math.max(total, 48)) {
				target.delete();
				folder.delete();
				reply("426 connection closed, upload not kept");
			} else
				reply("226 stored");
		}

		void site(String arg) throws IOException {
			if (arg.toUpperCase(Locale.ROOT).startsWith("QUOTA")) {
				double used = sizeOf(space(account.name, null)) / (1024.0 * 1024 * 1024);
				reply(String.format(Locale.US, "200 Uploaded Gb: %.6f/%.1f  Downloaded Gb: 0", used, account.sizeGb));
			} else if (arg.toUpperCase(Locale.ROOT).startsWith("GETVERSIONHIST ")) {
				String path = arg.substring("GETVERSIONHIST ".length());
				String[] s = split(path);
				List<String> lines = new ArrayList<String>();
				for (File v : versions(new File(root, s[0]), s[1]))
					lines.add(v.getName() + "\t" + v.length());
				if (lines.isEmpty())
					reply("550 no such file");
				else
					reply("200 <" + resolve(path) + "> [" + String.join("\n", lines) + "]");
			} else
				reply("502 not implemented");
		}
	}
}
