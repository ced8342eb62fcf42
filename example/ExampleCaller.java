/*
 * Reads standard input line by line, sends each line as one call through a single reused
 * ClientAdapter, and prints the reply followed by that adapter's empty and error flags. When input
 * ends, it polls every 100 ms until LogServletThreadManager's list is empty, then exits.
 */
package example;

import cn.gov.sollalio.dataexchange.adapter.AdapterInput;
import cn.gov.sollalio.dataexchange.adapter.ClientAdapter;
import cn.gov.sollalio.dataexchange.thread.LogServletThreadManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Example caller of the adapter: one call a line from standard input, "serviceId requestXml".
 */
public class ExampleCaller {
  public static void main(String[] args) throws Exception {
    ClientAdapter adapter = new ClientAdapter();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      // The line is split at its first space. For example, "S1 <q/>" gives serviceId "S1" and XML
      // "<q/>". A line with no space, such as "S1", becomes the whole service id with an empty
      // request.
      int blank = line.indexOf(' ');
      AdapterInput input = new AdapterInput();
      input.setServiceId(blank < 0 ? line : line.substring(0, blank));
      input.setInputXml(blank < 0 ? "" : line.substring(blank + 1));
      String reply = adapter.callService(input);
      System.out.println(reply);
      // Both flags describe the most recent callService on this shared adapter, so they are read
      // before the next line is processed.
      System.out.println("isEmptyResponse=" + adapter.isEmptyResponse() + " isErrorResponse=" + adapter.isErrorResponse());
    }
    // let the audit lines reach the log servlet; a heartbeat thread would keep the JVM running
    while (!LogServletThreadManager.getInstance().getLogStrList(1).isEmpty()) {
      Thread.sleep(100);
    }
    System.exit(0);
  }
}
