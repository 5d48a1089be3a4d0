import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point holding the shared game state; screens reach it through the static instance
 * set in the constructor.
 */
public class Jeep extends MIDlet{
    public boolean musicEnabled = true;
    static { new SaveStore(); }  //create the save store read through SaveStore.getInstance()
        String[] carNames = {"pickup","wrangler", "allroad"};  //names of car models
        String[] languageCodes = {"eng", "rus", "pl", "grm", "esp","cz"};  //names of language files
        int languageIndex = 1;  //number of selected language
        String[] carTextures = {"bigfoot-128","Wrangler-128", "red-128-ph"};    //names of texture file
        int carIndex = 0;  //index of selected car
        int frameCounter;  //frame counter
        int trackNumber= 3;  //number of the track raced, from 1
        int volumeLevel = 60;  //volume level of sound
        int vibrationIndex=0;  //vibration setting: 0 on, 1 off
        boolean quickRace, inRace, gameOver, won, menuVisible=true, hasPlayer, careerMode, soundOn, raceOver, crashed, initialized;  //game state definition
        boolean effectsOn, showFps, scrollBackground;  //effects, fps counter and background scroll flags
        public VolumeControl volume;  //volume control
        public Player player; //music player
        static Jeep instance;   //instance of app
        static SplashCanvas splashScreen; //splash screen
        static SplashCanvas2 loadingScreen;  //loading screen
        static RaceCanvas raceScreen;  //game screen
        static MenuCanvas optionsScreen;  //options screen
        static CarSelectCanvas carSelectScreen;  //car select screen
        boolean loaded = false;  //resources load flag
        static Timer timer = new Timer(); //timer instance
    public Jeep(){
      instance = this;
      initialized = true;
      // Slot 13 of the saved data holds the language index, used to pick an entry of
      // languageCodes, so it must stay within 0..5.
      languageIndex = SaveStore.getInstance().savedData[13];   //current language selection
      // Read from slot 8 of the saved data; RaceCanvas sets the track number before any use.
      trackNumber = SaveStore.getInstance().savedData[8];
    }
    public static Jeep getInstance(){
      return instance;
    }
    public void showCarSelect(){
        raceScreen = null;
        optionsScreen = null;
        carSelectScreen = new CarSelectCanvas();
        Display.getDisplay(this).setCurrent(carSelectScreen);
        // Each call schedules a new 40 ms repaint task on the shared timer; a task whose screen
        // has been left finds it null and cancels itself, so the timer lives on.
        timer.schedule(new java.util.TimerTask(){public void run() {
                CarSelectCanvas screen = carSelectScreen; if (screen != null) screen.repaint(); else cancel();
        }}   , 0, 40);
    }
    public void showOptions(){
        raceScreen = null;
        carSelectScreen = null;
        optionsScreen = new MenuCanvas();
        Display.getDisplay(this).setCurrent(optionsScreen);
        timer.schedule(new java.util.TimerTask(){public void run() {
                MenuCanvas screen = optionsScreen; if (screen != null) screen.repaint(); else cancel();
        }}   , 0, 40);
        frameCounter = 0;
    }
    public void showLoading(){
        // The old timer is cancelled with its tasks; a fresh timer is created below.
        timer.cancel();
        carSelectScreen = null;
        optionsScreen = null;
        loadingScreen = new SplashCanvas2();
        Display.getDisplay(this).setCurrent(loadingScreen);
        timer = new Timer();
        timer.schedule(new java.util.TimerTask(){public void run() {
                SplashCanvas2 screen = loadingScreen; if (screen != null) screen.repaint(); else cancel();
        }}   , 0, 40);
    }
    /**
     * Builds the race canvas but does not show it or start repainting; resumeRace does that.
     */
    public void startRace(){
        optionsScreen = null;
        carSelectScreen = null;
        raceScreen = null;
        raceScreen = new RaceCanvas();
        inRace = true;
    }
    public void pauseApp() {
    }

    /**
     * Needs a player from loadMenuMusic; a null player or a failed stop ends in the printed
     * exception.
     */
    public void stopMusic() {
    try
    {
        player.stop();
        player.deallocate();
    }
    catch (Exception ex)
    {
        ex.printStackTrace();
    }
}

public void startMusic() {

    try
    {
        player.realize();
        player.prefetch();

// The volume control is only available once the player is realized, hence the order above.
volume = (VolumeControl)player.getControl("VolumeControl");
volume.setLevel(volumeLevel);

// A loop count of -1 repeats the track without end.
player.setLoopCount(-1);

        player.start();
    }

    catch (Exception ex)
    {
        ex.printStackTrace();
    }

}
void loadMenuMusic(){
    try {
        player = javax.microedition.media.Manager.createPlayer(getClass().getResourceAsStream("/res/menu.mid"), "audio/midi");
    } catch (javax.microedition.media.MediaException e) {
    }catch (java.io.IOException e) {
    }

}
void loadGameMusic(){
    try {
        // The created player is not stored, so player still refers to the menu music after this
        // call.
        javax.microedition.media.Manager.createPlayer(getClass().getResourceAsStream("/res/ingame.mid"), "audio/midi");
    } catch (javax.microedition.media.MediaException e) {
    }catch (java.io.IOException e) {
    }
}
public void showSplash(){

   splashScreen = new SplashCanvas();
   Display.getDisplay(this).setCurrent(splashScreen);

   timer = new Timer();
   timer.schedule(new java.util.TimerTask(){public void run() {
        splashScreen.repaint();
   }}   , 0, 40);
}
    public void startApp() {
      // The splash screen is shown before music loading so that display does not wait on the
      // players.
      showSplash();
      loadMenuMusic();
      loadGameMusic();
    }

    public void destroyApp(boolean unconditional) {
       }

    /**
     * Static so screens can quit without a reference; instance is null afterwards, so getInstance
     * must not be used later.
     */
    public static void exitApp() {
        raceScreen = null;
        System.gc();
        instance.notifyDestroyed();
        instance = null;
    }
    public void resumeRace(){
        inRace = false;
        loadingScreen = null;
        Display.getDisplay(this).setCurrent(raceScreen);
        // Race repaint runs every 10 ms, four times as often as the menu screens.
        timer.schedule(new java.util.TimerTask(){public void run() {
                RaceCanvas screen = raceScreen; if (screen != null) screen.repaint(); else cancel();
        }}   , 0, 10);
        frameCounter = 0;
        if(soundOn){
            getInstance().stopMusic();
        }
    }
}
