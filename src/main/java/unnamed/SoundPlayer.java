/*
 * Wraps one MIDI Player read from a resource path, realized and prefetched at construction so that
 * play can start it at once. Each method catches every exception, so if loading fails, player
 * stays null and later calls have no effect; release alone prints the stack trace.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer
{
	public Player player;
	
	public SoundPlayer(String path, int repeat)
	{
		try
		{
			// The String class serves only to reach getResourceAsStream.
			this.player = Manager.createPlayer("0".getClass().getResourceAsStream(path), "audio/midi");
			this.player.realize();
			// In MMAPI a loop count of -1 repeats without end.
			this.player.setLoopCount(repeat);
            this.player.prefetch();
		}
		catch (Exception e)
		{
		}
	}

	public void play()
	{
		// The volume is set before the check, so a level of 0 also silences a player that is
		// already running.
		setVolume(GameCanvas.musicVolume); 
		if (GameCanvas.musicVolume == 0) return;
		
		try
		{
			player.start();
		}
		catch (Exception ex)
		{
		}	
	}
	
	public void stop()
	{
		try 
		{
			if (player.getState() == Player.STARTED) 
				player.stop();
			// Rewinds so that the next play starts from the beginning.
			player.setMediaTime(0);
		} 
		catch (Exception e) 
		{						
		}
	}
	
	public void setVolume(int volume)
	{
		try
		{
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			vc.setLevel(volume);
		}
		catch (Exception e)
		{
		}
	}
	
	public void release()
	{
		try
		{
    		if (player.getState() == Player.STARTED) 
				player.stop(); 
			// After deallocate and close, player is set to null, so this object can't play again.
			player.deallocate();			
			player.close();
			player = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
