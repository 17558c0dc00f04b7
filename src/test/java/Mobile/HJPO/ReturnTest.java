/*
 * Drives the return registration screen against the head-office server. Each test logs in, opens
 * the screen from home and picks 2026-12-5 as the return date first. The helpers act as the user
 * does: pickDate and choose press dialog buttons through StandIn.press so the posted clicks run,
 * scan types a barcode then Enter, and the counting helpers read the lines list's adapter.
 * ReportTest reuses pickDate, scan and choose with these barcodes. Saved numbers are the date
 * followed by a three-digit sequence, 001 for the day's first return.
 */
package Mobile.HJPO;

import static Mobile.HJPO.StandIn.open;
import static Mobile.HJPO.StandIn.openFrom;
import static Mobile.HJPO.StandIn.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReturnTest {

	/**
	 * Barcodes the server's data file knows; any other, such as 999, is refused as unregistered.
	 */
	static final String SHIRT = "8801000000011";
	static final String JEANS = "8801000000035";

	@Rule
	public StandIn standIn = new StandIn();

	private ReturnActivity screen;

	@Before
	public void openReturnScreen() throws Exception {
		screen = openFrom(open(standIn.login()), R.id.btn_return);
		pickDate(screen.findViewById(R.id.btnReturnDT), 2026, 12, 5);
	}

	static void pickDate(View button, int year, int month, int day) {
		button.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from 0, so December is passed as 11.
		picker.updateDate(year, month - 1, day);
		press(picker, DatePickerDialog.BUTTON_POSITIVE);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private void scan(String barcode) {
		scan(screen, barcode);
	}

	/** Enters a barcode as the scanner does: the code, then Enter. */
	static void scan(ReturnActivity screen, String barcode) {
		EditText field = screen.findViewById(R.id.EdtReturnBarcode);
		field.setText(barcode);
		// Only a key-down Enter is sent, which the screen treats as the end of a scan.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private int lines() {
		ListView list = screen.findViewById(R.id.lv_Retundata);
		// A screen that has never had lines has no adapter; that counts as zero lines.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private String lineQty(int position) {
		ListView list = screen.findViewById(R.id.lv_Retundata);
		// Builds the row's view to read its quantity cell, which the screen pads with trailing
		// spaces, so 2 reads "2  ".
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.item_qty)).getText().toString();
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private PopupWindow tapLine(int position) {
		((ListView) screen.findViewById(R.id.lv_Retundata)).performItemClick(null, position, position);
		// The line popup opened by the tap is the latest popup window.
		return shadowOf(screen.getApplication()).getLatestPopupWindow();
	}

	/** Chooses item index in the latest single-choice dialog and presses OK. */
	static void choose(int index) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item is selected first, then OK is pressed so the screen's positive handler runs.
		shadowOf(dialog).clickOnItem(index);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private void newReturnWith(String... barcodes) {
		click(R.id.btnNew_return);
		for (String barcode : barcodes) {
			scan(barcode);
		}
	}

	@Test
	public void lookUpListsTheDatesReturnsAndOkFillsTheNumber() {
		click(R.id.btnReturnNo);
		// Before anything is saved on this date, looking up numbers gives the no-returns alert.
		assertEquals("반품 내역이 없습니다.", latestMessage());

		newReturnWith(SHIRT);
		click(R.id.btnSave_return);
		// Re-picking the date resets the screen, so the lookup below starts from an empty number
		// field.
		pickDate(screen.findViewById(R.id.btnReturnDT), 2026, 12, 5);
		assertEquals("", text(R.id.txtReturnNo));
		click(R.id.btnReturnNo);
		// Each lookup entry reads number, kind, quantity and a Y/N flag, separated by spaces.
		assertEquals("20261205001 정상반품 1개 Y", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		choose(0);
		assertEquals("20261205001", text(R.id.txtReturnNo));
	}

	@Test
	public void selectLoadsTheHeaderAndTheLines() {
		newReturnWith(SHIRT, JEANS, JEANS);
		click(R.id.btnSave_return);
		pickDate(screen.findViewById(R.id.btnReturnDT), 2026, 12, 5);
		assertEquals(0, lines());

		((EditText) screen.findViewById(R.id.txtReturnNo)).setText("20261205001");
		// Select loads by the typed number: three scans over two barcodes give two lines and a
		// header total of 3.
		click(R.id.btnSelect_return);
		assertEquals("정상반품", text(R.id.txtReturnfiatGB));
		assertEquals("3", text(R.id.ListHeaderTOTRTNDLVQTY));
		assertEquals("Y", text(R.id.LblReturnStopYN));
		assertEquals("N", text(R.id.LblReturnCFMYN));
		assertEquals(2, lines());
		assertEquals("2  ", lineQty(1));
		// A saved return is loaded with barcode entry disabled.
		assertFalse(screen.findViewById(R.id.EdtReturnBarcode).isEnabled());
	}

	@Test
	public void newShowsNewAndAsksFirstWhenTheNewReturnHasLines() {
		click(R.id.btnNew_return);
		assertEquals("NEW", text(R.id.txtReturnNo));
		assertTrue(screen.findViewById(R.id.EdtReturnBarcode).isEnabled());

		scan(SHIRT);
		// New with unsaved lines asks first; confirming empties the lines, and the total restarts
		// at 1 with the next scan.
		click(R.id.btnNew_return);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.alert_msg_new), shadowOf(ask).getMessage().toString());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, lines());
		scan(SHIRT);
		assertEquals("1", text(R.id.ListHeaderTOTRTNDLVQTY));
	}

	@Test
	public void barcodeEntryAddsTheLineCountsRepeatsAndWarnsOfUnknownOnes() {
		newReturnWith(SHIRT);
		assertEquals(1, lines());
		assertEquals("", text(R.id.EdtReturnBarcode));

		((EditText) screen.findViewById(R.id.EdtReturnBarcode)).setText(SHIRT);
		// The search button adds a barcode just as Enter does. A repeated barcode raises the
		// existing line's quantity instead of adding a line.
		click(R.id.btnReturnBarcode);
		assertEquals(1, lines());
		assertEquals("2  ", lineQty(0));
		assertEquals("2", text(R.id.ListHeaderTOTRTNDLVQTY));

		// An unregistered barcode alerts with the code appended and leaves the total unchanged.
		scan("999");
		assertEquals("등록되지 않은 바코드입니다. : 999", latestMessage());
		assertEquals("2", text(R.id.ListHeaderTOTRTNDLVQTY));

		((EditText) screen.findViewById(R.id.txtReturnDT)).setText("");
		// With the return date cleared, a scan is refused with the date toast.
		scan(JEANS);
		assertEquals(screen.getString(R.string.alert_returndt_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void kindPopupSavesTheInstructionForTheNextBarcodeAndCloseDropsChanges() {
		click(R.id.btnNew_return);
		click(R.id.btnReturnfiatConfig);
		View popup = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.btnReturnfiatGB_P1).performClick();
		// The instruction kind is chosen with a date but no number, so the next scan is refused
		// with the number toast.
		choose(1);
		pickDate(popup.findViewById(R.id.btnReturnfiatDT_P1), 2026, 12, 1);
		popup.findViewById(R.id.btnPopupSave_P1).performClick();
		scan(SHIRT);
		assertEquals(screen.getString(R.string.alert_returnFiatNo_msg), ShadowToast.getTextOfLatestToast());

		click(R.id.btnReturnfiatConfig);
		popup = shadowOf(screen.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.btnReturnfiatNo_P1).performClick();
		// The second listed number, F2026120102, is saved to the header and carried on by the next
		// scanned line.
		choose(1);
		popup.findViewById(R.id.btnPopupSave_P1).performClick();
		assertEquals("지시반품", text(R.id.txtReturnfiatGB));
		assertEquals("2026-12-1 ", text(R.id.txtReturnfiatDT));
		assertEquals("F2026120102", text(R.id.txtReturnfiatNo));
		scan(SHIRT);
		assertEquals(1, lines());
		assertEquals("F2026120102", text(R.id.txtReturnfiatNo));

		click(R.id.btnReturnfiatConfig);
		PopupWindow window = shadowOf(screen.getApplication()).getLatestPopupWindow();
		window.getContentView().findViewById(R.id.btnReturnfiatGB_P1).performClick();
		// Choosing the normal kind and then closing discards the change: the header keeps the
		// instruction kind and number.
		choose(0);
		window.getContentView().findViewById(R.id.btnPopupClose_P1).performClick();
		assertFalse(window.isShowing());
		assertEquals("지시반품", text(R.id.txtReturnfiatGB));
		assertEquals("F2026120102", text(R.id.txtReturnfiatNo));
	}

	@Test
	public void tappedLineChangesItsQuantityOrIsDeleted() {
		newReturnWith(SHIRT, JEANS);
		View popup = tapLine(0).getContentView();
		assertEquals("1  ", ((TextView) popup.findViewById(R.id.txtReturnCurQty_P2)).getText().toString());
		EditText qty = popup.findViewById(R.id.txtReturnChgQty_P2);
		// Empty and zero quantities, however they are written, are refused with the quantity
		// toast.
		for (String refused : new String[] {"", "0", "00"}) {
			qty.setText(refused);
			popup.findViewById(R.id.btnReturnChg_P2).performClick();
			assertEquals(screen.getString(R.string.alert_qty_msg), ShadowToast.getTextOfLatestToast());
		}
		qty.setText("3");
		// The shirt changed to 3, plus one jeans, gives a total of 4; deleting the jeans line then
		// drops it to 3.
		popup.findViewById(R.id.btnReturnChg_P2).performClick();
		assertEquals("3  ", lineQty(0));
		assertEquals("4", text(R.id.ListHeaderTOTRTNDLVQTY));

		tapLine(1).getContentView().findViewById(R.id.btnReturnDel_P2).performClick();
		assertEquals(1, lines());
		assertEquals("3", text(R.id.ListHeaderTOTRTNDLVQTY));

		// Deleting all resets the return to NEW and puts the total cell back to its label string.
		tapLine(0).getContentView().findViewById(R.id.btnReturnDelAll_P2).performClick();
		assertEquals("NEW", text(R.id.txtReturnNo));
		assertEquals(0, lines());
		assertEquals(screen.getString(R.string.lbl_qty), text(R.id.ListHeaderTOTRTNDLVQTY));
	}

	@Test
	public void saveNumbersTheReturnAndLocksEntryAndCancelReopensIt() {
		newReturnWith(SHIRT);
		// The first save on 2026-12-5 is numbered 20261205001 and sets the stop flag to Y, which
		// locks entry.
		click(R.id.btnSave_return);
		assertEquals("20261205001", text(R.id.txtReturnNo));
		assertEquals("Y", text(R.id.LblReturnStopYN));
		assertFalse(screen.findViewById(R.id.EdtReturnBarcode).isEnabled());

		// Cancel clears the flag and reopens entry, so a further scan adds to the saved lines.
		click(R.id.btnCan_return);
		assertEquals("N", text(R.id.LblReturnStopYN));
		assertTrue(screen.findViewById(R.id.EdtReturnBarcode).isEnabled());
		scan(SHIRT);
		assertEquals("2", text(R.id.ListHeaderTOTRTNDLVQTY));

		click(R.id.btnNew_return);
		// Cancelling an unsaved return gives the return-number toast instead.
		click(R.id.btnCan_return);
		assertEquals(screen.getString(R.string.alert_returnNo_msg), ShadowToast.getTextOfLatestToast());
	}

	/** The screen's VM policy ends the app when a cursor that was never closed is collected. */
	@Test
	public void leavingTheScreenClosesItsLines() {
		newReturnWith(SHIRT);
		Cursor lines = ((CursorAdapter) ((ListView) screen.findViewById(R.id.lv_Retundata)).getAdapter()).getCursor();
		// Menu item 2 leaves for home. endScreens then destroys the screen as the device would,
		// which must close the lines cursor.
		shadowOf(screen).clickMenuItem(2);
		StandIn.endScreens();
		assertTrue(lines.isClosed());
	}

	@Test
	public void noServerOrALateAnswerGivesTheConnectionFailureToast() throws Exception {
		// A 10-second delay outlasts the screen's wait; the fresh screen reads the one-request
		// port at creation.
		standIn.answerOnce(null, 10);
		StandIn.start(ReturnActivity.class, null).findViewById(R.id.btnReturnNo).performClick();
		assertEquals("서버연결에 실패 하였습니다.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		// The setup's screen still holds the server's own port, so stopping the server leaves it
		// nothing to connect to.
		standIn.server.stop();
		click(R.id.btnReturnNo);
		assertEquals("서버연결에 실패 하였습니다.", ShadowToast.getTextOfLatestToast());
	}
}
