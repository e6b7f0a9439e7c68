#!/usr/bin/env python3
"""Placeholder art, frame sets, act.bin and sounds for /work/main/src/main/assets.

Plain shapes only (no real art): every image is one solid shape (or a strip of cells, one shape
each), in colours that tell things apart, with a short ASCII word drawn by a built-in 5x7 font.
No third-party modules: PNGs are written with zlib, WAVs with the wave module.

Formats (see the Java readers):
  img/N.png   app/game/Assets.java  (image id N)
  set/N.bin   app/game/Assets.java  (imageId, rectCount, rects, frameCount, frames of parts)
  act.bin     anim/Animator.java    (count, records of id, frame, steps, 11 shorts per step)
  sound/N.wav engine/SoundPlayer.java
All shorts big-endian (engine/InputState.readShort).

Usage: python3 makeart.py [assets_dir]
"""
import math
import os
import struct
import sys
import wave
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')

# ---------------------------------------------------------------- colours
CLEAR = None
BLACK = (0, 0, 0)
WHITE = (255, 255, 255)
INK = (20, 20, 30)
GREY = (128, 128, 140)
LIGHT = (200, 200, 210)
WIN_FILL = (32, 48, 96)        # window body: white text stays readable
WIN_EDGE = (160, 176, 224)
BTN = (70, 90, 160)            # button, not selected
BTN_SEL = (245, 200, 40)       # button, selected
GOLD = (230, 180, 30)
SKY = (120, 190, 240)
GROUND = (90, 160, 80)
PLAYER = {1: (220, 60, 60), 2: (60, 170, 60), 3: (60, 100, 230)}       # the three players
HEROINE = {1: (240, 120, 190), 2: (245, 150, 50), 3: (160, 90, 220)}    # the heroines
FX = [(255, 240, 120), (255, 170, 60), (255, 100, 80), (255, 255, 255)]


def dark(c, k=0.55):
	return tuple(int(v * k) for v in c)


def light(c, k=0.5):
	return tuple(int(v + (255 - v) * k) for v in c)


def text_on(c):
	"""Readable text colour on fill c."""
	return INK if c and sum(c) > 420 else WHITE


# ---------------------------------------------------------------- 5x7 font
FONT = {
	'A': ['01110', '10001', '10001', '11111', '10001', '10001', '10001'],
	'B': ['11110', '10001', '10001', '11110', '10001', '10001', '11110'],
	'C': ['01110', '10001', '10000', '10000', '10000', '10001', '01110'],
	'D': ['11110', '10001', '10001', '10001', '10001', '10001', '11110'],
	'E': ['11111', '10000', '10000', '11110', '10000', '10000', '11111'],
	'F': ['11111', '10000', '10000', '11110', '10000', '10000', '10000'],
	'G': ['01110', '10001', '10000', '10111', '10001', '10001', '01111'],
	'H': ['10001', '10001', '10001', '11111', '10001', '10001', '10001'],
	'I': ['01110', '00100', '00100', '00100', '00100', '00100', '01110'],
	'J': ['00111', '00010', '00010', '00010', '00010', '10010', '01100'],
	'K': ['10001', '10010', '10100', '11000', '10100', '10010', '10001'],
	'L': ['10000', '10000', '10000', '10000', '10000', '10000', '11111'],
	'M': ['10001', '11011', '10101', '10101', '10001', '10001', '10001'],
	'N': ['10001', '10001', '11001', '10101', '10011', '10001', '10001'],
	'O': ['01110', '10001', '10001', '10001', '10001', '10001', '01110'],
	'P': ['11110', '10001', '10001', '11110', '10000', '10000', '10000'],
	'Q': ['01110', '10001', '10001', '10001', '10101', '10010', '01101'],
	'R': ['11110', '10001', '10001', '11110', '10100', '10010', '10001'],
	'S': ['01111', '10000', '10000', '01110', '00001', '00001', '11110'],
	'T': ['11111', '00100', '00100', '00100', '00100', '00100', '00100'],
	'U': ['10001', '10001', '10001', '10001', '10001', '10001', '01110'],
	'V': ['10001', '10001', '10001', '10001', '10001', '01010', '00100'],
	'W': ['10001', '10001', '10001', '10101', '10101', '10101', '01010'],
	'X': ['10001', '10001', '01010', '00100', '01010', '10001', '10001'],
	'Y': ['10001', '10001', '01010', '00100', '00100', '00100', '00100'],
	'Z': ['11111', '00001', '00010', '00100', '01000', '10000', '11111'],
	'0': ['01110', '10001', '10011', '10101', '11001', '10001', '01110'],
	'1': ['00100', '01100', '00100', '00100', '00100', '00100', '01110'],
	'2': ['01110', '10001', '00001', '00010', '00100', '01000', '11111'],
	'3': ['11111', '00010', '00100', '00010', '00001', '10001', '01110'],
	'4': ['00010', '00110', '01010', '10010', '11111', '00010', '00010'],
	'5': ['11111', '10000', '11110', '00001', '00001', '10001', '01110'],
	'6': ['00110', '01000', '10000', '11110', '10001', '10001', '01110'],
	'7': ['11111', '00001', '00010', '00100', '01000', '01000', '01000'],
	'8': ['01110', '10001', '10001', '01110', '10001', '10001', '01110'],
	'9': ['01110', '10001', '10001', '01111', '00001', '00010', '01100'],
	' ': ['00000'] * 7,
	'+': ['00000', '00100', '00100', '11111', '00100', '00100', '00000'],
	'-': ['00000', '00000', '00000', '11111', '00000', '00000', '00000'],
	'/': ['00001', '00010', '00010', '00100', '01000', '01000', '10000'],
	'$': ['00100', '01111', '10100', '01110', '00101', '11110', '00100'],
	'%': ['11001', '11010', '00010', '00100', '01000', '01011', '10011'],
	'.': ['00000', '00000', '00000', '00000', '00000', '01100', '01100'],
	':': ['00000', '01100', '01100', '00000', '01100', '01100', '00000'],
	'!': ['00100', '00100', '00100', '00100', '00100', '00000', '00100'],
	'?': ['01110', '10001', '00001', '00010', '00100', '00000', '00100'],
	'<': ['00010', '00100', '01000', '10000', '01000', '00100', '00010'],
	'>': ['01000', '00100', '00010', '00001', '00010', '00100', '01000'],
	'x': ['00000', '10001', '01010', '00100', '01010', '10001', '00000'],
	'=': ['00000', '00000', '11111', '00000', '11111', '00000', '00000'],
}


# ---------------------------------------------------------------- canvas
class Canvas:
	def __init__(self, w, h, fill=CLEAR):
		self.w, self.h = w, h
		self.px = [[fill] * w for _ in range(h)]

	def rect(self, x, y, w, h, c):
		for yy in range(max(0, y), min(self.h, y + h)):
			row = self.px[yy]
			for xx in range(max(0, x), min(self.w, x + w)):
				row[xx] = c

	def box(self, x, y, w, h, fill, edge=None):
		"""A solid rectangle, with a 1-px darker edge so neighbouring cells stay apart."""
		self.rect(x, y, w, h, edge if edge else dark(fill, 0.6))
		if w > 2 and h > 2:
			self.rect(x + 1, y + 1, w - 2, h - 2, fill)

	def ellipse(self, x, y, w, h, fill):
		cx, cy = x + (w - 1) / 2.0, y + (h - 1) / 2.0
		rx, ry = max(w / 2.0, 0.5), max(h / 2.0, 0.5)
		for yy in range(max(0, y), min(self.h, y + h)):
			for xx in range(max(0, x), min(self.w, x + w)):
				if ((xx - cx) / rx) ** 2 + ((yy - cy) / ry) ** 2 <= 1.0:
					self.px[yy][xx] = fill

	def diamond(self, x, y, w, h, fill):
		"""A rhombus filling the w x h box (a diamond, the game's second currency)."""
		cx, cy = x + (w - 1) / 2.0, y + (h - 1) / 2.0
		for yy in range(max(0, y), min(self.h, y + h)):
			for xx in range(max(0, x), min(self.w, x + w)):
				if abs(xx - cx) / (w / 2.0) + abs(yy - cy) / (h / 2.0) <= 1.0:
					self.px[yy][xx] = fill

	def glyph(self, ch, x, y, w, h, ink, outline=None):
		"""One font glyph stretched to w x h at (x, y), ringed 1 px around by outline when given."""
		g = FONT.get(ch, FONT['?'])
		on = [[g[r * 7 // h][k * 5 // w] == '1' for k in range(w)] for r in range(h)]
		if outline:
			for r in range(-1, h + 1):
				for k in range(-1, w + 1):
					near = any(0 <= r + dr < h and 0 <= k + dk < w and on[r + dr][k + dk]
							for dr in (-1, 0, 1) for dk in (-1, 0, 1))
					if near:
						self.rect(x + k, y + r, 1, 1, outline)
		for r in range(h):
			for k in range(w):
				if on[r][k]:
					self.rect(x + k, y + r, 1, 1, ink)

	def text(self, s, x, y, c, scale=1):
		for ch in s:
			g = FONT.get(ch, FONT.get(ch.upper(), FONT['?']))
			for r, bits in enumerate(g):
				for k, b in enumerate(bits):
					if b == '1':
						self.rect(x + k * scale, y + r * scale, scale, scale, c)
			x += 6 * scale

	@staticmethod
	def fit(s, w, h, most=3):
		"""The largest scale (most .. 1) at which s fits in a w x h box, or 0."""
		for scale in range(most, 0, -1):
			if len(s) * 6 * scale - scale <= w - 2 and 7 * scale <= h - 2:
				return scale
		return 0

	def label(self, s, x, y, w, h, c, most=3):
		"""Text centred in the box, as large as fits (scale 1..most); nothing if it cannot fit."""
		scale = self.fit(s, w, h, most)
		if scale:
			tw, th = len(s) * 6 * scale - scale, 7 * scale
			self.text(s, x + (w - tw) // 2, y + (h - th) // 2, c, scale)
			return
		# too long even at scale 1: keep the letters that fit
		n = (w - 1) // 6
		if 0 < n < len(s) and h >= 9:
			self.label(s[:n], x, y, w, h, c)

	def blit(self, other, x, y):
		for yy, row in enumerate(other.px):
			for xx, p in enumerate(row):
				if p is not None and 0 <= x + xx < self.w and 0 <= y + yy < self.h:
					self.px[y + yy][x + xx] = p

	def png(self):
		colours = []
		index = {}
		rows = []
		for row in self.px:
			line = bytearray([0])
			for c in row:
				if c not in index:
					index[c] = len(colours)
					colours.append(c)
				line.append(index[c])
			rows.append(bytes(line))
		if len(colours) > 256:
			raise ValueError('too many colours')
		plte = b''.join(bytes(c) if c else b'\0\0\0' for c in colours)
		trns = bytes(0 if c is None else 255 for c in colours)

		def chunk(t, d):
			return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
		out = b'\x89PNG\r\n\x1a\n'
		out += chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
		out += chunk(b'PLTE', plte)
		if None in index:
			out += chunk(b'tRNS', trns[:max(i for i, c in enumerate(colours) if c is None) + 1])
		out += chunk(b'IDAT', zlib.compress(b''.join(rows), 9))
		out += chunk(b'IEND', b'')
		return out


IMAGES = {}


def put(id, canvas):
	IMAGES[id] = canvas


BAR = (215, 13, 49)            # the menus' button bar, drawn by the code around the frame


def solid(id, w, h, fill, word=None, shape='box'):
	c = Canvas(w, h)
	if shape == 'ellipse':
		c.ellipse(0, 0, w, h, fill)
	else:
		c.box(0, 0, w, h, fill)
	if word:
		c.label(word, 0, 0, w, h, text_on(fill))
	put(id, c)
	return c


def strip(id, cw, ch, n, fills, words=None, shape='box', rows=1):
	"""n cells of cw x ch side by side (frame f at x = f * cw), one shape each."""
	c = Canvas(cw * n, ch * rows)
	for f in range(n * rows):
		x, y = (f % n) * cw, (f // n) * ch
		fill = fills[f % len(fills)] if isinstance(fills, list) else fills
		if shape == 'ellipse':
			c.ellipse(x, y, cw, ch, fill)
		else:
			c.box(x, y, cw, ch, fill)
		if words:
			w = words[f] if f < len(words) else ''
			if w:
				c.label(w, x, y, cw, ch, text_on(fill))
	put(id, c)
	return c


# suffix frames: 10 plus, 11 minus, 12 times (counts of cards and items), 13 slash (the
# separator of drawDate and of the hand's count / 10), 14 percent (percentOf values)
GLYPHS = '0123456789+-x/%'


def digits(id, cw, ch, fill=CLEAR, ink=WHITE, blank=''):
	"""Number font: frames 0..9 the digits, 10..14 suffix glyphs (those in blank stay empty);
	each glyph stretched to its cell and, on a clear cell, ringed by a dark outline so it reads
	on light tiles as on dark windows."""
	c = Canvas(cw * 15, ch)
	gw = 5 * max(1, (cw - 1) // 5)
	gh = max(7 * max(1, (ch - 1) // 7), ch - 2 if ch <= 16 else 0)
	for f, g in enumerate(GLYPHS):
		cell = Canvas(cw, ch, fill)
		if g not in blank:
			cell.glyph(g, (cw - gw) // 2, (ch - gh) // 2, gw, gh, ink, None if fill else INK)
		c.blit(cell, f * cw, 0)
	put(id, c)


def nine_slice(id, fill, edge):
	"""9 tiles of 24x24 in one strip: 0..2 top, 3..5 middle, 6..8 bottom (4 = body)."""
	c = Canvas(216, 24)
	for t in range(9):
		x = t * 24
		c.rect(x, 0, 24, 24, fill)
		row, col = t // 3, t % 3
		if row == 0:
			c.rect(x, 0, 24, 3, edge)
		if row == 2:
			c.rect(x, 21, 24, 3, edge)
		if col == 0:
			c.rect(x, 0, 3, 24, edge)
		if col == 2:
			c.rect(x + 21, 0, 3, 24, edge)
	put(id, c)


WAYS = ['UP', 'RIGHT', 'LEFT', 'DOWN']          # the fork's and the map's four arrows, frames 0..3


def weekdays(id, cw, ch, left, right, piece):
	"""7 weekday names cw x ch (frame 0 Monday: weekday 7 is the date day), then the ( piece at x
	left and the ) piece at x right, piece wide, which drawWeekday draws around a name: only
	their outer 2 columns are drawn, so they do not cover the name."""
	c = Canvas(right + piece, ch)
	for f, word in enumerate(['MO', 'TU', 'WE', 'TH', 'FR', 'SA', 'SU']):
		c.box(f * cw, 0, cw, ch, WIN_FILL if f < 6 else (150, 44, 44))
		scale = max(1, c.fit(word, cw + 2, ch))                     # the small name fills its cell
		c.text(word, f * cw + (cw - 11 * scale) // 2, (ch - 7 * scale) // 2, WHITE, scale)
	c.rect(left, 0, 2, ch, GOLD)
	c.rect(right + piece - 2, 0, 2, ch, GOLD)
	put(id, c)


# ---------------------------------------------------------------- images by id
def make_images():
	# toolbar / number fonts / frames (sizes as the code draws them)
	strip(3, 20, 34, 2, [GREY, BTN_SEL], ['', '>'])                  # toolbar icon off / on (the pointer)
	solid(4, 64, 36, BTN, '+1')                                       # diamond screen: one more, one less
	solid(5, 64, 36, BTN, '-1')
	strip(7, 11, 15, 1, [(220, 40, 40)], rows=2, shape='ellipse')      # text cursor (0,15,11,15)
	for id, edge in ((8, 0), (9, 33)):                                # toolbar caps, 34 wide as the code
		c = Canvas(34, 34, BAR)                                       # steps them: one bar with the fill
		c.rect(edge, 0, 1, 34, dark(BAR))
		put(id, c)
	digits(11, 16, 26, None, WHITE)
	digits(12, 16, 26, None, (255, 230, 90))
	digits(13, 22, 38, None, WHITE)
	weekdays(14, 24, 28, 168, 180, 12)                                # weekday names, then ( and )
	for id, fill in ((15, BTN_SEL), (16, BTN)):                       # fork / map arrows: selected, normal
		c = Canvas(224, 56)
		for f, word in enumerate(WAYS):
			c.box(f * 56, 0, 56, 56, fill)
			c.label(word, f * 56, 0, 56, 36, text_on(fill))           # the map shows only the top 56 x 36
		put(id, c)
	solid(18, 24, 24, WIN_FILL, '=')                                  # diamond screen: 1 diamond = price
	solid(19, 486, 84, dark(WIN_FILL, 0.8))                           # HUD backdrop
	solid(20, 64, 64, WIN_EDGE)                                       # HUD portrait frame
	solid(21, 20, 28, WIN_EDGE)                                       # bar: left cap
	solid(22, 20, 28, dark(WIN_EDGE))                                 # bar: middle piece
	solid(23, 20, 28, WIN_EDGE)                                       # bar: right cap
	solid(24, 56, 46, WIN_FILL)                                       # HUD right top
	solid(25, 56, 30, WIN_FILL)                                       # HUD right bottom
	solid(26, 408, 20, (80, 210, 90))                                 # bar fill
	digits(27, 8, 13, None, WHITE)
	weekdays(28, 12, 14, 84, 91, 6)                                   # the same, small, for the top bar
	digits(29, 11, 19, None, WHITE)
	c = Canvas(80, 36)                                                # steps left: the code's number
	c.box(0, 0, 80, 36, WIN_FILL, GOLD)                               # at x 0..32, then the word
	c.label('STEPS', 33, 0, 46, 36, WHITE)
	put(30, c)
	strip(38, 32, 32, 3, [(230, 240, 255), (200, 220, 255), (170, 200, 255)])   # weather strips
	strip(39, 32, 32, 3, [(180, 230, 255), (150, 210, 255), (120, 190, 255)])
	nine_slice(41, (60, 60, 80), LIGHT)
	nine_slice(42, (90, 40, 40), (240, 180, 120))
	nine_slice(43, WIN_FILL, WIN_EDGE)
	for k in range(3):                                                # enemies 46..48
		solid(46 + k, 40, 40, [(200, 80, 200), (120, 200, 200), (200, 200, 80)][k], str(k + 1), 'ellipse')
	c = Canvas(160, 8)                                                # tiled background row
	c.rect(0, 0, 160, 8, SKY)
	c.rect(0, 6, 160, 2, light(SKY))
	put(51, c)
	for k in range(3):                                                # 52..54 ranks 1..3: the badge
		c = Canvas(120, 20)                                           # sits right of the point, clear of
		c.box(80, 0, 40, 20, [GOLD, LIGHT, (200, 130, 70)][k])        # the player shown under it
		c.label(['1ST', '2ND', '3RD'][k], 80, 0, 40, 20, INK)
		put(52 + k, c)
	strip(55, 14, 20, 3, [GOLD, LIGHT, (200, 130, 70)], ['1', '2', '3'])
	c = Canvas(120, 40)                                               # name-entry letters 10x10
	chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+-/.:!?x'
	for i in range(48):
		x, y = (i % 12) * 10, (i // 12) * 10
		c.rect(x, y, 10, 10, WIN_FILL)
		if i < len(chars):
			c.text(chars[i], x + 2, y + 1, WHITE)
	put(56, c)
	solid(58, 32, 30, WIN_FILL, None)                                 # love gauge frame around fill 59
	c = Canvas(24, 22)
	c.box(0, 0, 24, 22, (180, 120, 60))
	put(59, c)
	solid(60, 32, 32, (250, 110, 110), '!')
	strip(61, 23, 23, 10, FX + [GOLD, LIGHT, GREY, (200, 80, 200), (120, 200, 200), (200, 200, 80)])
	strip(62, 22, 22, 6, [WHITE], [str(f + 1) for f in range(6)])    # dice faces 1..6
	solid(63, 142, 30, BTN_SEL, 'READY')                              # before a new game and a mini-game
	for k in range(4):                                                # 64..67: then GO! growing
		solid(64 + k, 80 + k * 20, 30, light(GOLD, k * 0.12), 'GO!')
	c = Canvas(72 * 7, 72)                                            # 7 cards, square cells
	for f in range(7):
		c.box(f * 72 + 8, 0, 56, 72, [(240, 240, 240), (250, 210, 120), (200, 240, 200), (200, 220, 250), (250, 200, 220), (230, 200, 250), (220, 220, 220)][f])
		c.label(str(f + 1), f * 72 + 8, 0, 56, 72, INK)
	put(70, c)
	solid(71, 60, 60, (250, 230, 120), 'LEFT', 'ellipse')             # catch game: hold left / right
	solid(72, 60, 60, (250, 160, 120), 'RIGHT', 'ellipse')
	solid(73, 60, 60, (160, 230, 250), 'UP', 'ellipse')               # lists: scroll up / down
	solid(74, 60, 60, (160, 250, 170), 'DOWN', 'ellipse')
	solid(75, 51, 51, (215, 13, 49))                                  # bubble caps (fill 215,13,49)
	solid(76, 51, 51, (215, 13, 49))
	solid(79, 60, 16, WIN_FILL)                                       # gauge back
	c = Canvas(12, 11)
	c.box(0, 0, 12, 11, (240, 90, 90))
	put(80, c)
	# 81/82: yes / no up, 83/84 pressed (81, 82 also the diamond screen's buy and cancel)
	solid(81, 64, 36, (60, 150, 60), 'YES')
	solid(82, 64, 36, (170, 60, 60), 'NO')
	solid(83, 64, 36, BTN_SEL, 'YES')
	solid(84, 64, 36, (245, 190, 130), 'NO')
	c = Canvas(336, 54)                                               # map arrows held, 84x54; (12,0) dot
	for f, word in enumerate(WAYS):
		c.box(f * 84, 0, 84, 54, light(BTN_SEL, 0.3))
		c.label(word, f * 84, 0, 84, 54, INK)
	c.box(12, 0, 12, 12, (240, 120, 40))
	put(85, c)
	c = Canvas(12, 8)
	c.rect(2, 0, 8, 8, GREY)
	put(86, c)                                                        # bubble arrow
	# bubble frame: 12x12 tiles 0/2/5/7 corners, 1/6 top/bottom, 3/4 left/right; white inside
	c = Canvas(96, 12)
	for t in range(8):
		x = t * 12
		c.rect(x, 0, 12, 12, WHITE)
		if t in (0, 1, 2):
			c.rect(x, 0, 12, 2, GREY)
		if t in (5, 6, 7):
			c.rect(x, 10, 12, 2, GREY)
		if t in (0, 3, 5):
			c.rect(x, 0, 2, 12, GREY)
		if t in (2, 4, 7):
			c.rect(x + 10, 0, 2, 12, GREY)
	put(87, c)
	solid(101, 428, 260, dark(WIN_FILL, 0.7))                         # board drawn at x 26
	solid(129, 240, 80, (240, 240, 240), 'LOGO')
	solid(148, 600, 320, (30, 30, 50))                                # overlay backdrops
	solid(149, 600, 320, (50, 30, 40))
	solid(150, 160, 16, dark(SKY, 0.8))                               # backdrop strip under the map
	solid(158, 276, 80, (200, 60, 60), 'THE YEAR IS OVER')           # end banners: days over / player 1 out
	solid(159, 270, 86, (60, 120, 200), 'GAME OVER')
	for k in range(4):                                                # 160..163 tiled 124 grid
		solid(160 + k, 124, 124, [(60, 40, 90), (40, 60, 90), (40, 90, 60), (90, 60, 40)][k])
	words = ['NEW GAME', 'LOAD', 'HELP', 'OPTIONS', 'ITEM 5', 'ITEM 6']   # title options 0..3, then 5th/6th
	for k in range(6):                                                # menu: normal / selected
		solid(168 + k, 140, 44, BTN, words[k])
		solid(174 + k, 140, 44, BTN_SEL, words[k])
	solid(180, 480, 320, (250, 250, 250), 'SPLASH')
	for k, col in enumerate([(60, 80, 120), (140, 90, 160), (80, 130, 160), (120, 60, 90)]):   # 257..260
		solid(257 + k, 418, 380, col, 'SCENE ' + str(k + 1))
	for k, word in enumerate(['ROLL', 'CARDS', 'HEROINE', 'DIAMOND', 'INFO', 'MENU']):   # 262..267 the
		solid(262 + k, 48, 42, light(HEROINE[k % 3 + 1], 0.2), word)                   # action panel
	# settings screen
	solid(278, 140, 60, HEROINE[1], None, 'ellipse')
	solid(280, 140, 60, HEROINE[2], None, 'ellipse')
	solid(281, 140, 60, HEROINE[3], None, 'ellipse')
	solid(282, 480, 60, dark(WIN_FILL, 0.8))
	solid(287, 200, 30, WIN_FILL, 'OPTIONS')
	solid(288, 402, 250, dark(WIN_FILL, 0.9))
	solid(289, 70, 24, WIN_FILL, 'SOUND')
	solid(290, 50, 24, (60, 170, 60), 'ON')
	solid(291, 50, 24, (170, 60, 60), 'OFF')
	solid(292, 22, 22, WHITE)
	solid(293, 16, 16, (40, 160, 40))
	solid(294, 240, 12, GREY)
	solid(295, 12, 20, BTN_SEL)
	solid(296, 80, 36, BTN, 'OK')
	solid(297, 80, 36, BTN, 'BACK')
	solid(298, 120, 24, WIN_FILL, 'SETUP')
	for k in range(1, 4):                                             # 303..305 player faces
		solid(302 + k, 48, 48, PLAYER[k], 'P' + str(k), 'ellipse')
	for k in range(1, 4):                                             # 306..308 player portraits
		solid(305 + k, 64, 64, PLAYER[k], 'P' + str(k))
	# 309..311 are name labels of the three players (widths 52/40/40) and, as 309 + i, the
	# heroine faces
	solid(309, 52, 20, PLAYER[1], 'P1')
	solid(310, 40, 20, PLAYER[2], 'P2')
	solid(311, 40, 20, PLAYER[3], 'P3')
	solid(312, 56, 50, dark(WIN_FILL, 0.8), None)                     # action panel: a button's slot,
	solid(313, 68, 62, BTN_SEL, None)                                 # and the selected one's
	for id in (314, 316):                                             # top bar backing, the player's
		c = Canvas(131, 76)                                           # own and a rival's
		c.box(0, 0, 131, 76, dark(WIN_FILL, 0.8), WIN_EDGE)
		c.label('DAYS', 3, 22, 30, 16, WHITE)                         # before the days left (x 33..)
		put(id, c)
	digits(315, 16, 16, None, WHITE, '%')                             # days left: no sign after it
	solid(317, 118, 30, GOLD, 'CATCH GAME')                           # the mini-games' names
	solid(318, 146, 30, (250, 110, 110), 'RACE')
	solid(319, 40, 20, WIN_FILL, 'STEPS')                             # race: after each runner's steps
	solid(320, 80, 32, BAR, 'SOUND')                                  # in-game menu: sound settings
	solid(2051, 480, 320, (40, 70, 130))                              # title menu background


# ---------------------------------------------------------------- frame sets
SETS = {}
TITLE = (40, 96, 136)          # a screen's title
LABEL = (50, 56, 90)           # a label beside a value the code draws
NOTICE = (150, 44, 44)         # a notice that something cannot be done
DIAMOND = (90, 210, 235)       # the diamonds (the second currency)
KIND = {1: (230, 200, 120), 2: (120, 180, 240), 3: (160, 160, 160)}   # building kinds (pak/0.obj)


def cell(w, h, fill, word=None, shape='box', offset=(0, 0)):
	"""One frame of a set: a w x h cell, one shape, its word; drawn offset from the point."""
	return (w, h, fill, word, shape, offset)


UNUSED = cell(8, 8, GREY)        # a frame no screen draws


def frame_set(number, cells):
	"""Frame set: image 1000 + number, the frames' cells side by side; frame f is rectangle f + 1.
	Shape 'plate' is a box only as wide as its word, centred in the cell (the cell is as wide as a
	title centred on the screen when drawn at its x)."""
	image = 1000 + number
	c = Canvas(sum(k[0] for k in cells), max(k[1] for k in cells))
	rects = [(0, 0, 0, 0)]
	frames = []
	x = 0
	for w, h, fill, word, shape, offset in cells:
		most = 1 if shape == 'plate' and fill == LABEL else 3         # labels small, titles as fits
		if shape == 'ellipse':
			c.ellipse(x, 0, w, h, fill)
		elif shape == 'diamond':
			c.diamond(x, 0, w, h, fill)
		elif shape == 'plate':
			scale = c.fit(word, w, h, most)
			pw = min(w, (len(word) * 6 - 1) * scale + 8)
			c.box(x + (w - pw) // 2, 0, pw, h, fill)
		else:
			c.box(x, 0, w, h, fill)
		if word:
			c.label(word, x, 0, w, h, text_on(fill), most)
		rects.append((x, 0, w, h))
		frames.append([(len(rects) - 1, offset[0], offset[1])])
		x += w
	put(image, c)
	SETS[number] = (image, rects, frames)


def numbered_set(number, cw, ch, n, fills, words):
	"""A set of n alike cells cw x ch (item and card pictures, told apart by their number)."""
	frame_set(number, [cell(cw, ch, fills[f % len(fills)], words[f]) for f in range(n)])


# set 8: labels and titles drawn beside what the code draws, by frame: width, word, kind. A title's
# width centres it on the screen at the x it is drawn at.
LABELS = {
	0: (118, 'TURN ORDER', TITLE), 1: (120, 'YOUR CARDS', TITLE), 2: (176, 'CHOOSE TARGET', TITLE),
	4: (146, 'SEND LOVE', TITLE), 5: (120, 'BUY DIAMONDS', TITLE), 6: (176, 'WHAT TO BUILD?', TITLE),
	8: (176, 'WHO TO DATE?', TITLE), 9: (100, 'BUY ITEMS', TITLE), 10: (118, 'YOUR DATES', TITLE),
	11: (118, 'DATE CARDS', TITLE), 13: (30, 'IN', LABEL), 14: (170, 'YOUR GIFTS', TITLE),
	15: (174, 'RANKING', TITLE), 16: (146, 'AFFECTION', TITLE), 17: (50, 'LATER', LABEL),
	18: (40, 'LEVEL', LABEL), 21: (40, 'DAYS', LABEL),
	22: (84, 'HOUSING', LABEL), 23: (84, 'BUSINESS', LABEL), 24: (84, 'INDUSTRY', LABEL),
	25: (46, 'PRICE', LABEL), 27: (56, 'UPGRADE', LABEL), 28: (40, 'DAYS', LABEL), 29: (40, 'LOVE', LABEL),
	30: (30, 'TO', LABEL), 31: (150, 'NO CARDS', NOTICE), 32: (96, 'PRICE', LABEL),
	33: (144, 'NO DIAMONDS', NOTICE), 34: (94, 'HOUSING RENT', TITLE), 35: (94, 'BUSINESS RENT', TITLE),
	36: (94, 'INDUSTRY RENT', TITLE), 37: (68, 'IN HOSPITAL', LABEL), 38: (68, 'IN JAIL', LABEL),
	39: (68, 'ASLEEP', LABEL), 40: (80, 'HOW MANY', LABEL), 42: (60, 'WITH CARD', LABEL),
	43: (44, 'GIFT', LABEL), 44: (40, 'CARD', LABEL), 45: (106, 'NOT ENOUGH MONEY', NOTICE),
	46: (19, 'FOR', LABEL), 47: (104, 'CANNOT USE NOW', NOTICE), 49: (56, 'TARGETS', LABEL),
	50: (40, 'COST', LABEL), 51: (40, 'GOT', LABEL), 52: (46, 'TOTAL', LABEL), 53: (56, 'BUY LOT', LABEL),
	54: (44, 'INVITE', LABEL), 55: (200, 'NO GIFTS', NOTICE), 56: (44, 'BACK', LABEL),
	57: (108, 'HAND FULL', NOTICE), 58: (140, 'COME BACK', LABEL), 59: (84, 'MINI GAME', TITLE),
	60: (142, 'NO RENT', NOTICE), 61: (196, 'NOT ENOUGH MONEY', NOTICE), 62: (230, 'DATE ALREADY SET', NOTICE),
	68: (100, 'ARE YOU SURE?', TITLE),
}


def make_sets():
	many = [BTN, (60, 130, 130), (130, 80, 140), (140, 110, 60), (70, 120, 70), (120, 70, 70)]
	nums = [str(f) for f in range(80)]
	# set 1: icons and small labels; 13..15 the three players (12 + player id)
	s1 = [UNUSED] * 48
	s1[0] = cell(30, 16, LABEL, 'DATE')                          # top bar: the date
	s1[1] = cell(14, 16, GOLD, '$', 'ellipse')                   # money, before an amount
	s1[2] = cell(14, 16, DIAMOND, None, 'diamond')               # diamonds, before a count
	s1[7] = cell(26, 16, (240, 240, 240), 'CARD')
	s1[8] = cell(28, 16, HEROINE[1], 'LOVE')
	s1[9] = cell(28, 16, DIAMOND, None, 'diamond')               # the diamond screen's title icon
	s1[12] = cell(40, 16, LABEL, 'DAYS')                         # a saved game's days left
	for p in range(1, 4):
		s1[12 + p] = cell(28, 16, PLAYER[p], 'P' + str(p))
	s1[21] = cell(21, 16, (170, 140, 90), 'LOT', offset=(1, 0))  # lots owned
	s1[22] = cell(32, 30, BTN, 'GIFT')                           # visit: give a gift
	s1[23] = cell(34, 16, HEROINE[1], 'DATE')
	s1[24] = cell(32, 30, BTN, 'DATE')                           # visit: invite on a date
	s1[25] = cell(32, 30, BTN, 'BACK')                           # back / leave
	s1[26] = cell(34, 16, GOLD, 'BUY')
	s1[27] = cell(34, 16, GOLD, 'LV UP')
	s1[28] = cell(28, 16, (240, 170, 40), 'LUCK')                # chance tile
	s1[29] = cell(30, 16, (150, 80, 200), 'FATE')                # fate tile
	s1[30] = cell(40, 16, (240, 120, 180), 'SHOP')
	s1[32] = cell(36, 16, (60, 200, 220), 'GAME')                # mini-game tile
	for k in range(1, 4):                                        # the three building kinds
		s1[33 + k] = cell(38, 35, KIND[k], ['HOME', 'SHOP', 'PLANT'][k - 1])
	frame_set(1, s1)
	# set 2: the in-game menu's title and its buttons (1 resume, 2 save, 8 to the title; image 320
	# is its sound settings button)
	s2 = [UNUSED] * 10
	s2[0] = cell(80, 32, TITLE, 'MENU')
	for f, word in ((1, 'RESUME'), (2, 'SAVE'), (8, 'TITLE')):
		s2[f] = cell(80, 32, BAR, word)
	frame_set(2, s2)
	# set 3: 1..3 a player's reaction (good, surprise, bad); 5, 6, 7, 9 a status over a player
	s3 = [UNUSED] * 12
	for f, fill, word in ((1, FX[0], 'YAY!'), (2, FX[1], 'OH!'), (3, FX[2], 'OUCH'), (5, (170, 170, 250), 'ZZZ'),
			(6, WHITE, 'SICK'), (7, GREY, 'JAIL'), (9, (120, 200, 120), 'SLOW')):
		s3[f] = cell(32, 32, fill, word)
	frame_set(3, s3)
	# set 4: the information menu's title and its six buttons
	frame_set(4, [cell(80, 32, TITLE, 'INFO')] + [cell(80, 32, BAR, w) for w in
			('MAP', 'LOVE', 'GIFTS', 'DATES', 'RANK', 'BACK')] + [UNUSED])
	frame_set(6, [cell(140, 24, many[f], w) for f, w in enumerate(['SAVE', 'LOAD', 'EMPTY', 'SAVE?', 'LOAD?'])]
			+ [UNUSED] * 5)   # the save/load screen: titles, empty slot, prompts
	# set 7: the race's button, up and pressed, drawn at double size: lifted onto its touch area
	frame_set(7, [cell(38, 38, BTN, 'RUN', offset=(-12, -22)), cell(38, 38, BTN_SEL, 'RUN', offset=(-12, -22))])
	frame_set(8, [cell(LABELS[f][0], 20, LABELS[f][2], LABELS[f][1], 'plate') if f in LABELS else UNUSED
			for f in range(72)])
	# set 14: the race: 2..6 a runner, 7 one step of the runner's pile
	frame_set(14, [UNUSED] * 2 + [cell(40, 36, LIGHT, None, 'ellipse')] * 5 + [cell(40, 4, GOLD)] + [UNUSED] * 4)
	# sets 21, 31, 32: the three players' figures (21 also the catcher), feet at the point
	frame_set(21, [cell(40, 40, PLAYER[1], 'P1', 'ellipse', (-20, -40))] * 48)
	frame_set(31, [cell(40, 40, PLAYER[2], 'P2', 'ellipse', (-20, -40))] * 3)
	frame_set(32, [cell(40, 40, PLAYER[3], 'P3', 'ellipse', (-20, -40))] * 3)
	# sets 41..43: a heroine drawn at (x, 400): parts lifted so the figure shows on screen
	for k in range(3):
		frame_set(41 + k, [cell(80, 200, [HEROINE[k + 1], light(HEROINE[k + 1], 0.3)][f % 2], 'H' + str(k + 1),
				'ellipse', (-40, -260)) for f in range(10)])
	numbered_set(61, 24, 24, 64, [GOLD, (200, 80, 200), (120, 200, 200), (200, 200, 80), LIGHT, (250, 110, 110)], nums)
	numbered_set(62, 24, 24, 60, [(200, 200, 80), (120, 200, 200), (200, 80, 200)], nums)
	numbered_set(63, 48, 48, 32, [light(many[f % 6], 0.3) for f in range(32)], nums)    # a lot's area:
	c = IMAGES[1063]                                             # its number, under the word AREA
	for f in range(32):
		c.rect(f * 48 + 1, 1, 46, 10, light(many[f % 6], 0.3))
		c.label('AREA', f * 48, 1, 48, 10, INK)
	numbered_set(64, 32, 32, 32, [GOLD, LIGHT, GREY], nums)
	numbered_set(65, 40, 56, 64, [(240, 240, 240), (250, 210, 120), (200, 240, 200), (200, 220, 250)],
			['C' + str(f + 1) for f in range(64)])


def set_bytes(image, rects, frames):
	v = [image, len(rects)]
	for r in rects:
		v += list(r)
	v.append(len(frames))
	for parts in frames:
		v.append(len(parts))
		for p in parts:
			v += list(p)
	return struct.pack('>%dh' % len(v), *v)


# ---------------------------------------------------------------- act.bin
def make_acts():
	"""(id, frame) -> list of steps (imageId, frameIndex, offX, offY, partMode, flags, srcX, srcY, w, h, ticks).
	Image ids stay below 1000: drawObject reads an id above 1000 as frame set id - 1000."""
	acts = []
	REGION = 8
	# act 0: map marker over a tile (GameView.2 cursorHelper); image 900, 2 frames 12x12
	strip(900, 12, 12, 2, [BTN_SEL, light(BTN_SEL)], shape='ellipse')
	acts.append((0, 0, [(900, 0, 0, 0, 0, REGION, 0, 0, 12, 12, 6), (900, 0, 0, -3, 0, REGION, 12, 0, 12, 12, 6)]))
	# act 1: frame 0 the diamond icon of the top bar, frames 1 and 2 a cloud; image 901
	c = Canvas(64, 24)
	c.diamond(0, 4, 16, 16, DIAMOND)
	c.ellipse(16, 0, 48, 24, WHITE)
	put(901, c)
	acts.append((1, 0, [(901, 0, 0, 0, 0, REGION, 0, 4, 16, 16, 0)]))
	for f in (1, 2):
		acts.append((1, f, [(901, 0, 0, 0, 0, REGION, 16, 0, 48, 24, 8), (901, 0, 2, 0, 0, REGION, 16, 0, 48, 24, 8)]))
	# act 2: effects, frames 0..31; image 902, 4 cells 32x32; three steps, then finished
	strip(902, 32, 32, 4, FX, shape='ellipse')
	for f in range(32):
		acts.append((2, f, [(902, 0, -16, -16, 0, REGION, (f + s) % 4 * 32, 0, 32, 32, 4) for s in range(3)]))
	# acts 11..13: the three players on the board (id = player + 10), frames 0..31
	# (direction 0..3 plus the bases 4, 8, 20, 24); image 910 + player, 2 walk cells 24x40, feet
	# 4 px below the point drawn at (the top face of the tile stood on)
	for p in range(1, 4):
		c = Canvas(48, 40)
		for k in range(2):
			col = PLAYER[p] if k == 0 else light(PLAYER[p], 0.25)
			c.ellipse(k * 24 + 4, 0, 16, 14, light(col, 0.4))
			c.box(k * 24 + 2, 14, 20, 26, col)
			c.label(str(p), k * 24 + 2, 14, 20, 26, WHITE)
		put(910 + p, c)
		for f in range(32):
			acts.append((10 + p, f, [(910 + p, 0, -12, -36, 0, REGION, s * 24, 0, 24, 40, 8) for s in range(2)]))
	# acts 20..24: heroine figure drawn at (x, 400) (cursor.id = 21 + candidate, level + 20);
	# frames 0..15; image 920 + k, 2 cells 100x220
	for k in range(5):
		col = HEROINE[k % 3 + 1]
		c = Canvas(200, 220)
		for s in range(2):
			c.ellipse(s * 100 + 25, 0, 50, 50, light(col, 0.4))
			c.box(s * 100 + 10, 50, 80, 170, col if s == 0 else light(col, 0.2))
			c.label('H' + str(k % 3 + 1), s * 100 + 10, 50, 80, 60, WHITE)
		put(920 + k, c)
		for f in range(16):
			acts.append((20 + k, f, [(920 + k, 0, -50, -290, 0, REGION, s * 100, 0, 100, 220, 10) for s in range(2)]))
	out = struct.pack('>h', len(acts))
	for id, frame, steps in acts:
		out += struct.pack('>3h', id, frame, len(steps))
		for st in steps:
			out += struct.pack('>11h', *st)
	return out, acts


# ---------------------------------------------------------------- sounds
MUSIC = {0: [523, 659, 784, 659], 1: [392, 440, 494, 440], 2: [330, 392, 330, 262],
		3: [523, 494, 440, 392], 28: [262, 330, 392, 523]}


def tone_samples(freqs, seconds_each, rate=8000, volume=0.35):
	data = bytearray()
	for f in freqs:
		n = int(rate * seconds_each)
		for i in range(n):
			env = min(1.0, i / 80.0, (n - i) / 160.0)
			data.append(128 + int(127 * volume * env * math.sin(2 * math.pi * f * i / rate)))
	return bytes(data)


def write_wav(path, data, rate=8000):
	w = wave.open(path, 'wb')
	w.setnchannels(1)
	w.setsampwidth(1)
	w.setframerate(rate)
	w.writeframes(data)
	w.close()


def make_sounds(folder):
	for id in range(30):
		if id in MUSIC:
			data = tone_samples(MUSIC[id], 0.25)
		else:
			data = tone_samples([300 + id * 40], 0.12 if id not in (5, 6) else 0.25)
		write_wav(os.path.join(folder, '%d.wav' % id), data)


# ---------------------------------------------------------------- main
def main():
	make_images()
	make_sets()
	act, acts = make_acts()
	for sub in ('img', 'set', 'sound'):
		os.makedirs(os.path.join(OUT, sub), exist_ok=True)
	for id, c in sorted(IMAGES.items()):
		with open(os.path.join(OUT, 'img', '%d.png' % id), 'wb') as f:
			f.write(c.png())
	for n, (image, rects, frames) in sorted(SETS.items()):
		with open(os.path.join(OUT, 'set', '%d.bin' % n), 'wb') as f:
			f.write(set_bytes(image, rects, frames))
	with open(os.path.join(OUT, 'act.bin'), 'wb') as f:
		f.write(act)
	make_sounds(os.path.join(OUT, 'sound'))
	print('%d images, %d sets, %d actions, 30 sounds' % (len(IMAGES), len(SETS), len(acts)))


if __name__ == '__main__':
	main()
