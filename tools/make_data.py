"""Writes the game data shipped in src/main/resources: a walled 8x8 level the player can walk.

Run from the project's root: python3 tools/make_data.py (it uses ../shared/bmo.py).
"""
import os
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
sys.path.insert(0, os.path.join(ROOT, "..", "shared"))
from bmo import script, pack, palette, background, texture, BLK  # noqa: E402

OUT = os.path.join(ROOT, "src", "main", "resources")
VIEW_W, VIEW_H = 176, 144
# Palette indices: 0 black, 1 wall, 2 key colour (never drawn), 3 sky, 4 floor, 5 minimap wall.
COLORS = [0x000000, 0xA08060, 0xFF00FF, 0x4080C0, 0x604020, 0xFFFFFF]
LEVEL = ("########"
         "#......#"
         "#..#...#"
         "#......#"
         "#......#"
         "#...##.#"
         "#......#"
         "########")

main = script(
    (49, "/palette.bin"),
    (42, 1),                                   # one texture slot
    (44, 1, "/wall.tex", 0),                   # texture id 1, placeholder of one colour
    (46, 2),                                   # two tiles: the wall's light and dark palettes
    (47, 1, 16, 16, 2, 1, 0, 0, 0, 0),         # tile 1: 16x16 of texture 1, palette 0, key colour 2
    (47, 2, 16, 16, 2, 1, 1, 0, 0, 0),         # tile 2: the same with palette 1
    (48, VIEW_W, VIEW_H, 1),                   # textured walls, half resolution
    (50, 0, "/background.bin"),
    # start at column 1, row 4, facing east; speed 128 units/s, turns 90 to 180 degrees/s
    (51, 1, 4, 0, 0, 128, 180, 180, 90, 500, 5),
    (52, 2),
    (53, 0, ord("."), 0, 0, 0, 0, 0),          # open floor
    (53, 1, ord("#"), 1, 2, 1, 2, 5),          # wall: faces use tiles 1, 2, 1, 2
    (54, 8, 8, (BLK, LEVEL)),
    (34, 4),                                   # runtime entries for unit and weapon scripts
    (121, 4, 2),
    (125, 2, 0),                               # black behind the view
    (126, 1, 0, (220 - VIEW_H) // 2),          # the 3D view widget
    (71,),
    (14,),
)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


write("main.bmo", pack({0: main}))
write("palette.bin", palette(COLORS))
write("wall.tex", texture([[0x0A86], [0x0754]], 16, 16, lambda x, y: 0))
write("background.bin", background(VIEW_H, VIEW_W // 2, lambda c, r: 0x048C if r < VIEW_H // 2 else 0x0642))
