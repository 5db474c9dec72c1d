import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build step: writes the game's jar resources from the text sources under data/.
 * - data/pack/: the resource pack /data.pak read by unnamed.Display. A .s script line is an opcode
 *   in hex, a space and the comma fields (the opcode becomes the line's first char); a line
 *   ending in ':' is a mark; '#' starts a comment line. Other files are packed a line an entry UTF.
 * - data/images.txt: placeholder art, a line "name width height rgb[,rgb..] [columns rows]",
 *   a cell of a colour each in turn.
 * - data/music/*.txt: MIDI tunes, "tempo-in-ms-per-beat" then notes as "pitch:beats" (0 = rest).
 */
public class Packer
{
    public static void main(String[] args) throws Exception
    {
        File data = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        File[] files = new File(data, "pack").listFiles();
        // listFiles gives no fixed order, so sorting keeps the pack's entry order the same on
        // every machine.
        Arrays.sort(files);
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(pack);
        // Pack layout: entry count, then for each entry its "/name" as UTF, a 16-bit length and
        // the entry's UTF lines.
        dos.writeInt(files.length);
        for (File f : files)
        {
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            DataOutputStream e = new DataOutputStream(entry);
            boolean script = f.getName().endsWith(".s");
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            {
                // Only a '#' in the first column makes a comment; blank lines are dropped too.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                if (script && !line.endsWith(":"))
                {
                    int space = line.indexOf(' ');
                    String op = space < 0 ? line : line.substring(0, space);
                    // The hex opcode becomes one char ahead of the fields, e.g. "0A 3,4" becomes
                    // "\n3,4"; a bare opcode line keeps only that char.
                    line = (char) Integer.parseInt(op, 16) + (space < 0 ? "" : line.substring(space + 1));
                }
                e.writeUTF(line);
            }
            // writeShort stores just the low 16 bits, so a larger entry would record a wrong
            // length.
            if (entry.size() > 0xFFFF) throw new IllegalStateException(f + " is over 65535 bytes");
            dos.writeUTF("/" + f.getName());
            dos.writeShort(entry.size());
            dos.write(entry.toByteArray());
        }
        Files.write(new File(out, "data.pak").toPath(), pack.toByteArray());

        for (String line : Files.readAllLines(new File(data, "images.txt").toPath()))
        {
            String[] p = line.trim().split("\\s+");
            if (p.length < 4 || line.startsWith("#")) continue;
            int w = Integer.parseInt(p[1]), h = Integer.parseInt(p[2]);
            int cols = p.length > 4 ? Integer.parseInt(p[4]) : 1, rows = p.length > 5 ? Integer.parseInt(p[5]) : 1;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            String[] colors = p[3].split(",");
            for (int i = 0; i < cols; i++)
                for (int j = 0; j < rows; j++)
                {
                    // Colours go row by row and wrap, so one colour fills every cell.
                    Color c = new Color(Integer.parseInt(colors[(j * cols + i) % colors.length], 16));
                    // Integer division can leave a strip unfilled: w=50, cols=3 gives x=0,16,33
                    // with cw=16, ending at 49.
                    int x = i * w / cols, y = j * h / rows, cw = w / cols, ch = h / rows;
                    g.setColor(c);
                    g.fillRect(x, y, cw, ch);
                    g.setColor(c.darker().darker());
                    g.drawRect(x, y, cw - 1, ch - 1);
                    // a mark per cell, so frames and facings can be told apart
                    g.fillRect(x + (i + 1) * cw / (cols + 1) - 1, y + (j + 1) * ch / (rows + 2), 3, 3);
                }
            g.dispose();
            File target = new File(out, p[0]);
            target.getParentFile().mkdirs();
            ImageIO.write(img, "png", target);
        }

        File[] tunes = new File(data, "music").listFiles();
        for (File f : tunes)
        {
            List<String> words = new ArrayList<>();
            for (String line : Files.readAllLines(f.toPath()))
                if (!line.startsWith("#")) words.addAll(Arrays.asList(line.trim().split("\\s+")));
            words.removeIf(String::isEmpty);
            // Four ticks a beat, so lengths truncate to quarter beats: 0.3 beats gives 1 tick, 0.2
            // gives 0.
            Sequence seq = new Sequence(Sequence.PPQ, 4);
            Track track = seq.createTrack();
            int beat = Integer.parseInt(words.get(0));
            // The tempo event holds microseconds per beat in three big-endian bytes: 500 ms gives
            // 500000 = 0x07A120. Beats over 16777 ms overflow.
            byte[] tempo = { (byte) (beat * 1000 >> 16), (byte) (beat * 1000 >> 8), (byte) (beat * 1000) };
            track.add(new MidiEvent(new javax.sound.midi.MetaMessage(0x51, tempo, 3), 0));
            long tick = 0;
            for (String n : words.subList(1, words.size()))
            {
                String[] nb = n.split(":");
                int pitch = Integer.parseInt(nb[0]), len = (int) (Float.parseFloat(nb[1]) * 4);
                // Pitch 0 is a rest; it only moves the tick on.
                if (pitch > 0)
                {
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, pitch, 90), tick));
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, pitch, 0), tick + len));
                }
                tick += len;
            }
            MidiSystem.write(seq, 0, new FileOutputStream(new File(out, f.getName().replace(".txt", ".mid"))));
        }
    }
}
