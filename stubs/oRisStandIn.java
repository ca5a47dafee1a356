// A plain stand-in for oRis, the host program that starts oRisJava and talks to it, which cannot
// be had here. It is no interpreter of the oRis language: it speaks the bridge's protocol (as
// TCPInOut and UDPInOut in oRisJava.java write and read it), sends the Java statements read from
// standard input, one a line, and answers each request from Java with the request's own text.
// Run with no build: java stubs/oRisStandIn.java TCP <port>
//                or: java stubs/oRisStandIn.java UDP <port> <port2>
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

public class oRisStandIn {
  private static interface Channel {
    public void writeString(String s) throws IOException;
    public String readString() throws IOException;
    public void close() throws IOException;
  }

  // A message is a 4-byte big-endian length that counts a trailing NUL, the bytes, then the NUL.
  private static class TCPChannel implements Channel {
    private Socket _socket;
    private DataInputStream _in;
    private DataOutputStream _out;

    public TCPChannel(Socket socket) throws IOException {
      _socket = socket;
      _in = new DataInputStream(socket.getInputStream());
      _out = new DataOutputStream(socket.getOutputStream());
    }

    public void writeString(String s) throws IOException {
      byte bytes[] = s.getBytes();
      _out.writeInt(bytes.length+1);
      _out.write(bytes);
      _out.writeByte(0);
      _out.flush();
    }

    public String readString() throws IOException {
      byte bytes[] = new byte[_in.readInt()-1];
      _in.readFully(bytes);
      _in.readByte();
      return new String(bytes);
    }

    public void close() throws IOException {
      _socket.close();
    }
  }

  // A datagram is the text, then a NUL; the bridge's first datagram gives the address to answer.
  private static class UDPChannel implements Channel {
    private DatagramSocket _socket;
    private SocketAddress _peer;
    private byte _buf[] = new byte[65535];

    public UDPChannel(DatagramSocket socket) throws IOException {
      _socket = socket;
      DatagramPacket packet = new DatagramPacket(_buf,_buf.length);
      _socket.receive(packet);
      _peer = packet.getSocketAddress();
    }

    public void writeString(String s) throws IOException {
      byte bytes[] = (s+"\0").getBytes();
      _socket.send(new DatagramPacket(bytes,bytes.length,_peer));
    }

    public String readString() throws IOException {
      DatagramPacket packet = new DatagramPacket(_buf,_buf.length);
      _socket.receive(packet);
      return new String(packet.getData(),0,packet.getLength()-1);
    }

    public void close() {
    }
  }

  public static void main(String argv[]) throws Exception {
    Channel toJava,fromJava;
    if(argv.length == 2 && argv[0].equals("TCP")) {
      ServerSocket server = new ServerSocket(Integer.parseInt(argv[1]));
      System.out.println("oRis stand-in: listening on TCP port "+argv[1]);
      toJava = new TCPChannel(server.accept());
      fromJava = new TCPChannel(server.accept());
      server.close();
    }
    else if(argv.length == 3 && argv[0].equals("UDP")) {
      DatagramSocket socket = new DatagramSocket(Integer.parseInt(argv[1]));
      DatagramSocket socket2 = new DatagramSocket(Integer.parseInt(argv[2]));
      System.out.println("oRis stand-in: listening on UDP ports "+argv[1]+" and "+argv[2]);
      toJava = new UDPChannel(socket);
      fromJava = new UDPChannel(socket2);
    }
    else {
      System.out.println("usage: java stubs/oRisStandIn.java TCP <port>");
      System.out.println("       java stubs/oRisStandIn.java UDP <port> <port2>");
      return;
    }
    final Channel requests = fromJava;
    Thread answering = new Thread(() -> {
      try {
        while(true) {
          String request = requests.readString();
          System.out.println("request: "+request);
          requests.writeString(request);
        }
      }
      catch(IOException e) {
      }
    });
    answering.setDaemon(true);
    answering.start();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while((line = input.readLine()) != null) {
      toJava.writeString(line);
      System.out.println("answer: "+toJava.readString());
    }
    toJava.close();
    fromJava.close();
  }
}
