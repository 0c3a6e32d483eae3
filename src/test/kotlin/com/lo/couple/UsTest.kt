/*
 * Robolectric Compose tests of the Us tab's cards. Each test drives the app through the UI and
 * then checks the result as the partner's Api sees it. UsTestBase pairs the app with a new partner
 * account in an outer rule before the activity starts, and uses a tall screen so more cards are
 * laid out. Its helpers work as follows: tap and type act through semantics; until polls the
 * partner's couple snapshot while running the main looper; answerDate answers the system date and
 * time dialogs. The partner also writes through p, so the app must show data it did not write
 * itself.
 */
package com.lo.couple

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.core.content.FileProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lo.couple.ui.FullScreenPage
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The app paired with Léa (the partner's Api), on a tall screen; helpers for the Us tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
abstract class UsTestBase {
    /**
     * Set in the outer rule's before(), so it is ready before any test body runs.
     */
    lateinit var partner: Api
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * RuleChain fixes the order: pairing comes first, then the compose rule starts the activity on
     * an already paired session.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { partner = TestServer.pairWith("Léa").second }
    }).around(rule)

    /**
     * Formats the string with arguments, for resources that have placeholders.
     */
    fun s(id: Int, vararg a: Any): String = rule.activity.getString(id, *a)
    /**
     * Polls by substring for up to 20 seconds, until some node shows the text.
     */
    fun see(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    fun tap(m: SemanticsMatcher, index: Int = 0) {
        // Only enabled nodes count, so a tap waits until its target is enabled.
        val ok = m and isEnabled()
        // Waits until at least index + 1 matches exist; for example, index 1 in sinceAndDates
        // picks the second pick-date button.
        rule.waitUntil(20_000) { rule.onAllNodes(ok).fetchSemanticsNodes().size > index }
        // The click's own handler, through semantics: injected touches got lost after until{} polls.
        rule.onAllNodes(ok)[index].also { n -> runCatching { n.performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Leaves out text fields, whose label can be the same string as a button. For example,
     * places_add is both a field label and a button in placesAddEditDelete.
     */
    fun tap(text: String, index: Int = 0) = tap(hasText(text) and hasClickAction() and !hasSetTextAction(), index)
    /**
     * Selects the field labelled with the string; runCatching lets typing go on if scrolling to
     * the field throws.
     */
    fun type(label: Int, text: String) =
        rule.onNode(hasText(s(label)) and hasSetTextAction()).also { n -> runCatching { n.performScrollTo() } }.performTextInput(text)
    /**
     * Opens a card by its title from the Us tab.
     */
    fun open(title: Int) { tap(s(R.string.tab_us)); tap(s(title)) }
    /**
     * Runs a suspend call as the partner, blocking the test thread until it returns.
     */
    fun <T> p(block: suspend Api.() -> T): T = runBlocking { partner.block() }
    /** Polls the partner's snapshot until [ok] holds. */
    fun until(ok: (Couple) -> Boolean) =
        rule.waitLooping(20_000) { ok(p { me(true).couple!! }) }
    /**
     * Epoch milliseconds for the day at hour h in the device zone; h defaults to midnight. Capsule
     * openAt and agenda at are compared in this form.
     */
    fun millis(day: LocalDate, h: Int = 0) = day.atTime(h, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Answers the system date picker (then the time picker, left at its 20:00, when [time]). */
    fun answerDate(day: LocalDate, time: Boolean = false) {
        // Lets the click that opens the dialog finish, so the latest dialog is the date picker.
        rule.waitForIdle()
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months start at 0 while LocalDate months run from 1 to 12, so March (3)
        // is passed as 2.
        d.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the positive button's callback and any work it posts before anything else is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The time dialog is looked up only after that idle, once the date answer has been
        // handled.
        if (time) {
            (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

class UsTest : UsTestBase() {
    /**
     * Taken once at construction; the expected dates, day counts and ISO strings are all derived
     * from it.
     */
    private val today = LocalDate.now()

    @Test fun sinceAndDates() {
        tap(s(R.string.tab_us)); tap(s(R.string.pick_date)); answerDate(today.minusDays(10))
        // The server holds since as an ISO date string, so it is compared with
        // LocalDate.toString().
        until { it.since == today.minusDays(10).toString() }
        // The plural is resolved for quantity 10, the same number of days that was picked.
        see(rule.activity.resources.getQuantityString(R.plurals.since_days, 10, 10))
        tap(s(R.string.dates_title)); type(R.string.dates_new_title, "Rencontre")
        // Index 1 picks the second pick-date button, not the one used for the since date above.
        tap(s(R.string.pick_date), 1); answerDate(today.plusDays(3))
        until { c -> c.dates.any { it.title == "Rencontre" && it.date == today.plusDays(3).toString() } }
        see(s(R.string.dates_in_days, 3))
        tap(hasContentDescription(s(R.string.delete)))
        until { it.dates.isEmpty() }
    }

    @Test fun wishes() {
        open(R.string.wishes_title); type(R.string.wishes_new, "Voir la mer"); tap(s(R.string.add))
        until { c -> c.wishes.any { it.text == "Voir la mer" && !it.done } }
        // single() also fails the test if a second wish has appeared.
        tap(isToggleable()); until { it.wishes.single().done }
        tap(hasContentDescription(s(R.string.delete))); until { it.wishes.isEmpty() }
    }

    @Test fun placesAddEditDelete() {
        // The position stored in the session is what the app uses when adding a place, so the new
        // place gets these coordinates.
        Graph.session.lastPosition = 48.85 to 2.35
        tap(s(R.string.tab_us)); type(R.string.places_add, "Maison"); tap(s(R.string.places_add))
        until { c -> c.places.any { it.name == "Maison" && it.lat == 48.85 && it.lon == 2.35 } }
        tap(s(R.string.edit))
        // Clears the prefilled radius, so typing 300 replaces the value instead of adding to it.
        rule.onNode(hasText(s(R.string.places_radius)) and hasSetTextAction()).performTextClearance()
        // Changing the stored position before pressing the here button makes the edit take the new
        // coordinates, checked with lat 45.76 below.
        type(R.string.places_radius, "300"); Graph.session.lastPosition = 45.76 to 4.83; tap(s(R.string.place_edit_here))
        tap(s(R.string.places_save)); until { it.places.single().let { p -> p.radius == 300.0 && p.lat == 45.76 } }
        tap(hasContentDescription(s(R.string.delete))); until { it.places.isEmpty() }
    }

    @Test fun placeWithoutPositionSaysSo() {
        // With no known position, adding must show an error and create nothing.
        tap(s(R.string.tab_us)); Graph.session.lastPosition = null
        type(R.string.places_add, "Plage"); tap(s(R.string.places_add))
        see(s(R.string.err_no_position))
        // Read once, after the error has shown, from the partner's snapshot.
        assertTrue(p { me(true).couple!! }.places.isEmpty())
    }

    @Test fun historyShowsPartnersNote() {
        // The partner's widget note must appear in the app's history as a note line marked just
        // now.
        p { setWidgetNote("Coucou") }
        tap(s(R.string.tab_us)); tap(s(R.string.history_open))
        see(s(R.string.notif_note, "Léa", "Coucou")); see(s(R.string.just_now))
        tap(hasContentDescription(s(R.string.back)))
    }

    @Test fun questionThenPartnersAnswer() {
        // The partner answers first. The app's answer is then checked as partnerAnswer on the
        // partner's side, and the partner's own answer must show in the app.
        p { answerQuestion("Le chocolat") }
        open(R.string.question_title); type(R.string.question_my_answer, "Les fraises"); tap(s(R.string.question_send))
        until { it.question.partnerAnswer == "Les fraises" }
        see("Le chocolat")
    }

    @Test fun eveningRitual() {
        open(R.string.ritual_title); type(R.string.question_my_answer, "Une balade"); tap(s(R.string.question_send))
        // partnerAnswered on the partner's side means the app's answer reached the server.
        until { it.ritual.partnerAnswered }
        p { answerRitual("Un film") }; see("Un film")
    }

    @Test fun reunionSetAndCleared() {
        open(R.string.reunion_title); type(R.string.reunion_place, "Lyon")
        tap(s(R.string.reunion_change)); answerDate(today.plusDays(5))
        // The reunion is compared as a whole value: the ISO date plus the place.
        until { it.reunion == Reunion(today.plusDays(5).toString(), "Lyon") }
        see(s(R.string.reunion_in_days, 5))
        tap(s(R.string.reunion_clear)); until { it.reunion == null }
    }
}

/**
 * The remaining cards; several of them use a small JPEG uploaded by the partner.
 */
class UsTestCards : UsTestBase() {
    private val today = LocalDate.now()
    /**
     * A 64×48 bitmap compressed to JPEG at quality 80 in the cache dir, written once per test
     * instance on first use.
     */
    private val jpeg by lazy {
        File(rule.activity.cacheDir, "p.jpg").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        }
    }
    /**
     * The partner uploads the JPEG by streaming it through the callback; daily marks it as the
     * daily photo. The value returned is used as the media id in the capsule_media_ test tag.
     */
    private fun upload(daily: Boolean) =
        p { uploadMedia("image/jpeg", null, jpeg.length(), { o -> jpeg.inputStream().use { it.copyTo(o) } }, daily) }

    @Test fun coupleTheme() {
        // The theme colour choices are tagged by index, so primary 3 and then secondary 5 give
        // CoupleTheme(3, 5).
        open(R.string.theme_title); tap(hasTestTag("theme_primary_3")); until { it.theme?.primary == 3 }
        tap(hasTestTag("theme_secondary_5")); until { it.theme == CoupleTheme(3, 5) }
        tap(s(R.string.theme_reset)); until { it.theme == null }
    }

    @Test fun capsulesOpenWithPhotoOrStayLocked() {
        val photo = upload(false)
        open(R.string.capsules_title); tap(s(R.string.capsule_attach)); tap(hasTestTag("capsule_media_$photo"))
        // Sealed for today, the capsule is already open on the server and carries the attached
        // photo.
        tap(s(R.string.capsule_seal)); answerDate(today)
        until { c -> c.capsules.any { it.opened && it.mediaId == photo } }
        type(R.string.capsule_text, "Ouvre-moi"); tap(s(R.string.capsule_seal)); answerDate(today.plusYears(1))
        // Sealed for a year from now, it stays locked. The partner sees no text, and openAt is
        // midnight of that day.
        until { c -> c.capsules.any { !it.opened && it.text == null && it.openAt == millis(today.plusYears(1)) } }
        // Formatting with an empty argument and trimming leaves the fixed part of the locked
        // message, which is what the test looks for.
        see(s(R.string.capsule_locked, "").trim())
    }

    @Test fun watchlistRatedByBoth() {
        open(R.string.watch_title); type(R.string.watch_new, "Amélie"); tap(s(R.string.add))
        until { c -> c.watchlist.any { it.title == "Amélie" } }
        // Marks the entry watched, then taps the empty star at index 3 (the fourth), which the
        // partner sees as a rating of 4.
        tap(isToggleable()); tap("☆", 3)
        until { c -> c.watchlist.single().let { it.watched && it.partnerRating == 4 } }
        // The partner rates the entry 2, so the app must show two filled stars out of five after
        // the partner's name.
        p { updateWatch(me(true).couple!!.watchlist.single().id, null, 2) }
        see("Léa : ★★☆☆☆")
    }

    @Test fun agendaEvent() {
        open(R.string.agenda_title); type(R.string.agenda_new, "Dîner"); type(R.string.reunion_place, "Chez Paul")
        tap(s(R.string.agenda_pick)); answerDate(today.plusDays(2), time = true)
        // The time dialog is left unchanged, so at is 20:00 on that day in the device zone.
        until { c -> c.agenda.any { it.title == "Dîner" && it.place == "Chez Paul" && it.at == millis(today.plusDays(2), 20) } }
        tap(hasContentDescription(s(R.string.delete))); until { it.agenda.isEmpty() }
    }

    @Test fun retroCountsPartnersTugs() {
        // The three tugs sent by the partner must be counted in the retro.
        p { tug(3) }
        open(R.string.retro_title); tap(s(R.string.retro_open))
        see("${s(R.string.retro_tugs)} : 3")
    }

    @Test fun dailyPhotoSwapped() {
        upload(true)
        open(R.string.daily_title); see(s(R.string.daily_partner_sent))
        // Starts the picker for a result; the test answers that request below.
        tap(s(R.string.gallery_import))
        // The picker hands back a content:// Uri (its bytes served as plain streams, as Robolectric allows).
        val uri = FileProvider.getUriForFile(rule.activity, "com.lo.couple.files", jpeg)
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { jpeg.inputStream() }
        val sh = shadowOf(rule.activity)
        // Delivers RESULT_OK with the uri to the pending picker request, as if a file had been
        // chosen.
        sh.receiveResult(sh.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The app's import shows up as the partner's daily photo on the partner's side.
        until { it.dailyPhoto.partner != null }
        see(s(R.string.daily_gallery_note))
    }

    @Test fun settingsThenUnpairBackToPairing() {
        tap(s(R.string.tab_us)); tap(s(R.string.settings_title)); see(s(R.string.settings_theme))
        // Closes the full-screen settings page so the Us tab can be reached again.
        rule.runOnUiThread { FullScreenPage.close() }
        tap(s(R.string.us_unpair)); see(s(R.string.us_unpair_confirm))
        // The unpair label now also appears in the confirmation, so the last clickable match is
        // used.
        rule.onAllNodes(hasText(s(R.string.us_unpair)) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        see(s(R.string.pair_title))
        // After unpairing, the partner's snapshot no longer has a couple.
        assertNull(p { me(true) }.couple)
    }
}
