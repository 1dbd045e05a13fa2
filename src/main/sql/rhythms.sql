-- The database that DatabaseHelper copies from assets on the first run (string DBNAME).
-- build/aapt.sh turns this file into src/main/assets/<DBNAME> before aapt packs the assets.
-- Only the tables, views and columns the code reads or writes; seed: the built-in instruments.

PRAGMA user_version = 1;  -- DatabaseHelper's version, so SQLiteOpenHelper sees nothing to upgrade

CREATE TABLE Language (
    idLanguage INTEGER PRIMARY KEY,
    name TEXT,
    abr TEXT
);

-- Names shown for instrument idnames, classifications and scales, per language.
CREATE TABLE Translation (
    idLanguage INTEGER,
    identifier TEXT,
    traslation TEXT
);

CREATE TABLE Instrument (
    idInstrument INTEGER PRIMARY KEY,
    idname TEXT,
    type TEXT,                -- 'rhythm' for the drum-grid instruments
    classification TEXT,
    downloaded INTEGER DEFAULT 0,
    isverspro INTEGER DEFAULT 0,
    isnew INTEGER DEFAULT 0,
    url TEXT,
    urlsample TEXT,
    urlimage TEXT,
    urlnotefiles TEXT,
    `order` INTEGER DEFAULT 0,
    gain REAL DEFAULT 1
);

CREATE VIEW RhythmInstrumentView AS SELECT * FROM Instrument WHERE type = 'rhythm';

-- audiofile: for a built-in instrument the res/raw name (InstrumentKeys.toSoundName), else the
-- name of a .wav in the private "rhythms" folder.
CREATE TABLE InstrumentAudioFile (
    idInstrument INTEGER,
    audiofile TEXT
);

-- Note samples of melodic instruments (looked up under instrument 1, Pitch.findFile).
CREATE TABLE NoteFile (
    idNote INTEGER,
    idInstrument INTEGER,
    audiofile TEXT
);

CREATE TABLE Rhythm (
    idRhythm INTEGER PRIMARY KEY,
    idname TEXT,
    name TEXT,
    datetime TEXT,
    isbuyed TEXT,
    bpm INTEGER,
    beatd INTEGER,
    beatn INTEGER,
    favorite TEXT,
    downloaded INTEGER DEFAULT 0,
    isverspro INTEGER DEFAULT 0,
    isnew INTEGER DEFAULT 0,
    size INTEGER,
    author TEXT,
    origin TEXT,
    hidden INTEGER DEFAULT 0,
    orderindex INTEGER DEFAULT 0,
    gender TEXT,
    sampleurl TEXT,
    instrumentlist TEXT,
    positionMultiplier INTEGER DEFAULT 1
);

CREATE TABLE RhythmInstrument (
    idInstrument INTEGER,
    idRhythm INTEGER,
    position INTEGER,
    volume REAL
);

CREATE TABLE RhythmInstrumentChannel (
    idRhythmInstrumentChannel INTEGER PRIMARY KEY,
    idInstrument INTEGER,
    idRhythm INTEGER,
    mute INTEGER,
    solo INTEGER,
    volume REAL
);

-- Instruments a catalog rhythm allows for its melody/chord parts.
CREATE TABLE InstrumentGenre (
    idnameR TEXT,
    idnameI TEXT,
    usage TEXT,
    required INTEGER
);

-- Melodies, chords and scales: the code reads and writes them; none are shipped.
CREATE TABLE Scale (
    idScale INTEGER,
    idname TEXT,
    keyNoteId INTEGER
);

-- The notes of each scale and key, with their names in each language (abr).
CREATE TABLE ScaleNoteView (
    abr TEXT,
    idScale INTEGER,
    keyNoteId INTEGER,
    idNote INTEGER,
    selectedName INTEGER,
    idnamea TEXT,
    idnameb TEXT,
    namea TEXT,
    nameb TEXT,
    pitch INTEGER,
    octave INTEGER
);

CREATE TABLE Melody (
    idMelody INTEGER PRIMARY KEY,
    idScale INTEGER,
    keyNoteId INTEGER,
    name TEXT,
    datetime TEXT,
    isbuyed TEXT,
    idInstrument INTEGER,
    bpm INTEGER,
    favorite TEXT,
    size INTEGER,
    author TEXT,
    origin TEXT,
    downloaded INTEGER DEFAULT 0,
    verspro INTEGER DEFAULT 0,
    new INTEGER DEFAULT 0,
    hidden INTEGER DEFAULT 0,
    isChord INTEGER DEFAULT 0
);

CREATE TABLE MelodyNote (
    idReference INTEGER,
    position INTEGER,
    idNote INTEGER,
    volume REAL,
    size INTEGER
);

-- Seed ------------------------------------------------------------------------------------------

INSERT INTO Language (idLanguage, name, abr) VALUES (1, 'English', 'en');

-- The built-in instruments (InstrumentKeys), bundled and so downloaded. Ids the code names:
-- 6, 7, 5 are the editor's default rows (RhythmInstrumentList.defaultIds), 8 the metronome
-- (AudioPlayer).
INSERT INTO Instrument (idInstrument, idname, type, classification, downloaded, url, urlsample, urlimage, urlnotefiles, `order`, gain) VALUES
    (1, 'piano', 'melody', 'melodic', 1, '', '', '', '', 1, 1),
    (2, 'bass',  'melody', 'melodic', 1, '', '', '', '', 2, 1),
    (3, 'pad',   'melody', 'melodic', 1, '', '', '', '', 3, 1),
    (4, 'AK',    'rhythm', 'drums',   1, '', '', '', '', 4, 1),
    (5, 'K',     'rhythm', 'drums',   1, '', '', '', '', 5, 1),
    (6, 'H',     'rhythm', 'drums',   1, '', '', '', '', 6, 1),
    (7, 'S',     'rhythm', 'drums',   1, '', '', '', '', 7, 1),
    (8, 'PC',    'rhythm', 'percussion', 1, '', '', '', '', 8, 1),
    (9, 'AS',    'rhythm', 'drums',   1, '', '', '', '', 9, 1),
    (10, 'AH',   'rhythm', 'drums',   1, '', '', '', '', 10, 1);

-- res/raw/<name>.wav: the drum keys use the name as it is, the melodic keys get "<key>_" before it.
INSERT INTO InstrumentAudioFile (idInstrument, audiofile) VALUES
    (1, 'c4'), (2, 'c2'), (3, 'c4'),
    (4, 'ak'), (5, 'k'), (6, 'h'), (7, 's'), (8, 'pc'), (9, 'as'), (10, 'ah');

INSERT INTO Translation (idLanguage, identifier, traslation) VALUES
    (1, 'piano', 'Piano'),
    (1, 'bass', 'Bass'),
    (1, 'pad', 'Pad'),
    (1, 'AK', 'Acoustic kick'),
    (1, 'K', 'Kick'),
    (1, 'H', 'Hi-hat'),
    (1, 'S', 'Snare'),
    (1, 'PC', 'Clave'),
    (1, 'AS', 'Acoustic snare'),
    (1, 'AH', 'Acoustic hi-hat'),
    (1, 'melodic', 'Melodic'),
    (1, 'drums', 'Drums'),
    (1, 'percussion', 'Percussion');
