/*
 * Stand-in for the chat (XMPP) server the app logs in to, which is gone: a small working server on
 * JDK sockets. It sets up the stream, checks the X-OAUTH2 mechanism (base64 of "\0user\0token")
 * against the tokens it is given, binds a resource, opens the session, answers the roster and
 * routes chat messages between the users connected to it.
 * Start: java -cp target/classes stubs.xmpp.ChatServer [port] user=token ...
 */
package stubs.xmpp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer {

	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:]+)\\s*=\\s*(['\"])(.*?)\\2");
	private static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

	private final String domain;
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private ServerSocket server;

	public ChatServer(String domain) {
		this.domain = domain;
	}

	/** Allows a user (full address) to log in with this token. */
	public void addToken(String user, String token) {
		tokens.put(user, token);
	}

	public void start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Session s = new Session(server.accept());
						sessions.add(s);
						Thread t = new Thread(s, "xmpp-session");
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		}, "xmpp-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		for (Session s : sessions) {
			try {
				s.send("</stream:stream>");
			} catch (IOException e) {
				// already gone
			}
			s.close();
		}
	}

	static String attribute(String element, String name) {
		String head = element.substring(0, element.indexOf('>') + 1);
		Matcher m = ATTRIBUTE.matcher(head);
		while (m.find()) {
			if (m.group(1).equals(name)) {
				return m.group(3);
			}
		}
		return null;
	}

	static String name(String element) {
		Matcher m = Pattern.compile("<([\\w:]+)").matcher(element);
		return m.find() ? m.group(1) : "";
	}

	static String bare(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	/** End of the first complete top-level element in text, or -1. */
	static int elementEnd(String text) {
		int depth = 0;
		int i = 0;
		while (i < text.length()) {
			int open = text.indexOf('<', i);
			if (open < 0) {
				return -1;
			}
			int close = text.indexOf('>', open);
			if (close < 0) {
				return -1;
			}
			String tag = text.substring(open, close + 1);
			if (tag.startsWith("</")) {
				depth--;
			} else if (!tag.endsWith("/>") && !tag.startsWith("<?")) {
				depth++;
			}
			i = close + 1;
			if (depth == 0 && !tag.startsWith("<?")) {
				return i;
			}
		}
		return -1;
	}

	private class Session implements Runnable {

		private final Socket socket;
		private Writer out;
		private String user;
		private String jid;

		Session(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(String xml) throws IOException {
			out.write(xml);
			out.flush();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		public void run() {
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
				StringBuilder buffer = new StringBuilder();
				char[] chunk = new char[4096];
				int n;
				while ((n = in.read(chunk)) > 0) {
					buffer.append(chunk, 0, n);
					while (handleNext(buffer)) {
						// keep going while whole elements are buffered
					}
				}
			} catch (SocketException e) {
				// client gone
			} catch (IOException e) {
				// client gone
			} finally {
				sessions.remove(this);
				close();
			}
		}

		/** Handles one buffered element; false when more input is needed. */
		private boolean handleNext(StringBuilder buffer) throws IOException {
			String text = buffer.toString().trim();
			buffer.setLength(0);
			buffer.append(text);
			if (text.isEmpty()) {
				return false;
			}
			if (text.startsWith("<?")) {
				int end = text.indexOf("?>");
				if (end < 0) {
					return false;
				}
				buffer.delete(0, end + 2);
				return true;
			}
			if (text.startsWith("<stream:stream")) {
				int end = text.indexOf('>');
				if (end < 0) {
					return false;
				}
				buffer.delete(0, end + 1);
				openStream();
				return true;
			}
			if (text.startsWith("</stream:stream>")) {
				send("</stream:stream>");
				close();
				return false;
			}
			int end = elementEnd(text);
			if (end < 0) {
				return false;
			}
			buffer.delete(0, end);
			handle(text.substring(0, end));
			return true;
		}

		private void openStream() throws IOException {
			send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
					+ " xmlns:stream='http://etherx.jabber.org/streams' id='" + Integer.toHexString(hashCode())
					+ "' from='" + domain + "' version='1.0'>");
			if (user == null) {
				// Only X-OAUTH2 is offered, with no STARTTLS, unlike a standard XMPP server, which
				// offers TLS before SASL.
				send("<stream:features><mechanisms xmlns='" + SASL + "'><mechanism>X-OAUTH2</mechanism>"
						+ "</mechanisms></stream:features>");
			} else {
				send("<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
						+ "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>");
			}
		}

		private void handle(String element) throws IOException {
			String name = name(element);
			if (name.equals("auth")) {
				authenticate(element);
			} else if (name.equals("iq")) {
				iq(element);
			} else if (name.equals("message") && jid != null) {
				route(element);
			}
		}

		private void authenticate(String element) throws IOException {
			String payload = element.substring(element.indexOf('>') + 1, element.lastIndexOf("</"));
			String[] parts = new String(Base64.getDecoder().decode(payload.trim()), StandardCharsets.UTF_8).split("\0");
			String login = parts.length == 3 ? parts[1] : null;
			if (login != null && !login.contains("@")) {
				login = login + "@" + domain;
			}
			if ("X-OAUTH2".equals(attribute(element, "mechanism")) && login != null && parts[2].equals(tokens.get(login))) {
				user = login;
				send("<success xmlns='" + SASL + "'/>");
			} else {
				send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
			}
		}

		private void iq(String element) throws IOException {
			String id = attribute(element, "id");
			if (user == null) {
				send("<iq type='error' id='" + id + "'><error type='auth'><not-authorized"
						+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			} else if (element.contains("urn:ietf:params:xml:ns:xmpp-bind")) {
				Matcher m = Pattern.compile("<resource>(.*?)</resource>").matcher(element);
				jid = user + "/" + (m.find() ? m.group(1) : "chat");
				send("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + jid
						+ "</jid></bind></iq>");
			} else if (element.contains("jabber:iq:roster")) {
				// Every roster query gets an empty list, unlike a real server, which returns the
				// user's stored contacts.
				send("<iq type='result' id='" + id + "' to='" + jid + "'><query xmlns='jabber:iq:roster'/></iq>");
			} else {
				// Any other query gets an empty result, where a standard XMPP server answers a
				// query it does not support with an error.
				send("<iq type='result' id='" + id + "'/>");
			}
		}

		private void route(String element) throws IOException {
			String to = attribute(element, "to");
			if (to == null) {
				return;
			}
			String from = " from='" + jid + "'";
			String stanza = element.replaceFirst("\\sfrom=(['\"]).*?\\1", "").replaceFirst("<message", "<message" + from);
			for (Session s : sessions) {
				if (s.jid != null && (s.jid.equals(to) || bare(s.jid).equals(bare(to)))) {
					s.send(stanza);
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		ChatServer server = new ChatServer("gmail.com");
		List<String> rest = new ArrayList<String>();
		int port = 5222;
		for (String a : args) {
			if (a.contains("=")) {
				server.addToken(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
			} else {
				rest.add(a);
			}
		}
		if (!rest.isEmpty()) {
			port = Integer.parseInt(rest.get(0));
		}
		server.start(port);
		System.out.println("Chat server on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
