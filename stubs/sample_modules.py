"""Stand-in for the maker's module registry: builds small sample modules.

Every text here was written for this project in plain words; none of it is taken
from a published Bible translation or module. The SQLite tables follow the
columns that the program's own queries read (verses, books, info, commentaries,
dictionary, cross_references, subheadings, reading_plan, ...).
"""

import io
import json
import os
import re
import sqlite3
import tempfile
import zipfile

UPDATED = "2026-01-15"
ZIP_TIME = (2026, 1, 15, 0, 0, 0)

# book number, short name, long name, colour
BOOKS = [
    (10, "Gen", "Genesis", "#ccccff"),
    (230, "Ps", "Psalms", "#ffcc99"),
    (470, "Mt", "Matthew", "#ff9fb4"),
    (500, "Jn", "John", "#ff9fb4"),
]

# "word{7225}" gives word<S>7225</S>; "word{3056:N-NSM}" adds <m>N-NSM</m>.
VERSES = {
    (10, 1): [
        "When everything began{7225}, God{430} brought{1254} the skies{8064} and the land{776} into being.",
        "The land had no shape and held nothing; darkness{2822} lay over the deep, and the Spirit{7307} of God{430} moved above the waters{4325}.",
        "Then God{430} spoke{559}: \u201cLet there be light{216},\u201d and light{216} came.<f>[1]</f>",
        "God{430} looked at{7200} the light{216} and found it good{2896}, and he set{914} the light apart from the darkness{2822}.",
        "God called the light Day{3117} and the darkness Night{3915}. Evening{6153} came and morning{1242} came: that was the first day{3117}.<pb/>",
        "God{430} said{559}: \u201cLet a wide dome{7549} stand between the waters{4325}, to part water from water.\u201d",
        "So God made the dome{7549} and split the water under it from the water above it, and it was so.",
        "God called the dome Sky{8064}. Evening came and morning came: the second day.<pb/>",
        "God said: \u201cLet the water under the sky gather into one place, so that dry ground can be seen,\u201d and it happened.",
        "God called the dry ground Land{776} and the gathered water Seas. God saw{7200} that it was good{2896}.<f>[2]</f>",
    ],
    (230, 23): [
        "<t>A song of David.</t><br/>The LORD{3068} cares for me as a shepherd{7462} cares for sheep; I will have everything I need{2637}.",
        "He lets me lie down in green grass{1877} and leads me beside calm{4496} water.",
        "He brings my life{5315} back{7725}. He guides me along right{6664} paths for the sake of his name{8034}.",
        "Even when I walk through the darkest valley{6757}, I am not afraid of harm{7451}, because you are with me; your rod{7626} and your staff{4938} make me feel safe.",
        "You set a table{7979} for me while my enemies watch. You pour oil{8081} on my head; my cup{3563} is more than full.",
        "Goodness{2896} and kind love{2617} will surely follow me all my life, and I will live in the house{1004} of the LORD{3068} for ever.",
    ],
    (470, 5): [
        "When Jesus{2424} saw the crowds, he went up the hill{3735} and sat down, and his followers{3101} came to him.",
        "He began to teach them, saying:",
        "<J>\u201cHappy{3107:A-NPM} are those who know they are poor{4434} in spirit{4151}, for the kingdom{932:N-NSF} of heaven{3772} belongs to them.</J>",
        "<J>Happy{3107} are those who grieve{3996}, for they will be comforted{3870}.</J>",
        "<J>Happy{3107} are the gentle{4239}, for the earth{1093} will be theirs{2816}.</J>",
        "<J>Happy{3107} are those who hunger{3983} and thirst{1372} to do what is right{1343}, for they will be filled{5526}.</J>",
        "<J>Happy are the merciful{1655}, for mercy{1653} will be shown to them.</J>",
        "<J>Happy are those whose hearts{2588} are clean{2513}, for they will see{3708} God{2316}.</J>",
        "<J>Happy are those who make peace{1518}, for they will be called children{5207} of God{2316}.</J>",
        "<J>Happy are those who are hunted down{1377} for doing right{1343}, for the kingdom{932} of heaven{3772} belongs to them.</J>",
        "<J>Happy are you when people insult you, chase you and tell all kinds of lies about you because of me.</J>",
        "<J>Be glad and full of joy, for a great reward waits for you in heaven{3772}; the prophets before you were treated the same way.\u201d</J>",
    ],
    (500, 1): [
        "At the beginning{746:N-DSF} the Word{3056:N-NSM} already was; the Word{3056} was with God{2316:N-ASM}, and the Word{3056} was God{2316:N-NSM}.",
        "He was with God{2316} from the start{746}.",
        "Through him all things came to be; not one thing that exists came to be without him.",
        "In him was life{2222:N-NSF}, and that life{2222} was the light{5457:N-NSN} of people{444:N-GPM}.",
        "The light{5457} shines{5316:V-PAI-3S} in the darkness{4653:N-DSF}, and the darkness{4653} has not overcome it.<f>[1]</f>",
        "A man{444} came, sent from God{2316}; his name was John{2491:N-NSM}.",
        "He came as a witness, to testify{3140:V-AAS-3S} about the light{5457}, so that everyone might believe{4100} through him.",
        "He himself was not the light{5457}; he came to speak up for the light.",
        "The true light{5457}, which gives light to every person, was coming into the world{2889:N-ASM}.",
        "He was in the world{2889}, and the world came to be through him, yet the world did not know him.",
        "He came to what was his own, and his own people did not welcome him.",
        "But to all who did welcome him, who trusted{4100} in his name, he gave the right to become children of God{2316}.",
        "They were born not from blood, nor from the wish of the body, nor from a human choice, but from God{2316}.<pb/>",
        "The Word{3056} became flesh{4561:N-NSF} and lived among us. We saw his glory{1391:N-ASF}, the glory of the only Son{5207} from the Father{3962}, full of grace{5485} and truth{225}.<f>[2]</f>",
    ],
    (500, 2): [
        "Two days later there was a wedding{1062} at Cana{2580} in Galilee, and the mother{3384} of Jesus{2424} was there.",
        "Jesus{2424} and his followers{3101} had also been invited.",
        "When the wine{3631} ran out, his mother said to him, \u201cThey have no more wine{3631}.\u201d",
        "Jesus answered, <J>\u201cDear woman, why bring this to me? My time has not come yet.\u201d</J>",
        "His mother told the servants, \u201cDo whatever he tells you.\u201d",
        "Six stone water jars stood nearby, the kind used for washing rites, each holding a large amount.",
        "Jesus said to them, <J>\u201cFill the jars with water{5204}.\u201d</J> So they filled them to the top.",
        "Then he told them, <J>\u201cNow draw some out and take it to the man in charge of the feast.\u201d</J> They did so.",
        "The man in charge tasted the water{5204} that had turned into wine{3631}. He did not know where it came from, though the servants knew. He called the groom over",
        "and said, \u201cPeople usually serve the best wine first and the cheaper wine once the guests have drunk a lot; but you have kept the best until now.\u201d",
        "This, at Cana{2580} in Galilee, was the first of the signs{4592} Jesus did. It showed his glory{1391}, and his followers believed{4100} in him.",
    ],
}

INTRODUCTIONS = [
    (0, "<p>A small sample Bible written in plain words for testing. It holds a few chapters only.</p>"),
    (10, "<p>Genesis tells how the world began and how God made a people for himself.</p>"),
    (500, "<p>John presents Jesus as the Word who came into the world, told through a set of signs.</p>"),
]

STORIES = [
    (10, 1, 1, "God makes the world"),
    (230, 23, 1, "The caring shepherd"),
    (470, 5, 1, "Teaching on the hill"),
    (500, 1, 1, "The Word becomes a person"),
    (500, 2, 1, "Water turned into wine"),
]

# book, chapter from, verse from, chapter to, verse to, marker, text
FOOTNOTES = [
    (10, 1, 3, 1, 3, "[1]", "A short command in the original; it could also be put as \u201cLight, be!\u201d"),
    (10, 1, 10, 1, 10, "[2]", "The word for land can also mean earth or country."),
    (500, 1, 5, 1, 5, "[1]", "Or: has not grasped it. The verb can mean to seize or to understand."),
    (500, 1, 14, 1, 14, "[2]", "Lived among us: literally, pitched a tent among us."),
]

# book, chapter from, verse from, chapter to, verse to, is_preceding, text
COMMENTS = [
    (10, 1, 1, 1, 1, 0, "<p>The book opens with God alone as the maker of all things. <a href=\"B:500 1:1\">John 1:1</a> takes up these first words. <a href=\"https://www.example.org/notes/creation\">Notes on the creation account</a>.</p>"),
    (10, 1, 3, 1, 5, 0, "<p>Light comes first, before sun or stars, and each day closes with evening and then morning.</p>"),
    (10, 1, 6, 1, 10, 0, "<p>On the second and third days God sorts the waters and lets dry land appear.</p>"),
    (230, 23, 1, 23, 3, 1, "<p>The psalm pictures God as a shepherd who feeds, leads and restores.</p>"),
    (230, 23, 4, 23, 6, 0, "<p>The picture turns to a host who keeps his guest safe and welcomes him for good.</p>"),
    (470, 5, 3, 5, 12, 0, "<p>Each saying turns ordinary ideas of success upside down: those who seem to lose are the ones who are truly well off.</p>"),
    (500, 1, 1, 1, 5, 0, "<p>John begins where <a href=\"B:10 1:1\">Genesis 1:1</a> begins, and names the Word as present before anything was made.</p>"),
    (500, 1, 14, 1, 14, 0, "<p>The high point of the opening: the Word takes on a human life.</p>"),
    (500, 2, 1, 2, 11, 0, "<p>The first sign takes place at a family celebration and shows plenty where there was lack.</p>"),
]

SUBHEADINGS = [
    (10, 1, 1, 1, "The first day"),
    (10, 1, 6, 1, "The second day"),
    (10, 1, 9, 1, "Land and sea"),
    (230, 23, 1, 1, "The shepherd"),
    (230, 23, 5, 1, "The host"),
    (470, 5, 3, 1, "Who is truly happy"),
    (470, 5, 11, 1, "When people mistreat you"),
    (500, 1, 1, 1, "Prologue"),
    (500, 1, 1, 2, "The Word"),
    (500, 1, 6, 1, "A witness named John"),
    (500, 1, 14, 1, "The Word made flesh"),
    (500, 2, 1, 1, "A wedding"),
]

# book, chapter, verse, verse_end, book_to, chapter_to, verse_to_start, verse_to_end, votes
CROSS_REFERENCES = [
    (500, 1, 1, 0, 10, 1, 1, 0, 30),
    (500, 1, 3, 0, 10, 1, 1, 0, 20),
    (500, 1, 4, 5, 10, 1, 3, 5, 15),
    (10, 1, 1, 0, 500, 1, 1, 3, 30),
    (10, 1, 3, 0, 500, 1, 4, 5, 15),
    (500, 1, 14, 0, 500, 2, 11, 0, 10),
    (500, 2, 11, 0, 500, 1, 14, 0, 10),
    (230, 23, 5, 0, 470, 5, 6, 0, 5),
    (470, 5, 6, 0, 230, 23, 5, 0, 5),
]

# day, evening, item, book, start chapter, start verse, end chapter, end verse
READING_PLAN = [
    (1, 0, 1, 10, 1, 1, 1, 0),
    (2, 0, 1, 230, 23, 1, 23, 0),
    (3, 0, 1, 470, 5, 1, 5, 12),
    (3, 1, 1, 500, 1, 1, 1, 5),
    (4, 0, 1, 500, 1, 1, 1, 0),
    (5, 0, 1, 500, 2, 1, 2, 0),
]

# Strong's number, lexeme, transliteration, gloss
LEXICON = [
    ("H7225", "\u05e8\u05b5\u05d0\u05e9\u05c1\u05b4\u05d9\u05ea", "reshit", "beginning, first part"),
    ("H430", "\u05d0\u05b1\u05dc\u05b9\u05d4\u05b4\u05d9\u05dd", "elohim", "God; also gods"),
    ("H1254", "\u05d1\u05bc\u05b8\u05e8\u05b8\u05d0", "bara", "to create, to shape"),
    ("H8064", "\u05e9\u05c1\u05b8\u05de\u05b7\u05d9\u05b4\u05dd", "shamayim", "sky, heavens"),
    ("H776", "\u05d0\u05b6\u05e8\u05b6\u05e5", "erets", "earth, land, country"),
    ("H2822", "\u05d7\u05b9\u05e9\u05c1\u05b6\u05da\u05b0", "choshek", "darkness"),
    ("H7307", "\u05e8\u05d5\u05bc\u05d7\u05b7", "ruach", "wind, breath, spirit"),
    ("H4325", "\u05de\u05b7\u05d9\u05b4\u05dd", "mayim", "water, waters"),
    ("H559", "\u05d0\u05b8\u05de\u05b7\u05e8", "amar", "to say, to speak"),
    ("H216", "\u05d0\u05d5\u05b9\u05e8", "or", "light"),
    ("H7200", "\u05e8\u05b8\u05d0\u05b8\u05d4", "raah", "to see, to look at"),
    ("H2896", "\u05d8\u05d5\u05b9\u05d1", "tov", "good, pleasant"),
    ("H914", "\u05d1\u05bc\u05b8\u05d3\u05b7\u05dc", "badal", "to divide, to set apart"),
    ("H3117", "\u05d9\u05d5\u05b9\u05dd", "yom", "day"),
    ("H3915", "\u05dc\u05b7\u05d9\u05b0\u05dc\u05b8\u05d4", "laylah", "night"),
    ("H6153", "\u05e2\u05b6\u05e8\u05b6\u05d1", "erev", "evening"),
    ("H1242", "\u05d1\u05bc\u05b9\u05e7\u05b6\u05e8", "boqer", "morning"),
    ("H7549", "\u05e8\u05b8\u05e7\u05b4\u05d9\u05e2\u05b7", "raqia", "expanse, dome"),
    ("H3068", "\u05d9\u05b0\u05d4\u05d5\u05b8\u05d4", "YHWH", "the personal name of God, usually shown as LORD"),
    ("H7462", "\u05e8\u05b8\u05e2\u05b8\u05d4", "raah", "to tend a flock, to shepherd"),
    ("H2637", "\u05d7\u05b8\u05e1\u05b5\u05e8", "chaser", "to lack, to be without"),
    ("H1877", "\u05d3\u05bc\u05b6\u05e9\u05c1\u05b6\u05d0", "deshe", "fresh grass"),
    ("H4496", "\u05de\u05b0\u05e0\u05d5\u05bc\u05d7\u05b8\u05d4", "menuchah", "rest, quiet place"),
    ("H5315", "\u05e0\u05b6\u05e4\u05b6\u05e9\u05c1", "nephesh", "life, soul, self"),
    ("H7725", "\u05e9\u05c1\u05d5\u05bc\u05d1", "shuv", "to turn back, to restore"),
    ("H6664", "\u05e6\u05b6\u05d3\u05b6\u05e7", "tsedeq", "rightness, justice"),
    ("H8034", "\u05e9\u05c1\u05b5\u05dd", "shem", "name"),
    ("H6757", "\u05e6\u05b7\u05dc\u05b0\u05de\u05b8\u05d5\u05b6\u05ea", "tsalmavet", "deep darkness, shadow of death"),
    ("H7451", "\u05e8\u05b7\u05e2", "ra", "bad, harm, evil"),
    ("H7626", "\u05e9\u05c1\u05b5\u05d1\u05b6\u05d8", "shevet", "rod, staff; tribe"),
    ("H4938", "\u05de\u05b4\u05e9\u05c1\u05b0\u05e2\u05b6\u05e0\u05b6\u05ea", "mishenet", "staff, support"),
    ("H7979", "\u05e9\u05c1\u05bb\u05dc\u05b0\u05d7\u05b8\u05df", "shulchan", "table"),
    ("H8081", "\u05e9\u05c1\u05b6\u05de\u05b6\u05df", "shemen", "oil"),
    ("H3563", "\u05db\u05bc\u05d5\u05b9\u05e1", "kos", "cup"),
    ("H2617", "\u05d7\u05b6\u05e1\u05b6\u05d3", "chesed", "steadfast love, kindness"),
    ("H1004", "\u05d1\u05bc\u05b7\u05d9\u05b4\u05ea", "bayit", "house, household"),
    ("G746", "\u1f00\u03c1\u03c7\u03ae", "arche", "beginning, origin; ruler"),
    ("G3056", "\u03bb\u03cc\u03b3\u03bf\u03c2", "logos", "word, message, reason"),
    ("G2316", "\u03b8\u03b5\u03cc\u03c2", "theos", "God, a god"),
    ("G2222", "\u03b6\u03c9\u03ae", "zoe", "life"),
    ("G5457", "\u03c6\u1ff6\u03c2", "phos", "light"),
    ("G5316", "\u03c6\u03b1\u03af\u03bd\u03c9", "phaino", "to shine, to appear"),
    ("G4653", "\u03c3\u03ba\u03bf\u03c4\u03af\u03b1", "skotia", "darkness"),
    ("G444", "\u1f04\u03bd\u03b8\u03c1\u03c9\u03c0\u03bf\u03c2", "anthropos", "human being, person"),
    ("G2491", "\u1f38\u03c9\u03ac\u03bd\u03bd\u03b7\u03c2", "Ioannes", "John"),
    ("G3140", "\u03bc\u03b1\u03c1\u03c4\u03c5\u03c1\u03ad\u03c9", "martureo", "to bear witness, to testify"),
    ("G4100", "\u03c0\u03b9\u03c3\u03c4\u03b5\u03cd\u03c9", "pisteuo", "to believe, to trust"),
    ("G2889", "\u03ba\u03cc\u03c3\u03bc\u03bf\u03c2", "kosmos", "world, order"),
    ("G4561", "\u03c3\u03ac\u03c1\u03be", "sarx", "flesh, body, human nature"),
    ("G1391", "\u03b4\u03cc\u03be\u03b1", "doxa", "glory, honour, splendour"),
    ("G5207", "\u03c5\u1f31\u03cc\u03c2", "huios", "son"),
    ("G3962", "\u03c0\u03b1\u03c4\u03ae\u03c1", "pater", "father"),
    ("G5485", "\u03c7\u03ac\u03c1\u03b9\u03c2", "charis", "grace, favour, kindness"),
    ("G225", "\u1f00\u03bb\u03ae\u03b8\u03b5\u03b9\u03b1", "aletheia", "truth"),
    ("G2424", "\u1f38\u03b7\u03c3\u03bf\u1fe6\u03c2", "Iesous", "Jesus"),
    ("G3735", "\u1f44\u03c1\u03bf\u03c2", "oros", "mountain, hill"),
    ("G3101", "\u03bc\u03b1\u03b8\u03b7\u03c4\u03ae\u03c2", "mathetes", "disciple, learner"),
    ("G3107", "\u03bc\u03b1\u03ba\u03ac\u03c1\u03b9\u03bf\u03c2", "makarios", "blessed, happy"),
    ("G4434", "\u03c0\u03c4\u03c9\u03c7\u03cc\u03c2", "ptochos", "poor, needy"),
    ("G4151", "\u03c0\u03bd\u03b5\u1fe6\u03bc\u03b1", "pneuma", "spirit, wind, breath"),
    ("G932", "\u03b2\u03b1\u03c3\u03b9\u03bb\u03b5\u03af\u03b1", "basileia", "kingdom, reign"),
    ("G3772", "\u03bf\u1f50\u03c1\u03b1\u03bd\u03cc\u03c2", "ouranos", "heaven, sky"),
    ("G3996", "\u03c0\u03b5\u03bd\u03b8\u03ad\u03c9", "pentheo", "to mourn, to grieve"),
    ("G3870", "\u03c0\u03b1\u03c1\u03b1\u03ba\u03b1\u03bb\u03ad\u03c9", "parakaleo", "to comfort, to urge"),
    ("G4239", "\u03c0\u03c1\u03b1\u0390\u03c2", "praus", "gentle, meek"),
    ("G2816", "\u03ba\u03bb\u03b7\u03c1\u03bf\u03bd\u03bf\u03bc\u03ad\u03c9", "kleronomeo", "to inherit"),
    ("G1093", "\u03b3\u1fc6", "ge", "earth, land"),
    ("G3983", "\u03c0\u03b5\u03b9\u03bd\u03ac\u03c9", "peinao", "to be hungry"),
    ("G1372", "\u03b4\u03b9\u03c8\u03ac\u03c9", "dipsao", "to be thirsty"),
    ("G1343", "\u03b4\u03b9\u03ba\u03b1\u03b9\u03bf\u03c3\u03cd\u03bd\u03b7", "dikaiosune", "righteousness, justice"),
    ("G5526", "\u03c7\u03bf\u03c1\u03c4\u03ac\u03b6\u03c9", "chortazo", "to fill, to satisfy"),
    ("G1655", "\u1f10\u03bb\u03b5\u03ae\u03bc\u03c9\u03bd", "eleemon", "merciful"),
    ("G1653", "\u1f10\u03bb\u03b5\u03ad\u03c9", "eleeo", "to show mercy"),
    ("G2588", "\u03ba\u03b1\u03c1\u03b4\u03af\u03b1", "kardia", "heart"),
    ("G2513", "\u03ba\u03b1\u03b8\u03b1\u03c1\u03cc\u03c2", "katharos", "clean, pure"),
    ("G3708", "\u1f41\u03c1\u03ac\u03c9", "horao", "to see"),
    ("G1518", "\u03b5\u1f30\u03c1\u03b7\u03bd\u03bf\u03c0\u03bf\u03b9\u03cc\u03c2", "eirenopoios", "peacemaker"),
    ("G1377", "\u03b4\u03b9\u03ce\u03ba\u03c9", "dioko", "to pursue, to persecute"),
    ("G1062", "\u03b3\u03ac\u03bc\u03bf\u03c2", "gamos", "wedding, marriage"),
    ("G2580", "\u039a\u03b1\u03bd\u03ac", "Kana", "Cana, a village in Galilee"),
    ("G3384", "\u03bc\u03ae\u03c4\u03b7\u03c1", "meter", "mother"),
    ("G3631", "\u03bf\u1f36\u03bd\u03bf\u03c2", "oinos", "wine"),
    ("G5204", "\u1f55\u03b4\u03c9\u03c1", "hudor", "water"),
    ("G4592", "\u03c3\u03b7\u03bc\u03b5\u1fd6\u03bf\u03bd", "semeion", "sign, miracle"),
]

# indication, applicable_to, meaning
MORPHOLOGY = [
    ("N", "", "noun"),
    ("A", "", "adjective"),
    ("V", "", "verb"),
    ("-NSM", "N", "nominative singular masculine"),
    ("-NSF", "N", "nominative singular feminine"),
    ("-NSN", "N", "nominative singular neuter"),
    ("-ASM", "N", "accusative singular masculine"),
    ("-ASF", "N", "accusative singular feminine"),
    ("-DSF", "N", "dative singular feminine"),
    ("-GPM", "N", "genitive plural masculine"),
    ("-NPM", "A", "nominative plural masculine"),
    ("-PAI", "V", "present active indicative"),
    ("-AAS", "V", "aorist active subjunctive"),
    ("-3S", "", "third person singular"),
]

COGNATES = [(1, "G1653"), (1, "G1655"), (2, "G5457"), (2, "G5316")]

DICTIONARY = [
    ("Cana", "A small village in Galilee, known from the wedding story in John 2."),
    ("Galilee", "The northern region of the land, around a large freshwater lake."),
    ("Kingdom of heaven", "God's rule, present now and still to come in full."),
    ("Light", "Brightness that lets things be seen; often a picture of truth and life. <a href=\"https://www.example.org/words/light\">More about light</a>"),
    ("Mercy", "Kindness shown to someone who has no claim on it."),
    ("Psalm", "A song or prayer meant to be sung, many of them linked with David."),
    ("Shepherd", "A person who tends sheep; a common picture of a caring leader."),
    ("Spirit", "Breath or wind; also the living presence of God."),
    ("Wine", "A drink made from grapes, a sign of joy at feasts."),
    ("Word", "Something spoken; in John 1 a title for the one through whom all was made."),
]

# variation, standard form
WORD_FORMS = [
    ("made", "make"), ("brought", "bring"), ("skies", "sky"), ("waters", "water"),
    ("said", "say"), ("spoke", "speak"), ("saw", "see"), ("called", "call"),
    ("came", "come"), ("followers", "follower"), ("hearts", "heart"),
    ("children", "child"), ("signs", "sign"), ("jars", "jar"), ("believed", "believe"),
    ("lies", "lie"), ("shines", "shine"), ("comforted", "comfort"), ("filled", "fill"),
    ("lived", "live"), ("servants", "servant"), ("prophets", "prophet"),
    ("enemies", "enemy"), ("paths", "path"), ("gathered", "gather"),
]


def verse_markup(text, strong=True):
    def repl(match):
        if not strong:
            return ""
        number, _, morph = match.group(1).partition(":")
        return f"<S>{number}</S>" + (f"<m>{morph}</m>" if morph else "")
    text = re.sub(r"\{([0-9]+(?::[A-Z0-9-]+)?)\}", repl, text)
    if not strong:
        text = re.sub(r"<f>[^<]*</f>", "", text)
    return text


def create_db(path, statements):
    con = sqlite3.connect(path)
    for sql, rows in statements:
        if rows is None:
            con.execute(sql)
        else:
            con.executemany(sql, rows)
    con.commit()
    con.close()


def info_table(values):
    return [
        ("CREATE TABLE info (name TEXT, value TEXT)", None),
        ("INSERT INTO info (name, value) VALUES (?, ?)", list(values.items())),
    ]


def bible_db(path, strong):
    verses = [
        (book, chapter, number, verse_markup(text, strong))
        for (book, chapter), texts in VERSES.items()
        for number, text in enumerate(texts, 1)
    ]
    info = {
        "description": "Sample Plain-Words Bible" + ("" if strong else " (plain text)"),
        "detailed_info": "<p>Sample chapters written for testing in plain modern English.</p>",
        "language": "en",
        "chapter_string": "Chapter %s",
        "chapter_string_ps": "Psalm %s",
        "russian_numbering": "false",
        "strong_numbers": "true" if strong else "false",
        "right_to_left": "false",
    }
    create_db(path, info_table(info) + [
        ("CREATE TABLE books (book_color TEXT, book_number NUMERIC, short_name TEXT, long_name TEXT)", None),
        ("INSERT INTO books VALUES (?, ?, ?, ?)", [(c, n, s, l) for n, s, l, c in BOOKS]),
        ("CREATE TABLE books_all (book_color TEXT, book_number NUMERIC, short_name TEXT, long_name TEXT, is_present NUMERIC)", None),
        ("INSERT INTO books_all VALUES (?, ?, ?, ?, 1)", [(c, n, s, l) for n, s, l, c in BOOKS]),
        ("CREATE TABLE verses (book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT)", None),
        ("INSERT INTO verses VALUES (?, ?, ?, ?)", verses),
        ("CREATE UNIQUE INDEX verses_index ON verses (book_number, chapter, verse)", None),
        ("CREATE TABLE introductions (book_number NUMERIC, introduction TEXT)", None),
        ("INSERT INTO introductions VALUES (?, ?)", INTRODUCTIONS),
        ("CREATE TABLE stories (book_number NUMERIC, chapter NUMERIC, verse NUMERIC, order_if_several NUMERIC, title TEXT)", None),
        ("INSERT INTO stories VALUES (?, ?, ?, 1, ?)", STORIES),
    ])


def commentaries_db(path, info, rows):
    create_db(path, info_table(info) + [
        ("CREATE TABLE commentaries (book_number NUMERIC, chapter_number_from NUMERIC, verse_number_from NUMERIC, "
         "chapter_number_to NUMERIC, verse_number_to NUMERIC, marker TEXT, text TEXT, is_preceding NUMERIC)", None),
        ("INSERT INTO commentaries VALUES (?, ?, ?, ?, ?, ?, ?, ?)", rows),
    ])


def lexicon_db(path):
    create_db(path, info_table({
        "description": "Sample Strong's Lexicon",
        "language": "en",
        "type": "strong lexicon",
        "is_strong": "true",
    }) + [
        ("CREATE TABLE dictionary (topic TEXT, definition TEXT, lexeme TEXT, transliteration TEXT, short_definition TEXT)", None),
        ("INSERT INTO dictionary VALUES (?, ?, ?, ?, ?)", [
            (topic, f"<p><b>{lexeme}</b> <i>{translit}</i></p><p>{gloss}.</p>", lexeme, translit, gloss)
            for topic, lexeme, translit, gloss in LEXICON
        ]),
        ("CREATE TABLE morphology_indications (indication TEXT, applicable_to TEXT, meaning TEXT, language TEXT)", None),
        ("INSERT INTO morphology_indications VALUES (?, ?, ?, 'en')", MORPHOLOGY),
        ("CREATE TABLE cognate_strong_numbers (group_id NUMERIC, strong_number TEXT)", None),
        ("INSERT INTO cognate_strong_numbers VALUES (?, ?)", COGNATES),
    ])


def dictionary_db(path):
    create_db(path, info_table({
        "description": "Sample Bible Words Dictionary",
        "language": "en",
        "type": "explanatory",
    }) + [
        ("CREATE TABLE dictionary (topic TEXT, definition TEXT)", None),
        ("INSERT INTO dictionary VALUES (?, ?)", [(t, f"<p>{d}</p>") for t, d in DICTIONARY]),
    ])


def word_forms_db(path):
    create_db(path, info_table({"description": "Sample English word forms", "language": "en"}) + [
        ("CREATE TABLE dictionary (topic TEXT, definition TEXT)", None),
        ("CREATE TABLE words (variation TEXT, standard_form TEXT)", None),
        ("INSERT INTO words VALUES (?, ?)", WORD_FORMS),
    ])


def cross_references_db(path):
    create_db(path, info_table({"description": "Sample Cross References", "russian_numbering": "false"}) + [
        ("CREATE TABLE cross_references (book NUMERIC, chapter NUMERIC, verse NUMERIC, verse_end NUMERIC, book_to NUMERIC, "
         "chapter_to NUMERIC, verse_to_start NUMERIC, verse_to_end NUMERIC, votes NUMERIC)", None),
        ("INSERT INTO cross_references VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", CROSS_REFERENCES),
        ("CREATE INDEX book_and_chapter ON cross_references(book, chapter)", None),
    ])


def subheadings_db(path):
    create_db(path, info_table({"description": "Sample Subheadings", "language": "en"}) + [
        ("CREATE TABLE subheadings (book_number NUMERIC, chapter NUMERIC, verse NUMERIC, order_if_several NUMERIC, subheading TEXT)", None),
        ("INSERT INTO subheadings VALUES (?, ?, ?, ?, ?)", SUBHEADINGS),
    ])


def reading_plan_db(path):
    create_db(path, info_table({"description": "Sample Five-Day Reading Plan", "language": "en", "russian_numbering": "false"}) + [
        ("CREATE TABLE reading_plan (day NUMERIC, evening NUMERIC, item NUMERIC, book_number NUMERIC, start_chapter NUMERIC, "
         "start_verse NUMERIC, end_chapter NUMERIC, end_verse NUMERIC)", None),
        ("INSERT INTO reading_plan VALUES (?, ?, ?, ?, ?, ?, ?, ?)", READING_PLAN),
    ])


FOOTNOTE_INFO = {"description": "Sample Plain-Words Bible footnotes", "language": "en", "is_footnotes": "true"}
COMMENTARY_INFO = {"description": "Sample Short Commentary", "language": "en"}

# abbreviation, file name (registry "fil"), description, default, dependencies,
# [(file in the archive, builder)]
MODULES = [
    ("SMPL", "SMPL", "Sample Plain-Words Bible, with Strong's numbers", True, "", [
        ("SMPL.SQLite3", lambda p: bible_db(p, True)),
        ("SMPL.commentaries.SQLite3", lambda p: commentaries_db(p, FOOTNOTE_INFO, [r[:5] + (r[5], r[6], 0) for r in FOOTNOTES])),
    ]),
    ("SMPLT", "SMPLT", "Sample Plain-Words Bible, plain text", False, "", [
        ("SMPLT.SQLite3", lambda p: bible_db(p, False)),
    ]),
    ("STRG", "STRG.dictionary", "Sample Strong's Lexicon, with morphology", True, "", [
        ("STRG.dictionary.SQLite3", lexicon_db),
    ]),
    ("SDICT", "SDICT.dictionary", "Sample Bible Words Dictionary", False, "en", [
        ("SDICT.dictionary.SQLite3", dictionary_db),
    ]),
    ("en", "en.dictionary", "Sample English word forms", False, "", [
        ("en.dictionary.SQLite3", word_forms_db),
    ]),
    ("SMPLC", "SMPLC.commentaries", "Sample Short Commentary", True, "", [
        ("SMPLC.commentaries.SQLite3", lambda p: commentaries_db(p, COMMENTARY_INFO, [r[:5] + (None, r[6], r[5]) for r in COMMENTS])),
    ]),
    ("SXR", "SXR.crossreferences", "Sample Cross References", True, "", [
        ("SXR.crossreferences.SQLite3", cross_references_db),
    ]),
    ("SSH", "SSH.subheadings", "Sample Subheadings", True, "", [
        ("SSH.subheadings.SQLite3", subheadings_db),
    ]),
    ("SRP", "SRP.plan", "Sample Five-Day Reading Plan", True, "", [
        ("SRP.plan.SQLite3", reading_plan_db),
    ]),
]


def zip_bytes(entries):
    """entries: [(name, bytes)]; fixed timestamps keep the bytes the same on every build."""
    buffer = io.BytesIO()
    with zipfile.ZipFile(buffer, "w", zipfile.ZIP_DEFLATED) as archive:
        for name, data in entries:
            archive.writestr(zipfile.ZipInfo(name, ZIP_TIME), data, zipfile.ZIP_DEFLATED)
    return buffer.getvalue()


def size_text(size):
    return f"{size / 1024:.1f}K"


def build(out_dir, base_url, version):
    """Writes modules/<fil>.zip, registry.json, registry.zip and registry_info.json into out_dir."""
    modules_dir = os.path.join(out_dir, "modules")
    os.makedirs(modules_dir, exist_ok=True)
    downloads = []
    with tempfile.TemporaryDirectory() as work:
        for abbreviation, fil, description, default, dependencies, files in MODULES:
            entries = []
            for name, builder in files:
                path = os.path.join(work, name)
                builder(path)
                with open(path, "rb") as f:
                    entries.append((name, f.read()))
            data = zip_bytes(entries)
            with open(os.path.join(modules_dir, fil + ".zip"), "wb") as f:
                f.write(data)
            downloads.append({
                "abr": abbreviation,
                "lng": "en",
                "des": description,
                "fil": fil,
                "upd": UPDATED,
                "url": "{local}" + fil + ".zip",
                "siz": size_text(len(data)),
                "lst": "|".join(name for name, _ in entries),
                "dep": dependencies,
                "def": default,
                "inf": "<p>" + description + ". Made for testing; a stand-in for a real module.</p>",
                "lic": "<p>Written for this project; free to use for testing.</p>",
                "cmt": "First sample version.",
            })
    downloads[0]["lds"] = [{"lng": "uk", "des": "\u0417\u0440\u0430\u0437\u043a\u043e\u0432\u0430 \u0411\u0456\u0431\u043b\u0456\u044f \u043f\u0440\u043e\u0441\u0442\u0438\u043c\u0438 \u0441\u043b\u043e\u0432\u0430\u043c\u0438"}]
    registry = {
        "version": version,
        "hosts": [{"alias": "local", "path": base_url.rstrip("/") + "/modules/%s", "priority": 1, "weight": 1}],
        "downloads": downloads,
    }
    registry_json = json.dumps(registry, ensure_ascii=False, indent=1).encode("utf-8")
    with open(os.path.join(out_dir, "registry.json"), "wb") as f:
        f.write(registry_json)
    with open(os.path.join(out_dir, "registry.zip"), "wb") as f:
        f.write(zip_bytes([("registry.json", registry_json)]))
    with open(os.path.join(out_dir, "registry_info.json"), "w") as f:
        json.dump({"version": version}, f)
    return registry
