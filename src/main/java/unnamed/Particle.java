package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A burst of sprites: each moves by its dx,dy per paint, cycles through the frames every
 * frameStep paints and lives for life paints. Mode 2 adds 1 to dy each paint, so bursts fall.
 */
public class Particle
{
	Image[] frames;
	int frameStep;
	byte mode;
	int[] x, y, dx, dy, life;
	int age;

	public Particle(Image[] frames, int count, int frameStep)
	{
		this(frames, count, frameStep, (byte) 0);
	}

	public Particle(Image frame, int count, int frameStep)
	{
		this(new Image[] { frame }, count, frameStep, (byte) 0);
	}

	public Particle(Image[] frames, int count, int frameStep, byte mode)
	{
		this.frames = frames;
		// A frameStep below 1 becomes 1, so the frame index never divides by zero.
		this.frameStep = frameStep < 1 ? 1 : frameStep;
		this.mode = mode;
		x = new int[count];
		y = new int[count];
		dx = new int[count];
		dy = new int[count];
		life = new int[count];
	}

	public void setParticle(int i, int x, int y, int dx, int dy, int life)
	{
		this.x[i] = x;
		this.y[i] = y;
		this.dx[i] = dx;
		this.dy[i] = dy;
		this.life[i] = life;
	}

	public void paint(Graphics g)
	{
		// The frame is picked before age grows, so the first paint shows frame 0. With frameStep 2
		// and 3 frames, paints 0–1 show frame 0, paints 2–3 frame 1, and paint 6 wraps to frame 0.
		Image frame = frames[age / frameStep % frames.length];
		age++;
		for (int i = 0; i < life.length; i++)
		{
			// Spent particles are neither drawn nor moved.
			if (life[i] <= 0) continue;
			// Drawn at the old position, then moved, so the first paint shows the start point.
			if (frame != null) g.drawImage(frame, x[i], y[i], Graphics.TOP | Graphics.LEFT);
			x[i] += dx[i];
			y[i] += dy[i];
			if (mode == 2) dy[i]++;
			life[i]--;
		}
	}

	/**
	 * True once every particle's life is spent; the canvas then drops the burst.
	 */
	public boolean isOver()
	{
		for (int i = 0; i < life.length; i++)
			if (life[i] > 0) return false;
		return true;
	}
}
