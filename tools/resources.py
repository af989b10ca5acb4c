#!/usr/bin/env python3
"""Writes the game's binary resources under src/main/resources/res: the scene table (65536),
the action list (589891), the selection sprite sequences, blank placeholder images and short
MIDI tunes. Run it after changing this file: python3 tools/resources.py
The string table (strings.txt) and the numbered settings (config.txt) are edited by hand."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
NONE = 255  # no target / no action in a panel record


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images
def png(width, height, color):
    """A flat-colour RGB PNG."""
    r, g, b = (color >> 16) & 255, (color >> 8) & 255, color & 255
    row = b'\x00' + bytes([r, g, b]) * width
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


CAR_COLOR = 0xc03020
IMAGES = {
    65539: (160, 60, 0x7a4a20),   # intro car body, other languages
    65540: (120, 60, 0x391205),   # splash logo
    65542: (160, 60, 0x7a4a20),   # intro car body, "en"
    65543: (40, 20, 0xdeb856),    # intro badge
    65544: (40, 16, 0x391205),    # intro tag
    65545: (180, 70, 0x303030),   # intro car
    65546: (120, 30, 0x101010),   # intro wheels
    65547: (240, 100, 0xa0a0a0),  # intro finish
    65548: (60, 60, 0xcfa848),    # background banner
    65549: (90, 30, 0xb89440),    # background strip of three frames
    65550: (240, 120, 0xe4c46a),  # background top
    65551: (80, 80, 0xc8a04c),    # background corner
    65552: (240, 40, 0x8a6a2a),   # background bottom
    65553: (60, 20, 0x391205),    # soft key, left
    65554: (60, 20, 0x391205),    # soft key, right
    65555: (20, 20, 0x5a3a15),    # soft-key bar tile
    65556: (96, 20, 0x404040),    # speedometer
    65557: (120, 20, 0x202020),   # speedometer back
    65558: (80, 12, 0x404040),    # needle panel
    65559: (100, 12, 0x202020),   # needle panel back
    65562: (10, 14, 0x391205),    # shop arrow, right
    65563: (10, 14, 0x391205),    # shop arrow, left
    65564: (12, 12, 0xae3b04),    # car stat mark
    65565: (160, 64, CAR_COLOR),  # car 0
    65566: (160, 64, 0x2050c0),   # car 1
    65567: (24, 24, 0x222222),    # lock icon
    # -- race and progress
    65600: (40, 40, 0xb87333),    # upgrade tier 1
    65601: (40, 40, 0xc0c0c0),    # upgrade tier 2
    65602: (40, 40, 0xd4af37),    # upgrade tier 3
    65603: (40, 40, 0x606060),    # upgrade tier locked
}


def palette():
    """Row 0: the colours to replace; row 1: what they become (the locked car in grey)."""
    rows = [CAR_COLOR, 0x808080]
    raw = b''.join(b'\x00' + bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255]) for c in rows)
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 2, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- music
def midi(notes, ticks=120):
    """A format-0 MIDI file playing the notes one after another on a piano."""
    events = b'\x00\xc0\x00'
    for n in notes:
        events += b'\x00\x90' + bytes([n, 90]) + b'\x60\x80' + bytes([n, 0])
    events += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, ticks) + b'MTrk' + struct.pack('>I', len(events)) + events


MUSIC = {
    524350: [60, 64, 67, 72, 67, 64],  # menus
    524351: [72],                      # sound test
    524352: [57, 60, 64, 60],          # track 1
    524353: [59, 62, 66, 62],          # track 2
    524354: [55, 59, 62, 59],          # track 3
}


# ---------------------------------------------------------------- selection sprites
def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


SEQUENCES = {
    589853: [228, 228, 228, 228],  # outgoing: frame widths
    589855: [14, 16, 18, 16],      # outgoing: frame heights
    589854: [80, 80, 80, 80],      # outgoing: frame times
    589856: [228, 228, 228],       # incoming: frame widths
    589858: [18, 16, 14],          # incoming: frame heights
    589857: [60, 60, 60],          # incoming: frame times
    589859: [10, 12, 10],          # "Play" icon: frame widths
    589860: [10, 12, 10],          # "Play" icon: frame heights
    589861: [150, 150, 150],       # "Play" icon: frame times
}


# ---------------------------------------------------------------- actions
# action: (text id, type); type 1 acts on the selected item, type 2 goes back.
ACTIONS = {
    0: (230, 1),   # Select
    1: (231, 1),   # OK
    3: (232, 0),   # Exit
    4: (233, 0),   # Yes
    5: (234, 2),   # Back
    6: (232, 0),   # Exit
    10: (235, 0),  # Race
    11: (236, 0),  # Resume
    12: (234, 2),  # Back
    13: (235, 0),  # Race
    14: (237, 0),  # Practice
    15: (238, 0),  # Car
    20: (239, 0),  # Go
    21: (239, 0),  # Go
    22: (239, 0),  # Go
    25: (240, 0),  # Apply
    26: (241, 0),  # Start
    28: (242, 0),  # Reset
    # -- race and progress
    2: (151, 0),   # Map (the map in mode 2)
    23: (150, 0),  # Quit (mode -1)
}


def action_list():
    data = bytes([len(ACTIONS)])
    for action, (text, kind) in sorted(ACTIONS.items()):
        data += struct.pack('>bii', action, text, -1) + bytes([kind])
    return data


# ---------------------------------------------------------------- scene table
def item(text, target=NONE, sprite=None):
    """Op 0: a selectable item, with an animated icon whose three sequences load queued."""
    graphics = b'\x00' if sprite is None else b'\x02' + struct.pack('>iii', *sprite)
    return b'\x00' + struct.pack('>i', text) + graphics + bytes([target])


def text(text):
    """Op 4: a text item."""
    return b'\x04' + struct.pack('>i', text) + b'\x00'


def choice(text, options, target=NONE):
    """Op 1: a choice between option texts; values[] holds the chosen index."""
    return (b'\x01' + struct.pack('>i', text) + b'\x00' + bytes([len(options)])
            + b''.join(struct.pack('>i', o) for o in options) + b'\x00' + bytes([target]))


def rng(text, low, high, target=NONE):
    """Op 2: a value from low to high."""
    return b'\x02' + struct.pack('>i', text) + b'\x00' + bytes([low, high, target])


def panel(title, items, left=(-1, NONE), right=(-1, NONE), kind=1, layout=0, selection=0):
    """A panel record: the soft keys are (action, target scene) pairs."""
    return (bytes([len(items), kind, layout, selection]) + struct.pack('>i', title) + b'\x00' + b'\x01'
            + struct.pack('>b', left[0]) + bytes([left[1]]) + struct.pack('>b', right[0]) + bytes([right[1]])
            + b''.join(items))


PANEL_COUNT, VIEW_COUNT, BRANCH_COUNT = 24, 14, 8
FIRST_SCENE = 24

# scene: type (-1 none)
TYPES = [-1] * (PANEL_COUNT + VIEW_COUNT + BRANCH_COUNT)
PANELS = {}
VIEWS = {}     # view: next scene
BRANCHES = {}  # branch: (target when the condition holds, target otherwise)

# -- menus
TYPES[0] = 0
PANELS[0] = panel(1, [item(41, 30), item(2, 12, (589859, 589860, 589861)), item(40, 2), item(3, 3), item(4, 16), item(5, 27)],
                  left=(0, NONE), right=(3, NONE))
TYPES[2] = 1
PANELS[2] = panel(40, [item(20, 17), item(21, 18)], left=(0, NONE), right=(5, NONE))
TYPES[3] = 1
PANELS[3] = panel(3, [item(-1), choice(24, [25, 26, 27, 28]), item(-1), item(-1)],
                  left=(25, NONE), right=(5, NONE))
TYPES[17] = 1
PANELS[17] = panel(20, [text(22)], right=(5, NONE))
TYPES[18] = 1
PANELS[18] = panel(21, [text(23)], right=(5, NONE))

# -- start-up
TYPES[24] = 4
VIEWS[24] = 25
TYPES[25] = 4
VIEWS[25] = 38

# -- trial gate
TYPES[38] = 3
BRANCHES[38] = (28, 0)
TYPES[28] = 3
VIEWS[28] = 0
TYPES[30] = 3
VIEWS[30] = 0

# -- other games' pages (views 26, 27, 32, 35): the main menu's go to 27, whose music stays off
# when the game comes back from a link opened there
TYPES[27] = 0
VIEWS[27] = 0

# -- race and progress (panels 4-16, 19-23, views 31, 36, branches 39-45)
# Play (12): continue the saved career (newGame), a new career (mode 6), a single race (0),
# practice (1), a quick race (3), reset. Tracks (13) -> difficulty (14) -> map (36) -> car (15)
# -> ready (6, the race loads) -> race (31); practice: tracks -> 5 -> race. A career race won
# leads on to its map (Car / Race), any other finish back to the race panel; quitting a race (10)
# ends in the race-over dialog (23).
TYPES[12] = 1
PANELS[12] = panel(2, [item(54, 43), item(55, 44), item(56, 13), item(57, 13), item(58, 14), item(59, 19)],
                   left=(0, NONE), right=(5, NONE))
TYPES[13] = 1
PANELS[13] = panel(64, [item(65), item(66), item(67)], left=(20, 45), right=(5, NONE))
TYPES[14] = 1
PANELS[14] = panel(60, [item(61, 36), item(62, 36), item(63, 36)], left=(0, NONE), right=(5, NONE))
TYPES[19] = 0  # of another type than Play, so that Play is built anew after a reset
PANELS[19] = panel(59, [text(89)], left=(28, 12), right=(5, NONE))
TYPES[20] = 1
PANELS[20] = panel(55, [text(97)], left=(1, 14), right=(5, NONE))
TYPES[23] = 1
PANELS[23] = panel(-1, [], left=(1, 12))
TYPES[15] = 5
PANELS[15] = panel(68, [], left=(0, 6), right=(5, NONE))
TYPES[36] = 5
VIEWS[36] = 15
TYPES[16] = 6
PANELS[16] = panel(4, [], left=(2, 36), right=(5, 0))
TYPES[4] = 2
PANELS[4] = panel(74, [text(88)], left=(1, 31))
TYPES[5] = 2
PANELS[5] = panel(57, [text(79)], left=(14, 31), right=(5, 12))
TYPES[6] = 2
PANELS[6] = panel(80, [text(81)], left=(13, 31), right=(5, 12))
TYPES[9] = 2
PANELS[9] = panel(74, [item(75), item(76, 6), item(-1), choice(24, [25, 26, 27, 28]), item(-1)],
                  left=(11, 31), right=(12, 10))
TYPES[10] = 2
PANELS[10] = panel(77, [text(78)], left=(23, 23), right=(5, 9))
TYPES[31] = 2
VIEWS[31] = 36
TYPES[43] = 1
BRANCHES[43] = (36, 14)  # a career to continue, else a quick race
TYPES[44] = 1
BRANCHES[44] = (20, 14)  # a saved career: ask before a new one
TYPES[45] = 1
BRANCHES[45] = (5, 14)   # practice skips the difficulty and the car


def scene_table():
    count = len(TYPES)
    data = struct.pack('>hhhh', count, PANEL_COUNT, VIEW_COUNT, FIRST_SCENE)
    data += b''.join(struct.pack('>b', t) for t in TYPES)
    body = b''
    offsets = []
    for p in range(PANEL_COUNT):
        if p in PANELS:
            offsets.append(len(body))
            body += PANELS[p]
        else:
            offsets.append(-1)
    data += b''.join(struct.pack('>i', o) for o in offsets)
    data += struct.pack('>i', len(body)) + body
    for v in range(PANEL_COUNT, PANEL_COUNT + VIEW_COUNT):
        data += struct.pack('>h', VIEWS.get(v, 0))
    for b in range(PANEL_COUNT + VIEW_COUNT, count):
        data += struct.pack('>hh', *BRANCHES.get(b, (0, 0)))
    return data


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for rid, (w, h, c) in IMAGES.items():
        write('%d.png' % rid, png(w, h, c))
    write('65570.png', palette())
    for rid, notes in MUSIC.items():
        write('%d.mid' % rid, midi(notes))
    for rid, values in SEQUENCES.items():
        write('%d.bin' % rid, shorts(values))
    write('589891.bin', action_list())
    write('65536.bin', scene_table())


# ---------------------------------------------------------------- route maps (MapScreen)
# Images: tile kinds 65640.., nodes (route, passed, other), coin, flag, arrows up/down/left/right,
# the distance icon.
MAP_IMAGES = {
    65640: (40, 40, 0x6fa85a), 65641: (40, 40, 0x5a9048),  # grass
    65642: (40, 40, 0xd8c28a), 65643: (40, 40, 0xc9ad6e),  # sand
    65644: (40, 40, 0x4a78b0),                             # water
    65645: (40, 40, 0x9a9a9a), 65646: (40, 40, 0x8a8a8a),  # town
    65647: (40, 40, 0x7fb86a),                             # park
    65648: (10, 10, 0xae3b04), 65649: (10, 10, 0x057705), 65650: (8, 8, 0x391205),
    65651: (16, 16, 0xe0b020), 65652: (10, 18, 0xd02020),
    65653: (14, 8, 0x391205), 65654: (14, 8, 0x391205), 65655: (8, 14, 0x391205), 65656: (8, 14, 0x391205),
    65657: (16, 12, 0x391205),
}
MAP_TILES = [(0, 1, 4), (2, 3, 4), (5, 6, 7)]  # the tile kinds of each track: two plain, one rare
MAP_COLS, MAP_ROWS, SEGMENTS = 9, 12, 6
OPEN = [6, 6, 5, 4, 3, 2]  # open segments of routes 0..5, from the first on


def route_map(track):
    """Map of one track (resource 589900 + track), big-endian: bytes tiles per row, rows, tile
    width, tile height; a tile kind byte per tile (image 65640 + kind); byte node count, then x, y
    shorts; byte edge count, then start, end node shorts; byte route count, then per route the
    open segment count, a bonus byte per segment (x 10) and its edge shorts."""
    import random
    rnd = random.Random(track + 1)
    plain1, plain2, rare = MAP_TILES[track]
    data = bytes([MAP_COLS, MAP_ROWS, 40, 40])
    data += bytes(rnd.choice([plain1, plain1, plain2, plain2, rare]) for _ in range(MAP_COLS * MAP_ROWS))
    cols, rows = 4, 5  # nodes on a jittered lattice
    nodes = [(45 + 90 * c + rnd.randint(-15, 15), 50 + 95 * r + rnd.randint(-15, 15)) for r in range(rows) for c in range(cols)]
    edges, routes = [], []
    while len(routes) < 6:
        path = [rnd.randrange(len(nodes))]
        while len(path) <= SEGMENTS:
            c, r = path[-1] % cols, path[-1] // cols
            steps = [n for n in (path[-1] - 1 if c else -1, path[-1] + 1 if c < cols - 1 else -1,
                                 path[-1] - cols, path[-1] + cols) if 0 <= n < len(nodes) and n not in path]
            if not steps:
                break
            path.append(rnd.choice(steps))
        if len(path) <= SEGMENTS:
            continue
        route = []
        for a, b in zip(path, path[1:]):
            if (a, b) not in edges:
                edges.append((a, b))
            route.append(edges.index((a, b)))
        routes.append(route)
    data += bytes([len(nodes)]) + b''.join(struct.pack('>hh', x, y) for x, y in nodes)
    data += bytes([len(edges)]) + b''.join(struct.pack('>hh', a, b) for a, b in edges)
    data += bytes([len(routes)])
    for i, route in enumerate(routes):
        data += bytes([OPEN[i]] + [rnd.choice([0, 5, 10, 20]) for _ in route]) + shorts(route)
    return data


if __name__ == '__main__':
    for rid, (w, h, c) in MAP_IMAGES.items():
        write('%d.png' % rid, png(w, h, c))
    for track in range(3):
        write('%d.bin' % (589900 + track), route_map(track))


# ---------------------------------------------------------------- other games' pages (MoreGames)
# Action 7 opens the page's link (MoreGames.selectKey); its label is string 34.
ACTIONS[7] = (34, 0)

MORE_IMAGES = {
    65680: (10, 14, 0x391205),    # page arrow, left
    65681: (10, 14, 0x391205),    # page arrow, right
    65682: (120, 60, 0x2050c0),   # game 1 picture
    65683: (120, 60, 0x20a040),   # game 2 picture
    65684: (120, 60, 0x8040a0),   # game 3 picture
    65685: (24, 24, 0x2050c0),    # game 1 icon
    65686: (24, 24, 0x20a040),    # game 2 icon
    65687: (24, 24, 0x8040a0),    # game 3 icon
}

# A record per link of setting 5: picture image, name text, icon image, description text.
MORE_PAGES = [
    (65682, 200, 65685, 201),
    (65683, 202, 65686, 203),
    (65684, 204, 65687, 205),
]


def more_layout():
    """589829: a count byte, then four big-endian ints per record."""
    return bytes([len(MORE_PAGES)]) + b''.join(struct.pack('>iiii', *r) for r in MORE_PAGES)


if __name__ == '__main__':
    for rid, (w, h, c) in MORE_IMAGES.items():
        write('%d.png' % rid, png(w, h, c))
    write('589829.bin', more_layout())
    write('589891.bin', action_list())  # again, now with action 7
