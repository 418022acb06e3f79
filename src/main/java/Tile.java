/*
 * Gem item that extends RestoreItem, using its type as the main element and its amount as that
 * element's level. A nonzero subKind with subLevel marks a composite gem built by combine from two
 * different types. validatePair must accept a pair before combine is called. Prices, energy costs
 * and trigger keys are read from packed integers, one byte or four-bit group per level or type.
 */
import app.engine.ByteTokenUtil;
import app.engine.GraphicsUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 宝石
 */
public class Tile extends RestoreItem {

    public static Image sprite;

    /**
     * Zero means a single-element gem, and draw, getShortName, getTitle and getPrice all branch on
     * it.
     */
    public int subKind;
    public int subLevel;

    static final String[] primaryNames = {
        "Ы1", "Ы2", "Ы3", "Ы4", "Ы5", "Ы6", "Ы7", "Ы8", "Ы9"
    };
    static final String[] secondaryNames = {
        null, "Я1", "Я2", "Я3", "Я4", "Я5", "Я6", "Я7", "Я8"
    };
    static final String[] longNames = {
        "Я9", "Э1", "Э2", "Э3", "Э4", "Э5", "Э6", "Э7", "Э8"
    };
    /**
     * Indexed by type, with one byte per level: level n is read from bits 8*(n-1) up to 8*n-1.
     */
    static final int[] costTable = {
        20, 2019176992, 2019176990, 2019176988, -2107360216, -2107360216, 7882280, 9856050, 5911070
    };

    /**
     * 每四位对应一种类型的触发方向键
     */
    static final int triggerKeys = 1899315238;
    /**
     * 每四位一个值，按序号取用
     */
    static final int rankBits = -1760352186;

    public static final int SPRITE_0 = 0;
    public static final int SPRITE_1 = 1;
    public static final int SPRITE_2 = 2;
    public static final int SPRITE_3 = 3;
    public static final int SPRITE_4 = 4;
    public static final int SPRITE_5 = 5;
    public static final int SPRITE_6 = 6;
    public static final int SPRITE_7 = 7;
    public static final int SPRITE_8 = 8;

    public Tile(int kind, int amount) {
        super(kind, amount);
    }

    public Tile(int kind, int amount, int subKind, int subLevel) {
        super(kind, amount);
        this.subKind = subKind;
        this.subLevel = subLevel;
    }

    public void draw(Graphics g, int x, int y) {
        // All composites share sprite ordinal 9. The sheet has five 14-pixel cells per row, so
        // type 7 reads the cell at (28, 14).
        int ordinal = (subKind == 0) ? type : 9;
        GraphicsUtil.drawImageRegion(g, sprite,
                x + 2, y + 2, 14, 14,
                14 * (ordinal % 5), 14 * (ordinal / 5));
    }

    // 元素化合校验，返回提示文本键，可化合时返回 null
    public static String validatePair(Tile a, Tile b) {
        // Order matters: composites are refused first, then level caps, then unequal levels, then
        // type 0. The cap 4 - type/6 is 4 for types 0 to 5 and 3 for types 6 to 8, so a gem
        // already at its cap cannot be raised.
        if (a.subKind != 0 || b.subKind != 0) {
            return "Ш1";
        } else if (a.type == b.type
                && (a.amount >= 4 - a.type / 6 || b.amount >= 4 - b.type / 6)) {
            return "Ш2";
        } else if (a.type == b.type && a.amount != b.amount) {
            return "Ш3";
        } else if (a.type == 0 | b.type == 0) {
            return "Ш4";
        }
        return null;
    }

    // 元素化合
    public static Tile combine(Tile a, Tile b) {
        // Same-type pairs have passed the equal-level check, so the result is one level higher.
        if (a.type == b.type) {
            return new Tile(a.type, a.amount + 1);
        }
        // a becomes the primary element and b the secondary, so swapping the arguments gives a
        // different gem.
        return new Tile(a.type, a.amount, b.type, b.amount); // 复合宝石
    }

    // 触发该宝石的方向键，类型为 0 时返回 -1
    public int getTriggerKey(boolean primary) {
        int ordinal = (primary ? type : subKind);
        if (ordinal == 0) {
            return -1;
        }
        // Shift binds tighter than &, so ordinal 3 takes bits 8 to 11.
        return (triggerKeys >> (4 * (ordinal - 1)) & 15);
    }

    // 法力消耗
    public int getEnergyCost(boolean primary) {
        int ordinal = (primary ? type : subKind);
        int level = (primary ? amount : subLevel);

        switch (ordinal) {
        case 1:
        case 2:
        case 3:
            // Level 1 takes the lowest byte and level 2 the next, so types 1 to 3 share one cost
            // table.
            return (336332805 >> 8 * (level - 1) & 255);
        case 4:
            return (269092612 >> 8 * (level - 1) & 255);
        case 5:
            // Types 5 and 6 use formulas: level 3 costs 7 and 15 respectively.
            return (1 + 2 * level);
        case 6:
            return (5 * level);
        case 7:
            return (1314567 >> 8 * (level - 1) & 255);
        case 8:
            return (919042 >> 8 * (level - 1) & 255);
        default:
            return 0;
        }
    }

    public String getDescription() {
        String end = "";

        // Levels 1 to 4 get their own suffix, and any other value, including 0, gets the last one.
        switch (amount) {
        case 1:
            end = "Ш5";
            break;
        case 2:
            end = "Ш6";
            break;
        case 3:
            end = "Ш7";
            break;
        case 4:
            end = "Ш8";
            break;
        default:
            end = "Ш9";
        }

        return getShortName() + end;
    }

    public String getShortName() {
        // A composite joins the secondary names of both elements.
        return (subKind == 0)
                ? primaryNames[type]
                : secondaryNames[type] + secondaryNames[subKind];
    }

    public String getTitle() {
        // Type 0 returns its long name directly. The other cases are built in the buffer from
        // ByteTokenUtil.getBuffer, with composites joined by " + ".
        return (subKind == 0)
                ? (type == 0
                ? longNames[type]
                : (ByteTokenUtil.getBuffer()
                .append(longNames[type]).toString()))
                : (ByteTokenUtil.getBuffer()
                .append(longNames[type]).append(" + ")
                .append(longNames[subKind]).toString());
    }
    public String getExtra() { return ""; }

    private int bitsAt(int index) {
        // Selects four-bit group index-1 of rankBits. The & 15 mask also strips the sign bits that
        // the right shift of a negative value brings in.
        return (rankBits >> (4 * (index - 1)) & 15);
    }

    public int getPrice() {
        // Adds the primary element's byte for its level to the secondary's byte for subLevel. For
        // example, bytes of 7 and 3 give a price of 100.
        int a = (costTable[type] >> (8 * (amount - 1)) & 255)
                + (subKind == 0 ? 0
                        : (costTable[subKind] >> (8 * (subLevel - 1)) & 255));
        return (a * 10);
    }

}
