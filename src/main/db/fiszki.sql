-- Source of src/main/assets/fiszki.db, the database DBHelper copies on first start.
-- Rebuild with src/main/db/build-db.sh. English is the learned language (base columns Value, Name,
-- String); each <L> column suffix is a code of Configuration.LANGUAGES. Translations are given for
-- PL and DE; empty columns fall back to English (Strings) or hide the word (Words).
PRAGMA user_version = 1;
BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- DBVersion is rewritten from assets/version on the first start.
CREATE TABLE Fiszki (
  DBVersion INTEGER,
  LastUserID INTEGER NOT NULL
);
INSERT INTO Fiszki (DBVersion, LastUserID) VALUES (1, 1);

CREATE TABLE Users (
  UserID INTEGER PRIMARY KEY,
  Name TEXT,
  WordsPerDay INTEGER NOT NULL DEFAULT 20,
  Language TEXT,
  Help BOOLEAN NOT NULL DEFAULT 0,
  Music BOOLEAN NOT NULL DEFAULT 1,
  Sound BOOLEAN NOT NULL DEFAULT 1,
  Vibration BOOLEAN NOT NULL DEFAULT 1,
  TutorialShows TEXT,
  LastRepetitionDate TEXT,
  RepetitionsCount INTEGER NOT NULL DEFAULT 0,
  points INTEGER NOT NULL DEFAULT 0,
  LastLearnAdDate TEXT,
  LastGamesAdDate TEXT,
  AutoShare BOOLEAN NOT NULL DEFAULT 0,
  AutoShareNotified BOOLEAN NOT NULL DEFAULT 0,
  LastAutoShareDate TEXT,
  Access INTEGER NOT NULL DEFAULT 0,
  LearnDeleteWordDialogHidden BOOLEAN NOT NULL DEFAULT 0
);
-- Language NULL: the device language is used, or the language list is shown.
INSERT INTO Users (UserID, Name) VALUES (1, 'User');

CREATE TABLE Levels (
  LevelID INTEGER PRIMARY KEY,
  Name TEXT NOT NULL,
  NamePTBR TEXT,
  NameDE TEXT,
  NameES TEXT,
  NameFR TEXT,
  NameRU TEXT,
  NamePL TEXT,
  NamePT TEXT,
  NameDA TEXT,
  NameFI TEXT,
  NameNB TEXT,
  NameIT TEXT,
  NameSV TEXT,
  NameNL TEXT,
  Selected BOOLEAN NOT NULL DEFAULT 0
);
INSERT INTO Levels (LevelID, Name, NamePL, NameDE, Selected) VALUES (1, 'Beginner', 'Początkujący', 'Anfänger', 1);
INSERT INTO Levels (LevelID, Name, NamePL, NameDE, Selected) VALUES (2, 'Intermediate', 'Średniozaawansowany', 'Mittelstufe', 0);
INSERT INTO Levels (LevelID, Name, NamePL, NameDE, Selected) VALUES (3, 'Advanced', 'Zaawansowany', 'Fortgeschritten', 0);

CREATE TABLE Subjects (
  SubjectID INTEGER PRIMARY KEY,
  Name TEXT NOT NULL,
  NamePTBR TEXT,
  NameDE TEXT,
  NameES TEXT,
  NameFR TEXT,
  NameRU TEXT,
  NamePL TEXT,
  NamePT TEXT,
  NameDA TEXT,
  NameFI TEXT,
  NameNB TEXT,
  NameIT TEXT,
  NameSV TEXT,
  NameNL TEXT,
  Selected BOOLEAN NOT NULL DEFAULT 1
);
INSERT INTO Subjects (SubjectID, Name, NamePL, NameDE) VALUES (1, 'Animals', 'Zwierzęta', 'Tiere');
INSERT INTO Subjects (SubjectID, Name, NamePL, NameDE) VALUES (2, 'Food and drink', 'Jedzenie i picie', 'Essen und Trinken');
INSERT INTO Subjects (SubjectID, Name, NamePL, NameDE) VALUES (3, 'Home', 'Dom', 'Zuhause');
INSERT INTO Subjects (SubjectID, Name, NamePL, NameDE) VALUES (4, 'Actions', 'Czynności', 'Tätigkeiten');
INSERT INTO Subjects (SubjectID, Name, NamePL, NameDE) VALUES (5, 'Qualities', 'Cechy', 'Eigenschaften');

-- Type groups words for the same-type wrong answers of the games.
CREATE TABLE Words (
  WordID INTEGER PRIMARY KEY,
  SubjectID INTEGER NOT NULL,
  LevelID INTEGER NOT NULL,
  Type TEXT,
  Value TEXT NOT NULL,
  ValuePTBR TEXT,
  ValueDE TEXT,
  ValueES TEXT,
  ValueFR TEXT,
  ValueRU TEXT,
  ValuePL TEXT,
  ValuePT TEXT,
  ValueDA TEXT,
  ValueFI TEXT,
  ValueNB TEXT,
  ValueIT TEXT,
  ValueSV TEXT,
  ValueNL TEXT,
  DefaultWord BOOLEAN NOT NULL DEFAULT 0
);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (1, 1, 1, 'noun', 'dog', 'pies', 'Hund', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (2, 1, 1, 'noun', 'cat', 'kot', 'Katze', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (3, 1, 1, 'noun', 'horse', 'koń', 'Pferd', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (4, 1, 1, 'noun', 'cow', 'krowa', 'Kuh', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (5, 1, 1, 'noun', 'bird', 'ptak', 'Vogel', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (6, 1, 1, 'noun', 'fish', 'ryba', 'Fisch', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (7, 1, 2, 'noun', 'mouse', 'mysz', 'Maus', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (8, 1, 2, 'noun', 'rabbit', 'królik', 'Kaninchen', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (9, 1, 2, 'noun', 'elephant', 'słoń', 'Elefant', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (10, 1, 2, 'noun', 'butterfly', 'motyl', 'Schmetterling', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (11, 1, 3, 'noun', 'squirrel', 'wiewiórka', 'Eichhörnchen', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (12, 1, 3, 'noun', 'hedgehog', 'jeż', 'Igel', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (13, 2, 1, 'noun', 'bread', 'chleb', 'Brot', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (14, 2, 1, 'noun', 'milk', 'mleko', 'Milch', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (15, 2, 1, 'noun', 'apple', 'jabłko', 'Apfel', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (16, 2, 1, 'noun', 'water', 'woda', 'Wasser', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (17, 2, 1, 'noun', 'cheese', 'ser', 'Käse', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (18, 2, 1, 'noun', 'egg', 'jajko', 'Ei', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (19, 2, 2, 'noun', 'butter', 'masło', 'Butter', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (20, 2, 2, 'noun', 'soup', 'zupa', 'Suppe', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (21, 2, 2, 'noun', 'carrot', 'marchewka', 'Karotte', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (22, 2, 2, 'noun', 'strawberry', 'truskawka', 'Erdbeere', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (23, 2, 3, 'noun', 'cucumber', 'ogórek', 'Gurke', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (24, 2, 3, 'noun', 'mushroom', 'grzyb', 'Pilz', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (25, 3, 1, 'noun', 'house', 'dom', 'Haus', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (26, 3, 1, 'noun', 'table', 'stół', 'Tisch', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (27, 3, 1, 'noun', 'chair', 'krzesło', 'Stuhl', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (28, 3, 1, 'noun', 'window', 'okno', 'Fenster', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (29, 3, 1, 'noun', 'door', 'drzwi', 'Tür', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (30, 3, 1, 'noun', 'bed', 'łóżko', 'Bett', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (31, 3, 2, 'noun', 'kitchen', 'kuchnia', 'Küche', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (32, 3, 2, 'noun', 'bathroom', 'łazienka', 'Badezimmer', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (33, 3, 2, 'noun', 'floor', 'podłoga', 'Fußboden', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (34, 3, 3, 'noun', 'wardrobe', 'szafa', 'Kleiderschrank', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (35, 3, 3, 'noun', 'refrigerator', 'lodówka', 'Kühlschrank', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (36, 4, 1, 'verb', 'eat', 'jeść', 'essen', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (37, 4, 1, 'verb', 'drink', 'pić', 'trinken', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (38, 4, 1, 'verb', 'sleep', 'spać', 'schlafen', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (39, 4, 1, 'verb', 'read', 'czytać', 'lesen', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (40, 4, 1, 'verb', 'write', 'pisać', 'schreiben', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (41, 4, 2, 'verb', 'run', 'biegać', 'laufen', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (42, 4, 2, 'verb', 'swim', 'pływać', 'schwimmen', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (43, 4, 2, 'verb', 'sing', 'śpiewać', 'singen', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (44, 4, 3, 'verb', 'understand', 'rozumieć', 'verstehen', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (45, 4, 3, 'verb', 'remember', 'pamiętać', 'sich erinnern', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (46, 5, 1, 'adjective', 'big', 'duży', 'groß', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (47, 5, 1, 'adjective', 'small', 'mały', 'klein', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (48, 5, 1, 'adjective', 'cold', 'zimny', 'kalt', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (49, 5, 1, 'adjective', 'hot', 'gorący', 'heiß', 1);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (50, 5, 2, 'adjective', 'happy', 'szczęśliwy', 'glücklich', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (51, 5, 2, 'adjective', 'beautiful', 'piękny', 'schön', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (52, 5, 2, 'adjective', 'expensive', 'drogi', 'teuer', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (53, 5, 3, 'adjective', 'difficult', 'trudny', 'schwierig', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (54, 5, 3, 'adjective', 'comfortable', 'wygodny', 'bequem', 0);
INSERT INTO Words (WordID, SubjectID, LevelID, Type, Value, ValuePL, ValueDE, DefaultWord) VALUES (55, 5, 3, 'adjective', 'dangerous', 'niebezpieczny', 'gefährlich', 0);

-- UI texts. A literal \n followed by a space becomes a line break where the code asks for it.
CREATE TABLE Strings (
  Key TEXT PRIMARY KEY,
  String TEXT NOT NULL,
  StringPTBR TEXT,
  StringDE TEXT,
  StringES TEXT,
  StringFR TEXT,
  StringRU TEXT,
  StringPL TEXT,
  StringPT TEXT,
  StringDA TEXT,
  StringFI TEXT,
  StringNB TEXT,
  StringIT TEXT,
  StringSV TEXT,
  StringNL TEXT
);
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('all_words_learnt_today_dialog_games',
  'Games',
  'Gry',
  'Spiele');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('all_words_learnt_today_dialog_message',
  'You have learnt all the words planned for today. Play the games to revise them or change the number of words per day in the settings.',
  'Nauczyłeś się już wszystkich słówek zaplanowanych na dziś. Zagraj w gry, aby je powtórzyć, albo zmień liczbę słówek dziennie w ustawieniach.',
  'Du hast alle für heute geplanten Wörter gelernt. Spiele die Spiele, um sie zu wiederholen, oder ändere die Zahl der Wörter pro Tag in den Einstellungen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('all_words_learnt_today_dialog_settings',
  'Settings',
  'Ustawienia',
  'Einstellungen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('auto_share_dialog_disable',
  'No, thanks',
  'Nie, dziękuję',
  'Nein, danke');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('auto_share_dialog_enable',
  'Enable',
  'Włącz',
  'Aktivieren');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('auto_share_dialog_message',
  'Do you want your score to be posted on your wall automatically once a day?\n You can change this in the settings.',
  'Czy Twój wynik ma być automatycznie publikowany na Twojej tablicy raz dziennie?\n Możesz to zmienić w ustawieniach.',
  'Soll dein Punktestand einmal am Tag automatisch auf deiner Pinnwand erscheinen?\n Du kannst das in den Einstellungen ändern.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('auto_share_dialog_title',
  'Share your score',
  'Udostępnij wynik',
  'Punktestand teilen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('billing_not_supported',
  'In-app purchases are not supported on this device.',
  'Zakupy w aplikacji nie są obsługiwane na tym urządzeniu.',
  'In-App-Käufe werden auf diesem Gerät nicht unterstützt.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('buy_offer_dialog_buy',
  'Buy',
  'Kup',
  'Kaufen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('buy_offer_dialog_message',
  'Buy the full version to learn all the words without limits and to play every game without ads.',
  'Kup pełną wersję, aby uczyć się wszystkich słówek bez ograniczeń i grać we wszystkie gry bez reklam.',
  'Kaufe die Vollversion, um alle Wörter ohne Begrenzung zu lernen und alle Spiele ohne Werbung zu spielen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('buy_offer_dialog_message_unlock',
  'If you have an unlock key, you can enter it instead.',
  'Jeśli masz klucz odblokowujący, możesz go wpisać.',
  'Wenn du einen Freischaltschlüssel hast, kannst du ihn stattdessen eingeben.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('buy_offer_dialog_no',
  'Not now',
  'Nie teraz',
  'Nicht jetzt');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('buy_offer_dialog_title',
  'Full version',
  'Pełna wersja',
  'Vollversion');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('buy_offer_dialog_unlock',
  'Enter key',
  'Wpisz klucz',
  'Schlüssel eingeben');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('casual_games_menu_repetitions',
  'Repetitions today: %d/%d',
  'Powtórki dzisiaj: %d/%d',
  'Wiederholungen heute: %d/%d');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('casual_games_menu_title',
  'Casual games',
  'Gry relaksacyjne',
  'Gelegenheitsspiele');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('choose_level_dialog_title',
  'Choose your level',
  'Wybierz swój poziom',
  'Wähle dein Niveau');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('download_connection_problem',
  'Could not connect to the server. Check your internet connection.',
  'Nie można połączyć się z serwerem. Sprawdź połączenie z internetem.',
  'Keine Verbindung zum Server. Überprüfe deine Internetverbindung.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('download_problem_ticker',
  'Download failed',
  'Pobieranie nie powiodło się',
  'Download fehlgeschlagen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('download_resources_dialog_download',
  'Download',
  'Pobierz',
  'Herunterladen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('download_resources_dialog_later',
  'Later',
  'Później',
  'Später');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('download_resources_dialog_message',
  'Do you want to download the pronunciation of the words now? A Wi-Fi connection is recommended.',
  'Czy chcesz teraz pobrać wymowę słówek? Zalecane jest połączenie Wi-Fi.',
  'Möchtest du jetzt die Aussprache der Wörter herunterladen? Eine WLAN-Verbindung wird empfohlen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('download_ticker',
  'Downloading pronunciation',
  'Pobieranie wymowy',
  'Aussprache wird heruntergeladen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('download_title',
  'Pronunciation',
  'Wymowa',
  'Aussprache');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('download_write_problem',
  'Could not save the files. Check the free space on your device.',
  'Nie można zapisać plików. Sprawdź ilość wolnego miejsca na urządzeniu.',
  'Die Dateien konnten nicht gespeichert werden. Überprüfe den freien Speicher auf deinem Gerät.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_invite_offline',
  'You need an internet connection to invite friends.',
  'Aby zaprosić znajomych, potrzebujesz połączenia z internetem.',
  'Um Freunde einzuladen, brauchst du eine Internetverbindung.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_invite_post_caption',
  'Learn English by playing games',
  'Ucz się angielskiego, grając w gry',
  'Lerne Englisch mit Spielen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_invite_post_description',
  'Join me and learn English words with twelve games!',
  'Dołącz do mnie i ucz się angielskich słówek w dwunastu grach!',
  'Mach mit und lerne englische Wörter mit zwölf Spielen!');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_invite_post_name',
  'English flash cards',
  'Fiszki z angielskiego',
  'Englisch-Karteikarten');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_invite_posted',
  'The invitation has been posted.',
  'Zaproszenie zostało opublikowane.',
  'Die Einladung wurde veröffentlicht.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_invite_sent',
  'The invitations have been sent.',
  'Zaproszenia zostały wysłane.',
  'Die Einladungen wurden verschickt.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_login_button_text',
  'Log in with Facebook',
  'Zaloguj się przez Facebooka',
  'Mit Facebook anmelden');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_network_error',
  'Network error. Please try again later.',
  'Błąd sieci. Spróbuj ponownie później.',
  'Netzwerkfehler. Bitte versuche es später noch einmal.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_score_offline',
  'You need an internet connection to share your score.',
  'Aby udostępnić wynik, potrzebujesz połączenia z internetem.',
  'Um deinen Punktestand zu teilen, brauchst du eine Internetverbindung.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_score_post_description',
  'My score in %s:',
  'Mój wynik w grze %s:',
  'Mein Punktestand in %s:');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('facebook_score_posted',
  'Your score has been posted.',
  'Twój wynik został opublikowany.',
  'Dein Punktestand wurde veröffentlicht.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('few_words_learnt_dialog_games',
  'Games',
  'Gry',
  'Spiele');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('few_words_learnt_dialog_learn',
  'Learn',
  'Ucz się',
  'Lernen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('few_words_learnt_dialog_message',
  'Learn at least 10 words to play the learning games.',
  'Naucz się co najmniej 10 słówek, aby zagrać w gry edukacyjne.',
  'Lerne mindestens 10 Wörter, um die Lernspiele zu spielen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('game_blocked_on_repetitions_dialog_message',
  'You have made %d of %d repetitions today. Make %d more in the learning games to play this game.',
  'Dzisiaj wykonałeś %d z %d powtórek. Wykonaj jeszcze %d w grach edukacyjnych, aby zagrać w tę grę.',
  'Du hast heute %d von %d Wiederholungen gemacht. Mach noch %d in den Lernspielen, um dieses Spiel zu spielen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('game_blocked_on_repetitions_dialog_title',
  'Revise first',
  'Najpierw powtórki',
  'Erst wiederholen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('game_locked_dialog_buy',
  'Unlock now',
  'Odblokuj teraz',
  'Jetzt freischalten');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('game_locked_dialog_message',
  'This game unlocks when you have learnt %d words. So far you have learnt %d.',
  'Ta gra odblokuje się, gdy nauczysz się %d słówek. Do tej pory nauczyłeś się %d.',
  'Dieses Spiel wird freigeschaltet, wenn du %d Wörter gelernt hast. Bisher hast du %d gelernt.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('game_locked_dialog_title',
  'Game locked',
  'Gra zablokowana',
  'Spiel gesperrt');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('games_level_up',
  'Level up!',
  'Nowy poziom!',
  'Neues Level!');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('games_wheel_bonus',
  'Bonus!',
  'Bonus!',
  'Bonus!');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('games_wheel_instruction',
  'Spin the wheel with your finger!',
  'Zakręć kołem palcem!',
  'Dreh das Rad mit dem Finger!');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('games_wheel_minus',
  'You lose',
  'Tracisz',
  'Du verlierst');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('games_wheel_plus',
  'You win',
  'Wygrywasz',
  'Du gewinnst');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('google_plus_login_button_text',
  'Sign in with Google',
  'Zaloguj się przez Google',
  'Mit Google anmelden');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('guest_login_button_text',
  'Play as a guest',
  'Graj jako gość',
  'Als Gast spielen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('info_menu_chart_title',
  'Words learnt per day',
  'Słówka nauczone każdego dnia',
  'Gelernte Wörter pro Tag');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('info_menu_points_total',
  'Total points',
  'Suma punktów',
  'Punkte insgesamt');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('info_menu_title',
  'Your progress',
  'Twoje postępy',
  'Dein Fortschritt');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('info_menu_words_learned',
  'Words learnt',
  'Nauczone słówka',
  'Gelernte Wörter');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('info_menu_words_learned_total',
  'All words learnt',
  'Wszystkie nauczone słówka',
  'Alle gelernten Wörter');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('info_menu_words_revised',
  'Words revised',
  'Powtórzone słówka',
  'Wiederholte Wörter');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('language_list_dialog_title',
  'Choose your language',
  'Wybierz swój język',
  'Wähle deine Sprache');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_all_words_learnt_today',
  'You have learnt all the words for today.',
  'Nauczyłeś się wszystkich słówek na dziś.',
  'Du hast alle Wörter für heute gelernt.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_blocked_dialog_buy',
  'Buy',
  'Kup',
  'Kaufen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_blocked_dialog_message',
  'The free version lets you learn 150 words.\n Buy the full version to learn all the words.',
  'Wersja darmowa pozwala nauczyć się 150 słówek.\n Kup pełną wersję, aby uczyć się wszystkich słówek.',
  'Mit der kostenlosen Version kannst du 150 Wörter lernen.\n Kaufe die Vollversion, um alle Wörter zu lernen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_blocked_dialog_no',
  'Not now',
  'Nie teraz',
  'Nicht jetzt');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_blocked_dialog_title',
  'Word limit reached',
  'Osiągnięto limit słówek',
  'Wortgrenze erreicht');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_blocked_info_description',
  'Buy the full version to learn more words.',
  'Kup pełną wersję, aby uczyć się kolejnych słówek.',
  'Kaufe die Vollversion, um weitere Wörter zu lernen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_blocked_info_title',
  'Limit reached',
  'Osiągnięto limit',
  'Grenze erreicht');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_buy_button',
  'Buy',
  'Kup',
  'Kaufen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_buy_text',
  'Unlock all the words',
  'Odblokuj wszystkie słówka',
  'Alle Wörter freischalten');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_category_label',
  'Category:',
  'Kategoria:',
  'Kategorie:');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_congratulations',
  'Congratulations!',
  'Gratulacje!',
  'Glückwunsch!');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_delete_word_dialog_cancel',
  'Cancel',
  'Anuluj',
  'Abbrechen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_delete_word_dialog_hide',
  'Don''t show this again',
  'Nie pokazuj więcej',
  'Nicht mehr anzeigen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_delete_word_dialog_message',
  'This word will no longer appear in lessons and games. Remove it?',
  'To słówko nie będzie się już pojawiać w nauce ani w grach. Usunąć je?',
  'Dieses Wort erscheint nicht mehr in Lektionen und Spielen. Entfernen?');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_delete_word_dialog_ok',
  'Remove',
  'Usuń',
  'Entfernen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_delete_word_dialog_title',
  'Remove word',
  'Usuń słówko',
  'Wort entfernen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_games_button',
  'Games',
  'Gry',
  'Spiele');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_games_text',
  'Practise the words in games',
  'Ćwicz słówka w grach',
  'Übe die Wörter in Spielen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_report_dialog_cancel',
  'Cancel',
  'Anuluj',
  'Abbrechen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_report_dialog_correction_label',
  'Correction:',
  'Poprawka:',
  'Korrektur:');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_report_dialog_message',
  'Tell us what is wrong with this translation.',
  'Napisz nam, co jest nie tak z tym tłumaczeniem.',
  'Sag uns, was an dieser Übersetzung falsch ist.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_report_dialog_send',
  'Send',
  'Wyślij',
  'Senden');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_report_dialog_translation_label',
  'Translation:',
  'Tłumaczenie:',
  'Übersetzung:');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_report_dialog_word_label',
  'Word:',
  'Słówko:',
  'Wort:');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_report_error',
  'Report an error',
  'Zgłoś błąd',
  'Fehler melden');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_report_error_ack',
  'Thank you for your report!',
  'Dziękujemy za zgłoszenie!',
  'Danke für deine Meldung!');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_revise_button',
  'Revise',
  'Powtórz',
  'Wiederholen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_revise_text',
  'Go through today''s words again',
  'Przejrzyj jeszcze raz dzisiejsze słówka',
  'Die heutigen Wörter noch einmal durchgehen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_settings_button',
  'Settings',
  'Ustawienia',
  'Einstellungen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learn_settings_text',
  'Change the number of words per day',
  'Zmień liczbę słówek dziennie',
  'Ändere die Zahl der Wörter pro Tag');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learned_words_menu_name',
  'Learnt words',
  'Nauczone słówka',
  'Gelernte Wörter');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learned_words_menu_title',
  'Words learnt on',
  'Słówka nauczone dnia',
  'Gelernte Wörter am');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learning_completed_dialog_message',
  'Congratulations! You have learnt all the words in the selected sets. Choose more sets to keep learning.',
  'Gratulacje! Nauczyłeś się wszystkich słówek z wybranych zestawów. Wybierz kolejne zestawy, aby uczyć się dalej.',
  'Glückwunsch! Du hast alle Wörter der gewählten Sets gelernt. Wähle weitere Sets, um weiterzulernen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('learning_games_menu_title',
  'Learning games',
  'Gry edukacyjne',
  'Lernspiele');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('loading_text',
  'Loading...',
  'Wczytywanie...',
  'Wird geladen...');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('main_full_version_info',
  'Full version. Thank you!',
  'Pełna wersja. Dziękujemy!',
  'Vollversion. Vielen Dank!');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('main_menu_points_label',
  'Points',
  'Punkty',
  'Punkte');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('main_menu_words_label',
  'Words learnt',
  'Nauczone słówka',
  'Gelernte Wörter');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('marmots_sound_warning',
  'Your sound volume is low. Turn it up to hear the words.',
  'Głośność jest niska. Zwiększ ją, aby słyszeć słówka.',
  'Die Lautstärke ist niedrig. Stell sie lauter, um die Wörter zu hören.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('no_words_dialog_message',
  'There are no words to learn in the selected sets. Choose other sets.',
  'W wybranych zestawach nie ma słówek do nauki. Wybierz inne zestawy.',
  'In den gewählten Sets gibt es keine Wörter zum Lernen. Wähle andere Sets.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('no_words_dialog_sets',
  'Sets',
  'Zestawy',
  'Sets');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('no_words_dialog_title',
  'No words',
  'Brak słówek',
  'Keine Wörter');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('notification_text',
  'Play and learn English!',
  'Graj i ucz się angielskiego!',
  'Spiele und lerne Englisch!');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('pause_dialog_menu',
  'Menu',
  'Menu',
  'Menü');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('pause_dialog_restart',
  'Restart',
  'Od nowa',
  'Neu starten');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('pause_dialog_resume',
  'Resume',
  'Wznów',
  'Weiter');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('pause_dialog_skip',
  'Skip',
  'Pomiń',
  'Überspringen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('rate_dialog_dont_show',
  'Don''t ask again',
  'Nie pytaj więcej',
  'Nicht mehr fragen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('rate_dialog_low_rate',
  'Tell us what we could do better.',
  'Napisz nam, co możemy poprawić.',
  'Sag uns, was wir besser machen können.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('rate_dialog_message',
  'Do you like learning with us? Please rate the app!',
  'Podoba Ci się nauka z nami? Oceń aplikację!',
  'Lernst du gern mit uns? Bitte bewerte die App!');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('rate_dialog_rate_button',
  'Rate',
  'Oceń',
  'Bewerten');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('result_dialog_best_label',
  'Best:',
  'Najlepszy:',
  'Bester:');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('result_dialog_result_label',
  'Score:',
  'Wynik:',
  'Ergebnis:');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_facebook_login_error',
  'Facebook login failed.',
  'Logowanie przez Facebooka nie powiodło się.',
  'Die Anmeldung mit Facebook ist fehlgeschlagen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_game_all',
  'All games',
  'Wszystkie gry',
  'Alle Spiele');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_game_balloons',
  'Balloons',
  'Balony',
  'Ballons');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_game_bomber',
  'Bomber',
  'Bombowiec',
  'Bomber');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_game_invaders',
  'Invaders',
  'Najeźdźcy',
  'Invasoren');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_game_marmots',
  'Marmots',
  'Świstaki',
  'Murmeltiere');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_game_pairs',
  'Pairs',
  'Pary',
  'Paare');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_game_quiz',
  'Quiz',
  'Quiz',
  'Quiz');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_game_snake',
  'Snake',
  'Wąż',
  'Schlange');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_guest_friends_feature',
  'Log in to see your friends'' scores.',
  'Zaloguj się, aby zobaczyć wyniki znajomych.',
  'Melde dich an, um die Punktestände deiner Freunde zu sehen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_guest_invite',
  'Log in to invite friends.',
  'Zaloguj się, aby zaprosić znajomych.',
  'Melde dich an, um Freunde einzuladen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_guest_name',
  'Guest',
  'Gość',
  'Gast');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_invite',
  'Invite friends',
  'Zaproś znajomych',
  'Freunde einladen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_login_error',
  'Login failed. Check your internet connection.',
  'Logowanie nie powiodło się. Sprawdź połączenie z internetem.',
  'Anmeldung fehlgeschlagen. Überprüfe deine Internetverbindung.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_menu_title',
  'Scoreboard',
  'Ranking',
  'Rangliste');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_name_label',
  'Name',
  'Nazwa',
  'Name');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_people_all',
  'Everyone',
  'Wszyscy',
  'Alle');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_people_friends',
  'Friends',
  'Znajomi',
  'Freunde');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_people_me',
  'Me',
  'Ja',
  'Ich');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_points_label',
  'Points',
  'Punkty',
  'Punkte');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_rank_label',
  'Rank',
  'Miejsce',
  'Platz');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_time_all',
  'All time',
  'Od początku',
  'Gesamt');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_time_month',
  'This month',
  'Ten miesiąc',
  'Dieser Monat');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_time_week',
  'This week',
  'Ten tydzień',
  'Diese Woche');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_unknown_error',
  'Something went wrong. Please try again.',
  'Coś poszło nie tak. Spróbuj ponownie.',
  'Etwas ist schiefgelaufen. Bitte versuche es noch einmal.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('scoreboard_update_error',
  'Could not update the scoreboard.',
  'Nie można zaktualizować rankingu.',
  'Die Rangliste konnte nicht aktualisiert werden.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('sets_menu_title',
  'Word sets',
  'Zestawy słówek',
  'Lernsets');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('sets_subjects_category_label',
  'Category',
  'Kategoria',
  'Kategorie');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('sets_subjects_words_label',
  'Words',
  'Słówka',
  'Wörter');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('settings_menu_auto_share_label',
  'Share scores automatically',
  'Automatycznie udostępniaj wyniki',
  'Punktestände automatisch teilen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('settings_menu_help_label',
  'Tutorials',
  'Samouczki',
  'Anleitungen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('settings_menu_language_instruction',
  'Your language: %s. Tap a flag to change it.',
  'Twój język: %s. Dotknij flagi, aby go zmienić.',
  'Deine Sprache: %s. Tippe auf eine Flagge, um sie zu ändern.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('settings_menu_title',
  'Settings',
  'Ustawienia',
  'Einstellungen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('settings_menu_unlock',
  'Unlock',
  'Odblokuj',
  'Freischalten');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('settings_menu_words_label',
  'Words per day',
  'Słówek dziennie',
  'Wörter pro Tag');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('settings_notification_days_label',
  'Every (days):',
  'Co (dni):',
  'Alle (Tage):');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('settings_notification_label',
  'Reminders',
  'Przypomnienia',
  'Erinnerungen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('settings_privacy_policy',
  'Privacy policy',
  'Polityka prywatności',
  'Datenschutz');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tap_to_start_text',
  'Tap to start',
  'Dotknij, aby zacząć',
  'Tippen zum Starten');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_balloons0',
  'Pop the balloons with the letters of the English word, in the right order.',
  'Przebijaj balony z literami angielskiego słówka we właściwej kolejności.',
  'Lass die Ballons mit den Buchstaben des englischen Wortes in der richtigen Reihenfolge platzen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_balloons1',
  'Be quick, or the balloons will fly away!',
  'Pospiesz się, bo balony odlecą!',
  'Sei schnell, sonst fliegen die Ballons davon!');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_blocks0',
  'Tap groups of blocks of the same colour to clear them.',
  'Dotykaj grup klocków tego samego koloru, aby je usunąć.',
  'Tippe auf Gruppen gleichfarbiger Blöcke, um sie zu entfernen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_bomber0',
  'Protect the city! Each bomb carries a word.',
  'Broń miasta! Każda bomba niesie słówko.',
  'Beschütze die Stadt! Jede Bombe trägt ein Wort.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_bomber1',
  'Drag your finger to aim the cannon.',
  'Przesuwaj palcem, aby wycelować działo.',
  'Ziehe mit dem Finger, um die Kanone auszurichten.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_bomber2',
  'Shoot down the bomb above the correct translation.',
  'Zestrzel bombę nad właściwym tłumaczeniem.',
  'Schieß die Bombe über der richtigen Übersetzung ab.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_bomber3',
  'These bars show your level and your bonus.',
  'Te paski pokazują Twój poziom i bonus.',
  'Diese Leisten zeigen dein Level und deinen Bonus.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_continue',
  'Tap to continue',
  'Dotknij, aby kontynuować',
  'Tippen zum Fortfahren');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_helicopter0',
  'Fly the helicopter and avoid the walls.',
  'Steruj helikopterem i omijaj ściany.',
  'Steuere den Hubschrauber und weiche den Wänden aus.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_helicopter1',
  'Touch the screen to fly up. Let go to fly down.',
  'Dotknij ekranu, aby lecieć w górę. Puść, aby opadać.',
  'Berühre den Bildschirm, um zu steigen. Lass los, um zu sinken.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_invaders0',
  'Shoot the spaceship with the correct translation.',
  'Zestrzel statek z właściwym tłumaczeniem.',
  'Schieß auf das Raumschiff mit der richtigen Übersetzung.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_invaders1',
  'Use these buttons to move up and down.',
  'Używaj tych przycisków, aby poruszać się w górę i w dół.',
  'Mit diesen Tasten bewegst du dich nach oben und unten.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_learn0',
  'Read the word and try to remember its translation.',
  'Przeczytaj słówko i spróbuj przypomnieć sobie jego tłumaczenie.',
  'Lies das Wort und versuche, dich an seine Übersetzung zu erinnern.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_learn1',
  'Tap Yes if you knew it and No if you didn''t.',
  'Dotknij Tak, jeśli je znałeś, lub Nie, jeśli nie.',
  'Tippe auf Ja, wenn du es wusstest, und auf Nein, wenn nicht.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_marmots0',
  'Listen to the word.',
  'Posłuchaj słówka.',
  'Hör dir das Wort an.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_marmots1',
  'Hit the marmot with the correct translation.',
  'Uderz świstaka z właściwym tłumaczeniem.',
  'Triff das Murmeltier mit der richtigen Übersetzung.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_marmots2',
  'The faster you are, the more points you get.',
  'Im szybciej, tym więcej punktów zdobędziesz.',
  'Je schneller du bist, desto mehr Punkte bekommst du.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_memory0',
  'Find all the pairs of matching cards.',
  'Znajdź wszystkie pary takich samych kart.',
  'Finde alle Paare gleicher Karten.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_menu0',
  'Welcome! Let''s have a look around.',
  'Witaj! Rozejrzyjmy się.',
  'Willkommen! Schauen wir uns um.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_menu1',
  'Learn new words every day and practise them in the games.',
  'Ucz się codziennie nowych słówek i ćwicz je w grach.',
  'Lerne jeden Tag neue Wörter und übe sie in den Spielen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_menu_games',
  'Play games',
  'Graj w gry',
  'Spiele spielen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_menu_info',
  'Your progress',
  'Twoje postępy',
  'Dein Fortschritt');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_menu_learn',
  'Learn words',
  'Ucz się słówek',
  'Wörter lernen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_menu_scoreboard',
  'Compare\n scores',
  'Porównaj\n wyniki',
  'Punkte\n vergleichen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_menu_sets',
  'Word sets',
  'Zestawy słówek',
  'Lernsets');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_menu_settings',
  'Settings',
  'Ustawienia',
  'Einstellungen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_pairs0',
  'Match each English word with its translation.',
  'Połącz każde angielskie słówko z jego tłumaczeniem.',
  'Verbinde jedes englische Wort mit seiner Übersetzung.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_quiz0',
  'Choose the correct translation to uncover the picture.',
  'Wybierz właściwe tłumaczenie, aby odsłonić obrazek.',
  'Wähle die richtige Übersetzung, um das Bild aufzudecken.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_snake0',
  'Collect the letters of the English word in the right order.',
  'Zbieraj litery angielskiego słówka we właściwej kolejności.',
  'Sammle die Buchstaben des englischen Wortes in der richtigen Reihenfolge.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_snake1',
  'Swipe up or down to turn.',
  'Przesuń palcem w górę lub w dół, aby skręcić.',
  'Wische nach oben oder unten, um abzubiegen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('tutorial_snake2',
  'Swipe left or right to turn.',
  'Przesuń palcem w lewo lub w prawo, aby skręcić.',
  'Wische nach links oder rechts, um abzubiegen.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_connection_error',
  'Could not connect to the server. Check your internet connection.',
  'Nie można połączyć się z serwerem. Sprawdź połączenie z internetem.',
  'Keine Verbindung zum Server. Überprüfe deine Internetverbindung.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_device_error',
  'This key has already been used on too many devices.',
  'Ten klucz został już użyty na zbyt wielu urządzeniach.',
  'Dieser Schlüssel wurde bereits auf zu vielen Geräten verwendet.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_dialog_cancel',
  'Cancel',
  'Anuluj',
  'Abbrechen');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_dialog_message',
  'Enter your unlock key:',
  'Wpisz klucz odblokowujący:',
  'Gib deinen Freischaltschlüssel ein:');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_dialog_ok',
  'Unlock',
  'Odblokuj',
  'Freischalten');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_dialog_title',
  'Unlock the full version',
  'Odblokuj pełną wersję',
  'Vollversion freischalten');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_dialog_verifying',
  'Checking the key...',
  'Sprawdzanie klucza...',
  'Schlüssel wird geprüft...');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_hash_error',
  'The key could not be verified.',
  'Nie udało się zweryfikować klucza.',
  'Der Schlüssel konnte nicht überprüft werden.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_key_error',
  'This key is not valid.',
  'Ten klucz jest nieprawidłowy.',
  'Dieser Schlüssel ist ungültig.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_malformed_key',
  'The key has the wrong format.',
  'Klucz ma nieprawidłowy format.',
  'Der Schlüssel hat ein falsches Format.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_or_buy_confimation',
  'Thank you! The full version is now active.',
  'Dziękujemy! Pełna wersja jest już aktywna.',
  'Vielen Dank! Die Vollversion ist jetzt aktiv.');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_or_buy_confimation_title',
  'Full version',
  'Pełna wersja',
  'Vollversion');
INSERT INTO Strings (Key, String, StringPL, StringDE) VALUES ('unlock_server_error',
  'Server error. Please try again later.',
  'Błąd serwera. Spróbuj ponownie później.',
  'Serverfehler. Bitte versuche es später noch einmal.');

-- User data, empty at first.
CREATE TABLE Repetitions (
  WordID INTEGER PRIMARY KEY,
  Days REAL,
  Date DATE,
  Correct INTEGER DEFAULT 0,
  Wrong INTEGER DEFAULT 0,
  Iteration INTEGER NOT NULL DEFAULT 0,
  LearnDate DATE,
  Hidden BOOLEAN NOT NULL DEFAULT 0
);

CREATE TABLE RepetitionsHistory (
  Date DATE PRIMARY KEY,
  RepetitionsMade INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE Highscores (
  HighscoreID INTEGER PRIMARY KEY AUTOINCREMENT,
  Game TEXT NOT NULL,
  UserID INTEGER NOT NULL,
  Score INTEGER NOT NULL,
  Date TEXT,
  Uploaded BOOLEAN NOT NULL DEFAULT 0,
  Hash TEXT
);

COMMIT;
