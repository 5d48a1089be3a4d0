/*
 * Builds and runs the car selection screen. loadResources loads a turntable scene, six car groups
 * (two per model, the second of each pair turned upside down) and the menu text, and the
 * constructor then adds an ambient light. Each paint call is driven by the 40 ms repaint task that
 * Jeep schedules; it spins every car, advances any slide, renders the 3D world and draws the 2D
 * overlay. keyPressed only sets carSliding and moveRight, and paint then carries out the slide and
 * updates the carIndex shared through Jeep. A car that SaveStore marks as locked shows a lock
 * image and cannot be confirmed.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

/*-----------------------------------------------------
  CarSelectCanvas class
-----------------------------------------------------*/
public final class CarSelectCanvas extends Canvas {
        /**
         * This World is replaced by the one loaded in loadResources, so anything added to it must
         * be added after that load.
         */
        World scene = new World();
        private Graphics3D g3d;
        private Camera camera = new Camera();
        private Light light;
        InputStream stream;
        private Background background = new Background();
        byte[] fileData;
        /**
         * rotationSpeed is in degrees per paint call. carPositionX and carPositionY are still 0
         * when the car groups are placed.
         */
        float carPositionX, carPositionY, rotationSpeed = 5;
        Group m_group;
        Mesh body;
        float[] t = new float[3];
        Mesh[] m_carMesh = new Mesh[6];
        /**
         * Each car group has four part meshes, taken out of the loaded model and moved into the
         * group.
         */
        Mesh[][] m_carMeshParts = new Mesh[6][4];
        StringBuffer buffer;
        /**
         * Holds the lines of the language text file. Entries 22 and 23 label the two bottom
         * buttons.
         */
        String[] allText = new String[150];
        Image naviLeft, naviRight, topBar, lockImage;
        boolean carSliding, moveRight;
        /**
         * This is the camera's X offset during a slide. It moves in steps of 0.5 between -17 and
         * 17.
         */
        float slidePixels;
        /**
         * m_root holds all six car groups, so one rotation spins every car. Groups 2k and 2k+1
         * both belong to car k.
         */
        Group m_root = new Group(),  m_carGroup[] = new Group[6];
        public CarSelectCanvas(){
            super();
            this.setFullScreenMode(true);
            // Resetting the index here makes the screen always open on the first car.
            Jeep.getInstance().carIndex = 0;
            try
            {
                 loadResources();
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
            // The light is added after loadResources because that method replaces scene, and a
            // light added earlier would sit in a World that is never rendered.
            light = new Light();
            light.setColor(0xffffff);
            light.setIntensity(1.9f);
            light.setMode(Light.AMBIENT);
            scene.addChild(light);
        }
        private void loadResources()throws Exception{
            int i;
            g3d = Graphics3D.getInstance();
            scene = (World)Loader.load("/res/rot.m3g")[0];
            camera.setPerspective(55, 0.75f,1.0f,200.0f);
            scene.setActiveCamera(camera);
            // i/2 picks the model (0 to 2), so each model is loaded twice, once for each group of
            // its pair.
            for (i = 0; i < 6; i++) {
                m_carGroup[i] = new Group();
                World myCar = (World)Loader.load("/res/cars/" + Jeep.getInstance().carNames[i/2] + ".m3g")[0];
                // The pickup uses its own body mesh (user ID 22) but takes its four part meshes
                // from the model named carNames[1].
                if (i/2 == 0 )  //pickup init
                {
                    m_carMesh[i] = (Mesh)myCar.find(22);
                    myCar.removeChild(m_carMesh[i]);
                    myCar = (World)Loader.load("/res/cars/" + Jeep.getInstance().carNames[1] + ".m3g")[0];
                    m_carMeshParts[i][0] = (Mesh)myCar.find(22);
                    m_carMeshParts[i][1] = (Mesh)myCar.find(28);
                    m_carMeshParts[i][2] = (Mesh)myCar.find(34);
                    m_carMeshParts[i][3] = (Mesh)myCar.find(40);
                }
                if (i/2 == 1 )  //wrangler init
                {
                    m_carMesh[i] = (Mesh)myCar.find(12);
                    myCar.removeChild(m_carMesh[i]);
                    m_carMeshParts[i][0] = (Mesh)myCar.find(22);
                    m_carMeshParts[i][1] = (Mesh)myCar.find(28);
                    m_carMeshParts[i][2] = (Mesh)myCar.find(34);
                    m_carMeshParts[i][3] = (Mesh)myCar.find(40);
                }
                if (i/2 == 2 )  //allroad init
                {
                    m_carMesh[i] = (Mesh)myCar.find(40);
                    myCar.removeChild(m_carMesh[i]);
                    m_carMeshParts[i][0] = (Mesh)myCar.find(12);
                    m_carMeshParts[i][1] = (Mesh)myCar.find(18);
                    m_carMeshParts[i][2] = (Mesh)myCar.find(24);
                    m_carMeshParts[i][3] = (Mesh)myCar.find(30);
                }
                // Each mesh is removed from the loaded model before being added to the group,
                // because an M3G node can have only one parent.
                for (int j = 0; j < 4; j++) {      //move parts into the car group
                    myCar.removeChild(m_carMeshParts[i][j]);
                    m_carGroup[i].addChild(m_carMeshParts[i][j]);
                }
                m_carGroup[i].addChild(m_carMesh[i]);
                m_root.addChild(m_carGroup[i]);
                // Every group starts hidden, and only groups 0 and 1 are enabled after the loop.
                // paint later swaps whole pairs.
                m_carGroup[i].setRenderingEnable(false);
                m_carGroup[i].setTranslation(carPositionX, carPositionY, 0.0f);
                m_carGroup[i].setScale( 0.16f,  0.16f,  0.16f);
                try {
                        stream = getClass().getResourceAsStream("/res/cars/" + Jeep.getInstance().carTextures[i/2] + "_.png");
                        fileData = new byte[stream.available()];
                        stream.read(fileData);
                        stream.close();
                        // Decodes the image starting at byte 100 of the file and reads the
                        // remaining length minus 100 bytes.
                        Image tex = Image.createImage(fileData, 100, fileData.length - 100);
                        Image2D img2D = new Image2D(Image2D.RGB, tex);
                        Texture2D tex2D = new Texture2D(img2D);
                        // A failure here is caught for this car only, so the remaining cars still
                        // load.
                        Appearance appearance = m_carMesh[i].getAppearance(0); // appearance of submesh 0
                        appearance.setTexture( 0, tex2D );
                        m_carMesh[i].setAppearance(0, appearance);
                } catch (Exception ex) { ex.printStackTrace(); }
                if(i/2 == 0){
                // The borrowed pickup parts are shifted by 4 in X (left or right) and by -4 in Y
                // to fit the pickup body.
                m_carMeshParts[i][0].translate(-4.0f,-4, 0);
                m_carMeshParts[i][1].translate(4,-4, 0);
                m_carMeshParts[i][2].translate(4,-4,0);
                m_carMeshParts[i][3].translate(-4, -4, 0);}
                // Odd groups are rotated 180 degrees about X, so each car is drawn a second time
                // upside down.
                if (i%2 != 0) {
                    m_carGroup[i].setOrientation(180, 1, 0, 0);
                }
            }
            m_carGroup[0].setRenderingEnable(true);
            m_carGroup[1].setRenderingEnable(true);
            // User ID 12 in the turntable scene is the platform mesh that the cars stand on.
            body = (Mesh)scene.find(12);
            scene.addChild(camera);
            scene.addChild(m_root);
            lockImage = Image.createImage("/res/locked.png");
            naviLeft = Image.createImage("/res/s_left.png");
            naviRight = Image.createImage("/res/s_right.png");
            topBar = Image.createImage("/res/menu_up665.png");
            try {
                stream = getClass().getResourceAsStream("/text" + Jeep.getInstance().languageCodes[Jeep.getInstance().languageIndex] + ".txt");
                fileData = new byte[stream.available()];
                stream.read(fileData);
                stream.close();
                buffer = new StringBuffer(new String(fileData, "UTF-8"));
                i = 1;
                int j = 1;
                int allTextIndex = 0;
                // Parsing starts at index 1, so the first character of the file is skipped. In
                // each line, the character just before '\n' is dropped. Example: "?AB\r\nC\r\n"
                // gives "AB" and then "C".
                allText[0] = "" + buffer.charAt(1);
                // Entries 1 to 113 are pre-filled, so indices past the file's last line are drawn
                // as empty strings rather than null.
                for(int k = 1; k < 114; k++){
                allText[k] = "";}
                // The loop stops at the end of the buffer or after 114 entries. A line that lacks
                // a final '\n' ends at the last index instead.
                while(i != buffer.length() && allTextIndex != 114){
                while(buffer.charAt(i) != '\n' && i != buffer.length()-1)i++;
                char[] myChar = new char[i-j-1];
                buffer.getChars(j, i-1, myChar, 0);
                allText[allTextIndex] = new String(myChar);
                allTextIndex++;
                i++;
                j = i;}
            }
            catch (Exception y){}
            camera.setOrientation(90,1,0,0);  //camera
                camera.getTranslation(t);
                carPositionX = t[0];
                carPositionY = t[1];
                carPositionX = 0; carPositionY = 0;
             // This 64x64 grey image becomes the platform's texture.
             Image image = Image.createImage(64, 64);
             Graphics imgGraphics = image.getGraphics();
             imgGraphics.setColor(100, 100, 100);
             imgGraphics.fillRect(0, 0, 64, 64);
             int[] pixels = new int[image.getWidth()*image.getHeight()];
             image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
             for(i = 0; i < image.getWidth()*image.getHeight(); i++)
                {
                 pixels[i] = 0xbb666666;
                }
             background.setColor(0);
             scene.setBackground(background);            //init scene
             body.setTranslation( 0,0,0);
             body.setScale(0.85f,0.85f, 0.85f);
             body.postRotate(90,0,0,1);
         // The camera sits 20 units back and 9.5 up, then tilts 20 degrees to look down at the
         // cars. paint reuses these Y and Z values.
         camera.setTranslation(0, -20,9.5f);
         camera.postRotate(-20, 1,0,0);
         Image2D img2D = new Image2D(Image2D.RGB, image);
    Texture2D tex2D = new Texture2D(img2D);
    Appearance appearance;
    appearance = body.getAppearance(0); // appearance of submesh 0
      appearance.setTexture( 0, tex2D );
        CompositingMode cm = new CompositingMode();
    // ALPHA_ADD adds the platform's colour to whatever lies behind it rather than covering it.
    cm.setBlending(CompositingMode.ALPHA_ADD);
    appearance.setCompositingMode(cm);
    body.setAppearance(0, appearance);
    }


        protected void paint(Graphics g) {
            // At one call per 40 ms, a 5 degree step gives a full turn every 72 frames, about 2.9
            // seconds.
            m_root.postRotate(rotationSpeed, 0, 0, 1);
            // A slide to the right raises slidePixels from 0 to 17 in 34 frames. It then jumps to
            // -17, swaps the visible pair and rises back to 0, where the slide ends. Example: at
            // carIndex 0, groups 0 and 1 are hidden, groups 2 and 3 are shown, and carIndex
            // becomes 1.
            if (carSliding) {
                if (!moveRight) {
                    if (slidePixels > -17) {
                        slidePixels -= 0.5;
                        // Steps of 0.5 are exact in float, so counting from ±17 reaches exactly 0
                        // and this equality test succeeds.
                        if(slidePixels == 0){
                           carSliding = false;
                        }
                    } else {
                        slidePixels = 17;
                        // keyPressed only starts a slide when a neighbour exists, and this check
                        // keeps the index within 0 to 2.
                        if(Jeep.getInstance().carIndex > 0){
                        m_carGroup[Jeep.getInstance().carIndex*2].setRenderingEnable(false);
                        m_carGroup[Jeep.getInstance().carIndex*2 + 1].setRenderingEnable(false);
                        m_carGroup[(Jeep.getInstance().carIndex-1)*2].setRenderingEnable(true);
                        m_carGroup[(Jeep.getInstance().carIndex-1)*2 + 1].setRenderingEnable(true);
                        Jeep.getInstance().carIndex -= 1;}
                    }
                } else {
                    if (slidePixels < 17) {
                        slidePixels += 0.5;
                        if(slidePixels == 0){
                           carSliding = false;
                        }
                    } else {
                        slidePixels = -17;
                        if(Jeep.getInstance().carIndex < 2){
                        m_carGroup[Jeep.getInstance().carIndex*2].setRenderingEnable(false);
                        m_carGroup[Jeep.getInstance().carIndex*2 + 1].setRenderingEnable(false);
                        m_carGroup[(Jeep.getInstance().carIndex+1)*2].setRenderingEnable(true);
                        m_carGroup[(Jeep.getInstance().carIndex+1)*2 + 1].setRenderingEnable(true);
                        Jeep.getInstance().carIndex += 1;}
                    }
                }
                // Moving the camera along X makes the cars appear to slide across the screen while
                // the root keeps spinning.
                camera.setTranslation(slidePixels,-20,9.5f);
            }
            // bindTarget and releaseTarget must bracket the render before the 2D drawing that
            // follows uses g.
            g3d.bindTarget(g);
            g3d.setViewport( 0, 0, this.getWidth(), this.getHeight() );
            g3d.render(scene);
            g3d.releaseTarget();
            g.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setColor(0, 0, 0);
            // The two buttons are 82 by 29 pixels at y 288, one at x 2 and one at width minus 84.
            // Each has a black fill, a grey outline and a lighter inner outline.
            g.fillRoundRect(2, 288, 82, 29, 18, 8);
            g.setColor(100, 100, 100);
            g.drawRoundRect(2, 288, 82, 29, 18, 8);
            g.setColor(230, 230, 230);
            g.drawRoundRect(2+1, 288+1, 82-2, 29-2, 18, 8);
            g.setColor(0, 0, 0);
            g.fillRoundRect(getWidth() - 2 - 60 - 6 - 10 - 6, 288, 82, 29, 18, 8);
            g.setColor(100, 100, 100);
            g.drawRoundRect(getWidth() - 2 - 60 - 6 - 10 - 6, 288, 82, 29, 18, 8);
            g.setColor(230, 230, 230);
            g.drawRoundRect(getWidth() - 2 - 60 - 6 - 10 - 6+1, 288+1, 82-2, 29-2, 18, 8);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(255,255,255);
            // The labels are centred at x 43 and at width minus 42, with their baseline at y 310,
            // inside the buttons.
            g.drawString(allText[22], 43, 310, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(allText[23], getWidth() - 31 - 3 - 5 -3, 310, Graphics.BOTTOM | Graphics.HCENTER);
              // An arrow is drawn only on a side where another car exists.
              if(Jeep.getInstance().carIndex  > 0){
            g.drawImage(naviLeft, 2, 103, Graphics.TOP | Graphics.LEFT);}
                if(Jeep.getInstance().carIndex  < 2){
            g.drawImage(naviRight, this.getWidth()-12, 103, Graphics.TOP | Graphics.LEFT);
            }

            // Saved data slot carIndex+2 holds 1 for an unlocked car. keyPressed uses the same
            // test before it allows confirmation.
            if(SaveStore.getInstance().savedData[Jeep.getInstance().carIndex+2] != 1)
            g.drawImage(lockImage, this.getWidth()/2, this.getHeight()/2, Graphics.TOP | Graphics.HCENTER);

            g.setColor(230,230,230);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString("Car select", 3, 39, Graphics.TOP | Graphics.LEFT);
        }
        public void keyReleased(int keyCode){

        }
        public void keyPressed(int keyCode) {
              // Right keys are ignored while a slide is running and at the last car.
              if((keyCode == -62 || keyCode == Canvas.KEY_NUM6 || keyCode == -4)
            && carSliding != true){
                if(Jeep.getInstance().carIndex < 2){
                carSliding = true;
                moveRight = true;
            }}
              if((keyCode == -61 || keyCode == Canvas.KEY_NUM4 || keyCode == -3)
            && carSliding != true) {
              if(Jeep.getInstance().carIndex > 0){
                carSliding = true;
                moveRight = false;
              }

            }
                      // Key code -6 opens the options screen, whichever car is selected.
                      if(keyCode == -6)Jeep.getInstance().showOptions();
            // The confirm keys move on to loading only if the current car is unlocked.
            if((keyCode == -26 || keyCode == Canvas.KEY_NUM5 || keyCode == -5 ||
                keyCode == -7) &&
            SaveStore.getInstance().savedData[Jeep.getInstance().carIndex+2] == 1)
            Jeep.getInstance().showLoading();
        }
}
