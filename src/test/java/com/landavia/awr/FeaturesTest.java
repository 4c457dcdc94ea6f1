/*
 * Runs each app feature end to end under Robolectric. Before each test, the default zone is set to
 * GMT+01:00, the news and schedule that earlier tests left in static fields are cleared, and
 * StandIn.serve writes fresh feeds and a fresh schedule. start() sets up Splashscreen and waits
 * until it fires its intent, then builds AWRscreen from that intent. The tests then tap, drag and
 * pick, and drain the main looper so posted work runs. idleUntil waits for work done on background
 * threads, such as feeds, the schedule and autocomplete filtering.
 */
package com.landavia.awr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * One test a feature, driving the app from its start against the stand-in server, in a time zone an
 * hour east of UTC so that the local-time shift shows.
 */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest {
	/**
	 * Read when JUnit creates the test instance, before freshStart changes the zone, so
	 * restoreZone can put back the zone the JVM had.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Both controllers are kept so that tests can later stop, restart, pause, resume or recreate
	 * these very activities.
	 */
	private ActivityController<Splashscreen> splash;
	private ActivityController<AWRscreen> awr;

	@Before
	public void freshStart() throws Exception {
		// Local time is UTC plus 60 minutes, so tests add 60 to StandIn's UTC minutes to get what
		// the screens show.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		// These statics outlive any activity, so each test clears them and starts with no news or
		// schedule in memory.
		Splashscreen.newsMessages = null;
		RadioShows.radioShows = new ArrayList<RadioShow>();
		RadioShows.languages = new ArrayList<String>();
		// Each call also gives the schedule a new season name, which the caching test depends on.
		StandIn.serve();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Polls up to 500 rounds. Each round sleeps 10 ms of real time so background threads can
	 * progress, then advances the main looper 100 ms so their posted results run. That is at most
	 * about 5 s of real time before the final assertion fails.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	/** Starts Splashscreen, waits until it opens AWRscreen, and opens that. */
	private AWRscreen start() throws InterruptedException {
		splash = Robolectric.buildActivity(Splashscreen.class).setup();
		// Peeking leaves the intent in place, so the next line can still take it.
		idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(AWRscreen.class.getName(), next.getComponent().getClassName());
		// Building AWRscreen with the intent Splashscreen sent gives it the same extras a real
		// launch would.
		awr = Robolectric.buildActivity(AWRscreen.class, next).setup();
		return awr.get();
	}

	/**
	 * Gives null when the current layout lacks this id, so tests use assertNotNull on it to tell
	 * which screen is showing.
	 */
	private static ListView list(AWRscreen screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	/**
	 * The "coming up" header gives "" here and the no-results row gives "No results", so one list
	 * of strings shows both rows and shows.
	 */
	private static List<String> languages(ListView list) {
		List<String> languages = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			languages.add(((RadioShow) list.getAdapter().getItem(i)).getLanguage());
		return languages;
	}

	/** The text of a row's rowTitle or rowDetails, as the list shows it. */
	private static String rowText(ListView list, int position, int id) {
		// A fresh row with no convertView runs the adapter's getView directly, without depending
		// on the ListView's own layout.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void click(AWRscreen screen, int id) {
		screen.findViewById(id).performClick();
		// Runs whatever the click posted to the main looper, such as a screen change.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a show and waits for its audio list or the error message. */
	private static void openAudios(AWRscreen screen, int position) throws InterruptedException {
		// Cleared so that the wait below can only end on a toast caused by this tap.
		ShadowToast.reset();
		shadowOf(list(screen, R.id.listViewPlaying)).performItemClick(position);
		idleUntil(() -> screen.findViewById(R.id.listViewResults) != null || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void startLoadsNewsAndScheduleAndGreetsTheFirstRunOnly() throws Exception {
		// Two news items, and the four schedule languages in alphabetical order.
		AWRscreen screen = start();
		assertEquals(2, Splashscreen.newsMessages.size());
		assertEquals(List.of("English", "French", "German", "Spanish"), RadioShows.languages);
		AlertDialog greeting = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.firstTime), shadowOf(greeting).getMessage().toString());

		// The recorded dialog is cleared, so a null result below proves the second start showed no
		// greeting.
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void nowPlayingListsTodaysShowsOnAirThenWhatComesUpInLocalTime() throws Exception {
		ListView playing = list(start(), R.id.listViewPlaying);
		// The local start is UTC plus 60 minutes, wrapped at 1440. For example, an onAirStart of
		// 1410 (23:30 UTC) gives 30, shown as "0030".
		String localStart = StandIn.hhmm((StandIn.onAirStart + 60) % 1440);
		// English and French are on air, "" is the coming-up header, and German follows. Spanish
		// is left out because it airs only tomorrow.
		assertEquals(List.of("English", "French", "", "German"), languages(playing));
		assertEquals(localStart + "  English", rowText(playing, 0, R.id.rowTitle));
		assertEquals("Coming up", rowText(playing, 2, R.id.rowTitle));
		// A short-wave row joins frequency and band as "9420 KHz 31 MB". The podcast row shows
		// "Podcast" in their place.
		assertEquals("daily, 9420 KHz 31 MB, Western Europe, Africa", rowText(playing, 0, R.id.rowDetails));
		assertEquals("daily, Podcast, World", rowText(playing, 1, R.id.rowDetails));
	}

	@Test
	public void searchByLanguageListsThePickedLanguagesShows() throws Exception {
		AWRscreen screen = start();
		click(screen, R.id.buttonSearch);
		click(screen, R.id.buttonSearchLanguage);
		ListView languageList = list(screen, R.id.listViewLanguages);
		assertEquals(4, languageList.getAdapter().getCount());
		// Position 1 of the alphabetical language list is French.
		shadowOf(languageList).performItemClick(1);
		assertEquals(screen.getString(R.string.results), screen.getTitle());
		assertEquals(List.of("French"), languages(list(screen, R.id.listViewResults)));

		screen.onBackPressed();
		AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.autocomplete_country);
		// Suggestions show only in a focused window, and Robolectric gives the window no focus here.
		((ShadowViewRootImpl) Shadow.extract(screen.getWindow().getDecorView().getParent())).callWindowFocusChanged(true);
		box.requestFocus();
		box.setText("Sp");
		// Suggestions are filtered on a background thread, so the test polls until the popup
		// shows.
		idleUntil(() -> box.isPopupShowing());
		// Spanish is listed here although it airs only tomorrow, so a language search ignores the
		// day.
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
		assertEquals(List.of("Spanish"), languages(list(screen, R.id.listViewResults)));
	}

	@Test
	public void searchByTimeListsTheShowsOnAirThenOnAnyDay() throws Exception {
		AWRscreen screen = start();
		click(screen, R.id.buttonSearch);
		click(screen, R.id.buttonSearchTime);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		int localStart = (StandIn.onAirStart + 60) % 1440;
		// Picks the local on-air start. English, French and Spanish match, so a time search
		// ignores the day, while German's rows end before or start after that time.
		picker.updateTime(localStart / 60, localStart % 60);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("English", "French", "Spanish"), languages(list(screen, R.id.listViewResults)));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void searchByMapScrollsByDragAndListsTheTappedZonesShows() throws Exception {
		AWRscreen screen = start();
		click(screen, R.id.buttonSearch);
		click(screen, R.id.buttonSearchMap);
		ImageView map = (ImageView) screen.findViewById(R.id.mapView);
		// Dragging from x 100 to x 60 scrolls the map 40 px. The hidden colour map scrolls with
		// it, so a tap reads the colour under the same spot.
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, MotionEvent.ACTION_MOVE, 60, 100);
		assertEquals(40, map.getScrollX());
		assertEquals(40, screen.findViewById(R.id.colorMapView).getScrollX());

		// The placeholder's zone shape lies in the middle of the map; its left edge is off the shape.
		touch(map, MotionEvent.ACTION_DOWN, 20, 200);
		// A down and an up at the same point with no move between them counts as a tap, not a
		// drag.
		touch(map, MotionEvent.ACTION_UP, 20, 200);
		assertEquals(List.of("No results"), languages(list(screen, R.id.listViewResults)));

		screen.onBackPressed();
		// Found again after Back, because the map screen is shown anew.
		map = (ImageView) screen.findViewById(R.id.mapView);
		touch(map, MotionEvent.ACTION_DOWN, 160, 200);
		touch(map, MotionEvent.ACTION_UP, 160, 200);
		// Only English is listed, so the tapped zone is one that the English row alone names: 27
		// in StandIn's schedule, where French names 46 and 47.
		assertEquals(List.of("English"), languages(list(screen, R.id.listViewResults)));
	}

	@Test
	public void aShowsAudiosAreListedFromItsPodcastFeedOrItsFailureIsTold() throws Exception {
		AWRscreen screen = start();
		openAudios(screen, 0);
		// The screen title becomes the tapped show's language.
		assertEquals("English", screen.getTitle());
		ListView audios = list(screen, R.id.listViewResults);
		assertEquals(2, audios.getAdapter().getCount());
		assertEquals("Morning programme, 1 December", rowText(audios, 0, R.id.rowTitle));
		// getPubdate_String gives dd.MM.yyyy HH:mm in the GMT+01:00 default zone.
		assertEquals("01.12.2026 07:00", rowText(audios, 0, R.id.rowDetails));

		// A feed still loading when the user leaves is dropped; the show tapped last is listed,
		// also when the app pauses while it loads.
		click(screen, R.id.buttonNowPlaying);
		shadowOf(list(screen, R.id.listViewPlaying)).performItemClick(0);
		click(screen, R.id.buttonSearch);
		// Waits 100 rounds with no condition, giving the abandoned feed time to arrive; the Search
		// screen must still be showing afterwards.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull(screen.findViewById(R.id.buttonSearchMap));
		click(screen, R.id.buttonNowPlaying);
		shadowOf(list(screen, R.id.listViewPlaying)).performItemClick(0);
		click(screen, R.id.buttonNowPlaying);
		shadowOf(list(screen, R.id.listViewPlaying)).performItemClick(1);
		// Pausing and resuming while French's feed loads must still end with French's list.
		awr.pause().resume();
		idleUntil(() -> screen.findViewById(R.id.listViewResults) != null);
		assertEquals("French", screen.getTitle());

		// The podcast feed now answers 404, so opening a show gives the awrlist_error toast and a
		// return to Now playing.
		StandIn.remove(StandIn.PODCAST);
		click(screen, R.id.buttonNowPlaying);
		openAudios(screen, 0);
		assertEquals(screen.getString(R.string.awrlist_error), ShadowToast.getTextOfLatestToast());
		assertNotNull(list(screen, R.id.listViewPlaying));
	}

	@Test
	public void anAudioPlaysPausesRewindsAndSeeksAndAPlayerErrorIsTold() throws Exception {
		AWRscreen screen = start();
		openAudios(screen, 0);
		// Registers that URL with a 60000 ms duration and a 1000 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://podcasts.awr.org/audio/programs-20261201.mp3"),
				new ShadowMediaPlayer.MediaInfo(60000, 1000));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records each MediaPlayer created, so the last one is the player under test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		shadowOf(list(screen, R.id.listViewResults)).performItemClick(0);
		// The play screen keeps its audio through a recreation, and Play works again after a
		// pause while the audio was loading.
		screen = awr.recreate().get();
		click(screen, R.id.play);
		awr.pause().resume();
		click(screen, R.id.play);
		Button pause = (Button) screen.findViewById(R.id.stop);
		// The pause button reads "loading" while the player prepares.
		assertEquals(screen.getString(R.string.loading), pause.getText().toString());

		// Thirteen seconds cover the 1 s preparation plus 11 to 12 s of playback, so the title's
		// elapsed time is 00:11 or 00:12 of 01:00.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
		assertEquals(screen.getString(R.string.stop), pause.getText().toString());
		assertTrue(screen.getTitle().toString().matches("English : 01\\.12\\.2026 07:00 \\(00:1[12]/01:00\\)"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button10s).getVisibility());
		MediaPlayer player = players.get(players.size() - 1);
		int position = player.getCurrentPosition();
		click(screen, R.id.button10s);
		// button10s moves the position back 10000 ms.
		assertEquals(position - 10000, player.getCurrentPosition());

		// The same button pauses and continues, and its label switches to cont while paused.
		click(screen, R.id.stop);
		assertEquals(screen.getString(R.string.cont), pause.getText().toString());
		assertFalse(player.isPlaying());
		click(screen, R.id.stop);
		assertTrue(player.isPlaying());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekBar);
		// The seek bar's maximum is the audio's duration in milliseconds.
		assertEquals(60000, seekBar.getMax());
		seekBar.setProgress(30000);
		// Only onStopTrackingTouch seeks the player; setProgress alone does not.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, player.getCurrentPosition());

		// A player error shows audio_error and returns to Now playing.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(screen.getString(R.string.audio_error), ShadowToast.getTextOfLatestToast());
		assertNotNull(list(screen, R.id.listViewPlaying));

		// An audio the player can't open is an error too.
		openAudios(screen, 0);
		// The second audio has no MediaInfo registered, so the shadow player cannot open it.
		shadowOf(list(screen, R.id.listViewResults)).performItemClick(1);
		ShadowToast.reset();
		click(screen, R.id.play);
		assertEquals(screen.getString(R.string.audio_error), ShadowToast.getTextOfLatestToast());
		assertNotNull(list(screen, R.id.listViewPlaying));
	}

	@Test
	public void newsOpensTheBrowserFirstThenListsTheFeedAndShowsAnItem() throws Exception {
		AWRscreen screen = start();
		click(screen, R.id.buttonNews);
		// The first News tap starts an ACTION_VIEW intent; the second tap below lists the feed.
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		click(screen, R.id.buttonNews);
		ListView news = list(screen, R.id.listViewNews);
		assertEquals(2, news.getAdapter().getCount());
		shadowOf(news).performItemClick(1);
		// The title is the item's pubDate text, unformatted.
		assertEquals("Fri, 20 Nov 2026 12:30:00 +0000", screen.getTitle());
		assertEquals("Listeners' letters answered", ((TextView) screen.findViewById(R.id.textViewTitle)).getText().toString());
		// The description is shown in the WebView through loadDataWithBaseURL.
		String body = shadowOf((WebView) screen.findViewById(R.id.rssWebView)).getLastLoadDataWithBaseURL().data;
		assertTrue(body.contains("letters from Africa and Asia"));
	}

	@Test
	public void newsThatFailedToLoadShowsAPlaceholderRow() throws Exception {
		// The news feed answers 404 before the start, so no news is loaded.
		StandIn.remove(StandIn.NEWS);
		AWRscreen screen = start();
		assertNull(Splashscreen.newsMessages);
		click(screen, R.id.buttonNews);
		click(screen, R.id.buttonNews);
		ListView news = list(screen, R.id.listViewNews);
		assertEquals("Sorry, news not loaded", rowText(news, 0, R.id.rowTitle));
		// Tapping the placeholder row leaves the news list showing.
		shadowOf(news).performItemClick(0);
		assertNotNull(list(screen, R.id.listViewNews));
	}

	@Test
	public void backReturnsAlongTheScreensAlsoAfterRecreationAndEndsOnNowPlaying() throws Exception {
		AWRscreen screen = start();
		click(screen, R.id.buttonSearch);
		click(screen, R.id.buttonSearchLanguage);
		shadowOf(list(screen, R.id.listViewLanguages)).performItemClick(1);
		// Recreation must keep the screen and its results, and also the path back: results,
		// languages, Search, Now playing, then finish.
		screen = awr.recreate().get();
		assertEquals(List.of("French"), languages(list(screen, R.id.listViewResults)));
		screen.onBackPressed();
		assertNotNull(list(screen, R.id.listViewLanguages));
		screen.onBackPressed();
		assertNotNull(screen.findViewById(R.id.buttonSearchMap));
		screen.onBackPressed();
		assertNotNull(list(screen, R.id.listViewPlaying));
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void comingBackToTheSplashAsksBeforeExiting() throws Exception {
		start();
		// Stopping and restarting Splashscreen stands for the user coming back to it. The negative
		// button opens AWRscreen again; the positive one finishes Splashscreen.
		splash.stop().restart();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to exit?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AWRscreen.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());

		splash.stop().restart();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void aDownloadedScheduleIsCachedWithItsSeasonAndReadBackAtTheNextStart() throws Exception {
		start();
		int shows = RadioShows.radioShows.size();
		// The second start sees the same season name and adds no shows.
		start();
		assertEquals("the same season is not added again", shows, RadioShows.radioShows.size());

		// A new process: nothing in memory, and the schedule can't be downloaded.
		RadioShows.radioShows = new ArrayList<RadioShow>();
		RadioShows.languages = new ArrayList<String>();
		// The schedule now answers 404, so the shows and languages can come only from the cache.
		StandIn.remove(StandIn.SCHEDULE);
		start();
		assertEquals(shows, RadioShows.radioShows.size());
		assertEquals(List.of("English", "French", "German", "Spanish"), RadioShows.languages);

		// serve writes a new season name, so the next start adds its shows to the cached ones,
		// doubling the count.
		StandIn.serve();
		start();
		assertEquals("a new season is added", 2 * shows, RadioShows.radioShows.size());
	}
}
