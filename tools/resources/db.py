"""The /db tables of AppTHQblob's screen engine (and the resource masks), for make.py.

tables() returns the list of tables, each (widths, rows): widths = byte width of each column (1..4), rows = lists of
ints. make.py writes every value big-endian in its width; the reader sign-extends the first byte of each value.

  0  screens 0..74     col0 = tick | exit << 8 | entry << 16 | once << 24   (runAction codes, 0 = none)
                       col1 = animated | sound << 8 | time limit (ms) << 16  (sound 255 = none; time 0 = none)
                       col2 = type | text panel << 8 | label << 16           (type 1 = text panel, 2 = list with
                                                          its own items (31, 33, 35); label 0 = getLabel(), n = 88+n)
  1  commands 0..73    kind: 0..5 = soft-key slot (0 left, 1 right, 3 right/key 0, 5 FIRE and left), 2 = menu item
  2  scripts 75..      first row of the script in table 3
  3  script rows       cond | action << 8 | target << 16 (first row whose condition holds runs)
  4  transitions       col0 = screen | command << 16, col1 = cond | action << 8 | target << 16
  5  texts 0..285      load-set bits of each text (all: every load keeps it)
  6  sprites 0..141    load-set bits of each sprite element (all)
  7  sounds 0..5       load-set bits of each sound slot (all)
  8  levels 0..16      (levels.py) time/10 s, goal points/1000, par time/10 s, target/1000
  9  high scores 0..19 (levels.py) default entries of list 0 and list 1, in 1000s

Conditions (checkCondition): 0 = always; n + 128 = not n; 128 = never.
Targets (applyTransition): a screen 0..74, a script 75.., -1 exit, -2 the selected menu item, -3 handled (stay),
-4 back to the parent screen, 0 none (the command counts as not handled). The scripts here lead to screens and
scripts only.

Loading: a text dropped by resetLevel (actions 25 and 29 change the language) comes back only with a load of another
resource set, so the loads that follow a language change alternate between set 8 (action 2) and the full set.
Flows, screen by screen, and the deviations from the map: /work/merge/gaps/DB.notes.
"""
import levels

# ---------------------------------------------------------------------------------------------------------------
# Conditions (checkCondition) and actions (runAction), by the codes the engine uses.
ALWAYS = 0
NOT = 128
NEVER = 128
C_MUST_EXIT = 1         # platformRequest asked the MIDlet to close first
C_GAME_LINK = 5         # GameLinkEnabled is TRUE
C_LANGUAGES = 6         # more than one language
C_ASK_LANGUAGE = 8      # sets up the language; true when the chooser must be shown
C_FREE_PLAY = 9         # mode 2
C_NO_TUTORIAL = 10      # the tutorial is not done yet
C_WON = 12
C_CAMPAIGN_LOST = 15    # campaign, the level was lost
C_MORE_STAGES = 16      # the results screen has another line to show
C_DEMO = 18             # Demo-Mode is TRUE
C_TUTORIAL = 19         # mode 0
C_RUN = 21              # a campaign run is in progress (saved progress)
C_NEW_WORLD = 23        # campaign, the next level opens a new world
C_CHALLENGE = 24        # the message shown offers a challenge (startMove)
C_WORLD_OPEN = 3        # the world under the cursor is open
C_LEVEL_OPEN = 4        # the level under the cursor is open

A_INIT = 1              # start-up resets (sparkles of the loading screens, stages, carousel, ...)
A_LOAD_LEVEL_DATA = 2   # load, resource set 8 only
A_LOAD_GAME = 3         # load with the saved game (task 1)
A_LOAD_LEVEL = 4        # load the level's resources and the level (task 8)
A_STOP_SOUNDS = 5
A_LEVEL_MUSIC = 27      # stop the sounds, start the level's track
A_MENU_MUSIC = 6        # stop the sounds, start the menu track
A_HELP_TEXT = 7         # the text panel shows the help page picked on 31/33
A_DEMO_URL = 8
A_SAVE = 13             # save the game (task 2)
A_SOUND_ON = 14
A_SOUND_OFF = 15
A_VOLUME = 16           # left/right on menu item 30
A_SOUND_TOGGLE = 59
A_LOAD = 17             # plain load
A_WORLD_STEP = 20       # left/right: world cursor
A_LEVEL_STEP = 21       # left/right: level cursor
A_GAME_URL = 22
A_RESET_GAME = 18       # load with task 16: save, drop the saved run, reload
A_LOAD_LANGUAGE = 25    # load with task 32: apply the language picked on 35, read the game link properties
A_PICK_LANGUAGE = 28    # the list on 35 starts on the current language
A_SET_LANGUAGE = 29     # apply the language (re-reads the text offsets)
A_LANGUAGE_STEP = 30    # up/down on the start-up chooser
A_FREE_SPLASH = 31      # drop the splash images
A_TUTORIAL = 33         # mode 0, cursor on level 0
A_PICK_CAMPAIGN = 34    # the play menu starts on its second item once the tutorial is done
A_START_LEVEL = 35      # set up and load the level, level clock paused
A_RESUME_LEVEL = 36
A_PAUSE_LEVEL = 37
A_STOP_LEVEL = 38
A_GAME_TICK = 39
A_END_LEVEL = 40        # score the level, advance the campaign
A_QUIT_LEVEL = 41       # score and end the run
A_AWARDS_SCROLL = 47    # per tick: the awards carousel
A_KEYS_DONE = 45        # clear held and pressed keys
A_AWARDS_RESET = 48     # carousel to page 0, "new award" marker off
A_SCORE_TABLE = 49      # left/right: the other high-score list
A_SCORES_SEEN = 50      # "new high score" marker off
A_FREE_PLAY = 52        # mode 2, cursor on the last open level
A_START_CHALLENGE = 42  # start the challenge just offered
A_NEXT_STAGE = 53       # results: next line
A_STAGE_TIMER = 54      # results: per tick, queue command 73 after 5 s
A_NEW_RUN = 62          # campaign run from the start
A_CAMPAIGN = 63         # mode 1, cursor on the last open level
A_RUN_CURSOR = 64       # cursor on the campaign's position
A_PAGE_VERSION = 65     # the page over the game is drawn for the current board

# Targets.
EXIT, SELECTED, STAY, BACK = -1, -2, -3, -4

# Special commands (never in a screen's mask).
TIMEOUT, ANY_KEY, LOADED, START_DONE, LOADED2, LEVEL_OVER, MESSAGE, STAGE_TIMEOUT = 64, 65, 67, 68, 72, 70, 71, 73

# Key commands: a key not taken by a soft key or the list is command -(game action).
KEY_UP, KEY_LEFT, KEY_RIGHT, KEY_DOWN = -1, -2, -5, -6

# ---------------------------------------------------------------------------------------------------------------
# Table 1: command kinds. Commands double as text ids (soft-key labels and menu items are getString(command)).
LEFT, RIGHT, NONE, FIRE = 0, 1, 4, 5     # NONE: slot 4, which no key reaches
ITEM = 2
KINDS = {
    0: FIRE,        # Continue
    2: LEFT,        # Previous
    3: RIGHT,       # Next
    4: FIRE,        # Yes
    5: RIGHT,       # No
    7: FIRE,        # Select
    9: RIGHT,       # Menu
    10: RIGHT,      # Back
    12: RIGHT,      # Sound (main menu)
    13: RIGHT,      # Skip
    14: FIRE,       # Next (results lines, text pages)
    15: FIRE,       # More: the text panel's own command (Effect key 15), pages down
    16: RIGHT,      # Pause (level HUD)
    19: LEFT,       # Records
    20: FIRE,       # OK (hint box)
    62: FIRE,       # Select (start-up language chooser)
    63: RIGHT,      # Exit (start-up language chooser)
}
for _c in (21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 36, 37, 38, 40, 41, 44, 45, 47, 48, 49, 50, 52):
    KINDS[_c] = ITEM

# ---------------------------------------------------------------------------------------------------------------
# Table 0: screens. The text panel of a type-1 screen shows text 88 + label (label 0: the screen's getLabel()).
SCREENS = {}


def screen(n, tick=0, exit=0, entry=0, once=0, animated=0, sound=255, time=0, type=0, panel=0, label=0):
    assert n not in SCREENS, n
    SCREENS[n] = (tick, exit, entry, once, animated, sound, time, type, panel, label)


PANEL = 1       # type: the screen has a text panel (initEffects index in `panel`), which owns command 15
OWN_LIST = 2    # type: a list with its own item count and selection (screens 31, 33, 35)
PAGE, LOW, BOX = 0, 1, 4    # text panels: big page (dialogs), low box (below a centred caption), framed page

# Panel labels: text 88 + n (texts 99-115 are taken, so the later labels use free ids).
L_SOUND = 2             # 90  sound?
L_EXIT = 3              # 91  exit?
L_QUIT_LEVEL = 4        # 92  quit the level?
L_RESTART = 5           # 93  restart the level?
L_LOST = 6              # 94  level lost
L_LOCKED = 7            # 95  level locked
L_WORLD_LOCKED = 8      # 96  world locked
L_SOUND_OFF = 9         # 97  sound stays off
L_TO_MENU = 10          # 98  back to the main menu?
L_TUTORIAL_DONE = 28    # 116 status line of 71
L_WORLD_DONE = 29       # 117 status line of 72
L_RUN_DONE = 66         # 154 status line of 67

screen(0)                                                           # start (before the splash)
screen(1, time=100)                                                 # closing: a link needs the MIDlet closed
screen(2, entry=A_STOP_SOUNDS, tick=A_LOAD_GAME)                    # loading the saved game (Continue)
screen(3, type=PANEL, panel=PAGE, label=L_SOUND_OFF)                # "No": the sound stays off
screen(4, entry=A_INIT, tick=A_LOAD_LANGUAGE)                       # first load, with the game link properties
screen(5, entry=A_STOP_SOUNDS, tick=A_LOAD_LANGUAGE)                # loading the language picked on 35
screen(6, entry=A_STOP_SOUNDS, tick=A_SAVE)                         # saving after a level
screen(7, type=PANEL, panel=PAGE, label=L_LOCKED)                   # "No": the level is locked
screen(8, entry=A_MENU_MUSIC)                                       # main menu
screen(9, entry=A_PICK_CAMPAIGN)                                    # play menu
screen(10, type=PANEL, panel=PAGE)                                  # demo: version (getLabel: versionText)
screen(11, type=PANEL, panel=LOW)                                   # message box (getLabel: the pending message)
screen(12, entry=A_INIT, tick=A_LOAD_LEVEL_DATA)                    # first load, texts once more
screen(13)                                                          # demo: where to get the full game
screen(16)                                                          # new game? (draws text 89)
screen(17, entry=A_START_LEVEL, tick=A_LOAD_LEVEL, once=A_STOP_SOUNDS)                  # loading a level
screen(18)                                                          # options
screen(19)                                                          # pause menu
screen(21, type=PANEL, panel=PAGE)                                  # level info (getLabel: buildStatusLine)
screen(22, type=PANEL, panel=LOW, label=L_EXIT)                     # exit?
screen(24, type=PANEL, panel=PAGE, label=L_WORLD_LOCKED)            # "No": the world is locked
screen(25, entry=A_STOP_SOUNDS, tick=A_SAVE)                        # saving after quitting a level
screen(27)                                                          # free play: world
screen(28)                                                          # free play: level
screen(30)                                                          # game link
screen(31, type=OWN_LIST)                                           # help topics
screen(32, type=PANEL, panel=PAGE)                                  # help page (getLabel: helpPageText)
screen(33, type=OWN_LIST)                                           # help topics over the game
screen(34, type=PANEL, panel=PAGE, once=A_HELP_TEXT)                # help page over the game
screen(35, entry=A_PICK_LANGUAGE, type=OWN_LIST)                    # language list
screen(36, entry=A_STOP_SOUNDS, tick=A_LOAD_LEVEL_DATA)             # loading the language, second pass
screen(37, entry=A_STOP_SOUNDS, tick=A_LOAD)                        # loading the language, third pass
screen(38)                                                          # start-up language chooser
screen(39, exit=A_FREE_SPLASH)                                      # splash
screen(41, type=PANEL, panel=PAGE, label=L_LOST)                    # level lost
screen(44, entry=A_RESUME_LEVEL, tick=A_GAME_TICK, exit=A_PAUSE_LEVEL, once=A_LEVEL_MUSIC)          # level HUD
screen(46, entry=A_PAGE_VERSION, type=PANEL, panel=LOW, label=L_RESTART)        # restart the level?
screen(47, entry=A_PAGE_VERSION, type=PANEL, panel=LOW, label=L_QUIT_LEVEL)     # quit the level?
screen(48, time=1000)                                               # level won: the board fades out
screen(49)                                                          # menu over the board after a lost level
screen(51, type=PANEL, panel=PAGE)                                  # level goal (getLabel: getStatusText)
screen(52, entry=A_STOP_SOUNDS, tick=A_RESET_GAME)                  # new game: the saved run is dropped
screen(53)                                                          # records
screen(54, entry=A_SCORES_SEEN, type=PANEL, panel=BOX)              # high scores
screen(55, entry=A_AWARDS_RESET, tick=A_AWARDS_SCROLL, type=PANEL, panel=LOW)   # awards
screen(56, time=10000)                                              # campaign: on to the next level
screen(57, type=PANEL, panel=LOW, label=L_TO_MENU)                  # back to the main menu?
screen(58, time=1500)                                               # goodbye (draws text 232)
screen(60, type=PANEL, panel=LOW)                                   # campaign grid (getLabel: world text)
screen(61, entry=A_NEXT_STAGE, tick=A_STAGE_TIMER)                  # tutorial results
screen(62, time=1000)                                               # level lost: banner over the board
screen(63, time=1000)                                               # level start: banner over the board
screen(64, time=1000)                                               # resume: the board under "Continue"
screen(66)                                                          # after the tutorial
screen(67, label=L_RUN_DONE)                                        # campaign complete
screen(68, type=PANEL, panel=LOW, label=L_SOUND)                    # sound?
screen(69, type=PANEL, panel=BOX)                                   # high scores over the board (describeEntries)
screen(70, entry=A_NEXT_STAGE, tick=A_STAGE_TIMER)                  # results
screen(71, label=L_TUTORIAL_DONE)                                   # tutorial complete
screen(72, label=L_WORLD_DONE)                                      # world complete
screen(73, entry=A_STOP_SOUNDS, tick=A_SAVE)                        # saving the options

# ---------------------------------------------------------------------------------------------------------------
# Scripts (targets 75..): lists of (cond, action, target); the first row whose condition holds runs. A row's
# target is a screen, another script or 0 (no transition).
SCRIPTS = {}


def script(name, *rows):
    assert name not in SCRIPTS, name
    SCRIPTS[name] = list(rows)


script('start',                 # command 68: the start-up loading is done
       (C_ASK_LANGUAGE, 0, 38),
       (C_LANGUAGES, A_SET_LANGUAGE, 12),
       (ALWAYS, A_SET_LANGUAGE, 4))
script('loaded',
       (C_DEMO, 0, 10),
       (ALWAYS, 0, 68))
script('new game',
       (C_RUN, 0, 16),
       (ALWAYS, 0, 9))
script('campaign',
       (ALWAYS, A_NEW_RUN, 'continue'))
script('continue',
       (ALWAYS, A_CAMPAIGN, 'run cursor'))
script('run cursor',
       (ALWAYS, A_RUN_CURSOR, 60))
script('level over',            # the board stays loaded: 48, 62, 41 and 49 show it
       (C_WON + NOT, 0, 62),
       (ALWAYS, 0, 48))
script('won',
       (C_TUTORIAL, A_END_LEVEL, 61),
       (ALWAYS, A_END_LEVEL, 70))
script('lost',
       (ALWAYS, A_END_LEVEL, 'after lost'))
script('after level',
       (C_TUTORIAL, 0, 71),
       (C_FREE_PLAY, 0, 28),
       (C_NEW_WORLD, 0, 72),
       (C_RUN, 0, 56),
       (ALWAYS, 0, 67))
script('after lost',
       (C_FREE_PLAY, 0, 28),
       (C_TUTORIAL, 0, 9),
       (C_CAMPAIGN_LOST, 0, 'run cursor'),
       (ALWAYS, 0, 8))
script('link',                  # after a platformRequest
       (C_MUST_EXIT, 0, 1),
       (ALWAYS, 0, 8))
script('world',
       (C_WORLD_OPEN, 0, 28),
       (ALWAYS, 0, 24))
script('level',
       (C_LEVEL_OPEN, 0, 17),
       (ALWAYS, 0, 7))
script('message ok',            # OK on a message (shown only over 44): a challenge's offer starts the challenge
       (C_CHALLENGE, A_START_CHALLENGE, 44),
       (ALWAYS, 0, 44))
script('one step',              # after a key's single step: the key no longer counts as held
       (ALWAYS, A_KEYS_DONE, 0))

# ---------------------------------------------------------------------------------------------------------------
# Table 4: (screen, command) -> cond, action, target.
T = []


def on(scr, cmd, target=0, cond=ALWAYS, action=0):
    T.append((scr, cmd, cond, action, target))


def loaded(scr, target):
    """A loading screen: startLoading queues 72 (67 while `active`, which nothing sets) when done."""
    on(scr, LOADED2, target)
    on(scr, LOADED, target)


def timed(scr, target):
    on(scr, TIMEOUT, target)


# start: splash, language, loading, sound
for s in (0, 39):
    on(s, START_DONE, 'start')
on(38, ANY_KEY, STAY, action=A_LANGUAGE_STEP)
on(38, 62, 12, action=A_SET_LANGUAGE)
on(38, 63, EXIT)
loaded(4, 12)
loaded(12, 'loaded')
on(10, 0, 68)
on(68, 4, 8, action=A_SOUND_ON)
on(68, 5, 3, action=A_SOUND_OFF)
on(3, 0, 8)

# main menu
on(8, 7, SELECTED)
on(8, 12, 68)
on(8, 22, 2, cond=C_RUN)
on(8, 23, 'new game')
on(8, 24, 30, cond=C_GAME_LINK)
on(8, 28, 31)
on(8, 34, 22)
on(8, 35, 53)
on(8, 36, 13, cond=C_DEMO)
on(8, 41, 18)
on(8, 50, 35, cond=C_LANGUAGES)

# continue: load the saved game, then the campaign grid on the run's level
loaded(2, 'continue')

# new game
on(16, 4, 52)
on(16, 5, BACK)
loaded(52, 9)
on(9, 7, SELECTED)
on(9, 10, 8)                    # not BACK: after a new game the parent is the loading screen 52, which would
                                # load again and come back here
on(9, 25, 17, action=A_TUTORIAL)
on(9, 26, 'campaign', cond=C_NO_TUTORIAL + NOT)
on(9, 27, 27, cond=C_NO_TUTORIAL + NOT, action=A_FREE_PLAY)

# campaign grid: up/down the world, left/right the level; a locked level cannot be started
on(60, KEY_UP, STAY, action=A_WORLD_STEP)
on(60, KEY_DOWN, STAY, action=A_WORLD_STEP)
on(60, KEY_LEFT, STAY, action=A_LEVEL_STEP)
on(60, KEY_RIGHT, STAY, action=A_LEVEL_STEP)
on(60, 0, 17, cond=C_LEVEL_OPEN)
on(60, 10, 8)

# free play: the world (left/right), then the level (left/right)
on(27, ANY_KEY, STAY, action=A_WORLD_STEP)
on(27, 7, 'world')
on(27, 9, 57)
on(24, 0, BACK)
on(57, 4, 8)
on(57, 5, BACK)
on(28, ANY_KEY, STAY, action=A_LEVEL_STEP)
on(28, 7, 'level')
on(28, 10, 27)
on(7, 0, BACK)

# a level
loaded(17, 51)
on(51, 0, 63)
timed(63, 44)
on(44, 16, 19)
on(44, LEVEL_OVER, 'level over')
on(44, MESSAGE, 11)
on(11, 20, 'message ok')
on(11, 3, cond=NEVER)
on(11, 12, cond=NEVER)

# pause menu
on(19, 7, SELECTED)
on(19, ANY_KEY, action=A_VOLUME)
on(19, 21, 64)
timed(64, 44)
on(19, 29, 46)
on(19, 30, STAY)
on(19, 34, 47)
on(19, 47, 33)
on(19, 49, 53)
on(47, 4, 25, action=A_QUIT_LEVEL)
on(47, 5, BACK)
loaded(25, 8)
on(46, 4, 17, action=A_STOP_LEVEL)
on(46, 5, BACK)
on(33, 7, 34)
on(33, 10, BACK)
on(34, 10, BACK)

# level over: won, the board fades out, then the results; lost, a banner, a notice, then a menu over the board
timed(48, 'won')
timed(62, 41)
on(41, 0, 49)
on(49, 7, SELECTED)
on(49, 33, 'lost')
on(49, 47, 33)
on(49, 48, 21)
on(49, 49, 69)
on(69, 0, BACK)
on(69, 14, cond=NEVER)
on(21, 10, BACK)
for s in (61, 70):
    on(s, STAGE_TIMEOUT, STAY, cond=C_MORE_STAGES, action=A_NEXT_STAGE)
    on(s, 14, STAY, cond=C_MORE_STAGES, action=A_NEXT_STAGE)
    on(s, 13, 6, cond=C_MORE_STAGES)
    on(s, 0, 6, cond=C_MORE_STAGES + NOT)
loaded(6, 'after level')
on(71, 0, 66)
on(66, 7, SELECTED)
on(66, 10, 8)
on(66, 33, 9)
on(66, 52, 27, action=A_FREE_PLAY)
on(72, 0, 56)
timed(56, 'run cursor')
on(56, 0, 'run cursor')
on(56, 10, 8)
on(67, 9, 8)
on(67, 19, 53)

# options
on(18, 7, SELECTED)
on(18, 10, 73)
on(18, ANY_KEY, action=A_VOLUME)
on(18, 30, STAY)
on(18, 37, cond=NEVER)
on(18, 38, STAY, action=A_SOUND_TOGGLE)
on(18, 40, cond=NEVER)
loaded(73, 8)

# help
on(31, 7, 32)
on(31, 10, BACK)
on(32, 10, BACK)

# records
on(53, 7, SELECTED)
on(53, 10, BACK)
on(53, 44, 55)
on(53, 45, 54)
on(54, ANY_KEY, action=A_SCORE_TABLE)
on(54, 10, BACK)
on(55, 10, BACK)
on(55, KEY_LEFT, 'one step', action=A_AWARDS_SCROLL)
on(55, KEY_RIGHT, 'one step', action=A_AWARDS_SCROLL)

# language
on(35, 7, 5)
on(35, 10, BACK)
loaded(5, 36)
loaded(36, 37)
loaded(37, 8)

# exit
on(22, 4, 58)
on(22, 5, BACK)
timed(58, EXIT)
timed(1, EXIT)

# game link and demo
on(30, 0, 'link', action=A_GAME_URL)
on(13, 0, 'link', action=A_DEMO_URL)
on(13, 12, cond=NEVER)

# ---------------------------------------------------------------------------------------------------------------


def _word(cond, action, target):
    return (cond & 0xff) | (action & 0xff) << 8 | target << 16


def tables():
    names = list(SCRIPTS)

    def target(t):
        return 75 + names.index(t) if isinstance(t, str) else t

    t0 = []
    for n in range(75):
        tick, exit, entry, once, animated, sound, time, typ, panel, label = SCREENS.get(n, (0,) * 5 + (255, 0, 0, 0, 0))
        t0.append([tick | exit << 8 | entry << 16 | once << 24, animated | sound << 8 | time << 16,
                   typ | panel << 8 | label << 16])
    t1 = [[KINDS.get(c, NONE)] for c in range(74)]
    t2, t3 = [], []
    for name in names:
        t2.append([len(t3)])
        rows = SCRIPTS[name]
        assert rows[-1][0] == ALWAYS, name
        for cond, action, tgt in rows:
            assert target(tgt) >= 0, (name, tgt)
            t3.append([_word(cond, action, target(tgt))])
    t4 = []
    seen = set()
    for scr, cmd, cond, action, tgt in T:
        assert (scr, cmd) not in seen, (scr, cmd)
        seen.add((scr, cmd))
        t4.append([scr | cmd << 16, _word(cond, action, target(tgt))])
    return [
        ([4, 4, 4], t0),
        ([1], t1),
        ([2], t2),
        ([4], t3),
        ([4, 4], t4),
        ([1], [[-1]] * 286),
        ([1], [[-1]] * 142),
        ([1], [[-1]] * 6),
        levels.level_table(),
        levels.score_table(),
    ]
