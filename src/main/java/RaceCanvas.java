import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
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
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class RaceCanvas extends Canvas
{
    /**
     * Drawn in each of the first hitCount slots of the ten-slot damage bar at the bottom of the
     * screen. damage2Image fills the remaining slots, so the bar fills up as hits are counted
     * towards maxHits.
     */
    Image damageImage;
    Image damage2Image;
    Image kmhImage;
    Image timeImage;
    /**
     * Ramp jump state of the opponent. It is passed into rampJump each frame and read back from
     * the Vector it returns, in the same order as the player's playerJumping, playerRising,
     * playerJumpAngle and playerJumpHeight.
     */
    boolean opponentJumping;
    boolean opponentRising;
    float opponentJumpAngle;
    float opponentJumpHeight;
    /**
     * Grows by one on each frame the race runs with a non-zero speed, and multiplies the wheel
     * rotation. The angle added per frame is 5 * speed * wheelSpin degrees, so at speed 2 with
     * wheelSpin at 10 each wheel turns 100 degrees that frame.
     */
    int wheelSpin;
    /**
     * One mesh per entry of rampPositions[track], placed at that entry's x and y and turned about
     * z by its third value in degrees. Track 1 gets no meshes. Its single {0, 0, 0} entry still
     * counts in the ramp distance test of rampJump, so a jump starts within about 14 units of the
     * origin there.
     */
    Mesh[] ramps;
    // Ramp positions per track: x, y, rotation
    int[][][] rampPositions = {
            {{430, -180, 90}, {-446, -201, 90}, {-816, -18, -30}, {-740, 93, -30}, {-510,
                    227, 90}, {300, 149, 90}, {497, 156, 90}},
            {{0, 0, 0}},
            {{-788, -1751, 90}, {-419, -1092, 90}, {-132, -1094, 90}, {-112, -590,
                    30}, {-107, 727, 10}, {-422, 1002, 100}, {-548, 1465, 90}, {-286,
                    1465, 90}, {216, 1857,
                    150}, {404, 2333, 60}}
    };
    /**
     * Node that rampJump tilts and lifts for the player. It sits between playerGroup, which paint
     * keeps re-translating, and carBodyGroup. Jump offsets therefore survive those setTranslation
     * calls, and the shadow under playerGroup stays on the ground.
     */
    Group carVisualGroup = new Group();
    /**
     * Hold wheels[2] and wheels[3] in their own groups under carBodyGroup, while wheels[0] and
     * wheels[1] hang directly under carBodyGroup.
     */
    Group wheelGroup2 = new Group();
    Group wheelGroup3 = new Group();
    /**
     * Opponent body and wheels. rampJump moves this inner group, while the path-following code
     * translates and turns the outer opponentGroup, so a jump does not disturb the path position.
     */
    Group opponentCarGroup = new Group();
    /**
     * Opponent lap counter, starting at 1. On track 0 the opponent finishes when it reaches the
     * finish zone with opponentLap already at 3. On tracks 1 and 2 its first entry into the zone
     * finishes it.
     */
    int opponentLap = 1;
    /**
     * Frames left in which steering keeps being applied after a steering key is released.
     * keyReleased sets it to steerReleaseDelay (10) when driving forward, and paint counts it down
     * once per frame in which speed is at least 0.1.
     */
    int steerReleaseTimer = 0;
    int steerReleaseDelay = 10;
    /**
     * Track 0 lap gates. They are set when the car or opponent comes within 40 units of the
     * halfway point (706, 0), and the finish zone at (-690, -107) counts only while the matching
     * flag is set.
     */
    boolean playerHalfway;
    boolean opponentHalfway;
    /**
     * Placing flags. Each time the opponent finishes, the first of these still true is cleared.
     * Lap detection stops once finished is set, so playerFirst stays true when the player reaches
     * the finish before the opponent.
     */
    boolean playerFirst = true;
    boolean playerSecond = true;
    boolean playerJumping = false;
    boolean playerRising = true;
    int[][] damageParts = {
            {0, 1, 7},
            {0, 1, 30},
            {0, 15, 30},
            {0, 15, 7},
            {0, 3, 2}
    };
    /**
     * Fifteen 7-pixel cells cut from font_1.png. The race clock uses cells 11 and 10 as the
     * separators between its digit pairs.
     */
    Image[] imageDigitsSmallRed = new Image[15];
    /**
     * Seven 12-pixel-wide cells cut side by side from speed_g.png.
     */
    Image[] imagesLed = new Image[7];
    /**
     * Ten digit images cut from speed_c.png with the widths in digitWidths. The clock and the
     * speedometer index it directly with a digit, so every index must stay between 0 and 9.
     */
    Image[] imageDigitsTimeHuge = new Image[10];
    Image startImage;
    Image waitLightImage;
    Image goLightImage;
    /**
     * Pixel width of each digit cell in speed_c.png. Cells are cut left to right, so a digit's x
     * is the sum of the widths before it: digit 2 starts at 8 + 4 = 12, and digit 9 starts at 65.
     */
    int[] digitWidths;
    /**
     * Per-gear constants for the rev counter, indexed by gear - 1. The formula is rpm = 100 +
     * gearRpmFactors[g-1] * (speed * 40 - g * gearBaseSpeeds[g-1]). At speed 4 (160 on the
     * display) the gear is 2, giving 100 + 20 * (160 - 100) = 1300.
     */
    float[] gearBaseSpeeds;
    float[] gearRpmFactors;
    float playerJumpHeight;
    float playerJumpAngle;
    /**
     * Vertical shift added to the y of the pause and finish boxes and their rounded frames. The
     * menu text rows do not use it.
     */
    int menuOffsetY;
    int finishMenuSelection;
    /**
     * Transform that placeOpponent restores before it positions the opponent, so each placement
     * starts from the same base rather than stacking rotations.
     */
    Transform opponentStartTransform;
    /**
     * Damage accounting shared by opponent bumps and wall hits. A hit counts only when more than
     * 1000 ms have passed since lastHitTime, so a long scrape adds one hit per second. Reaching
     * maxHits (10) wrecks the car and opens the pause menu.
     */
    int hitCount;
    int maxHits;
    int lastHitTime;
    /**
     * Weight of the sideways steering term in the high-speed drift step of paint.
     */
    float gripFactor;
    Mesh opponentBody;
    Mesh shadowMesh;
    /**
     * When set, paint uses camera distance 0, which puts the camera at the car's position. The
     * first finished frame clears it so the finish orbit is seen from outside.
     */
    boolean cockpitView;
    /**
     * Set when hitCount reaches maxHits. It switches the pause box to a wreck layout and blocks
     * the pause key. In finishRun it sends a race without hasPlayer to the options screen.
     */
    boolean wrecked;
    Image menuBackImage;
    int menuFrames;
    /**
     * Scene that paint renders. loadRace replaces the World made at construction with the loaded
     * track file. The constructor adds the sun light only after loadRace returns, so the light
     * ends up in the track world.
     */
    World world;
    float introAngle;
    /**
     * Running total of every yaw applied to the camera node, in degrees. The sun flare is drawn
     * when its cosine is at least 0.7, which is within about 45.6 degrees of yaw 0 either way.
     */
    float cameraYaw;
    /**
     * Offset added to heading wherever the camera is placed. Switching into or out of reverse adds
     * 180 to heading and subtracts 180 here, so heading + cameraYawOffset, and with it the camera
     * position, stays where it was.
     */
    float cameraYawOffset;
    float slideFactor;
    float driftAmount;
    float slideLength;
    /**
     * Roll of the car body in degrees about its x axis. It builds up by 1 per steering frame
     * towards the steering side while its size is under 4, so it reaches at most 4. It winds back
     * by 1 per frame once both steering keys are up.
     */
    float bodyRoll;
    float steerDirX;
    float steerDirY;
    /**
     * Yaw of the body relative to the car. With the steering keys up it is unwound towards 0 by 1
     * degree per frame, with a final partial step so it lands on exactly 0.
     */
    float bodyYaw;
    int wheelFrame;
    /**
     * Milliseconds since the start lights went green, minus all time spent paused.
     */
    int raceTime;
    int lapNumber;
    /**
     * Best lap in milliseconds. The first completed lap sets it outright, and later laps replace
     * it only when they are shorter.
     */
    int bestLap;
    /**
     * Value of raceTime when the current lap began; the lap time is raceTime - lapStartTime.
     */
    int lapStartTime;
    int lastLap;
    int fps;
    int menuSelection;
    int currentTime;
    /**
     * Pause bookkeeping. pauseStart is stamped when a pause begins. On resume, pauseEnd -
     * pauseStart is added to pausedTotal, which raceTime subtracts.
     */
    int pausedTotal;
    int pauseStart;
    int pauseEnd;
    private Graphics3D graphics3D;
    private Light sun;
    /**
     * Sun flare layout, recomputed on each frame the flare shows. flareX, flareY is the centre of
     * the sun sprite, with flareY fixed at 40, and flareOffset is its horizontal distance from the
     * screen centre. The three ghost sprites are spaced along flareDirX, flareDirY at thirds of
     * flareLength.
     */
    int flareX;
    int flareY;
    int flareDistance;
    float flareOffset;
    float flareLength;
    float cameraCos;
    float flareSlope;
    float flareDirX;
    float flareDirY;
    boolean flareRight;
    private Background background;
    private Camera camera;
    /**
     * Boost gauge. While boosting is set and the gauge is at most 42, each frame adds 2 to it and
     * twice the current acceleration to speed, up to maxSpeed - 0.2. On every fifth unpaused frame
     * before the finish, counted by boostTick from 0 to 4, the gauge loses 2.
     */
    int boostGauge;
    int boostTick;
    int lastFrameTime;
    int raceStartTime;
    int smokeFrame;
    /**
     * Gear shown by the rev counter, derived from speed each frame. It is gear 1 up to 140 on the
     * display (speed 3.5), then one gear more for each further 30.
     */
    int gear;
    int maxRpm;
    int gears;
    /**
     * Engine revs from the gear formula. paint turns this into rpmNeedle = rpm / 42 using integer
     * division.
     */
    int rpm;
    /**
     * Player speed in world units per frame. Reversing flips heading instead of negating speed,
     * and each decrease is followed by a clamp at 0. The display shows speed * 40, so speed 4
     * reads 160.
     */
    float speed;
    /**
     * Unit vectors recomputed each frame. moveDir points along heading + steerAngle and is the
     * direction the car actually moves. headingX and headingY point along heading alone and serve
     * the wall-angle, bump and checkpoint tests.
     */
    double moveDirX;
    double moveDirY;
    double headingX;
    double headingY;
    float maxAccel;
    float acceleration;
    float maxSpeed;
    /**
     * Car position in world units: x and y are the ground plane and z is up. playerGroup is placed
     * at (posX, posY, posZ - groundOffset).
     */
    float posX;
    float posY;
    float posZ;
    /**
     * Direction of travel in degrees, measured from the world x axis; 90 points along +y.
     */
    float heading;
    /**
     * Either -1 or +1, chosen by keyPressed from the steering key pressed. steerAngle is ramped in
     * this direction while the key is held.
     */
    float steerSign;
    /**
     * Degrees added to heading on each steering frame. It ramps up while a key is held and decays
     * after release, and the front wheels are drawn turned by five times this value.
     */
    float steerAngle;
    /**
     * How far the camera's yaw trails the car's heading, in degrees. Steering adds to it, and the
     * follow and swing-back code rotates the camera by part of it and subtracts what it rotated.
     * Camera placement uses heading + cameraYawOffset - cameraLag.
     */
    float cameraLag;
    /**
     * Distance from the car to the camera. paint recomputes it from speed each frame unless
     * cockpitView, the intro or the finish code sets it.
     */
    float cameraDistance;
    /**
     * cameraExtra lengthens the chase distance. groundOffset is how far the car models are lowered
     * below posZ, 2.55 after loadRace.
     */
    float cameraExtra;
    float groundOffset;
    float rpmNeedle;
    /**
     * Translation of the track file's camera, read once in loadRace; the start positions are
     * offsets from it.
     */
    float[] cameraStart;
    /**
     * Set while driving backwards. The steering keys swap roles and the 8 and 2 key groups swap
     * between throttle and brake. Throttle stops adding speed once it reaches 0.5.
     */
    boolean reversing;
    /**
     * Set when the opponent completes its last lap. Its speed is zeroed, and the path-following
     * block stops moving it.
     */
    boolean opponentFinished;
    boolean canDrive;
    boolean sliding;
    /**
     * True while the matching steering key is not held. In reverse, the 6 key group drives
     * leftKeyUp and the 4 group drives rightKeyUp, mirroring forward driving.
     */
    boolean rightKeyUp;
    boolean leftKeyUp;
    boolean boosting;
    boolean firstFrame;
    /**
     * Pedal state set by the keys. paint reads these flags in several speed updates within the
     * same frame.
     */
    boolean braking;
    boolean accelerating;
    boolean onGrass;
    boolean gasReady;
    boolean collided;
    boolean steerWasActive;
    /**
     * When set, the camera stops following the steering, so cameraLag can grow. It is set on a
     * counter-steer while the lag is outside about plus or minus 5 degrees. It is cleared once the
     * lag is back inside that band or wraps past plus or minus 180.
     */
    boolean cameraFollowPaused;
    World carWorld;
    Mesh slideMesh;
    Mesh carBody;
    /**
     * Four wheel meshes; wheels[0] and wheels[3] are the ones paint turns by the steering angle.
     */
    Mesh[] wheels;
    /**
     * Hundreds, tens and units of speed * 40 for the speedometer.
     */
    int[] speedDigits;
    Image2D[] backgroundImages;
    Image backgroundImage;
    Image trackPanorama;
    Image panoramaBuffer;
    Image flareSource;
    Image wrongWayImage;
    Graphics menuBackGraphics;
    Graphics panoramaGraphics;
    Graphics backgroundGraphics;
    Group playerGroup;
    Group carBodyGroup;
    Group opponentGroup;
    Group secondOpponentGroup;
    /**
     * UI strings from the language file, one per line. The menus here draw indexes 6, 7, 12 to 14,
     * 17, 18, 21, 28, 30, 32, 33, 36 and 37.
     */
    String[] texts;
    /**
     * Clock digit arrays. Each holds the minute tens and units, second tens and units, then tenths
     * and hundredths of a second.
     */
    int[] raceTimeDigits;
    int[] bestLapDigits;
    int[] timeDisplay;
    int[] lapTimeDigits;
    int[] fpsDigits;
    int[] flare1;
    int[] flare2;
    int[] flare3;
    int[] flare4;
    int[] menuBackPixels;
    /**
     * Track tables indexed [track][i] and filled by loadRace from the tr file. The left and right
     * borders have matching indexes, so point i on each side ends the same cross line over the
     * track.
     */
    int[][] leftBorderX;
    int[][] leftBorderY;
    int[][] rightBorderX;
    int[][] rightBorderY;
    int[][] pathX;
    int[][] pathY;
    /**
     * A non-zero value marks a path point the opponent rounds as a curve. When the opponent starts
     * that curve, the entry is overwritten with the number of frames the curve takes.
     */
    int[][] pathCurve;
    /**
     * A checkpoint counts as reached within squared distance 2450, about 49.5 units. The leg
     * between neighbouring checkpoints sets the distance credited per frame.
     */
    int[][] checkpointX;
    int[][] checkpointY;
    int[][] checkpointData;
    /**
     * Current border index. paint builds borderX and borderY from it and from nextSegment and
     * prevSegment, which wrap around the closed track.
     */
    int segment;
    /**
     * Results of the nearest-border search in loadRace: an index and a squared distance for each
     * side.
     */
    int nearestRight;
    int nearestLeft;
    int nearestLeftDist;
    int nearestRightDist;
    int finishFrames;
    int backgroundCropX;
    int track;
    int finishCameraAngle;
    int startRevs;
    /**
     * The two border lines beside the car. Row 1 is the right-hand line and row 0 the left-hand
     * one, each given as two endpoints ordered along the direction of travel, relative to (int)
     * posX and (int) posY.
     */
    int[][] borderX;
    int[][] borderY;
    int nextSegment;
    int prevSegment;
    /**
     * Opponent path indices. opponentPoint is the last point reached, and opponentNext (clockwise)
     * or opponentPrev (otherwise) is the point being driven to. opponentCurveEnd and
     * opponentCurveEndBack are the points two further on where a curve ends.
     */
    int opponentPoint;
    int opponentNext;
    int opponent2Next;
    int opponentCurveEnd;
    int opponentPrev;
    int opponent2Prev;
    int opponentCurveEndBack;
    /**
     * Integer distance to the target point. A float step of opponentSpeed is taken while it is at
     * least that speed; otherwise the opponent snaps onto the point.
     */
    int opponentDistance;
    int startCounter;
    /**
     * Step of the curve in progress, from 1 up to the count stored in pathCurve for the curve
     * point.
     */
    int curveStep;
    int checkpoint;
    int nextCheckpoint;
    int prevCheckpoint;
    /**
     * Cross products of the two endpoints of each border line. Both are zero or more while the car
     * is inside the track.
     */
    int leftSide;
    int rightSide;
    boolean revving;
    boolean paused;
    boolean raceOver;
    boolean finished;
    boolean countdown;
    /**
     * Whether heading points along increasing border indexes, re-evaluated each frame. Its value
     * at load time becomes clockwise for the rest of the race.
     */
    boolean forwardDirection;
    boolean clockwise;
    boolean opponentCurving;
    boolean opponent2Curving;
    boolean opponentHit;
    boolean opponent2Hit;
    /**
     * When set, and speed is below 0.5 while the car is inside the borders, paint moves the car to
     * 10 units from the left border and turns it parallel to that border.
     */
    boolean stuck;
    /**
     * hitWall marks a frame in which the car is outside a border, so the later undo of the trial
     * step does not run twice. pushedBack allows one extra push back per contact and is cleared
     * when the car is inside again.
     */
    boolean hitWall;
    boolean pushedBack;
    /**
     * Drives the wrong-way sign. It is set when heading runs against the direction fixed in
     * clockwise.
     */
    boolean wrongWay;
    boolean glancing;
    /**
     * True from the green light until a pause, wreck or finish. The opponent, wheel spin, steering
     * keys and clock run only while it is set.
     */
    boolean racing;
    float[] opponentOrientation;
    float[] playerOrientation;
    /**
     * Scratch copies of the opponent groups' translations, refreshed from the scene graph before
     * the lap and collision tests.
     */
    float[] opponentPos;
    float[] opponent2Pos;
    /**
     * The player's unit heading, used as the one-unit shove applied to an opponent in a bump.
     */
    float[] pushVector;
    float[] pushVector2;
    /**
     * Row-major 4x4 buffers for Transform.set. Only the 2x2 z-rotation block and the diagonal are
     * non-zero.
     */
    float[] rotationMatrix;
    float[] rotationMatrix2;
    Transform opponentTransform;
    Transform opponent2Transform;
    Transform rotationTransform;
    Transform rotationTransform2;
    /**
     * Grows by 0.05 per finished frame until it is at least 0.4. It shortens the orbit radius and
     * lowers the camera.
     */
    float finishZoom;
    /**
     * Intro frame counter. It runs from 30 down to 1 for the approach, uses 0 for the switch to
     * the chase position, then runs -1 to -60 for the swing behind the car.
     */
    float introFrames;
    /**
     * Cosine and sine of the signed angle from one direction vector to another, shared by every
     * rotation built here. turnNorm is the product of the two vector lengths.
     */
    float turnCos;
    float turnSin;
    float turnNorm;
    float opponentDirX;
    float opponent2DirX;
    float opponentDirY;
    float opponent2DirY;
    float opponentDirLength;
    float opponentPrevDirX;
    float opponent2PrevDirX;
    float opponentPrevDirY;
    float opponent2PrevDirY;
    float correctionAngle;
    /**
     * Distance from the opponent to the player, and the cosine of the angle between the opponent's
     * last facing vector and the direction to the player. The cosine is negative when the player
     * is behind the opponent.
     */
    float opponentGap;
    float opponent2Gap;
    float bumpAngle;
    float bumpAngle2;
    /**
     * Opponent speed per frame. It ramps up by opponentAccel while racing, and each bump from
     * ahead removes 30 percent of it.
     */
    float opponentSpeed;
    float opponent2Speed;
    float projX;
    float projY;
    float borderLengthSq;
    float borderDist;
    float borderCos;
    float borderLength;
    float opponentAccel;
    float opponentMaxSpeed;
    /**
     * totalDistance and lapDistance add up distanceStep on each moving frame, and lapDistance is
     * reset when a lap is counted. opponentTravelled adds opponentSpeed each frame, plus or minus
     * one per bump.
     */
    float totalDistance;
    float opponentTravelled;
    float opponent2Travelled;
    float lapDistance;
    float distanceStep;
    /**
     * Length of the checkpoint leg used for distanceStep. When it is 0, the previous distanceStep
     * is reused.
     */
    float checkpointSpan;
    /**
     * Speed stored when pausing or wrecking, and restored on resume.
     */
    float savedSpeed;
    float opponentAlignment;
    float opponent2Alignment;
    /**
     * Reused for every resource file that loadRace reads.
     */
    InputStream resourceStream;
    byte[] resourceBytes;

    /**
     * Picks the track from the save data when careerMode is set, otherwise always track 0, then
     * loads everything. Loading errors are only printed, so a failed loadRace still yields a
     * canvas.
     */
    public RaceCanvas()
    {
        int[] speedLevels = {0, 0, 0, 1, 2, 3, 4, 4, 4, 5, 5};
        digitWidths = new int[]{8, 4, 8, 7, 8, 8, 8, 6, 8, 8};
        gearBaseSpeeds = new float[]{1.0F, 50.0F, 43.0F, 40.0F, 38.0F, 36.0F, 30.0F};
        gearRpmFactors = new float[]{7.0F, 20.0F, 20.0F, 20.0F, 20.0F, 20.0F, 14.0F};
        opponentStartTransform = new Transform();
        gripFactor = 1.0F;
        wrecked = false;
        world = new World();
        introAngle = 2.0F;
        lapNumber = 1;
        bestLap = 0;
        lastLap = 1000;
        flareY = 40;
        flareDistance = 100;
        cameraCos = 0.8F;
        background = new Background();
        camera = new Camera();
        smokeFrame = 0;
        gear = 1;
        maxRpm = 300;
        gears = 6;
        rpm = 700;
        speed = 0.0F;
        steerAngle = 0.0F;
        cameraLag = 0.0F;
        // 3.5 is used only for the camera placement at load; paint recomputes cameraDistance on
        // its first frame.
        cameraDistance = 3.5F;
        cameraExtra = 0.0F;
        // Raised by 0.5 in loadRace to 2.55, which sets how far below posZ the cars are drawn.
        groundOffset = 2.05F;
        cameraStart = new float[3];
        rightKeyUp = true;
        leftKeyUp = true;
        firstFrame = true;
        gasReady = true;
        steerWasActive = false;
        wheels = new Mesh[4];
        speedDigits = new int[3];
        playerGroup = new Group();
        carBodyGroup = new Group();
        opponentGroup = new Group();
        secondOpponentGroup = new Group();
        // Room for 100 strings. loadRace fills indexes 0 to 49 from the file and first pre-fills 1
        // to 50 with empty strings.
        texts = new String[100];
        raceTimeDigits = new int[]{0, 0, 0, 0, 0, 0};
        bestLapDigits = new int[]{0, 0, 0, 0, 0, 0};
        // Eight display cells: two minute digits, a separator code, two second digits, another
        // separator code and two fraction digits. paint draws its own separator images and skips
        // cells 2 and 5.
        timeDisplay = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        lapTimeDigits = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        fpsDigits = new int[]{0, 0, 6, 16, 19};
        int[] pauseLetters = {16, 1, 21, 19, 5};
        int[] returnLetters = {18, 5, 20, 21, 18, 14};
        int[] exitLetters = {5, 24, 9, 20};
        int[] toggleStates = {0, 1, 0};
        int[] damageLetters = {4, 1, 13, 1, 7, 5};
        int[] timeLetters = {20, 9, 13, 5};
        leftBorderX = new int[3][];
        leftBorderY = new int[3][];
        rightBorderX = new int[3][];
        rightBorderY = new int[3][];
        pathX = new int[3][];
        pathY = new int[3][];
        pathCurve = new int[3][];
        checkpointX = new int[3][];
        checkpointY = new int[3][];
        checkpointData = new int[3][];
        int[] thLetters = {20, 8};
        // Starts at 127, outside the 2 to 122 range that scrollBackground keeps. A first turn one
        // way gives 125 and odd values after it; the other way jumps to 2.
        backgroundCropX = 127;
        borderX = new int[2][2];
        borderY = new int[2][2];
        // The start lights run while countdown is set. paint clears it when racing begins, and
        // resuming from a pause reads it to decide whether racing goes back on.
        countdown = true;
        opponentOrientation = new float[4];
        playerOrientation = new float[4];
        opponentPos = new float[3];
        opponent2Pos = new float[3];
        pushVector = new float[3];
        pushVector2 = new float[3];
        rotationMatrix = new float[16];
        rotationMatrix2 = new float[16];
        opponentTransform = new Transform();
        opponent2Transform = new Transform();
        rotationTransform = new Transform();
        rotationTransform2 = new Transform();
        introFrames = 30.0F;
        opponentSpeed = 0.0F;
        opponent2Speed = 0.0F;

        // Here trackNumber is the 1-based track number used in resource names, and track is the
        // same value 0-based. Save slot 7 holds the 0-based track, and slot 8 says whether
        // hasPlayer mode is on.
        if (Jeep.getInstance().careerMode)
        {
            Jeep.getInstance().trackNumber = SaveStore.getInstance().savedData[7] + 1;
            track = Jeep.getInstance().trackNumber - 1;
            if (SaveStore.getInstance().savedData[8] == 1)
                Jeep.getInstance().hasPlayer = true;
            else
                Jeep.getInstance().hasPlayer = false;
        } else
        {
            Jeep.getInstance().trackNumber = 1;
            track = Jeep.getInstance().trackNumber - 1;
            Jeep.getInstance().hasPlayer = false;
        }

        // Requested before loading. paint sizes the 3D viewport and places the HUD from getWidth
        // and getHeight on every frame.
        setFullScreenMode(true);

        try
        {
            // An exception escaping loadRace skips the rest of its setup; the constructor still
            // completes and adds the light.
            loadRace();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Seeds the frame timer, so the first frame-rate reading covers the time since
        // construction.
        lastFrameTime = (int) System.currentTimeMillis();

        // Added here because loadRace replaces world. An ambient light at intensity 1.9 brightens
        // every lit mesh equally, with no position or direction.
        sun = new Light();
        sun.setColor(0xFFFFFF);
        sun.setIntensity(1.9F);
        sun.setMode(Light.AMBIENT);
        world.addChild(sun);
    }

    /**
     * Builds the race in a fixed order. The text and track tables must be parsed before the
     * start-segment search at the end, which reads leftBorderX and rightBorderX. Failures inside
     * the main block are printed, and the rest of the method still runs with whatever was loaded.
     */
    private void loadRace() throws Exception
    {
        // Graphics3D is a singleton in M3G; paint binds it to the canvas Graphics each frame.
        graphics3D = Graphics3D.getInstance();

        menuBackImage = Image.createImage(160, 110);
        menuBackGraphics = menuBackImage.getGraphics();
        menuBackGraphics.setColor(0, 0, 0);
        menuBackGraphics.fillRoundRect(0, 0, 160, 110, 20, 20);
        menuBackPixels = new int[menuBackImage.getWidth() * menuBackImage.getHeight()];
        menuBackImage.getRGB(menuBackPixels, 0, menuBackImage.getWidth(), 0, 0, menuBackImage.getWidth(), menuBackImage.getHeight());
        // Every pixel is then set to black with alpha 0x99. The drawRGB calls in paint therefore
        // draw a uniform translucent dark 160 by 110 rectangle behind the pause and finish text.
        for (int n = 0; n < menuBackImage.getWidth() * menuBackImage.getHeight(); n++)
        {
            menuBackPixels[n] = 0x99000000;
        }

        // Runs after the constructor has already chosen the track, so writing slot 7 here affects
        // the next race that reads the save, not this one.
        if (Jeep.getInstance().quickRace)
        {
            SaveStore.getInstance().savedData[26] = 1;
            SaveStore.getInstance().savedData[7] = 2;
        }

        try
        {
            // A 55 degree field of view, aspect 0.75, and near and far planes at 1 and 200 world
            // units; anything farther than 200 from the camera is clipped.
            camera.setPerspective(55.0F, 0.75F, 1.0F, 200.0F);

            // Ten hits wreck the car, matching the ten slots of the damage bar.
            maxHits = 10;

            CompositingMode blendMode = new CompositingMode();
            blendMode.setBlending(CompositingMode.ALPHA);
            Jeep.getInstance().frameCounter++;

            // One slot per ramp position. On track 1 the single slot stays empty, and the loops
            // that touch the meshes are guarded by track != 1.
            ramps = new Mesh[rampPositions[track].length];
            Image roadImage = null;

            try
            {
                // Texture for the ramps. Only tracks 0 and 2 name a file, and any loading error
                // leaves roadImage null.
                if (track == 0) roadImage = Image.createImage("/res/01_road_bigfoot.png");
                if (track == 2) roadImage = Image.createImage("/res/03-road-128x32.png");
            } catch (Exception e)
            {
            }

            if (track != 1)
            {
                Image2D roadImage2D = new Image2D(Image2D.RGB, roadImage);
                Texture2D roadTexture = new Texture2D(roadImage2D);

                for (int i = 0; i < ramps.length; i++)
                {
                    // Each ramp loads trm.m3g again to get its own Mesh node, because an M3G node
                    // can have only one parent. The mesh with user ID 12 is taken and detached
                    // from its loaded World so it can join the track world later.
                    World rampWorld = (World) Loader.load("/res/trm.m3g")[0];
                    ramps[i] = (Mesh) rampWorld.find(12);
                    rampWorld.removeChild(ramps[i]);

                    // All ramps share one Texture2D made from the road image.
                    Appearance rampAppearance = ramps[i].getAppearance(0);
                    rampAppearance.setTexture(0, roadTexture);
                    ramps[i].setAppearance(0, rampAppearance);
                }
            }

            World shadowWorld = (World) Loader.load("/res/rot.m3g")[0];
            // The mesh with user ID 12 in rot.m3g becomes the car's shadow. It is detached so it
            // can go under playerGroup.
            shadowMesh = (Mesh) shadowWorld.find(12);
            shadowWorld.removeChild(shadowMesh);

            Image shadowImage = null;
            try
            {
                // A 64 by 64 texture filled with grey 150. With the ADD compositing mode set
                // below, its colour is added to whatever is already drawn under the mesh.
                shadowImage = Image.createImage(64, 64);
                Graphics g = shadowImage.getGraphics();
                g.setColor(150, 150, 150);
                g.fillRect(0, 0, 64, 64);
            } catch (Exception e)
            {
            }

            Image2D shadowImage2D = new Image2D(Image2D.RGB, shadowImage);
            Texture2D shadowTexture = new Texture2D(shadowImage2D);

            Appearance shadowAppearance = shadowMesh.getAppearance(0);
            shadowAppearance.setTexture(0, shadowTexture);

            CompositingMode addMode = new CompositingMode();
            addMode.setBlending(CompositingMode.ADD);
            shadowAppearance.setCompositingMode(addMode);

            shadowMesh.setAppearance(0, shadowAppearance);

            // Player car model chosen by carIndex. The user IDs of the body and wheels differ per
            // model, so each carIndex has its own branch. carIndex 0 takes its body from its own
            // file and its four wheels from model 1's file.
            carWorld = (World) Loader.load("/res/cars/" + Jeep.getInstance().carNames[Jeep.getInstance().carIndex] + ".m3g")[0];

            int carIndex = Jeep.getInstance().carIndex;

            if (carIndex == 0)
            {
                carBody = (Mesh) carWorld.find(22);
                carWorld.removeChild(carBody);
                carWorld = (World) Loader.load("/res/cars/" + Jeep.getInstance().carNames[1] + ".m3g")[0];
                wheels[0] = (Mesh) carWorld.find(22);
                wheels[1] = (Mesh) carWorld.find(28);
                wheels[2] = (Mesh) carWorld.find(34);
                wheels[3] = (Mesh) carWorld.find(40);
            }
            if (carIndex == 1)
            {
                carBody = (Mesh) carWorld.find(12);
                carWorld.removeChild(carBody);
                wheels[0] = (Mesh) carWorld.find(22);
                wheels[1] = (Mesh) carWorld.find(28);
                wheels[2] = (Mesh) carWorld.find(34);
                wheels[3] = (Mesh) carWorld.find(40);
            }
            if (carIndex == 2)
            {
                carBody = (Mesh) carWorld.find(40);
                carWorld.removeChild(carBody);
                // In this model the wheel IDs run in a different order, so IDs 24 and 30 go to
                // slots 0 and 3, which paint steers.
                wheels[2] = (Mesh) carWorld.find(12);
                wheels[1] = (Mesh) carWorld.find(18);
                wheels[0] = (Mesh) carWorld.find(24);
                wheels[3] = (Mesh) carWorld.find(30);
            }

            carBody.getAppearance(0);

            try
            {
                // The car textures carry a 100 byte header before the PNG data
                resourceStream = this.getClass().getResourceAsStream("/res/cars/" + Jeep.getInstance().carTextures[Jeep.getInstance().carIndex] + "_.png");
                resourceBytes = new byte[resourceStream.available()];
                resourceStream.read(resourceBytes);
                resourceStream.close();
                // Decodes from offset 100 to the end of the array, skipping the header.
                Image carImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                Image2D carImage2D = new Image2D(Image2D.RGB, carImage);
                Texture2D carTexture = new Texture2D(carImage2D);
                Appearance carAppearance = carBody.getAppearance(0);
                carAppearance.setTexture(0, carTexture);
                carBody.setAppearance(0, carAppearance);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Detached before being added to the car groups, since a node still in the loaded
            // World cannot take a second parent.
            carWorld.removeChild(wheels[0]);
            carWorld.removeChild(wheels[1]);
            carWorld.removeChild(wheels[2]);
            carWorld.removeChild(wheels[3]);

            carBodyGroup.addChild(wheels[0]);
            carBodyGroup.addChild(wheels[1]);
            wheelGroup2.addChild(wheels[2]);
            wheelGroup3.addChild(wheels[3]);
            carBodyGroup.addChild(wheelGroup2);
            carBodyGroup.addChild(wheelGroup3);

            if (carIndex == 0)
            {
                // Wheels borrowed from model 1 are moved by plus or minus 4 on x and by -4 on y,
                // in model units.
                wheels[0].translate(-4F, -4F, 0.0F);
                wheels[1].translate(4F, -4F, 0.0F);
                wheels[2].translate(4F, -4F, 0.0F);
                wheels[3].translate(-4F, -4F, 0.0F);
            }

            // Final hierarchy: playerGroup holds carVisualGroup, which holds carBodyGroup with the
            // body and wheels. The shadow hangs directly under playerGroup, outside the node that
            // rampJump tilts and lifts.
            carBodyGroup.addChild(carBody);
            carVisualGroup.addChild(carBodyGroup);
            playerGroup.addChild(carVisualGroup);
            playerGroup.addChild(shadowMesh);

            // The opponent model depends on the track, not on the player's choice: track 0 uses
            // carNames[2], track 1 uses carNames[1] and track 2 uses carNames[0]. Each branch
            // below reuses the user IDs of that model, mirroring the player branches for carIndex
            // 2, 1 and 0.
            World enemyWorld = (World) Loader.load("/res/cars/" + Jeep.getInstance().carNames[2 - track] + ".m3g")[0];

            Mesh[] enemyWheels = new Mesh[4];

            if (track == 2)
            {
                opponentBody = (Mesh) enemyWorld.find(22);
                enemyWorld.removeChild(opponentBody);
                enemyWorld = (World) Loader.load("/res/cars/" + Jeep.getInstance().carNames[1] + ".m3g")[0];
                enemyWheels[0] = (Mesh) enemyWorld.find(22);
                enemyWheels[1] = (Mesh) enemyWorld.find(28);
                enemyWheels[2] = (Mesh) enemyWorld.find(34);
                enemyWheels[3] = (Mesh) enemyWorld.find(40);

                // All three tracks give the opponent the same tuning. From 0, opponentSpeed grows
                // by 0.14 per frame while below 1.7: after 12 frames it is 1.68, and on the 13th
                // it reaches 1.82 and stays there.
                opponentMaxSpeed = 1.7F;
                opponentAccel = 0.14F;
            }
            if (track == 1)
            {
                opponentBody = (Mesh) enemyWorld.find(12);
                enemyWorld.removeChild(opponentBody);
                enemyWheels[0] = (Mesh) enemyWorld.find(22);
                enemyWheels[1] = (Mesh) enemyWorld.find(28);
                enemyWheels[2] = (Mesh) enemyWorld.find(34);
                enemyWheels[3] = (Mesh) enemyWorld.find(40);

                opponentMaxSpeed = 1.7F;
                opponentAccel = 0.14F;
            }
            if (track == 0)
            {
                opponentBody = (Mesh) enemyWorld.find(40);
                enemyWorld.removeChild(opponentBody);
                enemyWheels[2] = (Mesh) enemyWorld.find(12);
                enemyWheels[1] = (Mesh) enemyWorld.find(18);
                enemyWheels[0] = (Mesh) enemyWorld.find(24);
                enemyWheels[3] = (Mesh) enemyWorld.find(30);

                opponentMaxSpeed = 1.7F;
                opponentAccel = 0.14F;
            }

            try
            {
                resourceStream = this.getClass().getResourceAsStream("/res/cars/" + Jeep.getInstance().carTextures[2 - track] + "_.png");
                resourceBytes = new byte[resourceStream.available()];
                resourceStream.read(resourceBytes);
                resourceStream.close();
                Image enemyImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);
                Image2D enemyImage2D = new Image2D(Image2D.RGB, enemyImage);
                Texture2D enemyTexture = new Texture2D(enemyImage2D);
                Appearance enemyAppearance = opponentBody.getAppearance(0);
                enemyAppearance.setTexture(0, enemyTexture);
                opponentBody.setAppearance(0, enemyAppearance);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }

            enemyWorld.removeChild(enemyWheels[0]);
            enemyWorld.removeChild(enemyWheels[1]);
            enemyWorld.removeChild(enemyWheels[2]);
            enemyWorld.removeChild(enemyWheels[3]);

            // The body and wheels go under opponentGroup, which carries the path position.
            opponentCarGroup.addChild(opponentBody);
            opponentCarGroup.addChild(enemyWheels[0]);
            opponentCarGroup.addChild(enemyWheels[1]);
            opponentCarGroup.addChild(enemyWheels[2]);
            opponentCarGroup.addChild(enemyWheels[3]);

            opponentGroup.addChild(opponentCarGroup);

            Jeep.getInstance().frameCounter++;

            CompositingMode blendMode2 = new CompositingMode();
            blendMode2.setBlending(CompositingMode.ALPHA);

            Jeep.getInstance().frameCounter++;

            // This replaces the World created in the constructor. With trackNumber 1 the path is
            // /res/tr5/tr1.m3g. Anything added to world before this line is lost, so the camera,
            // cars and ramps are attached only after it.
            world = (World) Loader.load("/res/tr" + (Jeep.getInstance().trackNumber + 4) + "/tr" + Jeep.getInstance().trackNumber + ".m3g")[0];

            // On trackNumber 3, the Appearance with user ID 51 in the track file is switched to
            // alpha blending.
            if (Jeep.getInstance().trackNumber == 3)
            {
                CompositingMode blendMode3 = new CompositingMode();
                blendMode3.setBlending(CompositingMode.ALPHA);
                ((Appearance) world.find(51)).setCompositingMode(blendMode3);
            }

            Jeep.getInstance().frameCounter++;

            // The camera, both car groups and the ramps join the freshly loaded world, and the
            // camera becomes the active one that render uses.
            world.addChild(camera);
            world.setActiveCamera(camera);
            world.addChild(playerGroup);
            world.addChild(opponentGroup);
            world.addChild(secondOpponentGroup);
            if (track != 1)
            {
                for (int i = 0; i < ramps.length; i++)
                {
                    world.addChild(ramps[i]);
                }
            }

            backgroundImages = new Image2D[4];

            Jeep.getInstance().frameCounter++;

            // Each flare sprite's ARGB pixels are copied into an int array for drawRGB. ANDing
            // with 0xEEFFFFFF keeps the colour bytes and clears the alpha bits missing from 0xEE,
            // so a fully opaque pixel gets alpha 0xEE; the other three sprites use 0xAA. paint
            // draws them with width 45, so the sprites must be 45 by 45.
            flareSource = Image.createImage("/res/blick1.png");
            flare1 = new int[flareSource.getWidth() * flareSource.getHeight()];
            flareSource.getRGB(flare1, 0, flareSource.getWidth(), 0, 0, flareSource.getWidth(),
                    flareSource.getHeight());
            for (int n = 0; n < flareSource.getWidth() * flareSource.getHeight(); n++)
            {
                flare1[n] = flare1[n] & 0xEEFFFFFF;
            }

            flareSource = Image.createImage("/res/blick2.png");
            flare2 = new int[flareSource.getWidth() * flareSource.getHeight()];
            flareSource.getRGB(flare2, 0, flareSource.getWidth(), 0, 0, flareSource.getWidth(),
                    flareSource.getHeight());
            for (int n = 0; n < flareSource.getWidth() * flareSource.getHeight(); n++)
            {
                flare2[n] = flare2[n] & 0xAAFFFFFF;
            }

            flareSource = Image.createImage("/res/blick3.png");
            flare3 = new int[flareSource.getWidth() * flareSource.getHeight()];
            flareSource.getRGB(flare3, 0, flareSource.getWidth(), 0, 0, flareSource.getWidth(),
                    flareSource.getHeight());
            for (int n = 0; n < flareSource.getWidth() * flareSource.getHeight(); n++)
            {
                flare3[n] = flare3[n] & 0xAAFFFFFF;
            }

            flareSource = Image.createImage("/res/blick4.png");
            flare4 = new int[flareSource.getWidth() * flareSource.getHeight()];
            flareSource.getRGB(flare4, 0, flareSource.getWidth(), 0, 0, flareSource.getWidth(),
                    flareSource.getHeight());
            for (int n = 0; n < flareSource.getWidth() * flareSource.getHeight(); n++)
            {
                flare4[n] = flare4[n] & 0xAAFFFFFF;
            }

            // Language file chosen by languageIndex from the code list on Jeep.
            resourceStream = this.getClass().getResourceAsStream("/text" + Jeep.getInstance().languageCodes[Jeep.getInstance().languageIndex] + ".txt");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();

            // One text per line; the last character before each line break is dropped
            StringBuffer txt = new StringBuffer(new String(resourceBytes, "UTF-8"));
            // Parsing starts at index 1, skipping the first decoded character. For the text ?Hi,
            // carriage return, line feed, the line feed sits at index 4, so indexes 1 and 2 are
            // copied, giving Hi. At most 50 lines are read.
            int lineEnd = 1;
            int line = 0;
            int lineStart = 1;
            texts[0] = "" + txt.charAt(1);
            // Pre-filling with empty strings keeps drawString from receiving null when the file
            // has fewer lines.
            for (int n = 1; n < 51; n++) texts[n] = "";
            while (lineEnd != txt.length() && line != 50)
            {
                while (txt.charAt(lineEnd) != '\n' && lineEnd != txt.length() - 1)
                {
                    lineEnd++;
                }
                char[] chars = new char[lineEnd - lineStart - 1];
                txt.getChars(lineStart, lineEnd - 1, chars, 0);
                texts[line] = new String(chars);
                line++;
                lineEnd++;
                lineStart = lineEnd;
            }
            // Table sizes are fixed per track here. The parser writes by index, so the file must
            // not hold more values in a section than these sizes allow.
            if (Jeep.getInstance().trackNumber == 1)
            {
                rightBorderX[0] = new int[92];
                rightBorderY[0] = new int[92];
                leftBorderX[0] = new int[92];
                leftBorderY[0] = new int[92];
                pathX[0] = new int[69];
                pathY[0] = new int[69];
                pathCurve[0] = new int[69];
                checkpointX[0] = new int[13];
                checkpointY[0] = new int[13];
                checkpointData[0] = new int[13];
            }
            if (Jeep.getInstance().trackNumber == 2)
            {
                rightBorderX[1] = new int[73];
                rightBorderY[1] = new int[73];
                leftBorderX[1] = new int[73];
                leftBorderY[1] = new int[73];
                pathX[1] = new int[148];
                pathY[1] = new int[148];
                pathCurve[1] = new int[148];
                checkpointX[1] = new int[12];
                checkpointY[1] = new int[12];
                checkpointData[1] = new int[12];
            }
            if (Jeep.getInstance().trackNumber == 3)
            {
                rightBorderX[2] = new int[91];
                rightBorderY[2] = new int[91];
                leftBorderX[2] = new int[91];
                leftBorderY[2] = new int[91];
                pathX[2] = new int[119];
                pathY[2] = new int[119];
                pathCurve[2] = new int[119];
                checkpointX[2] = new int[15];
                checkpointY[2] = new int[15];
                checkpointData[2] = new int[15];
            }

            resourceStream = this.getClass().getResourceAsStream("/tr" + Jeep.getInstance().trackNumber + ".txt");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();

            // Track data: comma separated numbers, one ';' terminated section per table
            StringBuffer txt2 = new StringBuffer(new String(resourceBytes, "UTF-8"));
            // Parsing begins at index 1, as for the text file. Each section is a comma-separated
            // list ended by ';' and fills one table, in the order leftBorderX, leftBorderY,
            // rightBorderX, rightBorderY, pathX, pathY, pathCurve, checkpointX, checkpointY,
            // checkpointData. For x12,-5;7; the first table gets 12 and -5, and the second starts
            // with 7.
            int pos = 1;
            int index = 0;
            int start = 1;
            while (pos != txt2.length() && txt2.charAt(pos) != ';')
            {
                while (txt2.charAt(pos) != ',' && pos != txt2.length() - 1 && txt2.charAt(pos) != ';')
                {
                    pos++;
                }
                char[] number = new char[pos - start];
                txt2.getChars(start, pos, number, 0);
                // Long.parseLong receives the raw text between separators, so a section may hold
                // only digits and minus signs.
                leftBorderX[Jeep.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(number));
                // On ';' the loop stops with pos on the separator, and the next section steps past
                // it with pos++.
                if (txt2.charAt(pos) == ';') break;
                index++;
                pos++;
                start = pos;
            }

            // Each following block resets index, skips the ';' and reads the next table in the
            // same way.
            index = 0;
            pos++;
            start = pos;
            while (pos != txt2.length() && txt2.charAt(pos) != ';')
            {
                while (txt2.charAt(pos) != ',' && pos != txt2.length() - 1 && txt2.charAt(pos) != ';')
                {
                    pos++;
                }
                char[] number = new char[pos - start];
                txt2.getChars(start, pos, number, 0);
                leftBorderY[Jeep.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(number));
                if (txt2.charAt(pos) == ';') break;
                index++;
                pos++;
                start = pos;
            }

            index = 0;
            pos++;
            start = pos;
            while (pos != txt2.length() && txt2.charAt(pos) != ';')
            {
                while (txt2.charAt(pos) != ',' && pos != txt2.length() - 1 && txt2.charAt(pos) != ';')
                {
                    pos++;
                }
                char[] number = new char[pos - start];
                txt2.getChars(start, pos, number, 0);
                rightBorderX[Jeep.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(number));
                if (txt2.charAt(pos) == ';') break;
                index++;
                pos++;
                start = pos;
            }

            index = 0;
            pos++;
            start = pos;
            while (pos != txt2.length() && txt2.charAt(pos) != ';')
            {
                while (txt2.charAt(pos) != ',' && pos != txt2.length() - 1 && txt2.charAt(pos) != ';')
                {
                    pos++;
                }
                char[] number = new char[pos - start];
                txt2.getChars(start, pos, number, 0);
                rightBorderY[Jeep.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(number));
                if (txt2.charAt(pos) == ';') break;
                index++;
                pos++;
                start = pos;
            }

            index = 0;
            pos++;
            start = pos;
            while (pos != txt2.length() && txt2.charAt(pos) != ';')
            {
                while (txt2.charAt(pos) != ',' && pos != txt2.length() - 1 && txt2.charAt(pos) != ';')
                {
                    pos++;
                }
                char[] number = new char[pos - start];
                txt2.getChars(start, pos, number, 0);
                pathX[Jeep.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(number));
                if (txt2.charAt(pos) == ';') break;
                index++;
                pos++;
                start = pos;
            }

            index = 0;
            pos++;
            start = pos;
            while (pos != txt2.length() && txt2.charAt(pos) != ';')
            {
                while (txt2.charAt(pos) != ',' && pos != txt2.length() - 1 && txt2.charAt(pos) != ';')
                {
                    pos++;
                }
                char[] number = new char[pos - start];
                txt2.getChars(start, pos, number, 0);
                pathY[Jeep.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(number));
                if (txt2.charAt(pos) == ';') break;
                index++;
                pos++;
                start = pos;
            }

            index = 0;
            pos++;
            start = pos;
            while (pos != txt2.length() && txt2.charAt(pos) != ';')
            {
                while (txt2.charAt(pos) != ',' && pos != txt2.length() - 1 && txt2.charAt(pos) != ';')
                {
                    pos++;
                }
                char[] number = new char[pos - start];
                txt2.getChars(start, pos, number, 0);
                pathCurve[Jeep.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(number));
                if (txt2.charAt(pos) == ';') break;
                index++;
                pos++;
                start = pos;
            }

            index = 0;
            pos++;
            start = pos;
            while (pos != txt2.length() && txt2.charAt(pos) != ';')
            {
                while (txt2.charAt(pos) != ',' && pos != txt2.length() - 1 && txt2.charAt(pos) != ';')
                {
                    pos++;
                }
                char[] number = new char[pos - start];
                txt2.getChars(start, pos, number, 0);
                checkpointX[Jeep.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(number));
                if (txt2.charAt(pos) == ';') break;
                index++;
                pos++;
                start = pos;
            }

            index = 0;
            pos++;
            start = pos;
            while (pos != txt2.length() && txt2.charAt(pos) != ';')
            {
                while (txt2.charAt(pos) != ',' && pos != txt2.length() - 1 && txt2.charAt(pos) != ';')
                {
                    pos++;
                }
                char[] number = new char[pos - start];
                txt2.getChars(start, pos, number, 0);
                checkpointY[Jeep.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(number));
                if (txt2.charAt(pos) == ';') break;
                index++;
                pos++;
                start = pos;
            }

            index = 0;
            pos++;
            start = pos;
            while (pos != txt2.length() && txt2.charAt(pos) != ';')
            {
                while (txt2.charAt(pos) != ',' && pos != txt2.length() - 1 && txt2.charAt(pos) != ';')
                {
                    pos++;
                }
                char[] number = new char[pos - start];
                txt2.getChars(start, pos, number, 0);
                checkpointData[Jeep.getInstance().trackNumber - 1][index] = (int) Long.parseLong(new String(number));
                if (txt2.charAt(pos) == ';') break;
                index++;
                pos++;
                start = pos;
            }

            // The wrong-way sign also carries the 100 byte header before its PNG data.
            resourceStream = this.getClass().getResourceAsStream("/res/X.png");
            resourceBytes = new byte[resourceStream.available()];
            resourceStream.read(resourceBytes);
            resourceStream.close();
            wrongWayImage = Image.createImage(resourceBytes, 100, resourceBytes.length - 100);

            panoramaBuffer = Image.createImage(128, 96);
            panoramaGraphics = panoramaBuffer.getGraphics();

            Image ledStrip = Image.createImage("/res/speed_g.png");
            for (int n = 0; n < 7; n++)
            {
                // Seven LED cells, each 12 pixels wide, side by side.
                imagesLed[n] = Image.createImage(ledStrip, n * 12, 0, 12, ledStrip.getHeight(), 0);
            }

            Image digitStrip = Image.createImage("/res/speed_c.png");
            int digitX = 0;
            for (int n = 0; n < 10; n++)
            {
                // Each digit is cut at the running x offset, which then advances by that digit's
                // width.
                imageDigitsTimeHuge[n] = Image.createImage(digitStrip, digitX, 0, digitWidths[n], digitStrip.getHeight(), 0);
                digitX += digitWidths[n];
            }

            Image fontStrip = Image.createImage("/res/font_1.png");
            for (int n = 0; n < 15; n++)
            {
                imageDigitsSmallRed[n] = Image.createImage(fontStrip, n * 7, 0, 7, fontStrip.getHeight(), 0);
            }

            Image colorStrip = Image.createImage("/res/Colors.png");
            // The first 7-pixel cell of Colors.png is the waiting light, and the second is the go
            // light.
            waitLightImage = Image.createImage(colorStrip, 0, 0, 7, colorStrip.getHeight(), 0);
            goLightImage = Image.createImage(colorStrip, 7, 0, 7, colorStrip.getHeight(), 0);

            startImage = Image.createImage("/res/Start_c.png");
            damageImage = Image.createImage("/res/damage.png");
            damage2Image = Image.createImage("/res/damage2.png");
            kmhImage = Image.createImage("/res/kmh.png");
            timeImage = Image.createImage("/res/time.png");
            Image.createImage("/res/dmg.png");

            if (!Jeep.getInstance().hasPlayer)
            {
                if (Jeep.getInstance().trackNumber == 1)
                    trackPanorama = Image.createImage("/res/tr1/t1p.png");
                if (Jeep.getInstance().trackNumber == 2)
                    trackPanorama = Image.createImage("/res/tr2/t1p.png");
                if (Jeep.getInstance().trackNumber == 3)
                    trackPanorama = Image.createImage("/res/tr3/t1p.png");
            } else
            {
                if (Jeep.getInstance().trackNumber == 1)
                    trackPanorama = Image.createImage("/res/tr1/t1p.png");
                if (Jeep.getInstance().trackNumber == 2)
                    trackPanorama = Image.createImage("/res/tr2/t1p.png");
                if (Jeep.getInstance().trackNumber == 3)
                    trackPanorama = Image.createImage("/res/tr3/t1p.png");
            }

            // The panorama is drawn into the 128 by 96 panoramaBuffer, copied to the 128 by 96
            // backgroundImage, and turned into the RGB Image2D used by the Background.
            backgroundImage = Image.createImage(128, 96);
            backgroundGraphics = backgroundImage.getGraphics();
            trackPanorama = Image.createImage("/res/tr" + Jeep.getInstance().trackNumber + "/t1p.png");
            panoramaGraphics.drawImage(trackPanorama, 0, 0, Graphics.TOP | Graphics.LEFT);
            backgroundGraphics.drawImage(panoramaBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            backgroundImages[0] = new Image2D(Image2D.RGB, backgroundImage);

            // setCrop takes a 126 by 160 window starting at x 0 of the image. scrollBackground
            // later moves the window's x and switches horizontal mode to REPEAT so the panorama
            // wraps.
            background.setImage(backgroundImages[0]);
            background.setCrop(0, 0, 126, 160);
            backgroundImages[0] = null;

            System.gc();

            Jeep.getInstance().frameCounter++;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Rotating 90 degrees about x turns the M3G camera, which looks down its own -z axis, to
        // look along world +y with +z up. The camera's own y axis is then world z, which is why
        // every yaw below is a postRotate about (0, 1, 0).
        camera.setOrientation(90.0F, 1.0F, 0.0F, 0.0F);

        // Start positions relative to the camera of the loaded track
        camera.getTranslation(cameraStart);
        if (Jeep.getInstance().trackNumber == 1)
        {
            posX = cameraStart[0] - 691.0F;
            posY = cameraStart[1] - 180.0F;
        }
        if (Jeep.getInstance().trackNumber == 2)
        {
            if (!Jeep.getInstance().hasPlayer)
            {
                posX = cameraStart[0] - 542.0F;
                posY = cameraStart[1] - 1795.0F;
            } else
            {
                posX = cameraStart[0] + 160.0F;
                posY = cameraStart[1] + 1632.0F;
            }
        }
        if (Jeep.getInstance().trackNumber == 3)
        {
            if (!Jeep.getInstance().hasPlayer)
            {
                posX = cameraStart[0] - 870.0F;
                posY = cameraStart[1] - 2021.0F;
            } else
            {
                posX = cameraStart[0] - 830.0F;
                posY = cameraStart[1] + 2600.0F;
            }
        }
        // Net posZ is the camera's z plus 2.5 (2.1 + 0.2 - 0.3 + 0.5, with cameraExtra 0).
        // groundOffset becomes 2.55, so the cars are drawn at the camera's z minus 0.05.
        posZ = cameraStart[2] + 2.1F - cameraExtra + 0.2F;
        posZ -= 0.3;
        posZ += 0.5;
        groundOffset += 0.5;
        // Heading 90 points the car along +y: cos 90 is 0 and sin 90 is 1.
        heading = 90.0F;
        moveDirX = posX;
        moveDirY = posY;
        if (Jeep.getInstance().trackNumber == 1) background.setColor(0x83814D);
        if (Jeep.getInstance().trackNumber == 2) background.setColor(0x49511D);
        if (Jeep.getInstance().trackNumber == 3) background.setColor(0x49511D);
        world.setBackground(background);
        // The shadow's offset and scale are in the car's model units, under the 0.04 scale of
        // playerGroup.
        shadowMesh.translate(0.0F, 3.0F, 5.0F);
        playerGroup.setTranslation(posX, posY, posZ - groundOffset);
        // The car model's 90 degree turn about -z lines it up with heading 90.
        playerGroup.setOrientation(90.0F, 0.0F, 0.0F, -1.0F);
        // Car models are scaled to 0.04 of their file size. The jump offsets in rampJump act
        // inside this scale.
        playerGroup.setScale(0.04F, 0.04F, 0.04F);
        shadowMesh.setScale(0.55F, 0.45F, 1.0F);

        opponentGroup.setScale(0.04F, 0.04F, 0.04F);
        opponentGroup.setTranslation(-3.0F, 0.0F, posZ - groundOffset);
        opponentGroup.setOrientation(90.0F, 0.0F, 0.0F, -1.0F);

        if (track != 1)
        {
            for (int i = 0; i < ramps.length; i++)
            {
                // Ramps sit at z 0.5. Each is placed, then turned about z by the third value of
                // its position, in degrees.
                ramps[i].setTranslation(
                        rampPositions[track][i][0],
                        rampPositions[track][i][1], 0.5F);
                ramps[i].postRotate(
                        rampPositions[track][i][2], 0.0F, 0.0F, 1.0F);
            }
        }

        // First chase position. cameraDistance is still 3.5, so with heading 90 the camera stands
        // at (posX + 0.3, posY - 3.5, posZ).
        camera.setTranslation(posX + 0.3F
                - (float) (cameraDistance * Math.cos(Math.toRadians(heading))),
                posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading))), posZ);
        // In hasPlayer mode, tracks 2 and 3 start turned. Heading, camera and car are turned by
        // the same angle so the chase view stays lined up.
        if (Jeep.getInstance().trackNumber == 2 && Jeep.getInstance().hasPlayer)
        {
            heading += 70.0F;
            camera.postRotate(70.0F, 0.0F, 1.0F, 0.0F);
            playerGroup.postRotate(70.0F, 0.0F, 0.0F, 1.0F);
        }
        if (Jeep.getInstance().trackNumber == 3 && Jeep.getInstance().hasPlayer)
        {
            heading -= 90.0F;
            camera.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
            playerGroup.postRotate(-90.0F, 0.0F, 0.0F, 1.0F);
        }

        nearestLeftDist = 3000000;
        nearestRightDist = 3000000;

        // Finds the nearest left and right border points by squared distance, cast to int. Because
        // of >=, a later index wins a tie.
        for (int l = 0; l < leftBorderX[track].length; l++)
        {
            int dist = (int) ((leftBorderX[track][l] - posX) * (leftBorderX[track][l] - posX)
                    + (leftBorderY[track][l] - posY) * (leftBorderY[track][l] - posY));
            if (nearestLeftDist >= dist)
            {
                nearestLeftDist = dist;
                nearestLeft = l;
            }
        }

        for (int l = 0; l < rightBorderX[track].length; l++)
        {
            int dist = (int) ((rightBorderX[track][l] - posX) * (rightBorderX[track][l] - posX)
                    + (rightBorderY[track][l] - posY) * (rightBorderY[track][l] - posY));
            if (nearestRightDist >= dist)
            {
                nearestRightDist = dist;
                nearestRight = l;
            }
        }

        if (nearestLeftDist < nearestRightDist) segment = nearestLeft;
        else segment = nearestRight;

        // Fixed start segments: 47 on trackNumber 1. On tracks 2 and 3 it is index 1, or length -
        // 2 in hasPlayer mode (71 on track 2, 89 on track 3).
        if (Jeep.getInstance().trackNumber == 1) segment = 47;
        if (Jeep.getInstance().trackNumber == 2)
        {
            if (!Jeep.getInstance().hasPlayer) segment = 1;
            else segment = leftBorderX[track].length - 2;
        }
        if (Jeep.getInstance().trackNumber == 3)
        {
            if (!Jeep.getInstance().hasPlayer) segment = 1;
            else segment = leftBorderX[track].length - 2;
        }

        // No wrap is applied here, so the start segment must lie between 1 and length - 2.
        nextSegment = segment + 1;
        prevSegment = segment - 1;

        // Picks the driving direction by projecting border points onto the heading vector. If the
        // left point of segment is behind the car and the next one ahead, the car drives along
        // increasing indexes. If segment is ahead and segment - 1 behind, the car is one segment
        // earlier, so segment steps back. Otherwise the car faces decreasing indexes, and row 1 of
        // borderX then gets left-border points and row 0 right-border points, ordered along
        // travel.
        if ((leftBorderX[track][segment] - posX) * Math.cos(Math.toRadians(heading))
                + (leftBorderY[track][segment] - posY) * Math.sin(Math.toRadians(heading)) < 0.0
                && (leftBorderX[track][segment + 1] - posX) * Math.cos(Math.toRadians(heading))
                + (leftBorderY[track][segment + 1] - posY) * Math.sin(Math.toRadians(heading)) > 0.0)
        {
            forwardDirection = true;
            borderX[1][0] = rightBorderX[track][segment] - (int) posX;
            borderX[1][1] = rightBorderX[track][segment + 1] - (int) posX;
            borderY[1][0] = rightBorderY[track][segment] - (int) posY;
            borderY[1][1] = rightBorderY[track][segment + 1] - (int) posY;

            borderX[0][0] = leftBorderX[track][segment] - (int) posX;
            borderX[0][1] = leftBorderX[track][segment + 1] - (int) posX;
            borderY[0][0] = leftBorderY[track][segment] - (int) posY;
            borderY[0][1] = leftBorderY[track][segment + 1] - (int) posY;
        } else if ((leftBorderX[track][segment] - posX) * Math.cos(Math.toRadians(heading))
                + (leftBorderY[track][segment] - posY) * Math.sin(Math.toRadians(heading)) > 0.0
                && (leftBorderX[track][segment - 1] - posX) * Math.cos(Math.toRadians(heading))
                + (leftBorderY[track][segment - 1] - posY) * Math.sin(Math.toRadians(heading)) < 0.0)
        {
            forwardDirection = true;
            segment--;
            prevSegment = segment - 1;
            nextSegment = segment + 1;

            borderX[1][0] = rightBorderX[track][segment] - (int) posX;
            borderX[1][1] = rightBorderX[track][nextSegment] - (int) posX;
            borderY[1][0] = rightBorderY[track][segment] - (int) posY;
            borderY[1][1] = rightBorderY[track][nextSegment] - (int) posY;

            borderX[0][0] = leftBorderX[track][segment] - (int) posX;
            borderX[0][1] = leftBorderX[track][nextSegment] - (int) posX;
            borderY[0][0] = leftBorderY[track][segment] - (int) posY;
            borderY[0][1] = leftBorderY[track][nextSegment] - (int) posY;
        } else if ((rightBorderX[track][segment] - posX) * Math.cos(Math.toRadians(heading))
                + (rightBorderY[track][segment] - posY) * Math.sin(Math.toRadians(heading)) > 0.0
                && (rightBorderX[track][segment + 1] - posX) * Math.cos(Math.toRadians(heading))
                + (rightBorderY[track][segment + 1] - posY) * Math.sin(Math.toRadians(heading)) < 0.0)
        {
            forwardDirection = false;
            borderX[1][0] = leftBorderX[track][segment + 1] - (int) posX;
            borderX[1][1] = leftBorderX[track][segment] - (int) posX;
            borderY[1][0] = leftBorderY[track][segment + 1] - (int) posY;
            borderY[1][1] = leftBorderY[track][segment] - (int) posY;

            borderX[0][0] = rightBorderX[track][segment + 1] - (int) posX;
            borderX[0][1] = rightBorderX[track][segment] - (int) posX;
            borderY[0][0] = rightBorderY[track][segment + 1] - (int) posY;
            borderY[0][1] = rightBorderY[track][segment] - (int) posY;
        } else
        {
            forwardDirection = false;
            borderX[1][0] = leftBorderX[track][segment] - (int) posX;
            borderX[1][1] = leftBorderX[track][segment - 1] - (int) posX;
            borderY[1][0] = leftBorderY[track][segment] - (int) posY;
            borderY[1][1] = leftBorderY[track][segment - 1] - (int) posY;

            borderX[0][0] = rightBorderX[track][segment] - (int) posX;
            borderX[0][1] = rightBorderX[track][segment - 1] - (int) posX;
            borderY[0][0] = rightBorderY[track][segment] - (int) posY;
            borderY[0][1] = rightBorderY[track][segment - 1] - (int) posY;
        }

        // The direction found at load is kept for the rest of the race, and every later direction
        // test compares against it.
        clockwise = forwardDirection;
        if (Jeep.getInstance().carIndex == 0)
        {
            maxSpeed = 4.0F;
            gripFactor = 1.0F;
            maxAccel = 0.08F;
            acceleration = 0.15F;
        }
        if (Jeep.getInstance().carIndex == 1)
        {
            maxAccel = 0.11F;
            acceleration = 0.2F;
            maxSpeed = 4.5F;
            gripFactor = 0.8F;
        }
        if (Jeep.getInstance().carIndex == 2)
        {
            maxSpeed = 5.0F;
            gripFactor = 2.0F;
            maxAccel = 0.14F;
            acceleration = 0.08F;
        }
        if (Jeep.getInstance().carIndex == 3)
        {
            maxSpeed = 5.5F;
            gripFactor = 1.5F;
            maxAccel = 0.17F;
            acceleration = 0.15F;
        }
        if (Jeep.getInstance().carIndex == 4)
        {
            maxSpeed = 6.0F;
            gripFactor = 2.5F;
            maxAccel = 0.2F;
            acceleration = 0.1F;
        }
        maxSpeed = 4.0F;
        maxAccel = 0.23F;
        acceleration = 0.23F;
        gripFactor = 1.0F;

        opponentGroup.getTransform(opponentStartTransform);

        secondOpponentGroup.getTransform(opponentStartTransform);

        // The opponent is shown only in careerMode races without hasPlayer. In every other case
        // it is hidden but still placed and moved.
        if (Jeep.getInstance().careerMode)
        {
            if (!Jeep.getInstance().hasPlayer) placeOpponent(1);
            else opponentGroup.setRenderingEnable(false);
        } else opponentGroup.setRenderingEnable(false);

        // Each call restores opponentStartTransform first, so this placement replaces any earlier
        // one instead of adding to it.
        placeOpponent(1);

        // Starts the hit timer now, so no hit can be counted in the first second after loading.
        lastHitTime = (int) System.currentTimeMillis();
    }

    // Puts the opponent beside the player and turns it along its path
    private void placeOpponent(int state)
    {
        // Restoring the saved transform first makes the rotation applied at the end absolute, not
        // added to a previous placement.
        opponentGroup.setTransform(opponentStartTransform);

        // The initial facing vector (0, 1) is the direction the turn below is measured from.
        opponentPrevDirX = 0.0F;
        opponentPrevDirY = 1.0F;
        opponentGroup.setTranslation(pathX[track][pathX[track].length - 1 - 3 * state],
                pathY[track][pathX[track].length - 1 - 3 * state], posZ - groundOffset);

        opponentPoint = pathX[track].length - 1 - 0 - 3 * state;

        opponentPoint = 0;
        // Start indices per track. Without hasPlayer the opponent begins at point 0 or 1, driving
        // towards the next point. In hasPlayer mode it starts near the end of the path (length - 4
        // on track 3, length - 2 on track 2), with opponentNext equal to opponentPoint.
        if (Jeep.getInstance().trackNumber == 3)
        {
            if (!Jeep.getInstance().hasPlayer)
            {
                opponentPoint = 0;
                opponentNext = opponentPoint + 1;
                opponentPrev = opponentPoint;
            } else
            {
                opponentPoint = pathX[track].length - 4;
                opponentNext = opponentPoint;
                opponentPrev = opponentPoint - 1;
            }
        }
        if (Jeep.getInstance().trackNumber == 1)
        {
            opponentPoint = 1;
            opponentNext = opponentPoint + 1;
            opponentPrev = opponentPoint;
        }

        if (Jeep.getInstance().trackNumber == 2)
        {
            if (!Jeep.getInstance().hasPlayer)
            {
                opponentPoint = 0;
                opponentNext = opponentPoint + 1;
                opponentPrev = opponentPoint;
            } else
            {
                opponentPoint = pathX[track].length - 2;
                opponentNext = opponentPoint;
                opponentPrev = opponentPoint - 1;
            }
        }

        // The opponent is placed 3.5 units to the left of the player, at heading + 90 degrees;
        // with heading 90 that is 3.5 units towards -x.
        opponentGroup.setTranslation(posX + (float) (3.5 * Math.cos(Math.toRadians(heading + 90.0F))),
                posY + (float) (3.5 * Math.sin(Math.toRadians(heading + 90.0F))), posZ - groundOffset);
        opponentGroup.setOrientation(-90.0F, 0.0F, 0.0F, 1.0F);

        // The rotation goes from the facing vector (0, 1) to the vector towards the neighbouring
        // path point. turnCos is their dot product and turnSin their cross product, each divided
        // by the product of the lengths. With a target straight along -x, the dot is 0 and the
        // cross is 1, a 90 degree counter-clockwise turn.
        if (clockwise)
        {
            opponentGroup.getTranslation(opponentPos);

            turnNorm = (float) Math.sqrt((opponentPrevDirX * opponentPrevDirX + opponentPrevDirY * opponentPrevDirY)
                    * ((pathX[track][opponentPoint + 1] - opponentPos[0]) * (pathX[track][opponentPoint + 1] - opponentPos[0])
                    + (pathY[track][opponentPoint + 1] - opponentPos[1]) * (pathY[track][opponentPoint + 1] - opponentPos[1])));

            turnCos = ((pathX[track][opponentPoint + 1] - opponentPos[0]) * opponentPrevDirX
                    + (pathY[track][opponentPoint + 1] - opponentPos[1]) * opponentPrevDirY) / turnNorm;
            turnSin = (opponentPrevDirX * (pathY[track][opponentPoint + 1] - opponentPos[1])
                    - (pathX[track][opponentPoint + 1] - opponentPos[0]) * opponentPrevDirY) / turnNorm;
            // The target vector becomes the new facing, so the next turn in paint is measured from
            // it.
            opponentNext = opponentPoint + 1;
            opponentPrevDirX = pathX[track][opponentNext] - opponentPos[0];
            opponentPrevDirY = pathY[track][opponentNext] - opponentPos[1];
        } else
        {
            opponentGroup.getTranslation(opponentPos);

            turnNorm = (float) Math.sqrt((opponentPrevDirX * opponentPrevDirX + opponentPrevDirY * opponentPrevDirY)
                    * ((pathX[track][opponentPoint - 1] - opponentPos[0]) * (pathX[track][opponentPoint - 1] - opponentPos[0])
                    + (pathY[track][opponentPoint - 1] - opponentPos[1]) * (pathY[track][opponentPoint - 1] - opponentPos[1])));

            turnCos = ((pathX[track][opponentPoint - 1] - opponentPos[0]) * opponentPrevDirX
                    + (pathY[track][opponentPoint - 1] - opponentPos[1]) * opponentPrevDirY) / turnNorm;
            turnSin = (opponentPrevDirX * (pathY[track][opponentPoint - 1] - opponentPos[1])
                    - (pathX[track][opponentPoint - 1] - opponentPos[0]) * opponentPrevDirY) / turnNorm;
            opponentPrev = opponentPoint - 1;
            opponentPrevDirX = pathX[track][opponentPrev] - opponentPos[0];
            opponentPrevDirY = pathY[track][opponentPrev] - opponentPos[1];
        }

        // Builds a row-major z rotation with rows (cos, -sin) and (sin, cos). postMultiply applies
        // it in the group's local frame, after its existing orientation.
        for (int n = 0; n < 16; n++) rotationMatrix[n] = 0.0F;

        rotationMatrix[0] = turnCos;
        rotationMatrix[1] = -turnSin;
        rotationMatrix[4] = turnSin;
        rotationMatrix[5] = turnCos;
        rotationMatrix[10] = 1.0F;
        rotationMatrix[15] = 1.0F;

        opponentGroup.getTransform(opponentTransform);
        rotationTransform.set(rotationMatrix);
        opponentTransform.postMultiply(rotationTransform);
        opponentGroup.setTransform(opponentTransform);

        opponentGroup.getOrientation(opponentOrientation);

        opponentCurving = false;
    }

    // Jump over a ramp; returns the new jumping, rising, angle and height values
    private Vector rampJump(Group group, float x, float y, float moveSpeed, boolean jumping,
                            boolean rising, float angle, float height)
    {
        // nearRamp is set when the point lies within squared distance 200 of any ramp entry for
        // this track.
        int nearRamp = 0;
        int continuing = 1;
        Vector result = new Vector();

        for (int i = 0; i < ramps.length; i++)
        {
            if ((x - rampPositions[track][i][0]) * (x - rampPositions[track][i][0])
                    + (y - rampPositions[track][i][1]) * (y - rampPositions[track][i][1]) < 200.0F)
            {
                nearRamp = 1;
            }
        }

        // A jump starts only when not already in one and moveSpeed is positive. Speed is not
        // negated in reverse, so a reversing car also qualifies. continuing = 0 marks this
        // starting frame.
        if (nearRamp != 0 && !jumping && moveSpeed > 0.0F)
        {
            jumping = true;
            rising = true;
            continuing = 0;
        }

        if (jumping)
        {
            if (rising)
            {
                if (continuing == 0)
                {
                    // On the starting frame the group is pitched up 45 degrees about its y axis,
                    // once.
                    angle = 45.0F;
                    group.postRotate(angle, 0.0F, 1.0F, 0.0F);
                }
                // Rising frames lift the group by 15 model units each. From height 0 there are
                // three of them, 45 units in all, or 1.8 world units under the 0.04 scale.
                group.translate(0.0F, 0.0F, 15.0F);
                if ((height += 1.0F) >= 3.0F)
                    rising = false;
            } else if (height > 0.0F)
            {
                // Falling frames lower the group by 3 units, reduce height by 0.2 and pitch it
                // down 4 degrees. From height 3, about fifteen frames bring it back down the 45
                // units and take angle from 45 to about -15.
                group.translate(0.0F, 0.0F, -3.0F);
                height -= 0.2F;
                group.postRotate(-4.0F, 0.0F, 1.0F, 0.0F);
                angle -= 4.0F;
            } else
            {
                // On landing, any negative angle is rotated back: 45 up, about 60 down and about
                // 15 back leave the net pitch near 0.
                if (angle < 0.0F)
                    group.postRotate(-angle, 0.0F, 1.0F, 0.0F);
                jumping = false;
            }
        }

        // Results go back in a fixed order: jumping, rising, angle, height. Callers unpack
        // elements 0 to 3 in that order.
        result.addElement(new Boolean(jumping));
        result.addElement(new Boolean(rising));
        result.addElement(new Float(angle));
        result.addElement(new Float(height));

        return result;
    }

    /**
     * Advances and draws one frame, and the order matters. The car first takes a trial step so the
     * border test sees where it would be; the wall code or the block after it undoes that step,
     * and only the canDrive block moves the car for real. All camera and model transforms are
     * final before render, and the 2D HUD is drawn over the released 3D target.
     */
    protected final void paint(Graphics graphics)
    {
        // While braking, 0.2 comes off first, on top of the braking steps later in the frame.
        if (braking)
        {
            if (speed > 0.0F)
                speed -= 0.2F;

            if (speed < 0.0F)
                speed = 0.0F;
        }

        // Jumps are frozen while paused.
        if (!paused)
        {
            // The player's jump acts on carVisualGroup and the opponent's on opponentCarGroup, so
            // neither disturbs the translation the rest of paint sets on the outer groups.
            Vector jump = rampJump(carVisualGroup, posX, posY, speed, playerJumping, playerRising, playerJumpAngle, playerJumpHeight);
            playerJumping = ((Boolean) jump.elementAt(0)).booleanValue();
            playerRising = ((Boolean) jump.elementAt(1)).booleanValue();
            playerJumpAngle = ((Float) jump.elementAt(2)).floatValue();
            playerJumpHeight = ((Float) jump.elementAt(3)).floatValue();

            opponentGroup.getTranslation(opponentPos);

            Vector opponentJump = rampJump(opponentCarGroup, opponentPos[0], opponentPos[1], opponentSpeed,
                    opponentJumping, opponentRising, opponentJumpAngle, opponentJumpHeight);
            opponentJumping = ((Boolean) opponentJump.elementAt(0)).booleanValue();
            opponentRising = ((Boolean) opponentJump.elementAt(1)).booleanValue();
            opponentJumpAngle = ((Float) opponentJump.elementAt(2)).floatValue();
            opponentJumpHeight = ((Float) opponentJump.elementAt(3)).floatValue();
        }

        // The front wheels are reset to their base turn each frame, then steered by 5 * steerAngle
        // degrees, mirrored in reverse; steerAngle 3 turns them 15 degrees.
        wheels[0].setOrientation(90.0F, 0.0F, 0.0F, 1.0F);
        wheels[3].setOrientation(90.0F, 0.0F, 0.0F, 1.0F);

        if (!reversing)
        {
            wheels[3].postRotate(steerAngle * 5.0F, 0.0F, 0.0F, 1.0F);
            wheels[0].postRotate(steerAngle * 5.0F, 0.0F, 0.0F, 1.0F);
        } else
        {
            wheels[3].postRotate(-steerAngle * 5.0F, 0.0F, 0.0F, 1.0F);
            wheels[0].postRotate(-steerAngle * 5.0F, 0.0F, 0.0F, 1.0F);
        }

        if (racing && !paused && speed != 0.0F)
        {
            wheels[0].postRotate(5.0F * speed * wheelSpin, 1.0F, 0.0F, 0.0F);
            wheels[1].postRotate(5.0F * speed * wheelSpin, -1.0F, 0.0F, 0.0F);
            wheels[2].postRotate(5.0F * speed * wheelSpin, -1.0F, 0.0F, 0.0F);
            wheels[3].postRotate(5.0F * speed * wheelSpin, 1.0F, 0.0F, 0.0F);
            wheelSpin++;
        }

        // The chase distance grows with speed: at speed 4 with cameraExtra 0 it is 6 * 1.2 = 7.2.
        if (!cockpitView)
            cameraDistance = (6.0F + cameraExtra) * (1.0F + speed / 20.0F);
        else
            cameraDistance = 0.0F;

        // Lap and finish detection stops once finished is set. In each block the opponent is
        // checked before the player, so when both reach the line in the same frame the opponent
        // counts first.
        if (!finished)
        {
            opponentGroup.getTranslation(opponentPos);
            secondOpponentGroup.getTranslation(opponent2Pos);
            // Track 0 uses a halfway gate 40 units around (706, 0) and a finish zone 30 units
            // around (-690, -107). The opponent finishes on its third gated crossing. The player's
            // lapNumber starts at 1, so the player's first gated crossing takes the branch that
            // ends the race.
            if (track == 0)
            {
                if ((opponentPos[0] - 706.0F) * (opponentPos[0] - 706.0F) + (opponentPos[1] - 0.0F) * (opponentPos[1] - 0.0F) < 1600.0F)
                    opponentHalfway = true;
                if ((opponentPos[0] - -690.0F) * (opponentPos[0] - -690.0F) + (opponentPos[1] - -107.0F) * (opponentPos[1] - -107.0F) < 900.0F
                        && opponentHalfway)
                {
                    opponentHalfway = false;
                    if (opponentLap < 3)
                        opponentLap++;
                    else
                    {
                        opponentSpeed = 0.0F;
                        opponentFinished = true;
                        if (playerFirst)
                            playerFirst = false;
                        else if (playerSecond)
                            playerSecond = false;
                    }
                }
                if ((posX - 706.0F) * (posX - 706.0F) + (posY - 0.0F) * (posY - 0.0F) < 1600.0F)
                    playerHalfway = true;
                if ((posX - -690.0F) * (posX - -690.0F) + (posY - -107.0F) * (posY - -107.0F) < 900.0F && playerHalfway)
                {
                    playerHalfway = false;
                    if (lapNumber < 1)
                    {
                        lastLap = raceTime - lapStartTime;
                        if (lapNumber != 1)
                        {
                            if (lastLap < bestLap)
                                bestLap = lastLap;
                        } else
                            bestLap = raceTime - lapStartTime;
                        lapStartTime = raceTime;
                        lapNumber++;
                        lapDistance = 0.0F;
                    } else
                    {
                        // lastLap and bestLap are set from this lap, then racing goes false and
                        // finished is set; the following frames handle the save and the finish
                        // box.
                        lastLap = raceTime - lapStartTime;
                        if (lapNumber != 1)
                        {
                            if (lastLap < bestLap)
                                bestLap = lastLap;
                        } else
                            bestLap = raceTime - lapStartTime;
                        lapStartTime = raceTime;
                        raceOver = true;
                        racing = false;
                        finished = true;
                    }
                }
            }
            // Tracks 1 and 2 have no halfway gate, and their finish zones depend on hasPlayer;
            // each is a 30-unit circle tested on every frame. opponentLap starts at 1, so the
            // opponent finishes on its first entry into the zone.
            if (!Jeep.getInstance().hasPlayer)
            {
                if (track == 1)
                {
                    if ((opponentPos[0] - 220.0F) * (opponentPos[0] - 220.0F) + (opponentPos[1] - 1590.0F) * (opponentPos[1] - 1590.0F) < 900.0F)
                    {
                        if (opponentLap < 1)
                            opponentLap++;
                        else
                        {
                            opponentSpeed = 0.0F;
                            opponentFinished = true;
                            if (playerFirst)
                                playerFirst = false;
                            else if (playerSecond)
                                playerSecond = false;
                        }
                    }
                    if ((posX - 220.0F) * (posX - 220.0F) + (posY - 1590.0F) * (posY - 1590.0F) < 900.0F)
                    {
                        if (lapNumber < 1)
                        {
                            lastLap = raceTime - lapStartTime;
                            if (lapNumber != 1)
                            {
                                if (lastLap < bestLap)
                                    bestLap = lastLap;
                            } else
                                bestLap = raceTime - lapStartTime;
                            lapStartTime = raceTime;
                            lapNumber++;
                            lapDistance = 0.0F;
                        } else
                        {
                            lastLap = raceTime - lapStartTime;
                            if (lapNumber != 1)
                            {
                                if (lastLap < bestLap)
                                    bestLap = lastLap;
                            } else
                                bestLap = raceTime - lapStartTime;
                            lapStartTime = raceTime;
                            raceOver = true;
                            racing = false;
                            finished = true;
                        }
                    }
                }
                if (track == 2)
                {
                    if ((opponentPos[0] - -830.0F) * (opponentPos[0] - -830.0F) + (opponentPos[1] - 2600.0F) * (opponentPos[1] - 2600.0F) < 900.0F)
                    {
                        if (opponentLap < 1)
                            opponentLap++;
                        else
                        {
                            opponentSpeed = 0.0F;
                            opponentFinished = true;
                            if (playerFirst)
                                playerFirst = false;
                            else if (playerSecond)
                                playerSecond = false;
                        }
                    }
                    if ((posX - -830.0F) * (posX - -830.0F) + (posY - 2600.0F) * (posY - 2600.0F) < 900.0F)
                    {
                        if (lapNumber < 1)
                        {
                            lastLap = raceTime - lapStartTime;
                            if (lapNumber != 1)
                            {
                                if (lastLap < bestLap)
                                    bestLap = lastLap;
                            } else
                                bestLap = raceTime - lapStartTime;
                            lapStartTime = raceTime;
                            lapNumber++;
                            lapDistance = 0.0F;
                        } else
                        {
                            lastLap = raceTime - lapStartTime;
                            if (lapNumber != 1)
                            {
                                if (lastLap < bestLap)
                                    bestLap = lastLap;
                            } else
                                bestLap = raceTime - lapStartTime;
                            lapStartTime = raceTime;
                            raceOver = true;
                            racing = false;
                            finished = true;
                        }
                    }
                }
            } else
            {
                if (track == 1)
                {
                    if ((opponentPos[0] - -542.0F) * (opponentPos[0] - -542.0F) + (opponentPos[1] - -1795.0F) * (opponentPos[1] - -1795.0F) < 900.0F)
                    {
                        if (opponentLap < 1)
                            opponentLap++;
                        else
                        {
                            opponentSpeed = 0.0F;
                            opponentFinished = true;
                            if (playerFirst)
                                playerFirst = false;
                            else if (playerSecond)
                                playerSecond = false;
                        }
                    }
                    if ((posX - -542.0F) * (posX - -542.0F) + (posY - -1795.0F) * (posY - -1795.0F) < 900.0F)
                    {
                        if (lapNumber < 1)
                        {
                            lastLap = raceTime - lapStartTime;
                            if (lapNumber != 1)
                            {
                                if (lastLap < bestLap)
                                    bestLap = lastLap;
                            } else
                                bestLap = raceTime - lapStartTime;
                            lapStartTime = raceTime;
                            lapNumber++;
                            lapDistance = 0.0F;
                        } else
                        {
                            lastLap = raceTime - lapStartTime;
                            if (lapNumber != 1)
                            {
                                if (lastLap < bestLap)
                                    bestLap = lastLap;
                            } else
                                bestLap = raceTime - lapStartTime;
                            lapStartTime = raceTime;
                            raceOver = true;
                            racing = false;
                            finished = true;
                        }
                    }
                }
                if (track == 2)
                {
                    if ((opponentPos[0] - -870.0F) * (opponentPos[0] - -870.0F) + (opponentPos[1] - -2021.0F) * (opponentPos[1] - -2021.0F) < 900.0F)
                    {
                        if (opponentLap < 1)
                            opponentLap++;
                        else
                        {
                            opponentSpeed = 0.0F;
                            opponentFinished = true;
                            if (playerFirst)
                                playerFirst = false;
                            else if (playerSecond)
                                playerSecond = false;
                        }
                    }
                    if ((posX - -870.0F) * (posX - -870.0F) + (posY - -2021.0F) * (posY - -2021.0F) < 900.0F)
                    {
                        if (lapNumber < 1)
                        {
                            lastLap = raceTime - lapStartTime;
                            if (lapNumber != 1)
                            {
                                if (lastLap < bestLap)
                                    bestLap = lastLap;
                            } else
                                bestLap = raceTime - lapStartTime;
                            lapStartTime = raceTime;
                            lapNumber++;
                            lapDistance = 0.0F;
                        } else
                        {
                            lastLap = raceTime - lapStartTime;
                            if (lapNumber != 1)
                            {
                                if (lastLap < bestLap)
                                    bestLap = lastLap;
                            } else
                                bestLap = raceTime - lapStartTime;
                            lapStartTime = raceTime;
                            raceOver = true;
                            racing = false;
                            finished = true;
                        }
                    }
                }
            }
        }
        // In the first finished frame the camera is placed behind the car and, in careerMode
        // races, progress is saved once. finishFrames keeps counting, and braking is held on so
        // the car rolls to a stop.
        if (finished)
        {
            if (finishFrames == 0)
            {
                cockpitView = false;

                cameraDistance = (6.0F + cameraExtra) * (1.0F + speed / 20.0F);

                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);

                // Save slots written on the first finished frame of a careerMode race. hasPlayer
                // clears slot 8. A win sets slot 3 on trackNumber 3 and slot 4 on trackNumber 2,
                // writes track - 1 to slot 7 when trackNumber is above 1, and sets slot 8 on
                // trackNumber 3. Winning on trackNumber 3 thus stores 1 in slot 7, which the
                // constructor reads back as trackNumber 2.
                if (Jeep.getInstance().careerMode)
                {
                    if (Jeep.getInstance().hasPlayer) SaveStore.getInstance().savedData[8] = 0;
                    else if (playerFirst)
                    {
                        if (Jeep.getInstance().trackNumber == 3)
                            SaveStore.getInstance().savedData[3] = 1;
                        if (Jeep.getInstance().trackNumber == 2)
                            SaveStore.getInstance().savedData[4] = 1;
                        if (Jeep.getInstance().trackNumber > 1)
                            SaveStore.getInstance().savedData[7] = (byte) (track - 1);
                        if (Jeep.getInstance().trackNumber == 3)
                            SaveStore.getInstance().savedData[8] = 1;
                    }
                    SaveStore.getInstance().save();
                }
            }

            finishFrames++;
            braking = true;
        }
        // moveDir includes the steering angle and is the real direction of motion. The heading
        // vector, without it, is used for the direction tests.
        moveDirX = Math.cos(Math.toRadians(heading + steerAngle));
        moveDirY = Math.sin(Math.toRadians(heading + steerAngle));
        headingX = Math.cos(Math.toRadians(heading));
        headingY = Math.sin(Math.toRadians(heading));
        nearestLeftDist = 1000;
        nearestRightDist = 1000;

        // Trial step, so the border test below sees the car's next position. If the car stays
        // inside, the block after the wall code subtracts this step and the canDrive block applies
        // the real move. If the car hits a wall, the wall code takes the step back.
        posX += (float) (speed * moveDirX);
        posY += (float) (speed * moveDirY);

        // Driving direction relative to the track
        if (clockwise)
        {
            // The left border's segment direction dotted with the heading tells which way along
            // the indexes the car faces. In a clockwise race a negative value means wrong way; in
            // the other direction the test is inverted.
            if ((leftBorderX[track][nextSegment] - leftBorderX[track][segment]) * headingX
                    + (leftBorderY[track][nextSegment] - leftBorderY[track][segment]) * headingY < 0.0)
            {
                forwardDirection = false;
                wrongWay = true;
            } else
            {
                forwardDirection = true;
                wrongWay = false;
            }
        } else if ((leftBorderX[track][nextSegment] - leftBorderX[track][segment]) * headingX
                + (leftBorderY[track][nextSegment] - leftBorderY[track][segment]) * headingY < 0.0)
        {
            forwardDirection = false;
            wrongWay = false;
        } else
        {
            forwardDirection = true;
            wrongWay = true;
        }

        // The car has passed a cross line when the cross product of (car - right point) with (left
        // point - right point) changes sign. Moving forward, a value of 0 or more at nextSegment
        // advances segment; moving back, 0 or less at segment steps it back. Both wrap at the ends
        // of the tables.
        if (clockwise)
        {
            if (forwardDirection)
            {
                if ((int) ((posX - rightBorderX[track][nextSegment]) * (leftBorderY[track][nextSegment] - rightBorderY[track][nextSegment])
                        - (posY - rightBorderY[track][nextSegment]) * (leftBorderX[track][nextSegment] - rightBorderX[track][nextSegment])) >= 0)
                {
                    if (segment == rightBorderX[track].length - 1)
                        segment = 0;
                    else
                        segment++;
                }
            } else
            {
                if ((int) ((posX - rightBorderX[track][segment]) * (leftBorderY[track][segment] - rightBorderY[track][segment])
                        - (posY - rightBorderY[track][segment]) * (leftBorderX[track][segment] - rightBorderX[track][segment])) <= 0)
                {
                    if (segment == 0)
                        segment = rightBorderX[track].length - 1;
                    else
                        segment--;
                }
            }
        } else if (!forwardDirection)
        {
            if ((int) ((posX - rightBorderX[track][segment]) * (leftBorderY[track][segment] - rightBorderY[track][segment])
                    - (posY - rightBorderY[track][segment]) * (leftBorderX[track][segment] - rightBorderX[track][segment])) <= 0)
            {
                if (segment == 0)
                    segment = rightBorderX[track].length - 1;
                else
                    segment--;
            }
        } else
        {
            if ((int) ((posX - rightBorderX[track][segment]) * (leftBorderY[track][segment] - rightBorderY[track][segment])
                    - (posY - rightBorderY[track][segment]) * (leftBorderX[track][segment] - rightBorderX[track][segment])) >= 0)
            {
                if (segment == rightBorderX[track].length - 1)
                    segment = 0;
                else
                    segment++;
            }
        }
        // Neighbours wrap around the closed track. With 92 border points, segment 0 has
        // prevSegment 91, and segment 91 has nextSegment 0.
        if (segment == 0)
        {
            nextSegment = 1;
            prevSegment = rightBorderX[track].length - 1;
        } else if (segment == rightBorderX[track].length - 1)
        {
            nextSegment = 0;
            prevSegment = rightBorderX[track].length - 2;
        } else
        {
            nextSegment = segment + 1;
            prevSegment = segment - 1;
        }
        // Rebuilds the two border lines beside the car from the updated segment, relative to the
        // car's integer position. Endpoints are ordered along the direction of travel, with the
        // sides swapped when the car faces decreasing indexes.
        if (clockwise)
        {
            if (forwardDirection)
            {
                borderX[1][0] = rightBorderX[track][segment] - (int) posX;
                borderX[1][1] = rightBorderX[track][nextSegment] - (int) posX;
                borderY[1][0] = rightBorderY[track][segment] - (int) posY;
                borderY[1][1] = rightBorderY[track][nextSegment] - (int) posY;

                borderX[0][0] = leftBorderX[track][segment] - (int) posX;
                borderX[0][1] = leftBorderX[track][nextSegment] - (int) posX;
                borderY[0][0] = leftBorderY[track][segment] - (int) posY;
                borderY[0][1] = leftBorderY[track][nextSegment] - (int) posY;
            } else
            {
                borderX[1][0] = leftBorderX[track][nextSegment] - (int) posX;
                borderX[1][1] = leftBorderX[track][segment] - (int) posX;
                borderY[1][0] = leftBorderY[track][nextSegment] - (int) posY;
                borderY[1][1] = leftBorderY[track][segment] - (int) posY;

                borderX[0][0] = rightBorderX[track][nextSegment] - (int) posX;
                borderX[0][1] = rightBorderX[track][segment] - (int) posX;
                borderY[0][0] = rightBorderY[track][nextSegment] - (int) posY;
                borderY[0][1] = rightBorderY[track][segment] - (int) posY;
            }
        } else if (!forwardDirection)
        {
            borderX[1][1] = leftBorderX[track][segment] - (int) posX;
            borderX[1][0] = leftBorderX[track][nextSegment] - (int) posX;
            borderY[1][1] = leftBorderY[track][segment] - (int) posY;
            borderY[1][0] = leftBorderY[track][nextSegment] - (int) posY;

            borderX[0][1] = rightBorderX[track][segment] - (int) posX;
            borderX[0][0] = rightBorderX[track][nextSegment] - (int) posX;
            borderY[0][1] = rightBorderY[track][segment] - (int) posY;
            borderY[0][0] = rightBorderY[track][nextSegment] - (int) posY;
        } else
        {
            borderX[1][0] = rightBorderX[track][prevSegment] - (int) posX;
            borderX[1][1] = rightBorderX[track][segment] - (int) posX;
            borderY[1][0] = rightBorderY[track][prevSegment] - (int) posY;
            borderY[1][1] = rightBorderY[track][segment] - (int) posY;

            borderX[0][0] = leftBorderX[track][prevSegment] - (int) posX;
            borderX[0][1] = leftBorderX[track][segment] - (int) posX;
            borderY[0][0] = leftBorderY[track][prevSegment] - (int) posY;
            borderY[0][1] = leftBorderY[track][segment] - (int) posY;
        }

        // Opponent follows its path; curved parts are split into steps
        if (racing && !opponentFinished)
        {
            // Speed ramps up by opponentAccel until it reaches opponentMaxSpeed, and
            // opponentTravelled sums the distance covered.
            if (opponentSpeed < opponentMaxSpeed)
                opponentSpeed += opponentAccel;
            opponentTravelled += opponentSpeed;

            if (!opponentCurving)
            {
                if (clockwise)
                {
                    // A zero pathCurve at the target means a straight leg. opponentDistance is
                    // truncated to an int, so at speed 1.7 a point 1.9 units away counts as 1. The
                    // opponent then snaps onto it and moves on to the next index.
                    if (pathCurve[track][opponentNext] == 0)
                    {
                        opponentDistance = (int) Math.sqrt((pathX[track][opponentNext] - opponentPos[0])
                                * (pathX[track][opponentNext] - opponentPos[0])
                                + (pathY[track][opponentNext] - opponentPos[1])
                                * (pathY[track][opponentNext] - opponentPos[1]));
                        if (opponentDistance >= opponentSpeed)
                        {
                            opponentPos[0] = opponentPos[0] + (pathX[track][opponentNext] - opponentPos[0]) * opponentSpeed / opponentDistance;
                            opponentPos[1] = opponentPos[1] + (pathY[track][opponentNext] - opponentPos[1]) * opponentSpeed / opponentDistance;
                            opponentGroup.setTranslation(opponentPos[0], opponentPos[1], posZ - groundOffset);
                        } else
                        {
                            opponentPos[0] = pathX[track][opponentNext];
                            opponentPos[1] = pathY[track][opponentNext];
                            opponentGroup.setTranslation(opponentPos[0], opponentPos[1], posZ - groundOffset);
                            // Index advance with wrap. With 69 points, reaching point 67 makes
                            // opponentPoint 68 and opponentNext 0; from 68, opponentPoint goes to
                            // 0 and opponentNext to 1.
                            if (opponentPoint < pathX[track].length - 2)
                            {
                                opponentPoint++;
                                opponentNext++;
                            } else if (opponentPoint == pathX[track].length - 2)
                            {
                                opponentPoint = pathX[track].length - 1;
                                opponentNext = 0;
                            } else
                            {
                                opponentPoint = 0;
                                opponentNext++;
                            }
                        }
                    } else
                    {
                        // Curve start. The curve runs from opponentPoint round the target point to
                        // the point two further on. The chord length divided by the current speed
                        // gives the number of frames, stored in pathCurve in place of the flag; a
                        // 34-unit chord at speed 1.7 gives 20 steps.
                        opponentCurving = true;
                        curveStep = 1;
                        if (opponentPoint < pathX[track].length - 2)
                            opponentCurveEnd = opponentPoint + 2;
                        else if (opponentPoint == pathX[track].length - 2)
                            opponentCurveEnd = 0;
                        else
                            opponentCurveEnd = 1;

                        opponentDistance = (int) Math.sqrt((pathX[track][opponentCurveEnd] - pathX[track][opponentPoint])
                                * (pathX[track][opponentCurveEnd] - pathX[track][opponentPoint])
                                + (pathY[track][opponentCurveEnd] - pathY[track][opponentPoint])
                                * (pathY[track][opponentCurveEnd] - pathY[track][opponentPoint]));

                        // If the speed is 0, the stored value is left as it was.
                        if (opponentSpeed != 0.0F)
                            pathCurve[track][opponentNext] = (int) (opponentDistance / opponentSpeed);
                    }
                } else if (pathCurve[track][opponentPrev] == 0)
                {
                    opponentDistance = (int) Math.sqrt((pathX[track][opponentPrev] - opponentPos[0])
                            * (pathX[track][opponentPrev] - opponentPos[0])
                            + (pathY[track][opponentPrev] - opponentPos[1])
                            * (pathY[track][opponentPrev] - opponentPos[1]));
                    if (opponentDistance >= opponentSpeed)
                    {
                        opponentPos[0] = opponentPos[0] + (pathX[track][opponentPrev] - opponentPos[0]) * opponentSpeed / opponentDistance;
                        opponentPos[1] = opponentPos[1] + (pathY[track][opponentPrev] - opponentPos[1]) * opponentSpeed / opponentDistance;
                        opponentGroup.setTranslation(opponentPos[0], opponentPos[1], posZ - groundOffset);
                    } else
                    {
                        opponentPos[0] = pathX[track][opponentPrev];
                        opponentPos[1] = pathY[track][opponentPrev];
                        opponentGroup.setTranslation(opponentPos[0], opponentPos[1], posZ - groundOffset);
                        // Backward wrap: from point 1 the opponent moves to point 0, with
                        // opponentPrev the last index; from 0 it moves to the last point.
                        if (opponentPoint > 1)
                        {
                            opponentPoint--;
                            opponentPrev--;
                        } else if (opponentPoint == 1)
                        {
                            opponentPoint = 0;
                            opponentPrev = pathX[track].length - 1;
                        } else
                        {
                            opponentPoint = pathX[track].length - 1;
                            opponentPrev--;
                        }
                    }
                } else
                {
                    opponentCurving = true;
                    curveStep = 1;
                    if (opponentPoint > 1)
                        opponentCurveEndBack = opponentPoint - 2;
                    else if (opponentPoint == 1)
                        opponentCurveEndBack = pathX[track].length - 1;
                    else
                        opponentCurveEndBack = pathX[track].length - 2;

                    opponentDistance = (int) Math.sqrt((pathX[track][opponentCurveEndBack] - pathX[track][opponentPoint])
                            * (pathX[track][opponentCurveEndBack] - pathX[track][opponentPoint])
                            + (pathY[track][opponentCurveEndBack] - pathY[track][opponentPoint])
                            * (pathY[track][opponentCurveEndBack] - pathY[track][opponentPoint]));
                    if (opponentSpeed != 0.0F)
                        pathCurve[track][opponentPrev] = (int) (opponentDistance / opponentSpeed);
                }
            }
            // On each curve frame the aim point slides from the curve point towards the curve end
            // by curveStep / pathCurve of the way. The offset term uses integer arithmetic, so it
            // moves in whole units: with a 30-unit gap and 20 steps, step 7 gives 210 / 20 = 10.
            if (opponentCurving && clockwise)
            {
                // From the second step on, the previous aim becomes the reference the turn is
                // measured from.
                if (curveStep != 1)
                {
                    opponentPrevDirX = opponentDirX;
                    opponentPrevDirY = opponentDirY;
                }

                opponentDirX = pathX[track][opponentNext] - opponentPos[0]
                        + (pathX[track][opponentCurveEnd] - pathX[track][opponentNext]) * curveStep / pathCurve[track][opponentNext];
                opponentDirY = pathY[track][opponentNext] - opponentPos[1]
                        + (pathY[track][opponentCurveEnd] - pathY[track][opponentNext]) * curveStep / pathCurve[track][opponentNext];

                for (int n = 0; n < 16; n++) rotationMatrix[n] = 0.0F;
                // This is the same rotation as in placeOpponent. It turns the model by the
                // angle from the previous to the new aim direction, so the opponent's facing
                // follows the sliding aim point.
                turnNorm = (float) Math.sqrt((opponentPrevDirX * opponentPrevDirX + opponentPrevDirY * opponentPrevDirY)
                        * (opponentDirX * opponentDirX + opponentDirY * opponentDirY));
                turnCos = (opponentDirX * opponentPrevDirX + opponentDirY * opponentPrevDirY) / turnNorm;
                turnSin = (opponentPrevDirX * opponentDirY - opponentDirX * opponentPrevDirY) / turnNorm;

                rotationMatrix[0] = turnCos;
                rotationMatrix[1] = -turnSin;
                rotationMatrix[4] = turnSin;
                rotationMatrix[5] = turnCos;
                rotationMatrix[10] = 1.0F;
                rotationMatrix[15] = 1.0F;

                opponentGroup.getTransform(opponentTransform);
                rotationTransform.set(rotationMatrix);
                opponentTransform.postMultiply(rotationTransform);
                opponentGroup.setTransform(opponentTransform);
                // The opponent then moves opponentSpeed units towards the aim point.
                opponentDirLength = (float) Math.sqrt(opponentDirX * opponentDirX + opponentDirY * opponentDirY);
                opponentPos[0] += opponentDirX * opponentSpeed / opponentDirLength;
                opponentPos[1] += opponentDirY * opponentSpeed / opponentDirLength;
                opponentGroup.setTranslation(opponentPos[0], opponentPos[1], posZ - groundOffset);

                // When the last step is done, the indexes jump two ahead, past the curve point,
                // with wrap. With 69 points, point 66 goes to 68 with opponentNext 0, 67 goes to 0
                // and 1, and 68 goes to 1 and 2. One more turn then faces the opponent at its new
                // target.
                if (curveStep < pathCurve[track][opponentNext]) curveStep++;
                else
                {
                    opponentCurving = false;
                    opponentPrevDirX = opponentDirX;
                    opponentPrevDirY = opponentDirY;
                    if (opponentPoint < pathX[track].length - 3)
                    {
                        opponentPoint += 2;
                        opponentNext += 2;
                    } else if (opponentPoint == pathX[track].length - 3)
                    {
                        opponentPoint = pathX[track].length - 1;
                        opponentNext = 0;
                    } else if (opponentPoint == pathX[track].length - 2)
                    {
                        opponentPoint = 0;
                        opponentNext = 1;
                    } else
                    {
                        opponentPoint = 1;
                        opponentNext = 2;
                    }

                    opponentDirX = pathX[track][opponentNext] - opponentPos[0];
                    opponentDirY = pathY[track][opponentNext] - opponentPos[1];

                    for (int n = 0; n < 16; n++) rotationMatrix[n] = 0.0F;
                    turnNorm = (float) Math.sqrt((opponentPrevDirX * opponentPrevDirX + opponentPrevDirY * opponentPrevDirY)
                            * (opponentDirX * opponentDirX + opponentDirY * opponentDirY));
                    turnCos = (opponentDirX * opponentPrevDirX + opponentDirY * opponentPrevDirY) / turnNorm;
                    turnSin = (opponentPrevDirX * opponentDirY - opponentDirX * opponentPrevDirY) / turnNorm;

                    rotationMatrix[0] = turnCos;
                    rotationMatrix[1] = -turnSin;
                    rotationMatrix[4] = turnSin;
                    rotationMatrix[5] = turnCos;
                    rotationMatrix[10] = 1.0F;
                    rotationMatrix[15] = 1.0F;

                    opponentGroup.getTransform(opponentTransform);
                    rotationTransform.set(rotationMatrix);
                    opponentTransform.postMultiply(rotationTransform);
                    opponentGroup.setTransform(opponentTransform);
                    opponentPrevDirX = opponentDirX;
                    opponentPrevDirY = opponentDirY;
                }
            }

            // Counter-clockwise curves step the same way towards opponentCurveEndBack and move the
            // indexes down by two afterwards.
            if (opponentCurving && !clockwise)
            {
                if (curveStep != 1)
                {
                    opponentPrevDirX = opponentDirX;
                    opponentPrevDirY = opponentDirY;
                }
                opponentDirX = pathX[track][opponentPrev] - opponentPos[0]
                        + (pathX[track][opponentCurveEndBack] - pathX[track][opponentPrev]) * curveStep / pathCurve[track][opponentPrev];
                opponentDirY = pathY[track][opponentPrev] - opponentPos[1]
                        + (pathY[track][opponentCurveEndBack] - pathY[track][opponentPrev]) * curveStep / pathCurve[track][opponentPrev];
                for (int n = 0; n < 16; n++) rotationMatrix[n] = 0.0F;

                turnNorm = (float) Math.sqrt((opponentPrevDirX * opponentPrevDirX + opponentPrevDirY * opponentPrevDirY)
                        * (opponentDirX * opponentDirX + opponentDirY * opponentDirY));
                turnCos = (opponentDirX * opponentPrevDirX + opponentDirY * opponentPrevDirY) / turnNorm;
                turnSin = (opponentPrevDirX * opponentDirY - opponentDirX * opponentPrevDirY) / turnNorm;

                rotationMatrix[0] = turnCos;
                rotationMatrix[1] = -turnSin;
                rotationMatrix[4] = turnSin;
                rotationMatrix[5] = turnCos;
                rotationMatrix[10] = 1.0F;
                rotationMatrix[15] = 1.0F;

                opponentGroup.getTransform(opponentTransform);
                rotationTransform.set(rotationMatrix);
                opponentTransform.postMultiply(rotationTransform);
                opponentGroup.setTransform(opponentTransform);
                opponentDirLength = (float) Math.sqrt(opponentDirX * opponentDirX + opponentDirY * opponentDirY);
                opponentPos[0] += opponentDirX * opponentSpeed / opponentDirLength;
                opponentPos[1] += opponentDirY * opponentSpeed / opponentDirLength;
                opponentGroup.setTranslation(opponentPos[0], opponentPos[1], posZ - groundOffset);

                if (curveStep < pathCurve[track][opponentPrev]) curveStep++;
                else
                {
                    opponentCurving = false;
                    opponentPrevDirX = opponentDirX;
                    opponentPrevDirY = opponentDirY;
                    // Backward wrap after a curve, with 69 points: point 2 goes to 0 with
                    // opponentPrev 68, point 1 goes to 68 and 67, and point 0 goes to 67 and 66.
                    if (opponentPoint > 2)
                    {
                        opponentPoint -= 2;
                        opponentPrev -= 2;
                    } else if (opponentPoint == 2)
                    {
                        opponentPoint = 0;
                        opponentPrev = pathX[track].length - 1;
                    } else if (opponentPoint == 1)
                    {
                        opponentPoint = pathX[track].length - 1;
                        opponentPrev = pathX[track].length - 2;
                    } else
                    {
                        opponentPoint = pathX[track].length - 2;
                        opponentPrev = pathX[track].length - 3;
                    }

                    opponentDirX = pathX[track][opponentPrev] - opponentPos[0];
                    opponentDirY = pathY[track][opponentPrev] - opponentPos[1];

                    for (int n = 0; n < 16; n++) rotationMatrix[n] = 0.0F;

                    turnNorm = (float) Math.sqrt((opponentPrevDirX * opponentPrevDirX + opponentPrevDirY * opponentPrevDirY)
                            * (opponentDirX * opponentDirX + opponentDirY * opponentDirY));
                    turnCos = (opponentDirX * opponentPrevDirX + opponentDirY * opponentPrevDirY) / turnNorm;
                    turnSin = (opponentPrevDirX * opponentDirY - opponentDirX * opponentPrevDirY) / turnNorm;

                    rotationMatrix[0] = turnCos;
                    rotationMatrix[1] = -turnSin;
                    rotationMatrix[4] = turnSin;
                    rotationMatrix[5] = turnCos;
                    rotationMatrix[10] = 1.0F;
                    rotationMatrix[15] = 1.0F;

                    opponentGroup.getTransform(opponentTransform);
                    rotationTransform.set(rotationMatrix);
                    opponentTransform.postMultiply(rotationTransform);
                    opponentGroup.setTransform(opponentTransform);
                    opponentPrevDirX = opponentDirX;
                    opponentPrevDirY = opponentDirY;
                }
            }
        }

        // Collision between player and opponent
        opponentGap = (float) Math.sqrt((posX - opponentPos[0]) * (posX - opponentPos[0]) + (posY - opponentPos[1]) * (posY - opponentPos[1]));
        // The cosine of the angle between the opponent's last facing vector and the vector from
        // the opponent to the player: near 1 when the player is ahead of it, near -1 when behind.
        opponentAlignment = (float) (((posX - opponentPos[0]) * opponentPrevDirX + (posY - opponentPos[1]) * opponentPrevDirY)
                / (opponentGap * Math.sqrt(opponentPrevDirX * opponentPrevDirX + opponentPrevDirY * opponentPrevDirY)));

        // The hit radius is 1 + 3 * |alignment| cubed: up to 4 units along the opponent's line of
        // travel and 1 unit beside it; with alignment 0.5 it is 1.375. A hidden opponent never
        // collides with the player.
        if (opponentGroup.isRenderingEnabled() && opponentGap < 1.0F + 3.0F * Math.abs(opponentAlignment * opponentAlignment * opponentAlignment))
            opponentHit = true;

        if (opponentHit)
        {
            // Vibration runs only while vibrationIndex is 0, which is the setting the fourth
            // pause-menu row toggles.
            if (Jeep.getInstance().vibrationIndex == 0)
                Display.getDisplay(Jeep.getInstance()).vibrate(500);

            // Counted with the same one-second spacing as wall hits. Reaching maxHits wrecks the
            // car, pauses, and selects menu row 1.
            if ((int) System.currentTimeMillis() - lastHitTime > 1000)
            {
                hitCount++;
                lastHitTime = (int) System.currentTimeMillis();
                if (hitCount >= maxHits)
                {
                    wrecked = true;
                    pauseStart = (int) System.currentTimeMillis();
                    paused = true;
                    savedSpeed = speed;
                    speed = 0.0F;
                    racing = false;
                    menuSelection = 1;
                }
            }

            opponentHit = false;

            // The player is behind the opponent. The opponent is shoved one unit along the
            // player's heading and credited one unit of travel, and its aim vector is recomputed
            // from the new position.
            if (opponentAlignment < 0.0F)
            {
                pushVector[0] = (float) (headingX * 1.0);
                pushVector[1] = (float) (headingY * 1.0);
                opponentTravelled += 1.0F;

                if (!opponentCurving)
                {
                    opponentPos[0] += pushVector[0];
                    opponentPos[1] += pushVector[1];

                    if (clockwise)
                    {
                        opponentDirX = pathX[track][opponentNext] - opponentPos[0];
                        opponentDirY = pathY[track][opponentNext] - opponentPos[1];
                    } else
                    {
                        opponentDirX = pathX[track][opponentPrev] - opponentPos[0];
                        opponentDirY = pathY[track][opponentPrev] - opponentPos[1];
                    }
                } else
                {
                    opponentPrevDirX = opponentDirX;
                    opponentPrevDirY = opponentDirY;

                    opponentDirX -= pushVector[0];
                    opponentDirY -= pushVector[1];

                    opponentPos[0] += pushVector[0];
                    opponentPos[1] += pushVector[1];
                }

                turnNorm = (float) Math.sqrt((opponentPrevDirX * opponentPrevDirX + opponentPrevDirY * opponentPrevDirY)
                        * (opponentDirX * opponentDirX + opponentDirY * opponentDirY));
                turnCos = (opponentDirX * opponentPrevDirX + opponentDirY * opponentPrevDirY) / turnNorm;
                turnSin = (opponentPrevDirX * opponentDirY - opponentDirX * opponentPrevDirY) / turnNorm;

                // The player turns 20 degrees towards the side the opponent's facing swung to,
                // plus a further 30 when the player stands still. The camera and background turn
                // with it.
                if (turnSin > 0.0F)
                {
                    bumpAngle = 20.0F;

                    if (speed == 0.0F) bumpAngle += 30.0F;
                } else bumpAngle = -20.0F;

                heading += bumpAngle;

                rotationMatrix[0] = turnCos;
                rotationMatrix[1] = -turnSin;
                rotationMatrix[4] = turnSin;
                rotationMatrix[5] = turnCos;
                rotationMatrix[10] = 1.0F;
                rotationMatrix[15] = 1.0F;

                opponentGroup.getTransform(opponentTransform);
                rotationTransform.set(rotationMatrix);
                opponentTransform.postMultiply(rotationTransform);
                opponentGroup.setTransform(opponentTransform);

                opponentPrevDirX = opponentDirX;
                opponentPrevDirY = opponentDirY;

                // A nearly head-on push into an opponent more than 1.7 units ahead cuts speed by
                // half times |turnCos|. At speed 4 and turnCos 0.95, speed becomes 4 - 0.5 * 4 *
                // 0.95 = 2.1, or a tenth of that on grass.
                if (Math.abs(turnCos) > 0.9F && (opponentPos[0] - posX) * headingX + (opponentPos[1] - posY) * headingY > 1.7F)
                {
                    speed = Math.abs(speed - 0.5F * speed * Math.abs(turnCos));
                    if (onGrass) speed = 0.1F * speed;
                }

                // The player is set back half a unit against the direction of motion.
                posX -= (float) (0.5 * moveDirX);
                posY -= (float) (0.5 * moveDirY);
                playerGroup.setTranslation(posX, posY, posZ - groundOffset);
                playerGroup.postRotate(bumpAngle, 0.0F, 0.0F, 1.0F);

                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading - cameraLag))),
                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading - cameraLag))), posZ);

                camera.postRotate(bumpAngle, 0.0F, 1.0F, 0.0F);

                scrollBackground(bumpAngle);
            } else
            {
                // The player is ahead of the opponent. The opponent loses 30 percent of its speed
                // and is pushed back one unit along the player's heading, with one unit taken off
                // its travelled distance.
                pushVector[0] = (float) (headingX * 1.0);
                pushVector[1] = (float) (headingY * 1.0);
                opponentSpeed -= opponentSpeed * 0.3F;
                opponentPos[0] -= pushVector[0];
                opponentPos[1] -= pushVector[1];
                opponentTravelled -= 1.0F;
            }
        }

        // The second opponent gets the same bump response, using secondOpponentGroup's position
        // read earlier in the frame and its own push vector and bump angle. Unlike the first, it
        // has no rendering check and adds no hits.
        opponent2Gap = (float) Math.sqrt((posX - opponent2Pos[0]) * (posX - opponent2Pos[0]) + (posY - opponent2Pos[1]) * (posY - opponent2Pos[1]));
        opponent2Alignment = (float) (((posX - opponent2Pos[0]) * opponent2PrevDirX + (posY - opponent2Pos[1]) * opponent2PrevDirY)
                / (opponent2Gap * Math.sqrt(opponent2PrevDirX * opponent2PrevDirX + opponent2PrevDirY * opponent2PrevDirY)));

        if (opponent2Gap < 1.0F + 3.0F * Math.abs(opponent2Alignment * opponent2Alignment * opponent2Alignment))
            opponent2Hit = true;

        if (opponent2Hit)
        {
            if (Jeep.getInstance().vibrationIndex == 0)
                Display.getDisplay(Jeep.getInstance()).vibrate(500);

            opponent2Hit = false;

            if (opponent2Alignment < 0.0F)
            {
                pushVector2[0] = (float) (headingX * 1.0);
                pushVector2[1] = (float) (headingY * 1.0);
                opponent2Travelled += 1.0F;

                if (!opponent2Curving)
                {
                    opponent2Pos[0] += pushVector2[0];
                    opponent2Pos[1] += pushVector2[1];

                    if (clockwise)
                    {
                        opponent2DirX = pathX[track][opponent2Next] - opponent2Pos[0];
                        opponent2DirY = pathY[track][opponent2Next] - opponent2Pos[1];
                    } else
                    {
                        opponent2DirX = pathX[track][opponent2Prev] - opponent2Pos[0];
                        opponent2DirY = pathY[track][opponent2Prev] - opponent2Pos[1];
                    }
                } else
                {
                    opponent2PrevDirX = opponent2DirX;
                    opponent2PrevDirY = opponent2DirY;

                    opponent2DirX -= pushVector2[0];
                    opponent2DirY -= pushVector2[1];

                    opponent2Pos[0] += pushVector2[0];
                    opponent2Pos[1] += pushVector2[1];
                }

                turnNorm = (float) Math.sqrt((opponent2PrevDirX * opponent2PrevDirX + opponent2PrevDirY * opponent2PrevDirY)
                        * (opponent2DirX * opponent2DirX + opponent2DirY * opponent2DirY));
                turnCos = (opponent2DirX * opponent2PrevDirX + opponent2DirY * opponent2PrevDirY) / turnNorm;
                turnSin = (opponent2PrevDirX * opponent2DirY - opponent2DirX * opponent2PrevDirY) / turnNorm;

                if (turnSin > 0.0F)
                {
                    bumpAngle2 = 20.0F;

                    if (speed == 0.0F) bumpAngle2 += 30.0F;
                } else bumpAngle2 = -20.0F;

                heading += bumpAngle2;

                rotationMatrix2[0] = turnCos;
                rotationMatrix2[1] = -turnSin;
                rotationMatrix2[4] = turnSin;
                rotationMatrix2[5] = turnCos;
                rotationMatrix2[10] = 1.0F;
                rotationMatrix2[15] = 1.0F;

                opponentGroup.getTransform(opponent2Transform);
                rotationTransform2.set(rotationMatrix2);
                opponent2Transform.postMultiply(rotationTransform2);
                opponentGroup.setTransform(opponent2Transform);

                opponent2PrevDirX = opponent2DirX;
                opponent2PrevDirY = opponent2DirY;

                if (Math.abs(turnCos) > 0.9F && (opponent2Pos[0] - posX) * headingX + (opponent2Pos[1] - posY) * headingY > 1.7F)
                {
                    speed = Math.abs(speed - 0.5F * speed * Math.abs(turnCos));
                    if (onGrass) speed = 0.1F * speed;
                }
                posX -= (float) (0.5 * moveDirX);
                posY -= (float) (0.5 * moveDirY);
                playerGroup.setTranslation(posX, posY, posZ - groundOffset);
                playerGroup.postRotate(bumpAngle2, 0.0F, 0.0F, 1.0F);

                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading - cameraLag))),
                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading - cameraLag))), posZ);

                camera.postRotate(bumpAngle2, 0.0F, 1.0F, 0.0F);

                scrollBackground(bumpAngle2);
            } else
            {
                pushVector2[0] = (float) (headingX * 1.0);
                pushVector2[1] = (float) (headingY * 1.0);
                opponent2Speed -= opponent2Speed * 0.3F;
                opponent2Pos[0] -= pushVector2[0];
                opponent2Pos[1] -= pushVector2[1];
                opponent2Travelled -= 1.0F;
            }
        }

        try
        {
            if (speed != 0.0F)
            {
                // wheelFrame cycles from 0 to 3 while the car moves.
                if (wheelFrame < 3) wheelFrame++;
                else wheelFrame = 0;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if (onGrass)
        {
            // smokeFrame cycles from 0 to 2 while on grass.
            smokeFrame++;

            if (smokeFrame > 2) smokeFrame = 0;
        }

        // Sides of the car relative to the right and left border lines
        rightSide = borderX[1][0] * borderY[1][1] - borderY[1][0] * borderX[1][1];
        leftSide = -(borderX[0][0] * borderY[0][1] - borderY[0][0] * borderX[0][1]);
        // Inside both borders, or already finished, the contact flags are cleared, so a finished
        // car is never stopped by walls.
        if (rightSide >= 0 && leftSide >= 0 || finished)
        {
            pushedBack = false;
            hitWall = false;
            // Recovery step. projX, projY is the foot of the car's position on the left border
            // line, and borderDist is the car's distance to it. Scaling that offset by 10 /
            // borderDist - 1 moves the car to 10 units from the line: at 4 units the factor is
            // 1.5, so the car moves 6 further. The heading is then turned by the arc cosine of its
            // cosine with the border direction, signed by turnSin, and the pending cameraLag is
            // folded into the camera.
            if (stuck && speed < 0.5F)
            {
                stuck = false;
                borderLengthSq = (borderX[0][1] - borderX[0][0]) * (borderX[0][1] - borderX[0][0])
                        + (borderY[0][1] - borderY[0][0]) * (borderY[0][1] - borderY[0][0]);
                projX = (borderX[0][1] - borderX[0][0]) * ((borderX[0][1] - borderX[0][0]) * -borderX[0][0]
                        + (borderY[0][1] - borderY[0][0]) * -borderY[0][0]) / borderLengthSq;
                projY = (borderY[0][1] - borderY[0][0]) * ((borderX[0][1] - borderX[0][0]) * -borderX[0][0]
                        + (borderY[0][1] - borderY[0][0]) * -borderY[0][0]) / borderLengthSq;
                borderDist = (float) Math.sqrt((-borderX[0][0] - projX) * (-borderX[0][0] - projX)
                        + (-borderY[0][0] - projY) * (-borderY[0][0] - projY));
                posX += (10.0F / borderDist - 1.0F) * (-borderX[0][0] - projX);
                posY += (10.0F / borderDist - 1.0F) * (-borderY[0][0] - projY);
                borderDist = (float) Math.sqrt(borderLengthSq);
                turnCos = (float) (((borderX[0][1] - borderX[0][0]) * headingX + (borderY[0][1] - borderY[0][0]) * headingY) / borderDist);
                turnSin = (float) (((borderY[0][1] - borderY[0][0]) * headingX - (borderX[0][1] - borderX[0][0]) * headingY) / borderDist);
                correctionAngle = (float) Math.toDegrees(arccos(turnCos));
                if (turnSin < 0.0F)
                    correctionAngle = -correctionAngle;
                heading += correctionAngle;
                playerGroup.postRotate(correctionAngle, 0.0F, 0.0F, 1.0F);
                playerGroup.setTranslation(posX, posY, posZ - groundOffset);
                camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                cameraYaw += cameraLag;
                scrollBackground(cameraLag);
                cameraLag = 0.0F;
                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                camera.postRotate(correctionAngle, 0.0F, 1.0F, 0.0F);
                cameraYaw += correctionAngle;
                scrollBackground(correctionAngle);
            }
        } else
        {
            // Outside a border: the frame counts as a wall hit, subject to the one-second spacing.
            hitWall = true;
            collided = true;
            if ((int) System.currentTimeMillis() - lastHitTime > 1000)
            {
                hitCount++;
                lastHitTime = (int) System.currentTimeMillis();
                if (hitCount >= maxHits)
                {
                    wrecked = true;
                    pauseStart = (int) System.currentTimeMillis();
                    paused = true;
                    savedSpeed = speed;
                    speed = 0.0F;
                    racing = false;
                    menuSelection = 1;
                }
            }
            if (rightSide < 0)
            {
                if ((int) System.currentTimeMillis() - lastHitTime > 1000)
                {
                    lastHitTime = (int) System.currentTimeMillis();
                    // The ladder fills in a fixed order: row 2 to 1, row 3 to 1, row 2 to 2, row 3
                    // to 2, then row 4 to 1 and to 2. Once all are at 2 nothing changes. The left
                    // side does the same with rows 0 and 1.
                    if (damageParts[2][0] == 0)
                        damageParts[2][0] = 1;
                    else if (damageParts[3][0] == 0)
                        damageParts[3][0] = 1;
                    else if (damageParts[2][0] == 1)
                        damageParts[2][0] = 2;
                    else if (damageParts[3][0] == 1)
                        damageParts[3][0] = 2;
                    else if (damageParts[4][0] == 0)
                        damageParts[4][0] = 1;
                    else if (damageParts[4][0] == 1)
                        damageParts[4][0] = 2;
                }
            } else if (leftSide < 0 && (int) System.currentTimeMillis() - lastHitTime > 1000)
            {
                lastHitTime = (int) System.currentTimeMillis();
                if (damageParts[0][0] == 0)
                    damageParts[0][0] = 1;
                else if (damageParts[1][0] == 0)
                    damageParts[1][0] = 1;
                else if (damageParts[0][0] == 1)
                    damageParts[0][0] = 2;
                else if (damageParts[1][0] == 1)
                    damageParts[1][0] = 2;
                else if (damageParts[4][0] == 0)
                    damageParts[4][0] = 1;
                else if (damageParts[4][0] == 1)
                    damageParts[4][0] = 2;
            }
            if (Jeep.getInstance().vibrationIndex == 0)
                Display.getDisplay(Jeep.getInstance()).vibrate(500);

            // Takes back this frame's trial step.
            posX -= (float) (speed * moveDirX);
            posY -= (float) (speed * moveDirY);
            playerGroup.setTranslation(posX, posY, posZ - groundOffset);
            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
            glancing = false;
            // A shallow angle to the wall only turns the car away from it
            if (rightSide < 0)
            {
                // A shallow angle is a cosine above 0.7 between the heading and the border line,
                // within about 45.6 degrees. The car keeps 90 percent of any speed above 0.5 and
                // turns 10 degrees away: left from the right border, right from the left one.
                borderLength = (float) Math.sqrt((borderX[1][1] - borderX[1][0]) * (borderX[1][1] - borderX[1][0])
                        + (borderY[1][1] - borderY[1][0]) * (borderY[1][1] - borderY[1][0]));
                borderCos = (float) (((borderX[1][1] - borderX[1][0]) * headingX + (borderY[1][1] - borderY[1][0]) * headingY) / borderLength);
                if (borderCos > 0.7F)
                {
                    glancing = true;
                    if (speed > 0.5F)
                        speed *= 0.9F;
                    heading += 10.0F;
                    playerGroup.postRotate(10.0F, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                    camera.postRotate(10.0F, 0.0F, 1.0F, 0.0F);
                    cameraYaw += 10.0F;
                    scrollBackground(10.0F);
                }
            } else if (leftSide < 0)
            {
                borderLength = (float) Math.sqrt((borderX[0][1] - borderX[0][0]) * (borderX[0][1] - borderX[0][0])
                        + (borderY[0][1] - borderY[0][0]) * (borderY[0][1] - borderY[0][0]));
                borderCos = (float) (((borderX[0][1] - borderX[0][0]) * headingX + (borderY[0][1] - borderY[0][0]) * headingY) / borderLength);
                if (borderCos > 0.7F)
                {
                    glancing = true;
                    if (speed > 0.5F)
                        speed *= 0.9F;
                    heading -= 10.0F;
                    playerGroup.postRotate(-10.0F, 0.0F, 0.0F, 1.0F);
                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                    camera.postRotate(-10.0F, 0.0F, 1.0F, 0.0F);
                    cameraYaw += -10.0F;
                    scrollBackground(-10.0F);
                }
            }
            // A steeper hit stops the car. Direction, segment and border lines are recomputed at
            // the restored position. The car is then pushed back once by 0.2 * speed + 1 along the
            // motion; with speed already 0 that is exactly 1 unit. pushedBack prevents further
            // pushes until the car is back inside.
            if (!glancing)
            {
                speed = 0.0F;
                if (clockwise)
                {
                    if ((leftBorderX[track][nextSegment] - leftBorderX[track][segment]) * headingX
                            + (leftBorderY[track][nextSegment] - leftBorderY[track][segment]) * headingY < 0.0)
                        forwardDirection = false;
                    else
                        forwardDirection = true;
                } else if ((leftBorderX[track][prevSegment] - leftBorderX[track][segment]) * headingX
                        + (leftBorderY[track][prevSegment] - leftBorderY[track][segment]) * headingY < 0.0)
                    forwardDirection = true;
                else
                    forwardDirection = false;

                if (clockwise)
                {
                    if (forwardDirection)
                    {
                        if ((int) ((posX - rightBorderX[track][nextSegment]) * (leftBorderY[track][nextSegment] - rightBorderY[track][nextSegment])
                                - (posY - rightBorderY[track][nextSegment]) * (leftBorderX[track][nextSegment] - rightBorderX[track][nextSegment])) >= 0)
                        {
                            if (segment == rightBorderX[track].length - 1)
                                segment = 0;
                            else
                                segment++;
                        }
                    } else
                    {
                        if ((int) ((posX - rightBorderX[track][segment]) * (leftBorderY[track][segment] - rightBorderY[track][segment])
                                - (posY - rightBorderY[track][segment]) * (leftBorderX[track][segment] - rightBorderX[track][segment])) <= 0)
                        {
                            if (segment == 0)
                                segment = rightBorderX[track].length - 1;
                            else
                                segment--;
                        }
                    }
                } else if (!forwardDirection)
                {
                    if ((int) ((posX - rightBorderX[track][prevSegment]) * (leftBorderY[track][prevSegment] - rightBorderY[track][prevSegment])
                            - (posY - rightBorderY[track][prevSegment]) * (leftBorderX[track][prevSegment] - rightBorderX[track][prevSegment])) <= 0)
                    {
                        if (segment == 0)
                            segment = rightBorderX[track].length - 1;
                        else
                            segment--;
                    }
                } else
                {
                    if ((int) ((posX - rightBorderX[track][segment]) * (leftBorderY[track][segment] - rightBorderY[track][segment])
                            - (posY - rightBorderY[track][segment]) * (leftBorderX[track][segment] - rightBorderX[track][segment])) >= 0)
                    {
                        if (segment == rightBorderX[track].length - 1)
                            segment = 0;
                        else
                            segment++;
                    }
                }
                if (segment == 0)
                {
                    nextSegment = 1;
                    prevSegment = rightBorderX[track].length - 1;
                } else if (segment == rightBorderX[track].length - 1)
                {
                    nextSegment = 0;
                    prevSegment = rightBorderX[track].length - 2;
                } else
                {
                    nextSegment = segment + 1;
                    prevSegment = segment - 1;
                }
                if (clockwise)
                {
                    if (forwardDirection)
                    {
                        borderX[1][0] = rightBorderX[track][segment] - (int) posX;
                        borderX[1][1] = rightBorderX[track][nextSegment] - (int) posX;
                        borderY[1][0] = rightBorderY[track][segment] - (int) posY;
                        borderY[1][1] = rightBorderY[track][nextSegment] - (int) posY;

                        borderX[0][0] = leftBorderX[track][segment] - (int) posX;
                        borderX[0][1] = leftBorderX[track][nextSegment] - (int) posX;
                        borderY[0][0] = leftBorderY[track][segment] - (int) posY;
                        borderY[0][1] = leftBorderY[track][nextSegment] - (int) posY;
                    } else
                    {
                        borderX[1][0] = leftBorderX[track][nextSegment] - (int) posX;
                        borderX[1][1] = leftBorderX[track][segment] - (int) posX;
                        borderY[1][0] = leftBorderY[track][nextSegment] - (int) posY;
                        borderY[1][1] = leftBorderY[track][segment] - (int) posY;

                        borderX[0][0] = rightBorderX[track][nextSegment] - (int) posX;
                        borderX[0][1] = rightBorderX[track][segment] - (int) posX;
                        borderY[0][0] = rightBorderY[track][nextSegment] - (int) posY;
                        borderY[0][1] = rightBorderY[track][segment] - (int) posY;
                    }
                } else if (!forwardDirection)
                {
                    borderX[1][1] = leftBorderX[track][segment] - (int) posX;
                    borderX[1][0] = leftBorderX[track][nextSegment] - (int) posX;
                    borderY[1][1] = leftBorderY[track][segment] - (int) posY;
                    borderY[1][0] = leftBorderY[track][nextSegment] - (int) posY;

                    borderX[0][1] = rightBorderX[track][segment] - (int) posX;
                    borderX[0][0] = rightBorderX[track][nextSegment] - (int) posX;
                    borderY[0][1] = rightBorderY[track][segment] - (int) posY;
                    borderY[0][0] = rightBorderY[track][nextSegment] - (int) posY;
                } else
                {
                    borderX[1][0] = rightBorderX[track][prevSegment] - (int) posX;
                    borderX[1][1] = rightBorderX[track][segment] - (int) posX;
                    borderY[1][0] = rightBorderY[track][prevSegment] - (int) posY;
                    borderY[1][1] = rightBorderY[track][segment] - (int) posY;

                    borderX[0][0] = leftBorderX[track][prevSegment] - (int) posX;
                    borderX[0][1] = leftBorderX[track][segment] - (int) posX;
                    borderY[0][0] = leftBorderY[track][prevSegment] - (int) posY;
                    borderY[0][1] = leftBorderY[track][segment] - (int) posY;
                }
                if (!pushedBack)
                {
                    posX -= (float) ((0.2 * speed + 1.0) * moveDirX);
                    posY -= (float) ((0.2 * speed + 1.0) * moveDirY);
                    pushedBack = true;
                }
            }
        }
        // With no wall hit, the trial step is removed here, and the canDrive block below adds the
        // real move.
        if (!hitWall)
        {
            posX -= (float) (speed * moveDirX);
            posY -= (float) (speed * moveDirY);
        }

        // Checkpoint tracking
        if (clockwise)
        {
            if (forwardDirection)
            {
                if ((checkpointX[track][checkpoint] - posX) * (checkpointX[track][checkpoint] - posX)
                        + (checkpointY[track][checkpoint] - posY) * (checkpointY[track][checkpoint] - posY) <= 2450.0F)
                {
                    if (checkpoint < checkpointX[track].length - 1)
                        checkpoint++;
                    else
                        checkpoint = 0;
                    if (checkpoint < checkpointX[track].length - 1)
                        nextCheckpoint = checkpoint + 1;
                    else
                        nextCheckpoint = 0;
                }
            } else
            {
                if (checkpoint == 0)
                    prevCheckpoint = checkpointX[track].length - 1;
                else
                    prevCheckpoint = checkpoint - 1;
                if ((checkpointX[track][prevCheckpoint] - posX) * (checkpointX[track][prevCheckpoint] - posX)
                        + (checkpointY[track][prevCheckpoint] - posY) * (checkpointY[track][prevCheckpoint] - posY) <= 2450.0F)
                {
                    if (checkpoint > 0)
                        checkpoint--;
                    if (checkpoint > 0)
                        prevCheckpoint = checkpoint - 1;
                }
            }
        } else if (forwardDirection)
        {
            if (checkpoint == checkpointX[track].length - 1)
                nextCheckpoint = 0;
            else
                nextCheckpoint = checkpoint + 1;
            if ((checkpointX[track][nextCheckpoint] - posX) * (checkpointX[track][nextCheckpoint] - posX)
                    + (checkpointY[track][nextCheckpoint] - posY) * (checkpointY[track][nextCheckpoint] - posY) <= 2450.0F)
            {
                if (checkpoint < checkpointX[track].length - 1)
                    checkpoint++;
                else
                    checkpoint = 0;
                if (checkpoint < checkpointX[track].length - 1)
                    nextCheckpoint = checkpoint + 1;
                else
                    nextCheckpoint = 0;
            }
        } else if ((checkpointX[track][checkpoint] - posX) * (checkpointX[track][checkpoint] - posX)
                + (checkpointY[track][checkpoint] - posY) * (checkpointY[track][checkpoint] - posY) <= 2450.0F)
        {
            if (checkpoint > 0)
                checkpoint--;
            else
                checkpoint = checkpointX[track].length - 1;
            if (checkpoint > 0)
                prevCheckpoint = checkpoint - 1;
            else
                prevCheckpoint = checkpointX[track].length - 1;
        }

        if (paused)
            canDrive = false;
        else
            canDrive = true;

        if (canDrive)
        {
            // Below 0.1 the car starts from rest: the first throttle frame sets 0.1, and braking
            // or rolling bring it back to 0.
            if (speed < 0.1F)
            {
                if (!braking && accelerating)
                {
                    if (speed == 0.0F)
                        speed = 0.1F;
                    else if (speed < 1.0F)
                        speed += acceleration;
                } else
                {
                    if (braking)
                    {
                        if (speed > 0.0F)
                            speed -= 0.1F;
                        if (speed < 0.0F)
                            speed = 0.0F;
                    }
                    if (speed > 0.0F)
                        speed -= 0.01F;
                    if (speed < 0.0F)
                        speed = 0.0F;
                }
            }
            collided = false;
            // acceleration is re-derived from the current speed each frame by accelCurve.
            acceleration = accelCurve(speed);
            // Everything below needs a speed of at least 0.1, so a car at rest neither steers nor
            // moves.
            if (!collided && speed >= 0.1F)
            {
                if (Math.abs(steerAngle) >= 0.0F)
                {
                    slideFactor = (float) Math.cos(moveDirX * steerDirX + moveDirY * steerDirY);
                    if (slideFactor < 0.0F)
                        slideFactor = 0.0F;
                    if (speed > 12.0F)
                    {
                        slideLength = (float) Math.sqrt((speed * moveDirX + gripFactor * Math.abs(slideFactor) * Math.abs(slideFactor) * steerDirX * speed / 3.0F)
                                * (speed * moveDirX + gripFactor * Math.abs(slideFactor) * Math.abs(slideFactor) * steerDirX * speed / 3.0F) + gripFactor
                                * (speed * moveDirY + Math.abs(slideFactor) * Math.abs(slideFactor) * steerDirY * speed / 3.0F)
                                * (speed * moveDirY + gripFactor * Math.abs(slideFactor) * Math.abs(slideFactor) * steerDirY * speed / 3.0F));
                        posX += (float) (speed * moveDirX + gripFactor * Math.abs(slideFactor) * Math.abs(slideFactor) * steerDirX * speed / 3.0F * speed / slideLength);
                        posY += (float) (speed * moveDirY + gripFactor * Math.abs(slideFactor) * Math.abs(slideFactor) * steerDirY * speed / 3.0F * speed / slideLength);
                    } else
                    {
                        // The real move for this frame.
                        posX += (float) (speed * moveDirX);
                        posY += (float) (speed * moveDirY);
                    }
                } else
                {
                    posX += (float) (speed * moveDirX);
                    posY += (float) (speed * moveDirY);
                }
                if (checkpoint > 0)
                    prevCheckpoint = checkpoint - 1;
                else
                    prevCheckpoint = checkpointX[track].length - 1;
                if (checkpoint < checkpointX[track].length - 1)
                    nextCheckpoint = checkpoint + 1;
                else
                    nextCheckpoint = 0;
                // distanceStep averages the speed with its component along the checkpoint leg:
                // heading straight along the leg at speed 2 gives (2 + 2) / 2 = 2, and heading
                // across it gives 1. Clockwise races use the leg from the previous checkpoint, the
                // other direction the leg from the next one.
                if (clockwise)
                {
                    checkpointSpan = (float) Math.sqrt((checkpointX[track][checkpoint] - checkpointX[track][prevCheckpoint])
                            * (checkpointX[track][checkpoint] - checkpointX[track][prevCheckpoint])
                            + (checkpointY[track][checkpoint] - checkpointY[track][prevCheckpoint])
                            * (checkpointY[track][checkpoint] - checkpointY[track][prevCheckpoint]));
                    if (checkpointSpan != 0.0F)
                    {
                        distanceStep = (float) (((speed * headingX * (checkpointX[track][checkpoint] - checkpointX[track][prevCheckpoint])
                                + speed * headingY * (checkpointY[track][checkpoint] - checkpointY[track][prevCheckpoint])) / checkpointSpan
                                + speed) / 2.0);
                    }
                    lapDistance += distanceStep;
                    totalDistance += distanceStep;
                } else
                {
                    checkpointSpan = (float) Math.sqrt((checkpointX[track][checkpoint] - checkpointX[track][nextCheckpoint])
                            * (checkpointX[track][checkpoint] - checkpointX[track][nextCheckpoint])
                            + (checkpointY[track][checkpoint] - checkpointY[track][nextCheckpoint])
                            * (checkpointY[track][checkpoint] - checkpointY[track][nextCheckpoint]));
                    if (checkpointSpan != 0.0F)
                    {
                        distanceStep = (float) (((speed * headingX * (checkpointX[track][checkpoint] - checkpointX[track][nextCheckpoint])
                                + speed * headingY * (checkpointY[track][checkpoint] - checkpointY[track][nextCheckpoint])) / checkpointSpan
                                + speed) / 2.0);
                    }
                    lapDistance += distanceStep;
                    totalDistance += distanceStep;
                }
                // The chase camera placement used throughout: cameraDistance back from the car
                // along heading + cameraYawOffset - cameraLag, at the car's height posZ.
                playerGroup.setTranslation(posX, posY, posZ - groundOffset);
                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                if (steerReleaseTimer > 0)
                    steerReleaseTimer--;
                // Steering applies while either key is held or the release timer runs, and not
                // while the car is in a ramp jump.
                if ((!rightKeyUp || !leftKeyUp || steerReleaseTimer > 0) && !playerJumping)
                {
                    // Heading and the car model turn by steerAngle. The camera is not turned here,
                    // so the turn is added to cameraLag for the follow code below.
                    heading += steerAngle;
                    playerGroup.postRotate(steerAngle, 0.0F, 0.0F, 1.0F);
                    cameraLag += steerAngle;
                    // Steering scrubs off |steerAngle| / 200 of the speed per frame; at steerAngle
                    // 9.5 that is 4.75 percent.
                    if (speed >= 0.0F)
                    {
                        if (speed >= speed * Math.abs(steerAngle / 200.0F))
                            speed -= speed * Math.abs(steerAngle / 200.0F);
                        else
                            speed = 0.0F;
                    }
                    // The body leans one degree per frame towards the steering side until the roll
                    // reaches 4 in size.
                    if (steerSign > 0.0F)
                    {
                        if (Math.abs(bodyRoll) < 4.0F)
                        {
                            carBodyGroup.postRotate(1.0F, 1.0F, 0.0F, 0.0F);
                            bodyRoll += 1.0F;
                        }
                    } else if (Math.abs(bodyRoll) < 4.0F)
                    {
                        carBodyGroup.postRotate(-1.0F, 1.0F, 0.0F, 0.0F);
                        bodyRoll -= 1.0F;
                    }
                    float driftStep = 3.0F;
                    if (speed != 0.0F)
                    {
                        if (steerSign > 0.0F)
                        {
                            if (Math.abs(steerAngle) > 9.5 && Math.abs(steerAngle) < -14.5)
                            {
                                carBodyGroup.postRotate(1.0F, 0.0F, 0.0F, 1.0F);
                                bodyYaw += 1.0F;
                            }
                            if (Math.abs(bodyYaw) > 15.0F && speed > 1.5F && Math.abs(bodyYaw) < -15.0F)
                            {
                                carBodyGroup.postRotate(2.0F * speed, 0.0F, 0.0F, 1.0F);
                                bodyYaw += 2.0F * speed;
                                cameraLag -= driftStep;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                camera.postRotate(driftStep, 0.0F, 1.0F, 0.0F);
                                cameraYaw += driftStep;
                                scrollBackground(driftStep);
                                driftAmount += 0.4F;
                            }
                        } else
                        {
                            if (Math.abs(steerAngle) > 9.5 && Math.abs(steerAngle) < -14.5)
                            {
                                carBodyGroup.postRotate(-1.0F, 0.0F, 0.0F, 1.0F);
                                bodyYaw -= 1.0F;
                            }
                            if (Math.abs(bodyYaw) > 15.0F && speed > 1.5F && Math.abs(bodyYaw) < -20.0F)
                            {
                                carBodyGroup.postRotate(-2.0F * speed, 0.0F, 0.0F, 1.0F);
                                bodyYaw -= 2.0F * speed;
                                cameraLag += driftStep;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                camera.postRotate(-driftStep, 0.0F, 1.0F, 0.0F);
                                cameraYaw -= driftStep;
                                scrollBackground(-driftStep);
                                driftAmount += 0.4F;
                            }
                        }
                    }
                    // Steering ramp. Above speed 0.4, each frame adds (3 + speed) / (1 + 1.5 *
                    // speed) in the key's direction while |steerAngle| is under 9.5; at speed 2
                    // that is 1.25, so eight frames reach 10. At lower speed the step is 0.4 + 0.9
                    // * |steerAngle| while under 2. If steerAngle still points the other way, it
                    // moves back by 1 per frame.
                    if (steerSign > 0.0F)
                    {
                        if (steerAngle >= 0.0F)
                        {
                            if (speed > 0.4F)
                            {
                                if (Math.abs(steerAngle) < 9.5)
                                    steerAngle += (3.0F + speed) / (1.0F + 1.5F * speed);
                            } else if (Math.abs(steerAngle) < 2.0F)
                                steerAngle += 0.4F + 0.9F * Math.abs(steerAngle);
                            if (cameraLag <= 5.0F && cameraLag >= -5.0F)
                                cameraFollowPaused = false;
                            steerWasActive = true;
                        } else
                        {
                            if (steerWasActive)
                            {
                                cameraFollowPaused = true;
                                steerWasActive = false;
                            }
                            if (cameraLag <= 5.0F && cameraLag >= -5.0F)
                                cameraFollowPaused = false;
                            else
                                cameraFollowPaused = true;
                            steerAngle += 1.0F;
                        }
                    } else if (steerAngle <= 0.0F)
                    {
                        if (speed > 0.4F)
                        {
                            if (Math.abs(steerAngle) < 9.5)
                                steerAngle -= (3.0F + speed) / (1.0F + 1.5F * speed);
                        } else if (Math.abs(steerAngle) < 2.0F)
                            steerAngle -= 0.4F + 0.9F * Math.abs(steerAngle);
                        if (cameraLag <= 3.0F && cameraLag >= -5.0F)
                            cameraFollowPaused = false;
                        steerWasActive = true;
                    } else
                    {
                        if (steerWasActive)
                        {
                            cameraFollowPaused = true;
                            steerWasActive = false;
                        }
                        if (cameraLag <= 5.0F && cameraLag >= -5.0F)
                            cameraFollowPaused = false;
                        else
                            cameraFollowPaused = true;
                        steerAngle -= 1.0F;
                    }
                    // cameraLag is kept between -180 and 180, so the follow code turns the short
                    // way round.
                    if (cameraLag > 180.0F)
                    {
                        cameraLag = -(360.0F - cameraLag);
                        cameraFollowPaused = false;
                    } else if (cameraLag < -180.0F)
                    {
                        cameraLag = 360.0F + cameraLag;
                        cameraFollowPaused = false;
                    }
                    // Follow step: the camera turns by |lag| / (1 + 1 / (1 + speed) + |lag|) times
                    // steerAngle. With lag 10, speed 2 and steerAngle 5, the fraction is about
                    // 0.88, so the camera turns about 4.4 degrees and the lag changes by that
                    // much. Larger lags give fractions nearer 1.
                    if (!cameraFollowPaused && speed >= 0.01F)
                    {
                        float follow = Math.abs(cameraLag) / (1.0F + 1.0F / (1.0F + speed) + Math.abs(cameraLag)) * steerAngle;
                        cameraLag -= follow;
                        camera.postRotate(follow, 0.0F, 1.0F, 0.0F);
                        cameraYaw += follow;
                        scrollBackground(follow);
                        // A lag beyond 125 degrees either way is cut to 25 in one jump, and the
                        // camera turns by the difference.
                        if (!(cameraLag <= 15.0F) || !(cameraLag >= -15.0F))
                        {
                            if (cameraLag > 125.0F)
                            {
                                camera.postRotate(1.0F * (cameraLag - 25.0F), 0.0F, 1.0F, 0.0F);
                                cameraYaw += 1.0F * (cameraLag - 25.0F);
                                scrollBackground(0.5F * steerAngle);
                                cameraLag = 25.0F;
                            }
                            if (cameraLag < -125.0F)
                            {
                                camera.postRotate(1.0F * (cameraLag + 25.0F), 0.0F, 1.0F, 0.0F);
                                cameraYaw += 1.0F * (cameraLag + 25.0F);
                                scrollBackground(0.5F * steerAngle);
                                cameraLag = -25.0F;
                            }
                        }
                    }
                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                }
                // With both keys up, the body roll and yaw unwind, and throttle and brake are
                // applied. Apart from the start-from-rest step and boosting, speed is raised only
                // here, so holding a steering key stops the car from gaining speed.
                if (rightKeyUp && leftKeyUp)
                {
                    if (bodyRoll >= 1.0)
                    {
                        carBodyGroup.postRotate(-1.0F, 1.0F, 0.0F, 0.0F);
                        bodyRoll -= 1.0F;
                    }
                    if (bodyRoll <= -1.0)
                    {
                        carBodyGroup.postRotate(1.0F, 1.0F, 0.0F, 0.0F);
                        bodyRoll += 1.0F;
                    }
                    if (bodyYaw > 0.0F)
                    {
                        if (bodyYaw >= 1.0F)
                        {
                            carBodyGroup.postRotate(-1.0F, 0.0F, 0.0F, 1.0F);
                            bodyYaw -= 1.0F;
                        } else
                        {
                            carBodyGroup.postRotate(-bodyYaw, 0.0F, 0.0F, 1.0F);
                            bodyYaw = 0.0F;
                        }
                    } else if (bodyYaw <= -1.0F)
                    {
                        carBodyGroup.postRotate(1.0F, 0.0F, 0.0F, 1.0F);
                        bodyYaw += 1.0F;
                    } else
                    {
                        carBodyGroup.postRotate(-bodyYaw, 0.0F, 0.0F, 1.0F);
                        bodyYaw = 0.0F;
                    }
                    // Forward, throttle adds acceleration up to maxSpeed. Braking takes 0.15 plus
                    // 0.01 rolling drag, on top of the 0.2 taken at the top of paint, so braking
                    // from speed 4 loses 0.36 a frame and stops in about 12 frames. In reverse,
                    // throttle stops adding at 0.5, and braking takes 0.2.
                    if (!reversing)
                    {
                        if (!braking && accelerating)
                        {
                            if (speed == 0.0F)
                                speed = 0.1F;
                            else if (speed < maxSpeed)
                                speed += acceleration;
                        } else
                        {
                            if (braking)
                            {
                                if (speed > 0.0F)
                                    speed -= 0.15F;
                                if (speed < 0.0F)
                                    speed = 0.0F;
                            }
                            if (speed > 0.0F)
                                speed -= 0.01F;
                            if (speed < 0.0F)
                                speed = 0.0F;
                        }
                    } else if (!braking && accelerating)
                    {
                        if (speed == 0.0F)
                            speed = 0.1F;
                        else if (speed < 0.5F)
                            speed += acceleration;
                    } else
                    {
                        if (braking)
                        {
                            if (speed > 0.0F)
                                speed -= 0.2F;
                            if (speed < 0.0F)
                                speed = 0.0F;
                        }
                        if (speed > 0.0F)
                            speed -= 0.01F;
                        if (speed < 0.0F)
                            speed = 0.0F;
                    }
                    // Camera swings back behind the car
                    if (Math.abs(cameraLag) > 0.0F)
                    {
                        // Releasing the keys decays steerAngle by dividing it by (1 + 2.228 * |a|)
                        // / (0.8 + |a|) and dropping it to 0 below 1.1. Starting from 5 it becomes
                        // about 2.39, then 1.2, then 0.66, which is cut to 0 at once.
                        if (steerAngle != 0.0F)
                            steerAngle /= (1.0F + 2.228F * Math.abs(steerAngle)) / (0.8F + Math.abs(steerAngle));
                        if (Math.abs(steerAngle) < 1.1)
                        {
                            steerAngle = 0.0F;
                            steerReleaseTimer = 0;
                        }
                        // Swing back for positive lag: the camera closes 3, 1.5 or 0.75 degrees a
                        // frame, whichever fits, then snaps the rest. scrollBackground uses only
                        // the sign of its argument, so each call here is one 2-pixel scroll step.
                        if (cameraLag > 0.0F)
                        {
                            if (speed >= 0.1F)
                            {
                                if (cameraLag >= 3.0F)
                                {
                                    cameraLag -= 3.0F;
                                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                    camera.postRotate(3.0F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 3.0F;
                                    scrollBackground(3.0F);
                                } else if (cameraLag >= 1.5F)
                                {
                                    cameraLag -= 1.5F;
                                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                    camera.postRotate(1.5F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 1.5F;
                                    scrollBackground(3.0F);
                                } else if (cameraLag >= 0.75F)
                                {
                                    cameraLag -= 0.75F;
                                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                    camera.postRotate(0.75F, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += 0.75F;
                                    scrollBackground(3.0F);
                                } else
                                {
                                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                    camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                                    cameraYaw += cameraLag;
                                    scrollBackground(3.0F);
                                    cameraLag = 0.0F;
                                }
                            } else if (cameraLag >= 2.0F * speed)
                            {
                                cameraLag -= 2.0F * speed;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                camera.postRotate(2.0F * speed, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed;
                                scrollBackground(2.0F * speed);
                            } else if (cameraLag >= 2.0F * speed / 2.0F)
                            {
                                cameraLag -= 2.0F * speed / 2.0F;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                camera.postRotate(2.0F * speed / 2.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed / 2.0F;
                                scrollBackground(speed);
                            } else if (cameraLag >= 2.0F * speed / 4.0F)
                            {
                                cameraLag -= 2.0F * speed / 4.0F;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                camera.postRotate(2.0F * speed / 4.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += 2.0F * speed / 4.0F;
                                scrollBackground(speed);
                            } else
                            {
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                                cameraYaw += cameraLag;
                                scrollBackground(speed);
                                cameraLag = 0.0F;
                            }
                        } else if (speed >= 1.0F)
                        {
                            if (cameraLag <= -3.0F)
                            {
                                cameraLag += 3.0F;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                camera.postRotate(-3.0F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -3.0F;
                                scrollBackground(-3.0F);
                            } else if (cameraLag <= -1.5F)
                            {
                                cameraLag += 1.5F;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                camera.postRotate(-1.5F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -1.5F;
                                scrollBackground(-3.0F);
                            } else if (cameraLag <= -0.75F)
                            {
                                cameraLag += 0.75F;
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                camera.postRotate(-0.75F, 0.0F, 1.0F, 0.0F);
                                cameraYaw += -0.75F;
                                scrollBackground(-3.0F);
                            } else
                            {
                                camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                        posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                                camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                                cameraYaw += cameraLag;
                                scrollBackground(-3.0F);
                                cameraLag = 0.0F;
                            }
                        } else if (cameraLag <= -2.0F * speed)
                        {
                            cameraLag += 2.0F * speed;
                            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                            camera.postRotate(-2.0F * speed, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed;
                            scrollBackground(-speed);
                        } else if (cameraLag <= -2.0F * speed / 2.0F)
                        {
                            cameraLag += 2.0F * speed / 2.0F;
                            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                            camera.postRotate(-2.0F * speed / 2.0F, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed / 2.0F;
                            scrollBackground(-speed);
                        } else if (cameraLag <= -2.0F * speed / 4.0F)
                        {
                            cameraLag += 2.0F * speed / 4.0F;
                            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                            camera.postRotate(-2.0F * speed / 4.0F, 0.0F, 1.0F, 0.0F);
                            cameraYaw += -2.0F * speed / 4.0F;
                            scrollBackground(-speed);
                        } else
                        {
                            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                            camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                            cameraYaw += cameraLag;
                            scrollBackground(-speed);
                            cameraLag = 0.0F;
                        }
                    } else
                    {
                        // With no lag left, the steering angle alone decays by 15 / (2 * speed),
                        // then by a half and a quarter of that step, then to 0; at speed 2 the
                        // steps are 3.75, 1.875 and 0.9375. Speed is at least 0.1 here, so the
                        // divisions stay finite.
                        if (steerAngle > 0.0F)
                        {
                            if (steerAngle >= 15.0F / (2.0F * speed))
                                steerAngle -= 15.0F / (2.0F * speed);
                            else if (steerAngle >= 15.0F / (4.0F * speed))
                                steerAngle -= 15.0F / (4.0F * speed);
                            else if (steerAngle >= 15.0F / (8.0F * speed))
                                steerAngle -= 15.0F / (8.0F * speed);
                            else
                                steerAngle = 0.0F;
                        } else if (steerAngle < 0.0F)
                        {
                            if (steerAngle <= -15.0F / (2.0F * speed))
                                steerAngle += 15.0F / (2.0F * speed);
                            else if (steerAngle <= -15.0F / (4.0F * speed))
                                steerAngle += 15.0F / (4.0F * speed);
                            else if (steerAngle <= -15.0F / (8.0F * speed))
                                steerAngle += 15.0F / (8.0F * speed);
                            else
                                steerAngle = 0.0F;
                        }
                        camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                    }
                }
            }
        } else if (!sliding)
        {
            speed = 0.0F;
        }

        if (sliding)
        {
            if (!braking && accelerating)
            {
                if (speed < 10.0F)
                    speed += 0.25F;
            } else if (braking)
            {
                if (speed > 0.0F)
                    speed -= 1.0F;
                if (speed < 0.0F)
                    speed = 0.0F;
            }
            posX -= (float) (speed * Math.cos(Math.toRadians(heading + steerAngle))) + (float) (driftFactor() * speed * Math.cos(Math.toRadians(heading)));
            posY -= (float) (speed * Math.sin(Math.toRadians(heading + steerAngle))) + (float) (driftFactor() * speed * Math.sin(Math.toRadians(heading)));
            heading += steerAngle;
            moveDirX = posX;
            moveDirY = posY;
            slideMesh.setTranslation(posX, posY, posZ - 0.5F);
            slideMesh.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
            if (!rightKeyUp || !leftKeyUp)
            {
                if (Math.abs(cameraLag) < 20.0F)
                {
                    cameraLag += steerAngle;
                    camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                } else
                {
                    camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                    camera.postRotate(steerAngle, 0.0F, 1.0F, 0.0F);
                    if (Math.abs(steerAngle) < 12.0F)
                        steerAngle = 4.0F * steerSign;
                }
            }
            if (rightKeyUp && leftKeyUp)
            {
                if (Math.abs(cameraLag) > 0.0F)
                {
                    if (cameraLag > 0.0F)
                    {
                        if (cameraLag >= 1.0F)
                        {
                            camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                            camera.postRotate(1.0F, 0.0F, 1.0F, 0.0F);
                            cameraLag -= 1.0F;
                        } else
                        {
                            camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                            camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                            cameraLag = 0.0F;
                        }
                    } else if (cameraLag <= -1.0F)
                    {
                        camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                        camera.postRotate(-1.0F, 0.0F, 1.0F, 0.0F);
                        cameraLag += 1.0F;
                    } else
                    {
                        camera.setTranslation(posX - 0.2F - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                                posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                        camera.postRotate(cameraLag, 0.0F, 1.0F, 0.0F);
                        cameraLag = 0.0F;
                    }
                } else
                {
                    steerAngle = 0.0F;
                    camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - cameraLag))),
                            posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - cameraLag))), posZ);
                }
            }
        }

        // Camera circles the car after the finish
        if (finished)
        {
            // finishZoom reaches 0.4 after 8 frames. The camera yaws 6 degrees a frame while its
            // position angle advances by 6 as well, so it orbits the car once every 60 frames at
            // radius 5.6, 0.4 below posZ, as the braking car rolls to a stop.
            if (finishZoom < 0.4F)
                finishZoom += 0.05F;
            cameraDistance = 6.0F - finishZoom;
            finishCameraAngle -= 6;
            camera.postRotate(6.0F, 0.0F, 1.0F, 0.0F);
            cameraYaw += 6.0F;
            scrollBackground(6.0F);
            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - finishCameraAngle))),
                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - finishCameraAngle))), posZ - finishZoom);
        }

        // Intro camera flight before the start
        if (introFrames > 0.0F)
        {
            // On the first intro frame the camera is turned 180 degrees so that, standing ahead of
            // the car, it faces back towards it.
            if (introFrames == 30.0F)
                camera.postRotate(180.0F, 0.0F, 1.0F, 0.0F);
            // introAngle grows 10 percent per frame from 2 degrees, reaching about 34.9 after 30
            // frames. Over the same frames the distance 1.5 / sin(introAngle) falls from about 39
            // to about 2.6, so the camera circles in around a point 3 units behind the car.
            introAngle += introAngle / 10.0F;
            cameraDistance = (float) (1.5 / Math.sin(Math.toRadians(introAngle)));
            introFrames -= 1.0F;
            camera.setTranslation(posX - (float) (3.0 * Math.cos(Math.toRadians(heading)))
                    - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset + introAngle + 180.0F))),
                    posY - (float) (3.0 * Math.sin(Math.toRadians(heading)))
                    - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset + introAngle + 180.0F))), posZ);
        }
        // At 0 the camera jumps to the chase distance, still on the far side of the car, and
        // cameraYaw is brought back by 180 to match.
        if (introFrames == 0.0F)
        {
            cameraDistance = 6.0F + cameraExtra;
            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset + 180.0F))),
                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset + 180.0F))), posZ);
            cameraYaw -= 180.0F;
            introFrames -= 1.0F;
        }
        // While introFrames runs from -1 to -59, the camera yaws -3 degrees a frame and its
        // position angle moves with it. When introFrames reaches -60, the angle is heading - 360,
        // directly behind the car.
        if (introFrames > -60.0F && introFrames < 0.0F)
        {
            introFrames -= 1.0F;
            camera.postRotate(-3.0F, 0.0F, 1.0F, 0.0F);
            cameraYaw -= 3.0F;
            scrollBackground(-3.0F);
            camera.setTranslation(posX - (float) (cameraDistance * Math.cos(Math.toRadians(heading + cameraYawOffset - 180.0F + 3.0F * introFrames))),
                    posY - (float) (cameraDistance * Math.sin(Math.toRadians(heading + cameraYawOffset - 180.0F + 3.0F * introFrames))), posZ);
        }

        // On the first frame the car's orientation is saved and the screen is cleared before the
        // 3D image goes on top.
        if (firstFrame)
        {
            playerGroup.getOrientation(playerOrientation);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            firstFrame = false;
        }

        // The world is rendered into the full canvas. releaseTarget comes before the HUD, which is
        // drawn with plain Graphics calls over the 3D image.
        graphics3D.bindTarget(graphics);
        graphics3D.setViewport(0, 0, getWidth(), getHeight());
        graphics3D.render(world);
        graphics3D.releaseTarget();

        graphics.setColor(255, 0, 0);
        if (boostGauge <= 42 && boosting)
        {
            if (speed < maxSpeed - 0.2F)
                speed += acceleration * 2.0F;
            boostGauge += 2;
        }

        if (!paused && !finished)
        {
            if (boostTick < 4)
                boostTick++;
            else
            {
                boostTick = 0;
                if (boostGauge > 0)
                    boostGauge -= 2;
            }
        }

        // Speed 3.5 shows 140, and above that each 30 on the display adds a gear: speed 5 shows
        // 200, giving gear 2 + 60 / 30 = 4. The gear arrays have seven entries, so the display
        // must stay below 320.
        if (speed * 40.0F > 140.0F)
            gear = 2 + (int) ((speed * 40.0F - 140.0F) / 30.0F);
        else
            gear = 1;

        rpm = (int) (100.0F + gearRpmFactors[gear - 1] * (speed * 40.0F - gear * gearBaseSpeeds[gear - 1]));
        // Before the green light, startRevs climbs by 700 per frame while revving, to at most
        // 8400, and falls back by 700 a frame to 0 when the key is released.
        if (!racing)
        {
            if (revving)
            {
                if (startRevs < 8000)
                    startRevs += 700;
            } else if (startRevs > 30)
                startRevs -= 700;
            else
                startRevs = 0;
            gear = 1;
        } else
            startRevs = 0;

        rpmNeedle = rpm / 42;
        Math.cos(Math.toRadians(rpmNeedle - 65.0F + 25.0F));
        Math.sin(Math.toRadians(rpmNeedle - 65.0F + 25.0F));
        graphics.setColor(0, 0, 0);

        // Sun flare drawn while the camera looks towards the sun
        cameraCos = (float) Math.cos(Math.toRadians(cameraYaw));
        // A positive sine of cameraYaw puts the sun right of centre, otherwise left. The flare
        // shows while cameraCos is at least 0.7. The sun sits flareOffset = 100 * tan(yaw) pixels
        // from the centre: at 30 degrees, 100 * 0.577, about 57 pixels.
        if ((float) Math.sin(Math.toRadians(cameraYaw)) > 0.0F)
            flareRight = true;
        else
            flareRight = false;

        if (flareRight)
        {
            if (cameraCos <= 1.0F && cameraCos >= 0.7)
            {
                flareOffset = (float) (flareDistance * Math.sqrt(1.0F - cameraCos * cameraCos) / cameraCos);
                flareX = (int) (getWidth() / 2 + flareOffset);
                // The three ghosts lie on the line from the sun through the screen centre, at one,
                // two and three thirds of flareLength. flareLength grows from 0.32 of the width
                // when looking straight at the sun to about 0.94 at cosine 0.7. Each 45 by 45
                // sprite is drawn shifted by 22 so that it is about centred on its point.
                flareLength = 1.6F * getWidth() * (1.5F - 1.3F * cameraCos);
                flareSlope = (getHeight() / 2 - flareY) / flareOffset;
                flareDirX = (float) (1.0 / Math.sqrt(1.0F + flareSlope * flareSlope));
                flareDirY = flareSlope * flareDirX;
                graphics.drawRGB(flare1, 0, 45, flareX - 22, flareY - 22, 45, 45, true);
                graphics.drawRGB(flare2, 0, 45, (int) (flareX - flareLength * flareDirX / 3.0F) - 22,
                        (int) (flareY + flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
                graphics.drawRGB(flare3, 0, 45, (int) (flareX - 2.0F * flareLength * flareDirX / 3.0F) - 22,
                        (int) (flareY + 2.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
                graphics.drawRGB(flare4, 0, 45, (int) (flareX - 3.0F * flareLength * flareDirX / 3.0F) - 22,
                        (int) (flareY + 3.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
            }
        } else if (cameraCos <= 1.0F && cameraCos >= 0.7)
        {
            flareOffset = (float) (flareDistance * Math.sqrt(1.0F - cameraCos * cameraCos) / cameraCos);
            flareX = (int) (getWidth() / 2 - flareOffset);
            flareLength = 1.6F * getWidth() * (1.5F - 1.3F * cameraCos);
            flareSlope = (getHeight() / 2 - flareY) / flareOffset;
            flareDirX = (float) (1.0 / Math.sqrt(1.0F + flareSlope * flareSlope));
            flareDirY = flareSlope * flareDirX;
            graphics.drawRGB(flare1, 0, 45, flareX - 22, flareY - 22, 45, 45, true);
            graphics.drawRGB(flare2, 0, 45, (int) (flareX + flareLength * flareDirX / 3.0F) - 22,
                    (int) (flareY + flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
            graphics.drawRGB(flare3, 0, 45, (int) (flareX + 2.0F * flareLength * flareDirX / 3.0F) - 22,
                    (int) (flareY + 2.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
            graphics.drawRGB(flare4, 0, 45, (int) (flareX + 3.0F * flareLength * flareDirX / 3.0F) - 22,
                    (int) (flareY + 3.0F * flareLength * flareDirY / 3.0F) - 22, 45, 45, true);
        }

        graphics.setColor(0, 0, 0);
        graphics.setColor(255, 0, 0);

        if (!cockpitView)
        {
            graphics.translate(64, 112);
            // The display speed is speed * 40 truncated: speed 3.2 gives 128, drawn as 1, 2, 8. It
            // must stay below 1000 for the digit images.
            speedDigits[0] = (int) (speed * 40.0F) / 100;
            speedDigits[1] = (int) (speed * 40.0F) % 100 / 10;
            speedDigits[2] = (int) (speed * 40.0F) % 100 % 10;
            graphics.drawImage(kmhImage, 145, 196, Graphics.TOP | Graphics.LEFT);
            graphics.translate(18, 4);
            graphics.drawImage(imageDigitsTimeHuge[speedDigits[0]], 108, 189, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(imageDigitsTimeHuge[speedDigits[1]], 116, 189, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(imageDigitsTimeHuge[speedDigits[2]], 124, 189, Graphics.TOP | Graphics.RIGHT);
            graphics.translate(-18, -4);
            graphics.translate(-64, -112);
        }
        if (wrongWay)
            graphics.drawImage(wrongWayImage, getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);

        // Start lights countdown
        if (!racing && countdown && !paused)
        {
            // startCounter counts frames: red lights from frame 21 to 80, green from 81 to 99, and
            // the race clock starts at frame 100. Pausing is only allowed once the counter passes
            // 40; the lights hold while paused, and time paused before the start is not counted.
            startCounter++;
            if (startCounter <= 80 && startCounter > 20)
            {
                graphics.drawImage(startImage, getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
                // Five light cells: one at the left edge of the box and four more 11 pixels apart.
                graphics.drawImage(waitLightImage, getWidth() / 2 - 28 + 2, 32, Graphics.TOP | Graphics.LEFT);
                for (int n = 0; n < 4; n++)
                {
                    graphics.drawImage(waitLightImage, getWidth() / 2 - 28 + 14 + n * 11, 32, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (startCounter < 100 && startCounter > 80)
            {
                graphics.drawImage(startImage, getWidth() / 2, 30, Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(goLightImage, getWidth() / 2 - 28 + 2, 32, Graphics.TOP | Graphics.LEFT);
                for (int n = 0; n < 4; n++)
                {
                    graphics.drawImage(goLightImage, getWidth() / 2 - 28 + 14 + n * 11, 32, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (startCounter == 100)
            {
                countdown = false;
                racing = true;
                raceStartTime = (int) System.currentTimeMillis();
                pausedTotal = 0;
            }
        }

        if (Jeep.getInstance().showFps)
        {
            // Frames per second from the time since the end of the previous paint.
            fps = 1000 / ((int) System.currentTimeMillis() - lastFrameTime);
            if (fps >= 10)
            {
                fpsDigits[0] = fps / 10 + 100;
                fpsDigits[1] = fps % 10 + 100;
            } else
            {
                fpsDigits[0] = 0;
                fpsDigits[1] = fps + 100;
            }
        }

        if (racing)
        {
            currentTime = (int) System.currentTimeMillis();
            raceTime = currentTime - raceStartTime - pausedTotal;
            // Race time split into minutes, seconds, tenths and hundredths: 83456 ms gives the
            // pairs 0 1, 2 3 and 4 5, drawn with separator images between them.
            raceTimeDigits[0] = raceTime / 1000 / 60 / 10;
            raceTimeDigits[1] = raceTime / 1000 / 60 % 10;
            raceTimeDigits[2] = raceTime / 1000 % 60 / 10;
            raceTimeDigits[3] = raceTime / 1000 % 60 % 10;
            raceTimeDigits[4] = (currentTime - raceStartTime - pausedTotal) % 1000 / 100;
            raceTimeDigits[5] = (currentTime - raceStartTime - pausedTotal) % 1000 % 100 / 10;
            timeDisplay[0] = raceTimeDigits[0];
            timeDisplay[1] = raceTimeDigits[1];
            timeDisplay[2] = 113;
            timeDisplay[3] = raceTimeDigits[2];
            timeDisplay[4] = raceTimeDigits[3];
            timeDisplay[5] = 113;
            timeDisplay[6] = raceTimeDigits[4];
            timeDisplay[7] = raceTimeDigits[5];
            // Lap time uses the same split on raceTime - lapStartTime.
            lapTimeDigits[0] = (raceTime - lapStartTime) / 1000 / 60 / 10;
            lapTimeDigits[1] = (raceTime - lapStartTime) / 1000 / 60 % 10;
            lapTimeDigits[2] = (raceTime - lapStartTime) / 1000 % 60 / 10;
            lapTimeDigits[3] = (raceTime - lapStartTime) / 1000 % 60 % 10;
            lapTimeDigits[4] = (currentTime - raceStartTime - pausedTotal - lapStartTime) % 1000 / 100;
            lapTimeDigits[5] = (currentTime - raceStartTime - pausedTotal - lapStartTime) % 1000 % 100 / 10;
            bestLapDigits[0] = bestLap / 1000 / 60 / 10;
            bestLapDigits[1] = bestLap / 1000 / 60 % 10;
            bestLapDigits[2] = bestLap / 1000 % 60 / 10;
            bestLapDigits[3] = bestLap / 1000 % 60 % 10;
            bestLapDigits[4] = bestLap % 1000 / 100;
            bestLapDigits[5] = bestLap % 1000 % 100 / 10;
        }
        // After the finish racing is off, so the best-lap digits are refreshed here from the final
        // bestLap.
        if (raceOver)
        {
            bestLapDigits[0] = bestLap / 1000 / 60 / 10;
            bestLapDigits[1] = bestLap / 1000 / 60 % 10;
            bestLapDigits[2] = bestLap / 1000 % 60 / 10;
            bestLapDigits[3] = bestLap / 1000 % 60 % 10;
            bestLapDigits[4] = bestLap % 1000 / 100;
            bestLapDigits[5] = bestLap % 1000 % 100 / 10;
        }

        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

        graphics.translate(0, 112);
        // Ten damage icons 4 pixels apart; the first hitCount of them use damageImage.
        for (int n = 0; n < 10; n++)
        {
            if (n < hitCount)
                graphics.drawImage(damageImage, 5 + n * 4, 204, Graphics.BOTTOM | Graphics.LEFT);
            else
                graphics.drawImage(damage2Image, 5 + n * 4, 204, Graphics.BOTTOM | Graphics.LEFT);
        }
        graphics.translate(0, -112);

        graphics.drawImage(timeImage, 2, 2, Graphics.TOP | Graphics.LEFT);
        // Cells 2 and 5 of timeDisplay are skipped, and font cells 11 and 10 are drawn in their
        // places.
        graphics.drawImage(imageDigitsTimeHuge[timeDisplay[0]], 3, 15, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imageDigitsTimeHuge[timeDisplay[1]], 11, 15, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imageDigitsSmallRed[11], 19, 15, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imageDigitsTimeHuge[timeDisplay[3]], 27, 15, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imageDigitsTimeHuge[timeDisplay[4]], 35, 15, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imageDigitsSmallRed[10], 43, 15, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imageDigitsTimeHuge[timeDisplay[6]], 51, 15, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(imageDigitsTimeHuge[timeDisplay[7]], 59, 15, Graphics.TOP | Graphics.LEFT);

        if (paused)
        {
            // Pause box. The translucent backing is drawn at x 41 before the translate, and the
            // frames and text are drawn 32 right and 30 down from there. Each text is drawn black
            // one pixel down and right, then white, giving a shadow.
            graphics.drawRGB(menuBackPixels, 0, 160, 41, 59 + menuOffsetY + 30, 160, 110, true);
            graphics.translate(32, 30);
            graphics.setColor(130, 130, 130);
            graphics.drawRoundRect(6, 59 + menuOffsetY, 164, 110, 20, 20);
            graphics.setColor(230, 230, 230);
            graphics.drawRoundRect(9, 61 + menuOffsetY, 158, 106, 20, 20);

            menuFrames++;

            // Normal pause menu: four rows 20 pixels apart starting at y 65, with the marker at 65
            // + 20 * menuSelection.
            if (!wrecked)
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[12], 39, 66, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[13], 39, 86, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[14], 39, 106, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[30] + ": " + texts[6 + Jeep.getInstance().vibrationIndex], 39, 126, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[12], 38, 65, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[13], 38, 85, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[14], 38, 105, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(texts[30] + ": " + texts[6 + Jeep.getInstance().vibrationIndex], 39, 126, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(255, 0, 0);
                graphics.drawString(">", 28, 74 + 20 * menuSelection - 9, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(255, 255, 255);
            } else if (Jeep.getInstance().hasPlayer)
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[36], 89, 66, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[37], 89, 86, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[13], 88, 106, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[14], 88, 126, Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[36], 88, 65, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[37], 88, 85, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[13], 88, 105, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[14], 88, 125, Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(255, 0, 0);
                graphics.drawString(">", 28, 74 + 20 * (menuSelection + 1) - 9, Graphics.TOP | Graphics.LEFT);

                graphics.setColor(255, 255, 255);
            } else
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[36], 89, 86, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[37], 89, 106, Graphics.TOP | Graphics.HCENTER);

                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[36], 88, 85, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString(texts[37], 88, 106, Graphics.TOP | Graphics.HCENTER);

                menuSelection = 2;
            }
            graphics.translate(-32, -30);
        }

        // Finish box: text 28 alone for hasPlayer or non-careerMode races, texts 28, 17 and 18
        // for a win on tracks 1 and 2, texts 32 and 33 for a win on track 0, and text 21
        // otherwise.
        if (finished)
        {
            graphics.setColor(0, 0, 0);
            // The finish box is drawn 25 pixels higher than the pause box.
            graphics.drawRGB(menuBackPixels, 0, 160, 41, 59 + menuOffsetY - 25 + 30, 160, 110, true);
            graphics.translate(32, 30);
            graphics.setColor(130, 130, 130);
            graphics.drawRoundRect(6, 59 + menuOffsetY - 25, 164, 110, 20, 20);
            graphics.setColor(230, 230, 230);
            graphics.drawRoundRect(9, 61 + menuOffsetY - 25, 158, 106, 20, 20);

            if (Jeep.getInstance().careerMode)
            {
                if (Jeep.getInstance().hasPlayer)
                {
                    graphics.setColor(0, 0, 0);
                    graphics.drawString(texts[28], 89, 66, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(texts[28], 88, 65, Graphics.TOP | Graphics.HCENTER);
                } else if (playerFirst)
                {
                    if (track != 0)
                    {
                        graphics.setColor(0, 0, 0);
                        graphics.drawString(texts[28], 89, 66, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(texts[28], 88, 65, Graphics.TOP | Graphics.HCENTER);

                        graphics.setColor(0, 0, 0);
                        graphics.drawString(texts[17], 89, 86, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(texts[17], 88, 86, Graphics.TOP | Graphics.HCENTER);

                        graphics.setColor(0, 0, 0);
                        graphics.drawString(texts[18], 89, 106, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(texts[18], 88, 106, Graphics.TOP | Graphics.HCENTER);
                    } else
                    {
                        graphics.setColor(0, 0, 0);
                        graphics.drawString(texts[32], 89, 66, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(texts[32], 88, 65, Graphics.TOP | Graphics.HCENTER);

                        graphics.setColor(0, 0, 0);
                        graphics.drawString(texts[33], 89, 86, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString(texts[33], 88, 86, Graphics.TOP | Graphics.HCENTER);
                    }
                } else
                {
                    graphics.setColor(0, 0, 0);
                    graphics.drawString(texts[21], 89, 66, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString(texts[21], 88, 65, Graphics.TOP | Graphics.HCENTER);
                }
            } else
            {
                graphics.setColor(0, 0, 0);
                graphics.drawString(texts[28], 89, 66, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(255, 255, 255);
                graphics.drawString(texts[28], 88, 65, Graphics.TOP | Graphics.HCENTER);
            }

            graphics.translate(-32, -30);

            if (finishFrames % 2 == 0)
                graphics.setColor(255, 255, 255);
            else
                graphics.setColor(255, 0, 0);
        }

        graphics.setColor(255, 0, 0);

        // Stamped at the end of the frame, so the next frame-rate reading covers the gap between
        // paints.
        lastFrameTime = (int) System.currentTimeMillis();
    }

    /**
     * Key codes come in groups of three per action, two negative codes and one keypad constant,
     * named here by the keypad digit. Releasing a steering key sets its up flag. When driving
     * forward it also starts steerReleaseTimer, so the turn carries on for a few frames.
     */
    public final void keyReleased(int code)
    {
        // The 6 group. Driving forward it releases the key held in rightKeyUp; in reverse it
        // releases leftKeyUp, and no release timer is started.
        if (code == -62 || code == Canvas.KEY_NUM6 || code == -4)
        {
            if (!reversing)
            {
                if (!rightKeyUp)
                {
                    steerDirY = 0.0F;
                    steerDirX = 0.0F;
                    rightKeyUp = true;
                    steerReleaseTimer = steerReleaseDelay;
                }
            } else if (!leftKeyUp)
            {
                steerDirY = 0.0F;
                steerDirX = 0.0F;
                leftKeyUp = true;
            }
        }
        // Releasing the 8 group ends braking, and if the car is still moving, the throttle is
        // switched back on.
        if (code == -60 || code == Canvas.KEY_NUM8 || code == -2)
        {
            braking = false;
            if (speed != 0.0F)
                accelerating = true;
        }
        // Releasing the 2 group before the race stops the engine revving.
        if ((code == -59 || code == Canvas.KEY_NUM2 || code == -1) && !racing)
        {
            revving = false;
        }
        // The 4 group mirrors the 6 group: leftKeyUp when driving forward, rightKeyUp in reverse.
        if (code == -61 || code == Canvas.KEY_NUM4 || code == -3)
        {
            if (reversing)
            {
                if (!rightKeyUp)
                {
                    steerDirY = 0.0F;
                    steerDirX = 0.0F;
                    rightKeyUp = true;
                    return;
                }
            } else if (!leftKeyUp)
            {
                steerDirY = 0.0F;
                steerDirX = 0.0F;
                leftKeyUp = true;
                steerReleaseTimer = steerReleaseDelay;
            }
        }
    }

    /**
     * Updates input state only; all motion happens in paint. Menu navigation and driving share the
     * same keys and are told apart by paused, finished and wrecked.
     */
    public final void keyPressed(int code)
    {
        if (code == -62 || code == Canvas.KEY_NUM6 || code == -4)
        {
            // Row 3 of the pause menu is a two-value setting. Either steering key flips
            // vibrationIndex between 0 and 1.
            if (paused && menuSelection == 3)
            {
                if (Jeep.getInstance().vibrationIndex == 0)
                    Jeep.getInstance().vibrationIndex = 1;
                else
                    Jeep.getInstance().vibrationIndex = 0;
            }

            if (racing)
            {
                // A steering key takes effect only while the other one is up, so the two cannot be
                // held together. steerDir stores the heading at the moment of the press. Forward,
                // the 6 group steers with steerSign -1 and sets rightKeyUp false.
                if (!reversing)
                {
                    if (leftKeyUp)
                    {
                        if (!sliding)
                        {
                            steerSign = -1.0F;
                            steerDirX = (float) Math.cos(Math.toRadians(heading));
                            steerDirY = (float) Math.sin(Math.toRadians(heading));
                        }
                        rightKeyUp = false;
                    }
                } else if (rightKeyUp)
                {
                    if (!sliding)
                    {
                        steerSign = 1.0F;
                        steerDirX = (float) Math.cos(Math.toRadians(heading));
                        steerDirY = (float) Math.sin(Math.toRadians(heading));
                    }
                    leftKeyUp = false;
                }
            }
        }
        // The 8 group brakes when driving forward. At rest while racing it switches into reverse:
        // heading turns 180 while cameraYawOffset turns back 180, so the camera stays put. The
        // model is not rotated, so the car backs away. In reverse the same key is the throttle.
        if (code == -60 || code == Canvas.KEY_NUM8 || code == -2)
        {
            if (!paused && !finished && !playerJumping)
            {
                if (!reversing)
                {
                    braking = true;
                    accelerating = false;
                    if (speed == 0.0F && racing)
                    {
                        heading += 180.0F;
                        cameraYawOffset -= 180.0F;
                        reversing = true;
                        canDrive = true;
                        sliding = false;
                        accelerating = true;
                        braking = false;
                        gasReady = false;
                    }
                } else
                {
                    canDrive = true;
                    sliding = false;
                    accelerating = true;
                    gasReady = false;
                }
            }

            // Menu navigation. On the finish screen it toggles finishMenuSelection between 0 and
            // 1. In the normal pause menu it moves down through rows 0 to 3 with wrap, and in the
            // hasPlayer wreck menu it alternates between rows 1 and 2.
            if (!paused)
            {
                if (finished)
                {
                    if (finishMenuSelection == 1)
                        finishMenuSelection = 0;
                    else
                        finishMenuSelection = 1;
                }
            } else if (!wrecked)
            {
                if (menuSelection < 3)
                    menuSelection++;
                else
                    menuSelection = 0;
            } else if (Jeep.getInstance().hasPlayer)
            {
                if (menuSelection < 2)
                    menuSelection++;
                else
                    menuSelection = 1;
            }
        }
        // The 2 group toggles the finish selection, revs the engine before the race, and is the
        // throttle when driving forward. In reverse it brakes, and at rest it switches back to
        // forward driving with the same 180-degree swap of heading and cameraYawOffset.
        if (code == -59 || code == Canvas.KEY_NUM2 || code == -1)
        {
            if (finished)
            {
                if (finishMenuSelection == 1)
                    finishMenuSelection = 0;
                else
                    finishMenuSelection = 1;
            }

            if (!paused && !finished)
            {
                if (!racing && !finished) revving = true;

                if (!reversing)
                {
                    if ((speed == 0.0F || !gasReady) && racing)
                    {
                        canDrive = true;
                        sliding = false;
                        accelerating = true;
                        gasReady = false;
                    }
                } else
                {
                    braking = true;
                    accelerating = false;
                    if (speed == 0.0F)
                    {
                        heading += 180.0F;
                        cameraYawOffset -= 180.0F;
                        reversing = false;
                        braking = false;
                        canDrive = true;
                        sliding = false;
                        accelerating = true;
                        gasReady = false;
                    }
                }
            } else if (!wrecked)
            {
                if (menuSelection > 0)
                    menuSelection--;
                else
                    menuSelection = 3;
            } else if (Jeep.getInstance().hasPlayer)
            {
                if (menuSelection > 1)
                    menuSelection--;
                else
                    menuSelection = 2;
            }
        }
        // The 4 group mirrors the 6 group, with forward and reverse exchanged.
        if (code == -61 || code == Canvas.KEY_NUM4 || code == -3)
        {
            if (paused && menuSelection == 3)
            {
                if (Jeep.getInstance().vibrationIndex == 0)
                    Jeep.getInstance().vibrationIndex = 1;
                else
                    Jeep.getInstance().vibrationIndex = 0;
            }

            if (racing)
            {
                if (reversing)
                {
                    if (leftKeyUp)
                    {
                        if (!sliding)
                        {
                            steerSign = -1.0F;
                            steerDirX = (float) Math.cos(Math.toRadians(heading));
                            steerDirY = (float) Math.sin(Math.toRadians(heading));
                        }
                        rightKeyUp = false;
                    }
                } else if (rightKeyUp)
                {
                    if (!sliding)
                    {
                        steerSign = 1.0F;
                        steerDirX = (float) Math.cos(Math.toRadians(heading));
                        steerDirY = (float) Math.sin(Math.toRadians(heading));
                    }
                    leftKeyUp = false;
                }
            }
        }

        // Fire after the finish leaves the race. While paused it acts on the selected row: 0 and 3
        // resume and add the paused time to pausedTotal, 1 restarts through the loading screen, 2
        // opens the options.
        if (code == -26 || code == Canvas.KEY_NUM5 || code == -5)
        {
            if (!paused)
            {
                if (finished)
                {
                    if (Jeep.getInstance().careerMode)
                        finishRun();
                    else
                        Jeep.getInstance().showOptions();
                }
            } else
            {
                if (menuSelection == 0 || menuSelection == 3 || menuSelection == 4)
                {
                    pauseEnd = (int) System.currentTimeMillis();
                    pausedTotal += pauseEnd - pauseStart;
                    paused = false;
                    speed = savedSpeed;
                    // racing comes back only if the countdown has ended, so resuming during the
                    // start lights leaves the lights to start the race.
                    racing = !countdown;
                }

                if (menuSelection == 1) Jeep.getInstance().showLoading();

                if (menuSelection == 2)
                {
                    if (Jeep.getInstance().soundOn)
                        Jeep.getInstance().startMusic();
                    Jeep.getInstance().showOptions();
                }
            }
        }
        // Code -6 on its own toggles pause, except when wrecked or finished. Pausing saves and
        // zeroes speed; resuming restores it and adds the paused time to pausedTotal.
        if (code == -6)
        {
            menuFrames = 0;

            if (!wrecked && !finished && startCounter > 40)
            {
                if (!paused)
                {
                    pauseStart = (int) System.currentTimeMillis();
                    paused = true;
                    savedSpeed = speed;
                    speed = 0.0F;
                    racing = false;
                    menuFrames = 0;
                    return;
                }

                pauseEnd = (int) System.currentTimeMillis();
                pausedTotal += pauseEnd - pauseStart;
                paused = false;
                speed = savedSpeed;
                racing = !countdown;
            }
        }
    }

    private float driftFactor()
    {
        Math.abs((float) (speed * Math.tan(Math.toRadians(steerAngle))));
        return 0.0F;
    }

    // Scrolls the panorama background when the view turns
    private void scrollBackground(float angle)
    {
        // Only the sign of angle matters. Each call moves the crop window 2 pixels, towards lower
        // x for a positive angle and higher x otherwise, wrapping between 2 and 122: from 50,
        // three positive calls give 44. Nothing changes while the scrollBackground setting is off.
        if (Jeep.getInstance().scrollBackground)
        {
            if (angle > 0.0F)
            {
                if (backgroundCropX > 2)
                    backgroundCropX -= 2;
                else
                    backgroundCropX = 122;
            } else if (backgroundCropX < 122)
                backgroundCropX += 2;
            else
                backgroundCropX = 2;

            // REPEAT horizontally lets the window run past the image edge and wrap. BORDER
            // vertically fills the area outside the image with the background colour.
            background.setImageMode(Background.REPEAT, Background.BORDER);
            background.setCrop(backgroundCropX, 0, 126, 160);
        }
    }

    // Approximate arc cosine by bisection
    private static float arccos(float x)
    {
        // Three halving steps, starting at pi/2 with step pi/2. The steps used are pi/4, pi/8 and
        // pi/16 (about 0.196), and the loop ends once the step is at most 0.314, so the result is
        // within about 0.2 radians. For x = 0.5 the angle goes 1.571, 0.785, 1.178 and the method
        // returns 0.982, against the true 1.047.
        float angle = 1.5707964F;
        float step = 1.5707964F;

        float minStep = 0.31415927F;
        do
        {
            step /= 2.0F;

            float cosAngle = (float) Math.cos(angle);

            if (x < cosAngle)
                angle += step;

            if (x > cosAngle)
                angle -= step;

            // An exact match sets step to minStep, which ends the loop at once.
            if (x == cosAngle)
                step = minStep;
        } while (step > minStep);
        return angle;
    }

    private void finishRun()
    {
        // Restores the music and saves before leaving. hasPlayer races go on through the loading
        // screen to the next race. Otherwise a win opens the car selection and a wreck or a loss opens the options screen.
        if (Jeep.getInstance().soundOn)
            Jeep.getInstance().startMusic();
        // Saved before any screen change.
        SaveStore.getInstance().save();

        if (!Jeep.getInstance().hasPlayer && (wrecked || !playerFirst))
            Jeep.getInstance().showOptions();

        if (Jeep.getInstance().hasPlayer)
        {
            Jeep.getInstance().showLoading();
            return;
        }
        if (playerFirst)
            Jeep.getInstance().showCarSelect();
    }

    /**
     * Acceleration falls with the square root of the speed fraction. With maxAccel 0.23 and
     * maxSpeed 4, speed 1 gives 0.23 * (1 - 0.5) = 0.115, and speed 4 gives 0. Above maxSpeed the
     * root exceeds 1 and the result is negative.
     */
    private float accelCurve(float currentSpeed)
    {
        return maxAccel * (1.0F - (float) Math.sqrt(currentSpeed / maxSpeed));
    }
}
