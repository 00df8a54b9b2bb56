/*
 * Abstract base for one minigame that runs inside the shared main activity, borrowing its engine,
 * camera, texture, font and audio managers. A game is built with create(), gets its music and
 * physics bodies with loadResources(), and then enters play through startTutorial(),
 * showTapToStartScene() or start(), each of which calls prestart() to put the game scene on the
 * engine and start the music. The tutorial, tap-to-start and result-dialog overlays are shared
 * objects taken from the main activity and attached as child scenes of the game scene. Subclasses
 * supply the scene, sounds, tag, save and load, and the lost-game check. The isTutorialShown and
 * isTapToStartShown flags follow which overlay is active, and GameSave carries them through a
 * save.
 */
package com.mobile.bizo.fiszki;

import android.content.res.AssetManager;

import com.badlogic.gdx.physics.box2d.Body;
import com.mobile.bizo.fiszki.data.Highscore;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.andengine.audio.BaseAudioEntity;
import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.extension.physics.box2d.PhysicsWorld;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;
import org.andengine.util.debug.Debug;

public abstract class GameActivity implements Localizable {

	/**
	 * Public so other classes can size score text the same way; nothing in this class reads it.
	 */
	public static final float POINTS_TEXT_FONT_SIZE = 28;

	protected MainActivity mainActivity;
    protected Engine engine;
    protected Camera camera;
	protected TextureManager textureManager;
    protected AssetManager assets;
    protected FontManager fontManager;
    protected VertexBufferObjectManager vboManager;
    /**
     * Null until loadResources() finds a music file for this game, and never set if no file is
     * found.
     */
    protected Music music;
    protected boolean isCreated;
    /**
     * Null until create() has run; most overlay methods attach child scenes to it, so they need
     * create() first.
     */
    protected Scene gameScene;

    
    /**
     * Set from outside through setPhysicsWorld(); loadResources() skips body activation while it
     * is null.
     */
    protected PhysicsWorld physicsWorld;
    
    /**
     * Set to true after tutorial is shown and user is not yet started playing this game.
     */
    protected boolean isTutorialShown;

    /**
     * Set to true after tap to start scene is shown and user is not yet started playing this game.
     */
    protected boolean isTapToStartShown;

    /**
     * If true, then prestart is done immediatelly and only once.
     */
    protected boolean oneTimeFastPrestartEnabled;

	/**
	 * Set to true if game is currently launched as "bonus minigame".
	 */
	protected boolean launchedAsExtra;

    /**
     * Set to true if game is currently lost and ResultDialog is shown, but it
     * is shown after loading a save.
     */
    protected boolean isResultDialogShownFromSave;

	/**
	 * Copies the main activity's engine, camera and managers into fields so subclasses can use
	 * them directly.
	 */
	public GameActivity(MainActivity mainActivity) {
		super();
		this.mainActivity = mainActivity;
		this.engine = mainActivity.getEngine();
		this.camera = mainActivity.getCamera();
		this.textureManager = mainActivity.getTextureManager();
		this.assets = mainActivity.getAssets();
		this.fontManager = mainActivity.getFontManager();
		this.vboManager = mainActivity.getVertexBufferObjectManager();
	}

	public boolean isCreated() {
		return isCreated;
	}

    public void setPhysicsWorld(PhysicsWorld physicsWorld) {
        this.physicsWorld = physicsWorld;
    }

	protected void playSound(final BaseAudioEntity sound) {
        mainActivity.playSound(sound);
	}

    protected void resumeSound(final BaseAudioEntity... sounds) {
        for(BaseAudioEntity sound : sounds) {
            mainActivity.resumeSound(sound);
        }
    }

	protected void pauseSound(final BaseAudioEntity... sounds) {
	    for(BaseAudioEntity sound : sounds) {
            mainActivity.pauseSound(sound);
        }
	}

    protected void stopSound(final BaseAudioEntity... sounds) {
        for(BaseAudioEntity sound : sounds) {
            mainActivity.stopSound(sound);
        }
    }

    protected void releaseSound(final BaseAudioEntity... sounds) {
        for(BaseAudioEntity sound : sounds) {
            mainActivity.releaseSound(sound);
        }
    }

    public boolean isOneTimeFastPrestartEnabled() {
        return oneTimeFastPrestartEnabled;
    }

    public void setOneTimeFastPrestartEnabled(boolean oneTimeFastPrestartEnabled) {
        this.oneTimeFastPrestartEnabled = oneTimeFastPrestartEnabled;
    }

    /**
     * Runs on the update thread. Clearing removes every handler from the game scene, so the
     * physics world is registered again straight after, or bodies would stop stepping.
     */
    protected void clearUpdateHandlers() {
        engine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                getGameScene().clearUpdateHandlers();
                getGameScene().registerUpdateHandler(physicsWorld);
            }
        }, false);
    }

    public boolean isTutorialShown() {
        return isTutorialShown;
    }

    public void setTutorialShown(boolean isTutorialShown) {
        this.isTutorialShown = isTutorialShown;
    }

    public boolean isTapToStartShown() {
        return isTapToStartShown;
    }

    public void setTapToStartShown(boolean isTapToStartShown) {
        this.isTapToStartShown = isTapToStartShown;
    }

    public void setResultDialogShownFromSave(boolean isResultDialogShownFromSave) {
        this.isResultDialogShownFromSave = isResultDialogShownFromSave;
    }

	public boolean isLaunchedAsExtra() {
		return launchedAsExtra;
	}

	public void setLaunchedAsExtra(boolean launchedAsExtra) {
		this.launchedAsExtra = launchedAsExtra;
	}

    /**
     * Serializable snapshot of the overlay flags. loadTextures starts as true, so a save loads
     * textures unless told otherwise.
     */
    public abstract static class GameSave implements Serializable {
        private boolean loadTextures = true;
        private boolean isTutorialShown;
        private boolean isTapToStartShown;
        private boolean isResultDialogShown;

        public boolean isLoadTextures() {
            return loadTextures;
        }

        public void setLoadTextures(boolean loadTextures) {
            this.loadTextures = loadTextures;
        }

        public boolean isTutorialShown() {
            return isTutorialShown;
        }

        public void setTutorialShown(boolean isTutorialShown) {
            this.isTutorialShown = isTutorialShown;
        }

        public boolean isTapToStartShown() {
            return isTapToStartShown;
        }

        public void setTapToStartShown(boolean isTapToStartShown) {
            this.isTapToStartShown = isTapToStartShown;
        }

        public boolean isResultDialogShown() {
            return isResultDialogShown;
        }

        public void setResultDialogShown(boolean isResultDialogShown) {
            this.isResultDialogShown = isResultDialogShown;
        }
    }

    public abstract GameSave save();

    public abstract void load(GameSave save);

    /**
     * Builds the scene once through the subclass and marks the game as created.
     */
    public void create() {
		gameScene = createScene();
		isCreated = true;
	}

    protected abstract Scene createScene();
    
    /**
     * The default list is empty, which makes isTutorialNeeded() false. Overrides should return a
     * fresh list each time, because startTutorial() removes entries from it as it runs.
     */
    protected List<Runnable> getTutorialConfigs() {
        return new ArrayList<Runnable>();
    }

    protected Color getTapToStartTextColor() {
        return Color.WHITE;
    }

    protected boolean isTapToStartNeeded() {
        return true;
    }

    protected int getMaxTutorialShowsWithoutEnabledHelp() {
        return 2;
    }

    /**
     * The tutorial is needed only if it has at least one step and either it has been shown fewer
     * times than the limit or help is enabled. Example: with the default limit of 2, two recorded
     * shows and help disabled, 2 < 2 is false, so it returns false. With help enabled it returns
     * true whatever the count.
     */
    public boolean isTutorialNeeded() {
        List<Runnable> tutorialConfigs = getTutorialConfigs();
        int tutorialShows = mainActivity.getDBHelper().getDBSelect().getTutorialShows(
                getTag().toString(), mainActivity.getCurrentUserID());
        boolean helpEnabled = mainActivity.getDBHelper().getDBSelect().isHelpEnabled(mainActivity.getCurrentUserID());
        return !tutorialConfigs.isEmpty() && (tutorialShows < getMaxTutorialShowsWithoutEnabledHelp() || helpEnabled);
    }

    public Scene getGameScene() {
		return gameScene;
	}
    
    // stuff done before starting the game: sets the game scene and plays music
    protected void prestart() {
        Runnable setGameSceneRunnable = new Runnable() {
            @Override
            public void run() {
                engine.setScene(getGameScene());
                mainActivity.playMusic(music);
            }
        };

        // Fast mode sets the scene at once and clears the flag, so the next prestart() goes back
        // to the scheduled path.
        if(oneTimeFastPrestartEnabled) {
            oneTimeFastPrestartEnabled = false;
            setGameSceneRunnable.run();
        } else {
            // Hands the runnable to the engine's scheduleRunnable with argument 2 instead of
            // running it now.
            mainActivity.getEngine().scheduleRunnable(2, setGameSceneRunnable);
        }
    }

    /**
     * Sets the flags after prestart() and attaches the shared tap-to-start scene. By AndEngine's
     * setChildScene arguments, the game scene is still drawn and updated underneath, while touches
     * are taken by the overlay.
     */
    public void showTapToStartScene() {
        prestart();

        this.isTapToStartShown = true;
        this.isTutorialShown = false;

        TapToStartScene tapToStartScene = mainActivity.getTapToStartScene();

        tapToStartScene.setTextColor(getTapToStartTextColor());
        tapToStartScene.setListener(new TapToStartScene.TapToStartListener() {
            @Override
            public void onTap() {
                // The tap is handled on the update thread, where the listener is removed and the
                // overlay hidden before start() runs.
                mainActivity.runOnUpdateThread(new Runnable() {
                    @Override
                    public void run() {
                        hideTapToStartScene();
                        start();
                    }
                });
            }
        });
        gameScene.setChildScene(tapToStartScene, false, false, true);
    }

    protected void hideTapToStartScene() {
        TapToStartScene tapToStartScene = mainActivity.getTapToStartScene();
        // Clearing the listener keeps a later tap on the shared scene from starting this game
        // again.
        tapToStartScene.setListener(null);
        tapToStartScene.hide();
    }

    // use onStartEngine to resume audio
    public void start() {
        // Calls prestart() again even when showTapToStartScene() already did. Sounds are not
        // resumed here; onStartEngine() does that.
        prestart();

        this.isTutorialShown = false;
        this.isTapToStartShown = false;
    }

    public void onStartEngine() {
        resumeSound(getSounds());
    }

    public void onStopEngine() {
        pauseSound(getSounds());
    }

    public void onAppHidden() {
        mainActivity.pauseMusic(music);
    }

    public void onAppShown() {
        mainActivity.playMusic(music);
    }
    
    /**
     * The list must hold at least one entry, or remove(0) throws IndexOutOfBoundsException. It is
     * used up as the tutorial runs. The first step runs at once and each touch-down runs the next.
     * Example: with three steps, touches 1 and 2 run steps two and three, and touch 3 ends the
     * tutorial.
     */
    protected void startTutorial(final List<Runnable> tutorialConfigs, final Runnable onAfterTutorialEnded) {
        isTutorialShown = true;
        prestart();
        
        mainActivity.runOnUpdateThread(tutorialConfigs.remove(0));
        mainActivity.getTutorial().setOnSceneTouchListener(new IOnSceneTouchListener() {
            @Override
            public boolean onSceneTouchEvent(Scene scene, TouchEvent event) {
                if(event.isActionDown()) {
                    // Once no steps are left, the next touch-down ends the tutorial. The touch
                    // listener stays set, so any later touch-down calls both callbacks again.
                    if(!tutorialConfigs.isEmpty()) {
                        mainActivity.runOnUpdateThread(tutorialConfigs.remove(0));
                    } else {
                        onTutorialEnded();
                        onAfterTutorialEnded.run();
                    }
                }
                
                // Returning true consumes every touch, including moves and releases.
                return true;
            }
        });
        showTutorial();
    }

    /**
     * When the tutorial ends, the show count for this game and user goes up, which feeds the limit
     * in isTutorialNeeded(). Play then continues through tap-to-start, or it starts directly after
     * the tutorial is hidden.
     */
    public void startTutorial() {
        startTutorial(getTutorialConfigs(), new Runnable() {
            @Override
            public void run() {
                mainActivity.getDBHelper().getDBSelect().incTutorialShows(getTag().toString(), mainActivity.getCurrentUserID());
                if(isTapToStartNeeded()) {
                    showTapToStartScene();
                } else {
                    hideTutorial();
                    start();
                }
            }
        });
    }

	public abstract GameTag getTag();

    protected abstract boolean isGameLost();

    protected abstract void clean();

    /**
     * Stops every sound of the game and hides the shared result dialog and banner ad. The game
     * scene and music are left as they are.
     */
    public void reset() {
        hideResultDialog();
        AdManager.hideBannerAd();
        isTutorialShown = false;
        isTapToStartShown = false;
	    stopSound(getSounds());
    }

    protected void onRestartBeforeStart() {}

    /**
     * The whole sequence runs on the update thread. The subclass clears its state first, every
     * overlay is hidden and its flag cleared, and then the onRestartBeforeStart() hook runs just
     * before start().
     */
    public void restart() {
        mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                clean();
                reset();
                hideTutorial();
                isTutorialShown = false;
                hideTapToStartScene();
                isTapToStartShown = false;
                onRestartBeforeStart();
                start();
            }
        });
    }

    public void onGameFinished() {}

    public boolean onBackPressed() {
        return false;
    }

    protected void onTutorialEnded() {}

    protected void showResultDialog(final int score, final boolean addHighscore) {
		// Store all highscores which were added to local persistence by this
		// result dialog.
		final Map<ScoreboardManager.GameFilter, Highscore> highscores = new HashMap<ScoreboardManager.GameFilter, Highscore>();

		// Put score in "all points" db
		if (addHighscore) {
			// The "all" total is cumulative: the highest stored ALL value plus this score.
			// Example: a stored best of 500 and a score of 120 add a record of 620.
			int allHighestScore = HighscoresManager.getHighestScore(mainActivity, GameTag.ALL);
			Highscore highscore = HighscoresManager.addHighscore(mainActivity, GameTag.ALL, allHighestScore + score);
			highscores.put(ScoreboardManager.GameFilter.ALL, highscore);
		}

		// Called before the per-game record is written, which happens later on the update thread.
		mainActivity.autoShareScoreIfNecessary();

		mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                // The best score is read before this score is added, so the comparison is against
                // earlier records. Since the test is strict, a score equal to the best is not a
                // new best. Example: best 300, score 250 means not new, and 300 is displayed.
                int highScore = HighscoresManager.getHighestScore(mainActivity, getTag());
                boolean isNewBestScore = highScore < score;
                int displayScore = isNewBestScore ? score : highScore;

                // Store all "this game" high scores
                Highscore highscore = HighscoresManager.addHighscore(mainActivity, getTag(), score);
                // Only tags that map to a scoreboard filter are queued for upload. The record is
                // still stored locally either way.
                ScoreboardManager.GameFilter gameFilter = ScoreboardManager.GameFilter.fromGameTag(getTag());
                if (gameFilter != null) {
                    highscores.put(gameFilter, highscore);
                }

				// send highscores to server
				sendHighscores(highscores);


                ResultDialog dialog = mainActivity.getResultDialog();
                // The dialog is attached only if it is not already the child scene. With modal
                // update on, the game scene stops updating while it is shown.
                if(gameScene.getChildScene() != dialog) {
                    gameScene.setChildScene(dialog, false, true, true);
                }

                // The auto-share notice runs after OK only when the user has not yet been notified
                // and the game is not a bonus launch. Otherwise the callback is null.
                boolean showAutoShareInfo = !mainActivity.getDBHelper().getDBSelect()
                        .isAutoShareNotified(mainActivity.getCurrentUserID())
                        && !isLaunchedAsExtra();

                Runnable onOkClicked = showAutoShareInfo ? (new Runnable() {

                    @Override
                    public void run() {
                        mainActivity.showAutoShareDialog();
                    }
                }) : null;

				dialog.show(GameActivity.this, displayScore, score, isLaunchedAsExtra(), isNewBestScore, onOkClicked);
            }
        });
	}

	/**
	 * Does nothing unless a registered user ID exists. Only the score values are sent.
	 */
	private void sendHighscores(final Map<ScoreboardManager.GameFilter, Highscore> highscores) {
		// update highscores on server
		String userId = ScoreboardPersistenceManager.getLastRegisteredUserID(mainActivity);
		if (userId != null) {
			Map<ScoreboardManager.GameFilter, Integer> toUpload = new HashMap<ScoreboardManager.GameFilter, Integer>();
			for (Map.Entry<ScoreboardManager.GameFilter, Highscore> e : highscores.entrySet()) {
				toUpload.put(e.getKey(), e.getValue().getScore());
			}
			mainActivity.getScoreboardManager().addAllPoints(userId, toUpload, new ScoreboardManager.ScoreboardCallback() {

				@Override
				public void onResult(ScoreboardManager.ScoreboardResult result) {
					Logger.d("test", "uploading highscores result=" + result);
					// Only on SUCCESS is each local record marked uploaded and written back with
					// CHANGED status. Any other result leaves the records as they were.
					if (result == ScoreboardManager.ScoreboardResult.SUCCESS) {
						Map<Highscore, HighscoresManager.HighscoreStatus> localUpdateMap = new HashMap<Highscore, HighscoresManager.HighscoreStatus>();
						for (Highscore hs : highscores.values()) {
							hs.setUploaded(true);
							localUpdateMap.put(hs, HighscoresManager.HighscoreStatus.CHANGED);
						}
						mainActivity.getDBHelper().getDBSelect().updateHighscores(localUpdateMap);
					}
				}
			});
		}
	}

    protected void hideResultDialog() {
        mainActivity.getResultDialog().hide();
    }

    protected void showTutorial() {
    	// Attached on the update thread with the game scene still drawn and updated underneath,
    	// while touches go to the tutorial.
    	mainActivity.runOnUpdateThread(new Runnable() {
			
			@Override
			public void run() {
                Tutorial tutorial = mainActivity.getTutorial();
		        gameScene.setChildScene(tutorial, false, false, true);
			}
		});
    }

    protected void hideTutorial() {
        mainActivity.getTutorial().hide();
    }
    
    protected abstract BaseAudioEntity[] getSounds();

    /**
     * The music name is the lower-cased tag constant plus ".ogg", for example BOMBER gives
     * "bomber.ogg".
     */
    protected String getMusicFilename() {
        return getTag().toString().toLowerCase(Locale.US) + ".ogg";
    }

    public void loadResources(boolean loadTextures) {
    	// Both the base path and the listing use "mfx", so the file found in the listing is the
    	// one the factory loads.
    	MusicFactory.setAssetBasePath("mfx/");
    	String musicFilename = getMusicFilename();
        try {
        	// some games have no music
        	if(Arrays.asList(mainActivity.getAssets().list("mfx")).contains(musicFilename)) {
	            // A failed load is logged and leaves music unset, so the game runs without music.
	            try {
	                music = MusicFactory.createMusicFromAsset(engine.getMusicManager(), mainActivity, musicFilename);
	                music.setLooping(true);
	            } catch (final IOException e) {
	                Debug.e(e);
	            }
        	}
        } catch (IOException e) {
        }
        
        // Every body's user data must be a Tag, or the cast fails. Only bodies with this game's
        // tag are switched on, each one on the update thread.
        if(physicsWorld != null) {
            Iterator<Body> bodies = physicsWorld.getBodies();
            while(bodies.hasNext()) {
            	final Body myCurrentBody = bodies.next();
                // wlacz body tylko z tego engina
                if(((Tag)myCurrentBody.getUserData()).gameTag == getTag()) {
                	mainActivity.runOnUpdateThread(new Runnable() {
						
						@Override
						public void run() {
		                	myCurrentBody.setActive(true);
						}
					});
                }
            }
        }
    }
    
    /**
     * Releases every sound and the music, switches this game's bodies off on the update thread,
     * and hides both kinds of banner ad. It uses physicsWorld without a null check.
     */
    public void cleanResources() {
    	releaseSound(getSounds());
    	mainActivity.stopMusic(music);
    	mainActivity.releaseMusic(music);
        Iterator<Body> bodies = physicsWorld.getBodies();
        while(bodies.hasNext()) {
        	final Body myCurrentBody = bodies.next();
            // wylacz body tylko z tego engina
            if(((Tag)myCurrentBody.getUserData()).gameTag == getTag()) {
              	mainActivity.runOnUpdateThread(new Runnable() {
    						
    					@Override
    					public void run() {
    		              	myCurrentBody.setActive(false);
    					}
    				});
            }
        }
        AdManager.hideBannerAd();
        AdManager.hideSmartBannerAd();
    }

    /**
     * The tag's constant name serves as the database key for tutorial counts and high scores, and
     * is also used for the music file name. The constructor string is kept separately as the
     * analytics label.
     */
    public static enum GameTag {
		NONE("None"),
		ALL("All"),
		MENU("Menu"),
		BOMBER("Bomber"),
		INVADERS("Invaders"),
		QUIZ("Quiz"),
		SNAKE("Snake"),
		BALLOONS("Baloniki"),
		PAIRS("Pairs"),
		MARMOTS("Marmots"),
		MEMORY("Memory"),
		BLOCKS("Blocks"),
		HELICOPTER("Helicopter"),
		BUGS("Bugs")

		;

		private String googleAnalyticsLabel;

		private GameTag(String googleAnalyticsLabel) {
			this.googleAnalyticsLabel = googleAnalyticsLabel;
		}

        /**
         * Example: BOMBER gives "Bomber". The first letter is upper-cased and the rest
         * lower-cased, so an underscore would be kept as it is.
         */
        public String getName() {
			String s = toString();
            return Character.toString(s.charAt(0)).toUpperCase(Locale.US) + s.substring(1).toLowerCase(Locale.US);
        }

		/**
		 * Returns the constant name unchanged, for example "BOMBER", since the enum does not
		 * override toString().
		 */
		public String getHighscoreName() {
			return toString();
		}

		public String getGoogleAnalyticsLabel() {
			return googleAnalyticsLabel;
		}
    }
}
