#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/ in their plainest working form.

    python3 tools/make_resources.py

Files written (the layouts are the ones GameScreen reads):
  i      game data (3922 bytes), index table (4675 shorts), offsets (203 ints), big-endian
  l      strings, one readUTF string per label id, text group after text group
  b0     config tables read by readBlock(0, offset, length)
  p      palettes: one page per image group, one opaque colour each
  g0..g25 image groups: blank frames of one flat colour (only group 0 holds frames)
  s      sounds: one silent ringing tone per sound (class 2, played through Nokia's Sound)

Every table is below, in readable form, with a one-line comment naming it.
"""

import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ----------------------------------------------------------------------------------------------
# Keys. The game stores raw key code + 50 (MicroEmulator: UP -1, DOWN -2, LEFT -3, RIGHT -4,
# FIRE -5, left soft -6, right soft -7, digits 48..57). 110 is a filler that matches no key.
# ----------------------------------------------------------------------------------------------
UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT = 49, 48, 47, 46, 45, 44, 43
K2, K4, K5, K6, K8 = 50 + 50, 52 + 50, 53 + 50, 54 + 50, 56 + 50
NONE = 110

# Key bindings, index table [0..32] (binding = count << 16 | first index).
KEY_BINDINGS = [
    UP, K2,                           # [0,1]    0x20000 up
    DOWN, K8,                         # [2,3]    0x20002 down
    LEFT, K4,                         # [4,5]    0x20004 left / widget decrease
    RIGHT, K6,                        # [6,7]    0x20006 right / widget increase
    FIRE, K5, NONE, NONE,             # [8..11]  0x40008 fire / activate widget
    FIRE, K5,                         # [12,13]  0x2000C select on game screens
    UP, K2,                           # [14,15]  0x2000E menu / text up
    DOWN, K8,                         # [16,17]  0x20010 menu / text down
    FIRE, K5, SOFT_LEFT, NONE,        # [18..21] 0x40012 select / confirm ([18] is also faked to skip the intro)
    NONE, NONE,                       # [22,23]  not read
    FIRE, K5, SOFT_LEFT, NONE, NONE,  # [24..28] 0x50018 leave the splash
    RIGHT, K6,                        # [29,30]  0x2001D value +
    LEFT, K4,                         # [31,32]  0x2001F value -
]

# ----------------------------------------------------------------------------------------------
# Bitmap fonts 3..7: every printable ASCII character, drawn as a blank box.
# ----------------------------------------------------------------------------------------------
FONT_CHARS = [chr(c) for c in range(32, 127)]

# Bitmap fonts: font id -> (line height, advance width, glyph frame handle); glyph box is
# (advance - 1) x (height - 2), drawn 1 px below the line top; the space has no glyph frame.
FONTS = {
    3: (8, 5, 26),
    4: (10, 6, 27),
    5: (10, 6, 28),
    6: (12, 7, 29),
    7: (12, 7, 30),
}

# ----------------------------------------------------------------------------------------------
# Images. Every frame is one flat opaque colour (palette index 1 of its group's page in "p").
# ----------------------------------------------------------------------------------------------
IMAGE_GROUPS = 26
HANDLES = 1742
SLOTS = 1760

# Palette colours of image groups 0..25 (RGB565); each group's frames use its own page.
GROUP_COLOURS = [
    0xC618, 0xF800, 0x07E0, 0x001F, 0xFFE0, 0xF81F, 0x07FF, 0xFD20, 0x8410, 0x4208,
    0xA145, 0x2589, 0x9999, 0x5ACB, 0xE71C, 0x3186, 0xB5B6, 0x6B4D, 0xD69A, 0x1234,
    0x8000, 0x0400, 0x0010, 0x8400, 0x8010, 0x0410,
]

# Frame shapes of group 0: name -> (width, height). Each frame is stored with all 7 variants
# (transform codes 1..7), so it fills 8 image-cache slots and any flip of any handle resolves.
FRAMES = [
    ("small", 16, 16),      # default for every handle
    ("arrow", 7, 4),        # scroll / page arrow (handle 4, drawn with flips 1, 2, 3)
    ("panel", 4, 4),        # nine-part panel pieces 5..13 and 16..24
    ("glyph3", 4, 6),       # font 3 glyph box
    ("glyph4", 5, 8),       # font 4 glyph box
    ("glyph5", 5, 8),       # font 5 glyph box
    ("glyph6", 6, 10),      # font 6 glyph box
    ("glyph7", 6, 10),      # font 7 glyph box
    ("strip", 96, 16),      # loading backdrop rows 1128, 1129 (tiled every 93 px)
    ("corner", 48, 32),     # loading backdrop corners 1125, 1126, 1127
    ("logo", 120, 60),      # start-up logos
    ("map", 325, 208),      # world map halves 1713, 1714 (drawn side by side, 325 px apart)
]

# Logo sequence frame handles (b0 @10479).
LOGO_A, LOGO_B = 1586, 1587

# Customer type sprite handles (types 9..18), the base frames of the atlas records.
CUSTOMER_FRAMES = list(range(1540, 1550))

# Handles whose frame is not "small": (first handle, last handle, frame name).
HANDLE_FRAMES = [
    (4, 4, "arrow"),
    (5, 13, "panel"),
    (16, 24, "panel"),
    (26, 26, "glyph3"),
    (27, 27, "glyph4"),
    (28, 28, "glyph5"),
    (29, 29, "glyph6"),
    (30, 30, "glyph7"),
    (1125, 1127, "corner"),
    (1128, 1129, "strip"),
    (LOGO_A, LOGO_B, "logo"),
    (1713, 1714, "map"),
]

# ----------------------------------------------------------------------------------------------
# Sounds: 47 sounds in 2 groups, all of class 2: com.nokia.mid.sound.Sound, made with type 1,
# a Smart Messaging ringing tone. Every sound is the same silent tone.
# ----------------------------------------------------------------------------------------------
SOUNDS = 47
SOUND_CLASS = 2
# Sound groups: (first sound, count); group 0 is loaded at start, group 1 by the menu and stage 3.
SOUND_GROUPS = [(0, 4), (4, 43)]
# Slot of each sound in sounds[30]: group 0 has slots 0..3, group 1 shares slots 4..29 (a slot
# holds the last sound loaded into it; the tones are alike).
SOUND_SLOTS = [s if s < 4 else 4 + (s - 4) % 26 for s in range(SOUNDS)]
# The tone: one quarter-note rest, at the default 63 beats a minute.
SOUND_TONE_BITS = (
    "00000010"                          # 2 commands
    "0100101" "0"                       # ringing tone programming, filler
    "0011101"                           # sound
    "001" "0000"                        # basic song, title of 0 characters
    "00000001"                          # 1 pattern
    "000" "00" "0000" "00000001"        # pattern header: part A, no loop, 1 instruction
    "001" "0000" "010" "00"             # note: rest, 1/4
    "00000"                             # filler to the byte
    "00000000"                          # command end
)
SOUND_TONE = int(SOUND_TONE_BITS, 2).to_bytes(len(SOUND_TONE_BITS) // 8, "big")
# Duration of every sound in ms, the tone's length (offsets [52+s]; [68] is also the cue interval
# of sound 16).
SOUND_MS = 60000 // 63

# ----------------------------------------------------------------------------------------------
# Strings (label ids 0..525). Ids not listed read "Text <id>".
# ----------------------------------------------------------------------------------------------
LABELS = 526
# Text groups: boundaries [1347..1352]. Group 0 = ids 0..524 (loaded at start, never cleared);
# groups 1..3 are empty; group 4 = id 525 (a group's first id must be <= 525).
TEXT_GROUP_BOUNDS = [0, 525, 525, 525, 525, 526]

# Label texts by id.
STRINGS = {
    0: "Bakery",
    1: "Yes",
    2: "No",
    3: "%1?",                      # confirm dialog; %1 = the command's label
    4: "Select",
    5: "Back",
    6: "Change",
    7: "Exit",
    8: "Resume",
    9: "On",
    10: "Off",
    11: "Continue",
    12: "Play",
    13: "Quick play",
    14: "Options",
    15: "Help",
    16: "Records",
    17: "Enable sound",
    18: "Loading",
    19: "Sound",
    20: "Play",
    21: "Volume",
    22: "Select",
    23: "Hints",
    24: "OK",
    25: "Yes",
    26: "No",
    27: "Skip",
    28: "Reset progress",
    29: ":",                       # ends an inline-image tag (rank list)
    30: "%1: %2",                  # option row: %1 label, %2 On/Off
    31: ".",
    32: "Main menu",
    33: "Stack",                   # mini-game 0
    34: "Catch",                   # mini-game 1
    35: "Lanes",                   # mini-game 2
    36: "%1%2:%3%4:%5%6",          # play time hh:mm:ss
    37: "%3%4:%5%6",               # clock mm:ss
    38: "$%1",                     # money
    39: ",",                       # thousands separator
    40: "Restart",
    41: "Map",
    42: "Quit",
    43: "How to play",
    44: "Controls",
    45: "Mini-games",
    46: "About",
    47: "Statistics",
    48: "Ranks",
    49: "Credits",
    50: "Skip",                    # splash soft key
    53: "Version 1.0",             # appended to the About page
    54: "Paused",
    55: "Bakery game.",
    56: "Serve every customer before the day ends.",
    57: "Arrows or 2/4/6/8 move.\n5 or Fire selects.\nRight soft key goes back.",
    58: "Stack: build the cake tower.\nCatch: catch the pieces.\nLanes: send cakes down the lanes.",
    59: "Made with blank art.",
    65: "Play time: %1\nProfile 1 money: %2\nProfile 2 money: %3\nLevels: %4/%5\nGold: %6/%7",
    66: "Served: %1\nLost: %2\nRank points: %3\nThrown away: %4\nCandies: %5\nCoffees: %6",
    67: "Stack: %1\nCatch: %2\nLanes: %3",
    68: "Page %1/%2",
    70: "Profile 1",
    71: "Profile 2",
    72: "Choose a level",
    73: "Continue the saved game?",
    74: "Score: %1",
    76: "Town 1",
    77: "Town 2",
    78: "Town 3",
    79: "Town 4",
    80: "Town 5",
    81: "Locked",
    82: "Locked",
    83: "Finish the level before.",
    84: "Day %2: %1",
    85: "Game %2: %1",
    86: "Final: %1",
    87: "%1\nBest: %2",
    88: "%1: %2 needed",
    89: "%2 needed",
    90: "Special level",
    91: "Level",
    92: "Day failed. Retry?",
    93: "Day complete",
    94: "Served %1 of %2",
    95: "New: %1",
    97: "%1\n%2\nUpgrade?",
    99: "Topping station",         # the topping station's first introduction
    138: "Nothing to upgrade.",
    140: "Goal: %1",
    141: "Race!",
    142: "Beat %1!",
    143: "Goal reached!",
    144: "Expert goal reached!",
    145: "Combo!",
    232: "New customer: %1",
    253: "Level %1",
    254: "Score: %1\nTime: %2",
    257: "Round %1",
    258: "Level %1",
    259: "Score: %1\nServed: %2",
    261: "Results",
    263: "Try the level again?",
    264: "Try the game again?",
    265: "Well done!",
    266: "Try again!",
    501: "Choose",
    502: "Thank you for playing.",
    503: "\nServe customers to earn rank points.",
    517: "%1 point to the next rank",
    518: "%1 points to the next rank",
    519: "Top rank",
    520: "%1.%2",
    521: "%1.%2",
    522: "%1.%2k",
    523: "%1.%2k",
    524: "\n",                      # rank list separator
    525: "New rank: %1",
}
STRINGS.update({107 + k: "Station %d" % (k + 1) for k in range(7)})        # station intros
STRINGS.update({114 + k: "Upgrade %d" % (k + 1) for k in range(10)})       # upgrade names
STRINGS.update({124 + k: "Upgrade info %d" % (k + 1) for k in range(14)})  # upgrade texts
STRINGS.update({177 + w: "Rival %d" % (w + 1) for w in range(5)})          # final-day rivals
STRINGS.update({201 + k: "Hint %d" % (k + 1) for k in range(31)})          # hint texts
STRINGS.update({233 + t: "Type %d" % (t + 1) for t in range(10)})          # customer types
STRINGS.update({243 + t: "Customer %d" % (t + 1) for t in range(10)})      # customer names
STRINGS.update({267 + d: "Day %d" % (d % 7 + 1) for d in range(35)})       # day names
STRINGS.update({504 + r: "Rank %d" % (r + 1) for r in range(13)})          # rank names
# Story scene texts (scripts in SCENES): scene 1's captions 165..170 under the names 176..181 and
# its line 146, scenes 2..6 147..156, scene 7 157 and 158, scenes 8..12 182..191, 13..17 192..196.
STRINGS.update({165: "A baker with a dream.", 176: "Baker", 146: "At last, my own bakery!",
                157: "Every town loves our cakes.", 158: "Thank you for playing!"})
STRINGS.update({165 + w: "The rival of Town %d." % w for w in range(1, 6)})
STRINGS.update({147 + 2 * w: "Town %d: a new shop." % (w + 1) for w in range(5)})
STRINGS.update({148 + 2 * w: "Let's bake for them!" for w in range(5)})
STRINGS.update({182 + 2 * w: "Beat my shop today!" for w in range(5)})
STRINGS.update({183 + 2 * w: "We'll see about that!" for w in range(5)})
STRINGS.update({192 + w: "You won. Town %d is yours." % (w + 1) for w in range(5)})
STRINGS.update({302 + c: "Here we go!" for c in range(50)})                   # line before each cell
STRINGS.update({406 + c: "Well done!" for c in range(50)})                    # line after each cell

# ----------------------------------------------------------------------------------------------
# Menu system: 30 commands {type, arg, state, label} and 13 menus.
# Types: 1 open menu arg; 2 system (5 exit, 7 sound on, 8 leave, 10 back, 11 yes, 12 no);
# 3 game action by id; 4 on/off option arg; 5 volume slider. For types 2 and 3, arg 1 = ask
# "<label>?" first. State: 0 shown, 1 greyed, 2 hidden (13, 26, 27, 29 are set at run time).
# ----------------------------------------------------------------------------------------------
# Commands 0..29: (type, arg, state, label id).
COMMANDS = [
    (1, 9, 0, 13),     # 0  Quick play -> menu 9
    (3, 0, 0, 12),     # 1  Play (career)
    (1, 1, 0, 14),     # 2  Options -> menu 1
    (1, 5, 0, 15),     # 3  Help -> menu 5
    (1, 6, 0, 16),     # 4  Records -> menu 6
    (2, 1, 0, 7),      # 5  Exit (asks first)
    (4, 0, 0, 19),     # 6  Sound on/off (option 0)
    (2, 1, 0, 17),     # 7  Enable sound (start-up question)
    (3, 0, 0, 8),      # 8  Resume
    (3, 1, 0, 32),     # 9  Main menu (asks first)
    (2, 0, 0, 5),      # 10 Back
    (2, 0, 0, 1),      # 11 Yes
    (2, 0, 0, 2),      # 12 No
    (3, 1, 0, 28),     # 13 Reset progress (asks first)
    (5, 0, 0, 21),     # 14 Volume
    (4, 3, 0, 23),     # 15 Hints on/off (option 3)
    (1, 4, 0, 43),     # 16 How to play -> menu 4
    (1, 7, 0, 44),     # 17 Controls -> menu 7
    (1, 8, 0, 45),     # 18 Mini-games -> menu 8
    (1, 3, 0, 46),     # 19 About -> menu 3
    (3, 0, 0, 33),     # 20 Quick play mini-game 0
    (3, 0, 0, 34),     # 21 Quick play mini-game 1
    (3, 0, 0, 35),     # 22 Quick play mini-game 2
    (1, 12, 0, 47),    # 23 Statistics -> menu 12
    (1, 11, 0, 48),    # 24 Ranks -> menu 11
    (1, 10, 0, 49),    # 25 Credits -> menu 10
    (3, 0, 2, 11),     # 26 Continue (career)
    (3, 1, 2, 40),     # 27 Restart (asks first)
    (3, 0, 2, 42),     # 28 Quit with a note every third time (in no menu)
    (3, 0, 2, 41),     # 29 Map
]

# Menus 0..12: (type, title label, items). Type 0 list of command ids; 1 text page (items =
# [label id]); 2 custom screen (11 ranks -> 2042, 12 statistics -> 2041).
MENUS = [
    (0, 0, [26, 1, 0, 2, 3, 4, 5]),       # 0  main menu
    (0, 14, [6, 14, 15, 13]),             # 1  options
    (0, 54, [8, 27, 29, 2, 3, 9]),        # 2  pause menu
    (1, 46, [55]),                        # 3  About page (+ "\n\n" + label 53)
    (1, 43, [56]),                        # 4  How to play page
    (0, 15, [16, 17, 18, 19, 25]),        # 5  help
    (0, 16, [23, 24]),                    # 6  records
    (1, 44, [57]),                        # 7  Controls page
    (1, 45, [58]),                        # 8  Mini-games page
    (0, 13, [20, 21, 22]),                # 9  quick play (also reopened after a quick-play game)
    (1, 49, [59]),                        # 10 Credits page
    (2, 48, []),                          # 11 ranks (screen 2042)
    (2, 47, []),                          # 12 statistics (screen 2041)
]

# ----------------------------------------------------------------------------------------------
# b0 tables. Offsets and lengths as the code reads them.
# ----------------------------------------------------------------------------------------------
B0_SIZE = 11007

# Stage record (configData, b0 @0, 4748 bytes): packed table, 35 stages (location * 7 + day,
# day 6 = final). Fields: bits 0..27, bytes 28..57, shorts 58..61, one int array (62).
# The stages grow: a station a day in the first location (STATION_INTROS), then each location a
# new customer type, one more topping, more coffees, customers, two-tier orders and goals.
STAGE_FIELDS = (28, 30, 4, 0, 1)


def stage(s):
    loc = s // 7
    customers = 6 + s // 3
    goal = 10 * customers + 5 * s
    return {
        # bits 0..9: customer types that may order coffee (only with coffees: with none, every
        # customer of such a type orders one)
        "coffee_types": [int(s >= 3)] * 10,
        "topping_flags": [int(k < min(4, (s + 6) // 7)) for k in range(6)],  # bits 22..27: toppings
        "max_pairs": 0,                       # byte 29
        "customers": customers,               # byte 31 (<= 40)
        "type_weights": [int(t <= loc) for t in range(10)],  # bytes 32..41: types 9..18
        "type_pairs": [0] * 10,               # bytes 42..51: type may come in pairs
        "bonus_row": (loc, loc),              # bytes 52/53: upgrade-effect row for profile 1/2
        # bytes 54..57: weight of orders of 2..5 parts (3 topped, 4 two tiers, 5 both)
        "order_weights": [2, 2 * (s >= 1), (1 + loc) * (s >= 2), (1 + loc) * (s >= 2)],
        "coffees": 0 if s < 3 else 1 + loc,   # short 58
        "seconds": 12 * customers + 48,       # short 59: length of the day (> 0)
        "goal": goal,                         # short 60: money goal
        "expert": goal * 5 // 3,              # short 61: expert goal
        "spawn_seconds": [2] + [12 * k for k in range(1, customers)],  # array 62: arrivals
    }


# Customer types 9..18 (customerTypes, b0 @4748, 224 bytes): packed table of 18 bytes per type:
# patience s (> 0), initial impatience, restore on order/coffee/cake, ordering s, emote s, emote s,
# tip % for ratings 1..5 (1 = quickest service), preferred icing + chance, preferred topping +
# chance, swap chance %.
CUSTOMER_TYPE = [60, 0, 5, 5, 10, 2, 3, 5, 20, 15, 10, 5, 0, 0, 0, 0, 0, 0]

# Upgrade effects (bonusTable, b0 @4972, 144 bytes): 15 packed rows of 6 bytes (patience cut %,
# initial %, restore boosts % on order/coffee/cake, drain % while the TV is on); row = location.
UPGRADE_EFFECT_ROWS = [(5 * loc, 100, 20, 20, 20, 50) for loc in range(5)] + [(0,) * 6] * 10

# Upgrade suggestions (b0 @5116, 54 bytes): (station type, occurrence, level), 18 records.
UPGRADE_SUGGESTIONS = [
    (1, 1, 1), (2, 1, 1), (3, 1, 1), (4, 1, 1), (5, 1, 1), (6, 1, 1), (7, 1, 1),
    (1, 1, 2), (2, 1, 2), (3, 1, 2), (10, 1, 1), (10, 1, 2),
] + [(0, 0, 0)] * 6

# Station specs (b0 @5170, 51 bytes): (unused, cook seconds > 0, cooldown seconds) for types 1..3
# at levels 0..2, then types 4..7 at levels 0..1.
STATION_SPECS = [
    (0, 5, 0), (0, 4, 0), (0, 3, 0),     # type 1 oven
    (0, 4, 0), (0, 3, 0), (0, 2, 0),     # type 2 icing
    (0, 4, 0), (0, 3, 0), (0, 2, 0),     # type 3 topping
    (0, 1, 0), (0, 1, 0),                # type 4 stacking
    (0, 3, 0), (0, 2, 0),                # type 5 coffee
    (0, 3, 0), (0, 2, 0),                # type 6 candy jar
    (0, 10, 20), (0, 10, 15),            # type 7 TV (bonus time, cooldown)
]

# Station introductions (b0 @5221, 16 bytes): 8 pairs (stage + 1, station type): a station a day
# from the first location's second day: topping, stacking, coffee, candy jar, TV.
STATION_INTROS = [(2, 3), (3, 4), (4, 5), (5, 6), (6, 7)] + [(0, 0)] * 3

# Combos (b0 @5237, 31 bytes): 5 sequences of 3 (action, station type) pairs, then -10.
COMBOS = [
    [(1, 1), (1, 1), (1, 1)],
    [(1, 2), (1, 2), (1, 2)],
    [(1, 3), (1, 3), (1, 3)],
    [(2, 9), (2, 9), (2, 9)],
    [(3, 9), (3, 9), (3, 9)],
]

# Scene layouts (bank, b0 @5268, 300 bytes = 150 shorts): per bank 10 header shorts (cursor
# bounds x0 y0 x1 y1, view origin x y, scene width height, depth range lo hi; the code scales
# them by 181/256), then two lists of (kind, x, y) triples, each ended by -1 (kind 0 = table,
# kind 1..10 = station of that type; same units as the header).
BANK_HEADER = [0, 0, 249, 295, 0, 0, 249, 295, 0, 295]
BAKERY_LAYOUT = [
    (1, 21, 57), (2, 49, 57), (3, 78, 57), (4, 106, 57),
    (5, 134, 57), (6, 163, 57), (7, 191, 57), (8, 219, 57),
    (0, 57, 141), (0, 127, 141), (0, 198, 141),
    (0, 57, 212), (0, 127, 212), (0, 198, 212),
]
BANKS = [
    (BANK_HEADER, BAKERY_LAYOUT),        # bank 0: bakery
    (BANK_HEADER, []),                   # bank 1: mini-game 2 (its ovens are laid out in code)
]

# Soft-key icon map (b0 @7918, 68 bytes): 17 (label, icon) pairs; none (all -1).
SOFT_KEY_ICONS = [(-1, -1)] * 17

# Mini-game 0 levels (b0 @7986, 727 bytes): per level [seconds per tile], then rounds
# [round seconds (quick play only)] [par moves] [bonus seconds] tiles..., each round ended by -1,
# the level ended by -3. Tile = size * 10 (+ decoration 1..5, 0 = random). Levels 0..9 story,
# level 10 quick play.
STACK_STORY_LEVEL = (10, [(3, 5, [30, 20, 10]), (4, 5, [30, 20, 10])])
STACK_QUICK_LEVEL = (10, [(60, 3 + r // 3, 5, [10 * n for n in range(min(3 + r // 3, 5), 0, -1)])
                          for r in range(10)])

# Mini-game 2 layouts (b0 @8713, 848 bytes): per sub-level [queue length, group size 1..4,
# push-back divisor > 0, empty-plate chance %], entries [customer type 9..18, weight, walk s > 0]
# ended by -1, then -10; each layout ended by -20. Layouts 0..9 story, 10 quick play.
LANES_STORY_LAYOUT = [(4, 1, 2, 20, [(9, 1, 8)])] * 3
LANES_QUICK_LAYOUT = [(4 + s // 2, 1, 2, 20, [(9, 1, max(4, 8 - s // 4))]) for s in range(20)]

# Mini-game 1 levels (b0 @9561, 180 bytes): 30 levels of (pieces, specials 1679, specials 1678,
# target, fall % of 5000 ms (> 0), spawn % of 2500 ms); 0..9 story, 10..29 quick play.
CATCH_LEVEL = (8, 0, 0, 5, 100, 100)

# World ring centres on the map (b0 @9741, 20 bytes): (x, y) per world, scaled by 181/256.
RING_CENTRES = [(92, 148), (276, 148), (460, 148), (644, 148), (828, 148)]

# Story scene scripts (b0 @9761, 514 bytes = 257 shorts): scenes 1..17, each ended by -99.
# Codes (runSceneCommand): a number >= 0 shows that text until fire; -1 portrait 1715 in on the
# left (speaker style 1), -2 portrait 1716 in on the right (style 2), -54 the location's rival in
# at the top right, -57 rival speaker style, -21 left out, -24 both out, -25 all portraits gone,
# -32 wait 1000 ms; backgrounds of scenes 1 and 7: -33 shop door, -34 door opens, -35 wipe and
# fade, -36 title and story music, -37 opening frame, -39 six captions until fire, -38 title.
SCENES = (
    [[-33, -34, -35, -36, -37, -39, -38, -1, 146, -21]]                       # 1 first map entry
    + [[-1, 147 + 2 * w, -2, 148 + 2 * w, -24] for w in range(5)]           # 2..6 a location opens
    + [[-33, -1, 157, -32, 158, -21, -34, -35]]                              # 7 the ending
    + [[-54, -57, 182 + 2 * w, -1, 183 + 2 * w, -21, -25] for w in range(5)]  # 8..12 final day
    + [[-54, -57, 192 + w, -25] for w in range(5)]                            # 13..17 final day won
)

# Per-level dialogue line counts (b0 @10275, 100 bytes): 50 before + 50 after; 0 = no scene.
# Every day needs a scene before it: with 0, tryStartCellScene(true) refuses and the day stays in
# setup (shiftPhase 6) unless a hint happens to start it. Line texts: 302 + the running sum
# before, 406 + the running sum after.
LEVEL_LINES = [1] * 50 + [1] * 50

# Ranks (b0 @10375, 104 bytes): 13 int pairs (points to add for the rank (> 0), points shown).
RANKS = [(100 * (r + 1), 50 * (r + 1) * (r + 2)) for r in range(13)]

# Start-up logo sequence (b0 @10479, 8 bytes): frame handles; negative = pause in ms.
LOGO_SEQUENCE = [LOGO_A, LOGO_B, -250, -250]

# Customer atlas (b0 @10487, 520 bytes = 260 shorts): [0..9] image group of customer types
# 9..18 (-1 = none, their frames are in group 0), then 25 shorts per type: 5 animation records
# (base frame, 0, frames 1, 0, duration ms).
ATLAS_GROUPS = [-1] * 10
ATLAS_RECORD = (0, 1, 0, 500)          # after the base frame

# Frame overrides (b0 @5568, 2350 bytes = 235 records of 5 shorts: frame, dx, dy, w, h): none.
FRAME_OVERRIDE_COUNT = 235


# ==============================================================================================
# Writers
# ==============================================================================================

def s16(values):
    return b"".join(struct.pack(">h", v) for v in values)


def s32(values):
    return b"".join(struct.pack(">i", v) for v in values)


def s8(values):
    return bytes(v & 0xFF for v in values)


def packed_table(field_counts, records):
    """readPackedValue layout: header [bits, bytes, shorts, ints, arrays, fixed ints per record],
    then per record: bits (32 per int, first bit = top bit), bytes (4 per int, high first),
    shorts (2 per int, high first), ints, then each array as [length, values...]."""
    bits, nbytes, shorts, ints, arrays = field_counts
    fixed = (bits + 31) // 32 + (nbytes + 3) // 4 + (shorts + 1) // 2 + ints
    out = [bits, nbytes, shorts, ints, arrays, fixed]
    for fields in records:
        pos = 0
        words = [0] * ((bits + 31) // 32)
        for k in range(bits):
            if fields[pos + k]:
                words[k // 32] |= 1 << (31 - k % 32)
        pos += bits
        out += words
        words = [0] * ((nbytes + 3) // 4)
        for k in range(nbytes):
            words[k // 4] |= (fields[pos + k] & 0xFF) << (24 - 8 * (k % 4))
        pos += nbytes
        out += words
        words = [0] * ((shorts + 1) // 2)
        for k in range(shorts):
            words[k // 2] |= (fields[pos + k] & 0xFFFF) << (16 - 16 * (k % 2))
        pos += shorts
        out += words
        out += fields[pos:pos + ints]
        pos += ints
        for k in range(arrays):
            out += [len(fields[pos + k])] + list(fields[pos + k])
    return [v - (1 << 32) if v >= (1 << 31) else v for v in out]


def stage_record(s):
    st = stage(s)
    return (st["coffee_types"] + [0] * 12 + st["topping_flags"]             # bits 0..27
            + [0, st["max_pairs"], 0, st["customers"]]                        # bytes 28..31
            + st["type_weights"] + st["type_pairs"] + list(st["bonus_row"])   # bytes 32..53
            + st["order_weights"]                                             # bytes 54..57
            + [st["coffees"], st["seconds"], st["goal"], st["expert"]]        # shorts 58..61
            + [st["spawn_seconds"]])                                          # array 62


def pad(data, length, fill=0):
    assert len(data) <= length, (len(data), length)
    return data + bytes([fill & 0xFF]) * (length - len(data))


def make_b0():
    parts = [
        (0, 4748, s32(packed_table(STAGE_FIELDS, [stage_record(s) for s in range(35)]))),
        (4748, 224, s32(packed_table((0, 18, 0, 0, 0), [CUSTOMER_TYPE] * 10))),
        (4972, 144, s32(packed_table((0, 6, 0, 0, 0), UPGRADE_EFFECT_ROWS))),
        (5116, 54, s8([v for rec in UPGRADE_SUGGESTIONS for v in rec])),
        (5170, 51, s8([v for rec in STATION_SPECS for v in rec])),
        (5221, 16, s8([v for rec in STATION_INTROS for v in rec])),
        (5237, 31, s8([v for combo in COMBOS for pair in combo for v in pair] + [-10])),
        (5268, 300, s16(bank_shorts()) + s16([-1] * (150 - len(bank_shorts())))),
        (5568, 2350, s16([-1, 0, 0, 0, 0] * FRAME_OVERRIDE_COUNT)),
        (7918, 68, s16([v for rec in SOFT_KEY_ICONS for v in rec])),
        (7986, 727, s8(stack_levels())),
        (8713, 848, s8(lanes_layouts())),
        (9561, 180, s8(list(CATCH_LEVEL) * 30)),
        (9741, 20, s16([v for xy in RING_CENTRES for v in xy])),
        (9761, 514, s16(scene_codes())),
        (10275, 100, s8(LEVEL_LINES)),
        (10375, 104, s32([v for rank in RANKS for v in rank])),
        (10479, 8, s16(LOGO_SEQUENCE)),
        (10487, 520, s16(atlas_shorts())),
    ]
    data = b""
    for offset, length, block in parts:
        assert len(data) == offset, (offset, len(data))
        data += pad(block, length)
    assert len(data) == B0_SIZE
    return data


def scene_codes():
    codes = [c for script in SCENES for c in script + [-99]]
    return codes + [-99] * (257 - len(codes))


def bank_shorts():
    out = []
    for header, layout in BANKS:
        out += header
        for _orientation in range(2):
            out += [v for triple in layout for v in triple] + [-1]
    return out


def stack_levels():
    out = []
    for level in range(11):
        seconds, rounds = STACK_QUICK_LEVEL if level == 10 else STACK_STORY_LEVEL
        out.append(seconds)
        for rnd in rounds:
            out += list(rnd[:-1]) + rnd[-1] + [-1]
        out.append(-3)
    return out


def lanes_layouts():
    out = []
    for layout in range(11):
        for queue, group, divisor, chance, entries in (LANES_QUICK_LAYOUT if layout == 10 else LANES_STORY_LAYOUT):
            out += [queue, group, divisor, chance]
            out += [v for entry in entries for v in entry] + [-1, -10]
        out.append(-20)
    return out


def atlas_shorts():
    out = list(ATLAS_GROUPS)
    for frame in CUSTOMER_FRAMES:
        out += ([frame] + list(ATLAS_RECORD)) * 5
    return out


def frame_record(width, height, palette):
    """u16 W, u16 H, u8 palette page, W*H palette indices (1 = the page's colour), u8 variant
    count 7, then the transform codes 1..7."""
    return (struct.pack(">HHB", width, height, palette) + bytes([1]) * (width * height)
            + bytes([7, 1, 2, 3, 4, 5, 6, 7]))


def make_images():
    first_slot = {}
    slot = 0
    g0 = b""
    for name, width, height in FRAMES:
        first_slot[name] = slot
        g0 += frame_record(width, height, 0)
        slot += 8
    handle_slots = [first_slot["small"]] * HANDLES
    for first, last, name in HANDLE_FRAMES:
        for h in range(first, last + 1):
            handle_slots[h] = first_slot[name]
    assert slot < SLOTS
    group_bounds = [0] + [slot] * IMAGE_GROUPS
    groups = [g0] + [b""] * (IMAGE_GROUPS - 1)
    palettes = bytes([IMAGE_GROUPS]) + b"".join(bytes([2]) + s16([c - 0x10000 if c >= 0x8000 else c])
                                                 for c in GROUP_COLOURS)
    return groups, group_bounds, handle_slots, palettes


def make_strings():
    texts = [STRINGS.get(i, "Text %d" % i) for i in range(LABELS)]
    data = b""
    group_offsets = []
    for g in range(5):
        group_offsets.append(len(data))
        for i in range(TEXT_GROUP_BOUNDS[g], TEXT_GROUP_BOUNDS[g + 1]):
            encoded = texts[i].encode("utf-8")  # ASCII only, so equal to modified UTF-8
            data += struct.pack(">H", len(encoded)) + encoded
    return data, group_offsets


def make_fonts():
    """Returns (advance, x offset, y offset tables of 1290, heights, char list of 1290,
    font char ranges [51..56], table bases [33..50], glyph frame base [3379..3384],
    glyph frames of 1290)."""
    advance = [0] * 1290
    xoff = [0] * 1290
    yoff = [0] * 1290
    chars = [0] * 1290
    frames = [0] * 1290
    ranges = []
    bases = []
    heights = []
    for n, font in enumerate(sorted(FONTS)):
        height, adv, handle = FONTS[font]
        base = n * len(FONT_CHARS)
        ranges.append(base)
        bases.append(base)
        heights.append(height)
        for k, ch in enumerate(FONT_CHARS):
            advance[base + k] = adv
            yoff[base + k] = 1
            chars[base + k] = ord(ch)
            frames[base + k] = 0 if ch == " " else handle + 1
    ranges.append(len(FONTS) * len(FONT_CHARS))
    bases.append(0)  # font 8: not used
    return advance, xoff, yoff, heights, chars, ranges, bases, frames


def make_menus():
    pool = []
    offsets = []
    for mtype, title, items in MENUS:
        offsets.append(len(pool))
        pool += [mtype, title, len(items)] + items
    assert len(pool) <= 73, len(pool)
    pool += [0] * (73 - len(pool))
    commands = [v for command in COMMANDS for v in command]
    assert len(COMMANDS) == 30 and len(MENUS) == 13
    return pool, offsets, commands


def make_i(text_offsets, group_bounds, handle_slots):
    advance, xoff, yoff, heights, chars, ranges, bases, frames = make_fonts()
    gd = s8(advance) + s8(xoff) + s8(yoff) + s8(heights) + s8([SOUND_CLASS] * SOUNDS)  # sound classes
    assert len(gd) == 3922

    pool, menu_offsets, commands = make_menus()
    it = []
    it += KEY_BINDINGS                       # [0..32]
    it += bases * 3                          # [33..50] glyph table bases (advance, x, y)
    it += ranges                             # [51..56] char list ranges of fonts 3..7
    it += chars                              # [57..1346] char list
    it += TEXT_GROUP_BOUNDS                  # [1347..1352]
    it += group_bounds                       # [1353..1379]
    it += handle_slots                       # [1380..3121]
    it += [count for first, count in SOUND_GROUPS]   # [3122, 3123]
    it += [first for first, count in SOUND_GROUPS]   # [3124, 3125]
    it += SOUND_SLOTS                        # [3126..3172] player slot of each sound
    it += pool                               # [3173..3245] menu records
    it += menu_offsets                       # [3246..3258]
    it += commands                           # [3259..3378]
    it += bases                              # [3379..3384] glyph frame bases
    it += frames                             # [3385..4674] glyph frame handle + 1
    assert len(it) == 4675, len(it)

    do = [0] * 203
    do[0:5] = text_offsets                   # [0..4] text group offsets in "l"
    for s in range(SOUNDS):
        do[5 + s] = s * len(SOUND_TONE)      # offset in "s"
        do[52 + s] = SOUND_MS                # duration
        do[99 + s] = len(SOUND_TONE)         # length
    do[170:173] = [0, 5568, 2350]            # frame overrides: block, offset, length
    return gd + s16(it) + s32(do)


def main():
    os.makedirs(OUT, exist_ok=True)
    strings, text_offsets = make_strings()
    groups, group_bounds, handle_slots, palettes = make_images()
    files = {
        "i": make_i(text_offsets, group_bounds, handle_slots),
        "l": strings,
        "b0": make_b0(),
        "p": palettes,
        "s": SOUND_TONE * SOUNDS,
    }
    for g, data in enumerate(groups):
        files["g%d" % g] = data
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-4s %7d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
