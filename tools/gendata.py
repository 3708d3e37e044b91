#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: i (index), l (labels), p (palette),
g0-g5 (sprite groups), s (sounds) and b0 (animations and level layouts).

Run from the project root: python3 tools/gendata.py
The art is placeholder: flat single-colour shapes. The level layouts are made from a fixed seed and
each is checked playable by replaying the creature's rule (ported from GameScreen).
"""
import os
import random
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ----- palette: index 0 transparent -----
PALETTE = [0xFFFF, 0x0000, 0x8410, 0x01ED, 0xFFED, 0x0500, 0x9326, 0xF800, 0xFC00, 0x7EEF, 0xF81F]
WHITE, BLACK, GREY, BLUE, YELLOW, GREEN, BROWN, RED, ORANGE, LIGHT, MAGENTA = range(1, 12)


def rect(w, h, c):
    return w, h, [c] * (w * h)


def outline(w, h, c, t=2):
    px = [c if x < t or y < t or x >= w - t or y >= h - t else 0 for y in range(h) for x in range(w)]
    return w, h, px


def triangle(w, h, c, down=False):
    px = []
    for y in range(h):
        yy = h - 1 - y if down else y
        half = (yy + 1) * w / (2.0 * h)
        px += [c if abs(x + 0.5 - w / 2.0) <= half else 0 for x in range(w)]
    return w, h, px


def side_triangle(w, h, c, right):
    px = []
    for y in range(h):
        for x in range(w):
            xx = x if right else w - 1 - x
            px.append(c if abs(y + 0.5 - h / 2.0) <= (w - xx) * h / (2.0 * w) else 0)
    return w, h, px


def diagonal(w, c):
    # an arrow pointing up-right
    px = [c if (x - (w - 1 - y)) in (-1, 0, 1) or (y < 4 and x >= w - 6) or (x >= w - 4 and y < 6) else 0
          for y in range(w) for x in range(w)]
    return w, w, px


def ellipse(w, h, c):
    px = [c if ((x + 0.5 - w / 2.0) / (w / 2.0)) ** 2 + ((y + 0.5 - h / 2.0) / (h / 2.0)) ** 2 <= 1 else 0
          for y in range(h) for x in range(w)]
    return w, h, px


def tile(w, h, c):
    return w, h, [c if 0 < x < w - 1 and 0 < y < h - 1 else 0 for y in range(h) for x in range(w)]


MAGENTA_BOX = rect(16, 16, MAGENTA)


def frames():
    """Frame id -> (image, variant tags)."""
    f = {}
    f[0] = (rect(130, 40, GREY), [])
    f[1] = (rect(10, 10, YELLOW), [])
    for i in range(2, 38):
        f[i] = (MAGENTA_BOX, [])
    f[2] = (triangle(20, 10, YELLOW), [])
    f[3] = (triangle(20, 10, YELLOW, down=True), [])
    f[4] = (side_triangle(8, 12, YELLOW, right=False), [])
    f[5] = (side_triangle(8, 12, YELLOW, right=True), [])
    f[11] = (rect(10, 10, GREY), [])
    f[20] = (rect(41, 30, BLUE), [])
    f[21] = (outline(45, 34, YELLOW), [])
    f[35] = (rect(200, 60, YELLOW), [])
    f[36] = (rect(200, 200, GREEN), [])
    f[37] = (rect(160, 60, WHITE), [])
    for i in range(38, 70):
        f[i] = (MAGENTA_BOX, [])
    f[39] = (triangle(16, 20, YELLOW, down=True), [])
    f[40] = (triangle(12, 20, WHITE), [5])
    f[41] = (diagonal(16, WHITE), [5, 6, 4])
    f[42] = (rect(24, 6, YELLOW), [])
    f[43] = (rect(24, 6, WHITE), [])
    for i in (44, 45, 46):
        f[i] = (rect(24, 24, BROWN), [])
    f[47] = (ellipse(30, 40, ORANGE), [])
    f[48] = (ellipse(30, 30, ORANGE), [])
    f[49] = (ellipse(30, 40, ORANGE), [])
    f[50] = (ellipse(30, 40, ORANGE), [])
    f[51] = (ellipse(20, 20, YELLOW), [])
    for base, back in ((70, BLACK), (84, GREY), (98, BLUE)):
        for v in range(3):
            f[base + v] = (tile(32, 43, GREEN), [])
            f[base + 3 + v] = (tile(32, 43, LIGHT), [])
        f[base + 6] = (rect(16, 16, BROWN), [4, 5, 6])
        for e in range(7, 11):
            f[base + e] = (rect(8, 40, BROWN), [4, 3, 1])
        f[base + 11] = (rect(240, 432, back), [])
        f[base + 12] = (rect(24, 24, RED), [])
        f[base + 13] = (rect(24, 24, RED), [])
    return f


GROUPS = [(0, 2), (2, 38), (38, 70), (70, 84), (84, 98), (98, 112)]


def sprite_files(index):
    f = frames()
    slot = 0
    files = []
    starts = []
    for first, end in GROUPS:
        starts.append(slot)
        data = b''
        for fid in range(first, end):
            (w, h, px), tags = f[fid]
            index[61 + fid] = slot
            data += struct.pack('>HHB', w, h, 0) + bytes(px) + struct.pack('>b', len(tags))
            data += bytes(tags)
            slot += 1 + len(tags)
        files.append(data)
    starts.append(slot)
    assert slot == 161, slot
    index[54:61] = starts
    return files


# ----- sounds: one tiny MIDI file (format 0, one middle C) for each of the 21 entries -----
MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000C00903C6430803C4000FF2F00')

# ----- labels -----
LABELS = [
    'Main menu', 'Yes', 'No', '%1?', 'Select', 'Back', 'Change', 'Exit', 'Resume', 'On',
    'Off', 'Continue', 'Normal game', 'Options', 'Help', 'Volume', 'Enable sound', 'Reset progress',
    'Loading', 'Quit to menu',
    'Statistics', 'Challenge', 'Challenge',
    'Two players: one blocks a cell each turn, the other then moves the creature to an open cell '
    'next to it. The blocker wins when the creature is trapped, the mover when it reaches a red cell.',
    'About', 'Sound',
    'A creature walks on a board of hexagonal cells. It wants to reach one of the red cells at the '
    'edge of the board.\n\nEach turn you block one free cell: tap it, or move the cursor with the keys '
    '(2 and 8 up and down, 4 and 6 left and right, 1, 3, 7 and 9 diagonally) and press fire. Then the '
    'creature takes one step along its shortest way to a red cell.\n\nWhen it can no longer reach a red '
    'cell, it is trapped and you win the level. If it steps onto a red cell, it escapes and you play '
    'the level again.\n\nEach world has 70 levels; winning a level opens the next one.\n\nIn a '
    'challenge, two players share the phone: one blocks a cell, the other then chooses where the '
    'creature moves among the lit cells.\n\nThe right soft key opens the menu during a game.',
    'Trap the creature on a board of hexagons before it reaches a red cell.',
    'World 1', 'World 2', 'World 3', 'OK', 'Menu', 'Paused', 'Skip', 'Levels',
    'Version 1.0', 'Worlds', '', '', '', '', '', '', '',
    'Cells blocked: %1', 'Levels won: %1', 'Levels lost: %1', 'Won: %1%', 'Challenge rounds: %1',
    'Your rank:\n', 'Beginner\n\n', 'Apprentice\n\n', 'Blocker\n\n', 'Trapper\n\n', 'Hunter\n\n',
    'Expert\n\n', 'Master\n\n', 'Grand master\n\n',
    'Level %1 of %2', 'Level %1\nBlocker wins: %2\nMover wins: %3',
    'Block the cells between the creature and the red cells.',
    'Now move the creature to one of the lit cells.',
    'Trapped! The blocker wins this round.', 'Escaped! The mover wins this round.',
    'Trapped!\n', 'Well done.', 'Nicely played.', 'It had no chance.', 'Clever move.',
    'It got away!\n', 'Try again.', 'Close, but not close enough.', 'Block earlier next time.',
    'It found the gap.', 'Watch the red cells.', 'Think a step ahead.',
    'You have completed all 70 levels of this world!', 'The end. Press Menu to leave.', 'Tutorial',
    'Tap a free cell to block it. The creature then moves one cell towards a red cell. '
    'Trap it so that it cannot move!',
    '',
    'Tap one of the lit cells next to the creature, or choose with the keys and press fire.',
    '',
]
assert len(LABELS) == 84, len(LABELS)


def label_file():
    data = b''
    for t in LABELS:
        b = t.encode('utf-8')
        data += struct.pack('>H', len(b)) + b
    return data


# ----- the board rules, ported from GameScreen (neighborCell, computeCellCosts, chooseNextCell) -----
def place(i):
    pair, r = divmod(i, 17)
    return (pair * 2, r, False) if r < 9 else (pair * 2 + 1, r - 9, True)


def neighbor(i, d):
    col, row, shifted = place(i)
    if (col == 0 and d in (5, 4) or col == 6 and d in (1, 2) or row == 0 and shifted and d == 0
            or row == 7 and shifted and d == 3 or row == 0 and not shifted and d in (5, 0, 1)
            or row == 8 and not shifted and d in (4, 3, 2)):
        return -1
    n = i + (-1, 8, 9, 1, -8, -9)[d]
    return n if 0 <= n < 60 else -1


def next_cell(state, at):
    free = lambda c: state[c] == 0 and c != at
    dist = [0 if s == 1 else 666 for s in state]
    paths = [2 if s == 1 else 0 for s in state]
    queued = [False] * 60
    level = [c for c in range(60) if state[c] == 1]
    while level:
        nxt = []
        for c in level:
            if dist[c] == 666:
                continue
            for d in range(6):
                n = neighbor(c, d)
                if n < 0:
                    continue
                dist[n] = min(dist[n], dist[c] + 1)
                if paths[c] > 1:
                    paths[n] += 1
                if free(n) and not queued[n]:
                    nxt.append(n)
                    queued[n] = True
        level = nxt
    best = -1
    for d in range(6):
        n = neighbor(at, d)
        if n >= 0 and (state[n] == 1 or free(n) and (best == -1 or dist[n] < dist[best]
                                                     and (paths[n] > 1 or paths[best] == 0))):
            best = n
    return -1 if best < 0 or dist[best] == 666 else best


def winnable(state, at, depth):
    """True when some sequence of at most depth blocks traps the creature (beam search)."""
    beam = [(tuple(state), at)]
    for _ in range(depth):
        scored = []
        for st, pos in beam:
            ring = {n for d in range(6) for n in [neighbor(pos, d)] if n >= 0}
            ring |= {m for n in ring for d in range(6) for m in [neighbor(n, d)] if m >= 0}
            for c in ring:
                if st[c] != 0 or c == pos:
                    continue
                s = list(st)
                s[c] = 2
                n = next_cell(s, pos)
                if n < 0:
                    return True
                if s[n] == 1:
                    continue
                near = sum(1 for d in range(6) if neighbor(n, d) >= 0 and s[neighbor(n, d)] == 0)
                scored.append((near, tuple(s), n))
        scored.sort(key=lambda t: t[0])
        beam = [(s, n) for _, s, n in scored[:30]]
        if not beam:
            return False
    return False


def layout(rng, level):
    edge = [c for c in range(60) if any(neighbor(c, d) < 0 for d in range(6))]
    while True:
        exits = rng.sample(edge, 2 + level * 4 // 70)
        start = rng.choice([c for c in range(60) if c not in exits and 1 <= place(c)[0] <= 5])
        inner = [c for c in range(60) if c != start and c not in exits]
        blocked = rng.sample(inner, 8 - level * 5 // 70)
        state = [0] * 60
        for c in exits:
            state[c] = 1
        for c in blocked:
            state[c] = 2
        near = [neighbor(start, d) for d in range(6)]
        if any(n >= 0 and state[n] == 1 for n in near) or not any(n >= 0 and state[n] == 0 for n in near):
            continue
        if next_cell(state, start) < 0 or not winnable(state, start, 10):
            continue
        return bytes([start, len(blocked), len(exits)] + blocked + exits)


def anim(loop, anchor, pairs):
    ints = [loop, anchor]
    for f, d in pairs:
        ints += [f, d]
    return struct.pack('>%di' % len(ints), *ints)


def main():
    index = [0] * 331
    offsets = [0] * 688
    headers = [0] * 26
    for e in range(21):
        headers[4 + e] = 1                      # every sound is MIDI
        offsets[4 + e] = 34 * e
        offsets[25 + e] = 34
    keys = [49, 100, 999, 48, 106, 999, 47, 102, 999, 46, 104, 999,   # up, down, left, right
            44, 112, 999, 999,                                      # confirm (OK)
            45, 103,                                                # fire
            43, 113, 42,                                            # back
            49, 100, 108, 48, 106, 109,                             # previous, next
            45, 103, 44, 112,                                       # select
            43, 113, 42,                                            # back
            999, 999, 999,
            45, 103, 44, 43, 97, 999,                               # any key ends the splash
            46, 104, 111, 47, 102, 110]                             # increase, decrease
    assert len(keys) == 49
    index[0:49] = keys
    index[49:54] = [18] * 5
    index[173:177] = [5, 16, 0, 5]
    index[177:198] = [0, 1, 2, 3, 4] + [5] * 16
    screens = [[0, 0, 8, 0, 1, 14, 2, 13, 3, 15, 4], [0, 13, 3, 19, 5, 7], [0, 33, 4, 8, 3, 2, 9],
               [1, 24, 1, 27], [1, 20, 3, 0], [2, 35, 0], [1, 14, 1, 26], [5, 37, 3, 16, 17, 18]]
    pos = 0
    for sid, rec in enumerate(screens):
        index[243 + sid] = pos
        index[198 + pos:198 + pos + len(rec)] = rec
        pos += len(rec)
    assert pos == 45
    items = [(3, 0, 0, 11), (3, 0, 0, 12), (1, 1, 0, 13), (1, 6, 0, 14), (2, 1, 0, 7), (5, 0, 0, 15),
             (2, 1, 0, 16), (3, 1, 0, 17), (2, 0, 0, 8), (3, 1, 0, 19), (2, 0, 0, 5), (2, 0, 0, 1),
             (2, 0, 0, 2), (1, 4, 0, 20), (3, 0, 0, 21), (1, 3, 0, 24), (3, 0, 0, 28), (3, 0, 0, 29),
             (3, 0, 0, 30), (4, 0, 0, 25)]
    for i, item in enumerate(items):
        index[251 + 4 * i:255 + 4 * i] = item
    groups = sprite_files(index)

    animations = (anim(1, 1, [(47, 150)] * 13) + anim(1, 1, [(51, 150)] * 4)
                  + anim(0, 1, [(49, 40)] * 10) + anim(0, 1, [(50, 40)] * 10))
    assert len(animations) == 328
    for k, (off, n) in enumerate(((0, 112), (112, 40), (152, 88), (240, 88))):
        offsets[46 + 3 * k:49 + 3 * k] = [0, off, n]
    rng = random.Random(7)
    b0 = animations
    for world in range(3):
        for level in range(70):
            data = layout(rng, level)
            k = 4 + 70 * world + level
            offsets[46 + 3 * k:49 + 3 * k] = [0, len(b0), len(data)]
            b0 += data

    index_file = bytes(headers) + struct.pack('>331h', *index) + struct.pack('>688i', *offsets)
    palette = struct.pack('>BB', 1, 12) + struct.pack('>11H', *PALETTE)
    files = {'i': index_file, 'l': label_file(), 'p': palette, 's': MIDI * 21, 'b0': b0}
    for g, data in enumerate(groups):
        files['g%d' % g] = data
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
