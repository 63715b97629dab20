/*
 * Starts an Orthanc server as a child process for one test class and waits until its REST API
 * answers. The constructor writes orthanc.json with two fresh loopback ports, a worklist folder
 * and a modality entry pointing back at the applet's service port. Tests then use request, create
 * and lookup over HTTP, and end the server with stop. id pulls the first ID out of Orthanc's JSON
 * replies with a regex instead of a parser.
 */
package com.melvitro.dicomapplet;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PACS for the tests: Debian's Orthanc on free loopback ports, its configuration and
 * database in a folder under target/. The applet's service is its modality "applet".
 */
public class Pacs {
   public static final String AET = "ORTHANC";
   /**
    * Picked by field initializers, which run before the constructor body, so both are set when the
    * configuration is written.
    */
   public final int dicomPort = freePort(), httpPort = freePort();
   public final File dir, worklists;
   private final Process process;

   public Pacs(String name, int appletPort) throws Exception {
      dir = new File("target/pacs/" + name).getAbsoluteFile();
      // Removes the last run's database and configuration so each run starts with an empty PACS.
      Gui.delete(dir);
      worklists = new File(dir, "worklists");
      worklists.mkdirs();
      File config = new File(dir, "orthanc.json");
      try (FileWriter w = new FileWriter(config)) {
         // Registers the applet as modality "applet" with AE title DCMClient on loopback, so
         // Orthanc can reach the applet's service at appletPort.
         w.write("{\"Name\": \"test\", \"StorageDirectory\": \"" + dir + "/db\", \"IndexDirectory\": \"" + dir
               + "/db\", \"HttpPort\": " + httpPort + ", \"DicomPort\": " + dicomPort + ", \"DicomAet\": \"" + AET
               + "\", \"RemoteAccessAllowed\": false, \"AuthenticationEnabled\": false,"
               + " \"Plugins\": [\"/usr/share/orthanc/plugins/libModalityWorklists.so\"],"
               + " \"Worklists\": {\"Enable\": true, \"Database\": \"" + worklists + "\"},"
               + " \"DicomModalities\": {\"applet\": [\"DCMClient\", \"127.0.0.1\", " + appletPort + "]}}");
      }
      process = new ProcessBuilder("Orthanc", config.getPath()).redirectErrorStream(true)
            .redirectOutput(new File(dir, "orthanc.log")).start();
      // Polls /system until its reply holds Version; connection errors while the server is still
      // starting count as not ready, not as failure.
      if (!Gui.waitFor(() -> {
         try {
            return request("GET", "/system", null).contains("Version");
         } catch (Exception e) {
            return false;
         }
      }, 20000))
         throw new IllegalStateException("Orthanc did not start, see " + dir + "/orthanc.log");
   }

   /**
    * Port 0 lets the system pick a free port; the socket closes at once so the number can then be
    * bound by Orthanc or the applet.
    */
   public static int freePort() {
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   public String request(String method, String path, String body) throws Exception {
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
      c.setRequestMethod(method);
      if (body != null) {
         c.setDoOutput(true);
         try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
         }
      }
      // A status of 400 or more makes getInputStream throw, so callers get an IOException instead
      // of the error body.
      try (InputStream in = c.getInputStream()) {
         return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
      }
   }

   /** Makes an instance from the tags, with a small 16-bit image; returns Orthanc's ID. */
   public String create(String tagsJson) throws Exception {
      String png = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACEAAAAAAHTY67AAAAEklEQVR4nGNgYGB+wcB+gXsHAAjpAoYv3/CaAAAAAElFTkSuQmCC";
      return id(request("POST", "/tools/create-dicom",
            "{\"Force\": true, \"Tags\": " + tagsJson + ", \"Content\": \"data:image/png;base64," + png + "\"}"));
   }

   /** Orthanc's ID of the object with the DICOM UID, null if it holds none. */
   public String lookup(String uid) throws Exception {
      return id(request("POST", "/tools/lookup", uid));
   }

   private static String id(String json) {
      // Matches the first "ID" : "…" pair in Orthanc's spaced JSON; a reply without one, such as
      // an empty list from lookup, gives null.
      Matcher m = Pattern.compile("\"ID\" : \"([^\"]+)\"").matcher(json);
      return m.find() ? m.group(1) : null;
   }

   public void stop() throws Exception {
      process.destroy();
      process.waitFor();
   }
}
