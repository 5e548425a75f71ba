/*
 * Exercises the photo_node_erynn Processing sketch end to end by starting it for real, posting
 * mouse and key events through postEvent, and reading its fields once frames have passed. Each
 * test gets a fresh sketch, started in start and stopped in stop, plus a temporary folder where
 * photos writes blank PNGs of known sizes for folderSelected to load. Helpers wait on frameCount
 * rather than fixed sleeps, and click, drag and type each end with settle so assertions read state
 * after the events were handled. Swing dialogs raised by the sketch are found among the open
 * windows and answered by answer.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Drives the real sketch under a display (Xvfb on CI), with events as Processing hands them on.
class photo_node_erynnTest {
  @TempDir Path dir;
  photo_node_erynn sketch = new photo_node_erynn();

  @BeforeEach void start() throws Exception {
    // runSketch starts the sketch's own window and animation thread; waiting for frameCount above
    // 1 means setup and at least one draw have run before a test posts events.
    PApplet.runSketch(new String[]{"photo_node_erynn"}, sketch);
    waitFor(() -> sketch.frameCount > 1);
  }

  @AfterEach void stop() {
    // Stops the animation thread and hides the window so it does not stay open after the test.
    sketch.getSurface().stopThread();
    sketch.getSurface().setVisible(false);
  }

  void waitFor(BooleanSupplier check) throws Exception {
    // Polls every 10 ms for up to 10 seconds; the assertion inside fails the test with "timed out"
    // once the deadline passes while check still returns false.
    for (long end = System.currentTimeMillis() + 10000; !check.getAsBoolean(); Thread.sleep(10)) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
    }
  }

  void settle() throws Exception {
    int frame = sketch.frameCount;
    // Waits for two frame increments, not one: the frame in progress when settle is called may
    // already have taken its queued events, so only the frame after it is sure to have handled
    // everything posted before the call.
    waitFor(() -> sketch.frameCount > frame + 1);
  }

  void mouse(int action, PVector at) {
    // No native source, time and modifiers 0, the left button and a count of 1; coordinates are
    // truncated to int.
    sketch.postEvent(new MouseEvent(null, 0, action, 0, (int) at.x, (int) at.y, PApplet.LEFT, 1));
  }

  void press(PVector at) {
    // The MOVE sets the mouse position to the target before the press.
    mouse(MouseEvent.MOVE, at);
    mouse(MouseEvent.PRESS, at);
  }

  void click(PVector at) throws Exception {
    press(at);
    mouse(MouseEvent.RELEASE, at);
    settle();
  }

  void click(photo_node_erynn.Button button) throws Exception {
    click(inside(button.pos));
  }

  PVector inside(PVector corner) {
    // Offsets 5 pixels right and down from a top-left corner, so a button at (20, 40) is clicked
    // at (25, 45), inside rather than on its edge.
    return PVector.add(corner, new PVector(5, 5));
  }

  void drag(PVector from, PVector to) throws Exception {
    press(from);
    // A single DRAG event carries the whole move, and the release comes at the same point.
    mouse(MouseEvent.DRAG, to);
    mouse(MouseEvent.RELEASE, to);
    settle();
  }

  void type(String keys) throws Exception {
    for (char key : keys.toCharArray()) {
      sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key));
    }
    settle();
  }

  PVector onScreen(photo_node_erynn.Node node) {
    // Node positions are in photo coordinates; adding the pan shift gives where the node is on
    // screen.
    return PVector.add(node.pos, sketch.shift);
  }

  void moveAllNodes() throws Exception {
    for (photo_node_erynn.Node node : sketch.nodes) {
      drag(onScreen(node), PVector.add(onScreen(node), new PVector(10, 10)));
    }
  }

  File photos(String... names) throws Exception {
    for (int i = 0; i < names.length; i++) {
      // Widths drop by 100 per name, so the first name gets 1240 x 800, the second 1140 and the
      // third 1040; tests tell which photo is shown by its width.
      ImageIO.write(new BufferedImage(1240 - 100 * i, 800, BufferedImage.TYPE_INT_RGB), "png", dir.resolve(names[i]).toFile());
    }
    return dir.toFile();
  }

  void load(String... names) throws Exception {
    sketch.folderSelected(photos(names));
    settle();
  }

  // Clicks the button with this text on the dialog that is showing, and returns the dialog's message.
  String answer(String choice) throws Exception {
    // A one-element array lets the polling lambda store the pane it finds.
    JOptionPane[] pane = new JOptionPane[1];
    waitFor(() -> {
      for (Window window : Window.getWindows()) {
        // Keeps the first JOptionPane found in a showing window.
        if (pane[0] == null && window.isShowing()) {
          pane[0] = find(window, JOptionPane.class, null);
        }
      }
      return pane[0] != null;
    });
    AbstractButton button = find(pane[0], AbstractButton.class, choice);
    // Clicks on the Swing event thread; the message is read without waiting for the click to run.
    SwingUtilities.invokeLater(button::doClick);
    return pane[0].getMessage().toString();
  }

  <T extends Component> T find(Container parent, Class<T> type, String text) {
    // Depth-first search, checking each child before its descendants; a non-null text casts the
    // match to AbstractButton, so text is only meant for button types.
    for (Component child : parent.getComponents()) {
      if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
        return type.cast(child);
      }
      T found = child instanceof Container ? find((Container) child, type, text) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test void startsWithItsButtonsAndNoNodes() {
    assertEquals("Photo Folder", sketch.inputButton.label);
    assertEquals("Save Data", sketch.outputButton.label);
    assertEquals("Skip Photo", sketch.skipButton.label);
    assertEquals("Quit", sketch.quitButton.label);
    assertEquals(0, sketch.nodes.length);
    // The pixel at (5, 100) near the left edge is expected to be the side pane's gray 200.
    assertEquals(sketch.color(200), sketch.get(5, 100), "side pane drawn");
  }

  @Test void loadsTheFirstPhotoInPathOrder(@TempDir Path empty) throws Exception {
    sketch.folderSelected(empty.toFile());
    click(sketch.skipButton);
    assertNull(sketch.files, "an empty folder loads nothing");
    // Written widths are b 1240, c 1140, a 1040, so a width of 1040 shows a.png came first after
    // sorting; centering it gives half the window minus (520, 400).
    load("b.png", "c.png", "a.png");
    assertEquals(List.of("a.png", "b.png", "c.png"), List.of(sketch.files).stream().map(File::getName).toList());
    assertEquals(1040, sketch.currentImage.width);
    assertEquals(new PVector(sketch.width / 2 - 520, sketch.height / 2 - 400), sketch.shift);
    for (int i = 0; i < 8; i++) {
      assertEquals(new PVector(sketch.defaultx[i], sketch.defaulty[i]), sketch.nodes[i].pos);
    }
    assertEquals(19, sketch.boxes.length);
    assertEquals(5, sketch.radios.length);
    assertEquals("Move All Nodes", sketch.nextButton.label);
  }

  @Test void dragsNodesInsideThePhotoAndPansElsewhere() throws Exception {
    // A non-image file that sorts after a.png becomes the second entry.
    Files.writeString(dir.resolve("notes.txt"), "no photo");
    load("a.png");
    PVector shift = sketch.shift.copy();
    // A drag near the top right, off the photo, pans the view by the drag, (30, 20).
    drag(new PVector(sketch.width - 100, 30), new PVector(sketch.width - 70, 50));
    assertEquals(PVector.add(shift, new PVector(30, 20)), sketch.shift);

    photo_node_erynn.Node hinge = sketch.nodes[0];
    drag(onScreen(hinge), PVector.add(sketch.shift, new PVector(300, 400)));
    assertEquals(new PVector(300, 400), hinge.pos);
    // The photo is 1240 by 800, so a target of (-50, 2000) is clamped to its edge at (0, 800).
    drag(onScreen(hinge), PVector.add(sketch.shift, new PVector(-50, 2000)));
    assertEquals(new PVector(0, 800), hinge.pos);
    assertEquals("Move All Nodes", sketch.nextButton.label);

    moveAllNodes();
    assertEquals("Next Photo", sketch.nextButton.label);

    click(sketch.nextButton);
    assertNull(sketch.currentImage, "notes.txt");
    // With no image loaded, dragging a node leaves it at its default.
    drag(onScreen(sketch.nodes[0]), new PVector(300, 400));
    assertEquals(new PVector(sketch.defaultx[0], sketch.defaulty[0]), sketch.nodes[0].pos);
  }

  @Test void boxesTakeOnlyTheirCharactersAndEscDoesNotQuit() throws Exception {
    load("a.png");
    click(inside(sketch.boxes[1].pos));
    // The number box drops 'a' and '.', and the backspace removes the 2, leaving "13".
    type("1a.2\b3");
    assertEquals("13", sketch.boxes[1].contents);
    click(inside(sketch.boxes[0].pos));
    type("Ab 3_!\b");
    assertEquals("Ab", sketch.boxes[0].contents);
    // Esc would close a Processing sketch by default; here it must not.
    type("\u001b");
    assertFalse(sketch.exitCalled());
  }

  @Test void damageButtonsAreExclusiveAndEndTheRow() throws Exception {
    load("a.png");
    click(sketch.radios[1]);
    click(sketch.radios[3]);
    for (int i = 0; i < 5; i++) {
      assertEquals(i == 3, sketch.radios[i].active);
    }
    // The data row ends with the index of the chosen damage button.
    assertTrue(sketch.getDataString().endsWith(",3"));
  }

  @Test void nextPhotoWaitsForAllNodesAndKeepsTheUser() throws Exception {
    load("a.png", "b.png");
    click(inside(sketch.boxes[0].pos));
    type("ann");
    // No node has been moved yet, so Next Photo does nothing and the index stays 0.
    click(sketch.nextButton);
    assertEquals(0, sketch.currentImageIndex);

    moveAllNodes();
    String row = sketch.getDataString();
    click(sketch.nextButton);
    assertEquals(1, sketch.data.size());
    // A split limit of 3 compares everything after the second comma, skipping the file and
    // datetime fields, since the datetime is taken when the row is stored.
    assertEquals(row.split(",", 3)[2], sketch.data.get(0).split(",", 3)[2], "row after its datetime");
    assertEquals(1, sketch.currentImageIndex);
    assertEquals(1140, sketch.currentImage.width);
    assertEquals(new PVector(sketch.defaultx[0], sketch.defaulty[0]), sketch.nodes[0].pos);
    assertEquals("ann", sketch.boxes[0].contents);

    moveAllNodes();
    // b.png is the last photo, so a further Next Photo leaves the index and stored rows unchanged.
    click(sketch.nextButton);
    assertEquals(1, sketch.currentImageIndex);
    assertEquals(1, sketch.data.size());
  }

  @Test void skipRecordsASpacerRow() throws Exception {
    load("a.png", "b.png");
    click(sketch.skipButton);
    assertTrue(sketch.data.get(0).matches("a\\.png,\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,1"), sketch.data.get(0));
    assertEquals(1, sketch.currentImageIndex);
  }

  @Test void savesHeaderRowsAndTheCurrentPhoto() throws Exception {
    load("a.png", "b.png");
    click(sketch.skipButton);
    // Given "out", the sketch writes out.csv.
    sketch.outputSelected(dir.resolve("out").toFile());
    List<String> lines = Files.readAllLines(dir.resolve("out.csv"));
    assertEquals("File,Datetime,Spacer,HingeX,HingeY,CreaseX,CreaseY,POC1X,POC1Y,POC2X,POC2Y,BFD1X,BFD1Y,BFD2X,BFD2Y,"
        + "Extra1X,Extra1Y,Extra2X,Extra2Y,User,HeelX,HeelY,D1X,D1Y,D2X,D2Y,D3X,D3Y,D4aX,D4aY,D4bX,D4bY,"
        + "A1X,A1Y,A2X,A2Y,A3X,A3Y,Damage", lines.get(0));
    assertEquals(sketch.data.get(0), lines.get(1));
    // The photo being shown, b.png, follows the stored rows as a third line.
    assertTrue(lines.get(2).startsWith("b.png,"));
    assertEquals(3, lines.size());

    // Saving beneath out.csv, which is a file, fails; it runs on its own thread so this thread
    // stays free to find and answer the error dialog before joining it.
    Thread save = new Thread(() -> sketch.outputSelected(dir.resolve("out.csv/in.csv").toFile()));
    save.start();
    assertTrue(answer("OK").startsWith("Could not save output file!"));
    save.join();
  }

  @Test void quitAsksAndNoKeepsRunning() throws Exception {
    // Only a press is posted, with no settle; answer then waits for the dialog instead.
    press(inside(sketch.quitButton.pos));
    assertEquals("Are you sure you want to quit?  Unsaved data will be lost", answer("No"));
    settle();
    assertFalse(sketch.exitCalled());
  }
}
