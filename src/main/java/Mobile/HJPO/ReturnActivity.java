/*
 * Runs a returns screen that sends every action to a server as one comma-separated TCP line and
 * redraws the form from the JSON reply. The user picks a return date and number, scans barcodes
 * into that return, changes or removes scanned lines, and saves or cancels the return. Each action
 * builds a request whose first field is a ReturnProc name and calls Send. Send blocks for the
 * reply and passes it to jsonParse, which branches on the reply's procedure name. Fields such as
 * Code, ProcName, cursor, ReturnGBselected and the date parts carry state between these steps.
 */
package Mobile.HJPO;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state in instance fields. Every request and reply is handled on the UI thread,
 * one at a time.
 */
public class ReturnActivity extends Activity {

    /**
     * Set to the running instance in onCreate, so other classes can reach this screen through a
     * static field.
     */
    public static ReturnActivity ReturnActivityAct;

    /**
     * Both server values are replaced in onCreate by the SERVERIP and SERVERPORT preferences, so
     * these starting values only stay in effect until that point.
     */
    private String ServerIP = "203.0.113.50";
    private int ServerPort = 2012;

    /**
     * Progress dialog created by timeThread before each request. jsonParse dismisses it as soon as
     * a reply line arrives.
     */
    private ProgressDialog dialog = null;
    private InputMethodManager inputManager = null;
    private SharedPreferences.Editor editor = null;
    private SharedPreferences prefs = null;

    private Boolean PopupOK = false;
    /**
     * Tells the warning dialog's OK handler which field to focus: 0 return date, 1 return number,
     * 2 return type, 3 fiat date, 4 fiat number, 5 barcode. jsonParse sets it from the failing
     * procedure, and the handler resets it to 0.
     */
    private int WarningFocusindex = 0;

    /**
     * Also written by jsonParse from a reply's FIATGB value, and copied from ReturnGBselected_P1
     * when the return-type popup is saved.
     */
    private int ReturnGBselected = 0;                        // When choice, get return GB data 0=normal, 1=return Fiat Store
    /**
     * Holds the popup's choice until the popup's save button copies it into ReturnGBselected.
     * Closing the popup leaves ReturnGBselected unchanged.
     */
    private int ReturnGBselected_P1 = 0;                    // return GB form variable 0=normal, 1=return Fiat Store

    private String strCompanyCD = "";
    private String strUserID = "";
    private String strShopCD = "";
    private String strShopNM = "";
    private String strDeviceID = "";
    private String strServerIP = "";
    private String strServerPort = "";

    /**
     * Result code of the most recent reply. jsonParse sets it from the reply's CODE field, and
     * Send sets it to "99" when the exchange fails.
     */
    private String Code = "";
    /**
     * Procedure name echoed by the server in the PROCEDURENM field. jsonParse compares it with the
     * ReturnProc entries to decide how to handle the reply.
     */
    private String ProcName = "";
    private Boolean Boolresult = false;

    private LinearLayout PnlReturnGB = null;
    private LinearLayout PnlReturnBarcode = null;

    private Button btnNew_return = null;
    private Button btnSelect_return = null;
    private Button btnCan_return = null;
    private Button btnSave_return = null;

    private Button btnReturnDT = null;
    private Button btnReturnNo = null;
    private Button btnReturnfiatConfig = null;
    private Button btnReturnBarcode = null;

    private EditText txtReturnDT = null;
    private EditText txtReturnNo = null;
    private EditText txtReturnfiatGB = null;
    private EditText txtReturnfiatDT = null;
    private EditText txtReturnfiatNo = null;

    private EditText EdtReturnBarcode = null;

    private TextView txtTOTRTNDLVQTY = null;
    private TextView LblReturnStopYN = null;
    private TextView LblReturnCFMYN = null;

    private ListView LstRetunData = null;
    /**
     * Backing rows for the list. jsonParserList replaces it on every reply that carries lines, and
     * the list click handler reads rows from it by position.
     */
    private MatrixCursor cursor = null;

    /**
     * Column set of each cursor row. SimpleCursorAdapter needs the _ID column, which
     * jsonParserList fills with the row index.
     */
    private final String[] matrix = {BaseColumns._ID, "SEQNO", "STYLECD", "COLORNM", "SIZECD", "RTNDLVQTY", "BARCODE"};
    /**
     * Cursor columns shown in each list row. They pair by index with layouts, so SEQNO goes to
     * item_seqno and BARCODE to item_barcode.
     */
    private final String[] columns = new String[]{"SEQNO", "STYLECD", "COLORNM", "SIZECD", "RTNDLVQTY", "BARCODE"};
    private int[] layouts = new int[]{R.id.item_seqno, R.id.item_style, R.id.item_color, R.id.item_size, R.id.item_qty, R.id.item_barcode};

    /**
     * The request sender uses these indexes: 0 by HelpReturnNO, 1 by HelpReturnFiatNO_P1, 2 by
     * BtnSelectClick, 3 by BarcodeEnter, 4 by BtnNewClick, 5 by the line-change popup, 6 by
     * BtnSaveClick and 7 by BtnCanClick. jsonParse matches replies against the same indexes.
     */
    private final String[] ReturnProc = {"PROC_MO_RETURNNO",
            "PROC_MO_RETURNFIATNO",
            "PROC_MO_RTN_SELECT",
            "PROC_MO_RTN_INSERT",
            "PROC_MO_RTN_NEW",
            "PROC_MO_RTN_CHG",
            "PROC_MO_RTN_COM",
            "PROC_MO_RTN_CAN"};

    /**
     * Parallel arrays filled by jsonParserReturnNoList. Entry i of ArrReturnInfo is the text shown
     * in the picker, and entry i of ArrReturnNo is the value written into the return-number field.
     */
    private String[] ArrReturnNo;
    private String[] ArrReturnInfo;

    /**
     * Parallel arrays for the fiat-number picker, filled by jsonParserReturnFiatNoList and read by
     * DialogReturnFiatNoSelect.
     */
    private String[] ArrReturnFiatNo;
    private String[] ArrReturnFiatInfo;

    /**
     * These popup widgets are looked up each time ReturnFiatConfig opens the popup. They are null
     * until that first happens.
     */
    private EditText txtReturnfiatGB_P1 = null;
    private EditText txtReturnfiatDT_P1 = null;
    private EditText txtReturnfiatNo_P1 = null;

    private Button btnReturnfiatGB_P1 = null;
    private Button btnReturnfiatDT_P1 = null;
    private Button btnReturnfiatNo_P1 = null;

    private EditText txtReturnCurQty_P2 = null;
    private EditText txtReturnChgQty_P2 = null;

    private Button btnReturnChg_P2 = null;
    private Button btnReturnDelAll_P2 = null;
    private Button btnReturnDel_P2 = null;

    /**
     * Barcode of the list row whose change popup is open. The popup's change, delete and
     * delete-all buttons send it.
     */
    private String Barcode_P2 = "";

    /**
     * Shared by both date pickers. Picking either date overwrites all three values, and mMonth is
     * zero-based as Calendar gives it.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private MediaPlayer beep_ok1;
    private MediaPlayer beep_ok2;
    private MediaPlayer beep_fail1;
    private Vibrator vibe;

    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    static final int ReturnDT_DIALOG_ID = 0;
    static final int ReturnFiatDT_DIALOG_ID = 1;

    /**
     * Fires when the return-date picker is confirmed. updateReturnDtDisplay then resets the form
     * for the new date.
     */
    private DatePickerDialog.OnDateSetListener mReturnDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateReturnDtDisplay();
        }
    };

    /**
     * Fires when the fiat-date picker is confirmed. It writes only into the return-type popup's
     * date field.
     */
    private DatePickerDialog.OnDateSetListener mReturnFiatDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateReturnFiatDtDisplay();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Publishes this instance through the static field before anything else runs.
        ReturnActivityAct = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // When the login flag is "N", finish() only schedules the close and LoginActivity is
        // started. The rest of onCreate still runs on this instance.
        if (prefs.getString("LOGINYN", "N").equalsIgnoreCase("N")) {
            this.finish();
            startActivity(new Intent(this, LoginActivity.class));
        }

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.form_return);

        // This thread policy only logs. The network calls that Send makes on the UI thread
        // therefore show up in the log instead of stopping the app.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads().detectDiskWrites().detectNetwork()
                .penaltyLog().build());
        // penaltyDeath ends the process when a Closeable, such as a MatrixCursor, is finalized
        // without close(). That is why jsonParserList closes the old cursor before building a new
        // one, and onDestroy closes the last.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
                .penaltyLog().penaltyDeath().build());

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The three sound players are released in onDestroy.
        beep_ok1 = MediaPlayer.create(this, R.raw.ok2);
        beep_ok2 = MediaPlayer.create(this, R.raw.ok1);
        beep_fail1 = MediaPlayer.create(this, R.raw.fail1);
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        PnlReturnGB = (LinearLayout) findViewById(R.id.LinearForm_Return3);
        PnlReturnBarcode = (LinearLayout) findViewById(R.id.LinearForm_Return5);

        btnNew_return = (Button) findViewById(R.id.btnNew_return);
        btnSelect_return = (Button) findViewById(R.id.btnSelect_return);
        btnCan_return = (Button) findViewById(R.id.btnCan_return);
        btnSave_return = (Button) findViewById(R.id.btnSave_return);

        btnReturnDT = (Button) findViewById(R.id.btnReturnDT);
        btnReturnNo = (Button) findViewById(R.id.btnReturnNo);
        btnReturnfiatConfig = (Button) findViewById(R.id.btnReturnfiatConfig);
        btnReturnBarcode = (Button) findViewById(R.id.btnReturnBarcode);

        txtReturnDT = (EditText) findViewById(R.id.txtReturnDT);
        txtReturnNo = (EditText) findViewById(R.id.txtReturnNo);
        txtReturnfiatGB = (EditText) findViewById(R.id.txtReturnfiatGB);
        txtReturnfiatDT = (EditText) findViewById(R.id.txtReturnfiatDT);
        txtReturnfiatNo = (EditText) findViewById(R.id.txtReturnfiatNo);

        // TYPE_NULL: these fields take no typed text. Their values come from pickers, dialogs and
        // server replies.
        txtReturnDT.setInputType(InputType.TYPE_NULL);
        // With no typed input, these fields only change through the code in this class.
        txtReturnNo.setInputType(InputType.TYPE_NULL);
        txtReturnfiatGB.setInputType(InputType.TYPE_NULL);
        txtReturnfiatDT.setInputType(InputType.TYPE_NULL);
        txtReturnfiatNo.setInputType(InputType.TYPE_NULL);


        EdtReturnBarcode = (EditText) findViewById(R.id.EdtReturnBarcode);

        txtTOTRTNDLVQTY = (TextView) findViewById(R.id.ListHeaderTOTRTNDLVQTY);
        LblReturnStopYN = (TextView) findViewById(R.id.LblReturnStopYN);
        LblReturnCFMYN = (TextView) findViewById(R.id.LblReturnCFMYN);

        // The barcode field starts with TYPE_NULL, so scanner key events reach the key listener
        // without a soft keyboard. showSoftKeyboard and hideSoftKeyboard switch the input type on
        // and off when typing is needed.
        EdtReturnBarcode.setPrivateImeOptions("defaultInputmode=english;");
        EdtReturnBarcode.setPrivateImeOptions("sybol=false;");
        EdtReturnBarcode.setInputType(InputType.TYPE_NULL);
        EdtReturnBarcode.setFocusable(true);
        // Pointing the next-focus target back at itself keeps focus on the barcode field after
        // each entry, ready for the next scan.
        EdtReturnBarcode.setNextFocusDownId(R.id.EdtReturnBarcode);

        LstRetunData = (ListView) findViewById(R.id.lv_Retundata);
        // Starts with an empty cursor, so the list-click and NewDialog code have a cursor to read
        // before any reply arrives.
        cursor = new MatrixCursor(matrix);

        PopupOK = false;

        // The date parts start at today and seed the return-date picker. updateReturnDtDisplay
        // then writes them into the date field.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // Missing preferences become the text "null". That text then goes out in requests just as
        // NVL's "null" placeholder does.
        strCompanyCD = prefs.getString("COMPANYCD", "null");
        strUserID = prefs.getString("USERID", "null");
        strShopCD = prefs.getString("SHOPCD", "null");
        strShopNM = prefs.getString("SHOPNM", "null");
        strDeviceID = prefs.getString("DEVICEID", "null");

        ServerIP = prefs.getString("SERVERIP", "null");
        // A SERVERPORT preference that is not a whole number makes parseInt throw here, and
        // onCreate ends with that exception.
        ServerPort = Integer.parseInt(prefs.getString("SERVERPORT", "0"));

        txtReturnDT.setText("");
        txtReturnNo.setText("");
        // Also runs BtnInitClick, so the return-type text, quantity label and panel states are
        // reset before the lines below set them again.
        updateReturnDtDisplay();

        txtReturnfiatGB.setText("");
        txtReturnfiatDT.setText("");
        txtReturnfiatNo.setText("");

        // Normal return type (0) is shown in blue. jsonParse and the popup save use red for any
        // other type.
        ReturnGBselected = 0;
        txtReturnfiatGB.setText(getString(R.string.lbl_ReturnNomal));
        txtReturnfiatGB.setTextColor(Color.parseColor("#ff0099cc"));

        PnlReturnGB.setBackgroundColor(Color.parseColor("#dcdcdc"));
        PnlReturnBarcode.setBackgroundColor(Color.parseColor("#dcdcdc"));

        // The fiat fields, barcode entry and config button stay disabled until a return is loaded
        // or started. jsonParse, EdtBarcodeEnable and BtnNewClick turn them on.
        txtReturnfiatGB.setEnabled(false);
        txtReturnfiatDT.setEnabled(false);
        txtReturnfiatNo.setEnabled(false);

        EdtReturnBarcode.setEnabled(false);
        btnReturnfiatConfig.setEnabled(false);
        btnReturnBarcode.setEnabled(false);

        // Sends a barcode on the Enter key that scanners and keyboards emit.
        EdtReturnBarcode.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result;
                // Only the key-down half of Enter triggers BarcodeEnter, so one Enter press sends
                // one request. The key-up is not consumed.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    BarcodeEnter();

                    // Focus is requested again after the request, because jsonParse and the
                    // dialogs may have moved it.
                    EdtReturnBarcode.setFocusable(true);
                    EdtReturnBarcode.requestFocus();
                    result = true;
                } else {
                    result = false;
                }
                return result;
            }
        });

        // The on-screen button sends the typed barcode through the same path as the Enter key.
        btnReturnBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BarcodeEnter();
            }
        });

        // NewDialog may ask for confirmation before starting a new return.
        btnNew_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewDialog();
            }
        });

        btnSelect_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BtnSelectClick();
            }
        });

        btnCan_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BtnCanClick();
            }
        });

        btnSave_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BtnSaveClick();
            }
        });

        // Opens the cached return-date picker through the Activity's managed-dialog mechanism,
        // served by onCreateDialog.
        btnReturnDT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDialog(ReturnDT_DIALOG_ID);
            }

        });

        btnReturnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpReturnNO();
            }
        });

        btnReturnfiatConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReturnFiatConfig();

            }
        });

        // Tapping a row opens the quantity-change popup for that line.
        LstRetunData.setOnItemClickListener(new ListViewItemClickListener());
    }

    @Override
    protected void onDestroy() {
        // Releases the three sound players after the cursor is closed. None of them may be used
        // after this point.
        cursor.close();
        beep_ok1.release();
        beep_ok2.release();
        beep_fail1.release();
        super.onDestroy();
    }

    /**
     * Sends one request line and handles one reply line over a new socket for each call. The UI
     * thread blocks until the reply arrives or a 5-second connect or read timeout passes. A request
     * is comma-separated and starts with a ReturnProc name; unused trailing slots hold the text
     * "null". On any failure Code is set to "99". The socket is local, because jsonParse may call
     * Send again (BtnNewClick) before this call closes its own.
     */
    private void Send(String msg) {
        // Shows the progress dialog before the blocking exchange. jsonParse closes it when a reply
        // arrives, and timeThread closes it after five seconds otherwise.
        timeThread();
        try {
            // A host-name lookup failure or a failure while closing the socket lands in the outer
            // catch, which sets Code to "99" without a toast.
            InetAddress serverAddr = InetAddress.getByName(ServerIP);
            InetSocketAddress socketAddress = new InetSocketAddress(serverAddr, ServerPort);
            Socket socket = new Socket();

            try {
                // Connect and read each wait at most 5000 ms. A timeout throws into the inner
                // catch below.
                socket.connect(socketAddress, 5000);
                socket.setSoTimeout(5000);

                // Both directions use the EUC-KR charset, so Korean text in requests and replies
                // keeps its encoding. Autoflush lets println send the line at once.
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "EUC-KR")), true);
                out.println(msg);

                // Only the first reply line is read. The server must put the whole JSON reply on
                // one line.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "EUC-KR"));
                String str = in.readLine();
                // The reply handlers all run inside this try. A NumberFormatException from a
                // FIATGB or quantity field, or any other unchecked exception from jsonParse, is
                // caught below as a connection failure.
                if (str != "") {
                    jsonParse(str);
                }

            } catch (Exception e) {
                // Any failure during connect, write, read or reply handling sets Code to "99" and
                // shows a server-connection failure toast.
                Log.e("TCP", "C : Error", e);
                Code = "99";
                Toast.makeText(this, "서버연결에 실패 하였습니다." , Toast.LENGTH_SHORT).show();
            } finally {
                socket.close();
            }
        } catch (IOException e) {
            Log.e("TCP", "C : Error", e);
            Code = "99";
        }
    }

    /**
     * Turns one server reply into UI changes. A "99" CODE plays the fail beep, vibrates for 500 ms
     * and shows RESULT in a warning dialog whose OK button focuses the field set in
     * WarningFocusindex. Any other CODE plays the OK beep and branches on PROCEDURENM. List
     * replies open a picker, and line-bearing replies refill the header fields and the list.
     * STOPYN "N" enables barcode entry; any other value disables it and moves focus to the return
     * date.
     */
    private void jsonParse(String jsondata) {
        // dialog is always set by the timeThread call at the start of Send, so it is non-null when
        // a reply arrives.
        dialog.dismiss();
        // Replies may carry "&quote;" in place of double quotes. These are turned back into quotes
        // before the text is parsed as JSON.
        String strJson = jsondata.replace("&quote;", "\"");

        try {
            // getString throws JSONException when a key is missing. The catch at the end then
            // shows the parser's message, and the UI is left as far as it got.
            JSONObject jsonObject = new JSONObject(strJson);
            Code = jsonObject.getString("CODE").toString();
            ProcName = jsonObject.getString("PROCEDURENM").toString();

            // Only the exact code "99" counts as failure. Any other CODE value takes the success
            // branch.
            if (Code.equals("99")) {
                beep_fail1.start();
                vibe.vibrate(500);

                String Result = jsonObject.getString("RESULT").toString();

                // A failed return-number lookup focuses the return-number field, and a failed
                // fiat-number lookup focuses the fiat date. A failed barcode insert re-arms the
                // barcode field with a keyboard. All other procedures focus the return date.
                if (ProcName.equals(ReturnProc[0])) {
                    WarningFocusindex = 1;
                } else if (ProcName.equals(ReturnProc[1])) {
                    WarningFocusindex = 3;
                } else if (ProcName.equals(ReturnProc[2])) {
                    WarningFocusindex = 0;
                } else if (ProcName.equals(ReturnProc[3])) {
                    WarningFocusindex = 5;

                    // Focus is requested both before and after showing the keyboard, because
                    // showSoftKeyboard changes the field's input type.
                    EdtReturnBarcode.setFocusable(true);
                    EdtReturnBarcode.requestFocus();

                    showSoftKeyboard(EdtReturnBarcode);

                    EdtReturnBarcode.setFocusable(true);
                    EdtReturnBarcode.requestFocus();
                } else if (ProcName.equals(ReturnProc[4])) {
                    WarningFocusindex = 0;
                } else if (ProcName.equals(ReturnProc[5])) {
                    WarningFocusindex = 0;
                } else if (ProcName.equals(ReturnProc[6])) {
                    WarningFocusindex = 0;
                } else if (ProcName.equals(ReturnProc[7])) {
                    WarningFocusindex = 0;
                } else {
                    WarningFocusindex = 0;
                }

                WarningDialog(Result);
            } else {
                // Successful replies always play the first OK sound, even when the branch below
                // does nothing.
                beep_ok1.start();

                // The DATA field is itself a JSON array string, which is parsed again by the list
                // helpers.
                if (ProcName.equals(ReturnProc[0])) {
                    jsonParserReturnNoList(jsonObject.getString("DATA").toString());
                } else if (ProcName.equals(ReturnProc[1])) {
                    jsonParserReturnFiatNoList(jsonObject.getString("DATA").toString());
                } else if (ProcName.equals(ReturnProc[2])) {
                    // FIATGB must be an integer string. "0" gives the blue normal colour, and any
                    // other number gives red.
                    ReturnGBselected = Integer.parseInt(jsonObject.getString("FIATGB"));
                    txtReturnfiatGB.setText(jsonObject.getString("FIATGBNM").toString());
                    txtReturnfiatDT.setText(jsonObject.getString("FIATDT").toString());
                    txtReturnfiatNo.setText(jsonObject.getString("FIATNO").toString());

                    if (ReturnGBselected == 0) {
                        txtReturnfiatGB.setTextColor(Color.parseColor("#ff0099cc"));
                    } else {
                        txtReturnfiatGB.setTextColor(Color.parseColor("#FF0000"));
                    }

                    // The header labels and list are refilled in the same way after a select, an
                    // insert, a line change, a save or a cancel.
                    txtTOTRTNDLVQTY.setText(jsonObject.getString("TOTRTNDLVQTY").toString());
                    LblReturnStopYN.setText(jsonObject.getString("STOPYN").toString());
                    LblReturnCFMYN.setText(jsonObject.getString("CFMYN").toString());

                    // The list is rebuilt from the whole DATA array each time, not updated row by
                    // row.
                    jsonParserList(jsonObject.getString("DATA").toString());

                    // Only the exact text "N" enables scanning. Any other STOPYN value locks the
                    // barcode panel and sends focus to the return date.
                    if (jsonObject.getString("STOPYN").toString().equals("N")) {
                        EdtBarcodeEnable(true);
                    } else {
                        EdtBarcodeEnable(false);

                        txtReturnDT.setFocusable(true);
                        txtReturnDT.requestFocus();
                    }

                } else if (ProcName.equals(ReturnProc[3])) {
                    // Clears the scanned barcode only after a successful insert. After a failure
                    // the text stays for another try.
                    EdtReturnBarcode.setText("");
                    txtReturnfiatGB.setText(jsonObject.getString("FIATGBNM").toString());
                    ReturnGBselected = Integer.parseInt(jsonObject.getString("FIATGB"));
                    txtReturnfiatGB.setText(jsonObject.getString("FIATGBNM").toString());
                    txtReturnfiatDT.setText(jsonObject.getString("FIATDT").toString());
                    txtReturnfiatNo.setText(jsonObject.getString("FIATNO").toString());

                    if (ReturnGBselected == 0) {
                        txtReturnfiatGB.setTextColor(Color.parseColor("#ff0099cc"));
                    } else {
                        txtReturnfiatGB.setTextColor(Color.parseColor("#FF0000"));
                    }

                    txtTOTRTNDLVQTY.setText(jsonObject.getString("TOTRTNDLVQTY").toString());
                    LblReturnStopYN.setText(jsonObject.getString("STOPYN").toString());
                    LblReturnCFMYN.setText(jsonObject.getString("CFMYN").toString());

                    jsonParserList(jsonObject.getString("DATA").toString());

                    if (jsonObject.getString("STOPYN").toString().equals("N")) {
                        EdtBarcodeEnable(true);
                    } else {
                        EdtBarcodeEnable(false);

                        txtReturnDT.setFocusable(true);
                        txtReturnDT.requestFocus();
                    }
                } else if (ProcName.equals(ReturnProc[4])) {
                    // nothing to update for a new return
                } else if (ProcName.equals(ReturnProc[5])) {
                    // A change that leaves the return with a total of 0, or no total, shows the
                    // server's message and starts a new return.
                    if (jsonObject.getString("TOTRTNDLVQTY").toString().equals("0") || jsonObject.getString("TOTRTNDLVQTY").toString().equals("")) {
                        OkDialog(jsonObject.getString("RESULT").toString());
                        // Sends ReturnProc[4] from inside this handler, so a second request and
                        // reply run before the outer Send returns. The inner reply overwrites Code
                        // and ProcName.
                        BtnNewClick();
                    } else {
                        // Otherwise the reply carries the updated return, which is shown as after
                        // a save.
                        txtReturnNo.setText(jsonObject.getString("RTNDLVNO").toString());
                        txtReturnfiatGB.setText(jsonObject.getString("FIATGBNM").toString());
                        ReturnGBselected = Integer.parseInt(jsonObject.getString("FIATGB"));
                        txtReturnfiatGB.setText(jsonObject.getString("FIATGBNM").toString());
                        txtReturnfiatDT.setText(jsonObject.getString("FIATDT").toString());
                        txtReturnfiatNo.setText(jsonObject.getString("FIATNO").toString());

                        if (ReturnGBselected == 0) {
                            txtReturnfiatGB.setTextColor(Color.parseColor("#ff0099cc"));
                        } else {
                            txtReturnfiatGB.setTextColor(Color.parseColor("#FF0000"));
                        }

                        txtTOTRTNDLVQTY.setText(jsonObject.getString("TOTRTNDLVQTY").toString());
                        LblReturnStopYN.setText(jsonObject.getString("STOPYN").toString());
                        LblReturnCFMYN.setText(jsonObject.getString("CFMYN").toString());

                        jsonParserList(jsonObject.getString("DATA").toString());

                        OkDialog(jsonObject.getString("RESULT").toString());

                        if (jsonObject.getString("STOPYN").toString().equals("N")) {
                            EdtBarcodeEnable(true);
                        } else {
                            EdtBarcodeEnable(false);
                            txtReturnDT.setFocusable(true);
                            txtReturnDT.requestFocus();
                        }
                    }
                } else if (ProcName.equals(ReturnProc[6]) || ProcName.equals(ReturnProc[7])) {
                    // Saves and cancels both return the return number, so the field shows whatever
                    // number the server assigned or kept.
                    txtReturnNo.setText(jsonObject.getString("RTNDLVNO").toString());
                    txtReturnfiatGB.setText(jsonObject.getString("FIATGBNM").toString());
                    ReturnGBselected = Integer.parseInt(jsonObject.getString("FIATGB"));
                    txtReturnfiatGB.setText(jsonObject.getString("FIATGBNM").toString());
                    txtReturnfiatDT.setText(jsonObject.getString("FIATDT").toString());
                    txtReturnfiatNo.setText(jsonObject.getString("FIATNO").toString());

                    if (ReturnGBselected == 0) {
                        txtReturnfiatGB.setTextColor(Color.parseColor("#ff0099cc"));
                    } else {
                        txtReturnfiatGB.setTextColor(Color.parseColor("#FF0000"));
                    }

                    txtTOTRTNDLVQTY.setText(jsonObject.getString("TOTRTNDLVQTY").toString());
                    LblReturnStopYN.setText(jsonObject.getString("STOPYN").toString());
                    LblReturnCFMYN.setText(jsonObject.getString("CFMYN").toString());

                    jsonParserList(jsonObject.getString("DATA").toString());

                    // The server's completion message is shown in an info dialog after the fields
                    // are refreshed.
                    OkDialog(jsonObject.getString("RESULT").toString());

                    if (jsonObject.getString("STOPYN").toString().equals("N")) {
                        EdtBarcodeEnable(true);
                    } else {
                        EdtBarcodeEnable(false);

                        txtReturnDT.setFocusable(true);
                        txtReturnDT.requestFocus();
                    }

                }
            }
        } catch (JSONException e) {
            // JSON errors from any branch end up here. The progress dialog is already dismissed.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("JSONException", e.getMessage());
        }
    }

    /**
     * Rebuilds the list from a JSON array of line objects. Each object needs STYLECD, COLORNM,
     * SIZECD, RTNDLVQTY and BARCODE. The old cursor is closed before the new one is created. An
     * empty array gives an empty list.
     */
    private void jsonParserList(String jsondata) {
        String strJson = jsondata.replace("&quote;", "\"");

        // Closing the previous cursor first means each replacement leaves no open cursor behind.
        cursor.close();
        cursor = new MatrixCursor(matrix);

        try {
            JSONObject jObj = null;
            // A malformed array makes the catch below run after the new empty cursor is in place.
            // The adapter then still points at the closed previous cursor.
            JSONArray jArr = new JSONArray(strJson);

            for (int i = 0; i < jArr.length(); i++) {
                jObj = jArr.getJSONObject(i);
                // Values must follow the order of matrix. _ID is the row index because
                // CursorAdapter needs an "_id" column. SEQNO is 1-based and padded with two
                // spaces, so row 0 shows "1  ". RTNDLVQTY "012" shows as "12  ".
                cursor.addRow(new Object[]{i,
                                String.format("%d  ", (i + 1)),
                                jObj.getString("STYLECD"),
                                jObj.getString("COLORNM"),
                                jObj.getString("SIZECD"),
                                String.format("%d  ", Integer.parseInt(jObj.getString("RTNDLVQTY"))),
                                jObj.getString("BARCODE")
                        }
                );
            }

            // A new adapter is built over the new cursor on every reply. The list click listener
            // reads the same cursor field.
            SimpleCursorAdapter data = new SimpleCursorAdapter(this, R.layout.form_return_item, cursor, columns, layouts);

            LstRetunData.setAdapter(data);
            data.notifyDataSetChanged();

            // Returns focus to the barcode field so the next scan goes there.
            EdtReturnBarcode.setFocusable(true);
            EdtReturnBarcode.requestFocus();

        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("JSONException", e.getMessage());
        }
    }

    /**
     * Reads the tapped row from the cursor field. List positions match cursor rows because the
     * adapter was built on that cursor.
     */
    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cursor is the one from the last jsonParserList call, so positions match what the
            // list shows.
            cursor.moveToPosition(position);

            // Qty here is the formatted text, for example "12  " with two trailing spaces.
            // ReturnChg shows it and sends it as the current quantity.
            String Barcode = cursor.getString(cursor.getColumnIndex("BARCODE"));
            String Style = cursor.getString(cursor.getColumnIndex("STYLECD"));
            String Color = cursor.getString(cursor.getColumnIndex("COLORNM"));
            String Size = cursor.getString(cursor.getColumnIndex("SIZECD"));
            String Qty = cursor.getString(cursor.getColumnIndex("RTNDLVQTY"));

            // Rows without a barcode open no popup.
            if (!Barcode.equals("")) {
                ReturnChg(Barcode, Style, Color, Size, Qty);
            }
        }
    }

    /**
     * Asks the server for the returns recorded on the chosen return date. The reply goes through
     * jsonParse to jsonParserReturnNoList and then to the picker.
     */
    private void HelpReturnNO() {
        // getText().toString() never gives null, so the real test is whether the date field is
        // empty. Without a date, a toast is shown and the date field gets focus.
        if ((txtReturnDT.getText().toString() != null) && !txtReturnDT.getText().toString().equals("")) {
            // Fields: procedure, company, shop, return date as displayed (including its trailing
            // space), user, device, then five "null" slots. This request does not use NVL.
            String message = ReturnProc[0] + "," + strCompanyCD + "," + strShopCD + "," + txtReturnDT.getText().toString() + "," + strUserID + "," + strDeviceID + "," + "null" + "," + "null" + "," + "null" + "," + "null" + "," + "null";
            Send(message);
        } else {
            Toast.makeText(this, R.string.alert_returndt_msg, Toast.LENGTH_SHORT).show();
            txtReturnDT.setFocusable(true);
            txtReturnDT.requestFocus();
        }
    }

    /**
     * Fills the return-number picker arrays from the DATA array. Each object must have RETURNNO
     * and RETURNINFO, and the two arrays stay index-aligned.
     */
    private void jsonParserReturnNoList(String jsondata) {
        String strJson = jsondata.replace("&quote;", "\"");

        try {
            JSONObject jObj = null;
            JSONArray jArr = new JSONArray(strJson);

            // Both arrays are sized from the same JSON array, so index i in one always matches
            // index i in the other.
            ArrReturnNo = new String[jArr.length()];
            ArrReturnInfo = new String[jArr.length()];

            for (int i = 0; i < jArr.length(); i++) {
                jObj = jArr.getJSONObject(i);
                ArrReturnNo[i] = jObj.getString("RETURNNO");
                ArrReturnInfo[i] = jObj.getString("RETURNINFO");
            }
            // The picker opens only after both arrays are filled.
            DialogReturnNoSelect();
        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("JSONException", e.getMessage());
        }
    }

    /**
     * Shows the return descriptions as a single-choice list with the first one pre-selected. On OK
     * the form is reset and the matching return number is written in. The user then presses select
     * to load that return.
     */
    private void DialogReturnNoSelect() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(R.string.button_returnno);

        // The item listener is empty. The choice is read from the list view when OK is pressed.
        ab.setSingleChoiceItems(ArrReturnInfo, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Reads the checked row from the dialog's own list view. The initial selection of
                // 0 means OK without a tap picks the first entry.
                int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                // The form is reset before the number is set. The number field itself is not
                // touched by BtnInitClick, so the new value remains.
                BtnInitClick();

                Toast.makeText(ReturnActivity.this, String.format("%s", ArrReturnInfo[index]), Toast.LENGTH_SHORT).show();
                txtReturnNo.setText(ArrReturnNo[index]);

                // The arrays are dropped after use. The next lookup allocates fresh ones.
                ArrReturnNo = null;
                ArrReturnInfo = null;

                txtReturnNo.requestFocus();
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ArrReturnNo = null;
                        ArrReturnInfo = null;
                    }
                });
        ab.show();
    }

    /**
     * Fills the fiat-number picker arrays from the DATA array. Each object must have FIATNO and
     * FIATINFO.
     */
    private void jsonParserReturnFiatNoList(String jsondata) {
        String strJson = jsondata.replace("&quote;", "\"");

        try {
            JSONObject jObj = null;
            JSONArray jArr = new JSONArray(strJson);

            // Both arrays are sized from the same JSON array, so their indexes stay aligned.
            ArrReturnFiatNo = new String[jArr.length()];
            ArrReturnFiatInfo = new String[jArr.length()];

            for (int i = 0; i < jArr.length(); i++) {
                jObj = jArr.getJSONObject(i);
                ArrReturnFiatNo[i] = jObj.getString("FIATNO");
                ArrReturnFiatInfo[i] = jObj.getString("FIATINFO");
            }
            DialogReturnFiatNoSelect();
        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            Log.e("JSONException", e.getMessage());
        }
    }

    /**
     * Same picker pattern as DialogReturnNoSelect, but the chosen number goes into the return-type
     * popup's fiat-number field. That field is only set once ReturnFiatConfig has opened the
     * popup. The number reaches the main form only when the popup is saved.
     */
    private void DialogReturnFiatNoSelect() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(R.string.button_returnfiatno);

        ab.setSingleChoiceItems(ArrReturnFiatInfo, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Pre-selection of row 0 makes OK without a tap choose the first fiat number.
                int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                Toast.makeText(ReturnActivity.this, String.format("%s", ArrReturnFiatInfo[index]), Toast.LENGTH_SHORT).show();
                // Writes into the popup copy. The popup's save handler copies it into
                // txtReturnfiatNo.
                txtReturnfiatNo_P1.setText(ArrReturnFiatNo[index]);

                ArrReturnFiatNo = null;
                ArrReturnFiatInfo = null;

                EdtReturnBarcode.requestFocus();
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ArrReturnNo = null;
                        ArrReturnInfo = null;
                    }
                });
        ab.show();
    }

    /**
     * Checks, in this order, the return date; for type 1 only, the fiat date and then the fiat
     * number; and finally the barcode. Any of these that is empty gets a toast or focus, and
     * nothing is sent. When all pass, the ReturnProc[3] request is sent, and jsonParse refreshes
     * the list from the reply.
     */
    private void BarcodeEnter() {
        if ((txtReturnDT.getText().toString() != null) && !txtReturnDT.getText().toString().equals("")) {
            // Type 1 needs both fiat values before scanning. Type 0 skips these two checks, even
            // when the fiat fields hold text.
            if ((ReturnGBselected == 1) && (txtReturnfiatDT.getText().toString() == null || txtReturnfiatDT.getText().toString().equals(""))) {
                Toast.makeText(this, R.string.alert_returnFiatdt_msg, Toast.LENGTH_SHORT).show();
                txtReturnfiatDT.setFocusable(true);
                txtReturnfiatDT.requestFocus();
            } else if ((ReturnGBselected == 1) && (txtReturnfiatNo.getText().toString() == null || txtReturnfiatNo.getText().toString().equals(""))) {
                Toast.makeText(this, R.string.alert_returnFiatNo_msg, Toast.LENGTH_SHORT).show();
                txtReturnfiatNo.setFocusable(true);
                txtReturnfiatNo.requestFocus();

            } else if ((EdtReturnBarcode.getText().toString() != null) && !EdtReturnBarcode.getText().toString().equals("")) {
                // Fields: procedure, company, shop, return type, return date, fiat date, fiat
                // number, barcode, return number, user, device, then three "null" slots. NVL turns
                // empty fields into "null"; for example, an empty fiat date is sent as "null". The
                // type is always digits, such as "0".
                String message = ReturnProc[3] + "," +
                        strCompanyCD + "," +
                        strShopCD + "," +
                        NVL(String.valueOf(ReturnGBselected), "null") + "," +
                        NVL(txtReturnDT.getText().toString(), "null") + "," +
                        NVL(txtReturnfiatDT.getText().toString(), "null") + "," +
                        NVL(txtReturnfiatNo.getText().toString(), "null") + "," +
                        NVL(EdtReturnBarcode.getText().toString(), "null") + "," +
                        NVL(txtReturnNo.getText().toString(), "null") + "," +
                        NVL(strUserID, "null") + "," +
                        NVL(strDeviceID, "null") + "," +
                        "null" + "," + "null" + "," + "null";

                // The keyboard is hidden and the field goes back to TYPE_NULL before the blocking
                // request, so the next scan arrives without a keyboard.
                hideSoftKeyboard();

                EdtReturnBarcode.setFocusable(true);
                EdtReturnBarcode.requestFocus();

                // On success jsonParse clears the field. On failure it re-arms the field with the
                // keyboard.
                Send(message);
            } else {
                // With an empty barcode the keyboard is shown so a code can be typed. Nothing is
                // sent.
                EdtReturnBarcode.setFocusable(true);
                EdtReturnBarcode.requestFocus();

                showSoftKeyboard(EdtReturnBarcode);

                EdtReturnBarcode.setFocusable(true);
                EdtReturnBarcode.requestFocus();
            }
        } else {
            // Without a return date nothing else is checked.
            Toast.makeText(this, R.string.alert_returndt_msg, Toast.LENGTH_SHORT).show();
            txtReturnDT.setFocusable(true);
            txtReturnDT.requestFocus();
        }
    }

    /**
     * Loads an existing return by date and number. The reply fills the fiat fields, totals, flags
     * and line list, and sets whether scanning is allowed.
     */
    private void BtnSelectClick() {
        if ((txtReturnDT.getText().toString() != null) && !txtReturnDT.getText().toString().equals("")) {
            if ((txtReturnNo.getText().toString() != null) && !txtReturnNo.getText().toString().equals("")) {
                // Fields: procedure, company, shop, return date, return number, four "null" slots,
                // user, device, then two "null" slots.
                String message = ReturnProc[2] + "," +
                        strCompanyCD + "," +
                        strShopCD + "," +
                        NVL(txtReturnDT.getText().toString(), "null") + "," +
                        NVL(txtReturnNo.getText().toString(), "null") + "," +
                        "null" + "," + "null" + "," + "null" + "," + "null" + "," +
                        NVL(strUserID, "null") + "," +
                        NVL(strDeviceID, "null") + "," +
                        "null" + "," + "null";
                Send(message);

            } else {
                // A missing number still moves focus to the date field, as in the no-date case.
                Toast.makeText(this, R.string.alert_returnNo_msg, Toast.LENGTH_SHORT).show();
                txtReturnDT.setFocusable(true);
                txtReturnDT.requestFocus();
            }

        } else {
            Toast.makeText(this, R.string.alert_returndt_msg, Toast.LENGTH_SHORT).show();
            txtReturnDT.setFocusable(true);
            txtReturnDT.requestFocus();
        }
    }

    /**
     * Sends the current return with its type and fiat values under ReturnProc[6]. The reply
     * refreshes the form and shows the server's message.
     */
    private void BtnSaveClick() {
        if ((txtReturnDT.getText().toString() != null) && !txtReturnDT.getText().toString().equals("")) {
            if ((txtReturnNo.getText().toString() != null) && !txtReturnNo.getText().toString().equals("")) {
                // Fields: procedure, company, shop, type, return date, fiat date, fiat number,
                // return number, one "null", user, device, then two "null" slots. This order
                // differs from the barcode request, where barcode comes before the return number.
                String message = ReturnProc[6] + "," +
                        strCompanyCD + "," +
                        strShopCD + "," +
                        NVL(String.valueOf(ReturnGBselected), "null") + "," +
                        NVL(txtReturnDT.getText().toString(), "null") + "," +
                        NVL(txtReturnfiatDT.getText().toString(), "null") + "," +
                        NVL(txtReturnfiatNo.getText().toString(), "null") + "," +
                        NVL(txtReturnNo.getText().toString(), "null") + "," +
                        "null" + "," +
                        NVL(strUserID, "null") + "," +
                        NVL(strDeviceID, "null") + "," +
                        "null" + "," + "null";

                Send(message);
            } else {
                Toast.makeText(this, R.string.alert_returnNo_msg, Toast.LENGTH_SHORT).show();
                txtReturnDT.setFocusable(true);
                txtReturnDT.requestFocus();
            }
        } else {
            Toast.makeText(this, R.string.alert_returndt_msg, Toast.LENGTH_SHORT).show();
            txtReturnDT.setFocusable(true);
            txtReturnDT.requestFocus();
        }
    }

    /**
     * Sends ReturnProc[7] for the loaded return after the same date and number checks as save. The
     * placeholder number "NEW" is refused with the number alert.
     */
    private void BtnCanClick() {
        if ((txtReturnDT.getText().toString() != null) && !txtReturnDT.getText().toString().equals("")) {
            if ((txtReturnNo.getText().toString() != null) && !txtReturnNo.getText().toString().equals("")) {

                // "NEW" is the text BtnNewClick puts in the number field.
                if (txtReturnNo.getText().toString().equals("NEW")) {
                    Toast.makeText(this, R.string.alert_returnNo_msg, Toast.LENGTH_SHORT).show();
                    txtReturnNo.setFocusable(true);
                    txtReturnNo.requestFocus();
                } else {

                    // The four unused middle slots are sent as upper-case "NULL". The trailing
                    // ones are lower-case.
                    String message = ReturnProc[7] + "," +
                            strCompanyCD + "," +
                            strShopCD + "," +
                            NVL(txtReturnDT.getText().toString(), "null") + "," +
                            NVL(txtReturnNo.getText().toString(), "null") + "," +
                            "NULL" + "," + "NULL" + "," + "NULL" + "," + "NULL" + "," +
                            NVL(strUserID, "null") + "," +
                            NVL(strDeviceID, "null") + "," +
                            "null" + "," + "null";

                    Send(message);
                }
            } else {
                Toast.makeText(this, R.string.alert_returnNo_msg, Toast.LENGTH_SHORT).show();
                txtReturnDT.setFocusable(true);
                txtReturnDT.requestFocus();
            }
        } else {
            Toast.makeText(this, R.string.alert_returndt_msg, Toast.LENGTH_SHORT).show();
            txtReturnDT.setFocusable(true);
            txtReturnDT.requestFocus();
        }
    }

    /**
     * Resets the return type to normal and the totals and flags to their defaults, and closes the
     * cursor. Unlike BtnInitClick, it leaves the fiat date and number text and the panel enabled
     * states as they are.
     */
    private void ClearRetuninfo() {
        PopupOK = false;

        // Closes the cursor without replacing it. The list keeps showing its adapter until
        // jsonParserList installs a new cursor.
        cursor.close();

        ReturnGBselected = 0;
        txtReturnfiatGB.setText(getString(R.string.lbl_ReturnNomal));
        txtReturnfiatGB.setTextColor(Color.parseColor("#ff0099cc"));
        txtTOTRTNDLVQTY.setText(getString(R.string.lbl_qty));
        LblReturnStopYN.setText("N");
        LblReturnCFMYN.setText("N");
    }

    /**
     * Puts the form back into its no-return state: fiat fields cleared, type normal, totals and
     * flags reset, panels grey and disabled, focus on the return date. The return number is left
     * for the caller to set or clear.
     */
    private void BtnInitClick() {
        PopupOK = false;
        // Closing a MatrixCursor is allowed more than once. jsonParserList later closes it again
        // before replacing it.
        cursor.close();

        txtReturnfiatGB.setText("");
        txtReturnfiatDT.setText("");
        txtReturnfiatNo.setText("");

        txtTOTRTNDLVQTY.setText(getString(R.string.lbl_qty));
        LblReturnStopYN.setText("N");
        LblReturnCFMYN.setText("N");

        // The type text is first cleared and then set to the normal label. The field ends up
        // showing the normal label in blue.
        ReturnGBselected = 0;
        txtReturnfiatGB.setText(getString(R.string.lbl_ReturnNomal));
        txtReturnfiatGB.setTextColor(Color.parseColor("#ff0099cc"));

        // Grey panels go with the disabled state. EdtBarcodeEnable and BtnNewClick turn the
        // barcode panel white again.
        PnlReturnGB.setBackgroundColor(Color.parseColor("#dcdcdc"));
        PnlReturnBarcode.setBackgroundColor(Color.parseColor("#dcdcdc"));

        btnReturnfiatConfig.setEnabled(false);

        txtReturnfiatGB.setEnabled(false);
        EdtReturnBarcode.setEnabled(false);
        btnReturnBarcode.setEnabled(false);
        txtReturnfiatDT.setEnabled(false);
        txtReturnfiatNo.setEnabled(false);

        // Focus goes to the return date, the first field a new lookup needs.
        txtReturnDT.requestFocus();
    }

    /**
     * Turns the barcode panel on (white, enabled, focused) or off (grey, disabled). jsonParse
     * calls it from the STOPYN flag of each reply.
     */
    private void EdtBarcodeEnable(boolean Enable) {
        if (Enable) {
            PnlReturnBarcode.setBackgroundColor(Color.WHITE);
            EdtReturnBarcode.setEnabled(true);
            btnReturnBarcode.setEnabled(true);

            EdtReturnBarcode.setFocusable(true);
            EdtReturnBarcode.requestFocus();

        } else {
            // Disabling does not move focus. The callers in jsonParse move focus to the return
            // date themselves.
            PnlReturnBarcode.setBackgroundColor(Color.parseColor("#dcdcdc"));
            EdtReturnBarcode.setEnabled(false);
            btnReturnBarcode.setEnabled(false);
        }
    }

    /**
     * Asks the server for a new return on the current date, then sets the form up for scanning
     * with "NEW" as the number. The reply is handled inside Send before the UI changes below, and
     * the UI is set up even when the reply was a failure.
     */
    private void BtnNewClick() {
        // Fields: procedure, company, shop, return date, user, device, then five "null" slots.
        // This request does not use NVL.
        String message = ReturnProc[4] + "," +
                strCompanyCD + "," +
                strShopCD + "," +
                txtReturnDT.getText().toString() + "," +
                strUserID + "," +
                strDeviceID + "," +
                "null" + "," + "null" + "," + "null" + "," + "null" + "," + "null";
        // The success reply for ReturnProc[4] changes nothing in jsonParse. All visible changes
        // come from the lines below.
        Send(message);

        // The cursor is closed here but not replaced. The first successful barcode reply builds a
        // new one through jsonParserList.
        PopupOK = false;
        cursor.close();

        // "NEW" marks the return as not yet numbered. BtnCanClick refuses it, and NewDialog tests
        // it.
        txtReturnNo.setText("NEW");
        txtTOTRTNDLVQTY.setText(getString(R.string.lbl_qty));
        LblReturnStopYN.setText("N");
        LblReturnCFMYN.setText("N");

        // Both panels turn white and the config button and barcode entry are enabled, so the
        // return type can be set and scanning can start at once.
        PnlReturnGB.setBackgroundColor(Color.WHITE);
        PnlReturnBarcode.setBackgroundColor(Color.WHITE);

        btnReturnfiatConfig.setEnabled(true);

        txtReturnfiatGB.setEnabled(true);
        EdtReturnBarcode.setEnabled(true);
        btnReturnBarcode.setEnabled(true);

        EdtReturnBarcode.requestFocus();

        // Fiat date and number stay disabled here. They are set only through the return-type
        // popup.
        txtReturnfiatDT.setEnabled(false);
        txtReturnfiatNo.setEnabled(false);
    }

    /**
     * Non-cancelable warning with one OK button. After closing, it focuses the field chosen by
     * WarningFocusindex and resets the index to 0.
     */
    private void WarningDialog(String strMsg) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(strMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                // At most one of these checks matches. An index outside 0 to 5
                                // moves focus nowhere.
                                if (WarningFocusindex == 0) {
                                    txtReturnDT.requestFocus();
                                }

                                if (WarningFocusindex == 1) {
                                    txtReturnNo.requestFocus();
                                }

                                if (WarningFocusindex == 2) {
                                    txtReturnfiatGB.requestFocus();
                                }

                                if (WarningFocusindex == 3) {
                                    txtReturnfiatDT.requestFocus();
                                }

                                if (WarningFocusindex == 4) {
                                    txtReturnfiatNo.requestFocus();
                                }

                                if (WarningFocusindex == 5) {
                                    EdtReturnBarcode.requestFocus();
                                }
                                // Resetting to 0 keeps a later warning from reusing this warning's
                                // target.
                                WarningFocusindex = 0;
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Returning true for every Enter event swallows it, so a scanner's Enter
                    // cannot press OK. Only a tap closes the dialog.
                    @Override
                    public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
                        Boolean boolres = false;

                        if (keycode == KeyEvent.KEYCODE_ENTER) {
                            boolres = true;
                        }
                        return boolres;
                    }
                });

        // The title and icon are set on the built dialog instead of the builder. The result on
        // screen is the same.
        AlertDialog alert = alt_bld.create();

        alert.setTitle(R.string.word_warning);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
    }

    /**
     * Non-cancelable info dialog showing a server message. Enter keys are swallowed as in
     * WarningDialog.
     */
    private void OkDialog(String strMsg) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage(strMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
                        Boolean boolres = false;

                        if (keycode == KeyEvent.KEYCODE_ENTER) {
                            boolres = true;
                        }
                        return boolres;
                    }
                });

        AlertDialog alert = alt_bld.create();

        alert.setTitle(R.string.word_complete);
        alert.setIcon(android.R.drawable.ic_dialog_info);
        alert.show();

    }

    /**
     * Asks for confirmation only when the number is "NEW" and the cursor has rows. In every other
     * case it starts a new return at once. Both the confirm path and the direct path call
     * BtnNewClick and then refocus the barcode field.
     */
    private void NewDialog() {
        // getCount reads the current cursor field. That may be the closed cursor left by
        // BtnInitClick or BtnNewClick, which still reports its row count.
        if (txtReturnNo.getText().toString().equals("NEW") && cursor.getCount() != 0) {
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
            alt_bld.setMessage(R.string.alert_msg_new)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    BtnNewClick();

                                    dialog.cancel();

                                    EdtReturnBarcode.setFocusable(true);
                                    EdtReturnBarcode.requestFocus();
                                }
                            })
                    .setNegativeButton(R.string.button_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    EdtReturnBarcode.setFocusable(true);
                                    EdtReturnBarcode.requestFocus();
                                }
                            }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
                            Boolean boolres = false;
                            if (keycode == KeyEvent.KEYCODE_ENTER) {
                                boolres = true;
                            }
                            return boolres;
                        }
                    });

            AlertDialog alert = alt_bld.create();

            alert.setTitle(R.string.btnNew);
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            alert.show();

        } else {
            // No rows or a loaded return number means there is nothing to confirm.
            BtnNewClick();

            EdtReturnBarcode.setFocusable(true);
            EdtReturnBarcode.requestFocus();
        }

    }

    /**
     * Returns str for null or a blank string, otherwise the string itself. A non-string argument
     * gives its class name. For example, NVL("  ", "null") gives "null", NVL("A1", "null") gives
     * "A1", and NVL(5, "x") gives "java.lang.Integer". Every caller in this class passes strings.
     */
    public static String NVL(Object obj, String str) {
        String result = null;
        // A string is blank when trim() leaves it empty. Spaces and tabs count as blank.
        if (obj == null)
            result = str;
        else if (obj instanceof String) {
            if (((String) obj).trim().equals(""))
                result = str;
            else
                result = obj.toString();
        } else
            result = obj.getClass().getName();
        // A non-blank string is returned untrimmed. For example, "12  " stays "12  ".
        return result;
    }

    /**
     * Shows an indeterminate progress dialog and starts a background thread that dismisses it
     * after five seconds. Each call builds a new dialog and replaces the field, and jsonParse
     * dismisses the field's dialog when a reply comes.
     */
    public void timeThread() {
        dialog = new ProgressDialog(this);
        dialog.setTitle("Wait...");
        dialog.setMessage("Please wait while loading...");
        dialog.setIndeterminate(true);
        // Cancelable, so the user can close the dialog with Back. The background thread still
        // calls dismiss later.
        dialog.setCancelable(true);

        dialog.show();

        // The thread closes this call's dialog, not a newer one that a later request put in the
        // field.
        final ProgressDialog shown = dialog;
        // One thread per request. It ends after its single sleep and dismiss.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Five seconds matches the socket's connect and read timeouts in Send.
                    Thread.sleep(5000);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                shown.dismiss();
            }
        });
        thread.start();
    }

    /**
     * Always applies the English (United Kingdom) locale to the base context's resources, whatever
     * argument is passed. The default Locale changes for the whole process.
     */
    public void setLocale(String charicter) {
        Locale locale = new Locale("en", "GB");

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Applies the English locale, focuses the field, asks the input method to show a keyboard and
     * sets the field's input type. The change-quantity field gets number input; all others get
     * email-address text input. Both branches that are not number input set the same type.
     */
    protected void showSoftKeyboard(EditText Edit) {
        setLocale("ENGLISH");

        Edit.setFocusable(true);
        Edit.requestFocus();

        // Flag 0 asks for the keyboard without forcing it. The input type is set right after, so a
        // field that was TYPE_NULL becomes typable.
        inputManager.showSoftInput(Edit, 0);
        // The barcode field loses this type again in hideSoftKeyboard, which sets TYPE_NULL before
        // each barcode request.
        if (Edit == EdtReturnBarcode) {
            Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (Edit == txtReturnChgQty_P2) {
            Edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            Edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        Edit.setFocusable(true);
        Edit.requestFocus();
    }

    protected void hideSoftKeyboard() {
        inputManager.hideSoftInputFromWindow(EdtReturnBarcode.getWindowToken(), 0);
        EdtReturnBarcode.setInputType(InputType.TYPE_NULL);
    }

    /**
     * Builds a date picker for the given id, seeded with the current mYear, mMonth and mDay. The
     * Activity caches each managed dialog after it is first created, so later showDialog calls
     * reuse that dialog and its date. An unknown id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case ReturnFiatDT_DIALOG_ID:
                dialog = new DatePickerDialog(this, mReturnFiatDateSetListener, mYear, mMonth, mDay);
                break;
            case ReturnDT_DIALOG_ID:
                dialog = new DatePickerDialog(this, mReturnDateSetListener, mYear, mMonth, mDay);
                break;
        }
        return dialog;
    }

    /**
     * Runs on start-up and on every return-date pick. It clears the return number and resets the
     * form before writing the new date, so any loaded return is left.
     */
    private void updateReturnDtDisplay() {
        txtReturnNo.setText("");
        BtnInitClick();

        // Formats the date without zero padding and with a trailing space. For example, mMonth 0
        // and mDay 5 give "-1-5 " after the year. The month is mMonth + 1 because Calendar months
        // start at 0. Requests send this text as is.
        txtReturnDT.setText(new StringBuilder().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay).append(" "));
    }

    /**
     * Writes the picked date into the popup's fiat-date field only. The main form gets it when the
     * popup is saved. txtReturnfiatDT_P1 exists only after ReturnFiatConfig has run.
     */
    private void updateReturnFiatDtDisplay() {
        txtReturnfiatDT_P1.setText(new StringBuilder().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay).append(" "));
    }

    /**
     * Back opens a quit confirmation and is consumed, so the default back handling that would
     * finish the activity does not run. Any other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // No keeps the screen as it is. Yes clears the login and loading flags and then exits
            // through LoginActivity.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.button_Quit)
                    .setMessage(R.string.alert_msg_exit)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // commit() writes the preferences synchronously, before the app is
                                // ended below.
                                editor = prefs.edit();
                                editor.putString("LOGINYN", "N");
                                editor.putString("LOADINGYN", "N");
                                editor.commit();

                                // Looks up a public no-argument method named killapp on
                                // LoginActivity by reflection and invokes it on a newly
                                // constructed instance. That instance was never started as an
                                // activity. Failures are only printed.
                                LoginActivity o = new LoginActivity();
                                Method m = o.getClass().getMethod("killapp");

                                try {
                                    m.invoke(o);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).setNegativeButton(R.string.button_no, null).show();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Handles the three menu ids added in onCreateOptionsMenu. 1 restarts this screen with its own
     * intent, 2 opens HJPOActivity, and 3 clears LOGINYN and opens LoginActivity. Any other id
     * returns false so the framework handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish() runs before startActivity, so a new copy of this screen replaces the current
        // one with a fresh form.
        if (item.getItemId() == 1) {
            finish();
            startActivity(getIntent());
        } else if (item.getItemId() == 2) {
            this.finish();

            startActivity(new Intent(this, HJPOActivity.class));
        } else if (item.getItemId() == 3) {
            editor = prefs.edit();
            editor.putString("LOGINYN", "N");
            editor.commit();

            this.finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            return (false);
        }
        return (true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids 1 to 3 must match the branches in onOptionsItemSelected. The labels are reset,
        // menu view and logout.
        menu.add(Menu.FIRST, 1, Menu.NONE, "초기화").setIcon(R.drawable.refresh);
        menu.add(Menu.FIRST, 2, Menu.NONE, "메뉴보기").setIcon(R.drawable.menu);
        menu.add(Menu.FIRST, 3, Menu.NONE, "로그아웃").setIcon(R.drawable.logout);

        return true;
    }

    /**
     * The return-type popup. It is rebuilt on each ReturnFiatConfig call.
     */
    private PopupWindow ReturnFiatConfigPopup;

    /**
     * Opens a full-screen popup for editing the return type, fiat date and fiat number through _P1
     * copies. The activity window is dimmed while the popup is open. Save copies the values and
     * the type back to the main form. The close button drops them. Both restore the window's
     * alpha.
     */
    private void ReturnFiatConfig() {
        View popupView = getLayoutInflater().inflate(R.layout.form_returnp1, null);
        // This three-argument constructor makes a non-focusable popup.
        ReturnFiatConfigPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Dims the activity window to 10 % alpha. Both popup buttons set it back to 1.0, so any
        // other way the popup closes leaves the window dim.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.1f;
        getWindow().setAttributes(lp);

        // -1 turns off the popup's animation.
        ReturnFiatConfigPopup.setAnimationStyle(-1);

        TextView lbl_ReturnDT_P1 = (TextView) ReturnFiatConfigPopup.getContentView().findViewById(R.id.lbl_ReturnDT_P1);

        txtReturnfiatGB_P1 = (EditText) ReturnFiatConfigPopup.getContentView().findViewById(R.id.txtReturnfiatGB_P1);
        txtReturnfiatDT_P1 = (EditText) ReturnFiatConfigPopup.getContentView().findViewById(R.id.txtReturnfiatDT_P1);
        txtReturnfiatNo_P1 = (EditText) ReturnFiatConfigPopup.getContentView().findViewById(R.id.txtReturnfiatNo_P1);
        btnReturnfiatGB_P1 = (Button) ReturnFiatConfigPopup.getContentView().findViewById(R.id.btnReturnfiatGB_P1);
        btnReturnfiatDT_P1 = (Button) ReturnFiatConfigPopup.getContentView().findViewById(R.id.btnReturnfiatDT_P1);
        btnReturnfiatNo_P1 = (Button) ReturnFiatConfigPopup.getContentView().findViewById(R.id.btnReturnfiatNo_P1);

        // Shows the return date being configured. The popup does not change it.
        lbl_ReturnDT_P1.setText(getString(R.string.button_returndt) + ":" + txtReturnDT.getText().toString());

        // The popup works on a copy of the type, so closing the popup leaves ReturnGBselected
        // untouched.
        ReturnGBselected_P1 = ReturnGBselected;

        // Fiat date and number can only be edited when the copied type is not 0. The same rule is
        // applied again in DialogReturnGBSelect_P1.
        if (ReturnGBselected_P1 == 0) {
            txtReturnfiatGB_P1.setTextColor(Color.parseColor("#ff0099cc"));

            txtReturnfiatDT_P1.setEnabled(false);
            txtReturnfiatNo_P1.setEnabled(false);
            btnReturnfiatDT_P1.setEnabled(false);
            btnReturnfiatNo_P1.setEnabled(false);

        } else {
            txtReturnfiatGB_P1.setTextColor(Color.parseColor("#FF0000"));

            txtReturnfiatDT_P1.setEnabled(true);
            txtReturnfiatNo_P1.setEnabled(true);
            btnReturnfiatDT_P1.setEnabled(true);
            btnReturnfiatNo_P1.setEnabled(true);
        }

        // Seeds the popup fields from the main form's current values.
        txtReturnfiatGB_P1.setText(txtReturnfiatGB.getText().toString());
        txtReturnfiatDT_P1.setText(txtReturnfiatDT.getText().toString());
        txtReturnfiatNo_P1.setText(txtReturnfiatNo.getText().toString());

        txtReturnfiatGB_P1.setMovementMethod(ScrollingMovementMethod.getInstance());
        txtReturnfiatDT_P1.setMovementMethod(ScrollingMovementMethod.getInstance());
        txtReturnfiatNo_P1.setMovementMethod(ScrollingMovementMethod.getInstance());

        // Shown before the close and save buttons are looked up. The listeners are attached right
        // after, while the popup is already visible.
        ReturnFiatConfigPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);


        ImageButton btnExitP1 = (ImageButton) ReturnFiatConfigPopup.getContentView().findViewById(R.id.btnPopupClose_P1);
        ImageButton btnSaveP1 = (ImageButton) ReturnFiatConfigPopup.getContentView().findViewById(R.id.btnPopupSave_P1);

        // Starts on the type field, the first choice to make.
        txtReturnfiatGB_P1.requestFocus();

        btnReturnfiatGB_P1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogReturnGBSelect_P1();
            }
        });

        btnReturnfiatDT_P1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(ReturnFiatDT_DIALOG_ID);
            }
        });

        btnReturnfiatNo_P1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpReturnFiatNO_P1();
            }
        });

        // Close drops the _P1 values. Only the window alpha is restored.
        btnExitP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
                ReturnFiatConfigPopup.dismiss();
            }
        });

        // Save copies the type and the three fiat texts to the main form. No request is sent;
        // BarcodeEnter and BtnSaveClick send them later.
        btnSaveP1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);

                // From now on BarcodeEnter checks the fiat date and number when this is 1.
                ReturnGBselected = ReturnGBselected_P1;

                if (ReturnGBselected == 0) {
                    txtReturnfiatGB.setTextColor(Color.parseColor("#ff0099cc"));
                } else {
                    txtReturnfiatGB.setTextColor(Color.parseColor("#FF0000"));
                }

                // The main type field shows the popup's label text, and its colour follows the
                // saved type.
                txtReturnfiatGB.setText(txtReturnfiatGB_P1.getText().toString());
                txtReturnfiatDT.setText(txtReturnfiatDT_P1.getText().toString());
                txtReturnfiatNo.setText(txtReturnfiatNo_P1.getText().toString());

                ReturnFiatConfigPopup.dismiss();
            }
        });
    }

    /**
     * Lets the user choose normal (index 0) or fiat (index 1) for the popup copy. Choosing normal
     * clears and disables the fiat date and number. Choosing fiat enables them and focuses the
     * date.
     */
    private void DialogReturnGBSelect_P1() {
        // The item order defines the values: the index of the chosen item becomes
        // ReturnGBselected_P1.
        final String[] items = new String[]{getString(R.string.lbl_ReturnNomal), getString(R.string.lbl_ReturnFiat)};
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(R.string.button_config);

        // The current popup type is pre-selected, so OK without a tap keeps it.
        ab.setSingleChoiceItems(items, ReturnGBselected_P1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The checked row is read from the dialog when OK is pressed. The item listener
                // above is empty.
                int index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

                Toast.makeText(ReturnActivity.this, String.format("%s", items[index]), Toast.LENGTH_SHORT).show();

                // Only the popup copy changes here. The popup's save button commits it.
                ReturnGBselected_P1 = index;

                txtReturnfiatGB_P1.setText(items[index]);

                // Switching to normal drops any fiat values already entered in the popup.
                if (ReturnGBselected_P1 == 0) {
                    txtReturnfiatGB_P1.setTextColor(Color.parseColor("#ff0099cc"));

                    txtReturnfiatDT_P1.setText("");
                    txtReturnfiatNo_P1.setText("");

                    txtReturnfiatDT_P1.setEnabled(false);
                    txtReturnfiatNo_P1.setEnabled(false);

                    btnReturnfiatDT_P1.setEnabled(false);
                    btnReturnfiatNo_P1.setEnabled(false);

                    txtReturnfiatGB_P1.requestFocus();
                } else {
                    txtReturnfiatGB_P1.setTextColor(Color.parseColor("#FF0000"));

                    txtReturnfiatDT_P1.setEnabled(true);
                    txtReturnfiatNo_P1.setEnabled(true);

                    btnReturnfiatDT_P1.setEnabled(true);
                    btnReturnfiatNo_P1.setEnabled(true);

                    txtReturnfiatDT_P1.requestFocus();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        ab.show();
    }

    /**
     * Asks the server for fiat numbers for the popup's fiat date. It needs a return date and a
     * popup fiat date. The reply reaches DialogReturnFiatNoSelect through jsonParse.
     */
    private void HelpReturnFiatNO_P1() {
        // The old fiat number is cleared first, so the field stays empty if the lookup fails or
        // the picker is cancelled.
        txtReturnfiatNo_P1.setText("");

        if ((txtReturnDT.getText().toString() != null) && !txtReturnDT.getText().toString().equals("")) {
            if ((txtReturnfiatDT_P1.getText().toString() != null) && !txtReturnfiatDT_P1.getText().toString().equals("")) {
                // Fields: procedure, company, shop, popup fiat date, return date, device, then
                // five "null" slots. Both dates are sent as displayed, with the trailing space.
                String message = ReturnProc[1] + "," + strCompanyCD + "," + strShopCD + "," + txtReturnfiatDT_P1.getText().toString() + "," + txtReturnDT.getText().toString() + "," + strDeviceID + "," + "null" + "," + "null" + "," + "null" + "," + "null" + "," + "null";
                Send(message);
            } else {
                Toast.makeText(this, R.string.alert_returnFiatdt_msg, Toast.LENGTH_SHORT).show();

                txtReturnfiatDT_P1.setFocusable(true);
                txtReturnfiatDT_P1.requestFocus();
            }
        } else {
            Toast.makeText(this, R.string.alert_returndt_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a focusable popup for one list line with its style, colour, size, barcode and current
     * quantity. If the return's STOPYN label is "Y", the line is shown read-only. Otherwise the
     * change, delete and delete-all buttons each send ReturnProc[5] with mode 1, 2 or 3. jsonParse
     * then refreshes the return or starts a new one when the total reaches 0.
     */
    private void ReturnChg(String Barcode, String Style, String Color, String Size, String Qty) {
        // Stored in a field so the button handlers below send this line's barcode.
        Barcode_P2 = Barcode;

        View popupView = getLayoutInflater().inflate(R.layout.form_returnp2, null);

        // Unlike the return-type popup, this one is focusable, so its quantity field can take
        // keyboard input.
        ReturnChgPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        // Pan mode moves the popup when the keyboard opens so the quantity field stays visible.
        ReturnChgPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Dims the activity window to 10 % alpha. Each of the popup's four buttons sets it back to
        // 1.0 before dismissing.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.1f;
        getWindow().setAttributes(lp);

        ReturnChgPopup.setAnimationStyle(-1);

        TextView lbl_ReturnChg_P2 = (TextView) ReturnChgPopup.getContentView().findViewById(R.id.lbl_ReturnChg_P2);
        TextView LblReturnChgQty_P2 = (TextView) ReturnChgPopup.getContentView().findViewById(R.id.LblReturnChgQty_P2);

        txtReturnCurQty_P2 = (EditText) ReturnChgPopup.getContentView().findViewById(R.id.txtReturnCurQty_P2);
        txtReturnChgQty_P2 = (EditText) ReturnChgPopup.getContentView().findViewById(R.id.txtReturnChgQty_P2);
        btnReturnChg_P2 = (Button) ReturnChgPopup.getContentView().findViewById(R.id.btnReturnChg_P2);
        btnReturnDel_P2 = (Button) ReturnChgPopup.getContentView().findViewById(R.id.btnReturnDel_P2);
        btnReturnDelAll_P2 = (Button) ReturnChgPopup.getContentView().findViewById(R.id.btnReturnDelAll_P2);

        // Builds the line description with leading spaces and fixed gaps before each colon, one
        // label per line.
        lbl_ReturnChg_P2.setText("   " + getString(R.string.lbl_style) + " : " + Style + "\n   " + getString(R.string.lbl_color) + "     : " + Color + "\n   " + getString(R.string.lbl_size) + "     : " + Size + "\n   " + getString(R.string.lbl_Barcode) + " : " + Barcode);

        // The current quantity is read-only and keeps the formatted list text, for example "12  ".
        txtReturnCurQty_P2.setEnabled(false);
        txtReturnCurQty_P2.setText(Qty);

        txtReturnCurQty_P2.setMovementMethod(ScrollingMovementMethod.getInstance());
        txtReturnChgQty_P2.setMovementMethod(ScrollingMovementMethod.getInstance());

        ReturnChgPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        ImageButton btnExitP2 = (ImageButton) ReturnChgPopup.getContentView().findViewById(R.id.btnPopupClose_P2);

        txtReturnChgQty_P2.requestFocus();

        btnReturnChg_P2 = (Button) ReturnChgPopup.getContentView().findViewById(R.id.btnReturnChg_P2);
        btnReturnDel_P2 = (Button) ReturnChgPopup.getContentView().findViewById(R.id.btnReturnDel_P2);
        btnReturnDelAll_P2 = (Button) ReturnChgPopup.getContentView().findViewById(R.id.btnReturnDelAll_P2);

        // Compares the label text, which jsonParse sets from STOPYN. Only the exact "Y" hides the
        // editing controls.
        if (LblReturnStopYN.getText().toString().equals("Y")) {
            LblReturnChgQty_P2.setVisibility(View.GONE);
            txtReturnChgQty_P2.setVisibility(View.GONE);
            btnReturnChg_P2.setVisibility(View.GONE);
            btnReturnDel_P2.setVisibility(View.GONE);
            btnReturnDelAll_P2.setVisibility(View.GONE);
        } else {
            LblReturnChgQty_P2.setVisibility(View.VISIBLE);
            txtReturnChgQty_P2.setVisibility(View.VISIBLE);
            btnReturnChg_P2.setVisibility(View.VISIBLE);
            btnReturnDel_P2.setVisibility(View.VISIBLE);
            btnReturnDelAll_P2.setVisibility(View.VISIBLE);
        }

        // A tap on the quantity field brings up the number keyboard through showSoftKeyboard.
        txtReturnChgQty_P2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftKeyboard(txtReturnChgQty_P2);
            }
        });

        // Enter only hides the keyboard. The change is sent only from the change button.
        txtReturnChgQty_P2.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    inputManager.hideSoftInputFromWindow(txtReturnChgQty_P2.getWindowToken(), 0);

                    result = true;
                } else {
                    result = false;

                }
                return result;
            }
        });

        // Mode 1 sends the new quantity for this barcode. The popup is closed before the blocking
        // request.
        btnReturnChg_P2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks short-circuit from left to right. Empty text stops before parseInt, and
                // "0" or "00" are both refused. Any text that is not a number makes parseInt throw
                // here.
                if ((txtReturnChgQty_P2.getText().toString() == null) || txtReturnChgQty_P2.getText().toString().equals("") || txtReturnChgQty_P2.getText().toString().equals("0") || (Integer.parseInt(txtReturnChgQty_P2.getText().toString()) == 0)) {
                    Toast.makeText(ReturnActivity.this, R.string.alert_qty_msg, Toast.LENGTH_SHORT).show();

                    showSoftKeyboard(txtReturnChgQty_P2);

                    txtReturnChgQty_P2.setFocusable(true);
                    txtReturnChgQty_P2.requestFocus();
                } else {
                    // The window alpha is restored and the popup closed before Send blocks, so the
                    // reply's dialogs appear over an undimmed screen.
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1.0f;
                    getWindow().setAttributes(lp);

                    ReturnChgPopup.dismiss();

                    // Fields: procedure, company, shop, return date, return number, mode, barcode,
                    // current quantity, new quantity, user, device, then three "null" slots. NVL
                    // leaves non-blank text untrimmed, so a current quantity of "12  " is sent
                    // with its spaces.
                    String message = ReturnProc[5] + "," +
                            strCompanyCD + "," +
                            strShopCD + "," +
                            NVL(txtReturnDT.getText().toString(), "null") + "," +
                            NVL(txtReturnNo.getText().toString(), "null") + "," +
                            NVL("1", "null") + "," +
                            NVL(Barcode_P2, "null") + "," +
                            NVL(txtReturnCurQty_P2.getText().toString(), "null") + "," +
                            NVL(txtReturnChgQty_P2.getText().toString(), "null") + "," +
                            NVL(strUserID, "null") + "," +
                            NVL(strDeviceID, "null") + "," +
                            "null" + "," + "null" + "," + "null";

                    Send(message);
                }
            }
        });

        // Mode 2 sends the same fields as mode 1 without checking the new-quantity field. An empty
        // new quantity goes out as "null".
        btnReturnDel_P2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);

                ReturnChgPopup.dismiss();

                // Only the mode field differs from the change request.
                String message = ReturnProc[5] + "," +
                        strCompanyCD + "," +
                        strShopCD + "," +
                        NVL(txtReturnDT.getText().toString(), "null") + "," +
                        NVL(txtReturnNo.getText().toString(), "null") + "," +
                        NVL("2", "null") + "," +
                        NVL(Barcode_P2, "null") + "," +
                        NVL(txtReturnCurQty_P2.getText().toString(), "null") + "," +
                        NVL(txtReturnChgQty_P2.getText().toString(), "null") + "," +
                        NVL(strUserID, "null") + "," +
                        NVL(strDeviceID, "null") + "," +
                        "null" + "," + "null" + "," + "null";

                Send(message);
            }
        });

        // Mode 3 from the delete-all button, sent without any confirmation.
        btnReturnDelAll_P2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);

                ReturnChgPopup.dismiss();

                // Only the mode field differs from the other two requests.
                String message = ReturnProc[5] + "," +
                        strCompanyCD + "," +
                        strShopCD + "," +
                        NVL(txtReturnDT.getText().toString(), "null") + "," +
                        NVL(txtReturnNo.getText().toString(), "null") + "," +
                        NVL("3", "null") + "," +
                        NVL(Barcode_P2, "null") + "," +
                        NVL(txtReturnCurQty_P2.getText().toString(), "null") + "," +
                        NVL(txtReturnChgQty_P2.getText().toString(), "null") + "," +
                        NVL(strUserID, "null") + "," +
                        NVL(strDeviceID, "null") + "," +
                        "null" + "," + "null" + "," + "null";

                Send(message);
            }
        });

        // Closing the popup sends nothing and keeps Barcode_P2 until the next row tap.
        btnExitP2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);

                ReturnChgPopup.dismiss();

            }
        });
    }

    /**
     * The line-change popup, rebuilt by each ReturnChg call.
     */
    private PopupWindow ReturnChgPopup;

    /**
     * Shows a dialog with a centred number field. Its Enter button copies the typed text into the
     * popup's new-quantity field and refocuses it. Cancel only refocuses the field.
     * txtReturnChgQty_P2 is set only after ReturnChg has opened its popup.
     */
    private void ReturnChgQty() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lbl_insertqty));

        LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        paramsLine.weight = 0;

        LinearLayout dialoglayout = new LinearLayout(this);
        dialoglayout.setOrientation(LinearLayout.VERTICAL);

        final EditText EdtReturnChgQty = new EditText(this);
        EdtReturnChgQty.setHint(getString(R.string.lbl_ReturnChgQty));
        EdtReturnChgQty.setTextSize(14);
        // This field also accepts a decimal point. The change button's parseInt check refuses such
        // text later.
        EdtReturnChgQty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EdtReturnChgQty.setGravity(Gravity.CENTER);

        dialoglayout.setLayoutParams(paramsLine);
        dialoglayout.addView(EdtReturnChgQty);

        builder.setView(dialoglayout);

        // The text is copied as typed. The change button checks it when pressed.
        builder.setPositiveButton(getString(R.string.button_enter), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                txtReturnChgQty_P2.setText(EdtReturnChgQty.getText().toString());

                txtReturnChgQty_P2.setFocusable(true);
                txtReturnChgQty_P2.requestFocus();
            }
        });

        // Focus is requested before and after cancel(), so the quantity field keeps focus once the
        // dialog has closed.
        builder.setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                txtReturnChgQty_P2.setFocusable(true);
                txtReturnChgQty_P2.requestFocus();

                dialog.cancel();

                txtReturnChgQty_P2.setFocusable(true);
                txtReturnChgQty_P2.requestFocus();
            }
        });

        builder.show();
    }
}
