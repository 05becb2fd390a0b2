"""Blank placeholder sprites: the bytes of /outfits and /images.

Every element id 0..141 gets a plain shape (a flat block of one colour, or a transparent block with a 1-px outline)
of the size the drawing code implies, and as many frames as the code indexes. The layouts, as AppTHQblob reads them:

/outfits  3 ignored bytes
          u16 I, then I images: u8 format (transform, 0 here), u16 pixel-block id (consecutive images with the same
              id share one pixel block of /images)
          u16 E (142), then per element: 8 header bytes (u16 palette, anchor, delay, s8 dx, s8 dy, u8 width,
              u8 height), u8 S sub-frame records (none here), u16 F, F x u16 image index
          u16 P, then per palette: u16 colours, 3 bytes RGB each, u16 alpha-table length (0: index 0 transparent,
              the other indices opaque)
/images   5 ignored bytes, then one block per run of equal block ids, in image order: u16 w, u16 h, w*h indices.

The palette is the element's (its header copies it into each of its images), so elements of the same shape and
size share one pixel block and differ only by palette.
"""
import struct

# Graphics anchors (header byte 2 is passed to drawImage as the anchor).
TL = 16 | 4        # top left
C = 1 | 2          # centre
BC = 1 | 32        # bottom, horizontally centred
LV = 4 | 2         # left, vertically centred
RV = 8 | 2         # right, vertically centred

FLAT, OUTLINE = 'flat', 'outline'


def rgb(v):
    return ((v >> 16) & 255, (v >> 8) & 255, v & 255)


def shade(c, f):
    return tuple(max(0, min(255, int(x * f))) for x in c)


class Element:
    """looks: list of (w, h, style, colour); frames: the look number of each frame the code indexes."""

    def __init__(self, anchor, looks, frames):
        self.anchor = anchor
        self.looks = looks
        self.frames = frames


def one(anchor, w, h, style, colour, nframes=1):
    """One look shown for every frame."""
    return Element(anchor, [(w, h, style, colour)], [0] * nframes)


def per_frame(anchor, w, h, style, colours, frames=None):
    """A look of its own colour for each frame (or for each entry of `frames`, a list of colour numbers)."""
    looks = [(w, h, style, c) for c in colours]
    return Element(anchor, looks, list(range(len(colours))) if frames is None else frames)


GREY = (150, 150, 150)
DARK = (40, 40, 48)
WHITE = (250, 250, 250)

# Terrain kinds: first element id of the 8-element set (world 0..3, then the alternate set of worlds 0..3),
# frames the code indexes, flat colour of world 0.
TERRAIN = [
    (12, 1, (150, 150, 172)),    # kind 11: one frame
    (20, 20, (206, 204, 190)),   # kinds 1/8: neighbour mask 0..15, 15 + corner 0..4
    (28, 16, (172, 204, 160)),   # kinds 2/5: neighbour mask (one axis)
    (36, 2, (124, 164, 206)),    # kind 3 frame 0, kind 6 frame 1
    (44, 16, (194, 172, 140)),   # kind 10: mask code1|code2
    (52, 16, (164, 144, 194)),   # kind 14, first case
    (60, 16, (144, 124, 174)),   # kind 14, second case
    (68, 16, (206, 184, 150)),   # kinds 4/7: neighbour mask (one axis)
    (76, 20, (150, 194, 194)),   # kind 9: as kinds 1/8
    (84, 20, (112, 112, 124)),   # kind 12: as kinds 1/8
]

BASE = [rgb(v) for v in (761855, 13382604, 16724480, 16478464, 16770048, 1963789, 8665099, 11776947, 4408131)]
SOFT = [rgb(v) for v in (13107055, 12121343, 16751986, 16764974, 16229375)]
# The player's colour ramps (colorRamps), one per colour index 0..8.
RAMPS = [[rgb(v) for v in r] for r in (
    (419742, 99793, 692446, 369661), (9243491, 12127618, 13437327, 14942363),
    (10354945, 13107200, 14221312, 15269888), (11745024, 13190912, 14045440, 14965504),
    (13732352, 15184640, 16042240, 16768512), (953093, 1485579, 1031938, 971008),
    (5382918, 6761224, 7549193, 8205835), (6710886, 7960953, 8618883, 9276813),
    (2697513, 3289650, 3815994, 4408131))]


def elements():
    e = {}
    # 0: title graphic, aligned to the centre of the cell (0, 15|25, 240, 117) by drawMenuBackground.
    e[0] = one(C, 160, 60, OUTLINE, (60, 110, 200))
    # 1..10: not drawn (font glyph sheets; the fonts are system fonts).
    for i in range(1, 11):
        e[i] = one(TL, 8, 8, OUTLINE, GREY)
    # 11: the stud of tiles 95/96 at the cell centre (drawMark): frame 0 base, frame 1 the upper layer of 95.
    e[11] = Element(C, [(16, 16, FLAT, (120, 120, 130)), (10, 10, FLAT, (240, 110, 200))], [0, 1])
    # 12..91: terrain cells, 24x24 at the cell's top left (drawCell, drawWallTile, drawCornerTile).
    for first, nframes, colour in TERRAIN:
        for k in range(8):
            world, alternate = k & 3, k >> 2
            c = shade(colour, (1.0 - 0.07 * world) * (0.82 if alternate else 1.0))
            e[first + k] = one(TL, 24, 24, FLAT, c, nframes)
    # 92: world buttons, 93: level buttons (drawMenuButton, bottom-centre at 120+-35, clip heights 44/68).
    # Frame % 3: 0 done, 1 not yet, 2 highlighted; slot 3 adds 3, the last level 5.
    button = [(70, 170, 90), (160, 160, 160), (250, 200, 40)]
    e[92] = per_frame(BC, 32, 32, FLAT, button, [f % 3 for f in range(5)])
    e[93] = per_frame(BC, 32, 32, FLAT, button, [f % 3 for f in range(11)])
    # 94, 95: medals at (120, 71), frame = tier 0..2; 96: a locked medal.
    tiers = [(205, 127, 50), (192, 192, 200), (255, 210, 40)]
    e[94] = per_frame(C, 32, 32, FLAT, tiers)
    e[95] = per_frame(C, 32, 32, FLAT, [shade(t, 0.85) for t in tiers])
    e[96] = one(C, 32, 32, OUTLINE, GREY)
    # 97: arrow at the right end of the right soft-key area (drawHudArrow).
    e[97] = one(RV, 7, 9, FLAT, (90, 90, 110))
    # 98: bonus icons at y 274, 32 px apart: 0 not earned, 1..5 earned, 6 the count icon (drawSlots, drawCollectedCount).
    e[98] = per_frame(C, 14, 14, FLAT, [GREY] + SOFT + [(255, 210, 40)])
    # 99: banner at (201, 40), bottom edge at y, slides up out of the screen (drawBannerSlide).
    e[99] = one(BC, 74, 32, OUTLINE, (60, 110, 200))
    # 100: decoration right of the framed text panel, at (219, 127) (drawTextBox).
    e[100] = one(C, 16, 32, OUTLINE, (60, 110, 200))
    # 101: score dial; needle from (120, 160), score digits at y 196 (drawScoreMeter).
    e[101] = one(C, 80, 64, OUTLINE, (60, 60, 70))
    # 102: collected colours at y 274, frame = colour index 0..6 (drawCollected).
    e[102] = per_frame(C, 14, 14, FLAT, BASE[:7])
    # 103: lock left of a menu label (the label moves 9 px right); 104: new-entry marker, frames 0..2.
    e[103] = one(LV, 8, 10, FLAT, (90, 90, 110))
    e[104] = per_frame(LV, 8, 8, FLAT, [(255, 210, 40), (255, 150, 30), (255, 240, 160)])
    # 105: paint pots (Effect2 types 2-4) frames 0..2 in colours 0, 2, 4; frame 3 the stand (tile 13).
    e[105] = Element(C, [(12, 12, FLAT, BASE[0]), (12, 12, FLAT, BASE[2]), (12, 12, FLAT, BASE[4]),
                         (20, 20, OUTLINE, (90, 90, 90))], [0, 1, 2, 3])
    # 106, 107: gates (Effect2 types 5, 6), solid, one cell.
    e[106] = one(C, 24, 24, FLAT, (120, 80, 40))
    e[107] = one(C, 24, 24, FLAT, (90, 60, 100))
    # 108, 109: enemies (Chaser types 9, 10), frames 0..7 (facing row * 4 + step).
    e[108] = one(C, 18, 18, FLAT, (220, 30, 30), 8)
    e[109] = one(C, 18, 18, FLAT, (150, 0, 40), 8)
    # 110: tiles 1, 2 (frames 0, 1), broken by a bigger blob.
    e[110] = per_frame(C, 14, 14, FLAT, [(160, 110, 60), (120, 80, 40)])
    # 111: paint spot (tile 3, frame 0) and painted cell (tile 11, frames 1, 2 in a checker pattern).
    e[111] = Element(C, [(8, 8, OUTLINE, (90, 90, 90)), (24, 24, FLAT, (255, 230, 120)),
                         (24, 24, FLAT, (245, 215, 100))], [0, 1, 2])
    # 112, 113: Chaser types 11, 12, frames 0..2 (above, below, level with the view centre).
    e[112] = one(C, 16, 16, FLAT, (230, 60, 160), 3)
    e[113] = one(C, 24, 24, FLAT, (170, 40, 120), 3)
    # 114: the four collectibles (Effect2 type 13, tag 0..3; HUD row at y 240, 22 px apart).
    e[114] = per_frame(C, 16, 16, FLAT, [(255, 210, 40), (60, 220, 220), (240, 110, 200), (120, 230, 80)])
    # 115: tiles 8, 9 (frames 0, 1), broken by the biggest blob.
    e[115] = per_frame(C, 18, 18, FLAT, [(140, 100, 70), (100, 70, 50)])
    # 116: challenge marker (Effect2 type 7), solid.
    e[116] = one(C, 22, 22, FLAT, (130, 60, 200))
    # 117: tiles of a box front face, 24x24 from the top left, frame = subtype 0..6 (7 is not drawn).
    e[117] = one(TL, 24, 24, OUTLINE, DARK, 8)
    # 118: target of a sequence challenge (Effect2 type 8).
    e[118] = one(C, 12, 12, OUTLINE, (0, 160, 220))
    # 119..127: the blob's side pieces, per colour 0..8, frames 0..15 (direction * 2 + side).
    for c in range(9):
        e[119 + c] = one(C, 6, 6, FLAT, shade(RAMPS[c][0], 0.6), 16)
    # 128..136: the blob's brows, per colour 0..8, frames 0..31 (16 more when small or tired).
    for c in range(9):
        e[128 + c] = Element(C, [(6, 3, FLAT, shade(RAMPS[c][0], 0.4)), (4, 4, FLAT, shade(RAMPS[c][0], 0.4))],
                             [0] * 16 + [1] * 16)
    # 137: item of object code 7 (Effect2 type 14).
    e[137] = one(C, 10, 10, FLAT, (170, 230, 60))
    # 138: plate under a HUD label, bottom-centre at the label box's bottom edge (drawHud).
    e[138] = one(BC, 60, 18, FLAT, DARK)
    # 139: leading colour in the HUD, frame 0..6, 7 when none (drawHud).
    e[139] = per_frame(C, 12, 12, FLAT, BASE[:7] + [GREY])
    # 140: the four arrows around the blob, frame 0 right, 1 up, 2 left, 3 down (drawCursor).
    e[140] = one(C, 5, 5, FLAT, WHITE, 4)
    # 141: cursor corners, frames 0..3 still, 4..7 and 8..11 blinking (drawCursorCorners).
    e[141] = per_frame(C, 6, 6, OUTLINE, [WHITE, (255, 230, 80), (255, 150, 30)], [f // 4 for f in range(12)])
    assert sorted(e) == list(range(142))
    return e


def block(w, h, style, index):
    if style == FLAT:
        return bytes([index]) * (w * h)
    rows = []
    for y in range(h):
        if y == 0 or y == h - 1:
            rows.append(bytes([index]) * w)
        else:
            rows.append(bytes([index]) + bytes(w - 2) + bytes([index]) if w > 1 else bytes([index]))
    return b''.join(rows)


def build():
    """Returns (outfits, images)."""
    images = []          # per image: its pixel block key (w, h, style, index)
    element_records = []
    palettes = []
    for ident, el in sorted(elements().items()):
        colours = []
        look_images = []
        for w, h, style, colour in el.looks:
            if colour not in colours:
                colours.append(colour)
            key = (w, h, style, colours.index(colour) + 1)
            look_images.append(len(images))
            images.append(key)
        palette = [(0, 0, 0)] + colours
        if palette not in palettes:
            palettes.append(palette)
        width = max(l[0] for l in el.looks)
        height = max(l[1] for l in el.looks)
        assert width < 256 and height < 256 and width * height <= 20944
        frames = [look_images[f] for f in el.frames]
        assert frames
        element_records.append((palettes.index(palette), el.anchor, width, height, frames))

    # Block ids: a new id whenever the block differs from the previous image's.
    ids, blocks = [], []
    for i, key in enumerate(images):
        if i == 0 or key != images[i - 1]:
            blocks.append(key)
        ids.append(len(blocks) - 1)
    # A second load pass may reuse stale pixels for image 1 if it shares image 0's block (see SPR.notes).
    assert len(ids) < 2 or ids[0] != ids[1]

    out = bytearray(3) + struct.pack('>H', len(images))
    for b in ids:
        out += struct.pack('>BH', 0, b)
    out += struct.pack('>H', len(element_records))
    for pal, anchor, w, h, frames in element_records:
        out += struct.pack('>HBBbbBB', pal, anchor, 0, 0, 0, w, h) + bytes([0])
        out += struct.pack('>H', len(frames)) + b''.join(struct.pack('>H', f) for f in frames)
    out += struct.pack('>H', len(palettes))
    for p in palettes:
        out += struct.pack('>H', len(p)) + b''.join(bytes(c) for c in p) + struct.pack('>H', 0)

    pix = bytearray(5)
    for w, h, style, index in blocks:
        pix += struct.pack('>HH', w, h) + block(w, h, style, index)
    return bytes(out), bytes(pix)


def outfits():
    return build()[0]


def images():
    return build()[1]


if __name__ == '__main__':
    o, i = build()
    print('outfits %d bytes, images %d bytes' % (len(o), len(i)))
