/*
 * Drives every in-game object, from the player and enemies to projectiles, moving platforms,
 * hazards and effects, with a Sprite subclass whose behaviour is chosen by the kind code that init
 * installs. init sets the physics flags, bounds, animation indices, stats and child actors for a
 * kind. setState enters a numbered state and picks its animation. tick then runs that state's
 * movement, hits and transitions once per update. updateAll is the entry point for a root actor:
 * it ticks the children first, then the actor itself, then reads the player's keys. syncPositions
 * and render follow, copying map positions to the sprite and drawing the same two-level tree. All
 * actors share the static game reference and the tile map in StageManager, and positions must be
 * pushed to the sprite with syncPosition before drawing.
 */
import javax.microedition.lcdui.Graphics;


/**
 * A root actor owns its children, and child 1 of the player kind owns a grandchild. Only the
 * root's updateAll, syncPositions and render walk that tree, and only two levels deep, so nothing
 * in this class drives a child on its own.
 */
public final class Actor extends Sprite {
	public Actor parent;
	/**
	 * This is resolved once, when the class is initialised, so _Project.instance and its game
	 * screen must already exist before any Actor is first touched. After that, every actor shares
	 * this one StageManager.
	 */
	private static StageManager game = _Project.instance.game.screen.gameCore;
	public int childCount;
	public Actor[] children;
	/**
	 * The companion is built only for kind 21, as a kind-50 actor playing animation 8. It is
	 * ticked, synced and drawn only while its owner is in state 33 or 34, and release frees it
	 * along with the owner.
	 */
	private Actor companion;
	/**
	 * updateAll reads this while the actor is inactive. A value of 1 switches the actor back on
	 * during the next updateAll pass.
	 */
	public byte reappearTimer;
	/**
	 * Only the length of this table is read, by the enemy death branch in tick, and that length is
	 * two rows.
	 */
	private static byte[][] defaultHits = {
		{20},
		new byte[0]
	};

	/**
	 * blockedLeft stops movement at minX and blockedRight stops it at maxX. minY and maxY are
	 * stored but never tested in this class.
	 */
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;

	public int spawnDelay;
	/**
	 * posX and posY are the map-space position of the feet. Moving up decrements posY, and the
	 * hitbox tests measure height upward from posY, so a larger posY is lower on the map.
	 */
	public int posX;
	public int posY;
	/**
	 * This is the home point that kinds 67 and 68 jump back to before they reappear.
	 */
	public int targetX;
	public int targetY;

	public int health;
	public int energy;
	public int maxHealth;
	public int maxEnergy;

	public int damage;
	public int attackRange;
	public int defense;
	public int healAmount;
	public int restoreAmount;
	public int scoreDropsMin;
	public int scoreDropsMax;

	/**
	 * velX is the horizontal speed in pixels per tick used by walkForward and several states. velY
	 * is the initial rise for jumps, and for kinds 44, 81 and the homing state 32 it is a per-tick
	 * vertical speed.
	 */
	public int velX;
	public int velY;
	public int jumpSpeed;

	/**
	 * This is the horizontal pixels per tick used while jumping, falling or air-attacking. It is
	 * set from jumpSpeed by the jump direction and steered by held keys in updateAll.
	 */
	private int moveSpeed;

	private int frameCount;

	/**
	 * There is one row per combo step. Each row lists six-byte hit records: the animation frame
	 * that triggers the hit, followed by five values passed to applyAreaEffect or tryAttack.
	 */
	private byte[][][] frames;
	/**
	 * There is one row per combo step, holding the pixels the player lunges on each animation
	 * frame. The row is indexed by frameIndex, so it must be at least as long as that combo
	 * animation.
	 */
	private int[][] frameMoves;
	/**
	 * These four fields drive the slide in states 5, 33 and 34. For the first walkLimit ticks the
	 * actor moves velX / speedDivisor pixels away from its facing, and after endTime ticks it
	 * returns to state 0. speedDivisor must be nonzero whenever the slide runs, or the integer
	 * division throws.
	 */
	public byte trackMode;
	public byte walkLimit;
	public byte endTime;
	public byte speedDivisor;

	/**
	 * fallsWhenUnsupported lets fallIfUnsupported start a fall. standsOnFloor and
	 * standsOnPlatforms choose which surfaces isGrounded accepts. solid makes moveX and moveY stop
	 * at walls, ceilings and floors. When movable is false, moveX and moveY do nothing.
	 */
	public boolean fallsWhenUnsupported;
	public boolean standsOnFloor;
	private boolean standsOnPlatforms;
	public boolean solid;
	private boolean movable;
	/**
	 * dormant is set by init and cleared by tick once the player comes near. inactive keeps the AI
	 * off without changing dormancy.
	 */
	public boolean dormant;
	public boolean inactive;
	public int stateTimer;
	public int aiTicks;
	/**
	 * These per-enemy tuning values are rolled in init. idleDelay, walkDelay and attackDelay are
	 * loaded into stateTimer on entering states 0, 1 and 21.
	 */
	public int sightRange;
	public int attackReach;
	public int guardReach;
	public int idleDelay;
	public int walkDelay;
	public int attackDelay;

	/**
	 * These weights are rolled per enemy in init and then turned into running totals at the end of
	 * init.
	 */
	public int weightA;
	public int weightB;
	public int weightC;
	public int weightD;
	public int weightE;
	private int accumA;
	private int accumB;
	private int accumC;
	/**
	 * rising is true from the start of a jump until the actor falls or lands. While it is set,
	 * fallIfUnsupported ignores missing ground.
	 */
	private boolean rising;
	private boolean hurting;
	/**
	 * doubleJumped is cleared only when state 0 is entered while grounded. A second mid-air jump
	 * therefore needs a landing in between.
	 */
	private boolean doubleJumped;
	public boolean ignoreHit;
	/**
	 * spawned marks enemies that hold a slot in game.sceneLayer. The slot is handed back once when
	 * the death animation ends.
	 */
	public boolean spawned;
	public byte kind;
	private byte animWait;
	private byte animSlash1;
	private byte animSlash2;
	private byte animAirSlash;
	public byte animCastWheel;
	public byte animCastThunder;
	private int walkTicks = 0;
	private byte animSlide;
	private byte animIdle;
	private byte animWalk;
	private byte animJumpStart;
	private byte animJumpStartSide;
	private byte animJump;
	private byte animJumpSide;
	private byte animDoubleJump;
	private byte animFall;
	private byte animFallSide;
	private byte animFallFast;
	private byte animLand;
	private byte animHit;
	private byte animKnock;
	private byte animKnockPeak;
	private byte animKnockFall;
	private byte animKnockDown;
	private byte animDeath;
	private byte animGetUp;
	private byte animAirAttack;
	private byte animCombo1;
	private byte animCombo2;
	private byte animCombo3;
	private byte animCombo4;
	private byte animCombo5;
	private byte animSkill;
	private byte animPose;
	/**
	 * attacking marks action states. While it is set, updateInput ignores direction input and
	 * updateAll ignores all player keys.
	 */
	public boolean attacking;
	/**
	 * finished is set on entering death state 31. It stops regeneration and the AI in tick.
	 */
	public boolean finished;
	public byte state;
	/**
	 * setState copies state here on every entry. Branches in state 0 use it, for example to show
	 * the landing or get-up animation.
	 */
	private byte prevState;

	/**
	 * 0 means left, 1 means straight up and 2 means right, as read by setState case 3 when it sets
	 * moveSpeed and facing.
	 */
	private byte jumpDir;
	/**
	 * While knockRising is set, state 6 is still climbing. knockback is the current vertical step
	 * in pixels, or in state 7 the number of ticks before the actor is popped into the air.
	 * knockPush is the sideways pixels per tick.
	 */
	private boolean knockRising;
	private int knockback;
	private int knockPush;

	/**
	 * isGrounded sets this when another actor stands on a kind-47 item showing frame 1. tick
	 * clears it after the item resets.
	 */
	private boolean steppedOn;

	/**
	 * This is the tick counter for the kind-47 item's hold and cooldown phases.
	 */
	private int counter;

	/**
	 * This value is static, so every actor shares it, but only kind 2 decrements it. It is set to
	 * 3 when a combo chain ends, which blocks a new attack from idle for three player ticks.
	 */
	private static int sharedComboTimer;

	/**
	 * comboTimer counts down outside state 21. When it reaches 0, comboIndex resets, so a new
	 * attack within 10 ticks continues the chain.
	 */
	private byte comboTimer;

	public int comboIndex;

	/**
	 * This is the highest comboIndex reached before the chain restarts. It is 2 for kind 2 and
	 * frameCount for every other kind.
	 */
	private int maxCombo;

	private int stateTicks;

	/**
	 * This is the pixels moved per tick by riseStep and fallStep. It shrinks by a third each tick
	 * while rising and grows by a third while falling.
	 */
	private int stepCount;

	/**
	 * Mode 0 maps posX and posY through StageManager to screen coordinates. Mode 1 uses them as
	 * screen coordinates directly. Any other mode leaves the sprite where it is.
	 */
	private byte positionMode;

	/**
	 * This counts ticks between regeneration pulses. It fires once it reaches 20, so one pulse
	 * comes every 21 ticks.
	 */
	private byte chargeTimer;

	/**
	 * This value is static and shared by all player actors. Reaching 10 grants ammo and resets it,
	 * which gives one grant every 11 player ticks.
	 */
	private static byte sharedShotTimer;

	public Actor() {
		parent = null;
	}

	/**
	 * Child actors keep a link to their owner. The kind-13 slash effect reads parent.state, and
	 * the kind-50 marker reads the parent's position.
	 */
	private Actor(Actor owner) {
		parent = owner;
	}

	/**
	 * Puts an actor in its given kind and state, facing right, at the map origin, and sets the
	 * active flag. Callers place it afterwards, as tick does by assigning posX and posY and
	 * calling syncPosition when it launches a child.
	 */
	public static void initActor(Actor actor, byte newKind, byte initialState, int spawnX, int spawnY, byte variant, boolean mirrored, boolean active) {
		actor.init(newKind);
		actor.setState(initialState);
		actor.setFacingLeft(false);
		// Position mode 0 makes syncPosition convert map coordinates to screen coordinates.
		actor.positionMode = 0;
		actor.setActive(active);
		actor.posX = 0;
		actor.posY = 0;
		actor.syncPosition();
		actor.finished = false;
	}

	/**
	 * minX and maxX are the horizontal walls used by blockedLeft and blockedRight; minY and maxY
	 * receive the top and bottom values.
	 */
	public final void setLimits(int left, int right, int top, int bottom) {
		minX = left;
		maxX = right;
		minY = top;
		maxY = bottom;
	}

	/**
	 * Widens the movement walls to the full map, measured in pixels.
	 */
	public final void resetBounds() {
		minX = 0;
		maxX = StageManager.map.pixelWidth;
		minY = 0;
		maxY = StageManager.map.pixelHeight;
	}

	/**
	 * Loads the kind's sprite set from GameScreen.effectPool and sets 1 hp as a default. It then
	 * fills in the physics flags, bounds, animation indices, stats and any children for that kind.
	 * A kind that is not listed keeps only these defaults. This must run before setState or tick,
	 * because both read the animation indices and children set here.
	 */
	public final void init(byte newKind) {
		childCount = 0;
		hurting = false;
		kind = newKind;
		dormant = true;
		ignoreHit = false;
		finished = false;
		inactive = false;
		spawned = false;
		GameScreen.effectPool[newKind].load(newKind);
		maxHealth = 1;
		health = 1;
		if (StageManager.cmdState == 30) {
			setLimits(0, StageManager.map.pixelWidth, 0, StageManager.map.pixelHeight);
		}
		spawnDelay = Rand.next(3);
		switch(newKind) {
		case 2:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = true;
			solid = true;
			movable = true;
			doubleJumped = false;
			setSpriteSet(GameScreen.effectPool[2]);
			// These bounds are replaced by row 0 of LevelData.baseStats a few lines below.
			setBounds(8, 8, 45, 0);
			frameCount = 2;
			frames = new byte[frameCount][][];
			frames[0] = makeFrames(1);
			// Combo step 1 triggers one area hit on animation frame 3. Combo step 2 also triggers
			// on frame 3.
			frames[0][0] = makeFrame(3, 0, 100, 1, 4, 1);
			frames[1] = makeFrames(1);
			frames[1][0] = makeFrame(3, 0, 100, 1, 4, 1);
			frameMoves = new int[frameCount][];
			// Frames 7 to 10 of the first combo each move 4 pixels, a 16-pixel lunge in the facing
			// direction. The second combo's row of 21 stays all zeros, so that step does not move.
			frameMoves[0] = new int[15];
			frameMoves[0][7] = 4;
			frameMoves[0][8] = 4;
			frameMoves[0][9] = 4;
			frameMoves[0][10] = 4;
			frameMoves[1] = new int[21];
			animIdle = 0;
			animSlide = 3;
			animWalk = 2;
			animAirAttack = 17;
			animCombo1 = 11;
			animCombo2 = 12;
			animCombo3 = 13;
			animCombo4 = 14;
			animCombo5 = 21;
			animFall = 7;
			animFallSide = 5;
			animJumpStart = 6;
			animJumpStartSide = 4;
			animJump = 7;
			animJumpSide = 5;
			animFallFast = 9;
			animLand = 26;
			animDoubleJump = 8;
			animPose = 1;
			animKnock = 31;
			animKnockPeak = 32;
			animKnockFall = 33;
			animKnockDown = 34;
			animGetUp = 30;
			animDeath = 34;
			animHit = 10;
			animCastWheel = 20;
			animCastThunder = 18;
			animWait = 24;
			// Child order matters: children[1] (kind 11, which owns a kind-12 child) is read by
			// isGrounded and dropThrough as a platform, and children[2] (kind 13) is the attack
			// effect that follows the player in tick.
			childCount = 3;
			children = new Actor[childCount];

			for(int i = 0; i < children.length; ++i) {
				children[i] = new Actor(this);
			}

			// children[0] is a kind-7 effect, children[1] a kind-11 caster and children[2] the
			// kind-13 slash. All start inactive.
			initActor(children[0], (byte)7, (byte)0, 0, 0, (byte)0, false, false);
			initActor(children[1], (byte)11, (byte)0, 0, 0, (byte)0, false, false);
			initActor(children[2], (byte)13, (byte)0, 0, 0, (byte)0, false, false);
			// Row 0 supplies, in order, four bounds, then health, energy, damage, attackRange,
			// defense, velX, jumpSpeed, velY, healAmount and restoreAmount.
			setBounds(LevelData.baseStats[0][0], LevelData.baseStats[0][1], LevelData.baseStats[0][2], LevelData.baseStats[0][3]);
			maxHealth = LevelData.baseStats[0][4];
			health = LevelData.baseStats[0][4];
			maxEnergy = LevelData.baseStats[0][5];
			energy = LevelData.baseStats[0][5];
			damage = LevelData.baseStats[0][6];
			attackRange = LevelData.baseStats[0][7];
			defense = LevelData.baseStats[0][8];
			velX = LevelData.baseStats[0][9];
			jumpSpeed = LevelData.baseStats[0][10];
			velY = LevelData.baseStats[0][11];
			healAmount = LevelData.baseStats[0][12];
			restoreAmount = LevelData.baseStats[0][13];
			break;
		case 3:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = true;
			solid = true;
			movable = true;
			doubleJumped = false;
			setSpriteSet(GameScreen.effectPool[3]);
			setBounds(14, 8, 65, 0);
			animIdle = 0;
			animSkill = 0;
			// The three kind-7 children form a pool. In state 23, the first inactive one is
			// launched.
			childCount = 3;
			children = new Actor[childCount];

			for(int i = 0; i < children.length; ++i) {
				children[i] = new Actor(this);
				initActor(children[i], (byte)7, (byte)0, 0, 0, (byte)0, false, false);
			}
			break;
		case 7:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = true;
			solid = true;
			movable = true;
			doubleJumped = false;
			setSpriteSet(GameScreen.effectPool[7]);
			setBounds(14, 8, 65, 0);
			animIdle = 0;
			animSkill = 0;
			break;
		case 11:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = true;
			solid = true;
			movable = true;
			doubleJumped = false;
			setSpriteSet(GameScreen.effectPool[11]);
			setBounds(20, 25, 20, 0);
			animWalk = 1;
			animSkill = 0;
			// The single kind-12 child starts in state 1. When activated, it walks forward as a
			// moving platform.
			childCount = 1;
			children = new Actor[childCount];

			for(int i = 0; i < children.length; ++i) {
				children[i] = new Actor(this);
				initActor(children[i], (byte)12, (byte)1, 0, 0, (byte)0, false, false);
			}
			break;
		case 12:
			fallsWhenUnsupported = false;
			standsOnFloor = true;
			standsOnPlatforms = false;
			solid = true;
			movable = true;
			doubleJumped = false;
			velX = 8;
			setSpriteSet(GameScreen.effectPool[12]);
			setBounds(20, 25, 28, 0);
			animIdle = 1;
			animWalk = 1;
			animSkill = 0;
			break;
		case 13:
			fallsWhenUnsupported = false;
			standsOnFloor = true;
			standsOnPlatforms = false;
			solid = true;
			movable = true;
			doubleJumped = false;
			setSpriteSet(GameScreen.effectPool[13]);
			setBounds(20, 25, 28, 0);
			animSlash1 = 0;
			animSlash2 = 1;
			animAirSlash = 4;
			break;
		case 21:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = true;
			solid = true;
			movable = true;
			setSpriteSet(GameScreen.effectPool[21]);
			setBounds(8, 8, 48, 0);
			// Each enemy rolls its own delays, so enemies of one kind drift out of step with each
			// other.
			idleDelay = 8 + Rand.next(4);
			walkDelay = 4 + Rand.next(2);
			attackDelay = 9 + Rand.next(2);
			weightA = 10 + Rand.next(5);
			weightB = 40 + Rand.next(10);
			weightC = 30 + Rand.next(5);
			// When the three weights sum to less than 100, two random picks each add half of the
			// remaining shortfall. For example, A=12, B=45, C=32 sums to 89. The first pick adds
			// 5, giving 94, and the second adds 3, giving 97. The sum can stay below 100, but it
			// never exceeds it.
			if (weightA + weightB + weightC < 100) {

				for(int i = 0; i < 2; ++i) {
					switch(Rand.next(3)) {
					case 0:
						weightA += (100 - (weightA + weightB + weightC)) / 2;
						break;
					case 1:
						weightB += (100 - (weightA + weightB + weightC)) / 2;
						break;
					case 2:
						weightC += (100 - (weightA + weightB + weightC)) / 2;
						break;
					default:
						break;
					}
				}
			}

			// sightRange and attackReach are rolled per enemy here. Neither is read in this class.
			sightRange = 35 + Rand.next(20);
			attackReach = 20 + Rand.next(60);
			frameCount = 1;
			frames = new byte[frameCount][][];
			frames[0] = makeFrames(1);
			// The one attack record fires tryAttack on animation frame 3.
			frames[0][0] = makeFrame(3, 0, 100, 3, 4, 4);
			animIdle = 4;
			animWalk = 0;
			animHit = 2;
			animCombo1 = 1;
			animFall = 0;
			animKnock = 2;
			animKnockPeak = 2;
			animKnockFall = 2;
			animKnockDown = 2;
			animJumpStart = 0;
			animJump = 0;
			animFallFast = 0;
			animLand = 0;
			animGetUp = 2;
			animDeath = 3;
			// The companion hovers above this enemy with animation 8. See the kind-50 branch in
			// tick.
			companion = new Actor(this);
			initActor(companion, (byte)50, (byte)0, 0, 0, (byte)0, false, true);
			companion.setAnim(8);
			// Ties this enemy to stat slot 2 of GameScreen.statSheet. The other enemy kinds use
			// their own slot numbers.
			GameScreen.statSheet.bind((byte)2, this);
			break;
		case 22:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = true;
			solid = true;
			movable = true;
			setSpriteSet(GameScreen.effectPool[22]);
			setBounds(8, 8, 65, 0);
			idleDelay = 8 + Rand.next(4);
			walkDelay = 4 + Rand.next(2);
			attackDelay = 9 + Rand.next(2);
			// This uses the same recipe as kind 21, with a lower base for weightB and a higher
			// base for weightC.
			weightA = 10 + Rand.next(5);
			weightB = 20 + Rand.next(10);
			weightC = 50 + Rand.next(5);
			if (weightA + weightB + weightC < 100) {

				for(int i = 0; i < 2; ++i) {
					switch(Rand.next(3)) {
					case 0:
						weightA += (100 - (weightA + weightB + weightC)) / 2;
						break;
					case 1:
						weightB += (100 - (weightA + weightB + weightC)) / 2;
						break;
					case 2:
						weightC += (100 - (weightA + weightB + weightC)) / 2;
						break;
					default:
						break;
					}
				}
			}

			sightRange = 35 + Rand.next(20);
			attackReach = 20 + Rand.next(60);
			frameCount = 1;
			frames = new byte[frameCount][][];
			frames[0] = makeFrames(1);
			frames[0][0] = makeFrame(3, 0, 100, 3, 4, 4);
			animIdle = 5;
			animWalk = 1;
			animHit = 2;
			animCombo1 = 0;
			animFall = 0;
			animKnock = 2;
			animKnockPeak = 2;
			animKnockFall = 2;
			animKnockDown = 2;
			animJumpStart = 0;
			animJump = 0;
			animFallFast = 0;
			animLand = 0;
			animGetUp = 2;
			animDeath = 4;
			GameScreen.statSheet.bind((byte)5, this);
			break;
		case 23:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = true;
			solid = true;
			movable = true;
			setSpriteSet(GameScreen.effectPool[23]);
			setBounds(8, 8, 65, 0);
			idleDelay = 8 + Rand.next(4);
			walkDelay = 4 + Rand.next(2);
			attackDelay = 9 + Rand.next(2);
			weightA = 10 + Rand.next(5);
			weightB = 20 + Rand.next(10);
			weightC = 50 + Rand.next(5);
			if (weightA + weightB + weightC < 100) {

				for(int i = 0; i < 2; ++i) {
					switch(Rand.next(3)) {
					case 0:
						weightA += (100 - (weightA + weightB + weightC)) / 2;
						break;
					case 1:
						weightB += (100 - (weightA + weightB + weightC)) / 2;
						break;
					case 2:
						weightC += (100 - (weightA + weightB + weightC)) / 2;
						break;
					default:
						break;
					}
				}
			}

			sightRange = 35 + Rand.next(20);
			attackReach = 20 + Rand.next(60);
			frameCount = 1;
			frames = new byte[frameCount][][];
			frames[0] = makeFrames(1);
			frames[0][0] = makeFrame(16, 0, 100, 3, 4, 4);
			animIdle = 1;
			animWalk = 2;
			animHit = 3;
			animCombo1 = 0;
			animFall = 0;
			animKnock = 3;
			animKnockPeak = 3;
			animKnockFall = 3;
			animKnockDown = 3;
			animJumpStart = 0;
			animJump = 0;
			animFallFast = 0;
			animLand = 0;
			animGetUp = 3;
			animDeath = 4;
			GameScreen.statSheet.bind((byte)4, this);
			break;
		case 26:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = true;
			solid = true;
			movable = true;
			setSpriteSet(GameScreen.effectPool[26]);
			setBounds(15, 15, 55, 0);
			idleDelay = 8 + Rand.next(4);
			walkDelay = 4 + Rand.next(2);
			attackDelay = 9 + Rand.next(2);
			weightA = 10 + Rand.next(5);
			weightB = 20 + Rand.next(10);
			weightC = 50 + Rand.next(5);
			if (weightA + weightB + weightC < 100) {

				for(int i = 0; i < 2; ++i) {
					switch(Rand.next(3)) {
					case 0:
						weightA += (100 - (weightA + weightB + weightC)) / 2;
						break;
					case 1:
						weightB += (100 - (weightA + weightB + weightC)) / 2;
						break;
					case 2:
						weightC += (100 - (weightA + weightB + weightC)) / 2;
						break;
					default:
						break;
					}
				}
			}

			sightRange = 35 + Rand.next(20);
			// This kind's reach starts at 67, unlike the 20-based reach of the other enemies.
			attackReach = 67 + Rand.next(10);
			frameCount = 1;
			frames = new byte[frameCount][][];
			frames[0] = makeFrames(1);
			frames[0][0] = makeFrame(1, 0, 100, 3, 4, 4);
			animIdle = 0;
			animWalk = 5;
			animHit = 2;
			animCombo1 = 1;
			animFall = 0;
			animKnock = 2;
			animKnockPeak = 2;
			animKnockFall = 2;
			animKnockDown = 2;
			animJumpStart = 0;
			animJump = 0;
			animFallFast = 0;
			animLand = 0;
			animGetUp = 2;
			animDeath = 3;
			childCount = 1;
			children = new Actor[childCount];

			for(int i = 0; i < children.length; ++i) {
				children[i] = new Actor(this);
			}

			// The kind-27 child is the projectile fired on frame 1 of the attack animation.
			initActor(children[0], (byte)27, (byte)0, 0, 0, (byte)0, false, false);
			GameScreen.statSheet.bind((byte)3, this);
			break;
		case 27:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = true;
			// The projectile flies 16 pixels per tick and does 13 damage.
			velX = 16;
			setSpriteSet(GameScreen.effectPool[27]);
			setBounds(3, 3, 3, 3);
			damage = 13;
			animIdle = 6;
			animWalk = 4;
			break;
		case 36:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = true;
			solid = true;
			movable = true;
			setSpriteSet(GameScreen.effectPool[36]);
			setBounds(8, 8, 65, 0);
			idleDelay = 8 + Rand.next(4);
			walkDelay = 4 + Rand.next(2);
			attackDelay = 9 + Rand.next(2);
			weightA = 10 + Rand.next(5);
			weightB = 20 + Rand.next(10);
			weightC = 50 + Rand.next(5);
			if (weightA + weightB + weightC < 100) {

				for(int i = 0; i < 2; ++i) {
					switch(Rand.next(3)) {
					case 0:
						weightA += (100 - (weightA + weightB + weightC)) / 2;
						break;
					case 1:
						weightB += (100 - (weightA + weightB + weightC)) / 2;
						break;
					case 2:
						weightC += (100 - (weightA + weightB + weightC)) / 2;
						break;
					default:
						break;
					}
				}
			}

			sightRange = 35 + Rand.next(20);
			attackReach = 20 + Rand.next(60);
			frameCount = 1;
			frames = new byte[frameCount][][];
			// This attack carries two hit records, on animation frames 10 and 14.
			frames[0] = makeFrames(2);
			frames[0][0] = makeFrame(10, 0, 100, 3, 4, 4);
			frames[0][1] = makeFrame(14, 0, 100, 3, 4, 4);
			animIdle = 0;
			animWalk = 1;
			animHit = 1;
			animCombo1 = 3;
			animFall = 0;
			animKnock = 0;
			animKnockPeak = 0;
			animKnockFall = 0;
			animKnockDown = 0;
			animJumpStart = 0;
			animJump = 0;
			animFallFast = 0;
			animLand = 0;
			animGetUp = 0;
			animDeath = 4;
			GameScreen.statSheet.bind((byte)7, this);
			break;
		case 41:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = false;
			doubleJumped = false;
			// Kinds 41 and 42 are fixed props. When movable is false, moveX and moveY have no
			// effect.
			setBounds(25, 0, 30, 0);
			setSpriteSet(GameScreen.effectPool[41]);
			animIdle = 0;
			animDeath = 1;
			break;
		case 42:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = false;
			doubleJumped = false;
			setBounds(24, 0, 30, 0);
			setSpriteSet(GameScreen.effectPool[42]);
			animIdle = 0;
			animDeath = 1;
			break;
		case 43:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = true;
			doubleJumped = false;
			setBounds(5, 5, 5, 5);
			setSpriteSet(GameScreen.effectPool[43]);
			animWalk = 1;
			animIdle = 0;
			animDeath = 2;
			childCount = 1;
			children = new Actor[childCount];

			for(int i = 0; i < children.length; ++i) {
				children[i] = new Actor(this);
			}

			// The kind-44 child is launched upward once this actor's animation finishes.
			initActor(children[0], (byte)44, (byte)0, 0, 0, (byte)0, false, false);
			break;
		case 44:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = true;
			movable = true;
			doubleJumped = false;
			// This kind rises 10 pixels per tick in state 1, checking for a hit after each pixel.
			velY = 10;
			setBounds(5, 5, 5, 5);
			setSpriteSet(GameScreen.effectPool[44]);
			damage = 6;
			animWalk = 1;
			animIdle = 0;
			animDeath = 2;
			break;
		case 47:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = false;
			doubleJumped = false;
			// This is a platform-like item. isGrounded and the kind-47 branch of tick work
			// together on it.
			setBounds(0, 32, 0, 32);
			setSpriteSet(GameScreen.effectPool[47]);
			damage = 10;
			animIdle = 0;
			break;
		case 50:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = false;
			setSpriteSet(GameScreen.effectPool[50]);
			setBounds(0, 0, 0, 0);
			break;
		case 56:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = false;
			doubleJumped = false;
			setBounds(20, 20, 20, 0);
			setSpriteSet(GameScreen.effectPool[56]);
			animIdle = 0;
			break;
		case 57:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = false;
			doubleJumped = false;
			setBounds(20, 20, 20, 0);
			setSpriteSet(GameScreen.effectPool[57]);
			animIdle = 0;
			break;
		case 66:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = false;
			doubleJumped = false;
			setBounds(10, 10, 20, 0);
			setSpriteSet(GameScreen.effectPool[66]);
			damage = 4;
			animIdle = 0;
			break;
		case 67:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = false;
			solid = true;
			movable = true;
			doubleJumped = false;
			setBounds(13, 13, 35, 0);
			setSpriteSet(GameScreen.effectPool[67]);
			// This kind waits, then drops. A landing kills it, and it then reappears at its target
			// point.
			damage = 31;
			velX = 8;
			animIdle = 1;
			animFall = 0;
			animFallFast = 0;
			animLand = 0;
			animDeath = 2;
			break;
		case 68:
			fallsWhenUnsupported = true;
			standsOnFloor = true;
			standsOnPlatforms = false;
			solid = true;
			movable = true;
			doubleJumped = false;
			setBounds(13, 13, 30, 0);
			setSpriteSet(GameScreen.effectPool[68]);
			damage = 4;
			velX = 8;
			animIdle = 0;
			animFall = 0;
			animFallFast = 0;
			animLand = 0;
			animWalk = 1;
			break;
		case 76:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = false;
			setSpriteSet(GameScreen.effectPool[76]);
			setBounds(0, 0, 0, 0);
			break;
		case 80:
			fallsWhenUnsupported = false;
			standsOnFloor = true;
			standsOnPlatforms = true;
			solid = true;
			movable = true;
			setSpriteSet(GameScreen.effectPool[80]);
			setBounds(40, 40, 90, 0);
			// This is the boss. It has its own health and uses the animations for the three attack
			// choices in state 23.
			maxHealth = 4500;
			health = 4500;
			damage = 9;
			animIdle = 0;
			animWalk = 0;
			animHit = 5;
			animCombo1 = 1;
			animFall = 0;
			animKnock = 2;
			animKnockPeak = 2;
			animKnockFall = 2;
			animKnockDown = 2;
			animJumpStart = 0;
			animJump = 0;
			animFallFast = 0;
			animLand = 0;
			animGetUp = 2;
			animDeath = 14;
			animSkill = 3;
			break;
		case 81:
			fallsWhenUnsupported = false;
			standsOnFloor = true;
			standsOnPlatforms = false;
			solid = true;
			movable = true;
			setSpriteSet(GameScreen.effectPool[81]);
			// This projectile is aimed at the player when its launch animation ends.
			setBounds(15, 15, 15, 15);
			damage = 12;
			animIdle = 6;
			animWalk = 8;
			break;
		case 82:
			fallsWhenUnsupported = false;
			standsOnFloor = false;
			standsOnPlatforms = false;
			solid = false;
			movable = true;
			doubleJumped = false;
			setBounds(25, 25, 60, 0);
			setSpriteSet(GameScreen.effectPool[82]);
			velX = 4;
			velY = 1;
			animIdle = 0;
			break;
		default:
			break;
		}

		// Only kind 2 uses a two-step chain. Every other kind's chain is as long as its frame
		// table, which is one step for the enemies here.
		switch(kind) {
		case 2:
			maxCombo = 2;
			break;
		default:
			maxCombo = frameCount;
			break;
		}

		// running totals of the action weights
		weightB += weightA;
		weightC += weightB;
		weightD += weightC;
		weightE += weightD;
		accumA += weightE;
		accumB += accumA;
		accumC += accumB;
	}

	/**
	 * Each row made here is replaced by a makeFrame record before it is read.
	 */
	private static byte[][] makeFrames(int count) {
		return new byte[count][4];
	}

	/**
	 * Only frame, type and power come from the arguments. Positions 1, 2 and 4 are always 0, 100
	 * and 4.
	 */
	private static byte[] makeFrame(int frame, int offset, int chance, int type, int range, int power) {
		return new byte[]{(byte)frame, 0, 100, (byte)type, 4, (byte)power};
	}

	/**
	 * Input 3 turns the actor left and input 4 turns it right. Any nonzero input enters walk state
	 * 1, but only when the actor is not attacking.
	 */
	public final void updateInput(byte input) {
		if (!attacking && input != 0) {
			if (input == 3) {
				if (!isFacingLeft()) {
					setFacingLeft(true);
				}
			} else if (input == 4 && isFacingLeft()) {
				setFacingLeft(false);
			}

			if (state != 1) {
				setState((byte)1);
			}
		}

	}

	/**
	 * On the ground this starts the windup in state 2, unless the actor has just left it. In the
	 * air it performs the single double jump, which needs keycard 3 from the game.
	 */
	public final void jumpInput(byte direction) {
		if (isGrounded()) {
			if (prevState != 2 || !isGrounded()) {
				jumpDir = direction;
				setState((byte)2);
				return;
			}
		} else if (game.hasKeycard((byte)3) && !doubleJumped) {
			syncPosition();
			doubleJumped = true;
			jumpDir = direction;
			setState((byte)3);
		}

	}

	/**
	 * A positive force lifts the actor that many pixels at once, then climbs while halving. A
	 * force of zero or less pops it up 3 pixels and lets it fall straight away.
	 */
	public final void hitBy(int force, int push) {
		if (force > 0) {
			knockRising = true;
		} else {
			force = 3;
			knockRising = false;
		}

		knockback = force;
		knockPush = push;
		moveY(-force, true);
		setState((byte)6);
	}

	/**
	 * Nudges the actor up one pixel and slides it sideways for the given number of ticks in state
	 * 7.
	 */
	public final void knockSideways(int duration, int push) {
		--posY;
		knockback = duration;
		knockPush = push;
		setState((byte)7);
	}

	/**
	 * Slams the actor downward knockPush pixels per tick in state 8 until it lands.
	 */
	public final void setKnockback(int push) {
		knockPush = push;
		setState((byte)8);
	}

	/**
	 * Resets frameIndex, frameTicks and stateTicks, records prevState, and applies the new state's
	 * animation and flags. A case can redirect with continue, for example to death when health is
	 * 0 or to idle when the combo chain is exhausted. The loop then runs again with the new state.
	 */
	public final void setState(byte newState) {
		while(true) {
			stateTicks = 0;
			frameIndex = 0;
			frameTicks = 0;
			prevState = state;
			switch(newState) {
			case 0:
				// Any kind other than 2 that is asked to idle with no health dies instead.
				if (kind != 2 && health == 0) {
					newState = 31;
					continue;
				}
				attacking = false;
				knockRising = false;
				switch(kind) {
				case 2:
					// Clearing this lets the next air attack in state 22 land a hit again.
					game.airHitDone = false;
					// Jump state is cleared only on solid ground. Idling in mid-air keeps
					// doubleJumped.
					if (isGrounded()) {
						rising = false;
						doubleJumped = false;
						jumpDir = 1;
						moveSpeed = 0;
					}

					switch(prevState) {
					case 1:
						setAnim(animIdle);
						break;
					case 4:
						setAnim(animLand);
						break;
					case 9:
						setAnim(animGetUp);
						break;
					default:
						setAnim(animIdle);
						break;
					}

					if (health == 0) {
						newState = 31;
						continue;
					}
					break;
				case 3:
				case 7:
				case 11:
				case 12:
				case 13:
				case 23:
				case 36:
				case 43:
				case 44:
				case 47:
				case 66:
				case 67:
				case 76:
				case 82:
					setAnim(animIdle);
					break;
				case 80:
					setAnim(animIdle);
					// The boss idles for 5 before its next AI decision. Other enemies use their
					// own idleDelay.
					stateTimer = 5;
					break;
				default:
					rising = false;
					if (prevState == 9) {
						setAnim(animGetUp);
					} else {
						faceTarget();
						setAnim(animIdle);
					}

					stateTimer = idleDelay;
					break;
				}
				break;
			case 1:
				walkTicks = 0;
				attacking = false;
				setAnim(animWalk);
				stateTimer = walkDelay;
				break;
			case 2:
				attacking = true;
				switch(kind) {
				case 2:
					// A straight-up jump uses its own windup animation; a sideways jump uses the
					// side version.
					if (jumpDir == 1) {
						setAnim(animJumpStart);
						break;
					}
					setAnim(animJumpStartSide);
					break;
				default:
					setAnim(animJumpStart);
					break;
				}
				break;
			case 3:
				rising = true;
				attacking = false;
				// Jump direction becomes horizontal speed: left gives -jumpSpeed, up gives 0 and
				// right gives jumpSpeed.
				switch(jumpDir) {
				case 0:
					setFacingLeft(true);
					moveSpeed = -jumpSpeed;
					break;
				case 1:
					moveSpeed = 0;
					break;
				case 2:
					setFacingLeft(false);
					moveSpeed = jumpSpeed;
					break;
				default:
					break;
				}

				switch(kind) {
				case 2:
					if (!doubleJumped) {
						// A double jump rises with half the initial speed.
						stepCount = velY;
					} else {
						stepCount = velY / 2;
					}

					if (jumpDir == 1) {
						setAnim(animJump);
					} else {
						setAnim(animJumpSide);
					}

					// The state is stored before calling tick, so that tick runs the first rise
					// step at once and the actor is lifted off the floor within this call.
					state = newState;
					if (isGrounded()) {
						tick();
						return;
					}
					break;
				default:
					stepCount = velY;
					setAnim(animJump);
					state = newState;
					if (isGrounded()) {
						tick();
						return;
					}
					break;
				}
				break;
			case 4:
				rising = false;
				// Falling out of an air attack keeps the attack animation playing.
				if (state != 22) {
					setAnim(animFall);
				}

				// Initial fall speed; fallStep grows it by a third per tick and caps it at 48: 8,
				// 10, 13, 17, 22, 29, 38, then 48.
				stepCount = 8;
				break;
			case 5:
				attacking = true;
				setAnim(animHit);
				break;
			case 6:
				attacking = true;
				setAnim(animKnock);
				break;
			case 7:
				attacking = true;
				setAnim(animKnock);
				break;
			case 8:
				attacking = true;
				setAnim(animKnockFall);
				break;
			case 9:
				attacking = true;
				setAnim(animKnockDown);
				break;
			case 10:
				setAnim(animPose);
				break;
			case 11:
				attacking = true;
				faceTarget();
			// State 11 falls through to state 32's walk animation after facing the player.
			case 32:
				setAnim(animWalk);
				break;
			case 21:
				attacking = true;
				switch(kind) {
				case 2:
					// comboIndex advances up to maxCombo, so in state 21 it is always at least 1
					// and at most maxCombo; the comboIndex - 1 lookups into frames and frameMoves
					// rely on this. For the frame-table kinds maxCombo equals frameCount, the
					// number of rows in frames.
					if (comboIndex + 1 <= maxCombo) {
						++comboIndex;
						comboTimer = 10;
						break;
					}
					comboIndex = 0;
					comboTimer = 0;
					sharedComboTimer = 3;
					newState = 0;
					continue;
				default:
					if (comboIndex + 1 <= maxCombo) {
						++comboIndex;
						comboTimer = 10;
						break;
					}
					comboIndex = 0;
					comboTimer = 0;
					newState = 0;
					continue;
				}

				// For the player, steps 1 and 2 also restart the kind-13 slash effect at the
				// player's position, facing the same way. reappearTimer 1 makes it visible on the
				// next update.
				switch(comboIndex) {
				case 1:
					switch(kind) {
					case 2:
						setAnim(animCombo1);
						syncPosition();
						children[2].posX = posX;
						children[2].posY = posY;
						children[2].syncPosition();
						children[2].setState((byte)0);
						children[2].setAnim(0);
						children[2].setFacingLeft(isFacingLeft());
						children[2].reappearTimer = 1;
						break;
					default:
						setAnim(animCombo1);
						break;
					}
					break;
				case 2:
					switch(kind) {
					case 2:
						setAnim(animCombo2);
						syncPosition();
						children[2].posX = posX;
						children[2].posY = posY;
						children[2].setState((byte)0);
						children[2].syncPosition();
						children[2].setAnim(children[2].animSlash2);
						children[2].setFacingLeft(isFacingLeft());
						children[2].reappearTimer = 1;
						break;
					default:
						setAnim(animCombo2);
						break;
					}
					break;
				case 3:
					switch(kind) {
					case 2:
						setAnim(animCombo3);
						break;
					default:
						setAnim(animCombo3);
						break;
					}
					break;
				case 4:
					switch(kind) {
					case 2:
						setAnim(animCombo4);
						break;
					default:
						setAnim(animCombo4);
						break;
					}
					break;
				case 5:
					setAnim(animCombo5);
					break;
				default:
					break;
				}

				// This enemy delay is also loaded for the player, who does not roll an
				// attackDelay.
				stateTimer = attackDelay;
				break;
			case 22:
				attacking = true;
				switch(kind) {
				case 2:
					setAnim(animAirAttack);
					syncPosition();
					children[2].posX = posX;
					children[2].posY = posY;
					children[2].setState((byte)0);
					children[2].setAnim(children[2].animAirSlash);
					children[2].setFacingLeft(isFacingLeft());
					children[2].reappearTimer = 1;
					break;
				default:
					setAnim(animAirAttack);
					break;
				}
				break;
			case 23:
				attacking = true;
				setAnim(animSkill);
				break;
			case 24:
				attacking = true;
				setAnim(0);
				break;
			case 25:
				attacking = true;
				setAnim(0);
				break;
			case 31:
				attacking = true;
				finished = true;
				switch(kind) {
				case 2:
					setAnim(animDeath);
					// The player's death shows only the last frame of its animation.
					setFrame(getFrameCount() - 1);
					break;
				default:
					setAnim(animDeath);
					break;
				}
				break;
			case 33:
				attacking = true;
				setAnim(animHit);
				break;
			case 34:
				attacking = true;
				setAnim(animHit);
				break;
			default:
				break;
			}

			state = newState;
			return;
		}
	}

	/**
	 * Runs one update of the actor. It handles regeneration, wakes or runs the enemy AI, and then
	 * runs the current state. Most states end with break update, which skips the shared
	 * advanceFrame after the switch. States that use break or break states get one extra
	 * advanceFrame. Every path that does not return keeps the slash effect on the player, counts
	 * down the combo timer and increments frameTicks.
	 */
	private void tick() {
		if (!game.isInDanger()) {
			if (!finished && health > 0) {
				switch(kind) {
				case 2:
					if (sharedShotTimer >= 10) {
						// The ammo amount comes from LevelTables.ammoRegen, indexed by the
						// engine's slot level 2.
						game.addAmmo(LevelTables.ammoRegen[game.engine.slotLevel[2]][0]);
						sharedShotTimer = 0;
						break;
					}
					++sharedShotTimer;
					break;
				default:
					break;
				}
			}

			if (!finished && chargeTimer >= 20 && health > 0) {
				chargeTimer = 0;
				switch(kind) {
				case 2:
					// The player's pulse goes through the game: it heals by getHealAmount and adds
					// twice getRestoreAmount as ammo.
					game.healHp(game.getHealAmount());
					game.addAmmo(game.getRestoreAmount() << 1);
					break;
				case 21:
				case 22:
				case 23:
				case 26:
					// Enemy health and energy are topped up and clamped to their maximums. For
					// example, with health 95, healAmount 10 and maxHealth 100, health becomes
					// 100.
					if (health + healAmount <= maxHealth) {
						health += healAmount;
					} else {
						health = maxHealth;
					}

					if (energy + restoreAmount <= maxEnergy) {
						energy += restoreAmount;
						break;
					}
					energy = maxEnergy;
					break;
				default:
					break;
				}
			} else {
				++chargeTimer;
			}
		}

		switch(kind) {
		case 2:
			if (sharedComboTimer > 0) {
				--sharedComboTimer;
			}
			break;
		case 21:
		case 22:
		case 23:
		case 26:
		case 36:
			if (!finished) {
				// Enemies start with dormant set by init and stay dormant until the player comes
				// within screenWidth - 50 horizontally; the AI then runs from the next tick. An
				// open dialog also pauses the AI.
				if (!dormant && !inactive && !game.engine.battleMenu.isOpen()) {
					game.updateEnemyAi(this);
					break;
				}

				if (StageManager.distanceX(this, game.player) < GameCanvas.width - 50) {
					dormant = false;
				}
			}
			break;
		case 80:
			if (!finished) {
				// The boss acts only while its feet are higher than the player's, that is, while
				// its posY is smaller.
				if (!dormant && !inactive && !game.engine.battleMenu.isOpen() && posY < game.player.posY) {
					game.updateSniperAi(this);
					break;
				}

				if (StageManager.distanceX(this, game.player) < GameCanvas.width - 50) {
					dormant = false;
				}
			}
			break;
		default:
			break;
		}

		// "break states" ends the state switch and still advances the animation; "break update" skips that
		update: {
			states:
			switch(state) {
			case 0:
				switch(kind) {
				case 2:
					// The idle branches chain in order. The landing and get-up animations play
					// once and then hand over to the idle loop. The slide animation moves 3 pixels
					// per tick while it plays.
					if (currentAnim() == animLand) {
						if (isAnimDone()) {
							setAnim(animIdle);
						} else {
							advanceFrame();
							fallIfUnsupported();
						}
					}

					if (currentAnim() == animSlide) {
						if (isAnimDone()) {
							setAnim(animIdle);
						} else {
							if (isFacingLeft()) {
								moveX(-3);
							} else {
								moveX(3);
							}

							advanceFrame();
						}
					}

					if (currentAnim() == animGetUp) {
						if (isAnimDone()) {
							setAnim(animIdle);
						} else {
							advanceFrame();
						}
					}

					if (currentAnim() == animIdle) {
						advanceFrame();
						fallIfUnsupported();
					}

					// The wait animation is advanced by the shared advanceFrame after the switch.
					if (currentAnim() == animWait) {
						break states;
					}
					break;
				case 7:
					// The kind-7 effect hits every tick that it is shown in state 0, until its
					// animation ends.
					game.applyAreaEffect(this, (byte)0, (byte)100, (byte)4, (byte)1, (byte)2);
					if (isAnimDone()) {
						setActive(false);
						break;
					}
					advanceFrame();
					break;
				case 12:
					game.applyAreaEffect(this, (byte)0, (byte)100, (byte)4, (byte)1, (byte)2);
					advanceFrame();
					// A stopped kind-12 platform disappears after 30 ticks in state 0.
					if (frameTicks > 30) {
						setActive(false);
					}
					break;
				case 13:
					if (!isAnimDone()) {
						advanceFrame();
					} else {
						setActive(false);
					}

					// The effect hides itself as soon as the parent leaves states 21 and 23,
					// unless it is playing the air-slash animation started by the air attack.
					if (parent.state != 21 && currentAnim() != animAirSlash && parent.state != 23) {
						setActive(false);
					}
					break;
				case 27:
					if (isAnimDone()) {
						setActive(false);
						break;
					}
					advanceFrame();
					break;
				case 41:
				case 42:
				case 80:
					advanceFrame();
					break;
				case 43:
					// After a delay of 25 ticks, the launcher returns to idle once its animation
					// ends. It then fires its kind-44 child from 20 pixels above itself.
					if (frameTicks > 25) {
						if (isAnimDone()) {
							setState((byte)0);
							children[0].posX = posX;
							children[0].posY = posY - 20;
							children[0].syncPosition();
							children[0].setState((byte)1);
							children[0].setActive(true);
						} else {
							advanceFrame();
						}
					}
					break;
				case 47:
					if (getFrame() == 1) {
						// Frame 1 holds while steppedOn is set by someone standing on it; after 10
						// such ticks the animation moves on. Once done it waits 50 ticks, then
						// resets to state 0 and clears the flag.
						if (steppedOn) {
							if (counter + 1 < 10) {
								++counter;
							} else {
								advanceFrame();
								counter = 0;
							}
						}
						break;
					}

					if (isAnimDone()) {
						if (counter + 1 < 50) {
							++counter;
							break;
						}
						counter = 0;
						steppedOn = false;
						setState((byte)0);
						break;
					}
					advanceFrame();
					break;
				case 50:
					switch(currentAnim()) {
					case 8:
						// The marker sits 5 pixels above the owner's head and stays on animation 8
						// without ending.
						posX = parent.posX;
						posY = parent.posY - parent.height - 5;
						syncPosition();
						break states;
					default:
						if (isAnimDone()) {
							setActive(false);
							break;
						}
						advanceFrame();
						break;
					}
					break;
				case 56:
				case 57:
					// These effects stay on the player until their animation ends.
					posX = game.player.posX;
					posY = game.player.posY;
					syncPosition();
					if (isAnimDone()) {
						setActive(false);
						break;
					}
					advanceFrame();
					break;
				case 66:
					// This hazard tests a hit every tick and never advances its animation.
					game.tryAttack(this, (byte)-1, (byte)100, (byte)1, (byte)4, (byte)2);
					break;
				case 67:
					// When its animation ends, this kind waits 15 more ticks and then drops.
					if (isAnimDone()) {
						if (frameTicks > 15) {
							setState((byte)4);
						}
						break;
					}
					advanceFrame();
					break;
				case 76:
					advanceFrame();
					break;
				case 81:
					switch(currentAnim()) {
					case 6:
						if (isAnimDone()) {
							setAnim(7);
							break;
						}
						advanceFrame();
						break;
					case 7:
						if (isAnimDone()) {
							setState((byte)1);
							// The speed is set so the projectile covers the distance in about 16
							// ticks. For example, with posX 200 and the player at 40, velX is 10
							// and it faces left. velY is set only when the player is lower,
							// otherwise it keeps its previous value. Both speeds are at least 1.
							if (posX > game.player.posX) {
								velX = (posX - game.player.posX) / 16;
								setFacingLeft(true);
							} else {
								velX = (game.player.posX - posX) / 16;
								setFacingLeft(false);
							}

							if (posY < game.player.posY) {
								velY = (game.player.posY - posY) / 16;
							}

							if (velX == 0) {
								velX = 1;
							}

							if (velY == 0) {
								velY = 1;
							}
							break;
						}
						advanceFrame();
						break;
					default:
						break;
					}
					break;
				default:
					if (currentAnim() == animGetUp && isAnimDone()) {
						setAnim(animIdle);
					} else {
						advanceFrame();
					}

					fallIfUnsupported();
					break;
				}
				break update;
			case 1:
				advanceFrame();
				fallIfUnsupported();
				++walkTicks;
				switch(kind) {
				case 12:
					game.applyAreaEffect(this, (byte)0, (byte)100, (byte)4, (byte)1, (byte)2);
					walkForward();
					// The platform stops where a wall blocks either side, and vanishes after 65
					// ticks of walking.
					if (blockedLeft((byte)1) || blockedRight((byte)1)) {
						setState((byte)0);
					}

					if (frameTicks > 65) {
						setActive(false);
					}
					break;
				case 27:
					walkForward();
					// The projectile vanishes on its first hit or after 20 ticks.
					if (game.tryAttack(this, (byte)0, (byte)100, (byte)1, (byte)4, (byte)2)) {
						setActive(false);
					}

					if (frameTicks > 20) {
						setActive(false);
					}
					break;
				case 44:
					// The rise is checked one pixel at a time, so a hit or ceiling stops it
					// exactly there.
					for(int i = 0; i < velY; ++i) {
						moveY(-1, true);
						if (game.tryAttack(this, (byte)0, (byte)100, (byte)1, (byte)4, (byte)2) || posY < 0 || blockedAbove()) {
							setActive(false);
							return;
						}
					}
					break;
				case 68:
					game.tryAttack(this, (byte)0, (byte)100, (byte)1, (byte)4, (byte)2);
					// A wall ahead sends this kind back to its home point, falling, and it
					// reappears one update later.
					if (isFacingLeft()) {
						if (blockedLeft((byte)1)) {
							posX = targetX;
							posY = targetY;
							syncPosition();
							setState((byte)4);
							setActive(false);
							reappearTimer = 1;
						}
					} else if (blockedRight((byte)1)) {
						posX = targetX;
						posY = targetY;
						syncPosition();
						setState((byte)4);
						setActive(false);
						reappearTimer = 1;
					}

					walkForward();
					break;
				case 81:
					game.tryAttack(this, (byte)0, (byte)100, (byte)1, (byte)4, (byte)2);
					if (isFacingLeft()) {
						if (blockedLeft((byte)1)) {
							setActive(false);
						}
					} else if (blockedRight((byte)1)) {
						setActive(false);
					}

					// The projectile drops velY pixels per tick and vanishes once it touches
					// ground.
					for(int i = 0; i < velY; ++i) {
						if (isGrounded()) {
							setActive(false);
						} else {
							moveY(1, false);
						}
					}

					walkForward();
					break;
				default:
					walkForward();
					// An open battle menu makes walking enemies stand still.
					if (game.engine.battleMenu.isOpen()) {
						switch(kind) {
						case 21:
						case 22:
						case 23:
						case 26:
						case 36:
							setState((byte)0);
							break;
						default:
							break;
						}
					}
					break;
				}
				break update;
			case 2:
				if (isAnimDone()) {
					setState((byte)3);
					break update;
				}
				advanceFrame();
				break update;
			case 3:
				// The shared advanceFrame below also runs after this rise step.
				moveX(moveSpeed);
				riseStep();
				break;
			case 4:
				switch(kind) {
				case 67:
					game.tryAttack(this, (byte)0, (byte)100, (byte)1, (byte)4, (byte)2);
					break;
				default:
					break;
				}

				advanceFrame();
				moveX(moveSpeed);
				fallStep();
				break update;
			case 5:
				if (!isAnimDone()) {
					advanceFrame();
				}

				// facing left moves right here, so the actor is pushed away from its facing.
				if (frameTicks < walkLimit) {
					switch(trackMode) {
					case 0:
						if (isFacingLeft()) {
							moveX(velX / speedDivisor);
							break;
						}
						moveX(-velX / speedDivisor);
						break;
					default:
						break;
					}
				}

				if (frameTicks > endTime) {
					setState((byte)0);
				}

				fallIfUnsupported();
				break update;
			case 6:
				// Landing ends the knock: the player goes to knockdown state 9, and any other kind
				// goes to idle.
				if (isGrounded() && !knockRising) {
					switch(kind) {
					case 2:
						setState((byte)9);
						break;
					default:
						setState((byte)0);
						break;
					}
					break update;
				}

				if (knockRising) {
					// For example, hitBy(12, p) rises 12, then 6, then 3 pixels, at which point
					// the peak animation starts. The fall then moves 4, 6, 9, 13, 19, 28 and 42
					// pixels, and after that 48 pixels per tick.
					if (knockback - knockback / 2 > 3) {
						knockback -= knockback / 2;
					} else {
						knockback = 3;
						knockRising = false;
					}

					if (knockback < 6) {
						setAnim(animKnockPeak);
					}

					moveY(-knockback, false);
				} else {
					if (knockback > 3) {
						setAnim(animKnockFall);
					}

					if (knockback + knockback / 2 < 48) {
						knockback += knockback / 2;
					} else {
						knockback = 48;
					}

					moveY(knockback, false);
				}

				// The sideways push also goes against the facing direction.
				if (isFacingLeft()) {
					moveX(knockPush);
					break update;
				}
				moveX(-knockPush);
				break update;
			case 7:
				// Each pixel of push is checked on its own. Meeting a wall pops the actor up
				// through hitBy(0, 1).
				if (isFacingLeft()) {
					for(int i = 0; i < knockPush; ++i) {
						if (!blockedRight((byte)1)) {
							moveX(1);
						} else {
							hitBy(0, 1);
						}
					}
				} else {
					for(int i = 0; i < knockPush; ++i) {
						if (!blockedLeft((byte)1)) {
							moveX(-1);
						} else {
							hitBy(0, 1);
						}
					}
				}

				// Once the slide has lasted knockback ticks, the actor is popped up and falls with
				// the same push.
				if (frameTicks == knockback) {
					hitBy(0, knockPush);
				}
				break update;
			case 8:
				for(int i = 0; i < knockPush; ++i) {
					if (!isGrounded()) {
						moveY(1, false);
					} else {
						hitBy(4, 4);
						game.startShake((byte)1, 4, 2, true);
					}
				}
				break update;
			case 9:
				// A knocked-down actor stays down 10 ticks past its animation when alive, and dies
				// once the animation ends with no health left.
				if (isAnimDone()) {
					if (health > 0) {
						if (frameTicks > 10) {
							setState((byte)0);
						}
						break update;
					}
					setState((byte)31);
					return;
				}
				advanceFrame();
				break update;
			case 10:
				fallIfUnsupported();
				break update;
			// This is a short backstep against the facing direction. It lasts 4 ticks, then the
			// actor returns to idle.
			case 11:
				advanceFrame();
				fallIfUnsupported();
				if (isFacingLeft()) {
					moveX(velX);
				} else {
					moveX(-velX);
				}

				if (frameTicks > 3) {
					setState((byte)0);
				}
				break update;
			case 21:
				switch(kind) {
				case 2:
					if (comboIndex >= 0) {
						if (isFacingLeft()) {
							// frameMoves[comboIndex - 1] gives the pixels moved on each animation
							// frame, so its length must cover every frame of that combo animation
							// (15 for the first, 21 for the second).
							moveX(-frameMoves[comboIndex - 1][frameIndex]);
						} else {
							moveX(frameMoves[comboIndex - 1][frameIndex]);
						}

						// Each record whose frame matches the current frameIndex fires an area hit
						// with the record's other five values.
						for(int i = 0; i < frames[comboIndex - 1].length; ++i) {
							if (frameIndex == frames[comboIndex - 1][i][0]) {
								game.applyAreaEffect(this, frames[comboIndex - 1][i][1], frames[comboIndex - 1][i][2],
										frames[comboIndex - 1][i][3], frames[comboIndex - 1][i][4], frames[comboIndex - 1][i][5]);
							}
						}
					}

					switch(comboIndex) {
					case 1:
						if (isAnimDone()) {
							// If the attack key is still held when step 1 ends, the chain goes to
							// step 2. If not, the actor idles, and comboTimer still allows a step
							// 2 within 10 ticks.
							if (!GameCanvas.isKeyDown(12, 0) && !GameCanvas.isKeyDown(4, 0)) {
								setState((byte)0);
								break;
							}
							setState((byte)21);
							break;
						}
						advanceFrame();
						break;
					case 2:
						if (isAnimDone()) {
							comboIndex = 0;
							setState((byte)0);
							break;
						}
						advanceFrame();
						break;
					default:
						break;
					}
					break;
				case 21:
				case 22:
				case 23:
				case 36:
					// For enemies, comboIndex is always 1 here, because maxCombo equals their
					// single-row frameCount.
					for(int i = 0; i < frames[comboIndex - 1].length; ++i) {
						if (frameIndex == frames[comboIndex - 1][i][0]) {
							game.tryAttack(this, frames[comboIndex - 1][i][1], frames[comboIndex - 1][i][2], frames[comboIndex - 1][i][3],
									frames[comboIndex - 1][i][4], frames[comboIndex - 1][i][5]);
						}
					}

					if (isAnimDone()) {
						setState((byte)0);
						break;
					}
					advanceFrame();
					break;
				case 26:
					// The projectile is reset and launched on every tick spent on frame 1.
					if (frameIndex == 1) {
						children[0].posX = posX;
						children[0].posY = posY;
						children[0].syncPosition();
						children[0].setFacingLeft(isFacingLeft());
						children[0].setState((byte)1);
						children[0].setActive(true);
					}

					if (isAnimDone()) {
						setState((byte)0);
						break;
					}
					advanceFrame();
					break;
				default:
					break;
				}

				fallIfUnsupported();
				break update;
			case 22:
				// An air attack keeps its sideways speed and follows the rise or fall that was in
				// progress.
				if (!isAnimDone()) {
					advanceFrame();
				}

				moveX(moveSpeed);
				// airHitDone is cleared when state 0 is entered, so there is at most one landed
				// air hit per landing.
				if (!game.airHitDone) {
					game.applyAreaEffect(this, (byte)0, (byte)70, (byte)2, (byte)6, (byte)10);
				}

				if (rising) {
					riseStep();
					break update;
				}
				fallStep();
				break update;
			case 23:
				switch(kind) {
				case 2:
					if (isAnimDone()) {
						setState((byte)0);
						break;
					}
					advanceFrame();
					break;
				case 3:
					// The caster launches the first idle kind-7 child with a damage and range for
					// skill level 1, 2 or 3. It then hides itself. If all children are busy,
					// nothing happens.
					for(int i = 0; i < children.length; ++i) {
						if (!children[i].isActive()) {
							children[i].posX = posX;
							children[i].posY = posY;
							children[i].setFacingLeft(isFacingLeft());
							children[i].setState((byte)23);
							switch(game.engine.skillLevels[1]) {
							case 1:
								children[i].damage = LevelTables.talismanDamage[0][0];
								children[i].attackRange = LevelTables.talismanDamage[0][1];
								break;
							case 2:
								children[i].damage = LevelTables.talismanDamage[1][0];
								children[i].attackRange = LevelTables.talismanDamage[1][1];
								break;
							case 3:
								children[i].damage = LevelTables.talismanDamage[2][0];
								children[i].attackRange = LevelTables.talismanDamage[2][1];
								break;
							default:
								break;
							}

							children[i].setActive(true);
							setActive(false);
							return;
						}
					}
					break;
				case 7:
					// When the cast ends, the effect switches to an animation for the skill level
					// and jumps 30 pixels forward.
					if (isAnimDone()) {
						setState((byte)0);
						switch(game.engine.skillLevels[1]) {
						case 1:
							setAnim(2);
							break;
						case 2:
							setAnim(3);
							break;
						case 3:
							setAnim(4);
							break;
						default:
							break;
						}

						if (isFacingLeft()) {
							posX -= 30;
							break;
						}
						posX += 30;
						break;
					}
					advanceFrame();
					break;
				case 11:
					// On frame 2, the platform child appears 25 pixels ahead and 15 pixels up,
					// with wheel damage for the skill level. The caster then hides.
					if (frameIndex == 2) {
						if (isFacingLeft()) {
							children[0].posX = posX - 25;
						} else {
							children[0].posX = posX + 25;
						}

						children[0].posY = posY - 15;
						children[0].setFacingLeft(isFacingLeft());
						children[0].setState((byte)1);
						children[0].setActive(true);
						switch(game.engine.skillLevels[2]) {
						case 1:
							children[0].damage = LevelTables.wheelDamage[0][0];
							children[0].attackRange = LevelTables.wheelDamage[0][1];
							break;
						case 2:
							children[0].damage = LevelTables.wheelDamage[1][0];
							children[0].attackRange = LevelTables.wheelDamage[1][1];
							break;
						case 3:
							children[0].damage = LevelTables.wheelDamage[2][0];
							children[0].attackRange = LevelTables.wheelDamage[2][1];
							break;
						default:
							break;
						}

						setActive(false);
					}

					advanceFrame();
					break;
				case 80:
					game.tryAttack(this, (byte)-1, (byte)100, (byte)1, (byte)4, (byte)2);
					switch(StageManager.randomChoice) {
					case 0:
						if (!isAnimDone()) {
							advanceFrame();
							// In the charge, ticks 9 to 31 move 3 pixels each (69 pixels) and
							// ticks 32 to 56 move back 3 each (75 pixels). Animation 9 flips both
							// directions.
							switch(frameTicks) {
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
							case 15:
							case 16:
							case 17:
							case 18:
							case 19:
							case 20:
							case 21:
							case 22:
							case 23:
							case 24:
							case 25:
							case 26:
							case 27:
							case 28:
							case 29:
							case 30:
							case 31:
								if (currentAnim() == 9) {
									moveX(-3);
									break;
								}
								moveX(3);
								break;
							case 32:
							case 33:
							case 34:
							case 35:
							case 36:
							case 37:
							case 38:
							case 39:
							case 40:
							case 41:
							case 42:
							case 43:
							case 44:
							case 45:
							case 46:
							case 47:
							case 48:
							case 49:
							case 50:
							case 51:
							case 52:
							case 53:
							case 54:
							case 55:
							case 56:
								if (currentAnim() == 9) {
									moveX(3);
									break;
								}
								moveX(-3);
								break;
							default:
								break;
							}
							break;
						}

						setState((byte)0);
						aiTicks = 0;
						stateTimer = 30;
						break;
					case 1:
						if (!isAnimDone()) {
							advanceFrame();
						} else {
							if (currentAnim() == 11) {
								setState((byte)0);
								aiTicks = 0;
								stateTimer = 30;
							}

							if (currentAnim() == 15) {
								setAnim(11);
							}
						}

						// Four pickups drop in a row 105 pixels above the boss, at x offsets -90,
						// -30, 30 and 90, every 10 ticks.
						switch(frameTicks) {
						case 10:
							game.spawnPickup(posX - 90, posY - 105);
							break;
						case 20:
							game.spawnPickup(posX - 30, posY - 105);
							break;
						case 30:
							game.spawnPickup(posX + 30, posY - 105);
							break;
						case 40:
							game.spawnPickup(posX + 90, posY - 105);
							break;
						default:
							break;
						}
						break;
					case 2:
						if (!isAnimDone()) {
							advanceFrame();
						} else if (currentAnim() == 10) {
							setAnim(12);
						}

						// A muzzle effect appears at tick 20, 15 pixels above the boss's head, and
						// the attack ends at tick 30.
						switch(frameTicks) {
						case 20:
							game.spawnMuzzle(posY - height - 15);
							break;
						case 30:
							setState((byte)0);
							aiTicks = 0;
							stateTimer = 30;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break update;
			case 31:
				switch(kind) {
				case 2:
					// From the fifth tick of the player's death onward, the engine is asked for
					// dialog 0 every tick.
					if (frameTicks >= 5) {
						game.engine.showDialog((byte)0, false, false);
					}
					break;
				case 41:
				case 42:
					if (isAnimDone()) {
						setActive(false);
						break;
					}
					advanceFrame();
					break;
				case 67:
					game.tryAttack(this, (byte)-1, (byte)100, (byte)1, (byte)4, (byte)2);
					if (isAnimDone()) {
						setState((byte)0);
						// Moves back to its target point and reappears one update later through
						// reappearTimer.
						posX = targetX;
						posY = targetY;
						syncPosition();
						setActive(false);
						reappearTimer = 1;
						break;
					}
					advanceFrame();
					break;
				default:
					if (isAnimDone()) {
						switch(kind) {
						case 21:
						case 22:
						case 23:
						case 26:
						case 36:
							switch(kind) {
							case 22:
							case 23:
							case 26:
								for(int i = 0; i < defaultHits.length; ++i) {
									if (i == 0) {
										Rand.next(100);
									}
								}
								break;
							default:
								break;
							}

							// Score is added in steps of 10, scoreDropsMin plus a random extra
							// times. For example, with min 2 and max 5, Rand.next(3) decides the
							// extra.
							if (scoreDropsMax > 0) {
								int extra = Rand.next(scoreDropsMax - scoreDropsMin);

								for(int i = 0; i < scoreDropsMin + extra; ++i) {
									StageManager.addScore(10);
								}
							}

							if (spawned) {
								game.sceneLayer.onSlotFreed();
								spawned = false;
							}
							break;
						default:
							break;
						}

						setActive(false);
						break;
					}
					// Until the death animation ends, the shared advanceFrame below plays it.
					break states;
				}
				break update;
			case 32: {
				// Each axis steers toward the player, aiming 32 pixels above the feet, by half its
				// current speed. That speed is taken as at least 3, so the step is at least 1, and
				// the velocity is clamped to ±15. For example, with velX starting at 0 it goes 1,
				// 2, 3, 4, 6, 9, 13 and then 15.
				int speedX;
				if (velX >= 0) {
					speedX = velX;
				} else {
					speedX = -velX;
				}

				if (speedX < 3) {
					speedX = 3;
				}

				int speedY;
				if (velY >= 0) {
					speedY = velY;
				} else {
					speedY = -velY;
				}

				if (speedY < 3) {
					speedY = 3;
				}

				if (posX > game.player.posX) {
					velX -= speedX / 2;
				} else {
					velX += speedX / 2;
				}

				if (velX < -15) {
					velX = -15;
				}

				if (velX > 15) {
					velX = 15;
				}

				if (posY > game.player.posY - 32) {
					velY -= speedY / 2;
				} else {
					velY += speedY / 2;
				}

				if (velY < -15) {
					velY = -15;
				}

				if (velY > 15) {
					velY = 15;
				}

				advanceFrame();
				// Movement is one pixel at a time, and the first overlap with the player ends the
				// homing in state 0.
				if (velX < 0) {
					for(int i = 0; i < -velX; ++i) {
						--posX;
						if (isOverlapping(game.player)) {
							setState((byte)0);
							setState((byte)0);
							return;
						}
					}
				}

				if (velX > 0) {
					for(int i = 0; i < velX; ++i) {
						++posX;
						if (isOverlapping(game.player)) {
							setState((byte)0);
							setState((byte)0);
							return;
						}
					}
				}

				if (velY < 0) {
					for(int i = 0; i < -velY; ++i) {
						--posY;
						if (isOverlapping(game.player)) {
							setState((byte)0);
							setState((byte)0);
							return;
						}
					}
				}

				if (velY > 0) {
					for(int i = 0; i < velY; ++i) {
						++posY;
						if (isOverlapping(game.player)) {
							setState((byte)0);
							setState((byte)0);
							return;
						}
					}
				}
				break update;
			}
			case 34:
				// State 34 adds a hit spark at a random point inside the hitbox, then slides like
				// state 33.
				game.spawnEffect((byte)9, false, posX - leftExtent + Rand.next(leftExtent + rightExtent), posY - height + Rand.next(height));
			case 33:
				if (frameTicks < walkLimit) {
					if (isFacingLeft()) {
						moveX(velX / speedDivisor);
					} else {
						moveX(-velX / speedDivisor);
					}
				}

				if (frameTicks > endTime) {
					setState((byte)0);
				}

				advanceFrame();
				break update;
			default:
				break update;
			}

			advanceFrame();
		}

		// The slash effect is pinned to the player after the player has moved.
		if (kind == 2 && children[2] != null && children[2].isActive()) {
			children[2].posX = posX;
			children[2].posY = posY;
			children[2].syncPosition();
		}

		// This countdown runs only outside combo state 21.
		if (state != 21 && comboTimer > 0) {
			--comboTimer;
			if (comboTimer == 0) {
				comboIndex = 0;
			}
		}

		// setState resets frameTicks, so it counts the ticks spent in the current state.
		++frameTicks;
	}

	/**
	 * Moves velX pixels in the facing direction, with the same wall checks as moveX.
	 */
	private void walkForward() {
		if (isFacingLeft()) {
			moveX(-velX);
			return;
		}
		moveX(velX);
	}

	/**
	 * The move is made one pixel per step. A solid actor skips each step that a wall blocks and
	 * keeps trying the rest, so it ends flush against the wall.
	 */
	private void moveX(int distance) {
		if (movable) {
			if (distance < 0) {
				for(int i = 0; i < -distance; ++i) {
					if (solid) {
						if (!blockedLeft((byte)1)) {
							--posX;
						}
					} else {
						--posX;
					}
				}
			}

			if (distance > 0) {
				for(int i = 0; i < distance; ++i) {
					if (!solid || !blockedRight((byte)1)) {
						++posX;
					}
				}
			}
		}
	}

	/**
	 * Upward steps stop under a ceiling. With ignoreFloor false, downward steps of a solid actor
	 * stop on ground.
	 */
	private void moveY(int distance, boolean ignoreFloor) {
		if (movable) {
			if (distance < 0) {
				for(int i = 0; i < -distance; ++i) {
					if (!solid || !blockedAbove()) {
						--posY;
					}
				}
			}

			if (distance > 0) {
				for(int i = 0; i < distance; ++i) {
					if (solid) {
						if (!isGrounded() || ignoreFloor) {
							++posY;
						}
					} else {
						++posY;
					}
				}
			}
		}
	}

	/**
	 * This works only on a one-way platform with no solid floor beneath. A 5-pixel push moves the
	 * feet off the platform's top edge, so the platform stops counting as ground. The player can
	 * also drop through its stopped kind-12 platform.
	 */
	public final void dropThrough() {
		if (hasFloorAt((byte)32) && !hasFloorAt((byte)1)) {
			posY += 5;
			setState((byte)4);
		}

		switch(kind) {
		case 2:
			if (children[1].children[0].isActive() && children[1].children[0].state == 0 && isOverlapping(children[1].children[0])) {
				posY += 5;
				setState((byte)4);
			}
			break;
		default:
			break;
		}
	}

	private void fallIfUnsupported() {
		// An actor that loses the ground under it while not rising starts falling.
		if (fallsWhenUnsupported && !rising && !isGrounded()) {
			setState((byte)4);
		}
	}

	/**
	 * Climbs stepCount pixels, then keeps two-thirds of the speed while it stays above 3. For
	 * example, a velY of 24 rises 24, 16, 11, 8, 6 and 4 pixels, 69 in all, before falling.
	 * Hitting a ceiling switches to falling at once.
	 */
	private void riseStep() {
		for(int i = 0; i < stepCount; ++i) {
			if (!blockedAbove()) {
				--posY;
				// A double jump shows animDoubleJump whenever stepCount is under 30. Since it
				// starts at velY / 2, that can be from the first step.
				if (doubleJumped) {
					if (stepCount < 30) {
						switch(state) {
						case 3:
							if (currentAnim() != animDoubleJump) {
								setAnim(animDoubleJump);
							}
							break;
						default:
							break;
						}
					}
				} else if (stepCount < 10) {
					switch(state) {
					case 3:
						switch(kind) {
						case 2:
							if (currentAnim() != animFall && currentAnim() != animFallSide) {
								switch(jumpDir) {
								case 1:
									setAnim(animFall);
									break;
								default:
									setAnim(animFallSide);
									break;
								}
							}
							break;
						default:
							if (currentAnim() != animFall) {
								setAnim(animFall);
							}
							break;
						}
						break;
					default:
						break;
					}
				}
			} else {
				setState((byte)4);
			}
		}

		if (stepCount - stepCount / 3 > 3) {
			stepCount -= stepCount / 3;
			return;
		}
		stepCount = 1;
		setState((byte)4);
	}

	/**
	 * Drops up to stepCount pixels, syncing the sprite after each one. If it lands, the loop exits
	 * before the speed grows. Landing hands kind 68 back to walking, kills kind 67 and idles every
	 * other kind.
	 */
	private void fallStep() {
		int i = 0;

		while(true) {
			if (i >= stepCount) {
				if (stepCount + stepCount / 3 < 48) {
					stepCount += stepCount / 3;
					return;
				}
				stepCount = 48;
				return;
			}

			if (isGrounded()) {
				break;
			}

			++posY;
			syncPosition();
			if (stepCount > 1) {
				switch(state) {
				case 4:
					if (currentAnim() != animFallFast) {
						setAnim(animFallFast);
					}
					break;
				default:
					break;
				}
			}

			++i;
		}

		if (kind == 68) {
			setState((byte)1);
			return;
		}

		if (kind == 67) {
			setState((byte)31);
			return;
		}

		setState((byte)0);
	}

	/**
	 * Animations with one frame are never advanced. At the last frame the animation restarts, so
	 * it loops. Otherwise frameIndex moves in step with stepFrame.
	 */
	public final void advanceFrame() {
		if (getFrameCount() > 1) {
			if (atLastFrame()) {
				restartAnim();
				return;
			}
			stepFrame();
			++frameIndex;
		}
	}

	/**
	 * A one-frame animation counts as done after one tick in the state. A longer one is done when
	 * its frame reaches the frame count, and frameIndex is also reset to 0 then.
	 */
	private boolean isAnimDone() {
		if (getFrameCount() == 1) {
			if (frameTicks > 0) {
				return true;
			}
		} else if (getFrame() == getFrameCount()) {
			frameIndex = 0;
			return true;
		}

		return false;
	}

	public final void setPositionMode(byte mode) {
		positionMode = mode;
	}

	/**
	 * Copies map positions to the sprite for this actor, its active children and their active
	 * children. Kind 21's companion is included in states 33 and 34.
	 */
	public final void syncPositions() {
		if (isActive()) {
			syncPosition();
			switch(kind) {
			case 21:
				switch(state) {
				case 33:
				case 34:
					companion.syncPosition();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}

		if (childCount > 0) {
			for(int i = 0; i < children.length; ++i) {
				if (children[i].isActive()) {
					children[i].syncPosition();
				}

				if (children[i].childCount > 0) {
					for(int j = 0; j < children[i].children.length; ++j) {
						if (children[i].children[j].isActive()) {
							children[i].children[j].syncPosition();
						}
					}
				}
			}
		}
	}

	/**
	 * Children and grandchildren are ticked first, then this actor, then the player keys are read.
	 * A child therefore sees its parent's position from before this update.
	 */
	public final void updateAll() {
		if (childCount > 0) {
			for(int i = 0; i < children.length; ++i) {
				if (children[i].isActive()) {
					switch(children[i].kind) {
					// Kind-27 projectiles freeze while the game reports danger.
					case 27:
						if (!game.isInDanger()) {
							children[i].tick();
						}
						break;
					default:
						children[i].tick();
						break;
					}
				} else if (children[i].reappearTimer > 0) {
					// reappearTimer 1 means "reactivate on the next update": the child is switched
					// back on and the counter cleared. Setting reappearTimer = 1 on an inactive
					// actor therefore delays its reappearance by exactly one updateAll call.
					if (children[i].reappearTimer == 1) {
						children[i].setActive(true);
						children[i].reappearTimer = 0;
					} else {
						++children[i].reappearTimer;
					}
				}

				if (children[i].childCount > 0) {
					for(int j = 0; j < children[i].children.length; ++j) {
						if (children[i].children[j].isActive()) {
							children[i].children[j].tick();
						} else if (children[i].children[j].reappearTimer > 0) {
							if (children[i].children[j].reappearTimer == 1) {
								children[i].children[j].setActive(true);
								children[i].children[j].reappearTimer = 0;
							} else {
								++children[i].children[j].reappearTimer;
							}
						}
					}
				}
			}
		}

		// The player and its helper kinds pause while the game is alarmed, blocked or able to
		// save. Other kinds pause only while the game can save.
		if (isActive()) {
			if (!game.isInDanger()) {
				switch(kind) {
				case 2:
				case 3:
				case 7:
					if (!game.isAlarmed() && !game.isBlocked() && !game.canSave()) {
						tick();
						updateCompanion();
					}
					break;
				case 21:
				case 22:
				case 23:
				case 26:
				case 27:
				case 80:
					if (!game.isAlarmed() && !game.isBlocked() && !game.canSave()
							&& !game.isInDanger()) {
						tick();
						updateCompanion();
					}
					break;
				default:
					if (!game.canSave()) {
						tick();
						updateCompanion();
					}
					break;
				}
			}
		} else if (reappearTimer > 0) {
			if (reappearTimer == 1) {
				setActive(true);
				reappearTimer = 0;
			} else {
				++reappearTimer;
			}
		}

		// Keys are read only in command state 31, only for the player, and never while it is
		// attacking or an event, block or menu is active.
		switch(StageManager.cmdState) {
		case 31:
			switch(kind) {
			case 2:
				if (!attacking && !game.isEventActive() && !game.isBlocked() && !game.engine.battleMenu.isOpen()) {
					switch(state) {
					case 0:
						// Turning and starting to walk are allowed only while standing on the
						// ground.
						if (isGrounded() && !rising && !doubleJumped && !game.engine.battleMenu.isOpen()) {
							if (GameCanvas.isKeyDown(2, 0) || GameCanvas.isKeyDown(11, 0)) {
								updateInput((byte)3);
							}

							if (GameCanvas.isKeyDown(3, 0) || GameCanvas.isKeyDown(13, 0)) {
								updateInput((byte)4);
							}
						}

						// Attack keys start a combo only when the shared cooldown is over. The
						// return ends this update.
						if (sharedComboTimer == 0 && (GameCanvas.isKeyDown(12, 0) || GameCanvas.isKeyDown(4, 0))) {
							setState((byte)21);
							return;
						}
						break;
					case 1:
						// Releasing every direction key stops the walk and clears the screen's
						// held-direction flags.
						if (!GameCanvas.isKeyDown(2, 0) && !GameCanvas.isKeyDown(11, 0) && !GameCanvas.isKeyDown(3, 0) && !GameCanvas.isKeyDown(13, 0)
								&& !game.engine.battleMenu.isOpen()) {
							GameScreen.leftHeld = false;
							GameScreen.rightHeld = false;
							setState((byte)0);
							return;
						}
						break;
					case 3:
					case 4:
						if (!game.engine.battleMenu.isOpen()) {
							if (GameCanvas.isKeyDown(2, 0) || GameCanvas.isKeyDown(11, 0)) {
								// Each tick that a direction key is held shifts moveSpeed by a
								// third of jumpSpeed, capped at ±jumpSpeed. With jumpSpeed 9 and
								// left held, it goes 0, -3, -6, -9. Holding both directions
								// cancels the change but leaves the actor facing right.
								if (moveSpeed - jumpSpeed / 3 > -jumpSpeed) {
									moveSpeed -= jumpSpeed / 3;
								} else {
									moveSpeed = -jumpSpeed;
								}

								setFacingLeft(true);
							}

							if (!GameCanvas.isKeyDown(3, 0) && !GameCanvas.isKeyDown(13, 0)) {
								break;
							}

							if (moveSpeed + jumpSpeed / 3 < jumpSpeed) {
								moveSpeed += jumpSpeed / 3;
							} else {
								moveSpeed = jumpSpeed;
							}

							setFacingLeft(false);
						}
						break;
					default:
						break;
					}
				}
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Ticks kind 21's companion only while the owner is in state 33 or 34.
	 */
	private void updateCompanion() {
		switch(kind) {
		case 21:
			switch(state) {
			case 33:
			case 34:
				companion.tick();
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Draws this actor if it is active, then kind 21's companion in states 33 and 34. The active
	 * children and grandchildren are drawn last, so they appear on top.
	 */
	public final void render(Graphics graphics) {
		if (isActive()) {
			draw(graphics);
			switch(kind) {
			case 41:
			case 42:
				// Props 41 and 42 show a button hint 30 pixels above their head while the idle
				// player overlaps them. This is skipped in stage 3 and in command state 36.
				if (StageManager.stage != 3 && isOverlapping(game.player) && state == 0 && StageManager.cmdState != 36) {
					game.engine.guideHint.drawButtonIcon(graphics, posX - 10, posY - height - 30);
					game.engine.guideHint.drawKeyIcon(graphics, 8, posX - 10, posY - height - 30);
				}
				break;
			default:
				break;
			}

			switch(kind) {
			case 21:
				switch(state) {
				case 33:
				case 34:
					companion.draw(graphics);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}

		if (childCount > 0) {
			// Draw order is parent, then each child, then its children, so later ones appear on
			// top. Only two levels are walked here and in syncPositions and updateAll.
			for(int i = 0; i < children.length; ++i) {
				if (children[i].isActive()) {
					children[i].draw(graphics);
				}

				if (children[i].childCount > 0) {
					for(int j = 0; j < children[i].children.length; ++j) {
						if (children[i].children[j].isActive()) {
							children[i].children[j].draw(graphics);
						}
					}
				}
			}
		}
	}

	/**
	 * Must be called after posX or posY changes, before the sprite is drawn.
	 */
	public final void syncPosition() {
		switch(positionMode) {
		case 0:
			setScreenPosition(StageManager.toScreenX(posX), StageManager.toScreenY(posY));
			return;
		case 1:
			setScreenPosition(posX, posY);
			break;
		default:
			break;
		}
	}

	/**
	 * Drops the sprite data and releases the companion, so a released actor must be set up by init
	 * again before use.
	 */
	public final void release() {
		spriteData = null;
		if (companion != null) {
			companion.release();
			companion = null;
		}
	}

	/**
	 * Tiles are 16 pixels wide. The feet row is tested across every column under the hitbox. For
	 * example, posX 100 with extents 8 and 8 checks columns 5 and 6. The map's bottom row and any
	 * negative posY never count as floor.
	 */
	private boolean hasFloorAt(byte flag) {
		int left = (posX - leftExtent) / 16;
		int right = (posX + rightExtent) / 16;
		int row;
		if ((row = posY / 16) >= StageManager.map.getRows() - 1) {
			return false;
		}

		for(int col = left; col <= right; ++col) {
			if (StageManager.map.hasFlag((byte)0, flag, col, row) && posY >= 0) {
				switch(flag) {
				case 1:
					return true;
				case 32:
					// A one-way platform only counts when the feet sit exactly on the top edge of
					// the tile row; anything lower falls through. dropThrough relies on this by
					// pushing the actor 5 pixels down.
					if (posY - (row << 4) == 0) {
						return true;
					}
					break;
				default:
					break;
				}
			} else if (StageManager.map.hasFlag((byte)1, flag, col, row) && posY >= 0) {
				switch(flag) {
				case 1:
				case 2:
					// Layer-1 tiles hold the actor only at an offset of exactly 6 pixels into the
					// row, for example posY 166 on row 10.
					if (posY - (row << 4) > 5 && posY - (row << 4) < 7) {
						return true;
					}
					break;
				default:
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Checks the column just left of the hitbox over every row the body covers. For example, posX
	 * 100, leftExtent 8, height 45 and posY 160 check column 5, rows 7 to 9. For the enemy kinds,
	 * this test can also change state.
	 */
	private boolean blockedLeft(byte flag) {
		int col = (posX - leftExtent - 1) / 16;
		int top = (posY - height) / 16;
		int bottom = (posY - 1) / 16;

		for(int row = top; row <= bottom; ++row) {
			if (StageManager.map.hasFlag((byte)0, (byte)1, col, row)) {
				return true;
			}
		}

		switch(kind) {
		case 21:
		case 22:
		case 23:
		case 26:
		case 36:
			// For enemies, a tile whose id is 57 turns walking into the backstep of state 11 and
			// ends a backstep by walking again. It also blocks the slide of state 5.
			if (col >= 0 && col < StageManager.map.getCols() && bottom >= 0 && bottom < StageManager.map.getRows() && StageManager.map.getTile(col, bottom) == 57) {
				switch(state) {
				case 1:
					setState((byte)11);
					return true;
				case 5:
					return true;
				case 11:
					setState((byte)1);
					return true;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}

		if (posX - 1 - leftExtent < minX) {
			return true;
		}

		// Integer division rounds toward zero, so positions just left of 0 still map to column 0.
		// This check stops movement at the map edge.
		if (posX - leftExtent - 1 < 0) {
			return true;
		}

		return false;
	}

	/**
	 * This mirrors blockedLeft for the column just right of the hitbox. The maxX wall replaces the
	 * left side's zero check.
	 */
	private boolean blockedRight(byte flag) {
		int col = (posX + rightExtent + 1) / 16;
		int top = (posY - height) / 16;
		int bottom = (posY - 1) / 16;

		for(int row = top; row <= bottom; ++row) {
			if (StageManager.map.hasFlag((byte)0, (byte)1, col, row)) {
				return true;
			}
		}

		switch(kind) {
		case 21:
		case 22:
		case 23:
		case 26:
		case 36:
			if (col >= 0 && col < StageManager.map.getCols() && bottom >= 0 && bottom < StageManager.map.getRows() && StageManager.map.getTile(col, bottom) == 57) {
				switch(state) {
				case 1:
					setState((byte)11);
					return true;
				case 5:
					return true;
				case 11:
					setState((byte)1);
					return true;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}

		if (posX + 1 + rightExtent > maxX) {
			return true;
		}

		return false;
	}

	public final boolean isGrounded() {
		// standsOnFloor covers solid floor; standsOnPlatforms adds one-way platforms, layer-1
		// ledges, the kind-12 platform for kind 2 and kind-47 items on frame 1.
		if (standsOnFloor) {
			if (hasFloorAt((byte)1)) {
				return true;
			}
		}

		if (standsOnPlatforms) {
			if (hasFloorAt((byte)32)) {
				return true;
			}

			if (hasFloorAt((byte)2)) {
				return true;
			}

			switch(kind) {
			case 2:
				// The player stands on its stopped kind-12 platform only while overlapping it with
				// its feet at or above the platform's top.
				if (children[1].children[0].isActive() && children[1].children[0].state == 0 && isOverlapping(children[1].children[0])
						&& posY + 2 < children[1].children[0].posY - children[1].children[0].height + 3) {
					return true;
				}
				break;
			default:
				break;
			}

			if (game.itemCount > 0 && game.items != null) {
				for(int i = 0; i < game.items.length; ++i) {
					if (game.items[i].isActive()) {
						boolean standing = false;
						switch(game.items[i].kind) {
						case 47:
							// posY + 2 < top + 3 reduces to posY <= top: the feet must be at or
							// above the item's top edge. Setting steppedOn here is what starts the
							// kind-47 item's countdown in tick, so this ground test has a side
							// effect.
							if (game.items[i].getFrame() == 1 && isOverlapping(game.items[i]) && posY + 2 < game.items[i].posY - game.items[i].height + 3) {
								game.items[i].steppedOn = true;
								standing = true;
							}

							if (standing) {
								return true;
							}
							break;
						default:
							break;
						}
					}
				}

				return false;
			}
		}

		return false;
	}

	/**
	 * Tests the tile row one pixel above the head, across the columns the body spans. Only solid
	 * actors are ever blocked here.
	 */
	private boolean blockedAbove() {
		if (solid) {
			int left = (posX - leftExtent) / 16;
			int right = (posX + rightExtent - 1) / 16;
			int row = (posY - (height + 1)) / 16;

			for(int col = left; col <= right; ++col) {
				if (StageManager.map.hasFlag((byte)0, (byte)1, col, row)) {
					return true;
				}
			}

			return false;
		}
		return false;
	}

	/**
	 * Turns toward the player. If there is no player, the facing stays as it is.
	 */
	public final void faceTarget() {
		if (game.player != null) {
			if (posX > game.player.posX) {
				setFacingLeft(true);
				return;
			}
			setFacingLeft(false);
		}
	}

	/**
	 * World-space hitbox test, edges inclusive.
	 */
	public final boolean isOverlapping(Actor o) {
		return posX - leftExtent <= o.posX + o.rightExtent && o.posX - o.leftExtent <= posX + rightExtent
				&& posY - height <= o.posY + o.bottomExtent && o.posY - o.height <= posY + bottomExtent;
	}

	/**
	 * Every caller passes (0, 1, 1): reach is body-box overlap.
	 */
	public final boolean isInRange(Actor o, int pad, int useX, int useY) {
		return isOverlapping(o);
	}
}
