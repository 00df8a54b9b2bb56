/*
 * Builds the statistics screen: a calendar, two all-time totals, two per-day counts and a per-day
 * chart of one month. Moving to a month (from the constructor, the arrow buttons or update) calls
 * onMonthSelect, which reloads data for that month only from the database and then redraws the
 * chart and the marked calendar days. Picking a day calls onDaySelect, which reads the per-day
 * counts out of that same cached month, so a month must be loaded before its days are looked up.
 * onOpen and onClose do their work on the engine's update thread: opening refreshes everything and
 * then attaches the menu to the game scene.
 */
package com.mobile.bizo.fiszki.app;

import com.mobile.bizo.fiszki.AligningLimitedText;
import com.mobile.bizo.fiszki.CalendarHelper;
import com.mobile.bizo.fiszki.ClickableRectangle;
import com.mobile.bizo.fiszki.MainActivity;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.andengine.entity.Entity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.VerticalAlign;
import org.andengine.util.color.Color;

public class InfoMenu extends Entity implements IMenu {

    private static final float CHART_GRID_LINE_WIDTH = 1f;
    private static final float CHART_BORDER_LINE_WIDTH = 2f;

    private static final float CHART_DATA_LINE_WIDTH = 4f;

    private static final float CALENDAR_WIDTH = 368f;
    private static final float CALENDAR_HEIGHT = 374f;

    private static final float ENTRY_HEIGHT = 30f;
    private static final float EMPHASIZED_ENTRY_HEIGHT = ENTRY_HEIGHT + 5f;
    private static final float ENTRY_VERTICAL_SPACING = 10f;
    private static final float ENTRY_WIDTH = 330f;
    private static final float ENTRY_X = 425f;

    private static final Color INFO_COLOR = new Color(0.16f, 0.718f, 0.914f);

    /**
     * Every clickable area this menu owns: the calendar cells, back and the two month arrows.
     * getMenuTouchAreas hands out this same list.
     */
    private List<ITouchArea> touchAreas = new ArrayList<ITouchArea>();
    
    private MainActivity mainActivity;
    private MenuActivity menuActivity;

    private Scene gameScene;

    private Sprite background;

    private AligningLimitedText title;
    private CalendarEntity calendar;

    private ClickableRectangle back;
    private ClickableRectangle calendarPreviousMonth;
    private ClickableRectangle calendarNextMonth;

    private InfoEntry allWordsLearned;
    private InfoEntry allPointsScored;

    private InfoEntry wordsLearned;
    private InfoEntry wordsRevised;

    private Chart learningChart;

    /**
     * Cache keyed year, then month, then day of month. updateData clears it first, so it only ever
     * holds the month loaded last; lookups for any other month find null and show zero.
     */
    private Map<Integer, Map<Integer, Map<Integer, LearnEntry>>> data = new HashMap<Integer, Map<Integer, Map<Integer, LearnEntry>>>();

    public InfoMenu(float x, float y, final VertexBufferObjectManager verVBOM, final MainActivity mainActivity, MenuActivity menuActivity, Scene gameScene, TextureRegion backgroundTextureRegion,
            TextureRegion calendarBackgroundTextureRegion, TextureRegion calendarCellBackgroundTextureRegion, TextureRegion chartTextureRegion) {
        super();

        setPosition(x, y);

        this.mainActivity = mainActivity;
        this.menuActivity = menuActivity;
        this.gameScene = gameScene;

        this.background = new Sprite(0, 0, backgroundTextureRegion, verVBOM);
        this.attachChild(background);

        this.title = new AligningLimitedText(ENTRY_WIDTH, 42f, mainActivity.getFont(), 2f, "", 50, HorizontalAlign.LEFT, VerticalAlign.CENTER, verVBOM);
        this.title.setMaxSize(250f, 40f);
        this.title.setColor(Color.WHITE);
        this.attachChild(title);

        // Both month arrows below are placed from this calendar's position, so it is created
        // first.
        this.calendar = new CalendarEntity(26f, 82f, CALENDAR_WIDTH, CALENDAR_HEIGHT, mainActivity.getFont(), 40f, verVBOM, calendarBackgroundTextureRegion,
                calendarCellBackgroundTextureRegion, mainActivity.getCurrentLocale());
        this.attachChild(calendar);

        this.touchAreas.addAll(calendar.getCellsTouchAreas());

        this.back = new ClickableRectangle(0, 0, 75, 75, verVBOM, new ClickableRectangle.OnClickListener() {
            @Override
            public void onClick(ClickableRectangle rectangle, float x, float y) {
                InfoMenu.this.menuActivity.onBackPressed();
            }

        });

        this.attachChild(back);

        this.touchAreas.add(back);

        // Selecting a day happens only after onMonthSelect has reloaded the data, so any lookup
        // that selecting leads to sees the new month.
        this.calendarPreviousMonth = new ClickableRectangle(calendar.getX(), calendar.getY(), 58.88f, 67.32f, verVBOM, new ClickableRectangle.OnClickListener() {
            @Override
            public void onClick(ClickableRectangle rectangle, float x, float y) {
                calendar.setPreviousMonth();
                onMonthSelect(calendar.getCurrentMonth(), calendar.getCurrentYear());
                calendar.selectDay(1);
            }

        });
        this.attachChild(calendarPreviousMonth);

        this.touchAreas.add(calendarPreviousMonth);

        // Same size as the previous-month button, with its right edge on the calendar's right
        // edge: calendar x plus 368 minus the 58.88 button width.
        this.calendarNextMonth = new ClickableRectangle(calendar.getX() + CALENDAR_WIDTH - calendarPreviousMonth.getWidth(), calendarPreviousMonth.getY(), calendarPreviousMonth.getWidth(),
                calendarPreviousMonth.getHeight(), verVBOM, new ClickableRectangle.OnClickListener() {
                    @Override
                    public void onClick(ClickableRectangle rectangle, float x, float y) {
                        calendar.setNextMonth();
                        onMonthSelect(calendar.getCurrentMonth(), calendar.getCurrentYear());
                        calendar.selectDay(1);
                    }

                });
        this.attachChild(calendarNextMonth);

        this.touchAreas.add(calendarNextMonth);

        this.allWordsLearned = new InfoEntry(ENTRY_X, 94f, ENTRY_WIDTH, EMPHASIZED_ENTRY_HEIGHT, mainActivity.getFont(), INFO_COLOR, verVBOM);
        this.attachChild(allWordsLearned);

        // Entries stack down from y 94 with 10 between them: the emphasized ones are 35 high,
        // giving 139, then 184, then 224 for the last normal entry.
        this.allPointsScored = new InfoEntry(ENTRY_X, allWordsLearned.getY() + EMPHASIZED_ENTRY_HEIGHT + ENTRY_VERTICAL_SPACING, ENTRY_WIDTH, EMPHASIZED_ENTRY_HEIGHT, mainActivity.getFont(),
                INFO_COLOR, verVBOM);
        this.attachChild(allPointsScored);

        this.wordsLearned = new InfoEntry(ENTRY_X, allPointsScored.getY() + EMPHASIZED_ENTRY_HEIGHT + ENTRY_VERTICAL_SPACING, ENTRY_WIDTH, ENTRY_HEIGHT, mainActivity.getFont(), INFO_COLOR,
                verVBOM);
        this.attachChild(wordsLearned);

        this.wordsRevised = new InfoEntry(ENTRY_X, wordsLearned.getY() + ENTRY_HEIGHT + ENTRY_VERTICAL_SPACING, ENTRY_WIDTH, ENTRY_HEIGHT, mainActivity.getFont(), INFO_COLOR, verVBOM);
        this.attachChild(wordsRevised);

        // Line widths are given in design units and divided by the screen width ratio, so they
        // keep the same size on screen.
        float chartBorderLineWidth = getChartLineWidthScaled(CHART_BORDER_LINE_WIDTH);
        float chartGridLineWidth = getChartLineWidthScaled(CHART_GRID_LINE_WIDTH);
        float chartDataLineWidth = getChartLineWidthScaled(CHART_DATA_LINE_WIDTH);

        this.learningChart = new Chart(ENTRY_X, 292f, ENTRY_WIDTH, 150f, INFO_COLOR, chartTextureRegion, chartBorderLineWidth,
                chartGridLineWidth, chartDataLineWidth, mainActivity.getFont(), verVBOM);
        this.learningChart.setGridSize(9, 5);
        this.attachChild(learningChart);

        // The listener is set before the first selectDay call below, so that selecting today's day
        // can already reach onDaySelect.
        this.calendar.setOnDaySelectedListener(new CalendarEntity.IOnDaySelectedListener() {
            @Override
            public void onSelect(int dayOfMonth, int monthOfYear, int year) {
                InfoMenu.this.onDaySelect(dayOfMonth, monthOfYear, year);
            }

        });

        this.onMonthSelect(calendar.getCurrentMonth(), calendar.getCurrentYear());
        calendar.selectDay(calendar.getCurrentDay());

        // Fills in every label in the current language; the old language id is never read, so null
        // is passed.
        onLanguageChanged(null, mainActivity.getCurrentLanguage());
    }

    /**
     * Counts for one calendar day; the words learned and words revised counts are both zero when
     * the database had no row of that kind for the date.
     */
    private static class LearnEntry {
        final int day, month, year, wordsLearned, wordsRevised;

        public LearnEntry(int day, int month, int year, int wordsLearned, int wordsRevised) {
            super();

            this.day = day;
            this.month = month;
            this.year = year;

            this.wordsLearned = wordsLearned;
            this.wordsRevised = wordsRevised;
        }

    }

    /**
     * Asks the database for repetitions and learnt words between two dates of one month, then
     * merges both results into the cache by day of month.
     */
    private void updateData(int fromDay, int toDay, int month, int year) {

        String fromDate = CalendarHelper.dateAsString(fromDay, month, year);
        String toDate = CalendarHelper.dateAsString(toDay, month, year);

        Map<String, Integer> repetitionsMadeFromDayToDayMap = mainActivity.getDBHelper().getDBSelect().getRepetitionsMadeBetweenDatesFromHistory(fromDate, toDate);
        Map<String, Integer> learntWordsFromDayToDayMap = mainActivity.getDBHelper().getDBSelect().getLearntWordsBetweenDates(fromDate, toDate);

        data.clear();

        // The year and month maps are made before the loop, so a month with no results still has
        // an empty map and does not give null.
        data.put(year, new HashMap<Integer, Map<Integer, LearnEntry>>());
        data.get(year).put(month, new HashMap<Integer, InfoMenu.LearnEntry>());

        // The union of both key sets, so a day with only learnt words or only repetitions still
        // gets an entry, and its missing count becomes 0.
        Set<String> dates = new HashSet<String>();

        dates.addAll(repetitionsMadeFromDayToDayMap.keySet());
        dates.addAll(learntWordsFromDayToDayMap.keySet());

        for (String date : dates) {
            // The day key comes from the parsed date, not from the string, so any date format
            // works that CalendarHelper can parse.
            int day = CalendarHelper.dateFromString(date).get(GregorianCalendar.DAY_OF_MONTH);

            Integer wordsLearned = learntWordsFromDayToDayMap.get(date);
            Integer wordsRevised = repetitionsMadeFromDayToDayMap.get(date);

            data.get(year).get(month)
                    .put(day, new LearnEntry(day, month, year, wordsLearned != null ? wordsLearned : 0, wordsRevised != null ? wordsRevised : 0));
        }
    }

    /**
     * Largest learned-plus-revised sum over the cached days of the month; 0 if the month is not
     * cached or is empty.
     */
    private int getMaxWordsLearnedAndRevisedInMonth(int month, int year) {
        int max = 0;

        if (data.get(year) == null || data.get(year).get(month) == null) {
            return max;
        }

        for (LearnEntry learnEntry : data.get(year).get(month).values()) {
            max = Math.max(max, learnEntry.wordsLearned + learnEntry.wordsRevised);
        }

        return max;
    }

    /**
     * Reloads the whole month, from day 1 to its last day.
     */
    private void onMonthSelect(int month, int year) {
        updateData(1, calendar.getDaysInCurrentMonth(), month, year);

        learningChart.clearData();
        // The y range goes from 0 to the month's peak plus 50. A peak day of 120 gives 0 to 170,
        // and an empty month gives 0 to 50.
        learningChart.setRange(1, calendar.getDaysInCurrentMonth(), 0, getMaxWordsLearnedAndRevisedInMonth(month, year) + 50);

        List<Integer> markedDays = new ArrayList<Integer>();
        if (data.get(year) != null && data.get(year).get(month) != null) {
            for (LearnEntry learnEntry : data.get(year).get(month).values()) {
                markedDays.add(learnEntry.day);

                learningChart.updatePoint(learnEntry.day, learnEntry.wordsLearned + learnEntry.wordsRevised);
            }
        }

        calendar.markDays(markedDays);
    }

    /**
     * Days with no cached entry show 0 for both counts.
     */
    private void onDaySelect(int dayOfMonth, int monthOfYear, int year) {
        int selectedDayWordsLearned = 0;
        int selectedDayWordsRevised = 0;

        if (data.get(year) != null && data.get(year).get(monthOfYear) != null && data.get(year).get(monthOfYear).get(dayOfMonth) != null) {
            selectedDayWordsLearned = data.get(year).get(monthOfYear).get(dayOfMonth).wordsLearned;
            selectedDayWordsRevised = data.get(year).get(monthOfYear).get(dayOfMonth).wordsRevised;
        }

        wordsLearned.setValueText(selectedDayWordsLearned + "");
        wordsRevised.setValueText(selectedDayWordsRevised + "");

        learningChart.selectPoint(dayOfMonth);
    }

    /**
     * Loads the month first, because onDaySelect only reads the cache that onMonthSelect fills.
     * Then it refreshes the two all-time totals.
     */
    private void update() {
        onMonthSelect(calendar.getCurrentMonth(), calendar.getCurrentYear());
        onDaySelect(calendar.getCurrentDay(), calendar.getCurrentMonth(), calendar.getCurrentYear());
        allWordsLearned.setValueText(mainActivity.getAllLearntWordsCount() + "");
        allPointsScored.setValueText(mainActivity.getPointsScoredByCurrentUser() + "");
    }

    private float getChartLineWidthScaled(float desiredWidth) {
        return desiredWidth / mainActivity.getWidthRatio();
    }

    @Override
    public void onOpen(boolean menuChanged) {
        // update runs before the menu is attached, so the screen never shows stale values once it
        // is visible.
        mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                update();
                gameScene.attachChild(InfoMenu.this);

                menuActivity.menuOpened(InfoMenu.this);
            }
        });
    }

    @Override
    public void onClose(boolean menuChanged) {
        mainActivity.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                InfoMenu.this.detachSelf();

                menuActivity.menuClosed();
            }
        });
    }

    @Override
    public void onReturn(IMenu previousMenu) {
    }

    @Override
    public List<ITouchArea> getMenuTouchAreas() {
        return touchAreas;
    }

    @Override
    public MenuActivity.MenuTag getMenuTag() {
        return MenuActivity.MenuTag.INFO;
    }

    @Override
    public void onLanguageChanged(String oldLanguageId, String newLanguageId) {
        title.setText(mainActivity.getString("info_menu_title"));

        allWordsLearned.setLabelText(mainActivity.getString("info_menu_words_learned_total"));
        allPointsScored.setLabelText(mainActivity.getString("info_menu_points_total"));

        wordsLearned.setLabelText(mainActivity.getString("info_menu_words_learned"));
        wordsRevised.setLabelText(mainActivity.getString("info_menu_words_revised"));
        
        learningChart.setTitle(mainActivity.getString("info_menu_chart_title"));
        
        calendar.setCurrentLocale(mainActivity.getCurrentLocale());
    }
}
