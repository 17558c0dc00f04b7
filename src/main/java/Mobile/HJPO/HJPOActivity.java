package Mobile.HJPO;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * packageName : Mobile.HJPO
 * 홈 화면 화면으로 반품화면 및 반품집계 화면으로 이동으로 인하여 Intent 사용한다.
 * brief: 1. 로그인 정보의 대한 처리를 해준다.
 * 		2. 반품화면 및 반품집계화면으로 이동을 위한 Button Event를 생성한다.
 */
public class HJPOActivity extends Activity{

	/**
	 * @변수명 : HJPOActivityAct
	 * @변수용도 : 현재 Activity 인스턴스를 참조하기 위하여 사용을 한다. 
	 */
	public static HJPOActivity HJPOActivityAct;
	
	/**
	 * @변수명 : socket
	 * @변수용도 : SERVER와의 연결을 제어하기 위하여 사용을 한다. 
	 */
	private Socket socket;
	
	/**
	 * @변수명 : strUSERID
	 * @변수용도 : 로그인한 USERID의 대한 정보를 저장하기 위하여 사용을 한다.  
	 */
	private String strUSERID = "";
	
	/**
	 * @변수명 : strDeviceID
	 * @변수용도 : 로그인한 DEVICEID의 대한 정보를 저장하기 위하여 사용을 한다.  
	 */
	private String strDeviceID = "";
	
	/**
	 * @변수명 : strCompanyCD
	 * @변수용도 : 회사코드 정보를 저장하기 위함이다.
	 */
	private String strCompanyCD = "";
	
	/**
	 * @변수명 : strShopCD
	 * @변수용도 : 매장코드 정보를 저장하기 위함이다.
	 */
	private String strShopCD = "";
	
	/**
	 * @변수명 : strShopNM
	 * @변수용도 : 매장명 정보를 저장하기 위함이다.
	 */
	private String strShopNM = "";
	
	/**
	 * @변수명 : PATTERN
	 * @변수용도 : IP 주소의 형식체크  Pattern 검사 형식을 저장한다. 
	 */
	private static final String PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	
	/**
	 * @변수명 : EdtInfomation
	 * @변수용도 : 공지사항을 표시하는 TextView의 값을 제어하기 위하여 선언을 해준다.
	 */
	private TextView EdtInfomation = null;
	
	
	/**
	 * @변수명 : btnReturn
	 * @변수용도 : 버튼객체로 btn_return (Button R.id.btn_return) 을 참조하도록 한다. *
	 */
	private ImageButton btnReturn = null;
	
	/**
	 * @변수명 : btnReturnReport1
	 * @변수용도 : 버튼객체로 btn_returnReport1 (Button R.id.btn_returnReport1) 을 참조하도록 한다. *
	 */
	private ImageButton  btnReturnReport1 = null;
	
	/**
	 * @변수명 : dialog
	 * @변수용도 : 서버 통신 중 표시할 ProgressDialog
	 */
	private ProgressDialog dialog = null;
	
	
	/**
	 * @변수명 : editor
	 * @변수용도 : 로그아웃시 prefs의 값을 변경하기 위함
	 */
	private SharedPreferences.Editor editor = null;

	/**
	 * @변수명 : prefs
	 * @변수용도 : 저장된 설정값을 읽어오기 위함
	 */
	private SharedPreferences prefs = null;

	/**
	 * @Method 명 : onCreate()
	 * @파라메타 : 1. savedInstanceState - Activity를 새로 생성되었을때, User가 입력한 정보로 Saving 값으로 반응을 시킨다.
	 * @return 형태 : void
	 * @brief : 1. 최초의 Application 접근시 로그인을 해주야 하기 때문에 로그인 화면으로 Intent 한다.
	 * 			2. IP, PORT, LOGINYN, SHOPCD 정보들을 가져와서 저장한다. 
	 * 			3. 로그인 상태이면 공지사항 요청을 서버로 전송한다.
	 * 			4. 각각의 버튼의 대한 정보들을 할당한다. 버튼클릭시 화면 이동하도록 한다.
 	 * 			5. 화면이 세로화면으로 설정해준다.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		HJPOActivityAct = this;
		// 세로 화면으로 고정
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		prefs  = PreferenceManager.getDefaultSharedPreferences(this);
		
		// finish() does not stop onCreate, so super.onCreate must still be reached below; the
		// method then returns, before the login screen could be started a second time.
		if (prefs.getString("LOGINYN", "N").equalsIgnoreCase("N")){
			finish();
			startActivity(new Intent(HJPOActivity.this, LoginActivity.class));
		}
		super.onCreate(savedInstanceState);
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.main);
		
		strCompanyCD    = prefs.getString("COMPANYCD",  "null");
		strUSERID 		= prefs.getString("USERID",  "null");
		strDeviceID		= prefs.getString("DEVICEID",  "null");
		// Stored values replace the field defaults. A missing SERVERIP becomes the text "null",
		// which fails ipvalidate, so Send only shows a toast.
		ServerIP 		= prefs.getString("SERVERIP",  "null");
		// A missing SERVERPORT becomes 0, but a stored value that is not a number makes parseInt
		// throw NumberFormatException here.
		ServerPort 		= Integer.parseInt (prefs.getString("SERVERPORT",  "0"));
		strShopCD 		= prefs.getString("SHOPCD",  "null");
		strShopNM 		= prefs.getString("SHOPNM",  "null");
		
					
		// 메인 스레드의 디스크, 네트워크 접근 및 리소스 누수 감지 정책 설정
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
		.detectDiskReads()
		.detectDiskWrites()
		.detectNetwork()
		.penaltyLog()
		.build());
		// penaltyDeath kills the process on any leaked Closeable, so every socket and stream
		// opened here must be closed. The thread policy above only logs.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
		.detectLeakedSqlLiteObjects()
		.detectLeakedClosableObjects()
		.penaltyLog()
		.penaltyDeath()
		.build());


		//공지사항, 화면 이동 버튼 할당
		EdtInfomation = (TextView) findViewById(R.id.Edt_infomation);
		btnReturn = (ImageButton) findViewById(R.id.btn_return);
		
		btnReturnReport1 = (ImageButton) findViewById(R.id.btn_returnReport1);
		

		 // 반품 처리화면 이동
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(HJPOActivity.this, R.string.lbl_return, Toast.LENGTH_SHORT).show();
				startActivity(new Intent(HJPOActivity.this, ReturnActivity.class));
			}
		});
		
		 // 반품집계 화면 이동
		btnReturnReport1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Toast.makeText(HJPOActivity.this, R.string.lbl_returnReport1, Toast.LENGTH_SHORT).show();
				startActivity(new Intent(HJPOActivity.this, ReturnReport1Activity.class));
			}
		});
		 

		if (prefs.getString("LOGINYN", "N").equalsIgnoreCase("N")){
			finish();
			
			startActivity(new Intent(HJPOActivity.this, LoginActivity.class));
		}

		//현재의 버전 - 시작
		String strVersion = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the lookup fails, strVersion stays "" and an empty version field is sent.
			strVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e("NameNotFoundException", e1.getMessage());
		} 
		//현재의 버전 - End

		if (prefs.getString("LOGINYN", "N").equalsIgnoreCase("Y")){	//로그인시에만 작동하게 함.

			// Twelve comma-separated fields in fixed order: procedure name, company, user, device,
			// version, shop code, shop name, then five "null" placeholders.
			String message = "PROC_MO_NOTICE,"  + strCompanyCD + ","  + strUSERID + 
			"," + strDeviceID + "," + strVersion +  "," + strShopCD + 
			"," + strShopNM + ",null,null,null,null"
			+",null";
			
			Send(message);
			
			
		}
	}
	
	/**
	 * @변수명 : ServerIP
	 * @변수용도 : 서버의 IP 정보주소를 저장하기 위하여 선언하게 되었음 
	 */
	private String ServerIP ="203.0.113.10";

	/**
	 * @변수명 : ServerPort
	 * @변수용도 :  서버의 Port 정보를 저장하기 위하여 선언하게 되었음 
	 */
	private int ServerPort = 2012;
	/**
	 * @변수명 : Code
	 * @변수용도 : 성공, 실패 코드를 담기 위함이다
	 */
	private String Code = "";
	/**
	 * @변수명 : ProcName
	 * @변수용도 : 서버가 응답한 프로시저명 (PROC_MO_NOTICE)
	 */
	private String ProcName = "";
	/**
	 * @Method 명 : ipvalidate()
	 * @파라메타 : 1. ip 주소
	 * @return 형태 : boolean
	 * @brief : 1. IP에 대한 유효성을 검사한다.
	 */
	public static boolean ipvalidate(final String ip){
		Pattern pattern = Pattern.compile(PATTERN);
		Matcher matcher = pattern.matcher(ip);
		return matcher.matches();
	}

	/**
	 * @Method 명 : Send()
	 * @파라메타 : 1. message - 서버로 전송할 요청 문자열
	 * @return 형태 : void
	 * @brief : 1. IP, Port, Message를 이용하여 서버 전송을 한다.
	 *			2. 서버의 대한 정보중 연결이 되었어질때 결과값과 에러가 발생할때 대한 에러메시지를 설정해 준다.
	 */
	private void Send(String message) {
		//IP가 문법에 맞는지 확인 후 Proc 실행
		if (!ipvalidate(ServerIP)){
			Toast.makeText(HJPOActivity.this, "서버 IP주소가 올바르지 않습니다. : " + ServerIP, Toast.LENGTH_SHORT).show();
		}else{
			// The dialog must be created before any reply arrives, because jsonParse dismisses it.
			timeThread();
			try {
				InetAddress serverAddr = InetAddress.getByName(ServerIP);
				
				// 5000밀리세컨드 연결 타임아웃을 주기 위한 소켓 주소
				InetSocketAddress socketAddress = new InetSocketAddress(serverAddr,ServerPort);
				
				try {
					socket = new Socket();
					// The connect attempt and readLine below each give up after 5000 ms.
					socket.connect(socketAddress,5000);
					socket.setSoTimeout(5000);
					
					// Both directions use EUC-KR. Autoflush makes println send the line at once.
					PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "EUC-KR")),true);
					
					out.println(message);
					
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),"EUC-KR"));
					
					// Only the first line of the reply is read. The server must send the whole
					// JSON on one line.
					String str = in.readLine();
					if (!"".equals(str))
					{
						jsonParse(str);
					}
				} catch (Exception e) {
					Log.e("TCP", "C : Error", e);
					// "99" is the same code the server uses for failure, so both paths leave Code
					// in the failed state.
					Code = "99";
					Toast.makeText(HJPOActivity.this, "서버연결에 실패 하였습니다.", Toast.LENGTH_SHORT).show();
					
				} finally {
					// Closing the socket also closes its streams, which keeps the VM policy above
					// from killing the process.
					socket.close();
				}
			} catch (IOException e) {
				Log.e("TCP", "C : Error", e);
				Code = "99";
			}
		}
	}

	/**
	 * @Method 명 : jsonParse()
	 * @파라메타 : 1. jsondata - JSon 객체에 담을 문자열
	 * @return 형태 : void
	 * @brief : 1. 문자열을 JSon 문자열로 변환을 시켜서 값을 담아준다
	 *			2. json 문자열의 값에 따라서 요청한 Proc명에 따라서 처리 내용을 구분해주고, 성공 실패 여부를 판단해준다.
	 */
	private void jsonParse(String jsondata) {
		
		dialog.dismiss();
		// &quote; 로 치환되어 들어온 따옴표를 복원한다.
		// Quotes arrive encoded as &quote; and must be restored before JSONObject can parse the
		// text.
		String strjson = jsondata.replace("&quote;", "\"" );
		
		try {
				JSONObject jsonObject = new JSONObject(strjson);
				Code = jsonObject.getString("CODE"	).toString();
				ProcName =jsonObject.getString("PROCEDURENM").toString();
				// On a "99" reply the notice text is left unchanged.
				if ( (Code.equals("99")) )  {
					if (ProcName.equals("PROC_MO_NOTICE")){
					}
				}
				else{
					if (ProcName.equals("PROC_MO_NOTICE")){
						EdtInfomation.setText(jsonObject.getString("NOTICE"	).toString());
					}
				}
			
		} catch (JSONException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			Log.e("JSONException", e.getMessage());
		}
	}

	/**
	 * @Method 명 : timeThread()
	 * @return 형태 : void
	 * @brief : 1. 서버 통신 중 Progressing Dialog를 띄우고 일정 시간 후 닫는다.
	 */
	public void timeThread() {
		dialog = new ProgressDialog(this);
		dialog.setTitle("Wait...");
		dialog.setMessage("Please wait while loading...");
		dialog.setIndeterminate(true); 						// 무한정 로딩
		dialog.setCancelable(true); 	// false 면 백 버튼 및 화면 터치 비활성화 const ,true 면 뒤로 가기 버튼 및 화면 터치 활성화 default
		dialog.show();

		// 별도 Thread 에서 시간지연 후에 다이얼로그를 닫는다.
		new Thread(new Runnable() {
			public void run() {
				try {
					// The dialog stays up for at most 1.5 s, whether or not the reply has arrived.
					Thread.sleep(1500);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				dialog.dismiss(); 
			}
		}).start();
	}
	
//------------------------------------------ Setting Menu -------------------------------------//
	
	
	
	/**
	 * @Method 명 : onKeyDown()
	 * @파라메타 : 1. keyCode - Key 객체의 대한 정보로 사용된다.
	 * 			2. event - 필요한 시점을 찾아서 여러가지 어플리케이션에 따라서 필요시 이벤트(파라메타)를 받아서 처리한다.
	 * @return 형태 : boolean
	 * @brief : 1. Back 키 입력시 종료 확인 다이얼로그를 띄운다.
	 * 			2.  로그인정보 (prefs: login, loadingyn) 값을 초기화를 한다.
	 * 			3.  LoginActivity의 killapp을 호출하여 앱을 종료한다.
	 */
	 @Override	
     public boolean onKeyDown(int keyCode, KeyEvent event) { 
        // Returning true below consumes Back, so the activity only closes when the user chooses
        // yes.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	//Preferences 데이터 초기화
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.button_Quit)
			.setMessage(R.string.alert_msg_exit)
			.setPositiveButton(R.string.button_yes,
					new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	try {
								 SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(HJPOActivity.this);
								 SharedPreferences.Editor e = p.edit();
								 // With LOGINYN set to "N", the next onCreate sends the user to
								 // LoginActivity.
								 e.putString("LOGINYN","N");
								 e.putString("LOADINGYN", "N");
								 e.commit();
								 
				        		LoginActivity lginAct = new LoginActivity();
			        		  	try {
			        		  		// getMethod finds only public methods, so killapp must be
			        		  		// public and take no arguments.
			        		  		Method safeMethod = lginAct.getClass().getMethod("killapp");
			        		  		try {
			        		  			safeMethod.invoke(lginAct);
			        		  		} catch (Exception e2) {
			        		  			e2.printStackTrace();
			        		  		}
			        		  	} catch (NoSuchMethodException e1) {
			        		  		e1.printStackTrace();
			        		  	}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
				}}).setNegativeButton(R.string.button_no, null).show();                 
        	
        	// Back 키 이벤트는 여기서 소비한다.
        	return true;
        }
        return super.onKeyDown(keyCode, event); 
     }
	 
		/**
		 * @Method 명 : onOptionsItemSelected()
		 * @파라메타 : 1. item - 메뉴 화면(Menu.xml)의 값들의 대한 정보
		 * @return 형태 : boolean
		 * @brief : 1. 로그아웃을 눌렀을시의 View 처리를 해준다. 
		 */
		 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
				boolean result = true;
			
			switch (item.getItemId()) {
			// Matches item id 1 added in onCreateOptionsMenu.
			case 1:
				 //Preferences 데이터 초기화
				editor  = prefs.edit();
				editor.putString("LOGINYN","N");
				editor.commit();
				finish();
				startActivity(new Intent(HJPOActivity.this, LoginActivity.class));
				break;
			default:
				result = false;
			}
			return result;
		}

		
		/**
		 * @Method 명 : onPrepareOptionsMenu()
		 * @파라메타 : 
		 * @return 형태 : boolean
		 * @brief : 1. 기본 메뉴 준비 처리를 그대로 수행한다.
		 */
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			return super.onPrepareOptionsMenu(menu);
		}

		/**
		 * @Method 명 : onCreateOptionsMenu()
		 * @파라메타 : 
		 * @return 형태 : boolean
		 * @brief : 1. 메뉴에 대한 정보를 설정해 준다.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			// Item id 1 must stay equal to the case in onOptionsItemSelected.
			menu.add(Menu.FIRST,1,Menu.NONE, "로그아웃").setIcon(R.drawable.logout);
			return true;
			
		}
		
}
