#!/usr/bin/env python3
"""Reads the data files back the way the Java readers do (DataTables.load, TextBubble.loadMessage,
MainGame.loadMap and its maps.dat part, GameUtil's pak reads) and checks the ranges the game relies
on. Usage: python3 checkdata.py [repo]"""
import os
import random
import struct
import sys
import zlib

REPO = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
A = os.path.join(REPO, 'src/main/assets')
errors = []


def check(cond, msg):
    if not cond:
        errors.append(msg)


def rd(name):
    with open(os.path.join(A, name), 'rb') as f:
        return f.read()


def readShort(off, b):
    return struct.unpack_from('>h', b, off)[0]


def readInt(off, b):
    return struct.unpack_from('>i', b, off)[0]


def sb(b, off):
    return struct.unpack_from('>b', b, off)[0]


def toUnsigned(v):
    return v & 0xffff


# --- TextBubble.loadMessage ---------------------------------------------------------------
def loadMessage(msgId):
    try:
        data = rd('msg%d.bin' % ((msgId >> 7) + 1))
    except OSError:
        return None
    try:
        size = readInt(0, data)
        pos = [readInt(4 + 4 * i, data) for i in range(size)]
        e = msgId & 0x7f
        skip = ((4 + size * 4) & 0xffff) + pos[e]    # (short) cast, positive here
        length = pos[e + 1] - pos[e]
        if length <= 0:
            return None
        raw = data[skip:skip + length]
        if len(raw) < length:
            return None
        return raw.decode('utf-8')
    except (IndexError, struct.error):
        return None


# --- DataTables.load ----------------------------------------------------------------------
def load_tables():
    dat = rd('misc.dat')
    T = {}
    body = readShort(0, dat)
    T['groupOffsets'] = [readShort(body + 5 + 2 * i, dat) for i in range(8)]

    def table(hdr, tag, cols):
        body = readShort(hdr, dat)
        n = (dat[2 + body] + 256) & 0xff
        rows = [[0] * len(cols) for _ in range(n)]
        off = 3
        for i in range(n):
            if readShort(body + off, dat) != tag:
                break
            off += 2
            p = body + off
            for k, (kind, rel) in enumerate(cols):
                if kind == 's':
                    rows[i][k] = readShort(p + rel, dat)
                elif kind == 'i':
                    rows[i][k] = readInt(p + rel, dat)
                else:
                    rows[i][k] = sb(dat, p + rel)
            off += sum({'s': 2, 'i': 4, 'b': 1}[c[0]] for c in cols)
        return rows

    def lay(spec):
        cols, rel = [], 0
        for c in spec:
            cols.append((c, rel))
            rel += {'s': 2, 'i': 4, 'b': 1}[c]
        return cols
    T['profileRecords'] = table(6, 1, lay('sissssss'))
    T['entryRecords'] = table(8, 5, lay('ssss'))
    T['cardRecords'] = table(10, 10, lay('bbbbisb'))
    T['segmentRecords'] = table(12, 15, lay('sss'))
    T['tileRecords'] = table(14, 20, lay('ssssssss'))
    T['statRecords'] = table(16, 25, lay('sssss'))
    T['levelRecords'] = table(18, 30, lay('sss'))
    T['computerOdds'] = table(20, 35, lay('bbb'))
    T['dateCardRecords'] = table(22, 40, lay('bssibbbbb'))
    sh = T['dateCardRecords']
    T['specialDateCards'] = [[i + 32, sh[i + 32][5], 0] for i in range(9)]
    rank = [[0] * 11 for _ in range(11)]
    for i in range(11):
        k = 1
        for j in range(sh[i + 21][6], sh[i + 21][7] + 1):
            rank[i][k] = j - 12 if j > 12 else j     # IndexError if the range is too long
            k += 1
    T['seasonalDateCards'] = rank
    T['dateQuestionRecords'] = table(24, 45, lay('bbbbbbbb'))
    T['giftRecords'] = table(26, 50, lay('bbbbbi'))
    T['eventRecords'] = table(28, 55, lay('bbbbbbb'))
    T['catchGameRecords'] = table(30, 60, lay('sbssbbbbb'))
    T['raceRecords'] = table(32, 65, lay('bbbbbbib'))
    body = readShort(2, dat)
    T['versionOffsets'] = [readInt(body + 5 + 4 * i, dat) for i in range(5)]
    body = readShort(4, dat)
    T['versionValues'] = [readInt(body + 5 + 4 * i, dat) for i in range(5)]
    for hdr, name in ((34, 'monthPriceLevels'), (36, 'monthLandValues')):
        body = readShort(hdr, dat)
        T[name] = [0] * 12
        if readShort(body + 3, dat) == 90:
            T[name] = [readShort(body + 5 + 2 * i, dat) for i in range(12)]
    pages = []
    for j in range(5):
        s = loadMessage(11 + j)
        check(s is not None, 'message %d missing' % (11 + j))
        pos = 0
        page = []
        for k in range(60):
            sep = s.find('%Q', pos)
            check(sep >= 0, 'block %d: entry %d has no %%Q' % (11 + j, k))
            bf = s[pos:sep]
            pos = sep + 2
            parts, now1 = [], 0
            while True:
                sep2 = bf.find('%Q', now1)
                if sep2 <= 0:
                    break
                parts.append(bf[now1:sep2])
                now1 = sep2 + 2
            parts.append(bf[now1:])
            check(len(parts) <= 30, 'too many parts')
            page.append(parts)
        pages.append(page)
    for j in range(5):
        T['textRow%d' % j] = [pages[j][k][0] for k in range(60)]
    return T


# --- maps.dat (MainGame.loadMap, the pool part) -------------------------------------------
def load_players(T):
    data = rd('maps.dat')
    pool = T['statRecords'][0][2]
    players = []
    off = readShort(pool * 2, data)
    while off < len(data):
        op = readShort(off, data)
        off += 2
        if op == 32767:
            break
        r = data[off:off + 9]
        if len(players) < 3:
            players.append(dict(id=sb(r, 0), type=sb(r, 1), x=(sb(r, 2) + 256) & 255,
                                y=(sb(r, 4) + 256) & 255, dir=sb(r, 6), flags=(sb(r, 8) + 256) & 255))
        off += 9
    return players


# --- map/N.map (MainGame.loadMap) -----------------------------------------------------------
def load_map(mapId):
    data = rd('map/%d.map' % mapId)
    h = data[:22]
    M = {}
    M['tileWidth'] = sb(h, 2)
    M['tileHeight'] = sb(h, 3)
    W = M['w'] = sb(h, 4)
    H = M['h'] = sb(h, 5)
    M['zoom'] = sb(h, 8)
    p = 22
    raw = readInt(p, data)
    packed = readInt(p + 4, data)
    p += 8
    block = data[p:p + packed][:raw]
    p += packed
    cells = [readShort((r * W + c) * 2, block) for r in range(H) for c in range(W)]
    tileData = block[W * H * 2:]
    typeCount = toUnsigned(readShort(p, data))
    ptype = toUnsigned(readShort(p + 2, data))
    p += 4
    types = data[p:p + ptype][:typeCount]
    check(len(types) == typeCount, 'type block short')
    check(p + ptype == len(data), 'trailing bytes in map')
    check(typeCount >= W * H, 'typeCount < cells')
    heights = []
    for c in cells:
        check(0 <= c < len(tileData), 'cell word out of range')
        heights.append(tileData[c])
    M['cells'], M['tileData'], M['types'] = cells, tileData, types
    return M


def stack(M, x, y):
    td = M['tileData']
    start = M['cells'][y * M['w'] + x]
    count = td[start]
    ids, pos = [], start + 1
    while len(ids) < count:
        run, tid = td[pos], struct.unpack('b', td[pos + 1:pos + 2])[0]
        pos += 2
        ids += [tid] * run
    return ids


def tileTypeAt(M, x, y):
    if x < 0 or y < 0 or x >= M['w'] or y >= M['h']:
        return 0
    return struct.unpack('b', M['types'][y * M['w'] + x:y * M['w'] + x + 1])[0]


def png_size(b):
    check(b[:8] == b'\x89PNG\r\n\x1a\n', 'not a PNG')
    w, h = struct.unpack('>II', b[16:24])
    # verify chunks and crc
    p = 8
    while p < len(b):
        n = struct.unpack('>I', b[p:p + 4])[0]
        kind = b[p + 4:p + 8]
        crc = struct.unpack('>I', b[p + 8 + n:p + 12 + n])[0]
        check(zlib.crc32(b[p + 4:p + 8 + n]) & 0xffffffff == crc, 'bad crc')
        p += 12 + n
        if kind == b'IEND':
            break
    return w, h


def pak_image(data, i, offsets):
    e = toUnsigned(readShort(i * 2, data))
    if e == 65535:
        return None
    e += 512
    size = toUnsigned(readShort(e, data))
    if offsets:
        ox, oy = readShort(e + 2, data), readShort(e + 4, data)
        img = data[e + 6:e + 6 + size]
    else:
        ox = oy = 0
        img = data[e + 2:e + 2 + size]
    check(len(img) == size, 'pak entry %d short' % i)
    return png_size(img) + (ox, oy)


def main():
    T = load_tables()
    mv, sk, it, sh = T['tileRecords'], T['segmentRecords'], T['cardRecords'], T['dateCardRecords']
    # tiles
    check(len(mv) == 91, 'tileRecords rows %d' % len(mv))
    for i in range(len(mv)):
        check(mv[i][0] == i, 'tile %d id %d' % (i, mv[i][0]))
    # segments: contiguous, <= 10, first tile in segmentRecords[g][2], groups 1..22 present
    for g in range(1, 23):
        first = sk[g][2]
        members = [i for i in range(1, 91) if mv[i][1] == g]
        check(members and members == list(range(first, first + len(members))) and len(members) <= 10,
              'segment %d: %r first %d' % (g, members, first))
    # cards
    check(len(it) >= 42, 'cardRecords rows')
    for a in range(1, 42):
        check(1 <= it[a][1] <= 6, 'card %d kind %d' % (a, it[a][1]))
    check(len(sh) >= 41, 'dateCardRecords rows')
    enc = T['dateQuestionRecords']
    for i in range(1, 41):
        m = sh[i][8]
        check(0 <= m < len(enc), 'spot %d question %d' % (i, m))
        for q in (m, m + 1):
            t = loadMessage(128 + q)
            check(t is not None and t.count('%Q') >= 4, 'msg2 entry %d' % q)
        check(sh[i][1] > 0 and sh[i][2] > 0, 'spot thresholds')
    check(len(T['giftRecords']) >= 51, 'giftRecords rows')
    for r in T['giftRecords']:
        check(all(v in (0, 1, 2) for v in r[0:3]), 'gift reaction')
    check(len(T['eventRecords']) >= 20, 'eventRecords rows')
    tr = T['profileRecords']
    for t in (1, 2, 3):
        check(0 <= tr[t][3] <= 10 and 0 <= tr[t][4] <= 10, 'hand sizes of type %d' % t)
    check(T['statRecords'][0][1] > 0 and T['statRecords'][0][2] >= 1, 'map id / pool')
    check(all(v > 0 for v in T['monthPriceLevels']) and all(v > 0 for v in T['monthLandValues']), 'monthly rates')
    b = T['catchGameRecords'][0]
    check(0 <= b[5] < b[6] < b[7] <= 99 and b[8] > 0, 'catchGameRecords odds')
    mr = T['raceRecords'][0]
    check(mr[3] > 0 and mr[5] > 0, 'raceRecords random ranges')
    check(len(T['levelRecords']) >= 10, 'levelRecords rows')
    # computer players (computerOdds row id - 2): card chance, kind odds within the 3 columns
    for r in T['computerOdds'][:2]:
        check(0 <= r[1] <= 100 and r[2] >= 99, 'computer player row %r' % r)
    check(len(T['computerOdds']) >= 2, 'computerOdds rows')
    check(len(T['entryRecords']) >= 15, 'entryRecords rows')
    for a in range(1, 42):
        check(it[a][0] == a, 'card icon frame')
    # messages
    for i in list(range(1, 8)) + [16, 17, 20, 21, 22, 23] + list(range(101, 114)) + list(range(121, 126)):
        check(loadMessage(i) is not None, 'msg1 id %d' % i)
    for base in (256, 384):
        for i in list(range(101, 114)) + list(range(121, 126)):
            check(loadMessage(base + i) is not None, 'msg id %d' % (base + i))
    # players
    P = load_players(T)
    check([p['id'] for p in P] == [1, 2, 3], 'player ids')
    check([p['flags'] & 2 for p in P] == [0, 2, 2], 'player 1 human, 2 and 3 computer')
    # map
    M = load_map(T['statRecords'][0][1])
    W, H = M['w'], M['h']
    check(M['zoom'] == W, 'row stride')
    found = set()
    for y in range(H):
        for x in range(W):
            t = tileTypeAt(M, x, y)
            if t > 0:
                found.add(t if t < 21 else 21)
                # no dead end: at least two road neighbours
                nb = sum(1 for dx, dy in ((0, -1), (1, 0), (-1, 0), (0, 1)) if tileTypeAt(M, x + dx, y + dy) > 0)
                check(nb >= 2, 'dead end at %d,%d' % (x, y))
    check(found >= {1, 2, 3, 4, 5, 6, 7, 8, 9, 21}, 'tile types present %r' % sorted(found))
    for n in range(1, 91):
        lx, ly = mv[n][3], mv[n][4]
        rx, ry = mv[n][5], mv[n][6]
        check(tileTypeAt(M, rx, ry) == 20 + n, 'road cell of property %d' % n)
        check(tileTypeAt(M, lx, ly) == 0 and 0 <= lx < W and 0 <= ly < H, 'lot of property %d' % n)
        check(abs(lx - rx) <= 1 and abs(ly - ry) <= 1, 'lot beside road %d' % n)
    lots = [(mv[n][3], mv[n][4]) for n in range(1, 91)]
    check(len(set(lots)) == 90, 'lots unique')
    for p in P:
        check(tileTypeAt(M, p['x'], p['y']) == 1, 'players start on the start tile')
    check(tileTypeAt(M, 19, 29) > 0 and tileTypeAt(M, 16, 7) > 0, 'jail / hospital exits on the road')
    for c in ((15, 3), (15, 4), (16, 4), (17, 26), (17, 27), (18, 26)):
        check(c[0] < W and c[1] < H and tileTypeAt(M, *c) == 0, 'hospital/jail cell %r' % (c,))
    # walk: the turn machine's rule (exits except the way back; random at forks) never stalls
    dx, dy, opp = [0, 1, -1, 0], [-1, 0, 0, 1], [3, 2, 1, 0]
    rnd = random.Random(1)
    for (x, y, d) in [(P[0]['x'], P[0]['y'], P[0]['dir']), (19, 29, 1), (16, 7, 2)]:
        visited = set()
        for step in range(5000):
            exits = [k for k in range(4) if k != opp[d] and tileTypeAt(M, x + dx[k], y + dy[k]) > 0]
            check(exits, 'no exit at %d,%d' % (x, y))
            if not exits:
                break
            d = rnd.choice(exits)
            x, y = x + dx[d], y + dy[d]
            visited.add((x, y))
        road = {(x, y) for y in range(H) for x in range(W) if tileTypeAt(M, x, y) > 0}
        check(visited == road, 'walk covers the whole road (%d of %d)' % (len(visited), len(road)))
    # stacks and paks
    til, obj = rd('pak/0.til'), rd('pak/0.obj')
    ids = set()
    for y in range(H):
        for x in range(W):
            for tid in stack(M, x, y):
                ids.add(tid)
    for tid in ids | {20, 21, 22, 23}:
        im = pak_image(til, tid, False)
        check(im is not None, 'tile %d missing' % tid)
        if im:
            check(im[0] <= 254 and im[1] <= 127, 'tile %d size' % tid)
    for oid in range(1, 10):
        check(pak_image(obj, oid, True) is not None, 'object %d missing' % oid)
    print('tables:', ', '.join('%s %d' % (k, len(v)) for k, v in T.items() if isinstance(v, list)))
    print('players:', P)
    print('map %dx%d, tile types %s' % (W, H, sorted(found)))
    print('card kinds:', [it[a][1] for a in range(1, 42)])
    print('textRow0[0..2]:', T['textRow0'][:3], 'textRow4[0]:', T['textRow4'][0])
    print('msg1:', loadMessage(1)[:30], '| msg 256+121:', loadMessage(256 + 121), '| msg2[0]:', loadMessage(128))
    if errors:
        print('ERRORS (%d):' % len(errors))
        for e in errors[:40]:
            print('  ' + e)
        sys.exit(1)
    print('all checks passed')


if __name__ == '__main__':
    main()
