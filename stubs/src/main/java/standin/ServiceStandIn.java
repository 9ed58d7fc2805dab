// Stand-in for the external REST and SOAP web services that the stage calls: a local echo server on 127.0.0.1.
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;
import org.xml.sax.helpers.DefaultHandler;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Local echo server for tests and examples. {@code /rest} echoes the request as JSON, XML or text;
 * {@code /soap} echoes a SOAP 1.1 or 1.2 request inside an {@code echoResponse}. No canned data.
 */
public final class ServiceStandIn {

	private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
	private static final String ECHO_NS = "urn:externalws:standin";
	private static final String TEXT = "text/plain; charset=UTF-8";
	private static final Pattern STATUS = Pattern.compile("/status/([1-5]\\d\\d)(/|$)");
	private static final Pattern XML_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9._-]*");
	private static final Pattern ACTION = Pattern.compile("(?i);\\s*action\\s*=\\s*(\"[^\"]*\"|[^;]*)");
	private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

	/** An answer to send: status, Content-Type and body. */
	private record Answer(int status, String type, byte[] body) {
		static Answer text(int status, String text) {
			return new Answer(status, TEXT, text.getBytes(UTF_8));
		}
	}

	/** Computes an answer from the exchange and its request body. */
	private interface Handler {
		Answer answer(HttpExchange ex, byte[] body) throws Exception;
	}

	private ServiceStandIn() {
	}

	/** Binds 127.0.0.1:port, registers {@code /rest} and {@code /soap}, and starts the server. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rest", ex -> serve(ex, ServiceStandIn::rest));
		server.createContext("/soap", ex -> serve(ex, ServiceStandIn::soap));
		server.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "service-stand-in");
			t.setDaemon(true); // server.stop(0) is enough to let a test JVM exit
			return t;
		}));
		server.start();
		return server;
	}

	/** Starts on the port from args[0], else system property {@code standin.port}, else 8089. */
	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("standin.port", "8089"));
		start(port);
		System.out.println("Service stand-in listening on http://127.0.0.1:" + port);
	}

	/** Reads the request, computes the answer and writes it; a failure becomes a 500 text answer. */
	private static void serve(HttpExchange ex, Handler handler) throws IOException {
		try (ex) {
			Answer a;
			try {
				a = handler.answer(ex, ex.getRequestBody().readAllBytes());
			} catch (Exception e) {
				a = Answer.text(500, "Stand-in failed: " + e);
			}
			ex.getResponseHeaders().set("Content-Type", a.type());
			boolean noBody = "HEAD".equals(ex.getRequestMethod()) || a.status() < 200 || a.status() == 204
					|| a.status() == 304 || a.body().length == 0;
			ex.sendResponseHeaders(a.status(), noBody ? -1 : a.body().length);
			if (!noBody) {
				ex.getResponseBody().write(a.body());
			}
		}
	}

	/** REST: echoes the request in the format the Accept header asks for; {@code /status/NNN} sets the status. */
	private static Answer rest(HttpExchange ex, byte[] body) throws Exception {
		ObjectNode echo = echo(ex, new String(body, UTF_8));
		Matcher m = STATUS.matcher(echo.get("path").asText());
		int status = m.find() ? Integer.parseInt(m.group(1)) : 200;
		String accept = String.join(",", ex.getRequestHeaders().getOrDefault("Accept", List.of())).toLowerCase(Locale.ROOT);
		String format = accept.contains("json") ? "json"
				: accept.contains("xml") ? "xml" : accept.contains("text/plain") ? "text" : "json";
		if (format.equals("xml")) {
			return new Answer(status, "application/xml", xml(echo));
		} else if (format.equals("text")) {
			return new Answer(status, TEXT, text(echo).getBytes(UTF_8));
		}
		JsonNode parsed = echo.has("body") ? parseJsonOrNull(echo.get("body").asText()) : null;
		if (parsed != null) {
			echo.set("body", parsed);
		}
		return new Answer(status, "application/json", JSON.writeValueAsBytes(echo));
	}

	/** The echo fields in order (method, path, query, user, headers, body), the body as text; empty ones left out. */
	private static ObjectNode echo(HttpExchange ex, String body) {
		ObjectNode echo = JSON.createObjectNode();
		echo.put("method", ex.getRequestMethod()).put("path", ex.getRequestURI().getRawPath());
		String rawQuery = ex.getRequestURI().getRawQuery();
		for (String part : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			if (!part.isEmpty()) {
				int eq = part.indexOf('=');
				echo.withArray("query").addObject().put("name", decode(eq < 0 ? part : part.substring(0, eq)))
						.put("value", eq < 0 ? "" : decode(part.substring(eq + 1)));
			}
		}
		Map<String, String> headers = new TreeMap<>();
		ex.getRequestHeaders().forEach((k, v) -> headers.putIfAbsent(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
		String auth = headers.getOrDefault("authorization", "");
		if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			try {
				String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8);
				echo.put("user", pair.contains(":") ? pair.substring(0, pair.indexOf(':')) : pair);
			} catch (IllegalArgumentException notBase64) {
				// no user then
			}
		}
		headers.forEach(echo.putObject("headers")::put);
		if (!body.isEmpty()) {
			echo.put("body", body);
		}
		return echo;
	}

	/** Renders the echo as {@code <echo>} XML; a body that is XML itself is imported as an element. */
	private static byte[] xml(ObjectNode echo) throws Exception {
		Document doc = builder().newDocument();
		Element root = add(doc, doc, "echo", null);
		for (Map.Entry<String, JsonNode> field : echo.properties()) {
			JsonNode value = field.getValue();
			switch (field.getKey()) {
				case "query" -> value.forEach(p -> {
					Element q = add(doc, root, "query", null);
					add(doc, q, "name", p.get("name").asText());
					add(doc, q, "value", p.get("value").asText());
				});
				case "headers" -> {
					Element headers = add(doc, root, "headers", null);
					value.properties().stream().filter(h -> XML_NAME.matcher(h.getKey()).matches()) // skip others
							.forEach(h -> add(doc, headers, h.getKey(), h.getValue().asText()));
				}
				case "body" -> {
					Document parsed = parseXmlOrNull(value.asText().getBytes(UTF_8));
					Element body = add(doc, root, "body", parsed == null ? value.asText() : null);
					if (parsed != null) {
						body.appendChild(doc.importNode(parsed.getDocumentElement(), true));
					}
				}
				default -> add(doc, root, field.getKey(), value.asText());
			}
		}
		return write(doc);
	}

	/** Renders the echo as {@code name=value} lines. */
	private static String text(ObjectNode echo) {
		StringBuilder sb = new StringBuilder();
		echo.properties().forEach(f -> {
			switch (f.getKey()) {
				case "query" -> f.getValue().forEach(p -> sb.append("query.").append(p.get("name").asText())
						.append('=').append(p.get("value").asText()).append('\n'));
				case "headers" -> f.getValue().properties().forEach(h -> sb.append("header.").append(h.getKey())
						.append('=').append(h.getValue().asText()).append('\n'));
				default -> sb.append(f.getKey()).append('=').append(f.getValue().asText()).append('\n');
			}
		});
		return sb.toString();
	}

	/** SOAP: echoes a 1.1 or 1.2 request as an {@code echoResponse} in an envelope of the same version. */
	private static Answer soap(HttpExchange ex, byte[] body) throws Exception {
		if (!"POST".equals(ex.getRequestMethod())) {
			return Answer.text(405, "SOAP requests must be POSTed");
		}
		Document req = parseXmlOrNull(body);
		Element env = req == null ? null : req.getDocumentElement();
		String ns = env == null ? null : env.getNamespaceURI();
		String version = SOAP11.equals(ns) ? "1.1" : SOAP12.equals(ns) ? "1.2" : null;
		Element reqBody = version == null || !"Envelope".equals(env.getLocalName()) ? null : child(env, ns, "Body");
		if (reqBody == null) {
			return Answer.text(400, req == null ? "Request body is not well-formed XML"
					: "Request is not a SOAP 1.1 or 1.2 Envelope with a Body");
		}
		Matcher actionParam = ACTION.matcher(Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), ""));
		String action = SOAP11.equals(ns) ? ex.getRequestHeaders().getFirst("SOAPAction")
				: actionParam.find() ? actionParam.group(1) : null;
		String user = null;
		List<Element> headers = new ArrayList<>();
		Element header = child(env, ns, "Header");
		for (Node n = header == null ? null : header.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element h && !"Security".equals(h.getLocalName())) {
				headers.add(h);
			} else if (n instanceof Element security && user == null) {
				NodeList names = security.getElementsByTagNameNS("*", "Username");
				user = names.getLength() > 0 ? names.item(0).getTextContent().trim() : null;
			}
		}

		Document doc = builder().newDocument();
		Element envelope = (Element) doc.appendChild(doc.createElementNS(ns, "soap:Envelope"));
		Node echo = envelope.appendChild(doc.createElementNS(ns, "soap:Body"))
				.appendChild(doc.createElementNS(ECHO_NS, "echoResponse"));
		action = action == null ? "" : action.trim().replaceAll("^\"(.*)\"$", "$1");
		if (!action.isEmpty()) {
			echo.appendChild(doc.createElementNS(ECHO_NS, "soapAction")).setTextContent(action);
		}
		echo.appendChild(doc.createElementNS(ECHO_NS, "soapVersion")).setTextContent(version);
		if (user != null && !user.isEmpty()) {
			echo.appendChild(doc.createElementNS(ECHO_NS, "user")).setTextContent(user);
		}
		if (!headers.isEmpty()) {
			Node copies = echo.appendChild(doc.createElementNS(ECHO_NS, "headers"));
			headers.forEach(h -> copies.appendChild(doc.importNode(h, true)));
		}
		Element payload = child(reqBody, null, null);
		if (payload != null) {
			echo.appendChild(doc.createElementNS(ECHO_NS, "payload")).appendChild(doc.importNode(payload, true));
		}
		String type = SOAP11.equals(ns) ? "text/xml; charset=utf-8" : "application/soap+xml; charset=utf-8";
		return new Answer(200, type, write(doc));
	}

	/** Decodes a URL-encoded query part as UTF-8 ({@code a+b%26c} -> {@code a b&c}), or leaves it when malformed. */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException malformed) {
			return s;
		}
	}

	/** Parses JSON, or returns null when the text is not JSON. */
	private static JsonNode parseJsonOrNull(String text) {
		try {
			JsonNode node = JSON.readTree(text);
			return node == null || node.isMissingNode() ? null : node;
		} catch (IOException notJson) {
			return null;
		}
	}

	/** Parses XML namespace-aware, or returns null when it is not well-formed. */
	private static Document parseXmlOrNull(byte[] xml) {
		try {
			DocumentBuilder b = builder();
			b.setErrorHandler(new DefaultHandler()); // quiet; fatal errors still throw
			return b.parse(new ByteArrayInputStream(xml));
		} catch (Exception notXml) {
			return null;
		}
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return f.newDocumentBuilder();
	}

	/** The first child element with the given namespace and local name, or the first child element when name is null. */
	private static Element child(Element parent, String ns, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && (localName == null
					|| (localName.equals(e.getLocalName()) && ns.equals(e.getNamespaceURI())))) {
				return e;
			}
		}
		return null;
	}

	/** Appends an element without namespace, with text when given. */
	private static Element add(Document doc, Node parent, String name, String text) {
		Element e = doc.createElementNS(null, name);
		if (text != null) {
			e.setTextContent(text);
		}
		return (Element) parent.appendChild(e);
	}

	private static byte[] write(Document doc) throws Exception {
		doc.setXmlStandalone(true);
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}
}
