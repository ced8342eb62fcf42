/*
 * Drives ClientAdapter.callService end to end against one loopback HttpServer that plays three
 * roles: the ESB at /esb, the emergency-class service at /emgy and the log servlet at /log. Each
 * test changes their answers through static volatile fields. Before every test, the settings file
 * is rewritten with the server's port, and tests rewrite it mid-test to expect different outcomes
 * from the same adapter. A root log4j appender records each event as "LEVEL logger message" in
 * logLines, while requests and servletLines hold what the ESB and the log servlet received. Audit
 * lines and heartbeats arrive from other threads, so assertions poll these lists with await.
 */
package cn.gov.sollalio.dataexchange.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.gov.sollalio.dataexchange.thread.HeartbeatThreadManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs through callService, against an ESB, an emergency service and a log servlet on loopback.
 */
public class ClientAdapterTest {
  /**
   * These markers enclose the answer inside the SOAP return element; the tests rely on the adapter
   * returning only the text between them.
   */
  private static final String BEGIN = "###ESB_RETURN_FLAG_BEGIN###";
  private static final String END = "###ESB_RETURN_FLAG_END###";

  private static HttpServer server;
  /**
   * Vector is used because HttpServer handler threads and the log appender add entries while the
   * test thread reads and clears them.
   */
  private static List requests = new Vector();
  private static List servletLines = new Vector();
  private static List logLines = new Vector();
  /**
   * The status and reply fields are volatile because the test thread writes them and handler
   * threads read them.
   */
  private static volatile int esbStatus;
  private static volatile int logStatus;
  private static volatile String esbReply;
  /**
   * When this is null, /emgy answers with an empty return; otherwise it returns this class name
   * between the markers.
   */
  private static volatile String emgyClass;

  /** The caller's emergency class. */
  public static class Emergency implements IDataExchange {
    public String execute(AdapterInput input) {
      return "<emergency>" + input.getServiceId() + "</emergency>";
    }
  }

  @BeforeClass
  public static void startServers() throws Exception {
    // Port 0 lets the system pick a free port, which settings() then reads back from getAddress().
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String reply = "OK";
        if (path.equals("/esb")) {
          requests.add(body);
          status = esbStatus;
          reply = esbReply;
        } else if (path.equals("/emgy")) {
          reply = envelope(emgyClass == null ? "" : BEGIN + emgyClass + END);
        } else if ((status = path.equals("/log") ? logStatus : 404) == 200) {
          // The code assumes the body is a single logString field. It strips that 10-character
          // prefix and URL-decodes the rest.
          servletLines.add(URLDecoder.decode(body.substring("logString=".length()), "UTF-8"));
        }
        byte[] bytes = reply.getBytes("UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
      }
    });
    server.start();
    // The appender sits on the root logger, so it also sees events from the audit logger named
    // after AuditSvcLog and from logSevletErrorLog. It formats its own text, which is why
    // requiresLayout returns false.
    Logger.getRootLogger().addAppender(new AppenderSkeleton() {
      protected void append(LoggingEvent event) {
        logLines.add(event.getLevel() + " " + event.getLoggerName() + " " + event.getRenderedMessage());
      }
      public boolean requiresLayout() {
        return false;
      }
      public void close() {
      }
    });
  }

  @AfterClass
  public static void stopServers() {
    server.stop(0);
  }

  @Before
  public void reset() throws Exception {
    esbStatus = 200;
    logStatus = 200;
    // envelope leaves & untouched, so the return element carries "&lt;reply&gt;1&lt;/reply&gt;"
    // between the markers, and the adapter is expected to return "<reply>1</reply>".
    esbReply = envelope(BEGIN + "&lt;reply&gt;1&lt;/reply&gt;" + END);
    emgyClass = null;
    // Rewriting the file with no extras undoes any override a previous test wrote.
    settings("");
    requests.clear();
    servletLines.clear();
    logLines.clear();
  }

  /**
   * Only < and > are escaped here. For example, "<a>" becomes "&lt;a&gt;", while an existing
   * "&lt;" passes through unchanged.
   */
  private static String envelope(String ret) {
    return "<Envelope><Body><return>" + ret.replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</return></Body></Envelope>";
  }

  /** Writes the adapter's settings where the class path finds them first, extra lines last. */
  private static void settings(String extra) throws Exception {
    // This reads the server's port, so it works only after startServers has run; reset() therefore
    // depends on @BeforeClass.
    File dir = new File(ClientAdapterTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    String port = String.valueOf(server.getAddress().getPort());
    String text = "APP_ID=APP_T\nORG_ID=ORG_T\nHEARTBEAT_INTERVAL=100\nSESSION_TIMEOUT=5000\n"
      + "ESB_PROXY_SERVICE_PROTOCAL=http\nESB_SERVER_IP=127.0.0.1\nESB_SERVER_PORT=" + port + "\nESB_PROXY_SERVICE_ADDRESS=/esb\n"
      + "EMERGENCY_SERVICE_PROTOCAL=http\nEMERGENCY_SERVICE_SERVER_IP=127.0.0.1\nEMERGENCY_SERVICE_SERVER_PORT=" + port + "\nEMERGENCY_SERVICE_ADDRESS=/emgy\n"
      + "LOG_SERVLET_PROTOCAL=http\nLOG_SERVLET_SERVER_IP=127.0.0.1\nLOG_SERVLET_SERVER_PORT=" + port + "\nLOG_SERVLET_ADDRESS=/log\n"
      + "LOG_WRITE_TO_SERVLET=Y\n" + extra;
    FileOutputStream out = new FileOutputStream(new File(dir, "hnjt_dataexchange_client_adaptor.properties"));
    out.write(text.getBytes("ISO-8859-1"));
    out.close();
  }

  private static AdapterInput input(String serviceId, String xml) {
    AdapterInput input = new AdapterInput();
    input.setServiceId(serviceId);
    input.setInputXml(xml);
    return input;
  }

  /** The first line of the list that the pattern finds, waiting up to tries * 50 ms; else "". */
  private static String await(List list, String regex, int tries) throws Exception {
    // find() is used, so a pattern matches anywhere in the line unless it is anchored with ^ or $.
    // With tries = 1, the list is checked once, followed by one 50 ms sleep if nothing matches.
    for (int i = 0; i < tries; i++) {
      for (int j = 0; j < list.size(); j++) {
        if (Pattern.compile(regex).matcher((String) list.get(j)).find()) {
          return (String) list.get(j);
        }
      }
      Thread.sleep(50);
    }
    return "";
  }

  private static boolean await(List list, String regex) throws Exception {
    // 100 tries gives about 5 seconds of polling.
    return await(list, regex, 100).length() > 0;
  }

  private static String sent(String serviceId) throws Exception {
    // A single pass is enough because the handler records the body before it answers, so an ESB
    // request is already listed when callService returns.
    return await(requests, "<serviceId>" + serviceId + "</serviceId>", 1);
  }

  private static void awaitHeartbeatEnd(String serviceId) throws Exception {
    esbStatus = 200;
    // Setting esbStatus to 200 lets the heartbeat succeed. The loop then waits up to 100 × 50 ms
    // for HeartbeatThreadManager to drop the service, and the assert fails the test if a heartbeat
    // would otherwise carry over into later tests that share the singleton.
    for (int i = 0; i < 100 && HeartbeatThreadManager.getInstance().isInThreadMap(serviceId); i++) {
      Thread.sleep(50);
    }
    assertFalse(HeartbeatThreadManager.getInstance().isInThreadMap(serviceId));
  }

  @Test
  public void callsTheEsbWithTheSettingsFilledIn() throws Exception {
    ClientAdapter adapter = new ClientAdapter();
    // The input leaves appId and orgId empty, so APP_T and ORG_T in the request must come from the
    // settings, and the request XML must arrive inside CDATA.
    assertEquals("<reply>1</reply>", adapter.callService(input("S1", "<q>a</q>")));
    assertFalse(adapter.isErrorResponse() || adapter.isEmptyResponse());
    String sent = sent("S1");
    assertTrue(sent, sent.indexOf("<appId>APP_T</appId>") > 0 && sent.indexOf("<orgId>ORG_T</orgId>") > 0
      && sent.indexOf("<![CDATA[<q>a</q>]]>") > 0);

    // A null input must not throw; it still sends a request, with an empty serviceId element.
    adapter.callService(null);
    assertTrue(sent("").length() > 0);

    AdapterInput noUser = input("S1", "");
    noUser.setUid(null);
    assertEquals("<reply>1</reply>", adapter.callService(noUser));
  }

  @Test
  public void reportsErrorsAsXml() throws Exception {
    ClientAdapter adapter = new ClientAdapter();
    // The malformed escape makes the settings file unreadable, which must give AD_00_0002 and set
    // the error flag.
    settings("APP_ID=\\uZZZZ\n");
    assertTrue(adapter.callService(input("S1", "")).indexOf("<errorCode>AD_00_0002</errorCode>") > 0);
    assertTrue(adapter.isErrorResponse());

    // An empty ESB port must give AD_00_0011.
    settings("ESB_SERVER_PORT=\n");
    assertTrue(adapter.callService(input("S1", "")).indexOf("<errorCode>AD_00_0011</errorCode>") > 0);

    settings("");
    // A 503 from the ESB must give AD_00_0010 with errorFlag -1. It also starts a heartbeat for
    // DOWN, which must be ended before the next assertions.
    esbStatus = 503;
    String xml = adapter.callService(input("DOWN", ""));
    assertTrue(xml, xml.indexOf("<errorFlag>-1</errorFlag><errorCode>AD_00_0010</errorCode><errorMessage>\u8c03\u7528ESB\u670d\u52a1\u5931\u8d25</errorMessage>") > 0);
    awaitHeartbeatEnd("DOWN");

    String error = "<ErrorResponse><errorCode>X</errorCode></ErrorResponse>";
    // An ErrorResponse from the ESB must come back unchanged and still count as an error.
    esbReply = envelope(BEGIN + error + END);
    assertEquals(error, adapter.callService(input("S1", "")));
    assertTrue(adapter.isErrorResponse());

    // With END placed before BEGIN, no reply can be split out. This must give AD_00_0001 and an
    // ERROR audit line whose brief is "fail".
    esbReply = envelope(END + BEGIN);
    assertTrue(adapter.callService(input("BAD", "")).indexOf("<errorCode>AD_00_0001</errorCode>") > 0);
    assertTrue(adapter.isErrorResponse());
    assertTrue(await(logLines, "^ERROR .*\\|BAD\\|.*\\|fail\\|"));
  }

  @Test
  public void reportsAnEmptyReply() throws Exception {
    // An envelope with no return element must give EmptyResponse and set the empty flag rather
    // than the error flag.
    esbReply = "<Envelope/>";
    ClientAdapter adapter = new ClientAdapter();
    assertTrue(adapter.callService(input("S1", "")).indexOf("EmptyResponse") > 0);
    assertTrue(adapter.isEmptyResponse());
    assertFalse(adapter.isErrorResponse());
  }

  @Test
  public void auditsEveryCallButHeartbeats() throws Exception {
    String audit = "cn\\.gov\\.sollalio\\.dataexchange\\.log\\.AuditSvcLog ";
    new ClientAdapter().callService(input("S1", "<q>\n a b </q>"));
    // The expected audit line has an empty userId, the settings' appId and orgId, a non-empty IP,
    // and the request with all whitespace removed, so "<q>\n a b </q>" is logged as "<q>ab</q>".
    assertTrue(logLines.toString(), await(logLines, "^INFO " + audit + "INFO\\|[-0-9 :]+\\|[-0-9 :]+\\|ESB\\|S1\\|\\|APP_T\\|ORG_T\\|[^|]+\\|success\\|<q>ab</q>$"));

    esbReply = envelope(BEGIN + "<ErrorResponse/>" + END);
    new ClientAdapter().callService(input("S2", ""));
    assertTrue(await(logLines, "^ERROR " + audit + "ERROR\\|.*\\|ESB\\|S2\\|.*\\|fail\\|$"));

    logLines.clear();
    // A service id ending in _HEARTBEAT must be sent with an empty appId and must produce no audit
    // line, which a single quick await confirms.
    new ClientAdapter().callService(input("S3_HEARTBEAT", ""));
    assertTrue(sent("S3_HEARTBEAT").indexOf("<appId></appId>") > 0);
    assertEquals("", await(logLines, audit, 1));
  }

  @Test
  public void forwardsTheAuditToTheLogServlet() throws Exception {
    new ClientAdapter().callService(input("S1", ""));
    assertTrue(await(servletLines, "^INFO\\|.*\\|ESB\\|S1\\|"));

    // When the log servlet answers 500, the audit line is expected to go to the logSevletErrorLog
    // logger instead.
    logStatus = 500;
    new ClientAdapter().callService(input("S2", ""));
    assertTrue(await(logLines, " logSevletErrorLog INFO\\|.*\\|ESB\\|S2\\|"));
  }

  @Test
  public void answersFromTheEmergencyClassWhileAHeartbeatRuns() throws Exception {
    // The first failing call starts a heartbeat. While it runs, calls for CYC must be answered by
    // the class that /emgy names, run locally with no ESB request and audited with logFrom EMGY.
    // Once the CYC_HEARTBEAT request succeeds, calls must go back to the ESB.
    emgyClass = Emergency.class.getName();
    esbStatus = 503;
    ClientAdapter adapter = new ClientAdapter();
    assertTrue(adapter.callService(input("CYC", "")).indexOf("AD_00_0010") > 0);
    assertTrue(HeartbeatThreadManager.getInstance().isInThreadMap("CYC"));

    // Clearing the list lets sent("CYC") prove that the emergency call made no ESB request.
    requests.clear();
    assertEquals("<emergency>CYC</emergency>", adapter.callService(input("CYC", "")));
    assertFalse(adapter.isErrorResponse());
    assertEquals("", sent("CYC"));
    assertTrue(await(logLines, "\\|EMGY\\|CYC\\|"));

    awaitHeartbeatEnd("CYC");
    assertTrue(sent("CYC_HEARTBEAT").length() > 0);
    assertEquals("<reply>1</reply>", adapter.callService(input("CYC", "")));
  }

  @Test
  public void reportsTheEmergencyErrors() throws Exception {
    esbStatus = 503;
    ClientAdapter adapter = new ClientAdapter();
    // This first call only starts the heartbeat, so the following calls take the emergency path.
    adapter.callService(input("EMG", ""));
    // Each failure in the emergency path has its own code: an empty return gives AD_00_0004, an
    // unknown class gives AD_00_0005, a 404 from the /none path gives AD_00_0003, and an empty
    // server IP gives AD_00_0012.
    assertTrue(adapter.callService(input("EMG", "")).indexOf("AD_00_0004") > 0);
    emgyClass = "no.such.Emergency";
    assertTrue(adapter.callService(input("EMG", "")).indexOf("AD_00_0005") > 0);
    settings("EMERGENCY_SERVICE_ADDRESS=/none\n");
    assertTrue(adapter.callService(input("EMG", "")).indexOf("AD_00_0003") > 0);
    settings("EMERGENCY_SERVICE_SERVER_IP=\n");
    assertTrue(adapter.callService(input("EMG", "")).indexOf("AD_00_0012") > 0);
    assertTrue(adapter.isErrorResponse());
    settings("");
    awaitHeartbeatEnd("EMG");
  }
}
