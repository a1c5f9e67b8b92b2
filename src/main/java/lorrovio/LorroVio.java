/*
 * Runs a MIDP client for a social posting API: a main form shows the feed of posts from accounts
 * the signed-in user follows, a login form sends credentials to /session, and a post form sends
 * new posts to /posts. Command presses on every form reach commandAction, which routes them by
 * form and command; login and sending run on new threads, and first building the main form's text
 * item starts a feed fetch. A record store keeps the session token in record 1 and the username in
 * record 2; login writes them, and fetchData, handlePostCommand and sendPost read them. Feed JSON
 * becomes plain text through renderPost, which strips HTML and turns times into phrases through
 * TimeAgo.
 */
package lorrovio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import me.regexp.RE;
import me.regexp.RESyntaxException;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class LorroVio extends MIDlet implements CommandListener {
  /**
   * Set by pauseApp so startApp can tell a resume from the first start.
   */
  private boolean midletPaused = false;

  private Command exitCommand;
  private Form form;
  StringItem stringItem;
  private Command refreshCommand;
  private Command postCommand;
  private Command loginScreenCommand;
  private Command loginCommand;
  private Form postForm;
  private Form loginForm;
  private Command sendPostCommand;
  private TextField postTextField;
  private StringItem postStatusItem;
  private TextField loginUsernameField;
  private TextField loginPasswordField;
  private StringItem loginInfo;
  /**
   * Holds the last login name; the post form's text field is prefilled with it.
   */
  private String password;
  private String username = "";

  /**
   * Building the main form also builds its string item, which starts the first feed fetch.
   */
  public void startMIDlet() {
    switchDisplayable(null, getForm());
  }

  public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
    Display display = getDisplay();
    if (alert == null) {
      display.setCurrent(nextDisplayable);
    } else {
      display.setCurrent(alert, nextDisplayable);
    }
  }

  /**
   * Routes by the current form first, because the shared Back command is added to both the post
   * and login forms and must be told apart by its displayable.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (displayable == form) {
      if (command == exitCommand) {
        exitMIDlet();
      } else if (command == refreshCommand) {
        refreshData();
      } else if (command == postCommand) {
        handlePostCommand();
      }else if (command == loginScreenCommand) {
        switchDisplayable(null, getLoginForm());
      }
    } else if (displayable == postForm) {
      if (command == backToMainCommand) {
        switchDisplayable(null, getForm()); // Go back to the main form
      } else if (command == sendPostCommand) {
        // Sending runs on its own thread so this listener returns before the blocking HTTP call.
        new Thread() {
          public void run() {
            sendPost(); // Send the post when "Send" is pressed
          }
        }.start();
      }
    }  else if (displayable == loginForm) {
      if (command == backToMainCommand) {
        switchDisplayable(null, getForm()); // Go back to the main form
      } else if (command == loginCommand) {
        new Thread() {
          public void run() {
            login();
          }
        }.start();
      }
    }
  }

  /**
   * One instance is shared by the post and login forms; commandAction matches it by identity.
   */
  private final Command backToMainCommand = new Command("Back", Command.BACK, 0);

  public Command getExitCommand() {
    if (exitCommand == null) {
      exitCommand = new Command("Exit", Command.EXIT, 0);
    }
    return exitCommand;
  }

  /**
   * Refresh has priority 1, so the device may place it ahead of Post and Login, which both have
   * priority 2.
   */
  public Command getRefreshCommand() {
    if (refreshCommand == null) {
      refreshCommand = new Command("Refresh", Command.OK, 1);
    }
    return refreshCommand;
  }

  public Command getPostCommand() {
    if (postCommand == null) {
      postCommand = new Command("Post", Command.OK, 2);
    }
    return postCommand;
  }

  public Command getLoginScreenCommand() {
    if (loginScreenCommand == null) {
      loginScreenCommand = new Command("Login", Command.OK, 2);
    }
    return loginScreenCommand;
  }

  public Command getLoginCommand() {
    if (loginCommand == null) {
      loginCommand = new Command("Login", Command.OK, 1);
    }
    return loginCommand;
  }

  public Command getSendPostCommand() {
    if (sendPostCommand == null) {
      sendPostCommand = new Command("Send", Command.OK, 1); // "Send" command
    }
    return sendPostCommand;
  }

  /**
   * Created once; later calls reset the text field to the username and clear the status, so each
   * visit starts fresh.
   */
  public Form getPostForm() {
    if (postForm == null) {
      postForm = new Form("Post");

      // Adding a widget (a text field for composing post) to the posting screen
      postTextField = new TextField("What's on your mind?", username, 30, TextField.ANY); // New text field for composing the post
      postStatusItem = new StringItem("", "");
      postForm.append(postTextField);
      postForm.append(postStatusItem);
      // Adding commands
      postForm.addCommand(backToMainCommand); // "Back" command
      postForm.addCommand(getSendPostCommand()); // "Send" command

      postForm.setCommandListener(this);
    } else {
      postTextField.setString(username);
      postStatusItem.setText("");
    }
    return postForm;
  }

  /**
   * Created once; later calls only clear the status line and keep the typed username and password.
   */
  public Form getLoginForm() {
    if (loginForm == null) {
      loginForm = new Form("login");

      loginUsernameField = new TextField("Username:", "", 30, TextField.ANY);
      loginPasswordField = new TextField("Password:", "", 30, TextField.PASSWORD);
      loginInfo = new StringItem("", "");
      // Adding commands
      loginForm.addCommand(backToMainCommand); // "Back" command
      loginForm.addCommand(getLoginCommand()); // "Login" command

      loginForm.setCommandListener(this);
      loginForm.append(loginUsernameField);
      loginForm.append(loginPasswordField);
      loginForm.append(loginInfo);

    } else {
      loginInfo.setText("");
    }
    return loginForm;
  }

  /**
   * Copies the post text into username and reloads the feed.
   */
  private void savePost() {
    username = postTextField.getString();
    refreshData();
  }

  /**
   * Runs on a background thread and sets loginInfo only when done, with the success text or the
   * first error met.
   */
  private void login() {
    HttpConnection connA = null;
    OutputStream outA = null;
    InputStream inA = null;
    String showData = "";

    // Read before the request so username also holds the name written to record 2 below.
    username = loginUsernameField.getString();
    password = loginPasswordField.getString();

    try {
      String url = getApiUrl() + "/session";
      connA = (HttpConnection) Connector.open(url);
      connA.setRequestMethod(HttpConnection.POST);
      connA.setRequestProperty("User-Agent",
          "Mozilla/5.0 (X11; Linux x86_64; rv:130.0) Gecko/20100101 Firefox/130.0");
      connA.setRequestProperty("Content-Type", "application/json");
      connA.setRequestProperty("Accept", "application/json");

      // The request body is a JSON object with username and password keys, sent as UTF-8 bytes,
      // for example {"username":"a","password":"b"}.
      JSONObject authData = new JSONObject();
      try {
        authData.put("username", username);
        authData.put("password", password);
      } catch (JSONException e) {
        showData = "Error: " + e;
        loginInfo.setText(showData);
      }

      // Get the OutputStream
      outA = connA.openOutputStream();
      // Write the JSON string
      outA.write(authData.toString().getBytes("UTF-8"));
      outA.flush();

      // Get the HTTP response code
      int responseCode = connA.getResponseCode();

      if (responseCode == HttpConnection.HTTP_OK) {
        inA = connA.openInputStream();
        int ch;
        StringBuffer response = new StringBuffer();
        // Each byte read becomes one char of the response text.
        while ((ch = inA.read()) != -1) {
          response.append((char) ch);
        }
        String jsonResponse = response.toString();

        try {
          JSONObject jsonObject = new JSONObject(jsonResponse);
          // getString throws JSONException when the response has no token key, which ends in the
          // JSON parsing error message.
          String token = jsonObject.getString("token");
          String error;
          if (!"".equals(token)) {
            showData = "Logged in successfully!";
            try {
              recordStore = RecordStore.openRecordStore("lorrovio", true);
              byte[] tokenByteData = token.getBytes("UTF-8");
              byte[] usernameByteData = username.getBytes("UTF-8");
              // An empty store gets the token then the username as new records, so a fresh store
              // gives them ids 1 and 2; otherwise those two ids are overwritten in place.
              if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(tokenByteData, 0, tokenByteData.length);
                recordStore.addRecord(usernameByteData, 0, usernameByteData.length);
              } else {
                recordStore.setRecord(1, tokenByteData, 0, tokenByteData.length);
                recordStore.setRecord(2, usernameByteData, 0, usernameByteData.length);
              }
              System.out.println("Record added.");
            } catch (RecordStoreException e) {
              System.out.println("Error: Could not access data: " + e.getMessage());
            } catch (UnsupportedEncodingException e) {
              System.out.println("Error: Encoding error: " + e.getMessage());
            }
          } else {
            // Handle error
            error = jsonObject.getString("token");
            if (!"".equals(error)) {
              showData = error;
            }
          }

        } catch (JSONException je) {
          showData = "JSON Parsing Error: " + je.getMessage();
          je.printStackTrace();
        }
      } else {
        // Any status other than 200, including other 2xx codes, counts as failure.
        showData = "HTTP Error: " + responseCode;
      }
    } catch (IOException e) {
      showData = "Network error: " + e.getMessage();
      e.printStackTrace();
    } finally {
      try {
        if (inA != null) {
          inA.close();
        }
        if (connA != null) {
          connA.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Runs after the finally block, so the message shows whether the request worked or not.
    loginInfo.setText(showData);
  }

  public Form getForm() {
    if (form == null) {
      // getStringItem runs here, so creating the main form starts the first fetch.
      form = new Form("wasteof.j2me", new Item[] { getStringItem() });
      form.addCommand(getExitCommand());
      form.addCommand(getRefreshCommand());
      form.addCommand(getPostCommand());
      form.addCommand(getLoginScreenCommand());
      form.setCommandListener(this);
    }
    return form;
  }

  /**
   * Shared by the UI and background threads; several methods reopen it by name, and destroyApp
   * closes whatever it holds at exit.
   */
  RecordStore recordStore = null;

  public StringItem getStringItem() {
    if (stringItem == null) {
      // Shows "Loading..." until fetchData's result replaces it.
      stringItem = new StringItem("Your Feed\n", "Loading...");
      fetchData();
    }
    return stringItem;
  }

  public synchronized Display getDisplay() {
    return Display.getDisplay(this);
  }

  // The API's address: the JAD attribute Wasteof-API, else wasteof.money itself
  private String getApiUrl() {
    // getAppProperty returns null when the attribute is absent from the descriptor and manifest.
    String apiUrl = getAppProperty("Wasteof-API");
    return apiUrl == null ? "https://api.wasteof.money" : apiUrl;
  }

  /**
   * Clears the screen, closes the record store through destroyApp, then tells the platform the
   * MIDlet is done.
   */
  public void exitMIDlet() {
    switchDisplayable(null, null);
    destroyApp(true);
    notifyDestroyed();
  }

  public void startApp() {
    // On a resume only the main form is shown again; the first start also opens the record store,
    // creating it if missing.
    if (midletPaused) {
      switchDisplayable(null, getForm());
    } else {
      startMIDlet();
      try {
        recordStore = RecordStore.openRecordStore("lorrovio", true);
      } catch (RecordStoreException e) {
        showAlert("Error", "Could not access data: " + e.getMessage());
      }
    }
    midletPaused = false;
  }

  public void pauseApp() {
    midletPaused = true;
  }

  public void destroyApp(boolean unconditional) {
    if (recordStore != null) {
      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
        System.err.println("Error closing record store: " + e.getMessage());
      }
    }
  }

  /**
   * Reads the stored username on a background thread, fetches and renders that user's feed, then
   * hands the text to the UI thread.
   */
  private void fetchData() {
    new Thread() {
      public void run() {
        String postData = "";
        try {
          recordStore = RecordStore.openRecordStore("lorrovio", true);
          if (recordStore == null) {
            postData = "Error: Could not initialize data storage. Please restart the application.";
          } else if (recordStore.getNumRecords() == 0) {
            postData = "You have not signed in. Please sign in using the Login screen and then refresh this screen.";
          } else {
            byte[] tokenRecordData = recordStore.getRecord(1);
            String token = new String(tokenRecordData, "UTF-8");

            byte[] usernameRecordData = recordStore.getRecord(2);
            String username = new String(usernameRecordData, "UTF-8");
            postData = getWasteofPostData(username);
          }
        } catch (RecordStoreException e) {
          postData = "Error accessing stored data: " + e.getMessage();
        } catch (Exception e) {
          postData = "An unexpected error occurred: " + e.getMessage();
          e.printStackTrace();
        }

        final String resultData = postData;
        // callSerially runs the update on the display's event thread, after pending UI events.
        getDisplay().callSerially(new Runnable() {
          public void run() {
            if (stringItem != null) {
              stringItem.setText(resultData);
            } else {
              System.err.println("Error: stringItem is null during UI update.");
            }
          }
        });
      }
    }.start();
  }

  /**
   * Requires stringItem to exist already, which holds once the main form is built, since that is
   * the only form with a Refresh command.
   */
  private void refreshData() {
    // Clear previous data and show loading message
    stringItem.setText("Loading...");
    // Fetch new data
    fetchData();
  }

  private void showAlert(String title, String message) {
    Alert alert = new Alert(title, message, null, AlertType.ERROR);
    alert.setTimeout(Alert.FOREVER);
    switchDisplayable(alert, getForm());
  }

  /**
   * Example: "<p>hi</p><p>yo</p>" becomes "<p>hi\n<p>yo\n" after the first pass and "hi\nyo\n"
   * after the tag removal.
   */
  private String sanitizeContent(String content) {
    try {
      RE pTagReplacer = new RE("</p>");
      content = pTagReplacer.subst(content, "\n", 0);

      // Matches any run from "<" to the next ">", so every tag is removed, including "<br>".
      RE tagRemover = new RE("<[^>]+>");
      content = tagRemover.subst(content, "", 0);
    } catch (RESyntaxException e) {
      content = "Error removing HTML: " + e.getMessage();
    }
    return content;
  }

  /**
   * Keys missing from the post count as 0; loves 3, comments 0, reposts 1 gives three
   * symbol-prefixed numbers: 3, 0 and 1.
   */
  private String renderStats(JSONObject post) {
    int loves = post.optInt("loves", 0);
    int comments = post.optInt("comments", 0);
    int reposts = post.optInt("reposts", 0);

    return "\u2665 " + loves + " \ud83d\udcac " + comments + " \u267b\ufe0f " + reposts;
  }

  /**
   * Any JSONException, such as a post without a poster object, replaces the whole post's text with
   * one error line.
   */
  private String renderPost(JSONObject post) {
    String renderedPost = "";
    try {
      JSONObject posterObject = post.getJSONObject("poster");
      String posterName = posterObject.optString("name", "Unknown User");
      String content = post.optString("content", "No content");
      long postedTime = post.optLong("time", 0);

      // The API time is in milliseconds and timeAgo wants seconds: 1,700,000,000,000 becomes
      // 1,700,000,000; a missing time gives 0, which reads as many years ago.
      renderedPost += "@" + posterName + "  " + TimeAgo.timeAgo(postedTime / 1000L) + "\n";
      renderedPost += sanitizeContent(content) + "\n";
      renderedPost += renderStats(post) + "\n";

      // optJSONObject returns null when there is no repost or it is not an object, so plain posts
      // skip the nested block.
      JSONObject repost = post.optJSONObject("repost");
      if (repost != null) {
        renderedPost += "--------------------------------------------\n";
        JSONObject reposterObject = repost.getJSONObject("poster");
        String repostedContent = repost.optString("content", "No content");
        long repostTime = repost.optLong("time", 0);
        renderedPost += "Reposted from @" + reposterObject.optString("name", "Unknown User") + "  "
            + TimeAgo.timeAgo(repostTime / 1000L) + "\n";
        renderedPost += sanitizeContent(repostedContent) + "\n";
      }
      renderedPost += "=============================\n";

    } catch (JSONException e) {
      return "Error: " + e;
    }

    return renderedPost;
  }

  /**
   * Downloads the followed-accounts feed for the given user and returns either the rendered text
   * or an error message, never null.
   */
  final String getWasteofPostData(String username) {
    HttpConnection connA = null;
    InputStream inA = null;
    String postData = "Failed to get post data.";

    try {
      // The username is inserted into the path exactly as stored.
      String url = getApiUrl() + "/users/" + username + "/following/posts";
      connA = (HttpConnection) Connector.open(url);
      connA.setRequestMethod(HttpConnection.GET);
      connA.setRequestProperty("User-Agent",
          "Mozilla/5.0 (X11; Linux x86_64; rv:130.0) Gecko/20100101 Firefox/130.0");

      int responseCode = connA.getResponseCode();
      if (responseCode == HttpConnection.HTTP_OK) {
        inA = connA.openInputStream();
        // Decoded as UTF-8 so multibyte characters in posts arrive whole.
        InputStreamReader reader = new InputStreamReader(inA, "UTF-8");
        int ch;
        StringBuffer response = new StringBuffer();
        while ((ch = reader.read()) != -1) {
          response.append((char) ch);
        }
        String jsonResponse = response.toString();
        try {
          // Starts with a newline so the first post begins below the "Your Feed" label; each post
          // is then appended in array order.
          String renderedPostData = "\n";
          JSONObject jsonObject = new JSONObject(jsonResponse);
          JSONArray postsArray = jsonObject.getJSONArray("posts");
          // An empty "posts" array gives "No posts found."; a missing one throws and gives the
          // parsing error.
          if (postsArray.length() > 0) {
            for (int i = 0; i < postsArray.length(); i++) {
              JSONObject post = postsArray.getJSONObject(i);
              renderedPostData += renderPost(post);
            }
            postData = renderedPostData;
          } else {
            postData = "No posts found.";
          }
        } catch (JSONException je) {
          postData = "JSON Parsing Error: " + je.getMessage();
          je.printStackTrace();
        }
      } else {
        postData = "HTTP Error: " + responseCode;
      }
    } catch (IOException e) {
      postData = "Network error: " + e.getMessage();
      e.printStackTrace();
    } finally {
      try {
        if (inA != null) {
          inA.close();
        }
        if (connA != null) {
          connA.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return postData;
  }

  /**
   * Any stored record counts as being logged in; without one an alert shows and the main form
   * stays.
   */
  private void handlePostCommand() {
    try {
      this.recordStore = RecordStore.openRecordStore("lorrovio", true);
      if (this.recordStore != null && this.recordStore.getNumRecords() > 0) {
        switchDisplayable(null, getPostForm());
      } else {
        showAlert("Authentication Required", "Please log in before posting.");
      }
    } catch (RecordStoreException e) {
      showAlert("Error", "Could not access authentication data: " + e.getMessage());
    }
  }

  /**
   * Runs on a background thread: shows "Posting...", reads the token from record 1, sends the text
   * as {"post": ...}, and shows the result in the post form.
   */
  private void sendPost() {
    System.out.println("Send Post command button pressed!");

    postStatusItem.setText("Posting...");
    String postContent = postTextField.getString();

    System.out.println("Post Content: " + postContent); // Optional: print the post content to console for debugging

    // HTTP Connection and response handler
    HttpConnection connA = null;
    OutputStream outA = null;
    InputStream inA = null;
    String statusData = "";
    try {
      // Stays empty when the store has no records or cannot be read, and the request below still
      // goes out with it.
      String token = "";
      try {
        recordStore = RecordStore.openRecordStore("lorrovio", true);
        if (this.recordStore == null) {
          statusData = "Error: Could not initialize data storage. Please restart the application.";
        } else if (this.recordStore.getNumRecords() == 0) {
          statusData = "You have not signed in. Please sign in using the Login screen and then refresh this screen.";
        } else {
          byte[] tokenRecordData = this.recordStore.getRecord(1);
          token = new String(tokenRecordData, "UTF-8");
        }
      } catch (RecordStoreException e) {
        statusData = "Error accessing stored data: " + e.getMessage();
      } catch (Exception e) {
        statusData = "An unexpected error occurred: " + e.getMessage();
        e.printStackTrace();
      }

      String url = getApiUrl() + "/posts";
      connA = (HttpConnection) Connector.open(url);
      connA.setRequestMethod(HttpConnection.POST);
      connA.setRequestProperty("User-Agent",
          "Mozilla/5.0 (X11; Linux x86_64; rv:130.0) Gecko/20100101 Firefox/130.0");
      connA.setRequestProperty("Content-Type", "application/json");
      connA.setRequestProperty("Accept", "application/json");
      // The stored token is sent as the whole Authorization value, with no scheme prefix.
      connA.setRequestProperty("Authorization", token);

      JSONObject postData = new JSONObject();
      try {
        postData.put("post", postContent);
      } catch (JSONException e) {
        statusData = "Error: " + e;
        postStatusItem.setText(statusData);
      }
      System.out.println(postData);

      // Get the OutputStream
      outA = connA.openOutputStream();
      // Write the JSON string
      outA.write(postData.toString().getBytes("UTF-8"));
      outA.flush();

      // Get the HTTP response code
      int responseCode = connA.getResponseCode();

      // Only 200 counts as success; any status message set while reading the token is replaced
      // here by the response result.
      if (responseCode == HttpConnection.HTTP_OK) {
        statusData = "Post created!";
      } else {
        statusData = "HTTP Error: " + responseCode;
      }
    } catch (IOException e) {
      statusData = "Network error: " + e.getMessage();
      e.printStackTrace();
    } finally {
      try {
        if (inA != null) {
          inA.close();
        }
        if (connA != null) {
          connA.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    postStatusItem.setText(statusData);
  }

}
