/*
 * Runs one stage of the game and the player's saved progress. loadStage builds the tile map, scans
 * its marker tiles twice (once to size the actor pools, once to place actors), sets the camera on
 * the player and restores player stats from the base record store. After that, the update methods
 * move the camera and shake, respawn enemies, run enemy AI and watch for the exit tile, while
 * attacks go through applyAreaEffect or tryAttack into tryHitActor, applyDamage and
 * applyHitReaction. Stage, map, camera, score and command state are static and shared.
 * loadMapState must run before advanceStage, because saving the map record reads the visited array
 * that only loadMapState allocates.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * StageManager - core gameplay controller.
 * Handles stage loading, actors, camera, combat and saved progress.
 */
public final class StageManager {
    /**
     * Owning screen: this class reads and writes its battle menu, HUD bar sizes, skill and slot
     * arrays, high-score table, combo counters and item pickup spawner.
     */
    public GameScreen engine;
    /**
     * Picks the per-stage setup in loadStage, the next stage in advanceStage and whether
     * updateEnemies respawns anything. loadMapState sets it from the map record.
     */
    public static byte stage;             // current map id
    /**
     * Replaced on every loadStage. It is static so that toScreenX, toScreenY, focusCamera and the
     * shake code can use it without an instance.
     */
    public static TileMap map;
    /**
     * Trigger zones built by loadStage. applyAreaEffect also tests the actors in its bullets array
     * whenever its count is above zero.
     */
    public TriggerManager sceneLayer;

    public Actor player;
    /**
     * Sized by loadStage to the number of enemy marker tiles, so slot i here and row i of
     * enemyData describe the same enemy.
     */
    public Actor[] enemies;
    public Actor[] items;
    /**
     * Slot in enemies of the last kind-80 actor placed by the tile scan. Stage 5 presets it to 2
     * before the scan.
     */
    public int bossIndex;
    /**
     * Reset to 0 and then counted from enemy marker tiles in loadStage. It sizes both enemies and
     * enemyData.
     */
    public int enemySpawns;
    /**
     * Column 2 counts calls since a respawn: updateEnemies reactivates the enemy when it reads 5
     * and clears the inactive flag when it reads 9.
     */
    public int[][] enemyData; // per enemy: spawn x, spawn y, respawn tick
    /**
     * Incremented by loadStage for each item marker tile and used there to size items.
     */
    public int itemCount;

    public Actor[] blocks;
    public int blockCount;
    /**
     * Sized by the count of tiles 6 and 7. tryTalkToHostage, applyAreaEffect and tryAttack only
     * walk it while hostageCount is above zero.
     */
    public Actor[] hostages;
    public int hostageCount;
    /**
     * Sized from pickupCount, which counts tiles 4 and 5. Only tile 5 actually spawns an actor
     * into it.
     */
    public Actor[] friends;
    public int pickupCount;
    /**
     * Ten-slot pool shared by spawnEffect, spawnMuzzle and spawnPickup. Each takes the first slot
     * whose isActive is false, and the request does nothing when every slot is busy.
     */
    public Actor[] effects;
    /**
     * Thirty-slot pool used by spawnBullet and spawnHitSpark, with the same first-free-slot
     * search.
     */
    public Actor[] shots;

    // Scroll
    private static boolean shaking;
    /**
     * Direction of the current shake: 0 and 1 move along Y, 2 and 3 along X.
     */
    private byte shakeDir;
    private int shakeDist;
    /**
     * Frames in one shake pass. startShake doubles the requested steps because each step uses one
     * frame to push the map and one to pull it back.
     */
    private int shakeSteps;
    private int shakeStep;
    /**
     * When true, each finished pass restarts at half the distance until the distance reaches 1.
     */
    private boolean shakeBack;

    /**
     * World position of the view's top-left corner. moveCamera scrolls the map by the change in
     * these values, so they must move in step with the map offset.
     */
    public static int cameraX, cameraY;
    /**
     * Destination used by camera mode 0. loadStage, setCamera and focusCamera set it.
     */
    public static int targetX, targetY;
    /**
     * Upper bound on pixels moved per axis in one moveCamera call, because each loop iteration
     * moves at most one pixel.
     */
    public static byte camSpeedX = 16, camSpeedY = 16;
    /**
     * Offset applied on the push frame of a shake and undone on the following frame.
     */
    private static int shakeX = 0, shakeY = 0;
    /**
     * Fixed jump used only when the player's ideal view edge lies beyond the right limit in follow
     * mode.
     */
    private static byte camStep = 16;
    /**
     * setCamera and focusCamera switch to mode 0; loadStage switches back to 1.
     */
    private static byte cameraMode = 1; // 0=move to target, 1=follow player

    /**
     * Written by saveProgress and read by loadStage together with savedWave and savedValue. Within
     * this class only setSavedFlag and loadStage change it.
     */
    private boolean savedFlag;
    private int savedWave = 1;
    private int savedValue = 0;
    private boolean eventActive; // stage exit reached
    /**
     * Counts checkTrigger calls after the exit event starts. advanceStage runs once the count
     * would reach 10.
     */
    private int eventTimer;

    public boolean upgradeNoticeShown;
    public int upgradeNoticeTicks;
    /**
     * Set by applyDamage when the attacker is in state 22. Nothing in this class clears it.
     */
    public boolean airHitDone;
    /**
     * Twenty slots of eight ints each: [0] is 3 for a normal hit, 5 for a critical and 0 when
     * free; [1] damage; [2] x; [3] y; [4] crit flag; [5] drift of -6, 0 or 6; [6] rise speed; [7]
     * jitter. applyDamage fills the first free slot.
     */
    public int[][] damageNumbers = new int[20][8]; // floating numbers data
    /**
     * Raised by startAlarm and read by isAlarmed. tickTimers lowers it when overlayTimer reaches
     * 0.
     */
    private boolean overlayVisible;
    private int overlayTimer;
    /**
     * Only ever cleared, by tickTimers when overlayCooldown counts down to 0.
     */
    private boolean overlayActive;
    private int overlayCooldown;
    /**
     * Counts from 0 up to 399 in updateEnemies, then triggers a respawn sweep and wraps back to 0.
     */
    private int frameTick; // respawn timer
    /**
     * Set by updateSniperAi to 0, 1 or 2; the value chooses the attack animation.
     */
    public static int randomChoice; // sniper attack variant
    /**
     * Single shared handle used by every load and save helper. Each helper opens it, does one read
     * or write and closes it.
     */
    private static RecordStore recordStore;
    /**
     * Running total raised by addScore. It is written to the map record and entered into the
     * high-score table at stage 28.
     */
    public static int score;
    /**
     * Read by canSave and isInDanger; setCommand is the method here that changes it.
     */
    public static byte cmdState; // command state
    public byte prevCmd; // previous command
    private byte savedCmd; // saved command

    /**
     * Allocated by loadMapState with the length stored in the map record. saveMapState reads
     * visited.length, so a save before any loadMapState has no array to write.
     */
    public boolean[] visited;

    /**
     * Only stores the screen. loadStage must run before the update methods, because it creates the
     * map, player and pools they index.
     */
    public StageManager(GameScreen engine) {
        this.engine = engine;
    }

    /**
     * Switch the command state, remembering the previous one.
     */
    public final void setCommand(byte cmd) {
        // Command 33 stores the state it replaces in savedCmd. Command 127 then moves prevCmd: 30
        // or 127 become 31, 33 goes back to savedCmd, and any other value is kept. Command 31
        // changes only cmdState. Every other command copies the outgoing cmdState into prevCmd.
        switch (cmd) {
	        case 31:
	            break;
	        // Keeping the state that 33 replaces lets a later command 127 put it back into
	        // prevCmd.
	        case 33:
	            savedCmd = cmdState;
	            break;
	        case 127:
	            // Example: prevCmd 33 with savedCmd 4, then command 127, leaves prevCmd 4 and
	            // cmdState 127. With prevCmd 30, the same call sets prevCmd to 31.
	            switch (prevCmd) {
	            case 30:
	            case 127:
	                prevCmd = 31;
	                cmdState = cmd;
	                return;
	
	            case 33:
	                prevCmd = savedCmd;
	                cmdState = cmd;
	                return;

	            default:
	                cmdState = cmd;
	                return;
	            }
	        // Example: cmdState 5 followed by command 12 leaves prevCmd 5 and cmdState 12.
	        default:
	            prevCmd = cmdState;
	            break;
        }
        cmdState = cmd;
    }

    /**
     * Respawn enemies after timer.
     */
    public final void updateEnemies() {
        // Stages 1, 2, 3, 5 and 12 return here, so their enemies never respawn, frameTick does not
        // advance and the reappear counters stay frozen.
        switch (stage) {
	        case 1:
	        case 2: 
	        case 3: 
	        case 5: 
	        case 12: 
	            return;
    	}
        
        // Fires once every 400 calls. frameTick climbs 0 to 399 through the else branch, and the
        // call that finds 399 runs the sweep and resets to 0. The sweep revives every inactive
        // enemy except kind 80.
        if (frameTick + 1 >= 400) {
            frameTick = 0;
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].isActive()) {
                    switch (enemies[i].kind) {
	                    case 80: 
	                        break;
                    
	                    default:
	                    	// Zeroing column 2 restarts the reappear count in the loop below.
	                    	// inactive true marks the enemy as mid-respawn until that count
	                    	// finishes.
	                    	enemyData[i][2] = 0;
	                        enemies[i].inactive = true;
	                        enemies[i].finished = false;
	                        // The enemy returns to the grounded spawn point recorded by loadStage,
	                        // with health refilled to maxHealth and state 0.
	                        enemies[i].posX = enemyData[i][0];
	                        enemies[i].posY = enemyData[i][1];
	                        enemies[i].health = enemies[i].maxHealth;
		                    enemies[i].setState((byte) 0);
		                    enemies[i].faceTarget();
		                    enemies[i].syncPosition();
		                    enemies[i].reappearTimer = 1;
	                    	break;
                    }
                }
            }
        } else {
            frameTick++;
        }

        // Runs on every call for enemies flagged inactive. Starting from 0, the sixth call reads 5
        // and makes the enemy active again, and the tenth call reads 9 and clears the flag.
        for (int i = 0; i < enemies.length; i++) {
        	if (enemies[i].inactive) {
                if (enemyData[i][2] + 1 < 10) {
                    switch (enemyData[i][2]) {
		                case 5:
		                    enemies[i].syncPosition();
		                    enemies[i].setActive(true);
		                    break;
		                default:
            	        	break;
                    	}
                    
                    enemyData[i][2]++;
                } else {
                    enemies[i].inactive = false;
            	}
           }
        }
    }

    /**
     * Initialize actor for this stage.
     */
    public static void spawnActor(Actor actor, byte type, byte state, int posX, int posY, byte variant, boolean facingLeft, boolean active) {
        // The position mode is always reset to 0 and reappearTimer to 1. Only type, state, flip and
        // position come from the arguments.
        actor.init(type);
        actor.setState(state);
        actor.finished = false;
        actor.setFacingLeft(facingLeft);
        actor.posX = posX;
        actor.posY = posY;
        actor.setPositionMode((byte) 0);
        actor.reappearTimer = 1;
    }

    /**
     * Level entry/init logic per stage.
     */
    public final void loadStage() {
        // The fade starts before anything loads. Stage 0 starts it again further down with a
        // second argument of 7.
        GameScreen.setFadeColor(0);
        GameScreen.startFadeScreen((byte) 0, (byte) 0);
        
    	StageManager self = this;
        self.eventActive = false;
        // Every stage opens the same scene file. loadLayer(stage) picks the stage's layer, so the
        // tiles scanned below depend on stage.
        map = new TileMap("map_act1_1.sce", "map0");
        map.setOffset(0, 0);
        // The visible area is the canvas size.
        map.setViewport(GameCanvas.width, GameCanvas.height);
        map.loadLayer(stage);
        // A fresh trigger manager starts with allocate(0). Stages that use zones call allocate
        // again with their zone count before adding zones, and stages without zones keep this
        // empty allocation.
        self.sceneLayer = new TriggerManager(self);
        self.sceneLayer.allocate(0);
        // Effect and shot pools are rebuilt on every load, so actors left from the previous stage
        // are discarded.
        self.effects = new Actor[10];

        for (int index = 0; index < self.effects.length; index++) {
        	self.effects[index] = new Actor();
    	}
        
        self.shots = new Actor[30];

        for (int index = 0; index < self.shots.length; index++) {
            self.shots[index] = new Actor();
        }

        // Write cursors for the second tile pass. In each group the first pass counts at least the
        // tile codes the second pass spawns, so the cursors stay in bounds. Slots for codes that
        // are counted but never spawned keep untouched Actor objects.
        int e_index = 0;
        int h_index = 0;
        int i_index = 0;
        int blockIndex = 0;
        int f_index = 0;
        self.enemySpawns = 0;
        self.hostageCount = 0;
        self.pickupCount = 0;
        self.blockCount = 0;
        // Every listed case creates the player as kind 2 at 0,0, and the tile scan moves it later.
        // Zone indexes stay below the count given to allocate, and each zone's setPathSize comes
        // before its setPathPoint calls. Code after the switch uses self.player, so stage must be
        // one of the listed values.
        switch (stage) {
            case 0: {
                self.player = new Actor();
                spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                GameScreen.startFadeScreen((byte) 0, (byte) 7);
                // The battle menu is made visible only on stages 0, 1, 5, 6, 13 and 25.
                self.engine.battleMenu.setVisible(true, 0);
                break;
            }
                
            case 1: {
            	self.player = new Actor();
                spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.engine.battleMenu.setVisible(true, 0);
            	self.sceneLayer.allocate(1); 
            	self.sceneLayer.addZone(0, 1704, 128, 240, 160);
	            self.sceneLayer.setPathSize(0, 5);
            	self.sceneLayer.setPathPoint(0, 0, 1748, 288);
	            self.sceneLayer.setPathPoint(0, 1, 1718, 288);
	            self.sceneLayer.setPathPoint(0, 2, 1778, 288);
	            self.sceneLayer.setPathPoint(0, 3, 1900, 288);
	            self.sceneLayer.setPathPoint(0, 4, 1930, 288);
                break;
            }
                
            case 2: {
            	self.player = new Actor();
                spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
            	self.sceneLayer.addZone(0, 1257, 224, 240, 160);
	            self.sceneLayer.setPathSize(0, 4);
            	self.sceneLayer.setPathPoint(0, 0, 1285, 368);
	            self.sceneLayer.setPathPoint(0, 1, 1320, 384);
	            self.sceneLayer.setPathPoint(0, 2, 1440, 384);
	            self.sceneLayer.setPathPoint(0, 3, 1465, 368);
                break;
            }
                
            case 3: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
                self.sceneLayer.addZone(0, 1248, 432, 240, 64);
	            self.sceneLayer.setPathSize(0, 4);
            	self.sceneLayer.setPathPoint(0, 0, 1296, 496);
	            self.sceneLayer.setPathPoint(0, 1, 1312, 496);
	            self.sceneLayer.setPathPoint(0, 2, 1408, 496);
	            self.sceneLayer.setPathPoint(0, 3, 1424, 496);
                break;
            }
                
            case 5: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.engine.battleMenu.setVisible(true, 0);
                self.sceneLayer.allocate(1);
	            self.sceneLayer.addSkillZone(0, 1, 1056, 224, 360, 64);
	            // Preset for stage 5. A kind-80 marker found in the tile scan below overwrites it.
	            self.bossIndex = 2;
                break;
            }
                
            case 6: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.engine.battleMenu.setVisible(true, 0);
                break;
            }
                
            case 7: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
            	self.sceneLayer.addZone(0, 1047, 96, 240, 64);
	            self.sceneLayer.setPathSize(0, 2);
            	self.sceneLayer.setPathPoint(0, 0, 1088, 160);
	            self.sceneLayer.setPathPoint(0, 1, 1252, 144);
                break;
            }
                
            case 8: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
                self.sceneLayer.addZone(0, 1746, 192, 240, 64);
	            self.sceneLayer.setPathSize(0, 2);
            	self.sceneLayer.setPathPoint(0, 0, 1788, 256);
	            self.sceneLayer.setPathPoint(0, 1, 1936, 256);
                break;
            }   
                
            case 9: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
                self.sceneLayer.addZone(0, 420, 224, 240, 64);
	            self.sceneLayer.setPathSize(0, 3);
            	self.sceneLayer.setPathPoint(0, 0, 436, 240);
	            self.sceneLayer.setPathPoint(0, 1, 480, 272);
	            self.sceneLayer.setPathPoint(0, 2, 615, 272);
	            break;
            }
                
            case 10: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
                self.sceneLayer.addZone(0, 1540, 544, 240, 64);
	            self.sceneLayer.setPathSize(0, 4);
            	self.sceneLayer.setPathPoint(0, 0, 1762, 608);
	            self.sceneLayer.setPathPoint(0, 1, 1722, 608);
	            self.sceneLayer.setPathPoint(0, 2, 1682, 608);
	            self.sceneLayer.setPathPoint(0, 3, 1577, 608);
                break;
            }
                
            case 12: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
                self.sceneLayer.addSkillZone(0, 0, 912, 224, 360, 64);
                break;
            }  
                
            case 13: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.engine.battleMenu.setVisible(true, 0);
                self.sceneLayer.allocate(2);
                self.sceneLayer.addZone(0, 647, 176, 240, 64);
	            self.sceneLayer.setPathSize(0, 3);
            	self.sceneLayer.setPathPoint(0, 0, 695, 240);
	            self.sceneLayer.setPathPoint(0, 1, 735, 240);
	            self.sceneLayer.setPathPoint(0, 2, 870, 240);
                self.sceneLayer.addZone(1, 2568, 224, 240, 64);
	            self.sceneLayer.setPathSize(1, 2);
            	self.sceneLayer.setPathPoint(1, 0, 2610, 288);
	            self.sceneLayer.setPathPoint(1, 1, 2758, 288);
                break;  
            }
          
            case 14: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(2);
                self.sceneLayer.addZone(0, 421, 192, 240, 64);
	            self.sceneLayer.setPathSize(0, 2);
            	self.sceneLayer.setPathPoint(0, 0, 445, 256);
	            self.sceneLayer.setPathPoint(0, 1, 644, 256);
                self.sceneLayer.addZone(1, 1475, 128, 240, 64);
	            self.sceneLayer.setPathSize(1, 3);
            	self.sceneLayer.setPathPoint(1, 0, 1511, 192);
	            self.sceneLayer.setPathPoint(1, 1, 1580, 192);
	            self.sceneLayer.setPathPoint(1, 2, 1660, 192);
                break;
            }
                
            case 15: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(2);
                self.sceneLayer.addZone(0, 2462, 128, 240, 64);
	            self.sceneLayer.setPathSize(0, 3);
            	self.sceneLayer.setPathPoint(0, 0, 2488, 192);
	            self.sceneLayer.setPathPoint(0, 1, 2624, 192);
	            self.sceneLayer.setPathPoint(0, 2, 2672, 192);
                self.sceneLayer.addSkillZone(1, 0, 1500, 176, 360, 64);
                break; 
            } 
                
            case 16:
            case 21:
            case 22:
            case 27: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
            	break;
            }
                
            case 17: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(3);
                self.sceneLayer.addZone(0, 142, 656, 240, 64);
	            self.sceneLayer.setPathSize(0, 2);
            	self.sceneLayer.setPathPoint(0, 0, 194, 720);
	            self.sceneLayer.setPathPoint(0, 1, 358, 720);
                self.sceneLayer.addZone(1, 1247, 736, 240, 64);
	            self.sceneLayer.setPathSize(1, 2);
            	self.sceneLayer.setPathPoint(1, 0, 1427, 800);
	            self.sceneLayer.setPathPoint(1, 1, 1307, 800);
                self.sceneLayer.addZone(2, 2252, 128, 240, 64);
	            self.sceneLayer.setPathSize(2, 2);
            	self.sceneLayer.setPathPoint(2, 0, 2407, 192);
	            self.sceneLayer.setPathPoint(2, 1, 2455, 192);
                break;
            }
                
            case 18: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(2);
                self.sceneLayer.addSkillZone(0, 0, 1925, 432, 360, 64);
                self.sceneLayer.addZone(1, 2060, 336, 380, 160);
	            self.sceneLayer.setPathSize(1, 5);
            	self.sceneLayer.setPathPoint(1, 0, 2100, 496);
	            self.sceneLayer.setPathPoint(1, 1, 2175, 496);
	            self.sceneLayer.setPathPoint(1, 2, 2250, 496);
	            self.sceneLayer.setPathPoint(1, 3, 2325, 496);
	            self.sceneLayer.setPathPoint(1, 4, 2400, 496);
	            // Stage 18 sets alive[1] to false right after building zone 1. No other stage
	            // writes alive here.
	            self.sceneLayer.alive[1] = false;
            	break;
            }
                
            case 19: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
                self.sceneLayer.addZone(0, 265, 208, 240, 64);
	            self.sceneLayer.setPathSize(0, 2);
            	self.sceneLayer.setPathPoint(0, 0, 445, 272);
	            self.sceneLayer.setPathPoint(0, 1, 325, 272);
                break; 
            } 
                
            case 20: {
                self.player = new Actor();
                spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
                self.sceneLayer.addZone(0, 270, 896, 240, 64);
	            self.sceneLayer.setPathSize(0, 2);
            	self.sceneLayer.setPathPoint(0, 0, 330, 960);
	            self.sceneLayer.setPathPoint(0, 1, 450, 960);
                break;
            }
                
            case 23: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
            	self.sceneLayer.addZone(0, 1426, 832, 240, 64);
	            self.sceneLayer.setPathSize(0, 2);
            	self.sceneLayer.setPathPoint(0, 0, 1600, 896);
	            self.sceneLayer.setPathPoint(0, 1, 1480, 896);
                break;
            }
                
            case 24: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
                self.sceneLayer.addSkillZone(0, 0, 1115, 912, 360, 64);
                break; 
            }
                
            case 25: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.engine.battleMenu.setVisible(true, 0);
                break;
            }
                
            case 26: {
            	self.player = new Actor();
            	spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(1);
                self.sceneLayer.addZone(0, 27, 768, 240, 64);
	            self.sceneLayer.setPathSize(0, 3);
            	self.sceneLayer.setPathPoint(0, 0, 147, 832);
	            self.sceneLayer.setPathPoint(0, 1, 200, 832);
	            self.sceneLayer.setPathPoint(0, 2, 100, 832);
                break;
            }
                
            case 28: {
                self.player = new Actor();
                spawnActor(self.player, (byte) 2, (byte) 0, 0, 0, (byte) 0, false, true);
                self.sceneLayer.allocate(4);
                self.sceneLayer.addZone(0, 680, 192, 240, 64);
	            self.sceneLayer.setPathSize(0, 3);
                self.sceneLayer.setPathPoint(0, 0, 800, 256);
	            self.sceneLayer.setPathPoint(0, 1, 880, 256);
	            self.sceneLayer.setPathPoint(0, 2, 760, 256);
                self.sceneLayer.addZone(1, 649, 560, 240, 64);
	            self.sceneLayer.setPathSize(1, 2);
            	self.sceneLayer.setPathPoint(1, 0, 840, 624);
	            self.sceneLayer.setPathPoint(1, 1, 710, 624);
                self.sceneLayer.addZone(2, 760, 1006, 240, 64);
	            self.sceneLayer.setPathSize(2, 2);
            	self.sceneLayer.setPathPoint(2, 0, 800, 1070);
	            self.sceneLayer.setPathPoint(2, 1, 920, 1070);
                self.sceneLayer.addSkillZone(3, 0, 440, 1008, 360, 64);
                break; 
            }

            default:
                break;
        }
        // First pass: counts marker tiles per group. getTile takes column then row. Codes 4 and 5
        // count toward the friends pool, 6 and 7 toward hostages, and the listed enemy, block and
        // item codes toward their pools.
        for (int i = 0; i < map.getRows(); i++) {
            for (int j = 0; j < map.getCols(); j++) {
                switch (map.getTile(j, i)) {
		            case 4:
		            case 5:
		                self.pickupCount++;
		                break;
		
		            case 6:
		            case 7:
		                self.hostageCount++;
		                break;
		
		            case 25:
		            case 26:
		            case 27:
		            case 29:
		            case 30:
		            case 31:
		            case 32:
		            case 35:
		            case 36:
		            case 37:
		            case 38:
		            case 39:
		                self.enemySpawns++;
		                break;

		            case 45:
		            case 46:
		            case 48:
		            case 49:
		            case 50:
		            case 52:
		            case 53:
		            case 54:
		            case 55:
		            case 56:
		            case 87:
		            case 91:
		            case 92:
		            case 93:
		            case 94:
		            case 95:
		                self.blockCount++;
		                break;
		
		            case 61:
		            case 62:
		            case 64:
		            case 65:
		            case 67:
		            case 81:
		            case 88:
		            case 89:
		            case 90:
		                self.itemCount++;
		                break;
                }
            }
        }

        // One row per enemy slot, three zeroed columns. Slots filled by kind-80 markers never get
        // a spawn position stored.
        self.enemyData = new int[self.enemySpawns][3];
        self.enemies = new Actor[self.enemySpawns];
        for (int i = 0; i < self.enemies.length; i++) {
        	self.enemies[i] = new Actor();
        }

        self.hostages = new Actor[self.hostageCount];
        for (int i = 0; i < self.hostages.length; i++) {
        	self.hostages[i] = new Actor();
        }

        self.items = new Actor[self.itemCount];
        for (int i = 0; i < self.items.length; i++) {
        	self.items[i] = new Actor();
        }

        self.friends = new Actor[self.pickupCount];
        for (int i = 0; i < self.friends.length; i++) {
        	self.friends[i] = new Actor();
        }

        self.blocks = new Actor[self.blockCount];
        for (int i = 0; i < self.blocks.length; i++) {
        	self.blocks[i] = new Actor();
        }

        // Second pass: places actors on the same tiles in the same row-major order as the count.
        for (int i = 0; i < map.getRows(); i++) {
            for (int j = 0; j < map.getCols(); j++) {
                switch (map.getTile(j, i)) {
		            case 1:
	                    // Tile 1 puts the player at the tile's horizontal centre and top edge;
	                    // column 3, row 10 gives 56, 160. The loop then lowers it one pixel at a
	                    // time, up to 16, while isGrounded is false, so it lands on the floor
	                    // inside that tile.
	                    self.player.posX = (j << 4) + 8;
	                    self.player.posY = i << 4;
	                    for (int l = 0; l < 16; l++) {
	                        if (!self.player.isGrounded()) {
	                            self.player.posY += 1;
	                        }
	                    }
	                    break;
                	
	            case 5:
	                // Only tile 5 spawns a friend, as kind 82. Tile 4 is counted above but leaves
	                // its slot unspawned.
	                spawnActor(self.friends[f_index], (byte) 82, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, false, true);
	                f_index++;
	                break;
	
	            case 6:
	            case 7:
	                // Tiles 6 and 7 both spawn kind 41 facing left.
	                spawnActor(self.hostages[h_index], (byte) 41, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, true, true);
	                h_index++;
	                break;
	
	            case 9:
	                // Tiles 9, 10, 12, 13, 18 and 19 go to the screen's pickup spawner as types 0
	                // to 5, centred in both axes, instead of into a pool here.
	                self.engine.itemPickups.spawn((byte) 0, (j << 4) + 8, (i << 4) + 8);
	                break;
	
	            case 10:
	                self.engine.itemPickups.spawn((byte) 1, (j << 4) + 8, (i << 4) + 8);
	                break;
	
	            case 12:
	                self.engine.itemPickups.spawn((byte) 2, (j << 4) + 8, (i << 4) + 8);
	                break;
	
	            case 13:
	                self.engine.itemPickups.spawn((byte) 3, (j << 4) + 8, (i << 4) + 8);
	                break;
	
	            case 18:
	                self.engine.itemPickups.spawn((byte) 4, (j << 4) + 8, (i << 4) + 8);
	                break;
	
	            case 19:
	                self.engine.itemPickups.spawn((byte) 5, (j << 4) + 8, (i << 4) + 8);
	                break;
	
	            // Enemy spawn markers
	            case 25:
	                // Ground enemies settle onto the floor the same way the player does. The
	                // settled position goes into enemyData as the respawn point updateEnemies
	                // uses.
	                spawnActor(self.enemies[e_index], (byte) 21, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, true, true);
	                for (int l = 0; l < 16; l++) {
	                    if (!self.enemies[e_index].isGrounded()) {
	                        self.enemies[e_index].posY += 1;
	                    }
	                }
	                self.enemyData[e_index][0] = (j << 4) + 8;
	                self.enemyData[e_index][1] = self.enemies[e_index].posY;
	                e_index++;
	                break;
	
	            case 27:
	                spawnActor(self.enemies[e_index], (byte) 36, (byte) 0, j << 4, i << 4, (byte) 0, true, true);
	                for (int l = 0; l < 16; l++) {
	                    if (!self.enemies[e_index].isGrounded()) {
	                        self.enemies[e_index].posY += 1;
	                    }
	                }
	                self.enemyData[e_index][0] = (j << 4) + 8;
	                self.enemyData[e_index][1] = self.enemies[e_index].posY;
	                e_index++;
	                break;
	
	            case 29:
	                spawnActor(self.enemies[e_index], (byte) 26, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, true, true);
	                for (int l = 0; l < 16; l++) {
	                    if (!self.enemies[e_index].isGrounded()) {
	                        self.enemies[e_index].posY += 1;
	                    }
	                }
	                self.enemyData[e_index][0] = (j << 4) + 8;
	                self.enemyData[e_index][1] = self.enemies[e_index].posY;
	                e_index++;
	                break;
	
	            case 30:
                	// Tiles 30 and 36 both place a kind-80 actor with no floor-settling loop and
                	// no enemyData entry, and record its slot in bossIndex.
                	System.out.println("Boss");
	                spawnActor(self.enemies[e_index], (byte) 80, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, true, true);
		            self.bossIndex = e_index;
	                e_index++;
	                break;
	
	            case 31:
	                spawnActor(self.enemies[e_index], (byte) 23, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, true, true);
	                for (int l = 0; l < 16; l++) {
	                    if (!self.enemies[e_index].isGrounded()) {
	                        self.enemies[e_index].posY += 1;
	                    }
	                }
	                self.enemyData[e_index][0] = (j << 4) + 8;
	                self.enemyData[e_index][1] = self.enemies[e_index].posY;
	                e_index++;
	                break;
	
	            case 35:
	                spawnActor(self.enemies[e_index], (byte) 22, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, true, true);
	                for (int l = 0; l < 16; l++) {
	                    if (!self.enemies[e_index].isGrounded()) {
	                        self.enemies[e_index].posY += 1;
	                    }
	                }
	                self.enemyData[e_index][0] = (j << 4) + 8;
	                self.enemyData[e_index][1] = self.enemies[e_index].posY;
	                e_index++;
	                break;
	
	            case 36:
                	spawnActor(self.enemies[e_index], (byte) 80, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, true, true);
		            self.bossIndex = e_index;
	                e_index++;
	                break;
	
	            // Item spawns
	            case 61:
	                // Tiles 61 and 62 differ only in facing. Both start in state 4 and keep their
	                // own tile position in targetX and targetY.
	                spawnActor(self.items[i_index], (byte) 68, (byte) 4, (j << 4) + 8, i << 4, (byte) 0, true, true);
	                self.items[i_index].targetX = (j << 4) + 8;
	                self.items[i_index].targetY = i << 4;
	                i_index++;
	                break;
	
	            case 62:
	                spawnActor(self.items[i_index], (byte) 68, (byte) 4, (j << 4) + 8, i << 4, (byte) 0, false, true);
	                self.items[i_index].targetX = (j << 4) + 8;
	                self.items[i_index].targetY = i << 4;
	                i_index++;
	                break;
	
	            case 64:
	                // Tile 64 places kind 47 at the tile's left edge, not its centre.
	                spawnActor(self.items[i_index], (byte) 47, (byte) 0, j << 4, i << 4, (byte) 0, false, true);
	                i_index++;
	                break;
	
	            case 67:
	                spawnActor(self.items[i_index], (byte) 43, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, true, true);
	                i_index++;
	                break;
	
	            case 88:
	                spawnActor(self.items[i_index], (byte) 66, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, false, true);
	                i_index++;
	                break;
	
	            case 89:
	                spawnActor(self.items[i_index], (byte) 67, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, false, true);
	                self.items[i_index].targetX = (j << 4) + 8;
	                self.items[i_index].targetY = i << 4;
	                i_index++;
	                break;
	
	            // Block spawns
	            case 92:
	                spawnActor(self.blocks[blockIndex], (byte) 76, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, false, true);
	                // Tiles 92 to 95 all create kind 76 and differ only in animation, 0 to 3.
	                self.blocks[blockIndex].setAnim(0);
	                blockIndex++;
	                break;
	
	            case 93:
	                spawnActor(self.blocks[blockIndex], (byte) 76, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, false, true);
	                self.blocks[blockIndex].setAnim(1);
	                blockIndex++;
	                break;
	
	            case 94:
	                spawnActor(self.blocks[blockIndex], (byte) 76, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, false, true);
	                self.blocks[blockIndex].setAnim(2);
	                blockIndex++;
	                break;
	
	            case 95:    
	                spawnActor(self.blocks[blockIndex], (byte) 76, (byte) 0, (j << 4) + 8, i << 4, (byte) 0, false, true);
	                self.blocks[blockIndex].setAnim(3);
	                blockIndex++;
	                break;
                }
            }
        }

        // Center the camera on the player
        Actor target = self.player; 
        // Centres the player with 48 extra pixels of headroom. X is clamped to the actor's minX
        // and maxX - width. Example: posX 500 on a 240-wide screen gives 380.
        targetX = target.posX - GameCanvas.width / 2;
        if (targetX < target.minX) {
            targetX = target.minX;
        }
        if (targetX > target.maxX - GameCanvas.width) {
            targetX = target.maxX - GameCanvas.width;
        }
        // Vertical target: a player at posY 400 on a 320-high screen gives 400 - 160 - 48 = 192,
        // before clamping to minY and maxY - height.
        targetY = target.posY - GameCanvas.height / 2 - 48;
        if (targetY < target.minY) {
            targetY = target.minY;
        }
        if (targetY > target.maxY - GameCanvas.height) {
            targetY = target.maxY - GameCanvas.height;
        }
        // With a negative vertical map offset and a target above 0, the current cameraY is kept
        // instead.
        if (map.getOffsetY() < 0 && targetY < 0) {
            targetY = cameraY;
        }
        // The camera jumps straight to the target and the map offset is set absolutely rather than
        // scrolled, so the stage starts already framed, in follow mode.
        cameraMode = 1;
        cameraX = targetX;
        cameraY = targetY;
        map.setOffset(cameraX, cameraY);

        // Restore saved player progress
        recordStore = openOrCreateStore("ugame_project9_base");
        if (recordStore != null) {
            try {
	            // The read order must match saveProgress and createDefaultSave field for field. It
	            // is flag, wave, value, hpBarBase, mpBarBase, maxHealth, maxEnergy, health, ammo,
	            // then 4 unlocked flags, 4 levels and 4 amounts. A store holding only the one-byte
	            // placeholder yields one boolean and then throws on the first readInt. The empty
	            // catch then leaves every later field at its current value.
	            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
	            // The bytes are already copied into memory, so the store is closed before parsing
	            // and the stream reads from the array.
	            recordStore.closeRecordStore();
	            self.savedFlag = in.readBoolean();
                self.savedWave = in.readInt();
                self.savedValue = in.readInt();
		            
	            self.engine.hpBarBase = in.readInt();
	            self.engine.mpBarBase = in.readInt();
	            // The HUD bars start at their full stored base widths.
	            self.engine.hpBarWidth = self.engine.hpBarBase;
	            self.engine.mpBarWidth = self.engine.mpBarBase;
                self.player.maxHealth = in.readInt();
                self.player.maxEnergy = in.readInt();
                
                // A stored health of 0 is replaced with maxHealth, so the player never resumes a
                // stage with no health.
                self.setHp(in.readInt());
                if (self.player.health == 0) {
                    self.setHp(self.player.maxHealth);
                }
                self.setAmmo(in.readInt());
                
                for (int l = 0; l < 4; l++) {
    	            self.engine.skillUnlocked[l] = in.readBoolean();
                }
                
                for (int l = 0; l < 4; l++) {
    	            self.engine.slotLevel[l] = in.readInt();
                }
                
                for (int l = 0; l < 4; l++) {
    	            self.engine.skillLevels[l] = in.readInt();
                }
            } catch (Exception ex) {
            }
    	}
    	// Drops the shared handle after the read attempt.
    	recordStore = null;
    }

    /**
     * Convert world X to screen X.
     */
    public static int toScreenX(int worldX) {
        // Example: world x 300 with a map offset of 180 draws at screen x 120.
        return worldX - map.getOffsetX();
    }

    /**
     * Convert world Y to screen Y.
     */
    public static int toScreenY(int worldY) {
        // Same as toScreenX on the vertical axis. A negative map offset pushes drawing down the
        // screen.
        return worldY - map.getOffsetY();
    }

    /**
    * Start a screen shake.
    * 
    * @param dir 0/1 vertical, 2/3 horizontal
    * @param dist  pixels per step
    * @param steps number of steps
    * @param back  repeat with half the distance when done
    */
    public final void startShake(byte dir, int dist, int steps, boolean back) {
        // Calls made while a shake is running are ignored, so a new shake never cuts a running one
        // short.
        if (!shaking) {
            shakeDir = dir;
            shakeDist = dist;
            // Doubled because each step takes one push frame and one return frame.
            shakeSteps = steps << 1;
            shakeStep = 0;
            shakeBack = back;
            shaking = true;
        }
    }

    /**
     * Advance the shake each frame.
     */
    public final void updateShake() {
        if (shaking) {
            if (shakeStep < shakeSteps) {
                // Even frames add shakeDist to the offset in the chosen direction and scroll the
                // map by its negative. Odd frames scroll by the offset and zero it. Example: dir
                // 3, dist 8 gives frame 0 shakeX 8 and scroll(-8, 0), then frame 1 scroll(8, 0)
                // and reset.
                if (shakeStep % 2 == 0) {
	                switch (shakeDir) {
	                case 0:
	                    shakeY -= shakeDist;
	                    break;
	
	                case 1:
	                    shakeY += shakeDist;
	                    break;
	
	                case 2:
	                    shakeX -= shakeDist;
	                    break;
	
	                case 3:
	                    shakeX += shakeDist;
	                    break;
	                }
	                map.scroll(-shakeX, -shakeY);
                } else {
                	map.scroll(shakeX, shakeY);
	                shakeX = 0;
	                shakeY = 0;
                }
            }

            // The last frame of a pass is always odd, so the map has already been moved back here.
            // With back set, the shake restarts at half the distance. shakeSteps / 2 is doubled
            // again by startShake, so every pass has the same frame count. Example: dist 8 and
            // steps 3 give passes at 8, 4, 2 and 1 pixels, 24 frames in all. The pass at 1 pixel
            // ends it.
            if (shakeStep == shakeSteps - 1) {
                if (shakeDist > 1 && shakeSteps > 1 && shakeBack) {
                    // startShake ignores calls while shaking is true, so the flag is cleared
                    // first to let the next, weaker pass start.
                    shaking = false;
	                startShake(shakeDir, shakeDist / 2, shakeSteps / 2, shakeBack);
	                return;
            	}
                
		        // The final pass clears offset and distance so the next startShake begins from
		        // rest.
		        shakeX = 0;
                shakeY = 0;
		        shakeDist = 0;
                shaking = false;
                return;
            }
            // Advances only on frames that did not end a pass.
            shakeStep += 1;
        }
    }

    /**
     * Set camera follow mode.
     */
    public static void setCameraMode(byte mode) {
        cameraMode = mode;
    }

    /**
     * Back to the default of 16 pixels per axis per moveCamera call.
     */
    public static void resetCameraSpeed() {
        camSpeedX = 16;
        camSpeedY = 16;
    }

    /**
     * Fixes an absolute destination and mode 0, so moveCamera glides there instead of following
     * the player.
     */
    public static void setCamera(int newX, int newY) {
        targetX = newX;
        targetY = newY;
        cameraMode = 0;
    }

    /**
     * Frames any actor with the same centring, 48-pixel headroom and clamps loadStage uses for the
     * player. It then uses mode 0, so the camera moves there at camSpeed rather than jumping.
     */
    public static void focusCamera(Actor actor) {
        targetX = actor.posX - GameCanvas.width / 2;
        if (targetX < actor.minX) {
            targetX = actor.minX;
        }
        if (targetX > actor.maxX - GameCanvas.width) {
            targetX = actor.maxX - GameCanvas.width;
        }
        targetY = actor.posY - GameCanvas.height / 2 - 48;
        if (targetY < actor.minY) {
            targetY = actor.minY;
        }
        if (targetY > actor.maxY - GameCanvas.height) {
            targetY = actor.maxY - GameCanvas.height;
        }
        if (map.getOffsetY() < 0 && targetY < 0) {
            targetY = cameraY;
        }
        cameraMode = 0;
    }

    /**
     * Mode 0 approaches targetX and targetY; mode 1 tracks the player. Both save the old position
     * and end by scrolling the map by the difference, which keeps the map offset and cameraX and
     * cameraY in step.
     */
    public final void moveCamera() {
        StageManager self;
        switch (cameraMode) {
        case 0:
            int oldX = cameraX;
            int oldY = cameraY;
            if (cameraX != targetX) {
                if (cameraX < targetX) {
                    // Each iteration moves one pixel and never passes the target. Example: cameraX
                    // 100, target 110, camSpeedX 16: ten iterations reach 110 and the last six do
                    // nothing.
                    for (int i = 0; i < camSpeedX; i++) {
                        if (cameraX + 1 <= targetX) {
                            cameraX += 1;
                        }
                    }
                } else {
                    for (int i = 0; i < camSpeedX; i++) {
                        if (cameraX - 1 >= targetX) {
                            cameraX -= 1;
                        }
                    }
                }
            }
            if (cameraY != targetY) {
                if (cameraY < targetY) {
                    for (int i = 0; i < camSpeedY; i++) {
                        if (cameraY + 1 <= targetY) {
                            cameraY += 1;
                        }
                    }
                } else {
                    for (int i = 0; i < camSpeedY; i++) {
                        if (cameraY - 1 >= targetY) {
                            cameraY -= 1;
                        }
                    }
                }
            }
            map.scroll(cameraX - oldX, cameraY - oldY);
            break;
            
        case 1:
        	self = this;
            oldX = cameraX;
            oldY = cameraY;
            // When the player's ideal left edge, posX minus half the screen, lies between minX and
            // maxX - width, the camera closes in by up to camSpeedX pixels and snaps once it is
            // within one pixel. Example: cameraX 100, ideal 120, speed 16 gives 116.
            if (self.player.posX - GameCanvas.width / 2 >= self.player.minX && self.player.posX - GameCanvas.width / 2 <= self.player.maxX - GameCanvas.width) {
                for (int i = 0; i < camSpeedX; i++) {
                    if (cameraX + 1 >= self.player.posX - GameCanvas.width / 2 && cameraX - 1 <= self.player.posX - GameCanvas.width / 2) {
                        cameraX = self.player.posX - GameCanvas.width / 2;
                    } else {
                        if (cameraX + 1 < self.player.posX - GameCanvas.width / 2) {
                            cameraX += 1;
                        }
                        if (cameraX - 1 > self.player.posX - GameCanvas.width / 2) {
                            cameraX -= 1;
                        }
                    }
                }
            } else {
                // Ideal edge left of minX: the camera walks one pixel per iteration toward minX
                // and ends exactly on it instead of following the player further left.
                if (self.player.posX - GameCanvas.width / 2 < self.player.minX) {
                    for (int i = 0; i < camSpeedX; i++) {
                        if (cameraX < self.player.minX) {
                            if (cameraX + 1 < self.player.minX) {
                                cameraX += 1;
                            } else {
                                cameraX = self.player.minX;
                            }
                        } else if (cameraX > self.player.minX) {
                            if (cameraX - 1 > self.player.posX - GameCanvas.width / 2) {
                                cameraX -= 1;
                                if (cameraX < self.player.minX) {
                                    cameraX = self.player.minX;
                                }
                            }
                            if (cameraX - 1 > self.player.minX && cameraX + 1 < self.player.minX) {
                            	cameraX = self.player.minX;
                        	}
                        } else {
                            cameraX = self.player.minX;
                        }
                    }
                }
                // Ideal edge beyond the right limit: a camera above maxX - width steps down by
                // camStep per call, then snaps onto the limit when within camStep.
                if (self.player.posX - GameCanvas.width / 2 > self.player.maxX - GameCanvas.width) {
                    if (cameraX > self.player.maxX - GameCanvas.width) {
                        if (cameraX - camStep > self.player.maxX - GameCanvas.width) {
                        	cameraX -= camStep;
                        } else {
                        	cameraX = self.player.maxX - GameCanvas.width;
                        }
                    } else if (cameraX < self.player.maxX - GameCanvas.width) {
                        if (cameraX + camStep < self.player.posX - GameCanvas.width / 2) {
                        	cameraX += camStep;
                        	if (cameraX > self.player.maxX) {
                            	cameraX = self.player.maxX - GameCanvas.width;
                        	}
                        }
                        if (cameraX + camStep < self.player.maxX) {
                            cameraX = self.player.maxX - GameCanvas.width;
                    	}
                    } else {
                    	cameraX = self.player.maxX - GameCanvas.width;
                    }
                }
            }
            // Vertical follow has no speed limit. Inside minY to maxY - height, cameraY jumps
            // straight to the player's ideal top.
            if (self.player.posY - GameCanvas.height / 2 - 48 >= self.player.minY && self.player.posY - GameCanvas.height / 2 - 48 <= self.player.maxY - GameCanvas.height) {
            	cameraY = self.player.posY - GameCanvas.height / 2 - 48;
            } else {
                // Above the range on a map taller than the screen, the camera pins to minY.
                // Otherwise it centres the map by going negative: 10 rows, 160 px, on a 320-high
                // screen gives -(320 - 160) / 2 = -80.
                if (self.player.posY - GameCanvas.height / 2 - 48 < self.player.minY && map.getRows() << 4 > GameCanvas.height) {
                	cameraY = self.player.minY;
                } else {
                	cameraY = -(GameCanvas.height - (map.getRows() << 4)) / 2;
                }
                // Below the range on a taller map, the camera pins to maxY - height but never
                // above 0. This overrides whatever the branch just above set.
                if (self.player.posY - GameCanvas.height / 2 - 48 > self.player.maxY - GameCanvas.height && map.getRows() << 4 > GameCanvas.height) {
                	cameraY = self.player.maxY - GameCanvas.height;
                    if (cameraY < 0) {
                    	cameraY = 0;
                	}
                }
        	}
            map.scroll(cameraX - oldX, cameraY - oldY);
            break;
        }
    }

    public static boolean isFrozen() {
        return false;
    }

    /**
     * Until the exit event starts, reads the tile in the player's column on the row of the pixel
     * just above its feet. Tile 2 starts the exit facing right and tile 3 facing left, and only
     * when the player is grounded.
     */
    public final void checkTrigger() {
        if (!eventActive) {
        // Maps tile code 2 to case 1, code 3 to case 2 and anything else to 0. Both codes use the
        // same >= 0 guard before getTile is called.
        switch (player.posX / map.getTileW() >= 0 && player.posY / map.getTileH() >= 0
                && map.getTile(player.posX / map.getTileW(), (player.posY - 1) / map.getTileH()) == 2 ? 1
                : player.posX / map.getTileW() >= 0 && player.posY / map.getTileH() >= 0
                && map.getTile(player.posX / map.getTileW(), (player.posY - 1) / map.getTileH()) == 3 ? 2
                : 0) {
        case 1:
            if (player.isGrounded()) {
                startEvent();
                // Turning off solidity and falling before changing state keeps the player's exit
                // movement free of collision and gravity during the countdown.
                player.solid = false;
                player.fallsWhenUnsupported = false;
                player.setFacingLeft(false);
                player.setState((byte) 1);
            }
            break;
            
        case 2:
            if (player.isGrounded()) {
                startEvent();
                player.solid = false;
                player.fallsWhenUnsupported = false;
                player.setFacingLeft(true);
                player.setState((byte) 1);
            }
            break;
        }
    }
	    
	    // Runs on the same call that started the event. advanceStage runs on the tenth call that
	    // finds eventActive true, and eventActive stays true until the next loadStage clears it.
	    if (eventActive) {
	    if (eventTimer + 1 < 10) {
	    	eventTimer += 1;
	    	return;
	    }
        advanceStage();
    }
    }

    /**
     * Move to next stage and persist state.
     */
    public final void advanceStage() {
        // Each stage maps to the next, skipping 4 and 11. Stages 5, 12, 18 and 24 also call
        // recordHighScores and finish with resetHud; the others finish with resetView. Both
        // helpers unload screen 31 and load screen 30.
        GameScreen.stopMusic();
        switch (stage) {
        case 0:
            // saveMapState stores the next stage in the map record and, with true, rewrites the
            // base record as well, so progress is kept on each transition.
            saveMapState((byte) 1, true);
            resetView();
            break;
            
        case 1:
            saveMapState((byte) 2, true);
            resetView();
            break;
            
        case 2:
            saveMapState((byte) 3, true);
            resetView();
            break;
            
        case 3:
            saveMapState((byte) 5, true);
            resetView();
            break;
            
        case 5:
            recordHighScores();
            saveMapState((byte) 6, true);
            resetHud();
            break;
            
        case 6:
            saveMapState((byte) 7, true);
            resetView();
            break;
            
        case 7:
            saveMapState((byte) 8, true);
            resetView();
            break;
            
        case 8:
            saveMapState((byte) 9, true);
            resetView();
            break;
            
        case 9:
            saveMapState((byte) 10, true);
            resetView();
        	break;
        	
        case 10:
            saveMapState((byte) 12, true);
            resetView();
            break;
            
        case 12:
            recordHighScores();
            saveMapState((byte) 13, true);
            resetHud();
            break;
            
        case 13:
            saveMapState((byte) 14, true);
            resetView();
            break;
            
        case 14:
            saveMapState((byte) 15, true);
            resetView();
            break;
            
        case 15:
            saveMapState((byte) 16, true);
            resetView();
            break;
            
        case 16:
            saveMapState((byte) 17, true);
            resetView();
            break;
            
        case 17:
            saveMapState((byte) 18, true);
            resetView();
            break;
            
        case 18:
            recordHighScores();
            saveMapState((byte) 19, true);
            resetHud();
            break;
            
        case 19:
            saveMapState((byte) 20, true);
            resetView();
            break;
            
        case 20:
            saveMapState((byte) 21, true);
            resetView();
            break;
            
        case 21:
            saveMapState((byte) 22, true);
            resetView();
            break;
            
        case 22:
            saveMapState((byte) 23, true);
            resetView();
            break;
            
        case 23:
            saveMapState((byte) 24, true);
            resetView();
            break;
            
        case 24:
            recordHighScores();
            saveMapState((byte) 25, true);
            resetHud();
            break;
            
        case 25:
            saveMapState((byte) 26, true);
            resetView();
            break;
            
        case 26:
            saveMapState((byte) 27, true);
            resetView();
            break;
            
        case 27:
            saveMapState((byte) 28, true);
            resetView();
            break;
            
        // Stage 28 wraps around: the score goes into the high-score table, the base record is
        // reset to defaults and every visited flag is cleared. The map record then points to stage
        // 1 with saveProg false, so the default base record is not overwritten by current stats.
        case 28:
            recordHighScores();
            createDefaultSave();

            for (int i_0 = 0; i_0 < visited.length; i_0++) {
            	visited[i_0] = false;
            }

            saveMapState((byte) 1, false);
            resetHud();
            break;       	
        }
    }

    /**
     * Add points from combat.
     */
    public static void addScore(int p) {
        score += p;
    }

    /**
     * Only stage 28 changes the table; at the other stages that call this, it does nothing. The
     * score takes the first of the three entries it beats, and each lower entry it also beats
     * receives the value carried down from above. Example: 900, 500, 200 with score 600 becomes
     * 900, 600, 500.
     */
    private void recordHighScores() {
        if (stage == 28) {
            int carried = 0;
            boolean inserted = false;

            for (int i_2 = 0; i_2 < 3; i_2++) {
                if (score > engine.scores[i_2]) {
                    if (!inserted) {
                        carried = engine.scores[i_2];
                        engine.scores[i_2] = score;
                        inserted = true;
                    } else {
                        // Shift lower scores down
                        int i_4 = engine.scores[i_2];
                        engine.scores[i_2] = carried;
                        carried = i_4;
                    }
                }
            }
        }
    }

    private void resetHud() {
    	engine.unloadScreen((byte) 31);
    	engine.loadScreen((byte) 30);
    }

    private void resetView() {
    	engine.unloadScreen((byte) 31);
    	engine.loadScreen((byte) 30);
    }

    // Stage exit event
    private void startEvent() {
        eventActive = true;
        eventTimer = 0;
    }

    public final boolean isEventActive() {
        return eventActive;
    }

    public final boolean hasKeycard(byte key) {
        return engine.skillUnlocked[3];
    }

    /**
     * Opens dialogue for the first active hostage of kind 41 or 42 that overlaps the player, and
     * returns true. The dialogue is anchored 35 pixels right of the hostage and is given its
     * index. Kind 41 uses a separate file on stage 1. Returns false when nothing overlaps or there
     * are no hostages.
     */
    public final boolean tryTalkToHostage(boolean flag) {
        if (hostageCount > 0) {
            int i_0 = 0;
            while (i_0 < hostages.length) {
                if (hostages[i_0].isActive()) {
                    switch (hostages[i_0].kind) {
                    case 41:
                    case 42:
                        if (hostages[i_0].isOverlapping(player)) {
                            switch (hostages[i_0].kind) {
                            case 41:
                                int x1 = hostages[i_0].posX + 35;
                                int y1 = hostages[i_0].posY;
                                if (stage == 1) {
                                    engine.openInfoAt("/dialogue/d_hostage_process.ugt", (byte) 1, 1, i_0, x1, y1);
                                } else {
                                    engine.openInfoAt("/dialogue/d_hostage_man.ugt", (byte) 1, 1, i_0, x1, y1);
                                }
                                break;
                                
                            case 42:
                                engine.openInfoAt("/dialogue/d_hostage_woman.ugt", (byte) 1, 1, i_0, hostages[i_0].posX + 35, hostages[i_0].posY);
                                break;
                            }
                            return true;
                        }
                        break;
                    }
                }
                i_0++;
            }
            return false;
        }
        return false;
    }

    /**
     * The only setter for savedFlag; saveProgress writes the value into the base record.
     */
    public final void setSavedFlag(boolean flag) {
        savedFlag = flag;
    }

    public final void setSpawnDelay(int delay) {
        player.spawnDelay = delay;
    }

    public final int getMaxHp() {
        return player.maxHealth;
    }

    public final void setHp(int hp) {
        player.health = hp;
    }

    public final int getHp() {
        return player.health;
    }

    /**
     * Clamps at maxHealth. Example: health 550, max 600, heal 80 gives 600, not 630.
     */
    public final void healHp(int v) {
    	int newHp = player.health + v;
    	if (newHp <= player.maxHealth) {
            player.health += v;
        } else {
            player.health = player.maxHealth;
        }
    }

    public final void raiseMaxHp(int amount) {
        player.maxHealth += 200;
        player.health += 200;
    }

    public final int getMaxAmmo() {
        return player.maxEnergy;
    }

    public final void setAmmo(int ammo) {
        player.energy = ammo;
    }

    public final int getAmmo() {
        return player.energy;
    }

    public final void addAmmo(int amount) {
        // Example: energy 300, max 360, amount 100 gives 360, not 400.
        int newAmmo = player.energy + amount;
    	// Ammo stops at maxEnergy.
    	if (newAmmo <= player.maxEnergy) {
            player.energy += amount;
        } else {
            player.energy = player.maxEnergy;
        }
    }

    public final void useAmmo(int amount) {
        player.energy -= amount;
    }

    public final void raiseMaxAmmo(int amount) {
        player.maxEnergy += 120;
        player.energy += 120;
    }

    /**
     * Critical bonus looked up by the level of slot 3. applyDamage adds it to player.defense to
     * form the critical chance for player-side attacks.
     */
    private int getWeaponBonus() {
        return LevelTables.critBonus[engine.slotLevel[3]];
    }

    public final int getHealAmount() {
        return player.healAmount;
    }

    public final int getRestoreAmount() {
        return player.restoreAmount;
    }

    public static int getComboCount() {
        return GameScreen.comboCount;
    }

    /**
     * Takes the first free slot of the ten-effect pool, resets it as kind 50 with the given
     * animation, position and facing, and activates it. Frame counters are zeroed so the animation
     * starts from its first frame.
     */
    public final void spawnEffect(byte type, boolean facingLeft, int x, int y) {
        for (int i = 0; i < effects.length; i++) {
            if (!effects[i].isActive()) {
	            effects[i].init((byte) 50);
		        effects[i].state = 0;
	            effects[i].posX = x;
	            effects[i].posY = y;
	            effects[i].frameIndex = 0;
	            effects[i].frameTicks = 0;
	            effects[i].setAnim(type);
	            effects[i].syncPosition();
	            effects[i].setFacingLeft(facingLeft);
                effects[i].setActive(true);
                return;
            }
        }
    }

    /**
     * Claims the first inactive effect slot as kind 67 in state 4, at the player's x and the given
     * y, with limits set from the map view size.
     */
    public final void spawnMuzzle(int py) {
        for (int i = 0; i < effects.length; i++) {
            if (!effects[i].isActive()) {
                effects[i].init((byte) 67);
                effects[i].setLimits(0, map.viewWidth, 0, map.viewHeight);
                effects[i].setState((byte) 4);
                effects[i].posX = player.posX;
                effects[i].posY = py;
                effects[i].frameIndex = 0;
                effects[i].frameTicks = 0;
                effects[i].syncPosition();
                effects[i].reappearTimer = 1;
                return;
            }
        }
    }

    /**
     * The first inactive shot becomes kind 56 at x,y, facing right, with its frame counters reset.
     * With all 30 shots busy nothing is fired.
     */
    public final void spawnBullet(int x, int y) {
        for (int i = 0; i < shots.length; i++) {
            if (!shots[i].isActive()) {
                shots[i].init((byte) 56);
                shots[i].setPositionMode((byte) 0);
                shots[i].setState((byte) 0);
        		shots[i].frameIndex = 0;
        		shots[i].frameTicks = 0;
                shots[i].posX = x;
                shots[i].posY = y;
                shots[i].syncPosition();
                shots[i].setFacingLeft(false);
                shots[i].setActive(true);
                return;
            }
        }
    }

    /**
     * Uses the same shot pool as spawnBullet but as kind 57 playing animation 1, so sparks and
     * bullets compete for the 30 slots.
     */
    public final void spawnHitSpark(int type, int x, int y) {
        for (int i = 0; i < shots.length; i++) {
            if (!shots[i].isActive()) {
                shots[i].init((byte) 57);
                shots[i].setPositionMode((byte) 0);
                shots[i].setState((byte) 0);
                shots[i].setAnim(1);
                shots[i].frameIndex = 0;
                shots[i].frameTicks = 0;
                shots[i].posX = x;
                shots[i].posY = y;
                shots[i].syncPosition();
                shots[i].setFacingLeft(false);
                shots[i].setActive(true);
                return;
            }
        }
    }

    /**
     * Apply area/shot effects to all enemies/hostages.
     */
    public final void applyAreaEffect(Actor a, byte hitType, byte pct, byte push, byte kbX, byte stExtra) {
        // Apply to normal enemies
        for (int i = 0; i < enemies.length; i++) {
        	// Every enemy slot is tried, active or not. tryHitActor does the range, activity and
        	// state checks.
        	tryHitActor(a, enemies[i], hitType, pct, push, kbX, stExtra);
            // Kind 26 enemies own child actors. Each active kind-27 child in range that is not in
            // state 0 is set back to state 0 instead of being damaged.
            switch (enemies[i].kind) {
            case 26:
                for (int l = 0; l < enemies[i].children.length; l++) {
                    if (enemies[i].children[l].isActive()) {
                        switch (enemies[i].children[l].kind) {
                        case 27:
                            if (enemies[i].children[l].state != 0 && a.isInRange(enemies[i].children[l], 0, 1, 1)) {
                                enemies[i].children[l].setState((byte) 0);
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }

        // Zone actors go through the same hit and kind-26 child rule as the enemies above.
        if (sceneLayer.count > 0) {
        	// Apply to trigger-zone actors
        	for (int i = 0; i < sceneLayer.bullets.length; i++) {
            	tryHitActor(a, sceneLayer.bullets[i], hitType, pct, push, kbX, stExtra);
                switch (sceneLayer.bullets[i].kind) {
                case 26:
                    for (int l = 0; l < sceneLayer.bullets[i].children.length; l++) {
                        if (sceneLayer.bullets[i].children[l].isActive()) {
                            switch (sceneLayer.bullets[i].children[l].kind) {
                            case 27:
                                if (sceneLayer.bullets[i].children[l].state != 0 && a.isInRange(sceneLayer.bullets[i].children[l], 0, 1, 1)) {
                                    sceneLayer.bullets[i].children[l].setState((byte) 0);
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }

        // Apply to hostage-array actors; kinds 41 and 42 cannot be hit
        if (hostageCount > 0) {
            // Kinds 41 and 42 in the hostage pool are skipped, so an area attack never touches
            // them; any other kind there is hit normally.
            for (int i = 0; i < hostages.length; i++) {
                switch (hostages[i].kind) {
                case 41:
                case 42:
                    break;

                default:
                	tryHitActor(a, hostages[i], hitType, pct, push, kbX, stExtra);
                    break;
                }
            }
        }
    }

    /**
    * Try a hit on the player, and damage hostage-array actors in range.
    * 
    * @param a     attacker
    * @param hitType hit type
    * @param pct   damage percent
    * @return true if the player was hit
    */
    public final boolean tryAttack(Actor a, byte hitType, byte pct, byte push, byte kbX, byte stExtra) {
        // The player is skipped in state 9 or when hitType is 4. A hit on the player returns true
        // at once, before any hostage is checked.
        if (player.state != 9 && hitType != 4 && tryHitActor(a, player, hitType, pct, push, kbX, stExtra)) {
            return true;
        }

        if (hostageCount > 0) {
            for (int i = 0; i < hostages.length; i++) {
                // Hostages in range take applyDamage directly, with no facing change and no hit
                // reaction, and the method still returns false.
                if (hostages[i].isActive() && a.isInRange(hostages[i], 0, 1, 1)) {
                    applyDamage(a, hostages[i], hitType, pct, push, kbX, stExtra);
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Contact needs a in range of b, and b either active and not finished, or in state 9 with a
     * hitType other than 4. Any contact returns true even when b's state lets no damage through.
     */
    private boolean tryHitActor(Actor a, Actor b, byte hitType, byte pct, byte push, byte kbX, byte stExtra) {
        if (a.isInRange(b, 0, 1, 1) && (!b.finished && b.isActive() || b.state == 9 && hitType != 4)) {
            // Targets in states 23 to 25 keep their facing. Otherwise, attacker kinds 2, 7, 12 and
            // 27 make b face opposite the attacker's facing (kind 80 excepted), kinds 66 to 68
            // leave facing alone, and others make b face toward the attacker by position.
            switch (b.state) {
            case 23:
            case 24:
            case 25:
                break;
                
            default:
                switch (a.kind) {
                case 2:
                case 7:
                case 12:
                case 27:
                    switch (b.kind) {
                    case 80:
                        break;
    
                    default:
                    	b.setFacingLeft(!a.isFacingLeft());
                        break;
                    }
                    break;
    
                case 66:
                case 67:
                case 68:
                    break;
    
                default:
                	if (b.posX > a.posX) {
                		b.setFacingLeft(true);
                	} else if (b.posX < a.posX) {
                		b.setFacingLeft(false);
                	} else if (b.posX == a.posX) {
                		b.setFacingLeft(!a.isFacingLeft());
                	}
                    break;
                }
                break;
            }

            // States 0, 1, 3, 4, 5, 6, 10, 11, 21 and 22 accept hit types -1 to 6; state 8 accepts
            // -1 to 4; state 9 accepts only -1 and 4. State 23 damages only kind 80, without a
            // reaction. Every other state takes nothing.
            switch (b.state) {
	            case 0:
	            case 1:
	            case 11:
	            	switch (hitType) {
		            case -1:
		            case 0:
		            case 1:
		            case 2:
		            case 3:
		            case 4:
		            case 5:
		            case 6:
		                applyDamage(a, b, hitType, pct, push, kbX, stExtra);
		                applyHitReaction(a, b, hitType, push, stExtra);
		                break;
	            	}
	            	break;
            
	            case 3:
	            case 4:
		            switch (hitType) {
		            case -1:
		            case 0:
		            case 1:
		            case 2:
		            case 3:
		            case 4:
		            case 5:
		            case 6:
		                applyDamage(a, b, hitType, pct, push, kbX, stExtra);
		                applyHitReaction(a, b, hitType, push, stExtra);
		                break;
		
		            default:
		                break;
					}
	            	break;
	
	            case 5:
		            switch (hitType) {
		            case -1:
		            case 0:
		            case 1:
		            case 2:
		            case 3:
		            case 4:
		            case 5:
		            case 6:
		                applyDamage(a, b, hitType, pct, push, kbX, stExtra);
		                applyHitReaction(a, b, hitType, push, stExtra);
		                break;
						
		            default:
		                break;
		            }
	            	break;
	            	
	            case 6:
		            switch (hitType) {
	            	case -1:
	                case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
	                case 6:
	                    applyDamage(a, b, hitType, pct, push, kbX, stExtra);
	                    applyHitReaction(a, b, hitType, push, stExtra);
	                    break;
	                    
	                default:
	                    break;
	            	}
	                break;
	
	            case 8:
		            switch (hitType) {
		            case -1:
		            case 0:
		            case 1:
		            case 2:
		            case 3:
		            case 4:
		                applyDamage(a, b, hitType, pct, push, kbX, stExtra);
		                applyHitReaction(a, b, hitType, push, stExtra);
						break;
						
		            default:
		                break;
	    			}
	            	break;
	    			
	            case 9:
		            switch (hitType) {
		            case -1:
		            case 4:
		                applyDamage(a, b, hitType, pct, push, kbX, stExtra);
		                applyHitReaction(a, b, hitType, push, stExtra);
		                break;
	
		            default:
		                break;
		            }
		            break;
	            	
	            case 10:
	            	switch (hitType) {
	            	case -1:
	                case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
	                case 6:
	                    applyDamage(a, b, hitType, pct, push, kbX, stExtra);
	                    applyHitReaction(a, b, hitType, push, stExtra);
	                    break;
	                    
	                default:
	                	break;
	            	}
	                break;
					
	            case 21:
	            case 22:
	                switch (hitType) {
	                case -1:
	                case 0:
	                case 1:
	                case 2:
	                case 3:
	                case 4:
	                case 5:
	                case 6:
	                    applyDamage(a, b, hitType, pct, push, kbX, stExtra);
	                    applyHitReaction(a, b, hitType, push, stExtra);
	                    break;
	                    
	                default:
	                    break;
	            	}
	                break;
	
	            case 23:
	                switch (b.kind) {
	                case 80:
	                    applyDamage(a, b, hitType, pct, push, kbX, stExtra);
	                    break;
	
	                }
	            	break;
    			}
            return true;
        }
        return false;
    }

    /**
     * Damage is a base plus randomSpread, scaled by pct percent, possibly doubled on a critical,
     * floored at 1, then raised by up to 4% plus a further 0 to 4. Example: base 100, spread 10,
     * pct 50 gives 55; a critical makes 110, plus up to 8.
     */
    private void applyDamage(Actor shooter, Actor target, byte hitType, byte pct, byte push, byte kbX, byte stExtra) {
        int crit = 0;
        // Drawn before any damage roll; the floating number uses them as its rise speed and
        // jitter.
        int riseSpeed = 5 + Rand.nextInt(3);
        int jitter = Rand.nextInt(5);
        int dmg;
        switch (shooter.kind) {
        case 2: {
            int baseDamage = player.damage;
            int weaponDamage = 0;
            // Player attacks add a weapon roll from weaponDamageRanges row slotLevel[0] - 1: the
            // row's first value plus a random amount below its span. Slot level 0, or any level
            // above 5, adds nothing.
            switch (engine.slotLevel[0]) {
            case 1:
                weaponDamage = (LevelTables.weaponDamageRanges[0][0] + Rand.nextInt(LevelTables.weaponDamageRanges[0][1] - LevelTables.weaponDamageRanges[0][0]));
                break;

            case 2:
                weaponDamage = (LevelTables.weaponDamageRanges[1][0] + Rand.nextInt(LevelTables.weaponDamageRanges[1][1] - LevelTables.weaponDamageRanges[1][0]));
                break;

            case 3:
                weaponDamage = (LevelTables.weaponDamageRanges[2][0] + Rand.nextInt(LevelTables.weaponDamageRanges[2][1] - LevelTables.weaponDamageRanges[2][0]));
                break;

            case 4:
                weaponDamage = (LevelTables.weaponDamageRanges[3][0] + Rand.nextInt(LevelTables.weaponDamageRanges[3][1] - LevelTables.weaponDamageRanges[3][0]));
                break;

            case 5:
                weaponDamage = (LevelTables.weaponDamageRanges[4][0] + Rand.nextInt(LevelTables.weaponDamageRanges[4][1] - LevelTables.weaponDamageRanges[4][0]));
                break;
            }
            dmg = (baseDamage + weaponDamage + randomSpread(shooter)) * pct / 100;
            // The critical chance is a percentage roll against player.defense plus the slot-3
            // bonus. Other attackers use their own defense.
            if (Rand.nextInt(100) < player.defense + getWeaponBonus()) {
                dmg <<= 1;
                crit = 1;
            }
            // Player-side hits (kinds 2, 7 and 12) raise the combo count and restart the combo and
            // flash timers; other attackers leave them alone.
            GameScreen.comboCount++;
            GameScreen.hitComboTimer = 18;
            GameScreen.hitFlashFrames = 3;
            break;
        }

        case 7:
        case 12:
            dmg = (shooter.damage + randomSpread(shooter)) * pct / 100;
            if (Rand.nextInt(100) < player.defense + getWeaponBonus()) {
            	dmg <<= 1;
            	crit = 1;
            }
            GameScreen.comboCount++;
            GameScreen.hitComboTimer = 18;
            GameScreen.hitFlashFrames = 3;
            break;

        default:
        	dmg = (shooter.damage + randomSpread(shooter)) * pct / 100;
            if (Rand.nextInt(100) < shooter.defense) {
            	dmg <<= 1;
            	crit = 1;
            }
            break;
        }

        // A hit always does at least 1 damage before the random bonus, even when pct or the base
        // is 0.
        if (dmg <= 0) {
        	dmg = 1;
       	}

        dmg += dmg * Rand.nextInt(5) / 100 + Rand.nextInt(5);
        // Kinds 41 and 42 never lose health. Every other kind, the player included, takes the full
        // amount.
        switch (target.kind) {
        case 2:
            target.health -= dmg;
            break;
            
        case 41:
        case 42:
            break;

        default:
        	target.health -= dmg;
            break;
        }

        // Health is clamped to 0. A kind-80 target enters state 31 here only when the subtraction
        // went below zero.
        if (target.health < 0) {
        	target.health = 0;
            switch (target.kind) {
            case 80:
            	target.setState((byte) 31);
                break;
            }
        }

        // Add floating damage number
        for (int i = 0; i < damageNumbers.length; i++) {
            if (damageNumbers[i][0] != 0) {
                continue;
            }
            if (crit == 0) {
                damageNumbers[i][0] = 3;
                damageNumbers[i][3] = target.posY - target.height - Rand.nextInt(20) + Rand.nextInt(10);
            } else {
                damageNumbers[i][0] = 5;
                damageNumbers[i][3] = target.posY - target.height - Rand.nextInt(20) + Rand.nextInt(10);
            }

            damageNumbers[i][1] = dmg;
            damageNumbers[i][2] = target.posX - Rand.nextInt(5) + Rand.nextInt(10);
            damageNumbers[i][4] = crit;
            // The number drifts away from the attacker, and drifts nowhere when the two share an x
            // position.
            if (shooter.posX > target.posX) {
                damageNumbers[i][5] = -6;
            } else if (shooter.posX < target.posX) {
                damageNumbers[i][5] = 6;
            } else {
                damageNumbers[i][5] = 0;
            }

            damageNumbers[i][6] = riseSpeed;
            damageNumbers[i][7] = jitter;
            break;
        }

        // The hit type goes into trackMode and stExtra into speedDivisor, next to the push and kbX
        // fields below.
        target.trackMode = hitType;
        // push is stored as walkLimit and kbX as endTime.
        target.walkLimit = push;
        target.endTime = kbX;
        target.speedDivisor = stExtra;
        // The hit effect appears near the target's upper body, a third of its height below its
        // top, with x and y each nudged by two random draws. One of five animations is picked; the
        // fifth case uses animation 10.
        int i_10 = target.posX - Rand.nextInt(5) + Rand.nextInt(10);
        int i_11 = target.posY - target.height + target.height / 3 - Rand.nextInt(5) + Rand.nextInt(10);
        switch (Rand.nextInt(5)) {
        case 0:
            spawnEffect((byte) 0, shooter.isFacingLeft(), i_10, i_11);
            break;

        case 1:
            spawnEffect((byte) 1, shooter.isFacingLeft(), i_10, i_11);
            break;

        case 2:
            spawnEffect((byte) 2, shooter.isFacingLeft(), i_10, i_11);
            break;

        case 3:
            spawnEffect((byte) 3, shooter.isFacingLeft(), i_10, i_11);
            break;

        case 4:
            spawnEffect((byte) 10, shooter.isFacingLeft(), i_10, i_11);
            break;
        }

        // A hit landed while the attacker is in state 22 raises airHitDone.
        if (shooter.state == 22) {
        	airHitDone = true;
        }
    }

    /**
     * React to hit by stun/knockback rules.
     */
    private static void applyHitReaction(Actor shooter, Actor enemy, byte hitType, byte push, byte stExtra) {
        // Living targets of kinds 23, 36 and 80 never react. Knockback is used only as a reaction
        // to a hit.
        if (enemy.health > 0) {
            switch (enemy.kind) {
            case 23:
            case 36:
            case 80:
                return;
            }
            
            switch (hitType) {
	            case -1:
	                return;
	
	            case 0:
	                // hitType 0 staggers a grounded target with state 5. A target that is airborne
	                // with fallsWhenUnsupported set, or already in state 6 or 9, is knocked back
	                // instead.
	                if (!enemy.isGrounded() && enemy.fallsWhenUnsupported || enemy.state == 6 || enemy.state == 9) {
	                    // Example: a player attack in state 22 against an airborne target calls
	                    // setKnockback(48) instead of knocking it sideways.
	                    if (shooter.kind == 2) {
	                        if (shooter.state == 22) {
	                            enemy.setKnockback(48);
	                            break;
	                        }
	                        enemy.knockSideways(stExtra, push);
                        break;
	                    }
	                    enemy.knockSideways(stExtra, push);
	                    break;
	                }
	                enemy.setState((byte) 5);
	                break;
	
	            case 1:
	                enemy.knockSideways(stExtra, push);
	                break;
	
	            // Type 2 calls hitBy, and type 3 calls setKnockback with push alone; types 1 and 4
	            // knock sideways with stExtra and push.
	            case 2:
	                enemy.hitBy(stExtra, push);
	                break;
	
	            case 3:
	                enemy.setKnockback(push);
	                break;
	
	            case 4:
	                enemy.knockSideways(stExtra, push);
	                break;
	
	            case 5:
	                if (enemy.isGrounded()) {
	                    enemy.setState((byte) 33);
	                    break;
	                }
	                // An airborne target takes triple stExtra and four times push. Example: stExtra 4
	                // and push 3 give knockSideways(12, 12).
	                enemy.knockSideways(stExtra * 3, push << 2);
	                break;
	
	            case 6:
	                // Same rule as type 5, but a grounded target goes to state 34.
	                if (enemy.isGrounded()) {
	                    enemy.setState((byte) 34);
	                    break;
	                }
	                enemy.knockSideways(stExtra * 3, push << 2);
	                break;
            }
	        
            return;
        }

        // A defeated player always takes the fixed knockSideways(12, 6), whatever the hit type.
        if (enemy.kind == 2) {
            enemy.knockSideways(12, 6);
            return;
        }
        
        // A defeated kind-80 target enters state 31 once. Other defeated targets react by hit type
        // as in the living branch, minus the stagger and grounded states.
        switch (enemy.kind) {
	        case 80:
	            if (enemy.state != 31) {
	                enemy.setState((byte) 31);
	            }
	            break;
	
	        default:
	            switch (hitType) {
	                case -1:
	                    return;
	
	                case 2:
	                	enemy.hitBy(stExtra, push);
	                    return;
	
	                case 3:
	                	enemy.setKnockback(push);
	                    return;
	
	                default:
	                	enemy.knockSideways(stExtra, push);
	                    return;
	            }
    	}
    }

    /**
     * A random bonus below attackRange - damage. A zero span returns 0 without drawing a random
     * number.
     */
    private static int randomSpread(Actor actor) {
        if (actor.attackRange - actor.damage == 0) {
            return 0;
        }
        return Rand.nextInt(actor.attackRange - actor.damage);
    }

    public final void updateEnemyAi(Actor enemy) {
        // Acts only when the enemy is not attacking, not in state 5, grounded, alive, and aiTicks
        // has passed stateTimer. The roll is then compared with weightA, weightB, weightC and
        // weightD in that order, and the first weight it is below picks the action.
        if (!enemy.attacking && enemy.state != 5 && enemy.isGrounded() && enemy.health > 0 && enemy.aiTicks > enemy.stateTimer) {
            int roll = Rand.nextInt(100) + 1;
            int sideRoll = Rand.nextInt(100);
            // The third draw only advances the random sequence; its value is not used.
            Rand.nextInt(100);

            if (roll < enemy.weightA) {
                enemy.setState((byte) 0);

            } else if (roll < enemy.weightB) {
                // Walk branch: when sideRoll is not negative, a horizontal gap under sightRange
                // puts the enemy in state 11 and returns. Otherwise it falls through to state 1.
                if (enemy.posX > player.posX) {
                    if (sideRoll < 0) {
                        if (distanceX(enemy, player) <= enemy.sightRange) {
                            enemy.setState((byte) 11);
                            return;
                        }
                        enemy.updateInput((byte) 3);
                    } else if (distanceX(enemy, player) < enemy.sightRange) {
                        enemy.setState((byte) 11);
                        return;
                    }
                } else if (sideRoll < 0) {
                    if (distanceX(enemy, player) <= enemy.sightRange) {
                        enemy.setState((byte) 11);
                        return;
                    }
                    enemy.updateInput((byte) 4);
                } else if (distanceX(enemy, player) < enemy.sightRange) {
                    enemy.setState((byte) 11);
                    return;
                }

                enemy.setState((byte) 1);

            } else if (roll < enemy.weightC) {
            	if (distanceX(enemy, player) < enemy.attackReach) {
                    int differenceY;

                    if (enemy.posY > player.posY) {
                    	differenceY = enemy.posY - player.posY;
                    } else {
                    	differenceY = player.posY - enemy.posY;
                    }

                    // Attacks only when the player is within attackReach horizontally and less
                    // than 48 pixels apart vertically. The enemy turns to the player first.
                    if (differenceY < 48) {
                        enemy.updateInput((byte) 0);
                        if (enemy.posX > player.posX) {
                            enemy.setFacingLeft(true);
                        } else {
                            enemy.setFacingLeft(false);
                    	}
                        enemy.setState((byte) 21);
                    }
                }
            } else if (roll < enemy.weightD) {
                if (distanceX(enemy, player) < enemy.guardReach) {
                    // no action in this range
                }
            } else if (roll >= enemy.weightE) {
                // no action in this range
            }

            // Reset after any decision, so stateTimer sets how many calls pass between decisions.
            enemy.aiTicks = 0;
        }
        // An enemy in state 1 returns to state 0 once aiTicks passes stateTimer again.
        if (enemy.state == 1 && enemy.aiTicks > enemy.stateTimer) {
        	enemy.setState((byte) 0);
        }
        enemy.aiTicks++;
    }

    /**
     * Once aiTicks passes stateTimer, a roll below 100 puts the enemy in state 23 with one of
     * three variants in randomChoice. Variant 0 uses animation 9 when the enemy is right of the
     * player and 13 otherwise; 1 uses 15 and 2 uses 10. With stateTimer fixed at 15, the check
     * repeats every 16 calls.
     */
    public final void updateSniperAi(Actor enemy) {
        if (!enemy.attacking && enemy.state != 5 && enemy.health > 0 && enemy.aiTicks > enemy.stateTimer) {
            int roll;
            if ((roll = Rand.nextInt(100) + 1) < 0) {
                enemy.aiTicks = 0;
                enemy.setState((byte) 0);
            } else if (roll < 100) {
                enemy.aiTicks = 0;
                randomChoice = Rand.nextInt(3);
                enemy.setState((byte) 23);
                switch (randomChoice) {
                case 0:
                    if (enemy.posX > player.posX) {
                        enemy.setAnim(9);
                        break;
                    }
                    enemy.setAnim(13);
                    break;

                case 1:
                    enemy.setAnim(15);
                    break;

                case 2:
                    enemy.setAnim(10);
                    break;
                }
            }

            enemy.stateTimer = 15;
            enemy.aiTicks = 0;
        }

        enemy.aiTicks++;
    }

    // Utility: horizontal distance between two actors
    public static int distanceX(Actor a, Actor b) {
    	// Absolute horizontal gap; the result is never negative.
    	int dist = 0;
        if (a.posX > b.posX) {
        	dist = a.posX - b.posX;
        } else {
        	dist = b.posX - a.posX;
        }
        return dist;
    }

    public final void startAlarm(int seconds) {
        // The overlay lasts one tickTimers call: overlayTimer 1 reaches 0 on the next tick, which
        // hides it.
        overlayTimer = 1;
        overlayVisible = true;
    }

    public final void tickTimers() {
        // Each timer counts down only while above zero, and its flag is cleared on the tick that
        // reaches 0.
        if (overlayTimer > 0) {
        	overlayTimer--;
            if (overlayTimer == 0) {
                overlayVisible = false;
            }
        }

        if (overlayCooldown > 0) {
        	overlayCooldown--;
            if (overlayCooldown == 0) {
            	overlayActive = false;
            }
        }
    }

    public final boolean canSave()  {
        // Command state 31 always blocks saving. Otherwise saving follows the screen's
        // transitioning flag.
        if (cmdState == 31) {
            return false;
        }
        return engine.transitioning;
    }

    public final boolean isAlarmed() {
        return overlayVisible;
    }

    public final boolean isBlocked() {
        return false;
    }

    public final boolean isInDanger() {
        // True in command states 6, 7, 33, 36 and 127, or while the battle menu is open.
        switch (cmdState) {
        case 6:
        case 7:
        case 33:
        case 36:
        case 127:
            return true;
        }
        if (engine.battleMenu.isOpen()) {
            return true;
        }
        return false;
    }

    // Save helpers
    public static boolean hasSaveRecord(String store) {
        // Names over 32 characters are refused up front, the name limit in MIDP record stores.
        // Opening with create true makes a missing store exist but empty, which reports false, as
        // any exception does.
        if (store.length() > 32) {
            return false;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            int records = rs.getNumRecords();
            rs.closeRecordStore();
            if (records != 0) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns the store still open, and the caller closes it. An empty store gets a one-byte
     * record, which becomes record 1, so later getRecord(1) and setRecord(1, ...) calls have a
     * record to act on. Returns null for a long name or any store error.
     */
    private static RecordStore openOrCreateStore(String store) {
        if (store.length() > 32) {
            return null;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            if (rs.getNumRecords() == 0) {
                byte[] d = { -1 };
                rs.addRecord(d, 0, d.length);
            }
            return rs;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Default base record, in the order loadStage reads it: flag false, wave 1, value 0, hpBarBase
     * 60, mpBarBase 48, maxHealth 600, maxEnergy 360, health 600, ammo 360, all 4 slots unlocked,
     * levels 0 and amounts 1.
     */
    public static void createDefaultSave() {
        recordStore = openOrCreateStore("ugame_project9_base");

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeBoolean(false);
            out.writeInt(1);
            out.writeInt(0);
            out.writeInt(60);
            out.writeInt(48);
            out.writeInt(600);
            out.writeInt(360);
            out.writeInt(600);
            out.writeInt(360);
            for (int i_0 = 0; i_0 < 4; i_0++) {
                out.writeBoolean(true);
            }
            for (int i_0 = 0; i_0 < 4; i_0++) {
                out.writeInt(0);
            }
            for (int i_0 = 0; i_0 < 4; i_0++) {
                out.writeInt(1);
            }

            out.close();
            byte[] record = buffer.toByteArray();
            // setRecord replaces record 1 whole, so its new length need not match the placeholder
            // or the previous save. Any failure is swallowed and leaves the old record in place.
            recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Map record layout shared with saveMapState and loadMapState: stage byte, three high scores,
     * current score, visited count, then that many booleans. The default starts at stage 1 with
     * scores 3000, 1500 and 500, score 0 and ten unvisited flags.
     */
    public static void createMapSave() {
        recordStore = openOrCreateStore("ugame_project9_map");

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(1);
            out.writeInt(3000);
            out.writeInt(1500);
            out.writeInt(500);
            out.writeInt(0);
            out.writeInt(10);
            for (int i_0 = 0; i_0 < 10; i_0++) {
                out.writeBoolean(false);
            }

            out.close();
            byte[] record = buffer.toByteArray();
            recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Writes the base record field for field in the order loadStage reads it. The current
     * player.health and player.energy fill the health and ammo fields, so a save keeps the
     * player's exact state.
     */
    private void saveProgress() {
        recordStore = openOrCreateStore("ugame_project9_base");

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeBoolean(savedFlag);
            out.writeInt(savedWave);
            out.writeInt(savedValue);

            out.writeInt(engine.hpBarBase);
            out.writeInt(engine.mpBarBase);
            out.writeInt(player.maxHealth);
            out.writeInt(player.maxEnergy);
            out.writeInt(player.health);
            out.writeInt(player.energy);

            for (int i_0 = 0; i_0 < 4; i_0++) {
            	out.writeBoolean(engine.skillUnlocked[i_0]);
            }

            for (int i_0 = 0; i_0 < 4; i_0++) {
                out.writeInt(engine.slotLevel[i_0]);
            }

            for (int i_0 = 0; i_0 < 4; i_0++) {
                out.writeInt(engine.skillLevels[i_0]);
            }

            out.close();
            byte[] record = buffer.toByteArray();
            recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Writes the map record with the given next stage, then the base record too when saveProg is
     * true. visited must already be allocated by loadMapState.
     */
    private void saveMapState(byte mapState, boolean saveProg) {
        recordStore = openOrCreateStore("ugame_project9_map");

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeByte(mapState);
            out.writeInt(engine.scores[0]);
            out.writeInt(engine.scores[1]);
            out.writeInt(engine.scores[2]);
            out.writeInt(score);
            out.writeInt(visited.length);
            for (int i_0 = 0; i_0 < visited.length; i_0++) {
                out.writeBoolean(visited[i_0]);
            }
            out.close();
            byte[] record = buffer.toByteArray();
            recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
        } catch (Exception ex) {}

        if (saveProg) {
            saveProgress();
        }
    }

    /**
     * Reads the map record in createMapSave's order. A store holding only the one-byte record sets
     * stage from that byte and then throws on the first readInt, leaving scores, score and visited
     * as they were.
     */
    public final void loadMapState() {
        recordStore = openOrCreateStore("ugame_project9_map");
        if (recordStore != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                recordStore.closeRecordStore();
                stage = in.readByte();
                engine.scores[0] = in.readInt();
                engine.scores[1] = in.readInt();
                engine.scores[2] = in.readInt();
                score = in.readInt();
                // visited is replaced by a new array of the stored length, so its size comes from
                // the record.
                visited = new boolean[in.readInt()];
                for (int i_0 = 0; i_0 < visited.length; i_0++) {
                    visited[i_0] = in.readBoolean();
                }
            } catch (Exception ex) {}
        }
        recordStore = null;
    }

    /**
     * Claims the first inactive effect slot as kind 81 in state 0 at px,py, with limits from the
     * map's view size and frame counters reset.
     */
    public final void spawnPickup(int px, int py) {
        for (int i = 0; i < effects.length; i++) {
            if (!effects[i].isActive()) {
                effects[i].init((byte) 81);
                effects[i].setLimits(0, map.viewWidth, 0, map.viewHeight);
                effects[i].setState((byte) 0);
                effects[i].posX = px;
                effects[i].posY = py;
                effects[i].frameIndex = 0;
                effects[i].frameTicks = 0;
                effects[i].syncPosition();
                effects[i].reappearTimer = 1;
                return;
            }
        }
    }
}
