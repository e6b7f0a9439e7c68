#!/usr/bin/env python3
"""Writes the game's data files into src/main/assets of the repo (default /work/main).

Files: misc.dat, msg1.bin..msg4.bin, maps.dat, map/1.map, pak/0.til, pak/0.obj.
Byte order: big-endian for every short and int (engine.InputState). Packed blocks are stored
raw (decode copies them) and message entries are UTF-8 (decodeString).

Usage: python3 makedata.py [repo]      then  python3 checkdata.py [repo]
"""
import os
import struct
import sys
import zlib

REPO = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
ASSETS = os.path.join(REPO, 'src/main/assets')


def s16(v):
    return struct.pack('>h', v)


def u16(v):
    return struct.pack('>H', v)


def i32(v):
    return struct.pack('>i', v)


def b8(v):
    return struct.pack('>b', v)


# ---------------------------------------------------------------------------------------------
# The board (map/1.map): a 24 x 32 grid of cells. Roads are the cells with a tile type > 0.
# Road: an outer ring (x 3..20, y 7..29), a cross road y = 18 and a vertical road x = 12,
# so the board loops and forks at (3,18), (20,18), (12,7), (12,18) and (12,29).
# The code's fixed spots: jail cells (15,3) (15,4) (16,4) with the exit (16,7) on the road,
# hospital beds (17,26) (17,27) (18,26) with the exit (19,29) on the road.
# ---------------------------------------------------------------------------------------------
MAP_W, MAP_H = 24, 32
MAP_ID = 1

# tile ids of pak/0.til
T_GRASS, T_ROAD, T_START, T_CHANCE, T_FATE, T_GAME, T_SHOP = 1, 2, 3, 4, 5, 6, 7
T_PLAIN6, T_BRIDGE7, T_PLAIN8, T_PLAIN9, T_PROP, T_HOSPITAL, T_JAIL, T_WATER = 8, 9, 10, 11, 12, 13, 14, 15
T_LOT, T_OWNER1, T_OWNER2, T_OWNER3 = 20, 21, 22, 23

HOSPITAL_CELLS = [(17, 26), (17, 27), (18, 26)]
JAIL_CELLS = [(15, 3), (15, 4), (16, 4)]

START = (8, 7)
SPECIALS = {
    START: 1,
    (3, 12): 2, (20, 24): 2, (12, 12): 2, (15, 18): 2,     # chance (flow 50)
    (3, 24): 3, (20, 12): 3, (12, 24): 3, (7, 18): 3,      # fate (flow 55)
    (5, 7): 4, (14, 29): 4,                                 # mini-game (flow 60)
    (9, 29): 5, (17, 7): 5,                                 # shop (flow 65)
    (12, 18): 7,                                            # bridge: no step used (frames +24)
    (12, 29): 8,                                            # frames +24, no event
    (12, 7): 9,                                             # no event
}
SPECIAL_TILE = {1: T_START, 2: T_CHANCE, 3: T_FATE, 4: T_GAME, 5: T_SHOP, 6: T_PLAIN6, 7: T_BRIDGE7,
                8: T_PLAIN8, 9: T_PLAIN9}


def road_pieces():
    """Road stretches in walking order; each a list of cells."""
    top = [(x, 7) for x in range(20, 2, -1)]             # walked leftwards
    left = [(3, y) for y in range(8, 29)]                # downwards
    bottom = [(x, 29) for x in range(3, 21)]             # rightwards
    right = [(20, y) for y in range(28, 7, -1)]          # upwards
    cross = [(x, 18) for x in range(4, 20)]
    vert_up = [(12, y) for y in range(8, 18)]
    vert_down = [(12, y) for y in range(19, 29)]
    return [top, left, bottom, right, cross, vert_up, vert_down]


def build_board():
    pieces = road_pieces()
    road = []
    for p in pieces:
        for c in p:
            if c not in road:
                road.append(c)
    roadset = set(road)
    # property road cells in order; the 8 left over after 90 become plain road (type 6)
    props = [c for c in road if c not in SPECIALS]
    assert len(props) >= 90, len(props)
    plain = props[90:]
    props = props[:90]
    reserved = set(HOSPITAL_CELLS) | set(JAIL_CELLS)
    lots = {}
    used = set()
    # a lot beside each property road cell: the building stands there
    for c in props:
        x, y = c
        cands = [(x, y - 1), (x, y + 1), (x - 1, y), (x + 1, y), (x - 1, y - 1), (x + 1, y + 1),
                 (x + 1, y - 1), (x - 1, y + 1)]
        # outer ring: prefer the outside of the ring
        if y == 7:
            cands.insert(0, (x, 6))
        if y == 29:
            cands.insert(0, (x, 30))
        if x == 3:
            cands.insert(0, (2, y))
        if x == 20:
            cands.insert(0, (21, y))
        for l in cands:
            if 0 <= l[0] < MAP_W and 0 <= l[1] < MAP_H and l not in roadset and l not in used \
                    and l not in reserved:
                lots[c] = l
                used.add(l)
                break
        else:
            raise SystemExit('no lot for %r' % (c,))
    types = {}
    for c in road:
        types[c] = 6
    for c, t in SPECIALS.items():
        assert c in roadset, c
        types[c] = t
    for n, c in enumerate(props, 1):
        types[c] = 20 + n
    assert (16, 7) in roadset and (19, 29) in roadset
    return road, props, lots, types, plain


ROAD, PROPS, LOTS, TYPES, PLAIN = build_board()

# 22 road segments (groups 1..22) of contiguous property ids, 4 or 5 each
SEG_SIZES = [5, 5] + [4] * 20
assert sum(SEG_SIZES) == 90
SEGMENT_OF = [0] * 91
SEG_FIRST = [0] * 23
_i = 1
for _g, _n in enumerate(SEG_SIZES, 1):
    SEG_FIRST[_g] = _i
    for _k in range(_n):
        SEGMENT_OF[_i] = _g
        _i += 1


def base_price(tile_id):
    return 1000 + 200 * SEGMENT_OF[tile_id]


# ---------------------------------------------------------------------------------------------
# misc.dat
# ---------------------------------------------------------------------------------------------
def block_records(tag, rows):
    """[2 unread][count][rows: 2-byte tag + payload]"""
    out = bytearray(b'\0\0')
    assert len(rows) <= 255
    out += bytes([len(rows)])
    for payload in rows:
        out += s16(tag) + payload
    return bytes(out)


def block_values(count_byte, body):
    """[2 unread][count][2 bytes unread/tag][values from +5]"""
    return b'\0\0' + bytes([count_byte]) + body


def rec(fmt, *vals):
    return struct.pack('>' + fmt, *vals)


# cards: cardRecords row a = card id + 1, a 1..41. Column 1 = how the card is aimed:
# 2 a rival player, 1 and 6 the player himself, 3 an own tile, 4 another's tile, 5 only waits.
CARD_KIND = {}
for a in (1, 2, 3, 4, 12, 13, 14, 15, 16, 17, 20):
    CARD_KIND[a] = 2
for a in (24, 30, 31, 33, 34, 35):
    CARD_KIND[a] = 1
for a in (36, 37, 38, 40):
    CARD_KIND[a] = 6
for a in (21, 22, 28):
    CARD_KIND[a] = 3
for a in (5, 6, 7, 8, 9):
    CARD_KIND[a] = 4
for a in range(1, 42):
    CARD_KIND.setdefault(a, 5)
CARD_DAYS = {1: 3, 2: 2, 16: 3, 17: 3, 20: 3}
# column 4: the percent of the rival's cash that card 3 takes
CARD_PERCENT = {3: 20}

CARD_NAMES = {
    1: '昏睡卡', 2: '全體昏睡卡', 3: '搶錢卡', 4: '偷卡卡', 5: '半價卡', 6: '拍賣卡', 7: '拆屋卡',
    8: '怪獸卡', 9: '路段降級卡', 10: '空白卡', 11: '空白卡', 12: '換錢卡', 13: '換卡卡', 14: '均富卡',
    15: '均卡卡', 16: '坐牢卡', 17: '住院卡', 18: '空白卡', 19: '空白卡', 20: '龜速卡', 21: '升級卡',
    22: '路段升級卡', 23: '空白卡', 24: '抽獎卡', 25: '治癒卡', 26: '特赦卡', 27: '空白卡', 28: '改建卡',
    29: '空白卡', 30: '雙骰卡', 31: '遙控骰子', 32: '空白卡', 33: '一點卡', 34: '二點卡', 35: '三點卡',
    36: '四點卡', 37: '五點卡', 38: '六點卡', 39: '空白卡', 40: '刮刮卡', 41: '清醒卡',
}
CARD_TEXT = {
    1: '讓一位對手昏睡數天。', 2: '讓所有對手昏睡數天。', 3: '搶走對手一些現金。', 4: '偷走對手一張卡片。',
    5: '用半價買下別人的土地。', 6: '把一塊土地拿去拍賣。', 7: '拆掉一層建築物。', 8: '把別人的土地夷平。',
    9: '整個路段的房屋降一級。', 12: '和對手交換身上的錢。', 13: '和對手交換卡片。', 14: '所有人平分現金。',
    15: '所有人平分卡片。', 16: '把對手送進牢裡。', 17: '把對手送進醫院。', 20: '讓對手慢慢移動。',
    21: '自己的房屋升一級。', 22: '整個路段的房屋升一級。', 24: '抽一張卡片或禮物。', 25: '被送進醫院時自動使用。',
    26: '被送進牢裡時自動使用。', 28: '改建自己的土地。', 30: '這回合擲兩顆骰子。', 31: '自己決定骰子點數。',
    33: '骰子點數變成一。', 34: '骰子點數變成二。', 35: '骰子點數變成三。', 36: '骰子點數變成四。',
    37: '骰子點數變成五。', 38: '骰子點數變成六。', 40: '刮中現金一萬或兩萬元。', 41: '被昏睡時自動使用。',
}


def card_rows():
    rows = [rec('bbbbihb', 0, 0, 0, 0, 0, 0, 0)]
    for a in range(1, 42):
        price = 500 + 100 * (a % 20)
        rows.append(rec('bbbbihb', a, CARD_KIND[a], 0, CARD_DAYS.get(a, 0), CARD_PERCENT.get(a, 0), price, 0))
    return rows


# gifts / items (giftRecords, ids 0..59): reaction of target 1..3 (0 so-so, 1 likes,
# 2 dislikes), gain, loss, price in diamonds
GIFT_NAMES = ['花束', '巧克力', '香水', '項鍊', '手錶', '布偶', '蛋糕', '書本', '圍巾', '帽子',
              '耳環', '戒指', '手套', '杯子', '相框', '音樂盒', '雨傘', '髮夾', '鋼筆', '唱片']
GIFT_KINDS = ['', '小', '大', '紅色', '藍色']


def gift_name(i):
    return GIFT_KINDS[(i // 20) % 5 if i >= 20 else 0] + GIFT_NAMES[i % 20] if i < 60 else '禮物'


def gift_rows():
    rows = []
    for i in range(60):
        r2 = (0, 1, 2)[i % 3]
        r3 = (1, 2, 0)[i % 3]
        rows.append(rec('bbbbbi', 0, r2, r3, 5 + i % 4, 3, 1 + i % 5))
    return rows


# date spots (dateCardRecords ids 1..40): [0] frame 1-based, [1] [2] success thresholds (percent of
# affection) for heroine 1 and 2, [3] cost % of the price rate, [5] month (ids 32..40), [6..7]
# month range (ids 21..31), [8] question (dateQuestionRecords row and msg2 entry)
SPOT_NAMES = ['公園', '海邊', '電影院', '遊樂園', '咖啡店', '書店', '動物園', '水族館', '夜市', '美術館',
              '百貨公司', '山上', '湖邊', '餐廳', '體育館', '圖書館', '花園', '博物館', '溫泉', '港口',
              '春季花展', '櫻花步道', '海水浴場', '夏日祭典', '煙火大會', '賞楓步道', '秋季市集', '滑雪場',
              '聖誕市集', '跨年晚會', '新春廟會', '元宵燈會', '情人節舞會', '音樂祭', '園遊會', '端午划船',
              '七夕夜遊', '中秋賞月', '萬聖派對', '聖誕晚會']
assert len(SPOT_NAMES) == 40


def spot_rows():
    rows = [rec('bhhibbbbb', 0, 0, 0, 0, 0, 0, 0, 0, 0)]
    for i in range(1, 41):
        month = 0
        m6, m7 = 0, 0
        if 21 <= i <= 31:
            m6 = i - 20           # months 1..11, each range three months long
            m7 = m6 + 2
        if 32 <= i <= 40:
            month = i - 31        # months 1..9
        t1 = 10 + (i % 6) * 10
        t2 = 10 + ((i + 3) % 6) * 10
        cost = 500 + (i % 5) * 250
        question = 2 * ((i - 1) % 10)
        rows.append(rec('bhhibbbbb', i, t1, t2, cost, 0, month, m6, m7, question))
    return rows


def question_rows():
    rows = []
    for m in range(21):
        right = (m // 2) % 3
        res = [1, 1, 1]
        res[right] = 0
        rows.append(rec('bbbbbbbb', m, 8, 1, res[0], res[1], res[2], 5, 3))
    return rows


def misc_dat():
    blocks = []
    # 0: groupOffsets (8 shorts from body+5); [1] != 0 would give every tile a second setCell
    blocks.append(block_values(8, b'\0\0' + b''.join(s16(0) for _ in range(8))))
    # 1, 2: default ranking: scores and days (5 ints each)
    blocks.append(block_values(5, b'\0\0' + b''.join(i32(v) for v in (500000, 400000, 300000, 200000, 100000))))
    blocks.append(block_values(5, b'\0\0' + b''.join(i32(v) for v in (5, 4, 3, 2, 1))))
    # 3: profileRecords (tag 1): player types 1 human, 2 and 3 the heroines
    #    [0] id, [1] cash, [2] diamonds, [3] cards in hand, [4] items, [5] status bits, [6] max love
    types = [(0, 0, 0, 0, 0, 0, 0, 0), (1, 50000, 20, 3, 3, 0, 0, 0), (2, 50000, 0, 3, 0, 0, 100, 0),
             (3, 50000, 0, 3, 0, 0, 100, 0)]
    blocks.append(block_records(1, [rec('hihhhhhh', *t) for t in types]))
    # 4: entryRecords (tag 5): 20 rows, [0] a frame of image 64 (row = slot - 1)
    blocks.append(block_records(5, [rec('hhhh', i, 0, 0, 0) for i in range(20)]))
    # 5: cardRecords (tag 10): the 41 cards: [0] 1-based icon frame (= row), [1] aim (see
    #    CARD_KIND), [2] 0, [3] days of the effect, [4] percent (card 3), [5] price at rate 100, [6] 0
    blocks.append(block_records(10, card_rows()))
    # 6: segmentRecords (tag 15): segments 0..22: [0] id, [1] tile count, [2] first tile
    segs = [rec('hhh', 0, 0, 0)]
    for g in range(1, 23):
        segs.append(rec('hhh', g, SEG_SIZES[g - 1], SEG_FIRST[g]))
    blocks.append(block_records(15, segs))
    # 7: tileRecords (tag 20): tiles 0..90: [0] id = index, [1] segment, [2] base price,
    #    [3] [4] the lot's map x, y (where the building stands), [5] [6] the road cell x, y
    tiles = [rec('hhhhhhhh', 0, 0, 0, 0, 0, 0, 0, 0)]
    for n, c in enumerate(PROPS, 1):
        lx, ly = LOTS[c]
        tiles.append(rec('hhhhhhhh', n, SEGMENT_OF[n], base_price(n), lx, ly, c[0], c[1], 0))
    blocks.append(block_records(20, tiles))
    # 8: statRecords (tag 25): row 0: [1] map id, [2] maps.dat pool index
    blocks.append(block_records(25, [rec('hhhhh', 0, MAP_ID, 1, 0, 0)]))
    # 9: levelRecords (tag 30): 10 rows, [0] a percentage: row 0 100, rows 1..9 the building
    #    price rates (getTilePrice) of kinds 1..3 at levels 1..3
    rates = [100, 60, 80, 100, 80, 100, 120, 100, 130, 160]
    blocks.append(block_records(30, [rec('hhh', r, 0, 0) for r in rates]))
    # 10: computerOdds (tag 35): the computer players, row id - 2: [0] id, [1] chance % to play
    #     a card instead of rolling, [2] cumulative odds (0..99) of building kind 1. The
    #     reader has three columns, so [2] is 99: a roll above it would read [3] and [4].
    blocks.append(block_records(35, [rec('bbb', 2, 30, 99), rec('bbb', 3, 40, 99)]))
    # 11: dateCardRecords (tag 40): the date spots 0..40
    blocks.append(block_records(40, spot_rows()))
    # 12: dateQuestionRecords (tag 45): date questions 0..20
    blocks.append(block_records(45, question_rows()))
    # 13: giftRecords (tag 50): items 0..59
    blocks.append(block_records(50, gift_rows()))
    # 14: eventRecords (tag 55): chance events 1..19: [1] amount or rate change, [2] days - 1,
    #    [3] land price change %
    ev = {1: (100, 0, 0), 2: (0, 2, 0), 3: (0, 2, 0), 4: (0, 2, 0), 5: (100, 0, 0), 10: (20, 6, 0),
          11: (20, 6, 0), 12: (0, 7, 30), 13: (0, 7, 30), 19: (5, 0, 0)}
    evrows = []
    for d in range(20):
        a, b, c = ev.get(d, (0, 0, 0))
        evrows.append(rec('bbbbbbb', d, a, b, c, 0, 0, 0))
    blocks.append(block_records(55, evrows))
    # 15: catchGameRecords (tag 60): row 0: [0] fee %, [1] event time (x15 frames), [2] [3] money
    #     per good item caught and lost per bad one (the catch game's reward), [4] catch time
    #     (x15 frames), [5..7] cumulative item odds 0..99, [8] payout range (thousands)
    blocks.append(block_records(60, [rec('hbhhbbbbb', 10, 20, 100, 50, 30, 59, 89, 99, 5)]))
    # 16: raceRecords (tag 65): row 0: [0] icon count, [2] [3] racer 2 step base and range,
    #     [4] [5] racer 3, [6] prize % of the rate (10000: the gold * 100 that the result text
    #     announces), [7] loop count
    blocks.append(block_records(65, [rec('bbbbbbib', 3, 0, 4, 3, 4, 3, 10000, 2)]))
    # 17, 18: monthly rates (tag 90 at body+3): price/salary rate and sale rate, per map
    blocks.append(block_values(12, s16(90) + b''.join(s16(100) for _ in range(12))))
    blocks.append(block_values(12, s16(90) + b''.join(s16(100) for _ in range(12))))
    assert len(blocks) == 19
    out = bytearray(38)
    for k, blk in enumerate(blocks):
        struct.pack_into('>h', out, 2 * k, len(out))
        out += blk
    out += b'\0' * 8      # slack so no read runs past the end
    assert len(out) < 32768
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# messages: msgN.bin = [int n][n int offsets from the end of the table][UTF-8 text]
# ---------------------------------------------------------------------------------------------
EVENT_NAMES = ['罰款', '入院', '坐牢', '昏睡', '獲利', '沒收卡片', '獲得卡片', '遺失卡片或鑽石', '賽跑比賽',
               '大家搶購', '市場蕭條', '地價上升', '地價下降', '房屋毀壞', '等級提升', '法院拍賣', '贈送卡片或禮物',
               '搶奪卡片或禮物', '好感度下降']
assert len(EVENT_NAMES) == 19


def block60(texts):
    texts = list(texts)[:60]
    while len(texts) < 60:
        texts.append('……')
    for t in texts:
        assert '%Q' not in t and t
    return ''.join(t + '%Q' for t in texts)


def msg1_entries():
    e = {}
    e[1] = ('%C5新的一年開始了。%C0%N'
            '你繼承了一筆資金，要在這座城市裡買地蓋房子。%P'
            '擲骰子在路上前進，停在空地可以買下土地，%N'
            '停在別人的土地就要付過路費。%P'
            '路上也會遇到琳琳和劉若華，%N'
            '多和她們聊天、送禮物、約會吧！%P'
            '一年後，資產最多的人獲勝。')
    e[2] = '一年之約'
    e[3] = ('點選按鈕行動。%Q'
            '點畫面繼續對話。%Q'
            '一年後遊戲結束。')
    e[4] = ('遊戲說明%N'
            '這是一款大富翁遊戲。%N'
            '在一年之內累積財產，%N'
            '並和喜歡的女孩培養感情。')
    e[5] = '住宅區：過路費穩定。'
    e[6] = '商業區：過路費較高。'
    e[7] = '工業區：每月可領工業收入。'
    e[11] = block60([CARD_NAMES.get(a, '空白卡') + '：' + CARD_TEXT.get(a, '沒有效果。') for a in range(1, 42)])
    e[12] = block60(EVENT_NAMES)
    e[13] = block60(SPOT_NAMES)
    e[14] = block60([gift_name(i) for i in range(1, 61)])
    e[15] = block60([gift_name(i) + '：一份小小的心意。' for i in range(1, 61)])
    e[16] = ('接東西遊戲%N按住左右移動，接住掉下來的東西。%N'
             '時間內接得越多，獎金越多。')
    e[17] = ('賽跑比賽%N快速連續點按鈕往前跑。%N'
             '第一個到達終點的人獲勝。')
    e[20] = '點一下畫面開始'
    e[21] = ('一年過去了。%P琳琳牽起你的手說：%P'
             '「以後也要一直在一起喔。」')
    e[22] = ('一年過去了。%P劉若華對你微笑說：%P'
             '「謝謝你這一年的陪伴。」')
    e[23] = ('一年過去了。%P琳琳和劉若華都來找你了。%P'
             '「我們三個一起去玩吧！」')
    e.update(heroine_entries('朋友'))
    return e


def heroine_entries(name):
    e = {}
    e[101] = '你好，我是' + name + '。%N今天天氣真好。'
    e[102] = '又見面了！%N最近過得好嗎？'
    e[103] = '常常遇到你呢。%N我們好像很有緣。'
    e[104] = '嗯……%N我們還不太熟吧。'
    e[105] = '你好。%N跟你聊天還滿開心的。'
    e[106] = '見到你真高興！%N下次一起去玩吧。'
    e[107] = '我一直在等你呢！%N你今天有空嗎？'
    e[108] = '你的生意做得真好，%N好厲害喔。'
    e[109] = '錢不是最重要的，%N你要加油喔。'
    e[110] = '春天到了，%N花都開了呢。'
    e[111] = '夏天好熱，%N好想去海邊。'
    e[112] = '秋天的風好舒服，%N一起去散步吧。'
    e[113] = '冬天好冷，%N要多穿一點喔。'
    e[121] = '好啊，%N就這麼說定了！'
    e[122] = '對不起，%N那天我沒有空。'
    e[123] = '哇，好漂亮！%N謝謝你，我很喜歡。'
    e[124] = '這個……%N我不太喜歡。'
    e[125] = '謝謝你。%N我會好好收著的。'
    return e


QUESTIONS = [
    ('你覺得我今天穿得怎麼樣？', '很好看', '還可以', '沒注意'),
    ('要不要一起吃點東西？', '好啊', '不餓', '等一下'),
    ('你喜歡什麼季節？', '春天', '夏天', '冬天'),
    ('要不要拍張照片？', '好啊', '不要', '等一下'),
    ('你覺得這裡的風景如何？', '很美', '普通', '不好看'),
    ('下次還想再來嗎？', '想', '不一定', '不想'),
    ('你喜歡貓還是狗？', '貓', '狗', '都不喜歡'),
    ('要不要走路回去？', '好啊', '坐車吧', '隨便'),
    ('你在想什麼？', '在想你', '在想工作', '沒有'),
    ('今天開心嗎？', '很開心', '還好', '有點累'),
]


def msg2_entries():
    e = {}
    for m in range(20):
        q = QUESTIONS[m // 2]
        e[m] = ''.join(part + '%Q' for part in q)
    return e


def msg_heroine(name):
    return heroine_entries(name)


def msg_file(entries):
    n = 129            # 128 entries and the end mark, so entry 127 has a length
    texts = []
    for i in range(128):
        texts.append(entries.get(i, '……').encode('utf-8'))
    offs = []
    pos = 0
    for t in texts:
        offs.append(pos)
        pos += len(t)
    offs.append(pos)
    out = bytearray(i32(n))
    for o in offs:
        out += i32(o)
    for t in texts:
        out += t
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# maps.dat: [2-byte offsets by pool index][pool: (2-byte op, 9-byte record)* then op 32767]
# record: [0] player id, [1] type, [2] x, [3] 0, [4] y, [5] 0, [6] direction, [7] action,
#         [8] role flags (2 = computer)
# ---------------------------------------------------------------------------------------------
def maps_dat():
    out = bytearray(u16(4) + u16(4))
    for pid, flags in ((1, 0), (2, 2), (3, 2)):
        out += s16(1) + bytes([pid, pid, START[0], 0, START[1], 0, 2, 0, flags])
    out += s16(32767)
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# map/1.map: [22-byte header][int raw size][int packed size][block: W*H cell words, then the
# stack entries][u16 type count][u16 packed type size][type bytes]
# ---------------------------------------------------------------------------------------------
def map_file():
    # cell -> tile id
    tile = {}
    for y in range(MAP_H):
        for x in range(MAP_W):
            tile[(x, y)] = T_GRASS
    for y in range(0, 3):
        for x in range(MAP_W):
            tile[(x, y)] = T_WATER
    for c in ROAD:
        t = TYPES[c]
        tile[c] = T_PROP if t >= 21 else (T_ROAD if t == 6 else SPECIAL_TILE[t])
    for c in LOTS.values():
        tile[c] = T_LOT
    for c in HOSPITAL_CELLS:
        tile[c] = T_HOSPITAL
    for c in JAIL_CELLS:
        tile[c] = T_JAIL
    # one stack entry per cell: [layer count 1][run 1][tile id]; render draws the units and
    # markers of a cell only while the cell number is below the length of the stack data
    stacks = bytearray()
    cells = bytearray()
    for y in range(MAP_H):
        for x in range(MAP_W):
            cells += s16(len(stacks))
            stacks += bytes([1, 1, tile[(x, y)]])
    block = bytes(cells + stacks)
    header = bytearray(22)
    header[2] = 72          # map units per column
    header[3] = 72          # map units per row
    header[4] = MAP_W
    header[5] = MAP_H
    header[6] = 0
    header[7] = 0
    header[8] = MAP_W       # row stride
    typ = bytearray()
    for y in range(MAP_H):
        for x in range(MAP_W):
            typ.append(TYPES.get((x, y), 0) & 0xff)
    out = bytes(header) + i32(len(block)) + i32(len(block)) + block
    out += u16(len(typ)) + u16(len(typ)) + bytes(typ)
    return out


# ---------------------------------------------------------------------------------------------
# pak files with plain PNG images
# ---------------------------------------------------------------------------------------------
def png(w, h, pixel):
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            raw += bytes(pixel(x, y))

    def chunk(kind, data):
        c = kind + data
        return struct.pack('>I', len(data)) + c + struct.pack('>I', zlib.crc32(c) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def shade(c, f):
    return tuple(max(0, min(255, int(v * f))) for v in c)


def block_tile(top, mark=None):
    """64 x 48: a 64 x 32 diamond top face over 16 px sides; mark = colour of a centre dot."""
    left, right = shade(top, 0.7), shade(top, 0.5)

    def px(x, y):
        fx = x + 0.5
        # top diamond centred at (32, 16)
        if abs(fx - 32) / 32 + abs(y + 0.5 - 16) / 16 <= 1:
            if mark and abs(fx - 32) / 10 + abs(y + 0.5 - 16) / 5 <= 1:
                return mark + (255,)
            edge = abs(fx - 32) / 32 + abs(y + 0.5 - 16) / 16 > 0.93
            return shade(top, 0.85) + (255,) if edge else top + (255,)
        # sides: below the lower edges of the diamond down 16 px
        lower = 16 + 16 * (1 - abs(fx - 32) / 32)
        if lower <= y + 0.5 <= lower + 16:
            return (left if fx < 32 else right) + (255,)
        return (0, 0, 0, 0)
    return png(64, 48, px)


def building(level, colour):
    w, h = 36, 20 + 10 * level

    def px(x, y):
        if x == 0 or y == 0 or x == w - 1 or y == h - 1:
            return (40, 40, 40, 255)
        if y < 8:
            return shade(colour, 0.7) + (255,)
        if (x % 8 in (3, 4)) and (y % 10 in (4, 5, 6)):
            return (250, 240, 150, 255)
        return colour + (255,)
    return png(w, h, px), w, h


def til_pak():
    colours = {
        T_GRASS: ((90, 170, 80), None), T_ROAD: ((190, 190, 180), None),
        T_START: ((230, 60, 60), (255, 255, 255)), T_CHANCE: ((240, 170, 40), (120, 60, 0)),
        T_FATE: ((150, 80, 200), (255, 255, 255)), T_GAME: ((60, 200, 220), (0, 80, 120)),
        T_SHOP: ((240, 120, 180), (255, 255, 255)), T_PLAIN6: ((190, 190, 180), None),
        T_BRIDGE7: ((150, 110, 70), None), T_PLAIN8: ((170, 170, 200), None),
        T_PLAIN9: ((200, 190, 160), None), T_PROP: ((210, 210, 200), (150, 150, 140)),
        T_HOSPITAL: ((245, 245, 245), (230, 40, 40)), T_JAIL: ((90, 90, 100), (30, 30, 30)),
        T_WATER: ((60, 110, 210), None), T_LOT: ((170, 140, 90), None),
        # an owner's lots in the player's colour (P1 red, P2 green, P3 blue, as the tokens), a
        # dark centre telling them from the start tile and the water
        T_OWNER1: ((220, 60, 60), (130, 30, 30)), T_OWNER2: ((60, 170, 60), (30, 90, 30)),
        T_OWNER3: ((60, 100, 230), (30, 50, 130)),
    }
    return pak(dict((t, block_tile(*c)) for t, c in colours.items()), with_offsets=False)


def obj_pak():
    kinds = {1: (230, 200, 120), 2: (120, 180, 240), 3: (160, 160, 160)}
    images = {}
    for kind in (1, 2, 3):
        for level in (2, 3, 4):
            oid = (kind - 1) * 3 + (level - 1)     # 1..9 = frames 129..137 - 128
            data, w, h = building(level - 1, kinds[kind])
            images[oid] = (data, -(w // 2), -8 - h)
    return pak(images, with_offsets=True)


def pak(images, with_offsets):
    table = bytearray(b'\xff\xff' * 256)
    body = bytearray()
    for i in sorted(images):
        struct.pack_into('>H', table, i * 2, len(body))
        if with_offsets:
            data, ox, oy = images[i]
            body += u16(len(data)) + s16(ox) + s16(oy) + data
        else:
            data = images[i]
            body += u16(len(data)) + data
    return bytes(table + body)


def write(rel, data):
    path = os.path.join(ASSETS, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    print('%-12s %6d bytes' % (rel, len(data)))


def main():
    write('misc.dat', misc_dat())
    write('msg1.bin', msg_file(msg1_entries()))
    write('msg2.bin', msg_file(msg2_entries()))
    write('msg3.bin', msg_file(msg_heroine('琳琳')))
    write('msg4.bin', msg_file(msg_heroine('劉若華')))
    write('maps.dat', maps_dat())
    write('map/%d.map' % MAP_ID, map_file())
    write('pak/0.til', til_pak())
    write('pak/0.obj', obj_pak())


if __name__ == '__main__':
    main()
