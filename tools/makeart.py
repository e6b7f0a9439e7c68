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

	def text(self, s, x, y, c, scale=1):
		for ch in s:
			g = FONT.get(ch, FONT.get(ch.upper(), FONT['?']))
			for r, bits in enumerate(g):
				for k, b in enumerate(bits):
					if b == '1':
						self.rect(x + k * scale, y + r * scale, scale, scale, c)
			x += 6 * scale

	def label(self, s, x, y, w, h, c):
		"""Text centred in the box, as large as fits (scale 1..3); nothing if it cannot fit."""
		for scale in (3, 2, 1):
			tw, th = len(s) * 6 * scale - scale, 7 * scale
			if tw <= w - 2 and th <= h - 2:
				self.text(s, x + (w - tw) // 2, y + (h - th) // 2, c, scale)
				return
		# too long even at scale 1: keep the letters that fit
		n = (w - 1) // 6
		if 0 < n < len(s) and h >= 9:
			self.label(s[:n], x, y, w, h, c)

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
# separator of drawLabeledValue and of the hand's count / 10), 14 percent (percentOf values)
GLYPHS = '0123456789+-x/%'


def digits(id, cw, ch, fill=CLEAR, ink=WHITE):
	"""Number font: frames 0..9 the digits, 10..14 suffix glyphs; glyphs scaled to the cell."""
	c = Canvas(cw * 15, ch)
	scale = max(1, min((cw - 1) // 5, (ch - 1) // 7))
	for f, g in enumerate(GLYPHS):
		x = f * cw
		if fill:
			c.rect(x, 0, cw, ch, fill)
		c.text(g, x + (cw - 5 * scale) // 2, (ch - 7 * scale) // 2, ink, scale)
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


# ---------------------------------------------------------------- images by id
def make_images():
	# toolbar / number fonts / frames (sizes from host.md §3.10)
	strip(3, 20, 34, 2, [GREY, BTN_SEL])                              # toolbar icon off / on
	solid(4, 64, 36, BTN, '1')                                        # status screen entries
	solid(5, 64, 36, (140, 90, 160), '2')
	strip(7, 11, 15, 1, [(220, 40, 40)], rows=2, shape='ellipse')      # text cursor (0,15,11,15)
	solid(8, 16, 34, WIN_EDGE)                                        # toolbar caps
	solid(9, 16, 34, WIN_EDGE)
	digits(11, 16, 26, None, WHITE)
	digits(12, 16, 26, None, (255, 230, 90))
	digits(13, 22, 38, None, WHITE)
	c = Canvas(192, 28)                                               # 7 frames 24x28 + 2 pieces
	for f in range(7):
		c.box(f * 24, 0, 24, 28, FX[f % 4])
		c.label(str(f), f * 24, 0, 24, 28, INK)
	c.box(168, 0, 12, 28, GOLD)
	c.box(180, 0, 12, 28, GREY)
	put(14, c)
	strip(15, 56, 56, 4, [BTN_SEL, light(BTN_SEL), GOLD, BTN_SEL], ['1', '2', '3', '4'])   # selected
	strip(16, 56, 56, 4, [BTN, light(BTN, 0.2), dark(BTN, 0.8), BTN], ['1', '2', '3', '4'])  # normal
	solid(18, 24, 24, GOLD, '$', 'ellipse')                           # coin
	solid(19, 486, 84, dark(WIN_FILL, 0.8))                           # HUD backdrop
	solid(20, 64, 64, WIN_EDGE)                                       # HUD portrait frame
	solid(21, 20, 28, WIN_EDGE)                                       # bar: left cap
	solid(22, 20, 28, dark(WIN_EDGE))                                 # bar: middle piece
	solid(23, 20, 28, WIN_EDGE)                                       # bar: right cap
	solid(24, 56, 46, WIN_FILL)                                       # HUD right top
	solid(25, 56, 30, WIN_FILL)                                       # HUD right bottom
	solid(26, 408, 20, (80, 210, 90))                                 # bar fill
	digits(27, 8, 13, None, WHITE)
	c = Canvas(97, 14)                                                # 7 frames 12x14 + 2 pieces
	for f in range(7):
		c.box(f * 12, 0, 12, 14, FX[f % 4])
	c.box(84, 0, 6, 14, GOLD)
	c.box(91, 0, 6, 14, GREY)
	put(28, c)
	digits(29, 11, 19, None, WHITE)
	solid(30, 40, 40, GOLD, 'BANK')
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
	for k in range(3):                                                # 52..54
		solid(52 + k, 64, 40, [GOLD, LIGHT, (200, 130, 70)][k], str(k + 1))
	strip(55, 14, 20, 3, [GOLD, LIGHT, (200, 130, 70)], ['1', '2', '3'])
	c = Canvas(120, 40)                                               # name-entry letters 10x10
	chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+-/.:!?x'
	for i in range(48):
		x, y = (i % 12) * 10, (i // 12) * 10
		c.rect(x, y, 10, 10, WIN_FILL)
		if i < len(chars):
			c.text(chars[i], x + 2, y + 1, WHITE)
	put(56, c)
	solid(58, 60, 60, WIN_FILL)                                       # bag frame
	c = Canvas(24, 22)
	c.box(0, 0, 24, 22, (180, 120, 60))
	put(59, c)
	solid(60, 32, 32, (250, 110, 110), '!')
	strip(61, 23, 23, 10, FX + [GOLD, LIGHT, GREY, (200, 80, 200), (120, 200, 200), (200, 200, 80)])
	strip(62, 22, 22, 48, [GOLD, (200, 80, 200), (120, 200, 200), (200, 200, 80), LIGHT, (250, 110, 110)])
	solid(63, 80, 30, BTN_SEL, 'LEVEL')
	for k in range(6):                                                # 64..69
		solid(64 + k, 80, 30, light(GOLD, k * 0.12), 'LV' + str(k + 1))
	c = Canvas(72 * 7, 72)                                            # 7 cards, square cells
	for f in range(7):
		c.box(f * 72 + 8, 0, 56, 72, [(240, 240, 240), (250, 210, 120), (200, 240, 200), (200, 220, 250), (250, 200, 220), (230, 200, 250), (220, 220, 220)][f])
		c.label(str(f + 1), f * 72 + 8, 0, 56, 72, INK)
	put(70, c)
	solid(71, 60, 60, (250, 230, 120), None, 'ellipse')               # dice / burst variants
	solid(72, 60, 60, (250, 160, 120), None, 'ellipse')
	solid(73, 60, 60, (160, 230, 250), None, 'ellipse')
	solid(74, 60, 60, (160, 250, 170), None, 'ellipse')
	solid(75, 51, 51, (215, 13, 49))                                  # bubble caps (fill 215,13,49)
	solid(76, 51, 51, (215, 13, 49))
	solid(79, 60, 16, WIN_FILL)                                       # gauge back
	c = Canvas(12, 11)
	c.box(0, 0, 12, 11, (240, 90, 90))
	put(80, c)
	# 81/82: icon of kind 0 in variant 0/1, 83/84 kind 1 (81, 82 also status screen entries 3, 4)
	solid(81, 64, 36, (60, 150, 60), '3')
	solid(82, 64, 36, (150, 220, 150), '4')
	solid(83, 64, 36, (220, 120, 40), '5')
	solid(84, 64, 36, (245, 190, 130), '6')
	c = Canvas(336, 54)                                               # 4 frames 84x54; (12,0) dot
	for f in range(4):
		c.box(f * 84, 0, 84, 54, [(250, 250, 250), (230, 230, 200), (200, 230, 230), (230, 200, 230)][f])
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
	solid(150, 160, 16, dark(SKY, 0.8), 'MAP')                        # map title strip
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
	for k in range(6):                                                # 262..267 ending pieces
		solid(262 + k, 100, 60, light(HEROINE[k % 3 + 1], 0.2), str(k + 1))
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
	# heroine faces; 312 the third heroine
	solid(309, 52, 20, PLAYER[1], 'P1')
	solid(310, 40, 20, PLAYER[2], 'P2')
	solid(311, 40, 20, PLAYER[3], 'P3')
	solid(312, 40, 40, HEROINE[3], 'H3', 'ellipse')
	solid(313, 40, 20, GOLD, 'WIN')
	solid(314, 60, 40, WIN_FILL, 'HP')
	digits(315, 16, 16, None, WHITE)
	solid(316, 60, 40, WIN_FILL, 'HP')
	solid(317, 118, 30, GOLD, 'LEVEL UP')
	solid(318, 146, 30, (250, 110, 110), 'GAME OVER')
	solid(319, 100, 40, WIN_FILL, 'INFO')
	solid(320, 32, 32, LIGHT, '?')
	solid(2051, 480, 320, (40, 70, 130))                              # title menu background


# ---------------------------------------------------------------- frame sets
SETS = {}


def frame_set(number, cw, ch, n, fills, words=None, offset=(0, 0), shape='box'):
	"""Frame set: image 1000 + number, a strip of n cells; frame f is rectangle f + 1."""
	image = 1000 + number
	c = strip(image, cw, ch, n, fills, words, shape)
	rects = [(0, 0, 0, 0)] + [(f * cw, 0, cw, ch) for f in range(n)]
	frames = [[(f + 1, offset[0], offset[1])] for f in range(n)]
	SETS[number] = (image, rects, frames)


def make_sets():
	many = [BTN, (60, 130, 130), (130, 80, 140), (140, 110, 60), (70, 120, 70), (120, 70, 70)]
	nums = [str(f) for f in range(80)]
	# set 1: labels; frames 13..15 the three players
	f1 = [many[f % len(many)] for f in range(48)]
	for p in range(1, 4):
		f1[12 + p] = PLAYER[p]
	frame_set(1, 40, 16, 48, f1, nums)
	frame_set(2, 40, 32, 10, [WIN_EDGE] + many, nums)
	frame_set(3, 32, 32, 12, FX, nums)
	frame_set(4, 32, 32, 8, many, nums)
	frame_set(6, 140, 24, 10, many, ['SAVE', 'LOAD', 'EMPTY', 'SAVE?', 'LOAD?'] + ['TITLE ' + str(f) for f in range(5, 10)])   # the save/load screen: titles, empty slot, prompts
	frame_set(7, 40, 40, 2, [BTN, BTN_SEL], ['NO', 'YES'])
	frame_set(8, 40, 20, 72, many, nums)
	frame_set(14, 48, 48, 12, many, nums)
	frame_set(21, 40, 40, 48, many, nums)
	frame_set(31, 40, 40, 3, [(60, 130, 130)], nums)
	frame_set(32, 40, 40, 3, [(130, 80, 140)], nums)
	# sets 41..43: a heroine drawn at (x, 400): parts lifted so the figure shows on screen
	for k in range(3):
		frame_set(41 + k, 80, 200, 10, [HEROINE[k + 1], light(HEROINE[k + 1], 0.3)], ['H' + str(k + 1)] * 10,
				(-40, -260), 'ellipse')
	frame_set(61, 24, 24, 64, [GOLD, (200, 80, 200), (120, 200, 200), (200, 200, 80), LIGHT, (250, 110, 110)], nums)
	frame_set(62, 24, 24, 60, [(200, 200, 80), (120, 200, 200), (200, 80, 200)], nums)
	frame_set(63, 48, 48, 32, [light(many[f % 6], 0.3) for f in range(32)], nums)
	frame_set(64, 32, 32, 32, [GOLD, LIGHT, GREY], nums)
	frame_set(65, 40, 56, 64, [(240, 240, 240), (250, 210, 120), (200, 240, 200), (200, 220, 250)],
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
	"""(id, frame) -> list of steps (imageId, frameIndex, offX, offY, anchor, flags, srcX, srcY, w, h, ticks).
	Image ids stay below 1000: drawObject reads an id above 1000 as frame set id - 1000."""
	acts = []
	REGION = 8
	# act 0: map marker over a tile (GameView.2 cursorHelper); image 900, 2 frames 12x12
	strip(900, 12, 12, 2, [BTN_SEL, light(BTN_SEL)], shape='ellipse')
	acts.append((0, 0, [(900, 0, 0, 0, 0, REGION, 0, 0, 12, 12, 6), (900, 0, 0, -3, 0, REGION, 12, 0, 12, 12, 6)]))
	# act 1: frame 0 the status icon, frames 1 and 2 a cloud; image 901
	c = Canvas(64, 24)
	c.box(0, 4, 16, 16, GOLD)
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
