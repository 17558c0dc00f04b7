/*
 * Drives the return report screen against the head-office server. Setup logs in, saves two returns
 * through the return screen, then opens the report on the same date. Each test then queries the
 * report, opens a row's detail popup, or checks its connection failure and its static helpers. The
 * return numbers asserted here follow from setup's order: the first saved return is 001 and the
 * second 002 for that date.
 */
package Mobile.HJPO;

import static Mobile.HJPO.ReturnTest.JEANS;
import static Mobile.HJPO.ReturnTest.SHIRT;
import static Mobile.HJPO.ReturnTest.choose;
import static Mobile.HJPO.ReturnTest.pickDate;
import static Mobile.HJPO.ReturnTest.scan;
import static Mobile.HJPO.StandIn.open;
import static Mobile.HJPO.StandIn.openFrom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	@Rule
	public StandIn standIn = new StandIn();

	private ReturnReport1Activity report;

	/** On 2026-12-5 the shop saves a normal return (1 shirt) and an instruction return (2 jeans), then opens the report. */
	@Before
	public void registerTwoReturnsAndOpenTheReport() throws Exception {
		HJPOActivity home = open(standIn.login());
		ReturnActivity returns = openFrom(home, R.id.btn_return);
		// The return date is set before New, so both saved returns are numbered under 20261205.
		pickDate(returns.findViewById(R.id.btnReturnDT), 2026, 12, 5);
		returns.findViewById(R.id.btnNew_return).performClick();
		scan(returns, SHIRT);
		returns.findViewById(R.id.btnSave_return).performClick();

		returns.findViewById(R.id.btnNew_return).performClick();
		returns.findViewById(R.id.btnReturnfiatConfig).performClick();
		View popup = shadowOf(returns.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.btnReturnfiatGB_P1).performClick();
		// Index 1 in the popup's kind list is the instruction kind, as the report's 지시반품 row later
		// shows.
		choose(1);
		pickDate(popup.findViewById(R.id.btnReturnfiatDT_P1), 2026, 12, 1);
		popup.findViewById(R.id.btnReturnfiatNo_P1).performClick();
		// Chooses the first listed instruction number, which the report shows as F2026120101 under
		// the 2026-12-1 instruction date.
		choose(0);
		popup.findViewById(R.id.btnPopupSave_P1).performClick();
		scan(returns, JEANS);
		// Two scans of one barcode make a single line of quantity 2, as the detail popup asserts.
		scan(returns, JEANS);
		returns.findViewById(R.id.btnSave_return).performClick();

		report = openFrom(home, R.id.btn_returnReport1);
		pickDate(report.findViewById(R.id.btnSelectDT), 2026, 12, 5);
	}

	private ListAdapter rows() {
		return ((ListView) report.findViewById(R.id.lv_ReturnReport1)).getAdapter();
	}

	@Test
	public void queryListsTheDatesReturnsOfTheChosenKind() {
		// The date label shows month and day unpadded and ends in a space.
		assertEquals("2026-12-5 ", ((TextView) report.findViewById(R.id.txtSelectDT)).getText().toString());
		report.findViewById(R.id.btn_select_returnreport1).performClick();
		// With the kind left as it opens, both returns are listed, in save order.
		assertEquals(2, rows().getCount());
		// Each row is the multi-line summary, then a blank line, then the return number after
		// "//".
		assertEquals(" 등록순번 : 1 \n 반품번호 : 20261205001 \n 지시구분 : 정상반품 \n 등록여부 : Y \n 확정여부 : N() \n 지시정보 : - \n 등록수량 : 1"
				+ "\n\n //20261205001", rows().getItem(0));

		report.findViewById(R.id.btnSelectGB).performClick();
		// In the report's kind list, index 2 selects the instruction kind, unlike index 1 in the
		// return screen's popup.
		choose(2);
		assertEquals("지시반품", ((TextView) report.findViewById(R.id.txtSelectGB)).getText().toString());
		report.findViewById(R.id.btn_select_returnreport1).performClick();
		assertEquals(1, rows().getCount());
		assertEquals(" 등록순번 : 1 \n 반품번호 : 20261205002 \n 지시구분 : 지시반품 \n 등록여부 : Y \n 확정여부 : N() \n 지시정보 : 2026-12-1-F2026120101 \n 등록수량 : 2"
				+ "\n\n //20261205002", rows().getItem(0));

		// A date with no saved returns gives the no-returns alert instead of an empty list.
		pickDate(report.findViewById(R.id.btnSelectDT), 2026, 12, 6);
		report.findViewById(R.id.btn_select_returnreport1).performClick();
		assertEquals("반품 내역이 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void tappedRowOpensItsLinesInThePopupAndCloseRestoresTheWindow() {
		// After the query, position 1 is the second row: the instruction return with its two
		// jeans.
		report.findViewById(R.id.btn_select_returnreport1).performClick();
		((ListView) report.findViewById(R.id.lv_ReturnReport1)).performItemClick(null, 1, 1);

		PopupWindow detail = shadowOf(report.getApplication()).getLatestPopupWindow();
		assertTrue(detail.isShowing());
		// While the detail popup shows, the report window is dimmed to alpha 0.1.
		assertEquals(0.1f, report.getWindow().getAttributes().alpha, 0f);
		View popup = detail.getContentView();
		assertTrue(((TextView) popup.findViewById(R.id.ReturnReport1DetailTitle)).getText().toString().contains("반품번호 : 20261205002"));
		ListAdapter lines = ((ListView) popup.findViewById(R.id.lv_PopReturnReport1)).getAdapter();
		assertEquals(1, lines.getCount());
		assertEquals("브  랜  드 : 데님 \n스  타  일 : ST2002 \n스타일명 : 일자 청바지 \n색        상 : 파랑 \n규        격 : 30 \n수        량 : 2",
				lines.getItem(0));

		popup.findViewById(R.id.btnPopupCloseReturnReport1).performClick();
		assertFalse(detail.isShowing());
		assertEquals(1f, report.getWindow().getAttributes().alpha, 0f);
	}

	@Test
	public void lateAnswerGivesTheConnectionFailureToast() throws Exception {
		// A 15-second delay outlasts the screen's wait. The screen is created after answerOnce
		// because it reads the port on creation.
		standIn.answerOnce(null, 15);
		StandIn.start(ReturnReport1Activity.class, null).findViewById(R.id.btn_select_returnreport1).performClick();
		assertEquals("서버연결에 실패 하였습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void publicHelpersPadAndReplaceEmptyValues() {
		// Null and whitespace-only values both fall back to the default.
		for (String nvl : new String[] {ReturnActivity.NVL(null, "x"), ReturnActivity.NVL("  ", "x"),
				ReturnReport1Activity.NVL(null, "x"), ReturnReport1Activity.NVL(" ", "x")}) {
			assertEquals("x", nvl);
		}
		// A value with text is returned as is, trailing spaces included.
		assertEquals("12  ", ReturnActivity.NVL("12  ", "x"));
		assertEquals("12  ", ReturnReport1Activity.NVL("12  ", "x"));
		// A non-String value comes back as its class name, not its text.
		assertEquals("java.lang.Integer", ReturnActivity.NVL(5, "x"));
		assertEquals("java.lang.Integer", ReturnReport1Activity.NVL(5, "x"));
		assertEquals("007", ReturnReport1Activity.lpad("7", 3, "0"));
		// lpad leaves input already at or beyond the width unchanged.
		assertEquals("1234", ReturnReport1Activity.lpad("1234", 3, "0"));
		assertEquals("  ab", ReturnReport1Activity.padLeft("ab", 4));
		// padRight also upper-cases, while padLeft pads with spaces only.
		assertEquals("AB  ", ReturnReport1Activity.padRight("ab", 4));
	}
}
