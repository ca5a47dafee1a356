import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

/** The bridge runs as a user starts it, in its own process, against stubs/oRisStandIn.java. */
public class oRisJavaTest {
  /**
   * Children run on the same Java runtime as the tests.
   */
  private static final String JAVA = System.getProperty("java.home")+"/bin/java";

  /**
   * Each Proc adds itself here in its constructor, so stop can kill it even when a test fails
   * partway.
   */
  private List<Proc> _procs = new ArrayList<>();
  private Proc _standIn,_bridge;

  private class Proc {
    private Process _process;
    private PrintWriter _in;
    private BlockingQueue<String> _lines = new LinkedBlockingQueue<>();

    public Proc(List<String> command) throws IOException {
      // Standard error is merged into standard output so await also sees exceptions and messages
      // the bridge prints there.
      _process = new ProcessBuilder(command).redirectErrorStream(true).start();
      _procs.add(this);
      _in = new PrintWriter(_process.getOutputStream(),true);
      BufferedReader out = new BufferedReader(new InputStreamReader(_process.getInputStream()));
      Thread reader = new Thread(() -> {
        try {
          // Lines nobody awaits stay queued, and later awaits pass over them.
          for(String line; (line = out.readLine()) != null; ) _lines.add(line);
        }
        catch(IOException e) {
        }
      });
      reader.setDaemon(true);
      reader.start();
    }

    /** The next line that holds text, the lines before it passed over; fails after 20 s. */
    public String await(String text) throws InterruptedException {
      long end = System.currentTimeMillis()+20000;
      // Each poll waits only for what is left of the 20 s; past the deadline poll returns only
      // lines already queued, and the null from an empty queue ends the loop.
      for(String line; (line = _lines.poll(end-System.currentTimeMillis(),TimeUnit.MILLISECONDS)) != null; ) {
        if(line.contains(text)) return line;
      }
      // fail throws, so the return is never reached.
      fail("no line with '"+text+"'");
      return null;
    }
  }

  private Proc bridge(String... args) throws IOException {
    // The bridge gets the test's class path, so it finds the compiled oRisJava class.
    List<String> command = new ArrayList<>(Arrays.asList(JAVA,"-cp",System.getProperty("java.class.path"),"oRisJava"));
    command.addAll(Arrays.asList(args));
    return new Proc(command);
  }

  /** Starts the stand-in with protocol and ports, then the bridge on interface Demo against it. */
  private void connect(String protocol,String... ports) throws Exception {
    List<String> standIn = new ArrayList<>(Arrays.asList(JAVA,"stubs/oRisStandIn.java",protocol));
    standIn.addAll(Arrays.asList(ports));
    _standIn = new Proc(standIn);
    _standIn.await("oRis stand-in: listening");
    List<String> args = new ArrayList<>(Arrays.asList("Demo",protocol,"localhost"));
    args.addAll(Arrays.asList(ports));
    _bridge = bridge(args.toArray(new String[0]));
    _bridge.await("Initialization ok");
  }

  private String ask(String statement) throws InterruptedException {
    _standIn._in.println(statement);
    return _standIn.await("answer: ").substring("answer: ".length());
  }

  /** Asks a statement that sends request to oRis, which answers it back. */
  private String askWithRequest(String statement,String request) throws InterruptedException {
    _standIn._in.println(statement);
    assertEquals("request: "+request,_standIn.await("request: "));
    return _standIn.await("answer: ").substring("answer: ".length());
  }

  private static String freePort() throws IOException {
    try(ServerSocket socket = new ServerSocket(0)) {
      return ""+socket.getLocalPort();
    }
  }

  private static String text(JavaConsole console) {
    // The text area's scroll pane is taken as the first component of the content pane.
    JScrollPane pane = (JScrollPane)console.getContentPane().getComponent(0);
    return ((JTextArea)pane.getViewport().getView()).getText();
  }

  @After
  public void stop() {
    for(Proc proc : _procs) proc._process.destroyForcibly();
  }

  @Test
  public void tcpAnswersEachStatementUntilTheConnectionCloses() throws Exception {
    connect("TCP",freePort());
    assertEquals("3",ask("1+2"));
    assertEquals("0",ask("1>2"));
    assertEquals("[1,2]",ask("new int[]{1,2}"));
    assertEquals("",ask("Thread.yield()"));
    assertEquals("",ask("noSuchVariable.call()"));
    // The failed statement yields an empty answer, while the bridge prints the error.
    _bridge.await("noSuchVariable");
    assertEquals("6",ask("2*3"));
    _standIn._in.close();
    _bridge.await("oRisJava: Connection closed to oRis (localhost:");
    assertTrue(_bridge._process.waitFor(20,TimeUnit.SECONDS));
  }

  @Test
  public void udpCarriesStatementsAndCallbacks() throws Exception {
    // UDP needs two ports: one for statements to Java, one for requests from Java.
    connect("UDP",freePort(),freePort());
    assertEquals("ping!",askWithRequest("oRisJava.eval(\"ping\")+\"!\"","ping"));
  }

  @Test
  public void callsIntoORisReturnItsAnswerTyped() throws Exception {
    connect("TCP",freePort());
    assertEquals("abc",askWithRequest("oRisJava.eval(\"abc\")","abc"));
    assertEquals("42",askWithRequest("oRisJava.intEval(\"41\")+1","41"));
    assertEquals("3.0",askWithRequest("oRisJava.floatEval(\"1.5\")*2","1.5"));
    assertEquals("0",askWithRequest("oRisJava.intEval(\"x\")","x"));
    _bridge.await("java.lang.NumberFormatException");
  }

  @Test
  public void referencesLastUntilAsManyUnrefAsRef() throws Exception {
    connect("TCP",freePort());
    assertEquals("0",ask("oRisJava.ref(null)"));
    ask("o = new StringBuilder(\"kept\")");
    String code = ask("c = oRisJava.ref(o)");
    assertEquals(code,ask("oRisJava.ref(o)"));
    assertEquals("kept",ask("oRisJava.access(c)"));
    ask("oRisJava.unref(c)");
    assertEquals("kept",ask("oRisJava.access(c)"));
    ask("oRisJava.unref(c)");
    assertEquals("",ask("oRisJava.access(c)"));
    // Enough live objects that some share an identity hash code: each must keep its own code
    assertEquals("1",ask("ok = true; for(i = 0; i < 300000 && ok; i++) { p = new Object(); ok = oRisJava.access(oRisJava.ref(p)) == p; } ok"));
    // code is the reference number that c received earlier for o.
    String request = "Object Demo::execute{return(oRisRef("+code+",false));}";
    assertEquals(request,askWithRequest("oRisJava.oRisRef(o)",request));
  }

  @Test
  public void printReachesTheConsole() throws Exception {
    connect("TCP",freePort());
    ask("oRisJava.print(\"hello \"); oRisJava.println(\"world\")");
    _bridge.await("hello world");
    JavaConsole console = new JavaConsole(true);
    console.print("a");
    console.println("b");
    console.print(1);
    console.println(2);
    console.print(1.5f);
    console.println(2.5f);
    console.print(3L);
    console.println(4L);
    console.print('c');
    console.println('d');
    console.print(true);
    console.println(false);
    // Only println adds a newline, so for example print(1.5f) then println(2.5f) gives "1.52.5\n".
    assertEquals("ab\n12\n1.52.5\n34\ncd\ntruefalse\n",text(console));
    console.dispose();
  }

  @Test
  public void badArgumentsPrintTheUsageAndNoORisCantConnect() throws Exception {
    assertTrue(bridge().await("usage:").contains("java oRisJava <oRisInterface> TCP <hostname>"));
    // The protocol comes before the interface name here, so the arguments are rejected.
    bridge("TCP","Demo","localhost","1").await("usage:");
    // Nothing listens on a fresh free port, so the connection attempt fails.
    bridge("Demo","TCP","localhost",freePort()).await("oRisJava: Can't connect to oRis (localhost:");
  }

  @Test
  public void consoleDemoShowsBonjourThenNumbers() {
    // The demo opens a visible console, which the test finds among all open frames.
    JavaConsole.main(new String[0]);
    String expected = "Bonjour\n";
    for(int i = 0; i < 200; i++) expected += i+"\n";
    for(Frame frame : Frame.getFrames()) {
      if(frame instanceof JavaConsole && frame.isVisible()) {
        assertEquals(expected,text((JavaConsole)frame));
        frame.dispose();
        return;
      }
    }
    fail("no console window");
  }
}
