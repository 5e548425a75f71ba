/*
 * A full-screen Processing sketch for annotating a folder of photos, one at a time. The user picks
 * a folder, drags eight coloured marker nodes onto each image, types values into the side-pane
 * text boxes, picks one of five damage buttons, then advances; each photo left behind becomes a
 * CSV row buffered in data, and the whole table is written out on Save Data. Drawing is on demand:
 * event handlers set updateNextFrame, and draw calls update only when it is set. Node positions
 * are kept in image coordinates, and shift converts between screen and image space.
 */
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class photo_node_erynn extends PApplet {

/**
 * Sorted by absolute path in folderSelected; stays null until a folder is chosen, which next,
 * getSpacerString and getDataString check before using it.
 */
File[] files;

/**
 * Starts as an empty array in setup, so the loops in update and mousePressed do nothing before the
 * first folder is loaded.
 */
Node[] nodes;
TextBox[] boxes;

//instantiate 5 buttons for damage value
Button[] radios;

//create arrays for default values for x and y coords for each node
int[] defaultx = {200, 316, 1057, 1057, 1040, 1200, 500, 500};
/**
 * Parallel to the node order built in reset; allNodesMoved compares against these, so a node still
 * on either default coordinate blocks Next.
 */
int[] defaulty = {450, 450, 279, 571, 350, 350, 651, 700};

PImage currentImage;
int currentImageIndex;

/**
 * mousePressed keeps at most one of activeNode and activeBox set, clearing the other when one is
 * chosen.
 */
Node activeNode;
TextBox activeBox;

Button inputButton;
Button outputButton;
Button nextButton;
Button quitButton;
Button skipButton;

/**
 * Empty until a save succeeds; it is then offered as the starting file in the save dialog.
 */
String defaultOutputFile;

int sidePaneWidth = 155;

/**
 * Screen offset of the image's top-left corner; subtracting it from mouse coordinates gives image
 * coordinates.
 */
PVector shift;

boolean updateNextFrame = false;

ArrayList<String> data = new ArrayList<String>();

public void setup() {
  inputButton = new Button(new PVector(10, 10), "Photo Folder");
  outputButton = new Button(new PVector(10, 50), "Save Data");
  nextButton = new Button(new PVector(10, height-80), "");
  skipButton = new Button(new PVector(10, height-120), "Skip Photo");
  quitButton = new Button(new PVector(10, height-40), "Quit");
  boxes = new TextBox[0];
  nodes = new Node[0];
  radios = new Button[0];
  shift = new PVector(0, 0);
  updateNextFrame = true;
  defaultOutputFile = "";
}

/**
 * The image and nodes are drawn inside one translate so panning moves them together; the side pane
 * is drawn afterwards in screen coordinates, over the image's left strip.
 */
public void update() {
  background(100);
  pushMatrix();
  translate(shift.x, shift.y);
  if (currentImage != null) {
    image(currentImage, 0, 0);
  }
  for (Node node : nodes) {
    node.display();
  }
  popMatrix();

  fill(200);
  stroke(200);
  rect(0, 0, sidePaneWidth, height);
  for (TextBox box : boxes) {
    box.display();
  }

  for (int s = 0; s < radios.length; s++) {
    radios[s].display();
  }

  inputButton.display();
  outputButton.display();
  nextButton.display();
  skipButton.display();
  quitButton.display();




  if (files != null && files[currentImageIndex] != null) {  //Display current file name
    text(files[currentImageIndex].getName(), 10, height-140);
  }
}

public void reset() {
  //Refresh everything
  nodes = new Node[8];

  String[] nodeLabels = {"Hinge", "Crease", "POC1", "POC2", "BFD1", "BFD2", "Extra1", "Extra2"};
  int green = color(0, 255, 0);
  int yellow = color(255, 255, 0);
  int pink = color(255, 192, 203);
  int blue = color(15, 82, 186);
  int[] colors = {green, green, pink, pink, blue, blue, yellow, yellow};
  for (int i = 0; i < nodes.length; i++) {
    nodes[i] = new Node(new PVector(defaultx[i], defaulty[i]), colors[i], nodeLabels[i]);
  }
  // set up relative positioning of some nodes; default is "right". Used when displaying text
  nodes[0].rel_pos = "above";
  nodes[1].rel_pos = "above";
  activeNode = null;

  //Create Text boxes for the dimensions.
  String user = "";
  // The User box is rebuilt on every photo, so its text is copied first to carry the name over.
  if (boxes != null && boxes.length > 0 && boxes[0] != null) {
    user = boxes[0].contents;
  }
  boxes = new TextBox[19];
  boxes[0] = new TextBox(new PVector(10, 150), sidePaneWidth-20, "User");
  boxes[0].numeric = false;
  boxes[0].contents = user;
  int i = 1;
  for (String label : new String[]{"Heel", "D1", "D2", "D3", "D4a", "D4b", "A1", "A2", "A3"}) {
    // i/2 turns each X/Y pair into a row: i=1 gives y 200, i=3 gives 250, i=17 gives 600, for 1 +
    // 9×2 = 19 boxes.
    int boxY = 200 + (i/2)*50;
    boxes[i] = new TextBox(new PVector(5, boxY), 70, label + "X"); 
    boxes[i+1] = new TextBox(new PVector(80, boxY), 70, label + "Y");

    i+=2;
  }

  //position and create the 5 radio buttons
  radios = new Button[5];
  String[] radioLabels = {"0%", "<1%", "1-5%", "6-25%", ">25%"};
  for (i=0; i < radios.length; i++) {
    // Buttons sit at y 700, 740 … 860; the index shown in the label is what getDataString writes
    // as the damage value.
    radios[i] = new Button(new PVector(5, 700+i*40), i+": " + radioLabels[i]);
    radios[i].buttonWidth = 75;
  }
  nextButton.label = "Move All Nodes";

  if (currentImage != null) {
    // Centres the image, e.g. a 1920-wide screen and a 1000-wide image give shift.x = 460.
    shift = new PVector(width/2 - currentImage.width/2, height/2 - currentImage.height/2);
  } else {
    shift = new PVector(0, 0);
  }
}

/**
 * Returns false at the first length or element mismatch, true for two empty arrays.
 */
public boolean arrEQ(int[] a, int[] b) {
  if (a.length != b.length) {
    return false;
  }
  for (int i = 0; i < a.length; i++) {
    if (a[i] != b[i]) {
      return false;
    }
  }
  return true;
}

public boolean allNodesMoved() {
  // Check each node, if it is NOT moved, return false
  // If either x or y of a node still equals its default, return false
  for (int i=0; i < nodes.length; i++) {
    // Exact float-to-int comparison: a node moved only horizontally, or dropped back on a default
    // coordinate, still counts as unmoved.
    if (nodes[i].pos.x == defaultx[i]) {
      return false;
    }
    if (nodes[i].pos.y == defaulty[i]) {
      return false;
    }
  }
  return true;
}

/**
 * Checks nodes first, then text boxes, then the side buttons and radios; a click that selects
 * neither a node nor a box also clears any current selection at the end.
 */
public void mousePressed() {
  boolean found = false;
  for (Node node : nodes) {
    // Nodes live in image space, so the click is shifted back by the pan offset before testing.
    if (node.hit(new PVector(mouseX-shift.x, mouseY-shift.y))) {
      if (activeNode != null) {
        activeNode.active = false;
      }
      if (activeBox != null) {
        activeBox.active = false;
        activeBox = null;
      }
      activeNode = node;
      node.active = true;
      found = true;
      break;
    }
  }
  if (!found) {
    for (TextBox box : boxes) {
      if (box.hit(new PVector(mouseX, mouseY))) {
        if (activeBox != null) {
          activeBox.active = false;
        }
        if (activeNode != null) {
          activeNode.active = false;
          activeNode = null;
        }
        activeBox = box;
        box.active = true;
        found = true;
        break;
      }
    }
  }

  if (!found) {
    PVector pos = new PVector(mouseX, mouseY); 
    if (inputButton.hit(pos)) {
      // Processing calls folderSelected by name with the chosen folder, or null if the dialog is
      // cancelled.
      selectFolder("Select a folder to process:", "folderSelected");
    } else if (outputButton.hit(pos)) {
      selectOutput("Choose where to save the data:", "outputSelected", new File(defaultOutputFile));
    } else if (nextButton.hit(pos)) {
      // Does nothing until every node has left its default spot.
      if (allNodesMoved()) {
        next(false);
      }
    } else if (skipButton.hit(pos)) {
      next(true);
    } else if (quitButton.hit(pos)) {
      int dialogResult = JOptionPane.showConfirmDialog (null, "Are you sure you want to quit?  Unsaved data will be lost", "Warning", JOptionPane.YES_NO_CANCEL_OPTION);
      // Only Yes exits; No, Cancel or closing the dialog keeps the session.
      if (dialogResult == JOptionPane.YES_OPTION) {
        exit();
      }
    }
  }

  if (!found) {
    //if not pressing a box or the previous, see if a radio button is being pressed.
    PVector pos = new PVector(mouseX, mouseY); 
    for (int s = 0; s < radios.length; s++) {

      // Makes the damage buttons exclusive by clearing all of them before marking the clicked one.
      if (radios[s].hit(pos)) {
        for (int k = 0; k < radios.length; k++) {
          radios[k].active = false;
        }
        radios[s].active = true;
      }
    }
  }

  if (!found) {
    if (activeNode != null) {
      activeNode.active = false;
      activeNode = null;
    }
    if (activeBox != null) {
      activeBox.active = false;
      activeBox = null;
    }
  }
  updateNextFrame = true;
}

public void folderSelected(File selection) {
  if (selection != null) {
    String pictureDirectory = selection.getAbsolutePath();
    File[] unsortedFiles = listFiles(pictureDirectory);
    // An empty folder returns early and keeps the previous photo and data.
    if (unsortedFiles.length == 0) {
      return;
    }
    String[] unsortedFilepaths = new String[unsortedFiles.length];
    for (int i = 0; i < unsortedFiles.length; i++) {
      unsortedFilepaths[i] = unsortedFiles[i].getAbsolutePath();
    }
    // The paths are sorted, then each sorted path is matched back to its File by a linear search.
    String[] sortedFilepaths = sort(unsortedFilepaths);
    files = new File[unsortedFiles.length];
    for (int i = 0; i < files.length; i++) {
      for (int j = 0; j < unsortedFiles.length; j++) {
        if (unsortedFiles[j].getAbsolutePath().equals(sortedFilepaths[i])) {
          files[i] = unsortedFiles[j];
          break;
        }
      }
    }
    String currentImagePath = files[0].getAbsolutePath();
    currentImage = loadImage(currentImagePath);
    currentImageIndex = 0;
    reset();
    updateNextFrame = true;
  }
}

/**
 * Rewrites the whole file on each save: the header, every buffered row, then a row for the photo
 * on screen.
 */
public void outputSelected(File selection) {
  if (selection != null) {
    String outputFile = selection.getAbsolutePath();
    if (!outputFile.endsWith(".csv")) {
      // A bare name such as "data" becomes "data.csv".
      outputFile += ".csv";
    }
    try {
      PrintWriter output = createWriter(outputFile);
      // Columns: File, Datetime, Spacer, an X and a Y for each node, one per text box, then
      // Damage.
      String header = "File,Datetime,Spacer,";
      for (Node node : nodes) {
        header += node.label + "X" + "," + node.label + "Y" + ",";
      }
      for (TextBox box : boxes) {
        header += box.label + ",";
      }

      header += "Damage";

      output.println(header);
      for (String row : data) {
        output.println(row);
      }
      //append the current photo's data before closing
      output.println(getDataString());
      output.flush();
      output.close();
      defaultOutputFile = outputFile;
    } catch (Exception e) {
      JOptionPane.showMessageDialog(null, "Could not save output file!\nMaybe you have the file open in another window?\nYou can choose another filename and try again.\n" + e.toString());
    }
  }
}

/**
 * The row is built before the index moves, so it describes the photo being left.
 */
public void next(boolean skipped) {
  if (files == null) {
    return;
  }
  String row;
  if (skipped) {
    row = getSpacerString();
  } else {
    row = getDataString();
  }
  currentImageIndex++;
  if (currentImageIndex >= files.length) {
    // On the last photo the index is put back and the row is dropped; that photo reaches the CSV
    // only through the extra row written on save.
    currentImageIndex--;
    return;
  }
  data.add(row);
  currentImage = loadImage(files[currentImageIndex].getAbsolutePath());
  reset();
  updateNextFrame = true;
}

public void keyPressed() {
  if (key == ESC) {
    // Clearing key keeps Processing from quitting on Escape.
    key = 0;
    return;
  }
  // Only the User box takes these characters; numeric boxes accept digits alone, so no decimal
  // point or minus sign.
  String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";
  if (activeBox != null) {
    if (key == '\b') {  //if active text box and hit backspace, remove 1 character
      if (activeBox.contents.length() > 0) {
        activeBox.contents = activeBox.contents.substring(0, activeBox.contents.length()-1);
      }
    } else if ((activeBox.numeric && key >= '0' && key <= '9') || (!activeBox.numeric && alphabet.indexOf(key) >= 0)) {

      activeBox.contents += key;
    }
  }
  updateNextFrame = true;
}

public void mouseDragged() {
  if (activeNode != null) {
    if (currentImage != null) {
      // Clamps the node to the image bounds in image coordinates.
      activeNode.pos = new PVector(constrain(mouseX-shift.x, 0, currentImage.width), constrain(mouseY-shift.y, 0, currentImage.height));
    }
  } else {
    // Dragging with no node selected pans the image by the mouse movement since the previous
    // frame.
    shift.x += (mouseX - pmouseX);
    shift.y += (mouseY - pmouseY);
  }
  if (allNodesMoved()) {
    // Once changed, the label stays until reset sets it back for the next photo.
    nextButton.label = "Next Photo";
  }
  updateNextFrame = true;
}

public String getSpacerString() {
  if (files == null) {
    return "";
  }
  String res = "";
  res += files[currentImageIndex].getName() + ",";
  res += getDatetime() + ",";
  // A skipped photo writes only file, time and a spacer flag of 1, with no node, box or damage
  // columns.
  res += 1;
  return res;
}

public String getDataString() {
  if (files == null) {
    return "";
  }
  String res = "";
  res += files[currentImageIndex].getName() + ",";
  res += getDatetime() + ",";
  // Spacer flag 0 marks a fully annotated photo.
  res += 0 + ",";
  for (Node node : nodes) {
    res += "" + node.pos.x + "," + node.pos.y + ",";
  }
  for (TextBox box : boxes) {
    res += box.contents + ",";
  }
  //get active radio button & write its index to file as damage value
  for (int i = 0; i < radios.length; i++) {
    if (radios[i].active) {
      res += i;
      break;
    }
  }
  return res;
}

/**
 * Pads to two digits: 5 gives "05", 12 stays "12".
 */
public String zpad(int n) {
  if (n < 10) {
    return "0" + n;
  }
  return "" + n;
}

public String getDatetime() {
  // Local time as year-month-day hour:minute:second, each part after the year zero-padded.
  return year() + "-" + zpad(month()) + "-" + zpad(day()) + " " + zpad(hour()) + ":" + zpad(minute()) + ":" + zpad(second());
}

public void draw() {
  if (updateNextFrame) {
    update();
    updateNextFrame = false;
  }
}

class Button {
  PVector pos;
  String label;
  int buttonWidth;
  int buttonHeight;
  boolean active;

  Button(PVector pos, String label) {
    this.pos = pos;
    this.label = label;
    buttonWidth = 100;
    buttonHeight = 30;
  }

  public void display() {
    fill(255);
    if (active) {
      fill(255, 255, 0);
    }
    rect(pos.x, pos.y, buttonWidth, buttonHeight);
    stroke(0);
    fill(0);
    textSize(12);
    text(label, pos.x + 5, pos.y + buttonHeight - 8);
  }

  public boolean hit(PVector click) {
    // Strict bounds: a click exactly on the border misses.
    if (click.x > pos.x && click.x < pos.x + buttonWidth && click.y > pos.y && click.y < pos.y + buttonHeight) {
      return true;
    }
    return false;
  }
}

class Node {
  PVector pos;
  float displayRadius;
  float clickRadius;
  int col;
  String label;
  boolean active;
  int textSize;
  int selectedTextSize;
  String rel_pos;

  Node(PVector pos, int col, String label) {
    this.pos = pos;
    this.col = col;
    this.label = label;
    displayRadius = 5;
    // Clicks register within 20 image pixels of the centre, well beyond the drawn dot.
    clickRadius = 20;
    active = false;
    textSize = 32;
    selectedTextSize = 40;
    rel_pos = "right";
  }

  public void display() {
    fill(col);
    stroke(0);
    float rad = displayRadius;
    textSize(textSize);
    if (active) {
      rad *= 1.2f;
      textSize(selectedTextSize);
    }
    // displayRadius is passed as the ellipse's width and height, and grows by 1.2 when the node is
    // active.
    ellipse(pos.x, pos.y, rad, rad);
    fill(col);
    if (rel_pos.equals("right")) {
      text(label, pos.x + rad*0.8f + 5, pos.y + rad*0.8f);
    } else {
      int wide = (int) textWidth(label);
      // Non-right nodes centre their label horizontally 15 pixels above the point.
      text(label, pos.x - wide/2, pos.y - 15);
    }
  }

  public boolean hit(PVector click) {
    // When nodes overlap, mousePressed takes the first node in the array that passes this test.
    if (PVector.sub(click, pos).mag() < clickRadius) {
      return true;
    }
    return false;
  }
}

class TextBox {
  PVector pos;
  String label;
  String contents;
  int boxWidth;
  int boxHeight;
  boolean active;
  boolean numeric;

  TextBox(PVector pos, int boxWidth, String label) {
    this.pos = pos;
    this.label = label;
    contents = "";
    this.boxWidth = boxWidth;
    boxHeight = 25;
    numeric = true;
  }

  public void display() {
    fill(255);
    stroke(0);
    if (active) {
      fill(255, 255, 0);
    }
    rect(pos.x, pos.y, boxWidth, boxHeight);
    stroke(0);
    fill(0);
    textSize(12);
    text(label + ":", pos.x + 5, pos.y + boxHeight - 8);
    // Contents start just past the label's measured width, at the 12-point size set above.
    text(contents, pos.x + textWidth(label + ":") + 10, pos.y + boxHeight - 8);
  }

  public boolean hit(PVector click) {
    if (click.x > pos.x && click.x < pos.x + boxWidth && click.y > pos.y && click.y < pos.y + boxHeight) {
      return true;
    }
    return false;
  }
}

public void settings() {
  // Opens full screen on the second display.
  fullScreen(2);
}

public static void main(String[] passedArgs) {
  String[] appletArgs = {"photo_node_erynn"};
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}
}
