/*
 * Runs the MIDlet lifecycle around one GameCanvas. The constructor stores the MIDlet, the canvas
 * and the Display in static fields. startApp and pauseApp pass show and hide notices to the
 * canvas, and menu events go straight to it. quit shuts down through the static instance, so it
 * needs a constructed MIDlet.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Menu;

public class EfMidlet extends MIDlet
{
    public static EfMidlet instance;

    public static GameCanvas gameView;
    
    public static Display display;	    

    public EfMidlet()
    {
		instance = this;
		gameView = new GameCanvas();
		display = Display.getDisplay(this);
    }

    public void startApp()
    {   	  	
    	gameView.showNotify();
    	display.setCurrent(gameView);
    }

    public void pauseApp()
    {
    	gameView.hideNotify();
    }
    
    /**
     * Returns false only when platformRequest throws; the boolean that platformRequest itself
     * returns is ignored.
     */
    public boolean openLink(final String url) 
	{
		try 
		{
			platformRequest(url);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}

    /**
     * Menu events (0 confirmed, 1 cursor moved) go to the canvas, which acts on them.
     */
    public void onMenuSelect(Menu menu, int event, int index)
    {
        gameView.onMenuSelect(menu, event, index);
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void quit()
    {
		// instance is cleared last, so quit can run only once per MIDlet.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance=null;
    }
}
