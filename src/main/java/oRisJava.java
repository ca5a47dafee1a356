/*
 * Bridges an oRis peer and a BeanShell interpreter. main parses the arguments, creates the
 * console, opens two string channels with _init, then repeats _waitCommands until it fails. Each
 * round evaluates a command received on _fromORis and sends back its result as text. Code run by
 * the interpreter can call eval, intEval or floatEval, which send their own requests on _toORis
 * and block for the answer. Objects are handed over as integer handles that ref, unref and access
 * manage in a reference-counted table. All state is static, and _init must succeed before any
 * other method is used.
 */
import bsh.Interpreter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

public class oRisJava {
  private static String _oRisInterface;
  /**
   * _fromORis carries commands from oRis and their results; _toORis carries requests started on
   * the Java side and their answers.
   */
  private static InOut _fromORis,_toORis;
  private static Interpreter _inter;
  /**
   * Maps a handle to its ObjectRef; every access synchronizes on this table.
   */
  private static Hashtable _objects;
  /**
   * Resolved in _init and compared by identity in _printResult.
   */
  private static Class _booleanClass,_stringClass;
  private static JavaConsole _console;

  public static String eval(String s) {
    // Holding the channel lock across the write and the read keeps concurrent callers from sending
    // interleaved requests or taking each other's replies.
    synchronized(_toORis) {
      try {
        _toORis.writeString(s);
        return _toORis.readString();
      }
      catch (Throwable t) {
        manageError(t);
        return "";
      }
    }
  }

  public static int intEval(String s) {
    try {
      // A reply of "42" gives 42; an empty or non-numeric reply makes parseInt throw, which is
      // reported and gives 0.
      return Integer.parseInt(eval(s));
    }
    catch(Throwable t) {
      manageError(t);
      return 0;
    }
  }

  public static double floatEval(String s) {
    try {
      return Double.parseDouble(eval(s));
    }
    catch(Throwable t) {
      manageError(t);
      return 0;
    }
  }

  public static String oRisRef(Object o) {
    // Wraps a new handle in a one-method oRis snippet that returns the oRis reference for it; each
    // call adds one count to the handle through ref.
    return eval("Object "+_oRisInterface+"::execute{return(oRisRef("+ref(o)+",false));}");
  }

  /**
   * Handles start at the identity hash code and probe upward past slots held by other objects.
   * Example: code 100 is held by another object and 101 is free, so the object is stored and
   * returned as 101; a second ref of it finds 101 and raises its count to 2. null gives 0 and
   * stores nothing.
   */
  public static int ref(Object o) {
    synchronized(_objects) {
      if(o == null)
        return 0;
      int code = System.identityHashCode(o);
      Integer k = Integer.valueOf(code);
      ObjectRef e = (ObjectRef)_objects.get(k);
      while(e != null && e.ref != o) { // another object holds this code: go on to the next one
        k = Integer.valueOf(++code);
        e = (ObjectRef)_objects.get(k);
      }
      if(e == null) {
        _objects.put(k,new ObjectRef(o));
      }
      else {
        e.nbRefs++;
      }
      return code;
    }
  }

  /**
   * Unknown handles are ignored; the entry is dropped only when its count reaches zero.
   */
  public static void unref(int code) {
    synchronized(_objects) {
      Integer k = Integer.valueOf(code);
      ObjectRef e = (ObjectRef)_objects.get(k);
      if(e != null && --e.nbRefs == 0) {
        e.ref = null;
        _objects.remove(k);
      }
    }
  }

  /**
   * Gives null both for handle 0 and for a handle that was never issued or is already released.
   */
  public static Object access(int code) {
    synchronized(_objects) {
      Integer k = Integer.valueOf(code);
      ObjectRef e = (ObjectRef)_objects.get(k);
      if(e != null) {
        return e.ref;
      }
      else {
        return null;
      }
    }
  }

  public static void print(String s) {
    _console.print(s);
  }

  public static void println(String s) {
    _console.println(s);
  }

  /**
   * Errors are only shown on the console; callers carry on with a default value.
   */
  public static void manageError(Throwable t) {
    _console.println(t.toString());
  }

  private static class ObjectRef {
    public Object ref;
    /**
     * Starts at 1 because an entry is created by the first ref call.
     */
    public int nbRefs = 1;

    public ObjectRef(Object o) {
      ref = o;
    }
  }

  /**
   * Message channel for whole strings; readString blocks until a full message arrives.
   */
  private static interface InOut {
    public void writeString(String s) throws IOException;
    public String readString() throws IOException;
  }

  private static class TCPInOut implements InOut {
    private Socket _socket;
    private DataInputStream _in;
    private DataOutputStream _out;

    public TCPInOut(String hostname, int portnumber) throws IOException {
      _socket = new Socket(hostname,portnumber);
      _in = new DataInputStream(_socket.getInputStream());
      _out = new DataOutputStream(_socket.getOutputStream());
    }

    public void writeString(String s) throws IOException {
      // Frame: a 4-byte big-endian length that counts the trailing zero, the text, then the zero.
      // "abc" is sent as 4, 'a','b','c',0. writeBytes keeps only the low byte of each char.
      _out.writeInt(s.length()+1);
      _out.writeBytes(s);
      _out.writeByte(0);
    }

    public String readString() throws IOException {
      // The length includes the terminator, so one byte less is allocated for the text and the
      // zero is read and discarded afterwards.
      byte tab[] = new byte[_in.readInt()-1];
      _in.readFully(tab);
      _in.readByte();
      return new String(tab);
    }
  }

  private static class UDPInOut implements InOut {
    private DatagramSocket _socket;
    private InetAddress _host;
    private int _port;
    private byte _buf[];

    public UDPInOut(String hostname, int portnumber) throws IOException {
      _host = InetAddress.getByName(hostname);
      _port = portnumber;
      // One 65535-byte buffer serves both sending and receiving, so an outgoing text can hold at
      // most 65534 bytes plus its terminator.
      _buf = new byte[65535];
      _socket = new DatagramSocket();
    }

    public void writeString(String s) throws IOException {
      byte array[] = s.getBytes();
      int len = array.length;
      System.arraycopy(array,0,_buf,0,len);
      _buf[len] = 0;
      // The datagram carries the text bytes plus a zero terminator, like the TCP frame.
      DatagramPacket packet = new DatagramPacket(_buf,0,len+1,_host,_port);
      _socket.send(packet);
    }

    public String readString() throws IOException {
      DatagramPacket packet = new DatagramPacket(_buf,_buf.length);
      _socket.receive(packet);
      // The final byte of the datagram is taken as the terminator and dropped.
      return new String(packet.getData(),0,packet.getLength()-1);
    }
  }

  /**
   * With UDP each channel has its own socket and port and sends a greeting string before any other
   * traffic. With TCP both channels connect to the same port, _fromORis first. Any failure is
   * reported and gives false.
   */
  private static boolean _init(String oRisInterface,boolean udp,String hostname,int portnumber,int portnumber2) {
    boolean success = true;
    try {
      _oRisInterface = oRisInterface;
      if(udp) {
        _fromORis = new UDPInOut(hostname,portnumber);
        _fromORis.writeString("oRis to Java");
        _toORis = new UDPInOut(hostname,portnumber2);
        _toORis.writeString("Java to oRis");
      }
      else {
        _fromORis = new TCPInOut(hostname,portnumber);
        _toORis = new TCPInOut(hostname,portnumber);
      }
      _inter = new Interpreter();
      _objects = new Hashtable();
      _booleanClass = Class.forName("java.lang.Boolean");
      _stringClass = Class.forName("java.lang.String");
    }
    catch(Throwable t) {
      manageError(t);
      success = false;
    }
    return success;
  }

  /**
   * One round: read a command, evaluate it, send the result. A failed read or write gives false
   * and ends main's loop; an evaluation error is reported and answered with an empty string, so
   * the loop goes on.
   */
  private static boolean _waitCommands() {
    boolean success = true;
    try {
      String line;
      try {
        line = _fromORis.readString();
      }
      catch(IOException e1) {
        line = "";
        success = false;
      }
      if(success) {
        String resultat;
        try {
          Object result = _inter.eval(line);
          resultat = _printResult(result);
        }
        catch(Throwable e) {
          resultat = "";
          manageError(e);
        }
        try {
          _fromORis.writeString(resultat);
          Thread.yield();
        }
        catch(IOException e2) {
          success = false;
        }
      }
    }
    catch(Throwable t) {
      manageError(t);
      success = false;
    }
    return success;
  }

  /**
   * null gives "", Boolean gives "1" or "0", String is returned unchanged, others use toString.
   * Arrays are rendered recursively: new Object[]{true,"x",null} becomes "[1,x,]", and
   * boolean[]{true,false} becomes "[1,0]".
   */
  private static String _printResult(Object result) {
    String resultat;
    if(result == null) {
      resultat = "";
    }
    else {
      Class resultClass = result.getClass();
      if(resultClass.isArray()) {
        resultat = "[";
        int len = Array.getLength(result);
        for(int i = 0 ; i < len ; i++) {
          if(i != 0) resultat += ",";
          Object element = Array.get(result,i);
          resultat += _printResult(element);
        }
        resultat += "]";
      }
      else if(resultClass == _booleanClass) {
        resultat = ((Boolean)result).booleanValue()?"1":"0";
      }
      else if(resultClass == _stringClass) {
        resultat = (String)result;
      }
      else {
        resultat = result.toString();
      }
    }
    return resultat;
  }

  /**
   * Example: "I TCP host 5000 true" gives TCP to host:5000 with a window; UDP takes a second port
   * before the optional flag. A missing or unparsable argument is caught and leads to the usage
   * text.
   */
  public static void main(String argv[]) {
    String hostname = "";
    String oRisInterface = "";
    int portnumber = -1;
    int portnumber2 = -1;
    int argsOk = 1;
    boolean udp = false;
    boolean graphic = false;
    try {
      oRisInterface = argv[0];
      if(argv[1].equals("UDP")) {
        udp = true;
      }
      else if(argv[1].equals("TCP")) {
        udp = false;
      }
      else {
        argsOk = 0;
      }
      if(argsOk != 0) {
        if(udp) {
          hostname = argv[2];
          portnumber = Integer.parseInt(argv[3]);
          portnumber2 = Integer.parseInt(argv[4]);
          if (argv.length > 5)
            graphic = Boolean.parseBoolean(argv[5]);
        }
        else {
          hostname = argv[2];
          portnumber = Integer.parseInt(argv[3]);
          if (argv.length > 4)
            graphic = Boolean.parseBoolean(argv[4]);
        }
      }
    }
    catch (Throwable t) {
      argsOk = 0;
    }
    // Created even when the arguments are bad, because the usage text is printed through it.
    _console = new JavaConsole(graphic);
    if(graphic) {
      _console.setSize(300, 200);
      _console.setVisible(true);
    }

    if(argsOk != 0) {
      _console.print("oRisJava: Initializing connection to oRis ");
      if(udp) {
        _console.println("("+hostname+":"+portnumber+"/"+portnumber2+")");
      }
      else {
        _console.println("("+hostname+":"+portnumber+")");
      }
      if (_init(oRisInterface,udp,hostname,portnumber,portnumber2)) {
        _console.println("Initialization ok");
        while(_waitCommands());
        _console.print("oRisJava: Connection closed to oRis ");
        if(udp) {
          _console.println("("+hostname+":"+portnumber+"/"+portnumber2+")");
        }
        else {
          _console.println("("+hostname+":"+portnumber+")");
        }
      }
      else {
        _console.print("oRisJava: Can't connect to oRis ");
        if(udp) {
          _console.println("("+hostname+":"+portnumber+"/"+portnumber2+")");
        }
        else {
          _console.println("("+hostname+":"+portnumber+")");
        }
      }
    }
    else {
      _console.println("usage: java oRisJava <oRisInterface> TCP <hostname> <portnumber> [console(true/false)]");
      _console.println("       java oRisJava <oRisInterface> UDP <hostname> <portnumber_to> <portnumber_from> [console(true/false)]");
    }
    // Exits explicitly so an open console window does not keep the program running.
    System.exit(0);
  }
}
