/*
 * STAND-IN for the request server that the app's background requests talk to. It fetches the
 * requested URL with the JDK (http: and file:) and answers in the framing that RequestThread and
 * StreamRequest read: encoding 1, status, a string (empty), content type, header pairs, then the
 * raw body after one separator byte, or, with flags 1, the body parsed as XML into tagged records
 * (1 start, 2 element with attribute pairs, 3 text, 4 end element, 5 end, 6 error). A URL that
 * can't be fetched gets no answer: the connection closes.
 *
 * Start: java stubs/RequestServer.java [port]   (port 8765 unless given; 0 picks a free one)
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RequestServer implements Runnable {
  private final ServerSocket socket;

  public RequestServer(int port) throws IOException {
    socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  /** host:port, the value for the app's setting request.server. */
  public String address() {
    return "localhost:" + socket.getLocalPort();
  }

  public static void main(String[] args) throws IOException {
    RequestServer server = new RequestServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("request server at " + server.address());
    server.run();
  }

  public void run() {
    while (!socket.isClosed()) {
      try {
        Socket client = socket.accept();
        new Thread(() -> answer(client)).start();
      } catch (IOException e) {
        return;
      }
    }
  }

  public void close() throws IOException {
    socket.close();
  }

  private void answer(Socket client) {
    try (Socket c = client) {
      DataInputStream in = new DataInputStream(c.getInputStream());
      String url = in.readUTF();
      int method = in.readByte();
      String extraData = in.readUTF();
      int flags = in.readInt();
      in.readBoolean(); // compressed: answers go uncompressed
      in.readInt(); // option
      byte[] headers = new byte[in.readInt()];
      in.readFully(headers);

      URLConnection connection = new URL(url).openConnection();
      for (String line : new String(headers, "UTF-8").split("\n")) {
        int colon = line.indexOf(':');
        if (colon > 0) {
          connection.setRequestProperty(line.substring(0, colon), line.substring(colon + 1));
        }
      }
      int status = 200;
      if (connection instanceof HttpURLConnection && method == 3) {
        ((HttpURLConnection) connection).setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream post = connection.getOutputStream()) {
          post.write(extraData.getBytes("UTF-8"));
        }
      }
      InputStream body = new BufferedInputStream(connection.getInputStream());
      if (connection instanceof HttpURLConnection) {
        status = ((HttpURLConnection) connection).getResponseCode();
      }

      DataOutputStream out = new DataOutputStream(c.getOutputStream());
      out.writeByte(1);
      out.writeShort(status);
      out.writeUTF("");
      String type = connection.getContentType();
      out.writeUTF(type == null ? "" : type);
      int pairs = 0;
      for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
        pairs += field.getKey() == null ? 0 : 1;
      }
      out.writeShort(pairs);
      for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
        if (field.getKey() != null) {
          out.writeUTF(field.getKey());
          out.writeUTF(String.join(", ", field.getValue()));
        }
      }
      if (flags == 1) {
        writeRecords(body, out);
      } else {
        out.writeByte(0);
        body.transferTo(out);
      }
      out.flush();
    } catch (IOException e) {
      // the answer stops here: the app reads its end as a failure
    }
  }

  private static void writeRecords(InputStream body, DataOutputStream out) throws IOException {
    DefaultHandler records = new DefaultHandler() {
      @Override
      public void startDocument() throws SAXException {
        write(1, null);
      }

      @Override
      public void startElement(String uri, String local, String name, Attributes attributes) throws SAXException {
        try {
          out.writeByte(2);
          out.writeUTF(name);
          out.writeShort(attributes.getLength());
          for (int i = 0; i < attributes.getLength(); i++) {
            out.writeUTF(attributes.getQName(i));
            out.writeUTF(attributes.getValue(i));
          }
        } catch (IOException e) {
          throw new SAXException(e);
        }
      }

      @Override
      public void characters(char[] ch, int start, int length) throws SAXException {
        write(3, new String(ch, start, length));
      }

      @Override
      public void endElement(String uri, String local, String name) throws SAXException {
        write(4, null);
      }

      @Override
      public void endDocument() throws SAXException {
        write(5, null);
      }

      private void write(int tag, String text) throws SAXException {
        try {
          out.writeByte(tag);
          if (text != null) {
            out.writeUTF(text);
          }
        } catch (IOException e) {
          throw new SAXException(e);
        }
      }
    };
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(body, records);
    } catch (SAXException e) {
      out.writeByte(6);
      out.writeUTF(String.valueOf(e.getMessage()));
    } catch (javax.xml.parsers.ParserConfigurationException e) {
      throw new IOException(e);
    }
  }
}
