#!/usr/bin/env python3
"""Writes the game's resources into this folder: font.f, pic.dat, Words.dat, cards.dat, sound.dat,
the .cha sheets, the Scene<n>.dia files and the pictures opened by name. Art is a plain placeholder.
Run it from anywhere: python3 src/main/resources/make_resources.py"""
import os
import re
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------- PNG ----------

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png_indexed(width, height, palette, rows, transparent=None):
    """rows: list of lists of palette indices. PLTE follows IHDR, so the first palette entry
    starts at byte 41."""
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in palette))
    if transparent is not None:
        out += chunk(b'tRNS', bytes(0 if i in transparent else 255 for i in range(max(transparent) + 1)))
    return out + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


class Canvas:
    """A palette image drawn with rectangles, ovals and text; index 0 is transparent."""

    def __init__(self, width, height, colours, fill=0):
        self.width, self.height = width, height
        self.palette = [0xff00ff] + list(colours)
        self.px = [[fill] * width for _ in range(height)]

    def rect(self, x, y, w, h, c):
        for j in range(max(0, y), min(self.height, y + h)):
            for i in range(max(0, x), min(self.width, x + w)):
                self.px[j][i] = c

    def oval(self, x, y, w, h, c):
        for j in range(max(0, y), min(self.height, y + h)):
            for i in range(max(0, x), min(self.width, x + w)):
                dx = (i + 0.5 - x - w / 2) / (w / 2)
                dy = (j + 0.5 - y - h / 2) / (h / 2)
                if dx * dx + dy * dy <= 1:
                    self.px[j][i] = c

    def triangle(self, x, y, size, direction, c):
        """A filled arrow head in a size x size cell: 0 up, 1 down, 2 left, 3 right."""
        for k in range(size // 2):
            for m in range(k + 1, size - k - 1):
                i, j = {0: (m, size // 2 - 1 - k + 2), 1: (m, size // 2 + k - 2),
                        2: (size // 2 - 1 - k + 2, m), 3: (size // 2 + k - 2, m)}[direction]
                if 0 <= i < size and 0 <= j < size:
                    self.px[y + j][x + i] = c

    def text(self, x, y, s, c):
        for ch in s:
            cols = glyph_columns(ch)
            for i, col in enumerate(cols):
                for j in range(7):
                    if col >> j & 1:
                        self.px[y + j][x + i] = c
            x += len(cols) + 1

    def png(self):
        return png_indexed(self.width, self.height, self.palette, self.px, transparent=[0])


def solid(width, height, colour):
    """A plain placeholder picture of one colour."""
    return png_indexed(width, height, [colour], [[0] * width for _ in range(height)])


# ---------- font.f ----------

# A 5x7 font, one byte a column, bit 0 the top row, for the characters 32 to 127.
FONT = bytes.fromhex(
    '0000000000 00005f0000 0007000700 147f147f14 242a7f2a12 2313086462 3649552250 0005030000'
    '001c224100 0041221c00 082a1c2a08 08083e0808 0050300000 0808080808 0060600000 2010080402'
    '3e5149453e 00427f4000 4261514946 2141454b31 1814127f10 2745454539 3c4a494930 0171090503'
    '3649494936 064949291e 0036360000 0056360000 0814224100 1414141414 0041221408 0201510906'
    '324979413e 7e1111117e 7f49494936 3e41414122 7f4141221c 7f49494941 7f09090101 3e41415132'
    '7f0808087f 00417f4100 2040413f01 7f08142241 7f40404040 7f0204027f 7f0408107f 3e4141413e'
    '7f09090906 3e4151215e 7f09192946 4649494931 01017f0101 3f4040403f 1f2040201f 7f2018207f'
    '6314081463 0304780403 6151494543 007f414100 0204081020 0041417f00 0402010204 4040404040'
    '0001020400 2054545478 7f48444438 3844444420 384444487f 3854545418 087e090102 0c5252523e'
    '7f08040478 00447d4000 2040443d00 007f102844 00417f4000 7c04180478 7c08040478 3844444438'
    '7c14141408 081414187c 7c08040408 4854545420 043f444020 3c4040207c 1c2040201c 3c4030403c'
    '4428102844 0c5050503c 4464544c44 0008364100 00007f0000 0041360800 0804081008 081c2a0808')


def glyph_columns(ch):
    cols = list(FONT[(ord(ch) - 32) * 5:(ord(ch) - 31) * 5])
    if ch == ' ':
        return [0, 0]
    while cols and cols[0] == 0:
        cols.pop(0)
    while cols and cols[-1] == 0:
        cols.pop()
    return cols


def make_font():
    """The 480-byte glyph table, then the glyphs as a 2-colour PNG whose second palette entry
    starts at byte 524, where Widget.loadFontData patches it to white."""
    table = bytearray(480)
    line_height = 9
    table[0] = line_height
    sheet = Canvas(128, 48, [0x300040])
    x = y = 0
    for c in range(32, 128):
        cols = glyph_columns(chr(c))
        if x + len(cols) > 128:
            x, y = 0, y + 8
        table[c + 64] = len(cols)
        if c > 32:
            table[c - 32] = 1
            table[c + 160] = 7
            table[c + 256] = x
            table[c + 352] = y
            sheet.text(x, y, chr(c), 1)
        x += len(cols) + 1
    glyphs = png_indexed(128, 48, [0xff00ff, 0x300040], sheet.px, transparent=[0])
    data = bytes(table) + glyphs
    assert data[517:521] == b'PLTE' and data[524:527] == bytes([0x30, 0, 0x40])
    assert zlib.crc32(b'PLTE' + bytes([255, 0, 255, 255, 255, 255])) == 0x9F1832E0
    return data


# ---------- offset tables: pic.dat, cards.dat, sound.dat ----------

def offset_table(entries):
    """Unsigned little-endian shorts, one more than the entries; entry i runs from table[i] to
    table[i + 1]."""
    pos = 2 * (len(entries) + 1)
    offsets = []
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    assert pos < 65536
    return struct.pack('<%dH' % len(offsets), *offsets) + b''.join(entries)


DARK, LIGHT, PINK, WHITE = 0x300040, 0xe9aeff, 0xff5ab4, 0xffffff
# DialogScreen leaves this height to the characters above its text bar (pic.dat entry 15).
CHARACTER_AREA = 125


def effect_sheet():
    # The cells of Effect.frameTable: 0 (0,11,6,6), 1 (9,0,12,12), 2 (21,0,18,17), 3 (0,0,9,9).
    c = Canvas(39, 17, [PINK, WHITE, 0xffd700])
    c.oval(0, 11, 6, 6, 2)
    c.oval(9, 0, 12, 12, 1)
    c.oval(11, 2, 8, 8, 2)
    c.oval(21, 0, 18, 17, 1)
    c.oval(0, 0, 9, 9, 3)
    return c.png()


def stacked_frames(width, height, count, colours):
    c = Canvas(width, height * count, colours)
    for k in range(count):
        c.oval(k, height * k + k, width - 2 * k, height - 2 * k, k % len(colours) + 1)
    return c.png()


def pattern():
    """Display.drawPattern: 32 frames of 4 rows, 4 pixels wide. Frames 0-15 darken the splash
    step by step (15 is black); 16-31 are the scroll shades, light."""
    bayer = [[0, 8, 2, 10], [12, 4, 14, 6], [3, 11, 1, 9], [15, 7, 13, 5]]
    c = Canvas(4, 128, [0x000000, WHITE])
    for frame in range(32):
        level = frame if frame < 16 else (frame - 15) // 2
        for j in range(4):
            for i in range(4):
                if bayer[j][i] < level or (frame < 16 and frame == 15):
                    c.px[frame * 4 + j][i] = 1 if frame < 16 else 2
    return c.png()


def corners():
    """Widget's frame corners: four quarter circles in a 2W x 2W square, banded in the colours
    of Widget.shades from the outside in."""
    shades = [0x310042, 0xBD00FF, 0xBD00FF, 0x310042, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF]
    w = 8
    c = Canvas(2 * w, 2 * w, shades)
    for j in range(2 * w):
        for i in range(2 * w):
            r = ((i + 0.5 - w) ** 2 + (j + 0.5 - w) ** 2) ** 0.5
            band = int(w - r)
            if 0 <= band < w:
                c.px[j][i] = band + 1
    return c.png()


def markers():
    c = Canvas(16, 16, [WHITE, DARK])
    for k in range(4):
        c.triangle((k & 1) * 8, (k >> 1) * 8, 8, k, 1)
    return c.png()


def soft_keys(icons):
    """A soft-key strip: one 9 x 9 frame an icon, stacked; the frame height leaves
    Display.lineHeight 8."""
    c = Canvas(9, 9 * len(icons), [WHITE, DARK])
    for k, icon in enumerate(icons):
        y = 9 * k
        c.oval(0, y, 9, 9, 1)
        if icon == 'next':
            c.triangle(0, y, 9, 1, 2)
        elif icon == 'select':
            c.oval(2, y + 2, 5, 5, 2)
        elif icon == 'menu':
            for row in (2, 4, 6):
                c.rect(2, y + row, 5, 1, 2)
        elif icon == 'back':
            c.triangle(0, y, 9, 2, 2)
        else:
            for d in range(5):
                c.rect(2 + d, y + 2 + d, 1, 1, 2)
                c.rect(6 - d, y + 2 + d, 1, 1, 2)
    return c.png()


def piece(colour):
    c = Canvas(20, 20, [DARK, colour])
    c.oval(0, 0, 20, 20, 1)
    c.oval(2, 2, 16, 16, 2)
    return c.png()


def make_pictures():
    return offset_table([
        solid(12, 12, PINK),                       # 0 Effect's default image
        solid(16, 16, 0x6a0092),                   # 1 the artwork tile
        effect_sheet(),                            # 2 Effect's sheet
        b'',                                       # 3 unused
        piece(PINK),                               # 4 Overlay's piece
        stacked_frames(24, 24, 3, [PINK, WHITE]),  # 5 Effect 's'
        stacked_frames(40, 20, 1, [0xff2040]),     # 6 Effect 'a'
        pattern(),                                 # 7 Display's pattern
        solid(120, 80, 0xbe7acc),                  # 8 the splash
        solid(120, 16, 0x6a0092),                  # 9 the HUD
        corners(),                                 # 10 the frame corners
        piece(0xffd700),                           # 11 Overlay's piece for level 7
        markers(),                                 # 12 the marker sheet
        soft_keys(['next', 'select']),            # 13 centre soft key
        soft_keys(['menu', 'back', 'exit']),      # 14 right soft key
        struct.pack('<h', CHARACTER_AREA),         # 15 the characters' height
    ])


# ---------- sound.dat ----------

def midi(notes, tempo=400000):
    """A standard MIDI file, format 0: notes are (key, 96ths of a beat) pairs."""
    track = b'\x00\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\x00\xc0\x00'
    for key, length in notes:
        track += b'\x00\x90' + bytes([key, 100]) + vlq(length) + b'\x80' + bytes([key, 0])
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def vlq(n):
    out = [n & 0x7f]
    while n > 127:
        n >>= 7
        out.insert(0, n & 0x7f | 0x80)
    return bytes(out)


def make_sounds():
    # In the order of Cache.soundNames.
    return offset_table([
        midi([(40, 48), (39, 96)]),                                  # anger
        midi([(48, 24)]),                                            # bonk1
        midi([(72, 24), (71, 24), (70, 24), (69, 48)]),              # dizzy
        midi([(60, 24), (64, 24), (67, 48)]),                        # happy
        midi([(67, 24), (72, 48)]),                                  # hearts
        midi([(76, 24), (79, 48)]),                                  # kiss
        midi([(67, 48), (63, 48), (60, 96)]),                        # lose
        midi([(50, 12)]),                                            # slap
        midi([(60, 48), (64, 48), (67, 48), (72, 96), (67, 48), (64, 48), (62, 96)]),  # theme
        midi([(60, 24), (64, 24), (67, 24), (72, 96)]),              # win
    ])


# ---------- Erica.cha, Lucas.cha, Kiki.cha ----------

SKIN = 0xffd8b0
# Faces, one strip each: neutral, happy, cross, sad.
FACES = ['neutral', 'happy', 'cross', 'sad']


def figure(body, hair):
    c = Canvas(60, 100, [body, hair, SKIN, DARK])
    c.oval(14, 6, 32, 36, 2)
    c.rect(14, 4, 32, 8, 2)
    c.oval(18, 10, 24, 30, 3)
    c.rect(22, 40, 16, 6, 3)
    c.oval(6, 44, 48, 60, 1)
    return c.png()


def faces():
    c = Canvas(24, 10 * len(FACES), [DARK])
    for k in range(len(FACES)):
        y = 10 * k
        c.rect(5, y + 1, 3, 3, 1)
        c.rect(16, y + 1, 3, 3, 1)
        mouth = {0: [(8, 7, 8)], 1: [(7, 6, 1), (8, 7, 8), (16, 6, 1)],
                 2: [(8, 7, 8), (4, 0, 4), (16, 0, 4)], 3: [(8, 6, 8), (7, 7, 1), (16, 7, 1)]}[k]
        for x, dy, w in mouth:
            c.rect(x, y + dy, w, 1, 1)
    return c.png()


def lids():
    c = Canvas(24, 4, [SKIN])
    c.rect(4, 0, 16, 4, 1)
    return c.png()


def state(emotion, face, blink=True):
    """A state record: 17 header bytes, then the (frame, layer) pairs and the pairs that apply
    while flipped (the eyes closed)."""
    header = struct.pack('<BbbHHbbbbHHH', 0, emotion, 0, 400, 900, -1, -1, 1, 1, 2500, 4500, 150)
    pairs = bytes([1, 1, face])
    flipped = bytes([1, 2, 0]) if blink else b'\0'
    return header + pairs + flipped


def make_character(body, hair):
    frames = [(figure(body, hair), 0, 0, 100, 0, 0), (faces(), 18, 19, 10, 0, 1), (lids(), 18, 19, 4, -1, 1)]
    out = struct.pack('<hhhB', 30, 50, 44, len(frames))
    for image, x, y, height, layer, weight in frames:
        out += b'\0' + struct.pack('<h', len(image)) + image + struct.pack('<hhhhB', x, y, height, layer, weight)
    # Emotions of Actor.transitionTable; the last record is the fallback with the base layers.
    states = [state(18, 1), state(13, 1), state(2, 1), state(4, 2), state(14, 2), state(19, 3), state(9, 3)]
    fallback = struct.pack('<BbbHHbbbbHHH', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) + bytes([3, 0, 0, 1, 0, 2, 255]) + b'\0'
    return out + bytes([len(states)]) + b''.join(states) + fallback


# ---------- cards.dat ----------

# Scripts in SceneLoader.parseNext's syntax: '.' starts a page, each command runs to '~'.
# '[' shows a card text ('[!' only lays out), '\'' a line in the bottom box, '^' a title,
# '%' a gradient "r,g,b-r,g,b", '$' flags (T top-aligned, W white text, C centred; capitals
# set them), '*' a speaker, '?' the speaker's state, '@' a picture.
JOKES = [
    "Why did the phone go on a date? It wanted to find its ring tone.",
    "I asked Lucas to bring flowers. He brought a cactus. Low maintenance, he said.",
    "Dating tip: laugh at his jokes. Even the one about the cheese.",
    "Why was the calendar nervous? Its days were numbered.",
    "Kiki says love is blind. That explains her last boyfriend.",
    "I told him I liked long walks. He sent me a map.",
    "What did the stamp say to the letter? I'm stuck on you.",
    "Our first dance was great. Until the music started.",
    "He said I was the one. The one who pays, it turned out.",
    "Why do ducks make bad dates? They always duck the question.",
    "A good date is like a good joke: it's all in the timing.",
    "I wanted a romantic dinner. We got a table by the kitchen door.",
    "He called me his sunshine. Then he forgot his sunglasses.",
    "Love is sharing your dessert. Real love is sharing the last bite.",
    "What do you call two birds in love? Tweethearts.",
    "The movie was so scary that he held my hand. And my popcorn.",
    "I asked if he could cook. He said he could order.",
    "Why did the banana go out with the prune? It couldn't get a date.",
    "Some people look for love. Kiki looks for the dessert menu.",
    "He wrote me a poem. It rhymed love with glove.",
    "Every date is a story. Some are comedies.",
]


def joke(k, text):
    if k == 0:
        return ".@joke.png~^Joke~[%s~" % text
    if k == 1:
        return ".*Lucas~?18~'%s~" % text
    if k == 2:
        return ".$TWC~%%40,0,60-120,40,160~^Joke~[%s~" % text
    if k == 3:
        return ".*Kiki~[!~'%s~" % text
    if k == 4:
        return ".*Erica~?19~'%s~" % text
    return ".%%255,230,245-190,122,204~$C~[%s~" % text


def make_cards():
    cards = [joke(k, t) for k, t in enumerate(JOKES)]
    cards.append(  # 21: the new game's intro
        ".*Erica~'Hi, I'm Erica. Tonight I have a date with Lucas!~"
        ".*Lucas~'Hey. I'm Lucas. I hope she likes me.~"
        ".*Kiki~?18~'I'm Kiki, Erica's best friend. I'll be watching.~"
        ".*~^Your goal~[Say the right things and keep everyone happy. Win all seven scenes!~")
    cards.append(  # 22: About
        ".$C~^About~[A dating game for your phone.\n\n%ver\n\nReleased by someuser.~")
    cards.append(  # 23: Instructions
        ".^Instructions~[Up and down (2 and 8) pick a line. Select (5) says it.~"
        ".^Instructions~[Watch the mood bar at the top: it shows how your date feels.~"
        ".^Instructions~[The right soft key opens the menu in a scene and goes back on a card.~")
    return offset_table([c.encode('ascii') for c in cards])


def make_named_pictures():
    write('joke.png', solid(96, 96, 0xffc0e0))
    # Three pieces stacked, larger than the screen so that it pans.
    write('ending.png', solid(240, 360, 0xff80c0))


# ---------- Words.dat and the texts that use it ----------

# Words that the scene texts store by code; a word's index counts the runs of shorter words first.
DICTIONARY = ['i', 'a', 'me', 'my', 'is', 'it', 'to', 'so', 'you', 'the', 'and', 'are', 'not',
              'that', 'this', 'your', 'what', 'like', 'with', 'just', 'about', 'kiki', 'lucas',
              'erica', 'really', 'tonight', 'okay']
WORDS = sorted(DICTIONARY, key=len)
# The flag bytes 0..7 of the negative codes: bits 0-1 the case, 2-3 the punctuation, 4 a space.
FLAGS = [0x00, 0x10, 0x12, 0x02, 0x14, 0x18, 0x1c, 0x04]
PUNCTUATION = {'': 0, '.': 1, ',': 2, '!': 3}
# Keys stored in the header, codes 1..29; filled by make_words from the most used keys.
HEADER = []
USED = {'negative': 0, 'header': 0, 'explicit': 0}


def word_key(word, punct, space):
    lower = word.lower()
    if lower not in WORDS:
        return None
    if word == lower:
        case = 0
    elif word == lower.capitalize():
        case = 2
    elif word == word.upper():
        case = 3
    else:
        return None
    return (1 if space else 0) << 16 | PUNCTUATION[punct] << 14 | case << 12 | WORDS.index(lower)


def tokens(text):
    pos = 0
    for m in re.finditer(r'([A-Za-z]+)([.,!]?)( ?)', text):
        yield text[pos:m.start()], None
        yield m.group(0), word_key(*m.groups())
        pos = m.end()
    yield text[pos:], None


def text(s):
    """A text as DataReader.readText reads it, ended by a 0 byte."""
    out = b''
    for plain, key in tokens(s):
        if key is None:
            out += plain.encode('ascii')
        elif key in HEADER:
            out += bytes([HEADER.index(key) + 1])
            USED['header'] += 1
        elif key >> 12 in FLAGS:
            out += bytes([0x80 | FLAGS.index(key >> 12) << 4 | key >> 8 & 0xf, key & 0xff])
            USED['negative'] += 1
        else:
            out += bytes([30 + (key >> 16), key >> 8 & 0xff, key & 0xff])
            USED['explicit'] += 1
    return out + b'\0'


def make_words(texts):
    counts = {}
    for s in texts:
        for _, key in tokens(s):
            if key is not None:
                counts[key] = counts.get(key, 0) + 1
    # The most used keys go in the header, leaving the rest to the other two codes.
    HEADER[:] = sorted((k for k in counts if counts[k] > 2), key=lambda k: -counts[k])[:29]
    header = bytearray(95)
    header[0:8] = bytes(FLAGS)
    for code, key in enumerate(HEADER, 1):
        header[5 + 3 * code:8 + 3 * code] = bytes([key >> 16, key >> 8 & 0xff, key & 0xff])
    runs = b''
    for length in range(1, 32):
        runs += b''.join(w.encode('ascii') for w in WORDS if len(w) == length) + b'\0'
    return bytes(header) + runs


# ---------- Scene<n>.dia ----------

WIN, LOSE, MENU = -2, -3, -1
KINDS = ['say', 'option', 'flag', 'timed', 'action']


def command(key, nudge=None, ranges=None):
    """key: an item's name or -1, -2, -3; nudge: four mood shifts for the actor of the key's
    item; ranges: (channel, low, high), or (-1, flag type, index) for a flag, (-2, type, x, index)."""
    out = struct.pack('<h', key) + (b'\x7f' if nudge is None else struct.pack('4b', *nudge))
    if ranges is not None:
        out += bytes([len(ranges)]) + b''.join(struct.pack('%db' % len(r), *r) for r in ranges)
    return out


class Scene:
    def __init__(self, intro, subtitle, actors, initial):
        self.intro, self.subtitle, self.actors, self.initial = intro, subtitle, actors, initial
        self.items = []

    def add(self, kind, name, *fields):
        self.items.append((KINDS.index(kind), name, fields))

    def say(self, name, slot, line, emotion, key, nudge=None):
        self.add('say', name, slot, line, emotion, key, nudge)

    def option(self, name, line, emotion, requirements, children=(), linked=None, alt=False):
        self.add('option', name, line, emotion, requirements, children, linked, alt)

    def flag(self, name, on, kind, index, key, nudge=None):
        self.add('flag', name, on, kind, index, key, nudge)

    def timed(self, name, effect, sound, line, delay, key, nudge=None):
        self.add('timed', name, effect, sound, line, delay, key, nudge)

    def action(self, name, start_x, end_x, start_y, end_y, frames, key, nudge=None):
        self.add('action', name, start_x, end_x, start_y, end_y, frames, key, nudge)

    def texts(self):
        yield self.intro
        yield self.subtitle
        for name, _ in self.actors:
            yield name
        for kind, _, f in self.items:
            if kind in (0, 1):
                yield f[1] if kind == 0 else f[0]
            elif kind == 3:
                yield from f[:3]

    def item(self, kind, fields, ids):
        def key(k):
            return ids[k] if isinstance(k, str) else k
        if kind == 0:
            slot, line, emotion, k, nudge = fields
            return text(line) + struct.pack('bb', slot, emotion) + command(key(k), nudge)
        if kind == 1:
            line, emotion, requirements, children, linked, alt = fields
            out = text(line) + struct.pack('b', emotion)
            out += struct.pack('<b%dh' % len(children), len(children), *map(key, children))
            if alt:
                out += struct.pack('b', -1)
            else:
                linked = linked or []
                out += struct.pack('<b%dh' % len(linked), len(linked), *map(key, linked))
            out += struct.pack('b', len(requirements))
            for k, nudge, ranges in requirements:
                out += command(key(k), nudge, ranges)
            return out
        if kind == 2:
            on, flag_type, index, k, nudge = fields
            return struct.pack('<bhb', on, flag_type, index) + command(key(k), nudge)
        if kind == 3:
            effect, sound, line, delay, k, nudge = fields
            return text(effect) + text(sound) + text(line) + text('') + struct.pack('<h', delay) + command(key(k), nudge)
        start_x, end_x, start_y, end_y, frames, k, nudge = fields
        return struct.pack('<8h', start_x, end_x, 0, 0, start_y, end_y, frames, 0) + command(key(k), nudge)

    def build(self):
        items = sorted(self.items, key=lambda i: i[0])
        head = b'\0' + text(self.intro) + text(self.subtitle) + text('') + struct.pack('<h', 0)
        head += bytes([len(self.actors)])
        for name, moods in self.actors:
            head += text(name) + struct.pack('8b', *moods)
        size = len(head) + 1 + 2 * len(self.initial) + 8
        # Two passes: the sizes do not depend on the ids, so the first pass places the items.
        ids = {name: 0 for _, name, _ in items}
        for _ in range(2):
            pos, bounds, body = size, [], b''
            for kind, name, fields in items:
                while len(bounds) < kind:
                    bounds.append(pos)
                ids[name] = pos
                data = self.item(kind, fields, ids)
                body += data
                pos += len(data)
            while len(bounds) < 4:
                bounds.append(pos)
        initial = [ids[k] for k in self.initial]
        return head + struct.pack('<b%dh4h' % len(initial), len(initial), *(initial + bounds)) + body


ANY = (-50, 50) * 4


def scenes():
    s1 = Scene("Erica meets Lucas for the first time, at a small cafe. Be charming!",
               "Scene 1: The Cafe", [('Erica', ANY), ('Lucas', (-50, 50, 0, 30, -50, 50, -50, 50))],
               ['optA', 'bg'])
    s1.timed('bg', '', 'cafe', '', -1, 'open1')
    s1.say('open1', 1, "Hi Erica! You look really nice tonight.", 18, 'open2')
    s1.say('open2', 0, "+Okay, stay calm. Just be yourself.", 0, MENU)
    s1.option('optA', "Thanks! So do you.", 0, [('a0', None, [])], children=['optB', 'optC'])
    s1.option('optB', "[Stare at the menu]", 0, [('b1', (0, -10, -10, 0), [])])
    s1.option('optC', "+Ask about his day.", 0, [('c_win', None, [(1, 5, 50)]), ('c_lose', (0, -5, -5, 0), [])])
    s1.say('a0', -1, "", 0, 'a1', (0, 10, 10, 0))
    s1.say('a1', 1, "|Thanks. I like your smile.|You are sweet.", 18, MENU)
    s1.say('b1', 1, "Um... hello? Are you okay?", 19, MENU)
    s1.say('c_win', 1, "It is better now that you are here.", 18, WIN)
    s1.say('c_lose', 1, "Boring. Like this date.", 4, LOSE)

    s2 = Scene("A walk in the park. Kiki is there too, and she loves a secret.",
               "Scene 2: The Park", [('Erica', ANY), ('Lucas', ANY), ('Kiki', ANY)], ['optA', 'bg'])
    s2.timed('bg', 'park', '', '', -1, 'act')
    s2.action('act', 0, 64, 0, 0, 60, 'open1')
    s2.say('open1', 2, "Erica! Lucas! What a surprise to see you here.", 13, 'open2')
    s2.say('open2', 1, "Hi Kiki. We are just out for a walk.", 0, MENU)
    s2.option('optA', "Tell Kiki a secret about Lucas.", 0, [('secret', None, [])], children=['optB', 'optC'])
    s2.option('optB', "Hold Lucas's hand.", 0, [('kiss', (0, 10, 10, 0), [])])
    s2.option('optC', "Say goodbye to Kiki.", 0, [('c_win', None, [(1, 5, 50)]), ('c_lose', None, [])])
    # A saved flag (type 1, index 0) that scenes 3 and 4 read.
    s2.flag('secret', 1, 1, 0, 'a1', (5, 0, 5, 0))
    s2.say('a1', 2, "Ooh! My lips are sealed.", 18, MENU)
    s2.timed('kiss', 's1', 'kiss', "Lucas gives Erica a quick kiss.", 0, 'b1')
    s2.say('b1', 1, "I'm really glad you came.", 18, MENU)
    s2.say('c_win', 2, "Bye! Have fun, you two.", 18, WIN)
    s2.say('c_lose', 1, "Wait, are you leaving too?", 19, LOSE)

    s3 = Scene("Dinner for two at a fancy restaurant. What could go wrong?",
               "Scene 3: Dinner", [('Erica', ANY), ('Lucas', ANY), ('Kiki', ANY)], ['optA', 'bg'])
    s3.timed('bg', '', 'dinner', '', -1, 'open1')
    s3.say('open1', 1, "This place is really fancy.", 0, 'wait')
    s3.timed('wait', '', '', '', 1500, 'open2')
    s3.say('open2', 2, "Surprise! I work here now.", 13, MENU)
    s3.option('optA', "Order the pasta.", 0, [('pasta', (0, 0, 10, 0), [])], children=['optB', 'optC', 'optD'])
    s3.option('optB', "Say sorry for Kiki.", 0, [('b1', (0, 5, 5, 0), [])], linked=['optD'])
    s3.option('optD', "Say sorry again.", 0, [('b1', (0, -5, 0, 0), [])], linked=['optB'])
    s3.option('optC', "+Is Kiki listening?", 0, [('secret', None, [(-1, 1, 0)]), ('c1', None, [])])
    s3.timed('pasta', 'h1', 'hearts', "The pasta is perfect.", 0, MENU)
    s3.say('b1', 1, "It's fine. Really.", 0, MENU)
    s3.say('c1', 2, "|I heard nothing!|What secret?", 13, MENU)
    s3.say('secret', 1, "Kiki told me your secret. I think it's sweet.", 18, 'choose')
    s3.option('choose', "Tell him the truth.", 0, [('win1', (0, 10, 10, 0), [])], children=['lie'], alt=True)
    s3.option('lie', "Lie to him.", 0, [('lose1', (0, -20, -20, 0), [])])
    s3.say('win1', 1, "Thank you for being honest.", 18, WIN)
    s3.say('lose1', 1, "I don't believe you.", 4, LOSE)

    s4 = Scene("A night at the movies. Pick a film and share the popcorn.",
               "Scene 4: The Movies", [('Erica', ANY), ('Lucas', ANY)], ['optA', 'bg'])
    s4.timed('bg', '', 'movies', '', -1, 'open1')
    s4.say('open1', 1, "What movie do you want to see?", 0, MENU)
    s4.option('optA', "The scary one.", 0, [('scary', (0, 5, 0, 0), [])], children=['optB'])
    s4.option('optB', "The romantic one.", 0, [('b1', (0, 10, 10, 0), [])])
    s4.timed('scary', 'd1', 'dizzy', "The movie is so scary that Lucas feels dizzy.", 0, 'a2')
    s4.say('a2', 1, "Can we go now?", 19, 'share')
    s4.say('b1', 1, "Good choice. I like those too.", 18, 'share')
    s4.option('share', "Share the popcorn.", 0, [('win1', None, [(-2, 1, 7, 0)]), ('win1', None, [(1, 15, 50)]),
                                                 ('pop', (0, 5, 5, 0), [])], children=[-2, 'leave'])
    s4.option('leave', "[Leave before the end]", 0, [('lose1', None, [])])
    s4.say('pop', 1, "Thanks. This is really nice.", 18, 'share')
    s4.say('win1', 1, "You remembered that I love popcorn!", 18, WIN)
    s4.say('lose1', 1, "Hey, where are you going?", 4, LOSE)

    s5 = Scene("A day at the beach. Kiki came along, and she likes Lucas a bit too much.",
               "Scene 5: The Beach", [('Erica', ANY), ('Lucas', ANY), ('Kiki', ANY)], ['optA', 'bg'])
    s5.timed('bg', 'beach', '', '', -1, 'open1')
    s5.say('open1', 2, "Lucas, do you want to swim with me?", 13, 'open2')
    s5.say('open2', 0, "+Hey! He is my date.", 4, MENU)
    s5.option('optA', "Tell Kiki to back off.", 0, [('slap', None, [])], children=['optB'])
    s5.option('optB', "Swim with both of them.", 0, [('b1', (0, 10, 10, 0), [(2, -5, 50)]), ('b2', None, [])])
    s5.timed('slap', 'a1', 'slap', "Kiki gets a slap. Oops.", 0, 'a2', (0, -10, -20, 0))
    s5.say('a2', 1, "Erica! That was not nice.", 4, MENU)
    s5.say('b1', 1, "You are the best, Erica.", 18, WIN)
    s5.say('b2', 1, "|Maybe another time.|I'm tired.", 19, MENU)

    s6 = Scene("Kiki throws a party. Dance, eat, and keep Lucas smiling.",
               "Scene 6: The Party", [('Erica', ANY), ('Lucas', ANY), ('Kiki', ANY)], ['optA', 'bg'])
    s6.timed('bg', '', 'party', '', -1, 'open1')
    s6.say('open1', 1, "Want to dance?", 18, MENU)
    s6.option('optA', "Yes! Let's dance.", 0, [('dance', (0, 10, 10, 0), [])], children=['optB'])
    s6.option('optB', "[Eat all the cake]", 0, [('cake', None, [])])
    s6.timed('dance', 'x1', 'happy', '', 2000, 'a2')
    s6.say('a2', 1, "You are a great dancer.", 18, WIN)
    s6.say('cake', 2, "Hey, that cake was for everyone!", 4, LOSE)

    s7 = Scene("The sun goes down. Lucas has something to ask.",
               "Scene 7: The Question", [('Erica', ANY), ('Lucas', ANY)], ['optA', 'bg'])
    s7.timed('bg', '', 'sunset', '', -1, 'act')
    s7.action('act', 0, 0, 100, 0, 90, 'open1')
    s7.say('open1', 1, "Erica, will you be my girlfriend?", 18, MENU)
    s7.option('optA', "Yes!", 0, [('yes', (0, 20, 20, 0), [])], children=['optB'])
    s7.option('optB', "I need to think about it.", 0, [('no', (0, -20, -20, 0), [])])
    s7.timed('yes', 'aa', 'kiss', "They share a long kiss.", 0, WIN)
    s7.say('no', 1, "Oh. Okay.", 19, LOSE)

    s0 = Scene("Mugged! A dark street, and somebody in a mask.",
               "Mugged", [('Erica', ANY), ('Lucas', ANY), ('Kiki', ANY)], ['optA', 'bg'])
    s0.timed('bg', '', 'street', '', -1, 'open1')
    s0.say('open1', 2, "Give me your wallet! This is a mugging!", 4, 'open2')
    s0.say('open2', 1, "Kiki? Is that you in that mask?", 19, MENU)
    s0.option('optA', "Hit the mugger with my bag.", 0, [('bonk', None, [])], children=['optB'])
    s0.option('optB', "Run away.", 0, [('run', None, [])])
    s0.timed('bonk', 'x1', 'bonk1', "Bonk!", 0, 'a2')
    s0.say('a2', 2, "Ouch! It was just a joke!", 19, WIN)
    s0.say('run', 1, "Wait for me!", 19, LOSE)
    return [s0, s1, s2, s3, s4, s5, s6, s7]


BACKGROUNDS = {'cafe': (0xc89664, 0x6e4628), 'park': (0x9bd2ff, 0x50a03c), 'dinner': (0x783c50, 0x3c1e28),
               'movies': (0x281e3c, 0x100a18), 'beach': (0x8cd2ff, 0xf0dc96), 'party': (0xb464c8, 0x502864),
               'sunset': (0xff9650, 0x643250), 'street': (0x1e2846, 0x3c3c3c)}


def backdrop(width, height, top, bottom):
    """A placeholder picture in two bands; the first palette entry is the colour around it."""
    return png_indexed(width, height, [top, bottom], [[0 if y < height * 2 // 3 else 1] * width for y in range(height)])


def main():
    write('font.f', make_font())
    write('pic.dat', make_pictures())
    write('sound.dat', make_sounds())
    write('cards.dat', make_cards())
    for name, body, hair in [('Erica', 0xff8fc8, 0xc86414), ('Lucas', 0x5a8cff, 0x3c2814), ('Kiki', 0x50c878, 0x141414)]:
        write(name + '.cha', make_character(body, hair))
    make_named_pictures()
    write('titleArt.png', backdrop(176, 140, 0xbe7acc, 0xf7ccff))
    for name, (top, bottom) in BACKGROUNDS.items():
        write(name + '.png', backdrop(176, 119, top, bottom))
    all_scenes = scenes()
    write('Words.dat', make_words([t for s in all_scenes for t in s.texts()]))
    for level, scene in enumerate(all_scenes):
        write('Scene%d.dia' % level, scene.build())
    # Each way of storing a word is used at least once.
    assert all(USED.values()), USED


if __name__ == '__main__':
    main()
