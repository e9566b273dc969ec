/*
 * MIDlet entry point that builds the game controller on the first startApp, copies application
 * descriptor attributes into static fields and makes the controller the current screen. Later
 * startApp calls, which follow a pauseApp, only pass showNotify to the existing controller, and
 * pauseApp passes hideNotify, so the lifecycle is forwarded to that one controller. Leaderboard,
 * upsell, cheat and discover-games settings are all derived here once, with fallbacks for absent
 * attributes. The ad listener callbacks only print a log line.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AdListener;
import unnamed.GameController;
import unnamed.GameScreen;

public class GameMIDlet extends MIDlet implements AdListener
{
    
    /**
     * Created once on the first startApp; whether it is null is how startApp tells a first launch
     * from a resume after pauseApp.
     */
    private GameController gameController;
    
    /**
     * The constructor sets this and appInstance to the same object, so both statics refer to the
     * one running MIDlet; getInstance returns this field.
     */
    public static GameMIDlet midletInstance = null; 
    public static boolean cheatEnabled = false;
    public static boolean upsellShown = false;
    public static boolean adsEnabled = false;
    public static boolean adsPaused = false;
    public static String upsellUrl;
    /**
     * Set true only when startApp finds Wap type 2, the upsell flag on and an upsell URL longer
     * than one character.
     */
    public static boolean upsellActive;
    public static GameMIDlet appInstance;
    
    public static String leaderboardUrl;
    boolean upsellEnabled = false; 
    /**
     * Parsed from the trimmed Wap type attribute; stays 0 when neither attribute name is present.
     */
    int wapType = 0;
    public static String leaderboardEnabled;  
    public static String clientLogoEnabled;
    public static boolean activeDgamesEnabled = false;
    public static String appID;
    public static String appName;
    public static String appVersion;
    
        
    
    public GameMIDlet()
    {
        
        midletInstance=this;
        appInstance = this;
    }
    
    public void startApp()
    {
        if(this.gameController == null) 
        {    
        	this.gameController = new GameController(this);
        	// getAppProperty returns null for absent attributes; both leaderboard values are
        	// turned into empty strings just below, so they are never null after the first
        	// startApp.
        	leaderboardEnabled = GameMIDlet.midletInstance.getAppProperty("Leaderboard-Enabled");
        	leaderboardUrl = GameMIDlet.midletInstance.getAppProperty("Leaderboard-url");
        	String midnUrl = GameMIDlet.midletInstance.getAppProperty("MIDN-url");
        	if(leaderboardEnabled==null)
        	{
        		leaderboardEnabled = "";
        	}
        	if(leaderboardUrl == null)
        	{
        		leaderboardUrl = "";
        	}
        	
        	String dGames = GameMIDlet.midletInstance.getAppProperty("ActiveDgames");
        	/**
        	 * If "ActiveDgames" property is true then it will enable Active discover games.
        	 */
        	if(dGames!= null && dGames.equals("true")){
        		activeDgamesEnabled = true;
        	}
            //Get App ID.
            appID = GameMIDlet.appInstance.getAppProperty("IA-X-appID");
           
            // Without a MIDN-url attribute the leaderboard is switched off by clearing both
            // values, overriding what was read above.
            if(midnUrl == null )
        	{
        		leaderboardEnabled = "";
        		leaderboardUrl = "";
        	}
            appVersion = this.getAppProperty("MIDlet-Version");
            appName = GameMIDlet.midletInstance.getAppProperty("MIDlet-Name"); 
            clientLogoEnabled = GameMIDlet.midletInstance.getAppProperty("Client-Logo-Enabled");
            // WAP Type
            
            String waptmp = GameMIDlet.midletInstance.getAppProperty("Glu-Wap-Type");
            // The prefixed attribute name is tried first and the plain one only when it is
            // missing; the upsell flag and URL below use the same order.
            if (waptmp == null)
            	waptmp =  GameMIDlet.midletInstance.getAppProperty("Wap-Type");
            
            // Example: a value of " 2 " is trimmed and parsed to 2, while no attribute at all
            // leaves 0.
            if(waptmp != null)
            	wapType = Integer.parseInt(waptmp.trim());
            else
            	wapType = 0;
            
        
            // Upsell Enabled Flag
        
           
            waptmp =  GameMIDlet.midletInstance.getAppProperty("Glu-Upsell-Enabled");
            if (waptmp == null)
            	waptmp =  GameMIDlet.midletInstance.getAppProperty("Upsell-Enabled");
            // The upsell flag accepts "true" in any letter case, whereas ActiveDgames and
            // Cheat-Enabled match only the exact lowercase "true".
            if(waptmp != null && waptmp.equalsIgnoreCase("true") )
            {
            	upsellEnabled = true;
            }
        
           
            upsellUrl =  GameMIDlet.midletInstance.getAppProperty("Glu-Upsell-URL");
            if (upsellUrl == null)
            	upsellUrl =  GameMIDlet.midletInstance.getAppProperty("Upsell-URL");
            if ( wapType == 2 && upsellEnabled == true && upsellUrl != null )
            {
            	// A URL of length one or less leaves the flag unchanged
            	if ( upsellUrl.length() > 1 )
            		upsellActive = true;
            }
            else
            	upsellActive = false;
        
            String  cheat = GameMIDlet.midletInstance.getAppProperty("Cheat-Enabled");
            if (cheat != null && cheat.equals("true"))
            {
            	cheatEnabled = true;
            }
            else
            {
            	cheatEnabled = false;
            }   
            // Reset on each first launch so the upsell counts as not yet shown.
            upsellShown = false;
        
            
            // The controller becomes the visible screen only on first launch; on resume the
            // display is left as it is and the controller just receives showNotify.
            Display.getDisplay(this).setCurrent(gameController);
            
        } 
        else 
        {
            gameController.showNotify();
        }
    }
        
    /**
     * Only moves the controller to its exit state; the unconditional flag is not used.
     */
    public void destroyApp(boolean unconditional)
    {    
        gameController.setState(GameScreen.STATE_EXIT);        
    }
    
     /**
      * Passes the pause to the controller as hideNotify; the else branch of startApp sends the
      * matching showNotify on resume.
      */
     public void pauseApp()
     {
         gameController.hideNotify();
         
     }
     
     public static GameMIDlet getInstance(){
         return midletInstance;
     }

	/**
	 * Ad click callback; only logs the event.
	 */
	public void onAdClicked(){
		System.out.println("inneractive sample application - inneractiveOnClickAd event occurs");
	}

	/**
	 * Ad skip callback; only logs the event.
	 */
	public void onAdSkipped(){
		System.out.println("inneractive sample application - inneractiveOnSkipAd event occurs");
	}

	/**
	 * Callback for an ad that failed to load; only logs the event.
	 */
	public void onAdFailed(){
		System.out.println("inneractive sample application - inneractiveOnFailedToReceiveAd event occurs");
	}

	/**
	 * Callback for a received ad; only logs the event.
	 */
	public void onAdReceived(){
		System.out.println("inneractive sample application - inneractiveOnReceiveAd event occurs");
	}

	/**
	 * Callback for a received default ad; only logs the event.
	 */
	public void onAlternateAdReceived(){
		System.out.println("inneractive sample application - inneractiveOnReceiveDefaultAd event occurs");
	}
    
    
   
}
