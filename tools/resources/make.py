#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/ in the byte layouts that AppTHQblob reads.

  python3 tools/resources/make.py

/db      tables (db.py)                      /fnt     fonts: seven system fonts
/en      English texts (en.txt)              /$check  string-fit rules (the *787# check): menu items
/de      the English texts once more, as a second language (Multi-Language-Options: en,de)
/outfits sprite definitions (sprites.py)     /images  sprite pixels (sprites.py)
/audio   six short placeholder sounds        /levels  the 17 levels (levels.py)
/splash1.png .. /splash3.png  blank splash screens
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')
sys.path.insert(0, HERE)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def value(v, width):
    """A table value: big-endian, `width` bytes (the reader sign-extends the first byte)."""
    return (v & ((1 << (8 * width)) - 1)).to_bytes(width, 'big') if width else b''


def db(tables):
    """3 ignored bytes, s8 table count; per table: s8 columns, the column widths, u16 rows, the values row by row."""
    out = bytearray(b'\0\0\0') + struct.pack('>b', len(tables))
    for widths, rows in tables:
        out += struct.pack('>b', len(widths)) + bytes(widths) + struct.pack('>H', len(rows))
        for row in rows:
            assert len(row) == len(widths), row
            for v, w in zip(row, widths):
                out += value(v, w)
    return bytes(out)


def utf(s):
    """A DataOutputStream.writeUTF record."""
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def texts(path):
    """3 ignored bytes, u16 count; per text (ascending ids): u16 id, u16 length, a writeUTF record."""
    entries = []
    with open(path, encoding='utf-8') as f:
        for line in f:
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            ident, text = line.split('\t', 1)
            entries.append((int(ident), text.replace('\\n', '\n')))
    entries.sort()
    out = bytearray(b'\0\0\0') + struct.pack('>H', len(entries))
    for ident, text in entries:
        record = utf(text)
        out += struct.pack('>HH', ident, len(record)) + record
    return bytes(out)


def fonts():
    """3 ignored bytes, no glyph sets, then the 7 fonts: 2 skipped bytes, s16 length, a type-0 descriptor
    (system font: face|style|size, RGB, spacing, y offset)."""
    out = bytearray(b'\0\0\0\0') + bytes([7])
    for face_style_size, rgb in [(0x00, 0xffffff), (0x01, 0xffffff), (0x10, 0xffffff), (0x11, 0xffffff),
                                 (0x08, 0xffffff), (0x00, 0x000000), (0x01, 0x000000)]:
        d = bytes([0, face_style_size]) + rgb.to_bytes(3, 'big') + bytes(7)
        out += b'\0\0' + struct.pack('>h', len(d)) + d
    return bytes(out)


def wav(millis, hertz):
    """A short 8 kHz mono 8-bit PCM tone."""
    rate = 8000
    n = rate * millis // 1000
    pcm = bytes(128 + (40 if (i * hertz * 2 // rate) % 2 else -40) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + pcm)


def audio(entries):
    """3 ignored bytes, u8 count; per slot: present, looping flag, group, priority, a spare byte and flag,
    s8 shared (-1: own data follows as s32 length + bytes)."""
    out = bytearray(b'\0\0\0') + bytes([len(entries)])
    for looping, group, priority, sample in entries:
        out += bytes([1, looping, group, priority, 0, 0]) + struct.pack('>b', -1) + struct.pack('>i', len(sample)) + sample
    return bytes(out)


def png(width, height, rgb):
    """A plain one-colour PNG."""
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def checks(db_tables):
    """The string-fit rules of the keypad check *787#: s16 text id, u16 width, u16 height, u8 font to measure with,
    u8 second font (checked for missing glyphs), s8 kind (0: one line), ended by id -1. Every menu item must fit a
    menu row (240x22, less the 9 px of a lock or "new" marker and a margin) in both fonts of drawListEntry
    (0 selected, 2 the others)."""
    out = bytearray()
    for command, kind in sorted(db_tables.KINDS.items()):
        if kind == db_tables.ITEM:
            for font in (0, 2):
                out += struct.pack('>hHHBBb', command, 228, 22, font, font, 0)
    return bytes(out + struct.pack('>h', -1))


def records(items):
    """Records as u16 length + bytes, ended by a zero length."""
    return b''.join(struct.pack('>H', len(r)) + r for r in items) + b'\0\0'


# The six sound slots: (looping, group, priority, sample). Group 0 plays one-shot effects, groups 1 and 2
# the looping tracks.
SOUNDS = [(1, 1, 0, wav(400, 440)), (1, 1, 0, wav(400, 523)), (0, 0, 1, wav(120, 880)),
          (0, 0, 1, wav(120, 660)), (0, 0, 1, wav(200, 330)), (1, 1, 0, wav(400, 392))]


def main():
    os.makedirs(OUT, exist_ok=True)
    import db as db_tables
    import levels
    import sprites
    write('db', db(db_tables.tables()))
    write('en', texts(os.path.join(HERE, 'en.txt')))
    # No German texts are written yet: /de holds the English ones, so that a suite offering two languages finds
    # a text file for each.
    write('de', texts(os.path.join(HERE, 'en.txt')))
    write('fnt', fonts())
    write('$check', checks(db_tables))
    write('audio', audio(SOUNDS))
    write('levels', records(levels.records()))
    write('outfits', sprites.outfits())
    write('images', sprites.images())
    for i in (1, 2, 3):
        write('splash%d.png' % i, png(240, 320, (255, 255, 255)))


if __name__ == '__main__':
    main()
