/*
 * Shows return reports for one shop and date, fetched over a plain TCP socket, with a detail popup
 * for each return. The query button builds a comma-separated request headed by the master
 * procedure name. Send writes it as one EUC-KR line, reads one reply line and hands it to
 * jsonParse, which dispatches on the reply's PROCEDURENM. A master reply rebuilds the main list.
 * Tapping a row sends a detail request for that row's return number, and a good detail reply fills
 * PopuparrayList and sets PopupOK. Because Send finishes on the calling thread, the click handler
 * can check PopupOK right after it and open the popup.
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
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 반품 조회 화면
 */
public class ReturnReport1Activity extends Activity {
	
	/**
	 * Static handle to the running instance, assigned at the start of onCreate so other classes
	 * can reach this activity.
	 */
	public static ReturnReport1Activity ReturnReport1ActivityAct;
	
	private Socket socket;																// 소켓생성
    /**
     * Both defaults are replaced in onCreate by the SERVERIP and SERVERPORT preferences.
     */
    private String ServerIP="203.0.113.50";    										// 서버IP
    private int ServerPort=2012;											// 서버포트
    private ProgressDialog dialog = null;        										// 로딩다이알로그

    private InputMethodManager inputManager = null;
    private MediaPlayer beep_ok1;
    private MediaPlayer beep_ok2;
    private MediaPlayer beep_fail1;
    private SharedPreferences.Editor editor = null;
    private SharedPreferences prefs = null;
    private Vibrator vibe;                                              // 진동
   
    private String strCompanyCD = "";													// 업체코드
    private String strUserID = "";														// 사용자아이디
    private String strShopCD = "";														// 창고코드
    private String strShopNM = "";														// 창고명
    private String strDeviceID = "";													// 디비이스아이디
    private String strServerIP = "";													// 서버아이피
    private String strServerPort = "";													// 서버포트
    private TextView txtSelectDT;                                                                   // 조회 날짜
    private TextView txtSelectGB;                                                                   // 조회구분
    private String Code = "";															// JSON CODE
    private String ProcName = "";														// 프로시져명
    /**
     * Index into the three items built in DialogSelectGB, sent in requests as its decimal text.
     */
    private int SelectGBselected = 0;                                                                   // SelectGB 선택 0:전체, 1:정상, 2:피앗
    private int mYear;                                                                                  // 연
    private int mMonth;                                                                                 // 월
    private int mDay;                                                                                   // 일
    private Button btnSelect = null;                                                                    // 조회Btn
    private Button btnSelectGB = null;                                                                  // 조회구분Btn
    private Button btnSelectDT = null;                                                                  // 조회날자Btn
    
	/**
	 * Index 0 names the master query and index 1 the detail query; jsonParse compares the reply's
	 * PROCEDURENM with these same names.
	 */
	private final String[] ReturnReport1Proc = {"PROC_MO_RETURN_RPT1_MAST", "PROC_MO_RETURN_RPT1_DETL"};// 프로시져명
    
    private ArrayAdapter<String> Mainadapter;
    private ArrayList<String> MainarrayList;
    private ArrayAdapter<String> Popupadapter;
    private ArrayList<String> PopuparrayList;
    /**
     * Set only by jsonParse on a successful detail reply, and read by the list click handler right
     * after Send returns.
     */
    private Boolean PopupOK = false;

    /**
     * Request code passed to showDialog and matched in onCreateDialog.
     */
    static final int DATE_DIALOG_ID = 0;
    private PopupWindow ReturnReport1DetailPopup;                                                            //상세조회 팝업
    private ListView MainlistView ;
    private ListView PopuplistView ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	ReturnReport1ActivityAct = this;
    	
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a saved login it finishes and opens LoginActivity, but finish() does not return
        // early, so the rest of onCreate still runs.
        if(prefs.getString("LOGINYN", "N").equalsIgnoreCase("N"))	// Auto Login
        {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, so it comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.form_return_report1);

        // StrictMode 설정
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        // Disk and network use on the main thread is only logged; Send does its socket I/O on the
        // main thread and shows up in these logs.
        StrictMode.setThreadPolicy(policy);

        // With penaltyDeath, a leaked SQLite object or closeable ends the process once detected.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath()
                .build());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);           // 화면 안꺼지게
        this.inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);    // 키보드

        // beep_ok1 plays raw ok2 and beep_ok2 plays raw ok1; only beep_ok1 and beep_fail1 are
        // started in this class.
        beep_ok1 = MediaPlayer.create(this, R.raw.ok2); 	// 소리
        beep_ok2 = MediaPlayer.create(this, R.raw.ok1);    	// 소리
        beep_fail1 = MediaPlayer.create(this,R.raw.fail1);  // 소리

        vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); // 진동

        // Text Box
        txtSelectDT = (TextView) findViewById(R.id.txtSelectDT);
        txtSelectGB = (TextView) findViewById(R.id.txtSelectGB);

        // set Button
        btnSelect = (Button) findViewById(R.id.btn_select_returnreport1);
        btnSelectGB = (Button) findViewById(R.id.btnSelectGB);
        btnSelectDT = (Button) findViewById(R.id.btnSelectDT);

        // 변수조정
        this.SelectGBselected = 0;
        this.PopupOK = false;

        // A missing preference falls back to the text "null", which is then sent as-is in the
        // request fields.
        strCompanyCD = prefs.getString("COMPANYCD", "null");
        strUserID = prefs.getString("USERID", "null"); // 사용자아이디
        strShopCD=prefs.getString("SHOPCD", "null");                                    // 창고코드
        strShopNM=prefs.getString("SHOPNM", "null");                                     // 창고명
        strDeviceID = prefs.getString("DEVICEID", "null"); // 디비이스 아이디
        ServerIP =prefs.getString("SERVERIP", "null");
        // Integer.parseInt throws NumberFormatException if the stored port is not a number, which
        // would stop onCreate here.
        ServerPort = Integer.parseInt(prefs.getString("SERVERPORT", "0"));

        txtSelectGB.setText(getString(R.string.word_ALL));

	    /* 현재 날짜 텍스트뷰에 뿌린다.  */
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so updateDateDisplay adds 1 before showing it.
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        updateDateDisplay();                            // 현재 날짜 텍스트로 표시

        MainlistView = (ListView) findViewById(R.id.lv_ReturnReport1);
        MainlistView.setOnItemClickListener(new ListViewItemClickListener());


        // 조회
        btnSelect.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Master request has 13 fields: procedure name, company, shop, category index,
                // date text, user, device, then six "null" placeholders. The date field keeps the
                // trailing space that updateDateDisplay appends.
                String msg = ReturnReport1Proc[0]+","+strCompanyCD + "," + strShopCD  + "," +   NVL(String.valueOf(SelectGBselected), "null") + "," +txtSelectDT.getText().toString()
                        + "," + strUserID + "," +  strDeviceID
                        + "," + "null" + "," + "null"
                        + "," + "null" + "," + "null"  + "," + "null" + "," +  "null";
                msg.replaceAll("\\p{Space} ", "");
                msg.replaceAll("\\W", "");
                Send(msg);
            }
        });

        // 조회구분
        btnSelectGB.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                DialogSelectGB();
            }
        });

        // 달력
        btnSelectDT.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                showDialog(DATE_DIALOG_ID);
            }
        });

    }

    // 화면이 끝나면 소리 재생기를 놓아준다.
    @Override
    protected void onDestroy() {
        // Releases the three players created in onCreate.
        beep_ok1.release();
        beep_ok2.release();
        beep_fail1.release();
        super.onDestroy();
    }

    /**
     * Shows a progress dialog, connects, sends msg, and parses the single reply line. A failure
     * inside the socket block sets Code to "99" and shows a toast. A lookup or close failure
     * reaches the outer catch, which sets "99" with no toast.
     */
    private void Send(String msg){
        timeThread();
        try
        {
            // An unresolvable host throws UnknownHostException, an IOException handled by the
            // outer catch.
            InetAddress serverAddr = InetAddress.getByName(ServerIP);
            InetSocketAddress socketAddress = new InetSocketAddress(serverAddr, ServerPort);

            try
            {
                socket = new Socket();
                // The connect attempt and readLine below each give up after 10 seconds.
                socket.connect(socketAddress, 10*1000);
                socket.setSoTimeout(10*1000);
                // autoflush is on, so println pushes the line to the server right away.
                PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),"EUC-KR")),true);

                out.println(msg);		// 개행문자열
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),"EUC-KR"));
                // Blocks until a newline-terminated reply arrives, up to the 10 second read
                // timeout. A timeout throws, which the catch below treats as a connection failure.
                String str = in.readLine();					  //서버에서 메시지 대기

                if(str!="") {
                    jsonParse(str);
                }


            } catch (Exception e) {
                Log.e("TCP", "C : Error", e);
                Code = "99";

                Toast.makeText(this,"서버연결에 실패 하였습니다.",Toast.LENGTH_SHORT).show();

            } finally {
                // close() can itself throw IOException; that goes to the outer catch.
                socket.close();
            }
        }catch (IOException e1)
        {
            Log.e("TCP", "C : Error", e1);
            Code = "99";
        }
    }

    // 원하는 길이가 될 때까지 문자열 앞에 addStr을 채운다.
    public static String lpad(String str, int len, String addStr){
        // Prepends addStr once for each missing character. For example, lpad("7", 3, "0") adds two
        // zeros to give "007". A str already len or longer comes back unchanged, and a
        // multi-character addStr overshoots len.
        String result = str;
        int templen = len - result.length();
        for(int i=0; i < templen; i++) {
            result = addStr + result;
        }
        return result;
    }

    public static String padRight(String s, int n) {
        // Left-justifies s in a field of n characters. Uppercase %S also uppercases the text, so
        // padRight("ab", 5) gives "AB   ". Longer strings are not cut.
        return String.format("%1$-" + n + "S", s);
    }

    public static String padLeft(String s, int n) {
        // Right-justifies s in a field of n characters and keeps its case, so padLeft("ab", 5)
        // gives "   ab".
        return String.format("%1$" + n + "s", s);
    }

    private void jsonParse(String jsondata){
        // Dismisses whichever dialog timeThread stored last; earlier dialogs close on their own
        // timers.
        dialog.dismiss();
        // The server sends quotes inside values as "&quote;", so they are turned back into '"'
        // before parsing. The DATA string is handled the same way again in the list parsers.
        String j=jsondata.replace("&quote;", "\""); // " 로 변환
        try {
            JSONObject jsonObject = new JSONObject(j); // JSONObject 추출
            // The reply must carry CODE and PROCEDURENM, plus RESULT on error or DATA on success.
            // A missing key throws JSONException, which ends up as a toast.
            Code = jsonObject.getString("CODE").toString();
            ProcName = jsonObject.getString("PROCEDURENM").toString(); // 프로시져명

            // The error path gives failure feedback (sound plus a 500 ms vibration), resets
            // PopupOK, and shows the server's RESULT text in a warning dialog.
            if(Code.equals("99"))
            {// 오류
                beep_fail1.start();
                vibe.vibrate(500);

                String Result = jsonObject.getString("RESULT").toString();

                if(ProcName.equals("PROC_MO_RETURN_RPT1_MAST")){

                }
                else if(ProcName.equals("PROC_MO_RETURN_RPT1_DETL")){
                    PopupOK = false;
                }

                ClearReport();
                WarningDialog(Result);
            }
            else
            {
                 // DATA holds a JSON array encoded as a string, which the list parsers decode
                 // again.
                 if(ProcName.equals("PROC_MO_RETURN_RPT1_MAST")) {
                    jsonParserList(jsonObject.getString("DATA").toString());
                }
                else if(ProcName.equals("PROC_MO_RETURN_RPT1_DETL")) {
                     // PopupOK is set before the detail list is built, so it stays true even when
                     // jsonParserListDETL catches a parse error.
                     PopupOK = true;
                    jsonParserListDETL(jsonObject.getString("DATA").toString());
                }

                // Plays for any code other than "99", whichever procedure name came back.
                beep_ok1.start();
            }
        } catch (JSONException e) {
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show();
            Log.e("JSONException", e.getMessage());
        }
    }

    /**
     * 조회 목록 표시
     * @param jsondata
     */
    private void jsonParserList(String jsondata){
    	// Opens another progress dialog, which closes itself after its 1.5 second timer.
    	timeThread();
        String j=jsondata.replace("&quote;", "\""); // " 로 변환
        try {
            JSONArray jArr = new JSONArray(j);

            // A fresh list each time, so a new query replaces all earlier rows.
            MainarrayList = new ArrayList<String>();
            JSONObject jObj;

            for (int i = 0; i < jArr.length(); i++) {
                //JSONObject 추출
                jObj = jArr.getJSONObject(i);

                // Builds the visible row text. %S uppercases every value, and the row number is i
                // + 1. After "\n\n //" it appends the raw RTNDLVNO, which the click listener
                // splits back out. If RTNDLVNO is "r1", the row shows "R1" but the tail keeps
                // "r1". Values must not contain "//", or that split picks the wrong part.
                MainarrayList.add(String.format(" 등록순번 : %d \n 반품번호 : %S \n 지시구분 : %S \n 등록여부 : %S \n 확정여부 : %S \n 지시정보 : %S \n 등록수량 : %S", i + 1, jObj.getString("RTNDLVNO").toString(), jObj.getString("FIATGBNM").toString(),
                		jObj.getString("STOPYN").toString(), (jObj.getString("CFMYN").toString() + "(" + jObj.getString("CFMDT").toString() + ")"), jObj.getString("FIATDT").toString() + "-" + jObj.getString("FIATNO").toString()
                		, jObj.getString("RTNDLVQTY").toString()) + "\n\n //" + jObj.getString("RTNDLVNO").toString());
            }

            // Each row uses form_return_report1_item; the adapter takes over MainarrayList, which
            // is indexed later by click position.
            Mainadapter = new ArrayAdapter<String>(this, R.layout.form_return_report1_item, MainarrayList);
            MainlistView.setAdapter(Mainadapter);
            MainlistView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        } catch (JSONException e) {
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show();
            Log.e("JSONException", e.getMessage());
        }
    }

    /**
     * 상세 목록 생성
     * @param jsondata
     */
    private void jsonParserListDETL(String jsondata){
        // Like the master parser, this shows its own self-closing progress dialog.
        timeThread();
        String j=jsondata.replace("&quote;", "\""); // " 로 변환
        try {
            JSONArray jArr = new JSONArray(j);

            PopuparrayList = new ArrayList<String>();
            JSONObject jObj;

            for (int i = 0; i < jArr.length(); i++) {
                //JSONObject 추출
                jObj = jArr.getJSONObject(i);
                // Lowercase %s keeps the values' case. The list is only stored here; the popup's
                // adapter is built from it in the click listener.
                PopuparrayList.add(String.format("브  랜  드 : %s \n스  타  일 : %s \n스타일명 : %s \n색        상 : %s \n규        격 : %s \n수        량 : %s"
                        ,jObj.getString("BRANDNM").toString(), jObj.getString("STYLECD").toString(), jObj.getString("STYLENM").toString(), jObj.getString("COLORNM").toString(), jObj.getString("SIZECD").toString(), jObj.getString("RTNDLVQTY").toString()));
            }

        } catch (JSONException e) {
            Toast.makeText(this,e.getMessage(),Toast.LENGTH_SHORT).show();
            Log.e("JSONException", e.getMessage());
        }
    }

    public void ClearReport(){
        // Only resets the popup flag; the main list and PopuparrayList stay as they are.
        this.PopupOK = false;
    }

    // 프로그래스바 시간
    public void timeThread(){

        // Each call makes a new dialog and keeps it in the field, so jsonParse dismisses the
        // latest one.
        dialog = new ProgressDialog(this);
        dialog.setTitle( "Wait..." );
        dialog.setMessage("Please wait while loading...");
        dialog.setIndeterminate(true);
        // Cancelable, so the back key can close the dialog before the reply or timer does.
        dialog.setCancelable(true);

        dialog.show();

        // 이 호출의 다이알로그를 닫는다. 그 사이 다음 요청이 필드를 바꿔도 새 다이알로그는 남는다.
        final ProgressDialog shown = dialog;
        new Thread(new Runnable() {

            public void run() {

                try {
                    // Fixed 1.5 second wait, whatever the request is doing.
                    Thread.sleep(1500);
                } catch (Throwable t) {
                    t.printStackTrace();

                }
                shown.dismiss();
            }

        }).start();

    }

    /**
     * Shows strMsg in a modal warning that only the OK button closes.
     */
    private void WarningDialog(String strMsg)
    {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);

        alt_bld.setMessage(strMsg).setCancelable(
                false).setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Action for 'Yes' Button
                        dialog.cancel();
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keycode,
                                 KeyEvent event) {

                // Returning true for Enter consumes that key so the dialog ignores it; all other
                // keys get default handling.
                return (keycode == KeyEvent.KEYCODE_ENTER);

            }
        });
        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle(R.string.word_warning);
        // Icon for AlertDialog
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.show();
    }

    /**
     * Lets the user pick the query category. Radio clicks do nothing by themselves; the choice is
     * read only when Ok is pressed. Cancel leaves SelectGBselected unchanged.
     */
    private void DialogSelectGB() {
        // Order of items matches the values stored in SelectGBselected: 0, 1, 2.
        final String items[] = {getString(R.string.word_ALL), getString(R.string.lbl_ReturnNomal), getString(R.string.lbl_ReturnFiat)};

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(R.string.button_config);
        ab.setSingleChoiceItems(items, SelectGBselected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked Yes so do some stuff */
                int index = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                // Resets the popup flag before the new category takes effect.
                ClearReport();
                Toast.makeText(ReturnReport1Activity.this, String.format("%s", items[index]), Toast.LENGTH_SHORT).show();
                SelectGBselected = index;
                txtSelectGB.setText(items[index]);
            }
        });
        ab.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked No so do some stuff */
            }
        });
        ab.show();
    }

    /**
     * 달력표시
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework calls onCreateDialog only once per id and reuses the dialog afterwards.
        // Its starting date comes from the fields at first open, and the picker keeps its own
        // state after that.
        switch (id) {
            case DATE_DIALOG_ID:
                return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        }
        return null;
    }

    /**
     * 달력표시
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // Stores the picked date and refreshes the text that requests send.
                mYear = year;
                mMonth = monthOfYear;
                mDay = dayOfMonth;
                updateDateDisplay();
            }
        };


    /**
     * 달력표시
     */
    private void updateDateDisplay() {
        // Writes year-month-day without zero padding plus a trailing space; mMonth 0 and mDay 7
        // end the text with "-1-7 ".
        txtSelectDT.setText(
                    new StringBuilder()
                        .append(mYear).append("-")
                        .append(mMonth + 1)
                            .append("-").append(mDay)
                            .append(" "));
    }

    // 뒤로가기 키 처리
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key asks for confirmation. On yes it clears the LOGINYN and LOADINGYN flags and
        // calls killapp by reflection. Returning true stops the default back action.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.button_Quit)
                    .setMessage(R.string.alert_msg_exit)
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                editor = prefs.edit();
                                editor.putString("LOGINYN", "N");
                                editor.putString("LOADINGYN", "N");
                                editor.commit();

                                LoginActivity o = new LoginActivity();
                                // getMethod finds only a public no-argument killapp. If it is
                                // missing, NoSuchMethodException goes to the outer catch and is
                                // printed.
                                Method m = o.getClass().getMethod("killapp");
                                try {
                                    m.invoke(o);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    })
            .setNegativeButton(R.string.button_no, null).show();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * null 또는 빈 문자열이면 str을, 문자열이 아니면 클래스명을 돌려준다.
     */
    public static String NVL(Object obj, String str) {
        // Returns str for null or blank strings, the string itself otherwise, and the class name
        // for other objects. NVL("  ", "x") gives "x", and NVL(5, "x") gives "java.lang.Integer".
        // With String.valueOf(int) input it always returns the digits.
        return obj == null ? str :
                (obj instanceof String)  ?
                        ((String)obj).trim().equals("") ? str : obj.toString() :
                        obj.getClass().getName();
    }

    /**
     * 리스트 아이템 클릭
     */
    private class ListViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position,
                long id) {

            // 선택한 항목의 반품번호
            String[] data = MainarrayList.get(position).split("//");
            // Part [1] is the raw return number after "//" in the row text; part [0] is the
            // visible text, used later as the popup title.
            String strReturnNO = data[1];


            // Detail request has 14 fields: the same as the master request, with the return number
            // after the date.
            String msg = ReturnReport1Proc[1]+","+strCompanyCD + "," +  strShopCD + "," +  NVL(String.valueOf(SelectGBselected), "null") + "," + txtSelectDT.getText().toString() + "," + strReturnNO
                    + "," +  strUserID + "," + strDeviceID
                    + "," + "null" + "," + "null"
                    + "," + "null"  + "," + "null" + "," + "null" + "," +  "null";
            msg.replaceAll("\\p{Space}", "");
            msg.replaceAll("\\W", "");
            // Cleared before Send so only this click's reply can set it again.
            PopupOK = false;
            Send(msg); // 상세 아이템 가져오기


            if(PopupOK) {

                String strTitle = data[0];

                LayoutInflater popupInflater = getLayoutInflater();
                View popupLayout = popupInflater.inflate(R.layout.form_return_report1_detail, null);
                // Full-screen popup built from the detail layout.
                ReturnReport1DetailPopup = new PopupWindow(popupLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

                WindowManager.LayoutParams lp = getWindow().getAttributes();
                // Lowers the alpha of the whole activity window while the popup is open; the close
                // button sets it back to 1.
                lp.alpha = 0.1f;
                getWindow().setAttributes(lp);

                // -1 selects the popup's default animation style.
                ReturnReport1DetailPopup.setAnimationStyle(-1);

                // 제목 넣기
                ((TextView) ReturnReport1DetailPopup.getContentView().findViewById(R.id.ReturnReport1DetailTitle)).setText(strTitle);
                ((TextView) ReturnReport1DetailPopup.getContentView().findViewById(R.id.ReturnReport1DetailTitle)).setMovementMethod(ScrollingMovementMethod.getInstance());

                ReturnReport1DetailPopup.showAtLocation(popupLayout, Gravity.CENTER, 0, 0); // 화면 중앙

                // Binds the rows that jsonParserListDETL built during the Send above.
                Popupadapter = new ArrayAdapter<String>(popupLayout.getContext(), R.layout.form_return_report1_detail_popup, PopuparrayList);

                PopuplistView = (ListView) ReturnReport1DetailPopup.getContentView().findViewById(R.id.lv_PopReturnReport1);
                PopuplistView.setAdapter(Popupadapter);
                PopuplistView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                ImageButton btnExitInfo = (ImageButton) ReturnReport1DetailPopup.getContentView().findViewById(R.id.btnPopupCloseReturnReport1);

                btnExitInfo.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Restores window alpha, drops the popup's list references and dismisses
                        // the popup.
                        WindowManager.LayoutParams lp = ReturnReport1Activity.this.getWindow().getAttributes();
                        lp.alpha = 1f;
                        ReturnReport1Activity.this.getWindow().setAttributes(lp);
                        PopuplistView  = null;
                        PopuparrayList  = null;
                        Popupadapter = null;
                        ReturnReport1DetailPopup.dismiss();
                    }
                });

            }
        }
    }

    /**
     * 메뉴
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Leaves the menu as the superclass prepares it.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids FIRST, FIRST + 1 and FIRST + 2 are matched in onOptionsItemSelected as reset,
        // back to menu and logout.
        menu.add(Menu.FIRST, Menu.FIRST,   Menu.NONE, "초기화")
        .setIcon(R.drawable.refresh);
        menu.add(Menu.FIRST, Menu.FIRST + 1,   Menu.NONE, "메뉴보기")
        .setIcon(R.drawable.menu);
        menu.add(Menu.FIRST, Menu.FIRST + 2,   Menu.NONE, "로그아웃")
        .setIcon(R.drawable.logout);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        // Reset finishes and restarts the activity with its own intent, so every field is set up
        // again.
        if (item.getItemId() == Menu.FIRST) {
            // 초기화
            finish();
            Intent intent = getIntent();
            startActivity(intent);

            bRet = true;
		}
        else if (item.getItemId() == Menu.FIRST + 1) {
            // 메뉴로 돌아감
            finish();
            // Opens HJPOActivity and closes this screen.
            startActivity(new Intent(this, HJPOActivity.class));

            bRet = true;
		}
        else if (item.getItemId() == Menu.FIRST + 2) {
            // 로그아웃
            editor = prefs.edit();
            // Logout clears only LOGINYN, unlike the back-key exit, which also clears LOADINGYN.
            editor.putString("LOGINYN", "N");  // 자동로그인 플레그
            editor.commit();

            finish();
            startActivity(new Intent(this, LoginActivity.class));

            bRet = true;
		}
        // False for any other item id, so the default handling applies.
        return bRet;
    }

}
