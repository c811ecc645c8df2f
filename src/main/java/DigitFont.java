/**
 * Interface fields are implicitly public static final, but array elements stay writable, so a
 * write from anywhere changes the value for every reader.
 */
public interface DigitFont {

    /**
     * Strictly increasing totals starting at 0 for index 0, with widening gaps (20, 25, 36, 52); a
     * new entry must stay above the one before it.
     */
    int[] expTable = {
        0, 20, 45, 81, 133, 206, 304, 430, 586, 773, 992, 1243,
        1525, 1837, 2177, 2543, 2932, 3341, 3769, 4213, 4670, 5139,
        5618, 6105, 6599, 7099, 7604, 8113, 8626, 9142, 9662, 10185,
        10711, 11241, 11774, 12311, 12852, 13397, 13945, 14498, 15055, 15617,
        16183, 16754, 17330, 17911, 18497, 19088, 19685, 20287, 20894, 21507,
        22125, 22748, 23377, 24011, 24651, 25297, 25948, 26605, 27268, 27936,
        28610, 29290, 29975, 30666, 31363, 32066, 32774, 33488, 34208, 34934,
        35666, 36404, 37147, 37896, 38651, 39412, 40179, 40952, 41731, 42515,
        43305, 44101, 44903, 45711, 46525, 47345, 48171, 49003, 49841, 50684,
        51533, 52389, 53250, 54117, 54990, 55869, 56754, 57645
    };
    /**
     * Pixel widths of the small glyphs in num.png: digits 0-9, then the minus (10) and plus (11)
     * prefixes.
     */
    int[] widths = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
    /**
     * Pixel widths of the large glyphs in num.png: digits 0-9, then the minus prefix (10).
     */
    int[] bigWidths = {11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11};
    String[] elementNames = {"火", "木", "水", "土", "风"};
    String[] replaceOptions = {"替换", "御下"};
    String[] tradeOptions = {"买入", "卖出"};
    String[] yesNoOptions = {"是", "否"};
    String[] shopMenuItems = {"获取进化丹", "获取金钱", "获取等级卡", "双倍经验卡", "解除等级上限", "道具商场"};
    String[] eventMessages1 = {"得到精灵进化丹一个。", "获取金钱2000。", "全部角色提升等级三级。", "获取后战斗经验获得双倍。", "解除等级45级的上限。", "进入购买商品。"};
    /**
     * Holds the six entries of eventMessages1 in the same order, plus one more at index 6.
     */
    String[] eventMessages2 = {"得到精灵进化丹一个。", "获取金钱2000。", "全部角色提升等级三级。", "获取后战斗经验获得双倍。", "解除等级45级的上限。", "进入购买商品。", "付费，可以继续剧情。"};
    String[] menuLabels = {"获取进化丹", "获取金钱", "获取等级卡", "双倍经验卡", "解除等级上限", "进入道具商场"};
    String[] eventMessages3 = {"得到精灵进化丹一个。", "获取金钱2000。", "全部角色提升等级三级。", "获取后战斗经验获得双倍。", "解除等级45级的上限。", "进入购买商品。"};
    byte[] elementIds = {1, 2, 3, 4, 5};
    String[] mainElementNames = {"火", "土", "水"};
    /**
     * Rows hold one to three entries, and some hold only -1, so readers must not assume a fixed
     * width or a non-negative value.
     */
    byte[][] terrainLayers = {
        {0}, {-1}, {-1}, {-1}, {-1}, {0}, {15, 16, 17}, {15, 16, 17}, {15, 16, 17},
        {-1}, {0, 1}, {0, 1}, {2, 3}, {2, 3}, {2, 3}, {2, 3}, {23, 24}, {23, 24},
        {23, 24}, {23, 24}, {23, 25}, {-1}, {23, 25}, {-1}, {-1}, {4, 5, 6}, {4, 5, 6},
        {4, 5, 6}, {-1}, {-1}, {-1}, {5, 7}, {5, 7}, {5, 7}, {5, 7}, {-1}, {5, 7}, {5, 7},
        {9, 10, 11}, {9, 10, 11}, {9, 10, 11}, {-1}, {-1}, {-1}, {-1}, {21, 17}, {25, 24},
        {-1}, {21, 17}, {21, 17}, {21, 17}, {-1}, {22, 23}, {22, 23}, {22, 23}, {22, 23},
        {-1}, {-1}, {-1}
    };
    byte[] slotIndices = {11, 8, 12, 13, 11, 13, 11, 12, 12, 11, 13, 14};
    byte[] regionCodes = {15, 11, 15, 17, 15, 16, 14, 14, 16, 14, 14};
    String[] tipMessages = {
        "游戏中可以收集精灵，精灵会协助你进行战斗。",
        "战斗中精灵不受控制，不受伤害，自动行动。",
        "开启商场，威力无穷的装备向你招手。",
        "想干净利落的消灭敌人吗， “杀”带你体验轻松战斗。",
        "精灵升级可以学会新的技能，需要收集精灵升级丹啊。",
        "精灵终极形态需要进化丹才的，这可是无价之宝。",
        "装备水晶可以使用水晶的技能，随意组合水晶吧。",
        "使用装备水晶的技能，可以提高水晶的熟练度。",
        "每个水晶四级，水晶提升一级获得一个新技能。",
        "装备上不同的水晶，你将可以使用水晶技能。",
        "多使用水晶附带魔法，是提高水晶等级的唯一办法。"
    };
    /**
     * Names repeat, including two "a" entries, so match places by index, not by name.
     */
    String[] locationNames = {
        "盖亚村外", "盖亚村", "家", "村长家", "道具屋",
        "盖亚村外", "风之谷", "风之谷", "风之谷", "风神殿",
        "郊外", "郊外", "地洞", "河道", "河道", "河道", "沼泽地", "沼泽地", "沼泽地", "沼泽地",
        "沙滩", "王国", "沙滩", "水神殿", "望海村", "平原", "平原", "平原", "道具屋", "旅馆",
        "皇宫", "灯塔", "灯塔", "灯塔", "灯塔", "灯塔", "灯塔", "灯塔", "森林", "森林", "森林",
        "木神殿", "白石村", "a", "a", "山地", "废弃矿坑", "废弃矿坑", "矿山", "矿山", "矿山",
        "土神殿", "沙漠", "沙漠", "沙漠", "沙漠", "火神殿"
    };
    /**
     * Party members: max HP, max MP, attack, defence, speed, then what each level adds to HP, MP,
     * attack and defence.
     */
    short[][] heroTable = {
        {120, 30, 20, 10, 7, 12, 3, 3, 2},
        {90, 60, 14, 8, 6, 8, 6, 2, 1},
        {100, 50, 16, 9, 5, 10, 5, 2, 2}
    };
    byte[][] heroSkills = {{0, 5, 12}, {1, 3, 4, 10}, {2, 7}};
    /**
     * The level at which each member learns a skill, and that skill, pairwise.
     */
    byte[][] learnLevels = {{3, 5}, {3}, {4}};
    byte[][] learnSkills = {{8, 6}, {9}, {6}};
    /**
     * The gear (crystal) each member wears in equipment slot 5.
     */
    byte[] heroCrystal = {0, 1, 2};
    /**
     * Helper spirits: active (1 joins battles), level, attack; then their skill ids.
     */
    short[][] helperTable = {{1, 5, 22}, {0, 10, 40}, {0, 1, 12}};
    byte[][] helperSkills = {{11, 13}, {11, 2, 13}, {11}};
    /**
     * Skills: MP cost, hit rate, power, target type (0 one enemy, 1 all enemies, 2 one member, 3
     * all members), effect type (1 HP, 2 MP, 0 neither). Ids above 11 are crystal skills.
     */
    short[][] skillTable = {
        {4, 95, 20, 0, 0}, {5, 100, 30, 2, 1}, {10, 90, 18, 1, 0}, {12, 100, 25, 3, 1},
        {2, 100, 10, 2, 2}, {6, 80, 12, 0, 0}, {5, 85, 8, 0, 0}, {8, 85, 8, 1, 0},
        {8, 100, 1, 3, 0}, {4, 100, 1, 2, 0}, {3, 100, 1, 2, 0}, {0, 90, 16, 0, 0},
        {6, 95, 28, 0, 0}, {0, 100, 20, 3, 1}, {0, 100, 1, 0, 0}, {0, 100, 1, 1, 0}
    };
    String[] skillNames = {
        "斩击", "治愈术", "火焰风暴", "群体治愈", "冥想", "眩晕击", "荆棘咒", "破甲",
        "战吼", "鼓舞", "净化", "精灵之光", "水晶之焰", "精灵治愈", "狼嚎", "藤鞭"
    };
    String[] skillDescriptions = {
        "挥剑斩向一个敌人。", "恢复一名队员的生命。", "烈火烧向全部敌人。", "恢复全体队员的生命。",
        "恢复一名队员的魔法。", "击晕一个敌人，使其无法行动。", "诅咒一个敌人，行动时受到反伤。", "降低全部敌人的防御。",
        "提升全体队员的攻击。", "提升一名队员的防御。", "解除一名队员的虚弱。", "精灵射出光芒。",
        "水晶之力化为火焰。", "精灵治愈全体队员并解除虚弱。", "狼嚎使一名队员虚弱。", "藤鞭抽打全体队员。"
    };
    /**
     * Items: value, target type (2 one member, 3 all members, other not usable in battle),
     * effect type (1 HP, 2 MP, 10 revive), icon.
     */
    short[][] itemTable = {{50, 2, 1, 0}, {30, 2, 2, 1}, {40, 2, 10, 2}, {40, 3, 1, 3}, {20, 3, 2, 4}, {0, 0, 0, 5}};
    String[] itemNames = {"药草", "魔法水", "复活草", "大药水", "精神露", "兽皮"};
    String[] itemDescriptions = {
        "恢复一名队员50生命。", "恢复一名队员30魔法。", "复活一名倒下的队员。",
        "恢复全体队员40生命。", "恢复全体队员20魔法。", "野兽的皮，可以卖钱。"
    };
    /**
     * The items the party starts with, one id per piece.
     */
    byte[] startItems = {0, 0, 0, 1, 1, 2, 3, 4, 5};
    /**
     * Enemies: HP, attack, defence, level, skill id, skill damage (0 none), exp, gold, drop rate
     * (in 1000) and item, second drop rate and item, status icon offset x and y, speed.
     */
    short[][] enemyTable = {
        {40, 14, 6, 1, 0, 0, 10, 12, 500, 0, 100, 5, 0, 44, 3},
        {50, 18, 8, 2, 14, 14, 14, 18, 400, 5, 150, 1, 0, 44, 9},
        {65, 15, 12, 3, 15, 10, 18, 25, 300, 1, 100, 2, 0, 44, 2},
        {500, 10, 20, 1, 0, 0, 5, 0, 0, 0, 0, 0, 0, 44, 1}
    };
    String[] enemyNames = {"史莱姆", "野狼", "树妖", "石像"};
}
