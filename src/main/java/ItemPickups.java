/*
 * Manages up to 20 floating item pickups. spawn places an item in a free slot, and render both
 * draws each active item with a bobbing motion and tests it against the player's bounds. On
 * contact, applyEffect heals HP or ammo or raises their maximums, and the item is removed. Types 4
 * and 5 also record an entry in a second, ten-entry table. The constructor loads the six item
 * images, indexed by item type, that both drawing and collision depend on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemPickups {
    private Image[] itemImages;

    /**
     * These are parallel arrays indexed by slot, and a slot counts as in use only while active is
     * true.
     */
    private boolean[] active = new boolean[20];
    private int[] posX = new int[20];
    private int[] posY = new int[20];
    private byte[] kind = new byte[20];

    private int phase;
    private GameScreen host;

    public static int dropCount;

	public ItemPickups(GameScreen host) {
        this.host = host;
        this.itemImages = new Image[6];

        for(int imageIndex = 0; imageIndex < 6; ++imageIndex) {
            this.itemImages[imageIndex] = Rand.loadImage("item/item_" + imageIndex);
        }

    }

    public final void releaseImages() {
        for(int imageIndex = 0; imageIndex < 6; ++imageIndex) {
            this.itemImages[imageIndex] = null;
        }

    }

	/**
	 * A second table for items handled by the default pickup branch (types 4 and 5). slotState 0
	 * marks a free entry, and a new entry starts at 11.
	 */
	private byte[] slotState = new byte[10];
	private byte[] slotType = new byte[10];
	private int[] slotX = new int[10];
	private int[] slotY = new int[10];

	private void applyEffect(byte type) {
		// Player states 6, 9 and 31 block every effect, but render still removes the pickup.
		switch(this.host.gameCore.player.state) {
		case 6:
        case 9:
        case 31:
        	return;
        default:
        	switch(type) {
        	case 0: 
        		host.gameCore.healHp(500);
        		// The spark appears at the player's mid-height, because posY is the player's
        		// bottom edge and height extends upward from it.
        		host.gameCore.spawnHitSpark(0, host.gameCore.player.posX, host.gameCore.player.posY - host.gameCore.player.height / 2);
                host.showMessage((byte)-1, 1, "恢复500点生命");
                break;
            case 1:
            	host.gameCore.healHp(800);
            	host.gameCore.spawnHitSpark(0, host.gameCore.player.posX, host.gameCore.player.posY - host.gameCore.player.height / 2);
            	host.showMessage((byte)-1, 1, "恢复800点生命");
                break;
        	case 2:
        		host.gameCore.addAmmo(270);
        		host.gameCore.spawnHitSpark(0, host.gameCore.player.posX, host.gameCore.player.posY - host.gameCore.player.height / 2);
        		host.showMessage((byte)-1, 1, "恢复270点精气");
                break;
        	case 3:
        		host.gameCore.addAmmo(450);
        		host.gameCore.spawnHitSpark(0, host.gameCore.player.posX, host.gameCore.player.posY - host.gameCore.player.height / 2);
        		host.showMessage((byte)-1, 1, "恢复450点精气");
                break;
        	case 4: 
        		// Types 4 and 5 raise a maximum, refill by the same amount and widen the matching
        		// HUD bar base, all without showing a message.
        		host.gameCore.raiseMaxHp(200);
            	host.gameCore.healHp(200);
            	host.growHpBarBase(15);
            	host.gameCore.spawnHitSpark(0, host.gameCore.player.posX, host.gameCore.player.posY - host.gameCore.player.height / 2);
                break;
            case 5:
            	host.gameCore.raiseMaxAmmo(120);
            	host.gameCore.addAmmo(120);
            	host.growMpBarBase(12);
            	host.gameCore.spawnHitSpark(0, host.gameCore.player.posX, host.gameCore.player.posY - host.gameCore.player.height / 2);
                break;
        	}
		}
	}

    public final void spawn(byte type, int x, int y) {
        // The first free slot wins; when all 20 are in use, the new item is silently not placed.
        for(int i = 0; i < this.active.length; ++i) {
            if (!this.active[i]) {
                this.active[i] = true;
                this.posX[i] = x;
                this.posY[i] = y;
                this.kind[i] = type;
                return;
            }
        }

    }

	public final void render(Graphics g) {
        // vertical bob offset for the floating animation
        int bob = 0;
        // phase runs from 0 to 8, giving offsets 0, 2, 4, 6, 8, 6, 4, 2, 0, so items rise 8 pixels
        // and fall back over nine frames.
        switch(this.phase) {
        case 0:
            bob = 0;
            break;
        case 1:
            bob = 2;
            break;
        case 2:
            bob = 4;
            break;
        case 3:
            bob = 6;
            break;
        case 4:
            bob = 8;
            break;
        case 5:
            bob = 6;
            break;
        case 6:
            bob = 4;
            break;
        case 7:
            bob = 2;
            break;
        case 8:
            bob = 0;
        }

        for(int i = 0; i < this.active.length; ++i) {
            if (this.active[i]) {
                byte type = this.kind[i];
                int screenX = StageManager.toScreenX(this.posX[i]);
                int screenY = StageManager.toScreenY(this.posY[i]) - bob;

                // Each image is drawn centred on the item's screen position, shifted up by bob.
                TriggerManager.drawImage2(g, this.itemImages[type], screenX - this.itemImages[type].getWidth() / 2, screenY - this.itemImages[type].getHeight() / 2);
                // The overlap test uses world coordinates without bob. It checks the item's
                // image-sized box against the player's box, which runs from posX-leftExtent to
                // posX+rightExtent and from posY-height to posY.
                if (this.posX[i] - this.itemImages[this.kind[i]].getWidth() / 2 <= this.host.gameCore.player.posX + this.host.gameCore.player.rightExtent && this.posX[i] + this.itemImages[this.kind[i]].getWidth() / 2 >= this.host.gameCore.player.posX - this.host.gameCore.player.leftExtent && this.posY[i] + this.itemImages[this.kind[i]].getHeight() / 2 >= this.host.gameCore.player.posY - this.host.gameCore.player.height && this.posY[i] - this.itemImages[this.kind[i]].getHeight() / 2 <= this.host.gameCore.player.posY) {

                    switch(this.kind[i]) {
                    case 4:
                    case 5:
                        // Types 4 and 5 also spawn a bullet at the player's mid-height before
                        // their effect is applied.
                        this.host.gameCore.spawnBullet(this.host.gameCore.player.posX, this.host.gameCore.player.posY - this.host.gameCore.player.height / 2);
                    }

                    switch(this.kind[i]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        this.applyEffect(this.kind[i]);
                        break;
                    case 4:
                    case 5:
                    default:
                        this.applyEffect(this.kind[i]);
                        byte droppedType = this.kind[i];
                        int dropX = this.posX[i];
                        // The recorded position keeps the bob offset that was current at pickup.
                        int dropY = this.posY[i] - bob;
                        
                        // record the pickup in the first free slot
                        for(int slot = 0; slot < this.slotState.length; ++slot) {
                            if (this.slotState[slot] == 0) {
                                this.slotType[slot] = droppedType;
                                this.slotState[slot] = 11;
                                this.slotX[slot] = dropX;
                                this.slotY[slot] = dropY;
                                break;
                            }
                        }
                    }

                    // Clearing the flag frees the slot for the next spawn.
                    this.active[i] = false;
                }
            }
        }

        // phase advances once per render call, so the bob speed follows the frame rate.
        ++this.phase;
        if (this.phase > 8) {
            this.phase = 0;
        }

    }
}
