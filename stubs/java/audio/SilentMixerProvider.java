/*
 * Supplies one mixer whose source line paces writes to the format's frame rate and discards the
 * bytes.
 */
package audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN audio output for machines without a sound device (this one and CI): a Java Sound
 * mixer whose one line takes the samples at the pace of their format and drops them, so that
 * the host's MIDI player can realize and play. It is not part of the game; the start command
 * puts it on the host's class path through META-INF/services.
 */
public class SilentMixerProvider extends MixerProvider
{
	static final Mixer.Info INFO = new Mixer.Info("Silent", "stand-in", "drops the samples", "1") { };

	public Mixer.Info[] getMixerInfo()
	{
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info)
	{
		// The info argument is ignored, unlike Java Sound, which throws IllegalArgumentException
		// for an unsupported one.
		return new SilentMixer();
	}

	static class SilentMixer implements Mixer
	{
		static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat(44100, 16, 2, true, false));

		public Mixer.Info getMixerInfo() { return INFO; }
		public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE }; }
		public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
		public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
		public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
		public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
		public Line getLine(Line.Info info) { return new SilentLine(); }
		public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
		public Line[] getSourceLines() { return new Line[0]; }
		public Line[] getTargetLines() { return new Line[0]; }
		public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
		public void unsynchronize(Line[] lines) { }
		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
		public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
		public void open() { }
		public void close() { }
		public boolean isOpen() { return true; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}

	/**
	 * Takes what is written as fast as it would play, and drops it.
	 */
	static class SilentLine implements SourceDataLine
	{
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		boolean open, running;
		long frames;

		public void open(AudioFormat f, int bufferSize) { open(f); }
		public void open(AudioFormat f) { format = f; open = true; }
		public void open() { open = true; }
		public int write(byte[] b, int off, int len)
		{
			long n = len / Math.max(1, format.getFrameSize());
			frames += n;
			try
			{
				// Blocks for the whole playing time, unlike a real line, which returns once data
				// fits its buffer: 4096 bytes of 4-byte frames at 44100 Hz is 1024 frames, 23 ms.
				Thread.sleep(n * 1000 / (long) Math.max(1, format.getFrameRate()));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			return len;
		}
		public void drain() { }
		public void flush() { }
		public void start() { running = true; }
		public void stop() { running = false; }
		public boolean isRunning() { return running; }
		public boolean isActive() { return running; }
		public AudioFormat getFormat() { return format; }
		public int getBufferSize() { return 4096; }
		public int available() { return 4096; }
		public int getFramePosition() { return (int) frames; }
		public long getLongFramePosition() { return frames; }
		public long getMicrosecondPosition() { return (long) (frames * 1000000 / format.getFrameRate()); }
		public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
		public Line.Info getLineInfo() { return SilentMixer.LINE; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		public Control[] getControls() { return new Control[0]; }
		public boolean isControlSupported(Control.Type control) { return false; }
		public Control getControl(Control.Type control) { throw new IllegalArgumentException(); }
		public void addLineListener(LineListener listener) { }
		public void removeLineListener(LineListener listener) { }
	}
}
