/*
 * Runs a nuScope2_2 sketch against a fake scope: the sketch draws offscreen, and a socat
 * pseudo-terminal pair stands in for its serial line. The test writes status and data packets into
 * the scope end and reads the sketch's 20-byte settings packets back. Setup builds a temporary
 * directory and the sketch, and `pair` starts socat. `connect` then opens a Serial port on the
 * sketch end, and `sync` blocks until every packet written so far has been read. Teardown stops
 * the port before killing socat, then deletes the directory and any file the sketch wrote.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.Timeout;
import processing.awt.PGraphicsJava2D;
import processing.core.PImage;
import processing.core.PSurfaceNone;
import processing.serial.Serial;

// The sketch drawing offscreen, a minute after its start; a socat pseudo-terminal pair is its serial
// line, and the test plays the scope on the other end.
public class nuScope2_2Test {
  /**
   * Each test gets 30 s in all, while `await` gives up after about 3 s.
   */
  @Rule public Timeout timeout = Timeout.seconds(30);
  nuScope2_2 s;
  List<Process> pairs = new ArrayList<>();
  OutputStream scopeOut;
  DataInputStream scopeIn;
  Path dir;
  /**
   * The last version number used by `sync`; each call raises it, so no earlier status packet can
   * satisfy the wait.
   */
  int sent;

  @Before public void sketch() throws Exception {
    dir = Files.createTempDirectory("scope");
    // The instance initializer gives the sketch a 950×650 non-primary Java2D graphics with a
    // surface that shows nothing, so `draw` and `g.get` work without a window.
    s = new nuScope2_2() {
      {
        PGraphicsJava2D pg = new PGraphicsJava2D();
        pg.setParent(this);
        pg.setPrimary(false);
        pg.setSize(950, 650);
        pg.beginDraw();
        g = pg;
        surface = new PSurfaceNone(pg);
      }
      public int millis() { return super.millis() + 60000; }
    };
  }

  @After public void close() throws InterruptedException {
    if (s.usbPort != null) s.usbPort.stop();
    for (Process p : pairs) {
      p.destroy();
      p.waitFor();                        // socat removes its links
    }
    // `File.delete` only removes an empty directory, so the socat links inside must be gone first,
    // which `waitFor` above ensures.
    dir.toFile().delete();
    if (s.filename != null) new File(s.filename).delete();
  }

  void pair(String sketchEnd) throws Exception {
    String scopeEnd = dir + "/scope";
    // raw with echo=0 passes bytes unchanged and sends nothing written back to its writer.
    pairs.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + sketchEnd, "pty,raw,echo=0,link=" + scopeEnd).start());
    while (!new File(sketchEnd).exists() || !new File(scopeEnd).exists()) Thread.sleep(10);
    // Both streams use the scope end: writes reach the sketch, and reads get what the sketch
    // sends.
    scopeOut = new FileOutputStream(scopeEnd);
    scopeIn = new DataInputStream(new FileInputStream(scopeEnd));
  }

  // a pair whose sketch end is a free /dev/ttyUSBn, so that the serial library lists it
  String listedPort() throws Exception {
    // Takes the first unused number from 1; with ttyUSB1 and ttyUSB2 present, n ends at 3.
    int n = 1;
    while (new File("/dev/ttyUSB" + n).exists()) n++;
    pair("/dev/ttyUSB" + n);
    return "/dev/ttyUSB" + n;
  }

  void connect() throws Exception {
    pair(dir + "/sketch");
    s.usbPort = new Serial(s, dir + "/sketch", 115200);
    // The Processing serial library buffers until byte 0, the terminator of every scope packet,
    // before raising a serial event.
    s.usbPort.bufferUntil(0);
    s.USBconnected = true;
  }

  // 6-bit groups with bit 6 set, as the scope sends them
  static void groups(ByteArrayOutputStream b, int value, int count) {
    // Shifts bind before &, and & before |. For value 1000 and count 2: 1000>>6 is 15, giving
    // 0x4F, then 1000&63 is 40, giving 0x68. Bits above 6·count are dropped.
    for (int i = count - 1; i >= 0; i--) b.write(0x40 | value >> 6 * i & 0x3F);
  }

  void status(int version, int current, int ms, int count) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Layout: 16, then 1+2+5+5 groups, then 0, which makes 15 bytes.
    b.write(16);
    groups(b, version, 1);
    groups(b, current, 2);
    groups(b, ms, 5);
    groups(b, count, 5);
    b.write(0);
    scopeOut.write(b.toByteArray());
  }

  // a channel data packet: per sample, the value of each channel given, in flag bit order
  void data(int flag, int index, int[]... channels) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    b.write(flag);
    groups(b, index, 2);
    // Samples are interleaved, one value per channel for each j, so every array needs at least
    // channels[0].length entries.
    for (int j = 0; j < channels[0].length; j++) for (int[] c : channels) groups(b, c[j], 2);
    b.write(0);
    scopeOut.write(b.toByteArray());
  }

  static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 300 times at 10 ms and returns quietly on timeout; callers assert afterwards.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
  }

  // a status packet behind the others: once its version shows, the sketch has read them all
  void sync() throws Exception {
    int version = ++sent;
    status(version, 1000, 0, 0);
    await(() -> s.PicVersion == version);
    assertEquals(version, s.PicVersion);
  }

  byte[] settings() throws IOException {
    byte[] b = new byte[20];
    // Blocks until all 20 bytes arrive: 1, eighteen bytes of 64 + value, then 2.
    scopeIn.readFully(b);
    return b;
  }

  void click(int x, int y) {
    s.mouseX = x;
    s.mouseY = y;
    s.mouseClicked();
  }

  void key(char k) {
    s.key = k;
    s.keyPressed();
  }

  @Test public void setupListsEveryPort() throws Exception {
    String port = listedPort();
    s.setup();
    int row = Arrays.asList(Serial.list()).indexOf(port);
    assertTrue(row >= 0);
    assertEquals(Serial.list().length, s.PortsShown);
    // Port rows are 25 px apart from y 110, and the clicks below use y 115 + 25·row.
    assertEquals(s.color(220, 255, 255), s.g.get(155, 110 + 25 * row));
  }

  @Test public void clickOnPortConnects() throws Exception {
    String port = listedPort();
    s.setup();
    for (int i = 0; i < 200; i++) status(9, 1000, 0, 0);  // the scope talked before the port opened
    click(250, 115 + 25 * Arrays.asList(Serial.list()).indexOf(port));
    assertTrue(s.USBconnected);
    assertEquals(0, s.PortsShown);
    // The 200 flooded packets carried version 9, so `sync` sends 10 and cannot match them.
    sent = 9;
    sync();
  }

  @Test public void statusPacket() throws Exception {
    connect();
    scopeOut.write(0);                    // shorter than 2 bytes: dropped
    status(5, 1001, 1000, 1000);
    await(() -> !s.DcdcStatus);           // low bit set: supply off
    assertEquals(5, s.PicVersion);
    assertEquals(1001, s.PicDcdcCurrent);
    assertFalse(s.DcdcStatus);
    status(6, 1000, 1500, 1050);
    await(() -> s.DcdcStatus);
    assertEquals(100.0, s.hertz, 0.01);   // 50 cycles in 500 ms
  }

  @Test public void dataPacketFillsTraceAndHandsItOver() throws Exception {
    connect();
    s.TimeBase = 10;
    s.TraceSerial = 3;
    int[] a = new int[512], d = new int[512];
    for (int j = 0; j < 512; j++) { a[j] = j; d[j] = 1023 - j; }
    // Flag 5 sets bits 0 and 2. Digital lands in Trace slot 2, so slot 2 at 300 is 1023 − 300 =
    // 723, and slot 1 stays 0.
    data(5, 0, a, d);                     // analog A and digital, no analog B
    sync();
    assertEquals(300, s.Trace[3][0][300]);
    assertEquals(0, s.Trace[3][1][300]);
    assertEquals(723, s.Trace[3][2][300]);
    // After a full 512-sample trace, buffer 3 is handed to drawing and serial filling moves to
    // buffer 4.
    assertEquals(3, s.TraceDraw);
    assertEquals(4, s.TraceSerial);
    status(0, 1001, 0, 0);                // supply off: analog samples off scale
    data(1, 0, new int[] {7});
    sync();
    // Current 1001 has its low bit set, so sample 7 is stored as 1024 in both analog slots.
    assertEquals(1024, s.Trace[4][0][0]);
    assertEquals(1024, s.Trace[4][1][0]);
  }

  @Test public void singleSweepFreezes() throws Exception {
    connect();
    s.TimeBase = 10;
    s.SweepMode = 1;
    data(1, 0, new int[512]);
    sync();
    // The first full trace turns single sweep (1) into frozen (2). The following eight traces then
    // never reach TraceDraw.
    assertEquals(2, s.SweepMode);
    for (int i = 0; i < 8; i++) {
      data(1, 0, new int[512]);
      sync();
      assertEquals(0, s.TraceDraw);
      assertNotEquals(0, s.TraceSerial);
    }
  }

  @Test public void triggerFollowsMouseOverAnalogA() {
    s.USBconnected = true;
    s.TriggerChannel = 3;
    click(300, 84);
    assertEquals(3, s.TriggerChannel);    // free run: no trigger
    s.TriggerMode = 1;
    click(300, 84);
    assertEquals(0, s.TriggerChannel);
    // Click height 84 gives a level of 1024 − 4·64 = 768 on channel 0.
    assertEquals(1024 - 4 * 64, s.TriggerLevel);
  }

  @Test public void settingsPacket() throws Exception {
    connect();
    s.Sensitivity = new int[] {1, 2};
    s.SweepMode = 1;
    s.TimeBase = 7;
    s.TriggerMode = 2;
    s.TriggerChannel = 1;
    s.Pwm5Mode = 3;
    s.ChangeDcdcStatus = 1;
    s.Pwm6Mode = 4;
    s.Pwm5Freq = 6;
    // Each payload byte is 64 + value between the 1 and the 2. Index 4 (71) carries TimeBase 7,
    // and index 12 (65) carries ChangeDcdcStatus 1; the clicks below change exactly these two
    // bytes.
    byte[] expected = {1, 65, 66, 65, 71, 66, 65, 82, 88, 69, 67, 69, 65, 68, 64, 64, 70, 65, 64, 2};
    s.SendPacketToPic();
    assertArrayEquals(expected, settings());
    click(875, 220);                      // 1mS/div
    s.SendPacketToPic();
    expected[4] = 64 + 9;
    assertArrayEquals(expected, settings());
    click(700, 235);                      // power supply
    s.SendPacketToPic();
    expected[12] = 64;
    assertArrayEquals(expected, settings());
  }

  // the file's time part is the clock time of the key press
  void assertClockTime(String before, String after) {
    // Characters 17–22 hold HHmmss. Accepting the time before or after the key press covers a
    // change of second in between.
    String time = s.filename.substring(17, 23);
    assertTrue(s.filename + " at " + before, time.equals(before) || time.equals(after));
  }

  static String now() {
    return LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"));
  }

  @Test public void pWritesPng() throws Exception {
    String before = now();
    key('p');
    assertClockTime(before, now());
    assertTrue(s.filename.endsWith(".png"));
    byte[] head = Arrays.copyOf(Files.readAllBytes(Paths.get(s.filename)), 4);
    // The first four bytes of the PNG signature.
    assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
  }

  @Test public void xExportsTrace() throws Exception {
    s.TimeBase = 9;
    s.Sensitivity = new int[] {1, 0};
    Arrays.fill(s.Trace[0][0], 612);
    Arrays.fill(s.Trace[0][1], 412);
    Arrays.fill(s.Trace[0][2], 0x2A);
    String before = now();
    key('x');
    assertClockTime(before, now());
    List<String> rows = Files.readAllLines(Paths.get(s.filename));
    assertEquals(512, rows.size());
    String[] row = rows.get(100).split("\t");
    // With TimeBase 9, row 100 is at 0.002 s, so samples lie 20 µs apart.
    assertEquals(0.002, Float.parseFloat(row[0]), 1e-6);
    // 612 is 100 counts above 512, which scales to 0.5 at sensitivity index 1; 412 at index 0
    // gives −1.0.
    assertEquals(0.5, Float.parseFloat(row[1]), 1e-6);
    assertEquals(-1.0, Float.parseFloat(row[2]), 1e-6);
    // Columns 3–8 are bits 0–5 of 0x2A (101010), lowest bit first.
    assertEquals("0 1 0 1 0 1", String.join(" ", Arrays.copyOfRange(row, 3, 9)));
  }

  @Test public void qSendsShutdown() throws Exception {
    connect();
    s.TimeBase = 9;
    key('q');
    byte[] b = settings();
    assertEquals(64, b[11]);              // rate 0
    assertEquals(64, b[4]);               // slowest timebase
    assertEquals(66, b[3]);               // freeze
    // Besides the packet, q sets the ShutDown flag.
    assertEquals(1, s.ShutDown);
  }

  @Test public void lostLinkSendsShutdown() throws Exception {
    connect();
    // Two seconds without a packet makes `draw` send two settings packets, first with rate byte
    // 69, then with 64.
    s.lastPacketTime = s.millis() - 2000;
    s.draw();
    assertEquals(69, settings()[11]);
    assertEquals(64, settings()[11]);
    assertEquals(1, s.LostComm);
  }

  @Test public void sidebarShowsCounter() throws Exception {
    connect();
    s.lastPacketTime = s.millis();
    s.hertz = 100;
    s.draw();
    PImage shown = s.g.get(s.COUNTERleft, s.COUNTERtop, 150, 15);
    // Some pixel in the counter box has a blue component below 128, so text is drawn there;
    // setting a different hertz must change the box.
    assertTrue(Arrays.stream(shown.pixels).anyMatch(p -> (p & 0xFF) < 128));
    s.hertz = 500;
    s.draw();
    assertFalse(Arrays.equals(shown.pixels, s.g.get(s.COUNTERleft, s.COUNTERtop, 150, 15).pixels));
  }

  @Test public void hiddenButtonsDoNotChange() {
    s.USBconnected = true;
    s.ChannelActive[1] = true;
    // Button presses count only while the button shows: B's sensitivity row needs channel B
    // active, and Digital 3 at TimeBase 13 toggles where 14 does not.
    click(40, 390);                       // Analog B 200mV/div
    assertEquals(2, s.Sensitivity[1]);
    s.ChannelActive[1] = false;
    click(40, 410);
    assertEquals(2, s.Sensitivity[1]);
    s.TimeBase = 13;
    click(40, 601);                       // Digital 3
    assertTrue(s.ChannelActive[4]);
    s.TimeBase = 14;
    click(40, 601);
    assertTrue(s.ChannelActive[4]);
  }
}
