"""The 17 levels (/levels records) and their /db tables 8 (level settings) and 9 (default high scores).

A record, as AppTHQblob.loadLevel reads it (signed bytes):
  W, H                              map size (W*H <= 4900, each side <= 70)
  terrain   H rows of W bytes       0 = void (solid); 0x40|type<<3|colour = paintable structure cell (colour 7 =
                                    unpainted); else bit 0x20 = other tile set, low 5 bits = ground kind
                                    (1-9 one tiling family, 10 ground that takes paint -> 14, 12 water)
  objects   H rows of W bytes       90 start, 91 exit, 4-6 paint pots, 16/17 chasers, 21-28 gates, 89 collectible
                                    spot, 69-84 tutorial/challenge spots, 37-44 markers, 12 solid block, 0 none
  hitCount, missCount               chunk grid (each >= 1, at most W and H)
  n, n x (minX, minY, maxX, maxY, flags, faces)     structure boxes (flags 0x80 = drawn as a box in the cell colour)
  per chunk: len, len box indices
  areas: n (<= 20), n x (left, top, right, bottom, type)
  waypoints: n (<= 8), n x (x, y)   shown as arrows while the player is inked: the water
  script: len (<= 127), opcodes; 20 amount kind 0 sets time, goal and the exit gate (tile 20 + kind)
"""

WALL = 9          # ground kind drawn with the wall tiles; the solid block object goes on top
BLOCK = 12        # object code 12: solid, never knocked over, not drawn
GROUND = 10       # ground: takes the blob's colour (+10 points a cell); kinds 1-9 would join the walls' tiling
WATER = 12        # water: washes the blob after 2 s, and is where an inked blob goes
BOX1 = 0x40 | 1 << 3 | 7    # unpainted structure cell, region type 1 (low box)
BOX2 = 0x40 | 2 << 3 | 7    # unpainted structure cell, region type 2 (taller box)

START, EXIT = 90, 91
POT0, POT2, POT4 = 4, 5, 6      # paint pots giving colours 0, 2 and 4
CHASER, CHASER2 = 16, 17        # ground chasers 9 (caught at any size) and 10 (blob size 1 and up)
SPOT = 89                       # collectible spot (the four found get the collectibles)

# Map legend: each character gives (terrain byte, object byte).
CELLS = {
    '#': (WALL, BLOCK), '.': (GROUND, 0), 'w': (WATER, 0),
    'B': (BOX1, 0), 'T': (BOX2, 0),
    'P': (GROUND, START), 'X': (GROUND, EXIT),
    'a': (GROUND, POT0), 'b': (GROUND, POT2), 'c': (GROUND, POT4),
    'E': (GROUND, CHASER), 'o': (GROUND, SPOT),
    'G': (GROUND, 21), 'H': (GROUND, 23), 'K': (GROUND, 28),
    '1': (GROUND, 69), '2': (GROUND, 70), '3': (GROUND, 71), '4': (GROUND, 72), '6': (GROUND, 74),
    'i': (GROUND, 38), 'j': (GROUND, 39), 'k': (GROUND, 40), 'l': (GROUND, 41), 'm': (GROUND, 43), 'n': (GROUND, 44),
}

# One room for all 16 levels: the exit behind a gate (tile 21, opened at the goal) at the top, five
# structures, ground to colour, a pool, two pots beside the start, four collectible spots; the
# chasers are added per world.
LEVEL = [
    "################",
    "######XXX#######",
    "######GGG#######",
    "#o............o#",
    "#..............#",
    "#..BB......BB..#",
    "#..BB......BB..#",
    "#..............#",
    "#.....TTTT.....#",
    "#.....TTTT.....#",
    "#..............#",
    "#..BB......BB..#",
    "#..BB......BB..#",
    "#..............#",
    "#.ww...........#",
    "#.ww...........#",
    "#...a..P..b....#",
    "#..............#",
    "#o............o#",
    "################",
]
LEVEL_WATER = (2, 14)
# Chasers per world (x, y, code): one, two, then one of each kind.
LEVEL_CHASERS = [
    [(8, 7, CHASER)],
    [(8, 7, CHASER), (12, 4, CHASER)],
    [(8, 7, CHASER), (12, 4, CHASER2)],
    [(8, 7, CHASER), (3, 4, CHASER2)],
]
# The pots beside the start, per level of a world.
LEVEL_POTS = [(POT0, POT2), (POT2, POT4), (POT0, POT4), (POT4, POT2)]

# The tutorial, bottom to top: start room with two pots; a doorway with spot 69; the painting room;
# gate 21 (opens after painting with two colours), spot 70; the water room; gate 23 (opens once the
# blob is washed down to size 0), spots 71 and 72; the room of three chasers with a pool; spot 74;
# the last room with a pot; the exit behind gate 28. Spots 38-44 are where the tutorial's arrows point.
TUTORIAL = [
    "################",
    "######XXX#######",
    "######KKK#######",
    "#..............#",
    "#..a...........#",
    "#..............#",
    "######666#######",
    "#......n.......#",
    "#..............#",
    "#...E......E...#",
    "#..............#",
    "#.ww.m.E.......#",
    "#.ww...........#",
    "#..............#",
    "######...#######",
    "######.l.#######",
    "######444#######",
    "######333#######",
    "######...#######",
    "######HHH#######",
    "#......k.......#",
    "#..............#",
    "#....wwww......#",
    "#....wwww......#",
    "#....wwww......#",
    "#......j.......#",
    "#..............#",
    "######222#######",
    "######GGG#######",
    "#..............#",
    "#..BB......BB..#",
    "#..BB......BB..#",
    "#..............#",
    "#..............#",
    "#..BB......BB..#",
    "#..BB......BB..#",
    "#......i.......#",
    "######111#######",
    "#..............#",
    "#...a......b...#",
    "#......P.......#",
    "################",
]
TUTORIAL_WATER = [(5, 22), (2, 11)]

# /db table 8, one row per record: time limit (10 s units), goal points (1000s: the exit opens),
# par time (10 s units: bonus when the level is won within it), target points (1000s: bonus, and the
# sum of all rows is the full run's 100 %).
TUTORIAL_ROW = (60, 1, 30, 2)
WORLD_ROWS = [(18, 1, 9, 2), (16, 1, 8, 3), (14, 2, 7, 4), (12, 2, 6, 5)]


def s8(v):
    assert -128 <= v <= 255, v
    return v & 0xff


def boxes_of(rows):
    """The structures: each maximal rectangle of one paintable cell value, as (minX, minY, maxX, maxY)."""
    seen = set()
    found = []
    for y, row in enumerate(rows):
        for x, ch in enumerate(row):
            if ch in 'BT' and (x, y) not in seen:
                x2 = x
                while x2 + 1 < len(row) and row[x2 + 1] == ch:
                    x2 += 1
                y2 = y
                while y2 + 1 < len(rows) and rows[y2 + 1][x:x2 + 1] == ch * (x2 - x + 1):
                    y2 += 1
                for yy in range(y, y2 + 1):
                    for xx in range(x, x2 + 1):
                        seen.add((xx, yy))
                found.append((x, y, x2, y2))
    return found


def record(rows, extra_objects=(), waypoints=(), exit_kind=1, amount=1, areas=(), script=b''):
    """One /levels record from a map drawn with CELLS; extra_objects are (x, y, code) put on top;
    areas are (left, top, right, bottom, type); script is appended to the level's opcode 20."""
    h = len(rows)
    w = len(rows[0])
    assert all(len(r) == w for r in rows) and w * h <= 4900 and w <= 70 and h <= 70
    terrain = bytearray()
    objects = bytearray()
    for row in rows:
        for ch in row:
            t, o = CELLS[ch]
            terrain.append(t)
            objects.append(o)
    for x, y, code in extra_objects:
        objects[y * w + x] = code
    assert list(objects).count(START) == 1
    out = bytearray([w, h]) + terrain + objects
    boxes = boxes_of(rows)
    assert len(boxes) < 128
    # One chunk holding every box (the renderer collects at most 20 boxes in view).
    out += bytes([1, 1, len(boxes)])
    for x1, y1, x2, y2 in boxes:
        out += bytes([x1, y1, x2, y2, 0x80, 15])
    out += bytes([len(boxes)]) + bytes(range(len(boxes)))
    assert len(areas) <= 20
    out += bytes([len(areas)])
    for area in areas:
        out += bytes(area)
    assert len(waypoints) <= 8
    out += bytes([len(waypoints)])
    for x, y in waypoints:
        out += bytes([x, y])
    script = bytes([20, s8(amount), exit_kind, 0]) + bytes(script)
    assert len(script) <= 127
    out += bytes([len(script)]) + script
    return bytes(out)


# Level 2 of world 1 (record 2) also holds a special and a timed challenge.
# Special 1 (object 33 on the lower left structure, area type 33 for its ring): it opens to an orange
# blob (colour 3: the red pot, then the yellow one) of size 1 (level byte 2 = size + 1), pays 1000
# points and paints the structure orange; text 185 names it ("{0} is open!", text 241).
SPECIAL = (3, 11, 4, 12)                        # left, top, right, bottom
SPECIAL_SCRIPT = [21, 1, 1, 3, 2, 1, 0] + [3] * 8
# Challenge 1 (opcode 22, type 0): its marker (object 37) beside the start; accepted, it asks the blob
# to touch spot 1 (object 69) and then spot 2 (object 70) within 8 s; done: +500 points and 3 s,
# texts 157 (offer), 147 (done), 148 (failed); no gates.
CHALLENGE_OBJECTS = [(12, 17, 37), (13, 13, 69), (2, 10, 70)]
CHALLENGE_SCRIPT = [22, 1, 1, 2] + [-1] * 6 + [8, 5, 3, 1, -8, -9, 0, -1]


def level(world, lvl):
    rows = [r.replace('a', 'x').replace('b', 'y') for r in LEVEL]
    pot_a, pot_b = LEVEL_POTS[lvl]
    extra = list(LEVEL_CHASERS[world])
    for y, row in enumerate(rows):
        for x, ch in enumerate(row):
            if ch in 'xy':
                extra.append((x, y, pot_a if ch == 'x' else pot_b))
    rows = [r.replace('x', '.').replace('y', '.') for r in rows]
    areas, script = [], b''
    if (world, lvl) == (0, 1):
        left, top, right, bottom = SPECIAL
        extra += [(x, y, 33) for x in range(left, right + 1) for y in range(top, bottom + 1)]
        extra += CHALLENGE_OBJECTS
        areas = [SPECIAL + (33,)]
        script = bytes(s8(v) for v in SPECIAL_SCRIPT + CHALLENGE_SCRIPT)
    return record(rows, extra, [LEVEL_WATER], exit_kind=1, amount=WORLD_ROWS[world][1], areas=areas,
                  script=script)


def records():
    """Record 0 the tutorial, then the 4x4 grid row by row (world, level)."""
    out = [record(TUTORIAL, (), TUTORIAL_WATER, exit_kind=8, amount=TUTORIAL_ROW[1])]
    for world in range(4):
        for lvl in range(4):
            out.append(level(world, lvl))
    return out


def level_table():
    """/db table 8: 17 rows of (time, goal, par time, target), one byte each."""
    return [1, 1, 1, 1], [TUTORIAL_ROW] + [WORLD_ROWS[i // 4] for i in range(16)]


def score_table():
    """/db table 9: the 20 default high scores of the two lists (column 0: list 0, column 1: list 1),
    best first, in 1000s."""
    return [2, 2], [(2 * (20 - i), 5 * (20 - i)) for i in range(20)]


if __name__ == '__main__':
    for i, r in enumerate(records()):
        print(i, len(r))
