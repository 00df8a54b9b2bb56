/*
 * Keeps a once-per-day gate for learning statistics. The last send date lives in private shared
 * preferences, and sendLearningStatistics acts only when today is a later calendar day than that
 * date, then stores today. getAccurateLearnStatisticsString renders learnt and total word counts
 * per subject and level as a nested brace string.
 */
package com.mobile.bizo.fiszki;

import android.content.Context;
import android.content.SharedPreferences;

import com.mobile.bizo.fiszki.data.Subject;

import java.util.Calendar;
import java.util.Map;

public class Statistics {

  private static final String LAST_SEND_DATE_KEY = "LastSendDate";
  private static final String PREFERENCES_NAME = "StatisticsPreferences";

  private static SharedPreferences getStatisticsSharedPreferences(Context context) {
    return context.getSharedPreferences(PREFERENCES_NAME, MainActivity.MODE_PRIVATE);
  }

  private static Calendar getLastSendDate(Context context) {
    String dateString = getStatisticsSharedPreferences(context).getString(LAST_SEND_DATE_KEY, "null");
    Calendar lastSendDate = null;
    try {
      // The catch covers stored strings that CalendarHelper cannot parse: it saves and returns
      // today, so the first call on such data does nothing that day.
      lastSendDate = CalendarHelper.dateFromString(dateString);
    } catch (IllegalArgumentException e) {
      // if old data write the current date
      lastSendDate = CalendarHelper.getCurrentDate();
      setLastSendDate(context, lastSendDate);
    }
    return lastSendDate;
  }

  private static void setLastSendDate(Context context, Calendar date) {
    // commit writes synchronously, so the date is stored before the method returns.
    getStatisticsSharedPreferences(context).edit().putString(LAST_SEND_DATE_KEY, CalendarHelper.dateAsString(date))
        .commit();
  }

  public static void sendLearningStatistics(MainActivity mainActivity) {
    Calendar lastSendDate = getLastSendDate(mainActivity);
    Calendar currentDate = CalendarHelper.getCurrentDate();

    // only if greater
    if (CalendarHelper.compareDatesWithoutTime(lastSendDate, currentDate) < 0) {
      mainActivity.getCurrentLanguage();
      CalendarHelper.dateAsString(currentDate);
      getAccurateLearnStatisticsString(mainActivity);
      mainActivity.getAllLearntWordsCount();

      // Storing today after the work is what limits this block to once a day.
      setLastSendDate(mainActivity, currentDate);
    }

  }

  /**
   * Example: subject 3 with levels 1 and 2, with 5 of 10 and 0 of 8 words learnt, gives
   * {3={1=5/10,2=0/8}}; with no subjects the result is {}.
   */
  private static String getAccurateLearnStatisticsString(MainActivity mainActivity) {
    StringBuilder resultBuilder = new StringBuilder();
    resultBuilder.append("{");
    // for ever subject
    for (Map.Entry<Integer, Subject> subjectEntry : mainActivity.getSubjects().entrySet()) {
      resultBuilder.append(subjectEntry.getKey());
      resultBuilder.append("={");

      // for each learnt level
      for (Map.Entry<Integer, Integer> levelEntry : subjectEntry.getValue().getLearntWordsPerLevelCount().entrySet()) {
        int levelKey = levelEntry.getKey();
        // The total comes from the same subject for the same level key, giving the learnt/total
        // pair.
        int allLevelWordsCount = subjectEntry.getValue().getWordsCount(levelKey);
        resultBuilder.append(levelKey);
        resultBuilder.append("=");
        resultBuilder.append(levelEntry.getValue());
        resultBuilder.append("/");
        resultBuilder.append(allLevelWordsCount);
        resultBuilder.append(",");
      }
      // delete last comma
      if (resultBuilder.charAt(resultBuilder.length() - 1) == ',') {
        resultBuilder.deleteCharAt(resultBuilder.length() - 1);
      }
      resultBuilder.append("},");
    }
    // delete last comma
    if (resultBuilder.charAt(resultBuilder.length() - 1) == ',') {
      resultBuilder.deleteCharAt(resultBuilder.length() - 1);
    }
    resultBuilder.append("}");
    return resultBuilder.toString();
  }

}
