/*
 * Sends text either to a read-only scrolling Swing window or to standard output, a choice fixed
 * once in the constructor. In window mode the constructor builds a text area inside a scroll pane
 * and packs the frame, but the caller must still size it and make it visible. Every print and
 * println overload converts its value with String.valueOf and appends it to the text area, or
 * passes it to System.out. Closing the window ends the whole JVM.
 */
import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JavaConsole extends JFrame {

  /**
   * Fixed in the constructor and tested by every print method; when false the Swing fields are
   * never created and stay null.
   */
  private boolean _graphic = false;

  private JScrollPane jScrollPane1;
  private JTextArea jTextArea1;

  public JavaConsole(boolean graphic) {
    _graphic = graphic;
    // Only window mode builds components, so the text-mode branches must never touch jTextArea1.
    if(_graphic) {
      initComponents();
      pack();
    }
  }

  private void initComponents() {
    jScrollPane1 = new JScrollPane();
    jTextArea1 = new JTextArea();

    setTitle("oRis/Java output console");
    // Closing the frame goes through exitForm, so it stops the program instead of just hiding the
    // window.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        exitForm(e);
      }
    });

    jScrollPane1.setDoubleBuffered(true);
    // Read-only, so the area only shows text added through the print methods.
    jTextArea1.setEditable(false);
    jTextArea1.setFont(new Font("Times New Roman", Font.ITALIC, 12));
    jScrollPane1.setViewportView(jTextArea1);

    getContentPane().add(jScrollPane1, BorderLayout.CENTER);
  }

  /** Exit the Application */
  final void exitForm(WindowEvent evt) {
    System.exit(0);
  }

  public static void main(String[] args) {
    // Demo: opens a 300x200 window and writes a greeting and then the numbers 0 to 199, more lines
    // than fit, so the scroll pane is needed.
    JavaConsole console = new JavaConsole(true);
    console.setSize(300, 200);
    console.setVisible(true);
    console.println("Bonjour");
    for(int i = 0; i < 200; i ++) {
      console.println(i);
    }
  }

  public void print(String value) {
    if(_graphic) {
      // No newline is added here; consecutive print calls run together on one line.
      jTextArea1.append(value);
    }
    else {
      System.out.print(value);
    }
  }

  public void println(String value) {
    if(_graphic) {
      // JTextArea.append adds no line break of its own, so println appends "\n" explicitly to
      // match System.out.println.
      jTextArea1.append(value+"\n");
    }
    else {
      System.out.println(value);
    }
  }

  public void print(int value) {
    if(_graphic) {
      jTextArea1.append(String.valueOf(value));
    }
    else {
      System.out.print(value);
    }
  }

  public void println(int value) {
    if(_graphic) {
      jTextArea1.append(String.valueOf(value)+"\n");
    }
    else {
      System.out.println(value);
    }
  }

  public void print(float value) {
    if(_graphic) {
      jTextArea1.append(String.valueOf(value));
    }
    else {
      System.out.print(value);
    }
  }

  public void println(float value) {
    if(_graphic) {
      jTextArea1.append(String.valueOf(value)+"\n");
    }
    else {
      System.out.println(value);
    }
  }

  public void print(long value) {
    if(_graphic) {
      jTextArea1.append(String.valueOf(value));
    }
    else {
      System.out.print(value);
    }
  }

  public void println(long value) {
    if(_graphic) {
      jTextArea1.append(String.valueOf(value)+"\n");
    }
    else {
      System.out.println(value);
    }
  }

  public void print(char value) {
    if(_graphic) {
      jTextArea1.append(String.valueOf(value));
    }
    else {
      System.out.print(value);
    }
  }

  public void println(char value) {
    if(_graphic) {
      jTextArea1.append(String.valueOf(value)+"\n");
    }
    else {
      System.out.println(value);
    }
  }

  public void print(boolean value) {
    if(_graphic) {
      jTextArea1.append(String.valueOf(value));
    }
    else {
      System.out.print(value);
    }
  }

  public void println(boolean value) {
    if(_graphic) {
      jTextArea1.append(String.valueOf(value)+"\n");
    }
    else {
      System.out.println(value);
    }
  }
}
