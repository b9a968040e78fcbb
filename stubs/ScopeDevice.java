// Stand-in for the scope hardware (a PIC behind an FTDI USB serial chip), which these machines lack.
// stubs/scope-device runs it as `java stubs/ScopeDevice.java PTY` on one end of a socat pseudo-terminal
// pair; the program opens the other end. It reads the program's settings packets, prints them decoded
// whenever they change, and from the first one on sends status packets and, while the rate is not 0,
// channel data packets.
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class ScopeDevice {
  static final int VERSION = 2;
  static final float[] VOLTS_PER_DIV = {1.0f, 0.5f, 0.2f, 0.1f, 0.05f};
  static final float[] SECONDS_PER_DIV = {1.0f, 0.5f, 0.2f, 0.1f, 0.05f, 0.02f, 0.01f, 0.005f, 0.002f, 0.001f,
      0.0005f, 0.0002f, 0.0001f, 0.00005f, 0.000025f, 0.00001f, 0.000005f, 0.0000025f, 0.000001f};
  static final String[] WAVES = {"Sine", "3V Sine", "Triangle", "Square", "Noise", "Ramp", "2 Sines", "Impulse"};
  static final float[] GENERATOR_HERTZ = {0.1f, 1, 10, 100, 500, 1000, 5000, 10000};
  static final float[] OUTPUT_HERTZ = {0, 0, 5, 100, 1000};

  // settings[i] is byte i+1 of the last settings packet less 64: sensitivity A, B, sweep, timebase,
  // trigger mode, trigger channel, level high and low 5 bits, channels, waveform, rate, DC-DC toggle
  // parity, output, spare, spare, generator frequency, -5V, spare
  static int[] settings;
  static volatile boolean supplyOn = true;
  static final long start = System.nanoTime();

  public static void main(String[] args) throws Exception {
    InputStream in = new FileInputStream(args[0]);
    OutputStream out = new FileOutputStream(args[0]);
    Thread reader = new Thread(() -> readSettings(in));
    reader.setDaemon(true);
    reader.start();
    double cycles = 0, last = 0, sampleTime = 0;
    int sampleIndex = 0;
    for (long tick = 0; ; tick++) {
      double now = (System.nanoTime() - start) / 1e9;
      int[] s = current();
      if (s != null) cycles += GENERATOR_HERTZ[s[15]] * (now - last);
      last = now;
      if (s != null && s[10] != 0 && (s[8] & 7) != 0) {
        double dt = SECONDS_PER_DIV[s[3]] / 50;
        int count = 0;
        if (512 * dt >= 0.25) {            // slow timebases: the samples of the last 50 ms, at their real pace
          if (Math.abs(now - sampleTime) > 0.5) sampleTime = now;
          count = (int) ((now - sampleTime) / dt);
        } else if (tick % 5 == 0) {         // fast ones: the rest of the trace, four times a second
          count = 512 - (sampleIndex & 511);
        }
        if (count > 0) {
          out.write(dataPacket(s, sampleIndex, sampleTime, dt, count));
          sampleIndex += count;
          sampleTime += count * dt;
        }
      }
      if (tick % 2 == 0 && s != null) {  // silent until the program first talks: a closed port drops what comes in
        int current = supplyOn ? 1000 : 1001;
        int millis = (int) (now * 1000);
        ByteArrayOutputStream status = new ByteArrayOutputStream();
        status.write(16);
        groups(status, VERSION, 1);
        groups(status, current, 2);
        groups(status, millis, 5);
        groups(status, (int) cycles, 5);
        status.write(0);
        out.write(status.toByteArray());
      }
      Thread.sleep(50);
    }
  }

  static synchronized int[] current() {
    return settings;
  }

  // count 6-bit groups of value, high first, each with bit 6 set so that no payload byte is 0
  static void groups(ByteArrayOutputStream packet, int value, int count) {
    for (int i = count - 1; i >= 0; i--) packet.write(0x40 | value >> 6 * i & 0x3F);
  }

  static byte[] dataPacket(int[] s, int index, double time, double dt, int count) {
    int flag = s[8] & 7;
    ByteArrayOutputStream packet = new ByteArrayOutputStream();
    packet.write(flag);
    groups(packet, index, 2);
    for (int i = 0; i < count; i++) {
      double t = time + i * dt;
      double phase = GENERATOR_HERTZ[s[15]] * t % 1;
      double generator = wave(s[9], phase);
      boolean output = s[12] == 1 || s[12] > 1 && OUTPUT_HERTZ[s[12]] * t % 1 < 0.5;
      // Digital 1 and 2 in bits 0 and 6, and 1 and 7: both set while the input is low, as drawn at the bottom
      int digital = (output ? 0 : 0x41) | (generator > 0 ? 0 : 0x82);
      int[] values = {counts(generator, s[0]), counts(output ? 3.3 : 0, s[1]), digital};
      for (int ch = 0; ch < 3; ch++) {
        if ((flag >> ch & 1) != 0) groups(packet, values[ch], 2);
      }
    }
    packet.write(0);
    return packet.toByteArray();
  }

  static int counts(double volts, int sensitivity) {
    return (int) Math.max(0, Math.min(1023, Math.round(512 + 100 * volts / VOLTS_PER_DIV[sensitivity])));
  }

  static double wave(int mode, double phase) {
    double sine = Math.sin(2 * Math.PI * phase);
    switch (mode) {
      case 0: return sine;
      case 1: return 1.5 * sine;
      case 2: return 1 - 4 * Math.abs(phase - 0.5);
      case 3: return phase < 0.5 ? 1 : -1;
      case 4: return 2 * Math.random() - 1;
      case 5: return 2 * phase - 1;
      case 6: return (sine + Math.sin(4 * Math.PI * phase)) / 2;
      default: return phase < 0.05 ? 1 : 0;
    }
  }

  // packets are byte 1, eighteen bytes of 64 + value, byte 2
  static void readSettings(InputStream in) {
    int[] packet = new int[18];
    int n = -1, b;
    try {
      while ((b = in.read()) >= 0) {
        if (b == 1) n = 0;
        else if (n >= 0 && n < 18 && b >= 64) packet[n++] = b - 64;
        else {
          if (n == 18 && b == 2) accept(packet.clone());
          n = -1;
        }
      }
    } catch (Exception e) {
      System.err.println("scope stand-in: " + e);
    }
  }

  static synchronized void accept(int[] s) {
    if (settings != null && settings[11] != s[11]) supplyOn = !supplyOn;
    if (!Arrays.equals(settings, s)) {
      System.out.printf("sensitivity A %s V/div, B %s V/div; sweep %d; timebase %s s/div; trigger mode %d, channel %d,"
          + " level %d; channels %d; generator %s %s Hz; rate %d; supply %s; output %d; -5V %d%n",
          VOLTS_PER_DIV[s[0]], VOLTS_PER_DIV[s[1]], s[2], SECONDS_PER_DIV[s[3]], s[4], s[5], s[6] << 5 | s[7], s[8],
          WAVES[s[9]], GENERATOR_HERTZ[s[15]], s[10], supplyOn ? "on" : "off", s[12], s[16]);
    }
    settings = s;
  }
}
