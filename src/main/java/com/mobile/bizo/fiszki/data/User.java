/*
 * Snapshot of one user's stored settings and counters, set only through the constructor and
 * exposed through getters. The access level arrives as an int and is decoded into the nested
 * UserAccess enum. Each UserAccess constant fixes whether ads show, whether games unlock, how many
 * words are available, and whether a buy offer is needed.
 */
package com.mobile.bizo.fiszki.data;

public class User
{
	private int userID;
	private String name;
	private int wordsPerDay;
	private String language;
	private boolean help;
	private boolean music;
	private boolean sound;
	private String tutorialShows;
	private String lastRepetitionDate;
	private int repetitionsCount;
	private int points;
	private boolean autoShare;
	private boolean autoShareNotified;
	private String lastAutoShareDate;
	private UserAccess access;
	private boolean learnDeleteWordDialogHidden;
	
	/**
	 * Each constant carries its stored int, an available-word count, a show-ads flag and an
	 * unlock-games flag.
	 */
	public enum UserAccess 
	{
		FREE(0, 150, true, false),
		FULL(1029647483, Integer.MAX_VALUE, false, true),
        /**
         * FIRST_USERS and UNKNOWN borrow values from FULL and FREE through their getters; this
         * works only because constants are initialized in declaration order, so moving them above
         * FREE or FULL would read a null constant.
         */
        FIRST_USERS(578349231, FULL.getAvailableWordsCount(), FREE.isShowAds(), FULL.isUnlockGames()),
		UNKNOWN(1, FREE.getAvailableWordsCount(), FREE.isShowAds(), FREE.isUnlockGames());
		
		private int dbValue;
		private int availableWordsCount;
		private boolean showAds;
		private boolean unlockGames;
		
		private UserAccess(int dbValue, int availableWordsCount, boolean showAds, boolean unlockGames) {
			this.dbValue = dbValue;
			this.availableWordsCount = availableWordsCount;
			this.showAds = showAds;
			this.unlockGames = unlockGames;
		}

		public int getDbValue()
		{
			return dbValue;
		}

        public int getAvailableWordsCount()
        {
            return availableWordsCount;
        }
        
		public boolean isShowAds() {
            return showAds;
        }
		
		public boolean isUnlockGames() {
			return unlockGames;
		}
		
		/**
		 * True only for FREE and UNKNOWN.
		 */
		public boolean isShowBuyOfferNecessary() {
            return this != FULL && this != FIRST_USERS;
		}
		
		/**
		 * Scans the constants in order for a matching stored int; no match returns UNKNOWN, so 42
		 * gives UNKNOWN, as does UNKNOWN's own value 1.
		 */
		public static UserAccess fromInteger(int i) {
			for(UserAccess a : values()) {
				if(a.getDbValue() == i) {
					return a;
				}
			}
			return UNKNOWN;
		}
	};
	
	public User(int userID, String name, int wordsPerDay, String language, boolean help, boolean music, boolean sound,
				String tutorialShows, String lastRepetitionDate, int repetitionsCount, int points, boolean autoShare, boolean autoShareNotified, String lastAutoShareDate, int access, boolean learnDeleteWordDialogHidden)
	{
		super();
		this.userID = userID;
		this.name = name;
		this.wordsPerDay = wordsPerDay;
		this.language = language;
		this.help = help;
		this.music = music;
		this.sound = sound;
		this.tutorialShows = tutorialShows;
		this.lastRepetitionDate = lastRepetitionDate;
		this.repetitionsCount = repetitionsCount;
		this.points = points;
		this.autoShare = autoShare;
		this.autoShareNotified = autoShareNotified;
		this.lastAutoShareDate = lastAutoShareDate;
		// Decoded here, so an unrecognized stored value becomes UNKNOWN rather than failing.
		this.access = UserAccess.fromInteger(access);
		this.learnDeleteWordDialogHidden = learnDeleteWordDialogHidden;
	}


	public int getUserID()
	{
		return userID;
	}

	public String getName()
	{
		return name;
	}

	public int getWordsPerDay()
	{
		return wordsPerDay;
	}

	public String getLanguage()
	{
		return language;
	}

	public boolean isHelp()
	{
		return help;
	}

	public boolean isMusic()
	{
		return music;
	}

	public boolean isSound()
	{
		return sound;
	}

	public String getTutorialShows()
	{
		return tutorialShows;
	}

	public String getLastRepetitionDate()
	{
		return lastRepetitionDate;
	}

	public int getRepetitionsCount()
	{
		return repetitionsCount;
	}

	public int getPoints()
	{
		return points;
	}

	public boolean isAutoShare() {
		return autoShare;
	}

	public boolean isAutoShareNotified() {
		return autoShareNotified;
	}

	public String getLastAutoShareDate() {
		return lastAutoShareDate;
	}
	
	public UserAccess getAccess() {
		return access;
	}
	
	public boolean isLearnDeleteWordDialogHidden() {
		return learnDeleteWordDialogHidden;
	}
}
