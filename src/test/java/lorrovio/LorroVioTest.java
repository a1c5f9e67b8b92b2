/*
 * Runs the LorroVio MIDlet end to end in MicroEmulator's headless host against a WasteofServer on
 * a loopback port. The server starts once per class and its address goes into a temporary JAD as
 * Wasteof-API, so sessions and posts made on the server carry over from one test to the next.
 * Tests act only through press, which invokes a command of the current screen by its label and
 * waits for the event thread. They read results through awaitText, which polls until an item
 * leaves its in-between texts. hold delays one request on a path so that those in-between states
 * can be seen.
 */
package lorrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import wasteof.WasteofServer;

/** LorroVio's jobs, run in MicroEmulator's headless host against the wasteof.money stand-in. */
public class LorroVioTest {
  /**
   * Shared by every test and stopped only after the last one, so a post created by one test stays
   * in the server's list for the tests that follow.
   */
  private static HttpServer server;
  private static File jad;
  private LorroVio lorroVio;

  @BeforeClass
  public static void startServer() throws IOException {
    // Port 0 lets the system pick a free port, and the port actually bound is read back below for
    // the JAD.
    server = WasteofServer.start(0, "stubs/wasteof/wasteof.json");
    jad = File.createTempFile("lorrovio", ".jad");
    jad.deleteOnExit();
    FileWriter writer = new FileWriter(jad);
    writer.write("Wasteof-API: http://127.0.0.1:" + server.getAddress().getPort() + "\n");
    writer.close();
  }

  @AfterClass
  public static void stopServer() {
    // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
    server.stop(0);
  }

  // A new phone each test: the headless host keeps its record stores in memory
  @Before
  public void startLorroVio() throws Exception {
    Headless.main(new String[] {"--usesystemclassloader", "lorrovio.LorroVio", "--propertiesjad", jad.getPath()});
    lorroVio = (LorroVio) MIDletBridge.getCurrentMIDlet();
    // Lets the event thread handle what the start queued, so current() returns the first screen.
    settle(lorroVio.getDisplay());
  }

  @Test
  public void startShowsMainFormAndNotSignedInMessage() throws Exception {
    Form form = (Form) current();
    assertEquals("wasteof.j2me", form.getTitle());
    assertEquals("You have not signed in. Please sign in using the Login screen and then refresh this screen.", feed());
  }

  @Test
  public void logInWithWrongThenRightPassword() throws Exception {
    assertEquals("HTTP Error: 401", logIn("alice", "wrong"));
    // Login waits for the server off the event thread
    CountDownLatch release = hold("/session");
    // With /session held, press returns after settle while the request is still waiting, so the
    // info item still shows the earlier 401. That shows the event thread is not blocked.
    press("Login");
    StringItem info = (StringItem) ((Form) current()).get(2);
    assertEquals("HTTP Error: 401", info.getText());
    release.countDown();
    // Releasing makes the held handler answer 503 and remove its context, so the next login
    // reaches the normal handler.
    assertEquals("HTTP Error: 503", awaitText(info, "HTTP Error: 401"));
    assertEquals("Logged in successfully!", logIn("alice", "alice-pass"));
  }

  @Test
  public void refreshShowsFollowedPostsWithRepostAndNoHtml() throws Exception {
    // Waits for the feed load begun at start to set its text before signing in and refreshing.
    feed();
    logIn("alice", "alice-pass");
    press("Back");
    press("Refresh");
    String feed = feed();
    // Each entry is a newline, "@" and the poster, two spaces, the relative time and then the
    // content, for example "\n@bob  3 days ago\nLook at this one\n".
    assertTrue(feed, feed.startsWith("\n@bob  ") && feed.contains(" ago\nLook at this one\n"));
    assertTrue(feed, feed.contains("Reposted from @carol"));
    assertTrue(feed, feed.contains("Hello, wasteof!\nMy first post.\n"));
    assertFalse(feed, feed.contains("<"));
    // The server lists only posts by accounts the user follows, so alice's own posts never appear.
    assertFalse(feed, feed.contains("@alice"));
  }

  @Test
  public void feedOfAccountFollowingNobody() throws Exception {
    feed();
    logIn("carol", "carol-pass");
    press("Back");
    press("Refresh");
    assertEquals("No posts found.", feed());
  }

  @Test
  public void postNeedsLoginThenReachesFollowerAfterSecondLogin() throws Exception {
    // Before any login, Post shows an Alert instead of the post form, and OK dismisses it.
    press("Post");
    assertEquals("Authentication Required", ((Alert) current()).getTitle());
    press("OK");

    logIn("alice", "alice-pass");
    press("Back");
    press("Post");
    Form postForm = (Form) current();
    assertEquals("Post", postForm.getTitle());
    StringItem status = (StringItem) postForm.get(1);
    ((TextField) postForm.get(0)).setString("h\u00e9llo from the phone \u2665");
    CountDownLatch release = hold("/posts");
    press("Send");
    // The status starts empty and Send turns it to "Posting..." while the held request waits.
    assertEquals("Posting...", awaitText(status, ""));
    release.countDown();
    assertEquals("HTTP Error: 503", awaitText(status, "Posting..."));
    press("Send");
    // The second Send passes through "Posting..." again, so both texts are skipped before the
    // result is read.
    assertEquals("Post created!", awaitText(status, "HTTP Error: 503", "Posting..."));
    press("Back");

    logIn("bob", "bob-pass");
    press("Back");
    press("Refresh");
    // The server lists the newest posts first, so alice's fresh post heads bob's feed with the
    // time "just now".
    assertTrue(feed().startsWith("\n@alice  just now\nh\u00e9llo from the phone \u2665\n"));
  }

  @Test
  public void backReturnsToMainForm() throws Exception {
    Displayable main = current();
    press("Login");
    assertNotSame(main, current());
    press("Back");
    assertSame(main, current());

    logIn("alice", "alice-pass");
    press("Back");
    press("Post");
    assertNotSame(main, current());
    press("Back");
    assertSame(main, current());
  }

  @Test
  public void exitEndsMIDlet() throws Exception {
    press("Exit");
    // Once Exit has ended the MIDlet, the bridge no longer returns it as current.
    assertNotSame(lorroVio, MIDletBridge.getCurrentMIDlet());
  }

  private String logIn(String username, String password) throws Exception {
    // Opens the login form only when it is not already shown, so repeated logins from the login
    // form work, as in logInWithWrongThenRightPassword.
    if (!(current() instanceof Form && ((Form) current()).getTitle().equals("login"))) {
      press("Login");
    }
    Form loginForm = (Form) current();
    // The form holds the username field at index 0, the password field at 1 and the info
    // StringItem at 2.
    StringItem info = (StringItem) loginForm.get(2);
    // The reply is recognised by a change from this text, so a reply whose text equals the
    // previous one is returned at once, without waiting.
    String before = info.getText();
    ((TextField) loginForm.get(0)).setString(username);
    ((TextField) loginForm.get(1)).setString(password);
    press("Login");
    return awaitText(info, before);
  }

  // The feed item's text once the feed thread has set it
  private String feed() throws InterruptedException {
    return awaitText(lorroVio.stringItem, "Loading...");
  }

  // The item's text once a thread of the app has moved it past the texts it passes through
  private static String awaitText(StringItem item, String... passing) throws InterruptedException {
    // Up to 100 polls of 50 ms, about 5 seconds in all. After that the text is returned even if it
    // is still a passing value, and the caller's assertion then fails on it.
    for (int i = 0; i < 100 && Arrays.asList(passing).contains(item.getText()); i++) {
      Thread.sleep(50);
    }
    return item.getText();
  }

  // Holds the stand-in's next answer on that path until released, as a slow network does; it then answers 503
  private static CountDownLatch hold(String path) {
    CountDownLatch release = new CountDownLatch(1);
    // HttpServer hands a request to the context with the longest matching path, so this handler
    // takes the next request on the path ahead of the handler at "/".
    server.createContext(path, exchange -> {
      try {
        // The result of the wait is ignored, so after 10 seconds the request is answered even
        // without a release.
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that catching the exception cleared.
        Thread.currentThread().interrupt();
      }
      // Removed before answering, so only one request is held and later ones go back to the normal
      // handler.
      server.removeContext(path);
      // A length of -1 sends the status with no body.
      exchange.sendResponseHeaders(503, -1);
      exchange.close();
    });
    return release;
  }

  // Waits until the host's event thread has handled what was queued before
  private static void settle(Display display) throws InterruptedException {
    CountDownLatch handled = new CountDownLatch(1);
    // callSerially runs the countdown on the event thread after the events queued before it, so
    // the latch opens only once those have been handled.
    display.callSerially(handled::countDown);
    assertTrue(handled.await(10, TimeUnit.SECONDS));
  }

  private Displayable current() {
    return MIDletBridge.getMIDletAccess(lorroVio).getDisplayAccess().getCurrent();
  }

  // Presses the soft key of the current screen's command with that label, as the host does
  private void press(String label) throws InterruptedException {
    DisplayAccess display = MIDletBridge.getMIDletAccess(lorroVio).getDisplayAccess();
    Enumeration commands = display.getCurrentUI().getCommandsUI().elements();
    while (commands.hasMoreElements()) {
      Command command = ((CommandUI) commands.nextElement()).getCommand();
      if (command.getLabel().equals(label)) {
        // Calls the command handler the way the host does for a soft key, passing the screen that
        // is shown.
        display.commandAction(command, display.getCurrent());
        // settle is skipped once the press has ended this MIDlet, as Exit does.
        if (MIDletBridge.getCurrentMIDlet() == lorroVio) {
          settle(display.getDisplay());
        }
        return;
      }
    }
    throw new AssertionError("no command " + label + " on " + display.getCurrent());
  }
}
