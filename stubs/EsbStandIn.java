/*
 * STAND-IN, not the real servers. It plays, on this machine, the three servers that the adapter
 * talks to and that can't be had here:
 *   esb        the ESB's proxy service: echoes each Execute call back (nothing canned per service)
 *   emergency  the emergency-class web service: answers the class name that
 *              stubs/emergency-classes.properties registers for the serviceId, or an empty return
 *   log        the log servlet: prints each line of the posted logString to standard output
 * Ports, hosts and paths come from src/main/resources/hnjt_dataexchange_client_adaptor.properties.
 * Run from the project root: java stubs/EsbStandIn.java [esb] [emergency] [log]  (none named: all)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class EsbStandIn {
	static final String BEGIN = "###ESB_RETURN_FLAG_BEGIN###";
	static final String END = "###ESB_RETURN_FLAG_END###";
	static final String[] ECHOED = {"serviceId", "userId", "appId", "orgId", "ipAddress", "requestString"};

	public static void main(String[] args) throws Exception {
		Properties settings = load("src/main/resources/hnjt_dataexchange_client_adaptor.properties");
		List names = Arrays.asList(args.length == 0 ? new String[] {"esb", "emergency", "log"} : args);
		if (names.contains("esb")) {
			start(settings, "ESB_SERVER_IP", "ESB_SERVER_PORT", "ESB_PROXY_SERVICE_ADDRESS", EsbStandIn::esb);
		}
		if (names.contains("emergency")) {
			start(settings, "EMERGENCY_SERVICE_SERVER_IP", "EMERGENCY_SERVICE_SERVER_PORT", "EMERGENCY_SERVICE_ADDRESS", EsbStandIn::emergency);
		}
		if (names.contains("log")) {
			start(settings, "LOG_SERVLET_SERVER_IP", "LOG_SERVLET_SERVER_PORT", "LOG_SERVLET_ADDRESS", EsbStandIn::logServlet);
		}
	}

	static void start(Properties settings, String host, String port, String path, Handler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(settings.getProperty(host), Integer.parseInt(settings.getProperty(port))), 0);
		server.createContext(settings.getProperty(path), new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				int status = 200;
				String reply;
				try {
					reply = handler.answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					status = 500;
					reply = String.valueOf(e);
				}
				byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		System.out.println("stand-in listening: http://" + settings.getProperty(host) + ":" + settings.getProperty(port) + settings.getProperty(path));
	}

	interface Handler {
		String answer(String body) throws Exception;
	}

	/** Echo: a reply XML made of the values that the Execute envelope carried. */
	static String esb(String body) throws Exception {
		Document doc = parse(body);
		StringBuilder reply = new StringBuilder("<EsbEcho>");
		for (int i = 0; i < ECHOED.length; i++) {
			reply.append("<").append(ECHOED[i]).append(">").append(escape(text(doc, ECHOED[i]))).append("</").append(ECHOED[i]).append(">");
		}
		reply.append("</EsbEcho>");
		System.out.println("[esb] " + text(doc, "serviceId"));
		return envelope(BEGIN + reply + END);
	}

	static String emergency(String body) throws Exception {
		String serviceId = text(parse(body), "in0").trim();
		String className = load("stubs/emergency-classes.properties").getProperty(serviceId);
		System.out.println("[emergency] " + serviceId + " -> " + className);
		return envelope(className == null ? "" : BEGIN + className.trim() + END);
	}

	static String logServlet(String body) throws Exception {
		String[] fields = body.split("&");
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].startsWith("logString=")) {
				String[] lines = URLDecoder.decode(fields[i].substring("logString=".length()), "UTF-8").split("\n");
				for (int j = 0; j < lines.length; j++) {
					System.out.println("[log servlet] " + lines[j]);
				}
			}
		}
		return "OK";
	}

	static String envelope(String ret) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
			+ "<ent:Response xmlns:ent=\"http://www.transport-dept.example/soa_service/\"><return>" + escape(ret)
			+ "</return></ent:Response></soapenv:Body></soapenv:Envelope>";
	}

	static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** The element's text; CDATA sections are joined back. */
	static String text(Document doc, String name) {
		return doc.getElementsByTagName(name).getLength() == 0 ? "" : doc.getElementsByTagName(name).item(0).getTextContent();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Properties load(String file) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		p.load(in);
		in.close();
		return p;
	}
}
