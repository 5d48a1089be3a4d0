/*
 * Shows a full-screen image for four seconds, then slides a logo in from the right by 4 pixels per
 * paint call and hands over to the options screen. All timing comes from repeated paint calls
 * driven by Jeep's repaint timer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*-----------------------------------------------------
  SplashCanvas class
-----------------------------------------------------*/
public final class SplashCanvas extends Canvas{

   Image splashImage, logoImage;
   int startTime;
   boolean splashPhase = true, logoPhase;
   int logoOffset = 0;
  public SplashCanvas(){
    super();
    this.setFullScreenMode(true);
    try{loadImages();}catch (Exception ex){ex.printStackTrace();}
    // The time is truncated to int, but the int subtraction in paint still gives the elapsed time
    // across a wrap.
    startTime = (int)System.currentTimeMillis();
  }
  private void loadImages()throws Exception{
        try{
        splashImage = Image.createImage("/reclama.png");
        logoImage = Image.createImage("/logo.png");
       }catch (Exception ex){ex.printStackTrace();}
  }

  protected void paint(Graphics g) {
    g.setColor(255,255,255);
    g.fillRect(0,0,this.getWidth(),this.getHeight());

    if(splashPhase){
    g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    if(((int)System.currentTimeMillis())-startTime >= 4000){
    splashPhase = false;
    logoPhase = true;
   }
 }
 else if(logoPhase){
   // logoOffset runs 0, 4 and so on up to 148, so the logo moves from x 208 to x 60. After that,
   // every paint calls showOptions.
   if(logoOffset < 147)
   logoOffset+=4;
   else
   showOptions();
   g.drawImage(logoImage, 176-logoOffset + 32, 84, Graphics.TOP | Graphics.LEFT);
  }
   g.setColor(255,0,0);
   g.setColor(0,0,0);
  }

        public void keyReleased(int keyCode) {

        }
        public void keyPressed(int keyCode) {

        }
        private static void showOptions() {
            Jeep.getInstance().showOptions();


        }
}
