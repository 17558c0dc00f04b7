/*
 * Runs the login screen. onCreate loads saved server, user and flag values from the default shared
 * preferences, works out a device ID and the network state, and wires up the login button. A click
 * builds a comma-separated PROC_MO_LOGIN line. Send writes it over a TCP socket and reads one JSON
 * reply line, and jsonParse then sets the shared Code field plus the user and shop fields. The
 * click handler checks those fields, saves them and opens HJPOActivity. Code 98 leads instead
 * through UpdateDialog to download_WebLink and installAPK.
 */
package Mobile.HJPO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	/**
	 * Set in onCreate so killapp can reach this screen through a static reference, as it does for
	 * the other screens.
	 */
	public static LoginActivity LoginActivityAct;

	EditText EdtuserID = null;
	EditText EdtuserPWD = null;
	CheckBox ChkSaveYN = null;
	TextView EdtDeviceID = null;
	TextView LblDeviceID = null;

	/**
	 * Company, shop and user fields are filled by jsonParse from a successful reply and then
	 * written to preferences by the login click handler.
	 */
	private	String		strCompanyCD	= "";		// 회사코드
	private	String		strUserID		= "";		// 사용자ID
	private	String		strUserPwd		= "";		// 사용자PWD
	private	String		strShopCD		= "";		// SHOPCD
	private	String		strShopNM		= "";		// SHOPNM
	private	String		strSaveYN		= "";		// 아이디 저장여부
	private	String		strDeviceID		= "";		// 단말기ID
	/**
	 * Loaded from the SERVERIP preference. It is only checked for emptiness before login, while
	 * ServerIP, copied from the same preference, is the value Send actually connects to.
	 */
	private	String		strServerIP		= "";		// 서버IP
	private	String		strServerPort	= "";		// 서버Port
	private	String		strURL			= "";		// 업데이트URL
	private	String		strAPKNM		= "";		// 업데이트APK명
	private String		ServerIP		= "";		// 서버IP
	private int			ServerPort		= 0;		// 서버포트
	/**
	 * Written by Send and jsonParse and read by the click handler right after Send returns, so
	 * both must run on the same thread in that order.
	 */
	private String		Code			= "";		// 99:오류, 98:APK버전 다름
	private String		message			= "";
	/**
	 * Blocks sending when false. It is set once in onCreate and is not refreshed when connectivity
	 * changes later.
	 */
	private Boolean		IsInternet		= false;

	SharedPreferences	prefs;
	private SharedPreferences.Editor editor =  null;
	public static final String PREFS_NAME = "prefs";

	/*TCP*/
	private Socket socket;

	Button BtnLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		isTablet();
		LoginActivityAct = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The thread policy only logs disk and network access on this thread. The VM policy kills
		// the process when a leaked closable or SQLite object is detected.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build())  ;
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects().penaltyLog().penaltyDeath().build());

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		strUserID		= prefs.getString("USERID", "N");					// 사용자ID
		strUserPwd		= prefs.getString("PASSWORD", "N");					// 사용자PWD
		strSaveYN		= prefs.getString("SAVEIDYN", "N");					// 아이디 저장여부
		strServerIP		= prefs.getString("SERVERIP", "203.0.113.10");		// 서버IP
		strServerPort	= prefs.getString("SERVERPORT", "2012");			// 서버PORT
		ServerIP	= strServerIP;
		// Integer.parseInt throws on non-numeric text. The default "2012" and ports saved through
		// ConfigServerInfo, which must be 1 to 5 digits and at most 65535, both parse.
		ServerPort	= Integer.parseInt(strServerPort);

		editor =  prefs.edit();
		// LOGINYN is reset to N on every creation, so a login only counts once the click handler
		// writes Y.
		editor.putString("LOGINYN", "N");
		editor.commit();

		// 1.현재 단말기의 DeviceID를 구해온다.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		strDeviceID = tm.getDeviceId();		// 단말기 ID
		// With a telephony ID the connectivity check decides IsInternet. The mobile network is
		// tested first, then Wi-Fi, and anything else means offline.
		if (strDeviceID != null) {
			editor = prefs.edit();
			editor.putString("DEVICEID", strDeviceID);
			editor.commit();
			// 3.Network 환경정보를 읽어온다.
			ConnectivityManager connect = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
				IsInternet = true;		// 모바일 네트워크에 연결되었다면..
				Toast.makeText(this, "무선 네트워크에 연결되어 있습니다.", Toast.LENGTH_SHORT).show();
			} else if (connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
				IsInternet = true;
				Toast.makeText(this, "Wifi에 연결되어 있습니다.", Toast.LENGTH_SHORT).show();
			} else {
				IsInternet = false;
				Toast.makeText(this, "인터넷에 연결되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
			}

		} else {
			// generateDeviceId overwrites this value right away. This branch forces IsInternet to
			// true without checking the network.
			strDeviceID = "null";
			generateDeviceId();
			IsInternet	= true;
		}

		// LOADINGYN toggles, so the splash screen is shown on every other creation. N becomes Y
		// and launches SplashActivity, and the next creation sees Y and resets it to N. A
		// successful login also sets Y, so returning here after login skips the splash.
		String loadingYN = prefs.getString("LOADINGYN", "N");
		if(loadingYN.equalsIgnoreCase("Y")){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("LOADINGYN", "N");
			editor.commit();
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("LOADINGYN", "Y");
			editor.commit();
			Intent i = new Intent(this, SplashActivity.class);
			startActivity(i);
		}

		EdtuserID = (EditText)
				findViewById(R.id.userID);
		EdtuserPWD= (EditText)
				findViewById(R.id.userPWD);
		LblDeviceID= (TextView)
				findViewById(R.id.cap_deviceid);
		EdtDeviceID = (TextView)
				findViewById(R.id.deviceID);
		ChkSaveYN= (CheckBox)
				findViewById(R.id.chkSaveID);
		BtnLogin= (Button) findViewById(R.id.BtnLogin);

		// Asks the keyboard to start in English mode. The string is a private IME option that only
		// keyboards recognising it act on.
		EdtuserID.setPrivateImeOptions("defaultInputmode=english;");
		EdtuserPWD.setPrivateImeOptions("defaultInputmode=english;");

		// 최근 사용자 정보를 화면에 보여준다.
		if(strSaveYN.equalsIgnoreCase("Y")) {
			ChkSaveYN.setChecked(true);
			EdtuserID.setText(strUserID);
			EdtuserPWD.requestFocus();
		} else {
			ChkSaveYN.setChecked(false);
			EdtuserID.setText("");
		}
		if (strDeviceID == null) {
			LblDeviceID.setText("");
			EdtDeviceID.setText("");
		} else {
			EdtDeviceID.setText(strDeviceID);
		}

		// A long press on the login button opens the server settings dialog, the same as menu item
		// 1.
		BtnLogin.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ConfigServerInfo();
				return true;
			}
		});

		if(EdtuserID.getText().toString() != null && EdtuserPWD.getText().toString() != null) {
			// 로그인 버튼을 클릭하면...
			BtnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try
					{
						// LOGINYN goes back to N before every attempt, so a failed attempt never
						// leaves an earlier Y in place.
						editor =  prefs.edit();
						editor.putString("LOGINYN", "N");
						editor.commit();
						String strVersion = "";
						try {
							PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							strVersion = pInfo.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							Log.e("NameNotFoundException", e.getMessage());
						}
						// The checks run in order: user ID, then password, then server IP, then
						// network. Each failure shows a message and stops there, and the first two
						// also move focus to the field at fault.
						if( (EdtuserID.getText().toString() != null) && (!EdtuserID.getText().toString().equalsIgnoreCase("") )) {
							if( (EdtuserPWD.getText().toString() != null) && (!EdtuserPWD.getText().toString().equalsIgnoreCase("") )) {
								if( (strServerIP != null) && (!strServerIP.equalsIgnoreCase("") ) ) {
									if(IsInternet==false) {
										Toast.makeText(LoginActivity.this,"인터넷에 연결되어 있지 않습니다.",Toast.LENGTH_SHORT).show();
									} else {
										message =	"PROC_MO_LOGIN,"														// 1
												+ EdtuserID.getText().toString() 										// 2
												+ ","+  EdtuserPWD.getText().toString()									// 3
												+ ","+  strDeviceID														// 4
												+ ","+  strVersion														// 5
												+ ","+  ServerIP														// 6
												+ ","+  "null"															// 7
												+ ","+  "null"														// 8
												+ ","+  "null"														// 9
												+ ","+  "null"														//10
												+ ","+  "null"														//11
												+ ","+  "null"														//12
												+ ","+  "null";															//13
												Send(message);
										//
										if (Code != null && !Code.equalsIgnoreCase("99") && !Code.equalsIgnoreCase("98")) {
											editor =  prefs.edit();
											editor.putString("LOADINGYN", "Y");
											editor.putString("LOGINYN", "Y");
											editor.putString("COMPANYCD", 	strCompanyCD);			// 회사코드
											editor.putString("DEVICEID", 	strDeviceID);			// 단말기ID
											editor.putString("SERVERIP", 	strServerIP);			// 서버IP
											editor.putString("SERVERPORT", 	strServerPort);			// 서버Port
											// The saved USERID comes from the text field, not from
											// the strUserID value the server returned. strUserPwd
											// is not saved.
											editor.putString("USERID", EdtuserID.getText().toString());				// 사용자ID
											editor.putString("SHOPCD", 		strShopCD);				// SHOPCD
											editor.putString("SHOPNM", 		strShopNM);				// SHOPNM
											// 9. 아이디 저장체크여부 처리
											if (ChkSaveYN.isChecked()) {
												editor.putString("SAVEIDYN", "Y");
											} else {
												editor.putString("SAVEIDYN", "N");
											}
											editor.commit();
											// finish() comes before starting HJPOActivity, so this
											// screen is not left on the back stack behind the main
											// screen.
											finish();
											Intent i = new Intent(LoginActivity.this, HJPOActivity.class);
											startActivity(i);
										} else {
											editor =  prefs.edit();
											editor.putString("LOGINYN", "N");
											editor.commit();
										}
									}
								} else {
									Toast.makeText(LoginActivity.this,"서버 IP를 확인해주세요",Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(LoginActivity.this,"비밀번호를 확인해주세요",Toast.LENGTH_SHORT).show();
								EdtuserPWD.requestFocus();
							}
						} else {
							Toast.makeText(LoginActivity.this,"아이디를 확인해주세요",Toast.LENGTH_SHORT).show();
							EdtuserID.requestFocus();
						}
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		} else {
			editor =  prefs.edit();
			editor.putString("LOGINYN", "N");
			editor.commit();
		}
	}

	/**
	 * The "" + prefixes turn a null ANDROID_ID or MAC into the text "null", so hashCode never
	 * throws. The two hashes become the high and low 64 bits of the UUID, so the same inputs
	 * always give the same ID.
	 */
	private void generateDeviceId(){
		WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		String macAddr = wifiInf.getMacAddress();
		final String androidId	= "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), ("" + macAddr).hashCode());
		strDeviceID = deviceUuid.toString();
	}

	private void Send(String msg) {
		// Only dotted IPv4 literals pass ipvalidate, so getByName below parses the address without
		// a name lookup.
		boolean bIP = ipvalidate(ServerIP);
		if(!bIP) {
			Toast.makeText(LoginActivity.this,"서버 IP주소가 올바르지 않습니다. : " + ServerIP.toString() ,Toast.LENGTH_SHORT).show();
			Code = "99";
		} else {
			try {
				InetAddress serverAddr	= InetAddress.getByName(ServerIP);

				InetSocketAddress socketAddress = new InetSocketAddress(serverAddr, ServerPort);

				try
				{
					socket = new Socket();
					// Connecting and reading each wait at most 5000 ms. A timeout throws, is
					// caught below and sets Code to 99.
					socket.connect(socketAddress, 5000);
					socket.setSoTimeout(5000);
					// Both directions use EUC-KR, and autoflush on println sends the request as
					// one line ended by a line separator. The reply is likewise expected as a
					// single line.
					PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "EUC-KR")), true); 
					out.println(msg);
					BufferedReader in =	new BufferedReader(new InputStreamReader(socket.getInputStream(), "EUC-KR")); 

					// readLine returns null when the server closes without replying. jsonParse
					// then throws a NullPointerException, which the catch below turns into code
					// 99.
					String str = in.readLine();
					if (str !="") {
						jsonParse(str);
					}
				}catch(Exception e) {
					Log.e("TCP", "C : Error", e);
					Code = "99";
					Toast.makeText(LoginActivity.this,"서버연결에 실패 하였습니다.",Toast.LENGTH_SHORT).show();
				}finally{
					// An IOException from close is caught by the outer handler, which also sets
					// Code to 99.
					socket.close();
				}
			} catch(IOException e) {
				Log.e("TCP", "C : Error", e);
				Code = "99";
			}
		}
	}

	/**
	 * The reply has every double quote written as &quote;, so it is restored before parsing. For
	 * example {&quote;CODE&quote;:&quote;00&quote;} becomes {"CODE":"00"}.
	 */
	private void jsonParse(String jsondata) {
		// JSON 데이터의 쌍따옴표를 변환한다.
		String s = jsondata.replace("&quote;", "\"");
		try {
			
			JSONObject jsonObject = new JSONObject(s);						
			
			// getString throws JSONException for a missing key, so a reply lacking CODE, or
			// lacking any field its branch reads, ends in the catch with Code 99.
			Code		= jsonObject.getString("CODE").toString();	//99:오류,98 APKVERSION 다름.
			if (Code.equals("99")) {
				String Result		= jsonObject.getString("RESULT").toString();
				Toast.makeText(LoginActivity.this, Result, Toast.LENGTH_SHORT).show();
			} else if (Code.equals("98")) {
				String Result		= jsonObject.getString("RESULT").toString();
				Toast.makeText(LoginActivity.this, Result, Toast.LENGTH_SHORT).show();
				// URL and APKNM are kept in fields because the update dialog's OK button reads
				// them later, after this method has returned.
				strURL			= jsonObject.getString("URL").toString();		// 업데이트URL
				strAPKNM		= jsonObject.getString("APKNM").toString();		// 업데이트APK명
				UpdateDialog();
			} else {
				strCompanyCD	= jsonObject.getString("COMPANYCD").toString();	// 회사코드
				strUserID		= jsonObject.getString("USERID").toString();	// 사용자ID
				strUserPwd		= jsonObject.getString("USERPWD").toString();	// 사용자PWD
				strShopCD		= jsonObject.getString("SHOPCD").toString();	// SHOPCD
				strShopNM		= jsonObject.getString("SHOPNM").toString();	// SHOPNM
				String	resultStr = String.format("%s",jsonObject.getString("USERNM").toString());
				Toast.makeText(LoginActivity.this, resultStr, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			Code = "99";
			Toast.makeText(LoginActivity.this, e.getMessage() ,Toast.LENGTH_SHORT).show();
			Log.e("JSONException", e.getMessage());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed and asks for confirmation. Yes clears LOGINYN and
		// LOADINGYN so the next launch starts with the splash screen, then ends the app. No only
		// closes the dialog.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(LoginActivity
					.this)
					.setIcon(
							android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.button_Quit)
					.setMessage(R.string.alert_msg_exit)
					.setPositiveButton(
							R.string.button_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									editor =  prefs.edit();
									editor.putString("LOGINYN", "N");
									editor.putString("LOADINGYN", "N");
									editor.commit();
									killapp();
								}
							}
					).setNegativeButton(R.string.button_no,
							null).show();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	/**
	 * Each stored screen reference is null-checked before it is finished, then the process is
	 * ended. Any exception along the way is only logged.
	 */
	public void killapp() {
		try { 
			SplashActivity		SplashActivityAct		= SplashActivity.SplashActivityAct;
			ReturnActivity		ReturnActivityAct		= ReturnActivity.ReturnActivityAct;
			ReturnReport1Activity	ReturnReport1ActivityAct	= ReturnReport1Activity.ReturnReport1ActivityAct;
			HJPOActivity		HJPOActivityAct			= HJPOActivity.HJPOActivityAct;
			LoginActivity		LoginActivityAct		= LoginActivity.LoginActivityAct;
			
			if (SplashActivityAct != null){			SplashActivityAct.moveTaskToBack(true);			SplashActivityAct.finish();					}
			if (ReturnActivityAct != null){			ReturnActivityAct.moveTaskToBack(true);			ReturnActivityAct.finish();					}
			if (ReturnReport1ActivityAct != null){	ReturnReport1ActivityAct.moveTaskToBack(true);	ReturnReport1ActivityAct.finish();	}
			if (LoginActivityAct != null){			LoginActivityAct.finish();						LoginActivityAct.moveTaskToBack(true);			LoginActivityAct.finish(); }
			if (HJPOActivityAct != null){			HJPOActivityAct.finish();						HJPOActivityAct.moveTaskToBack(true);			HJPOActivityAct.finish(); }

			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());															
		} catch (Exception e) {
			Log.e("Activity", "ActivityAct : ", e);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// Id 1 is the settings item added in onCreateOptionsMenu.
		if(item.getItemId() == 1) {
			ConfigServerInfo();
			ret = true;
		}
		return ret;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.FIRST, 	1,	Menu.NONE,	"설정").setIcon(R.drawable.gear);
		return true;
	}	
	
	/**
	 * The shorter screen side in pixels divided by densityDpi is integer division, so the result
	 * is truncated before the comparison. For example 1080 / 480 gives 2, which is not above 2, so
	 * the answer is false.
	 */
	protected boolean isTablet() {
		int portrait_width_pixel	= Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
		int dots_per_virtual_inch	= getResources().getDisplayMetrics().densityDpi;
		return portrait_width_pixel / dots_per_virtual_inch > 2f;
	}

	private static final String PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

	public static boolean ipvalidate(String ip) {
		Pattern pattern = Pattern.compile(PATTERN);
		Matcher matcher = pattern.matcher(ip);
        return matcher.matches();            
    }	

	/**
	 * Both checks must pass before anything is saved. The new values go only to preferences, not
	 * to the fields, and finish() closes the screen, so they take effect the next time onCreate
	 * reads them.
	 */
	private void ConfigServerInfo() {
		// 1.서버접속정보화면을 보여준다.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("서버설정");
		//
		@SuppressWarnings("all")
		LinearLayout.LayoutParams paramsLine	= new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		paramsLine.weight =0f;																		// 높이는 weight=0 , LinearLayout.LayoutParams 사용.
		//
		LinearLayout dialoglayout= new LinearLayout(this);
		dialoglayout.setOrientation(LinearLayout.VERTICAL);
		//
		final EditText EdtServerIP		= new EditText(this);
		EdtServerIP.setHint("서버 IP : 192.168.0.1");
		EdtServerIP.setText(strServerIP);
		EdtServerIP.setTextSize(14);
		EdtServerIP.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
		EdtServerIP.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		final EditText EdtServerPort	= new EditText(this);
		EdtServerPort.setHint("서버 Port : 8080");
		EdtServerPort.setText(strServerPort);
		EdtServerPort.setTextSize(14);
		EdtServerPort.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		EdtServerPort.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		//
		dialoglayout.setLayoutParams(paramsLine);
		dialoglayout.addView(EdtServerIP);
		dialoglayout.addView(EdtServerPort);
		//
		builder.setView(dialoglayout);	
		builder.setPositiveButton(getString(R.string.word_save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 1.Server IP 주소 유효성검사
				boolean bIP = ipvalidate(EdtServerIP.getText().toString());
				if(!bIP) {
					Toast.makeText(LoginActivity.this,"서버 IP주소가 올바르지 않습니다. : " + EdtServerIP.getText().toString() ,Toast.LENGTH_SHORT).show();
				} else if (!EdtServerPort.getText().toString().matches("\\d{1,5}") || Integer.parseInt(EdtServerPort.getText().toString()) > 65535) {
					// 2.Server Port 유효성검사: 저장된 Port는 화면마다 Integer.parseInt로 읽힌다.
					Toast.makeText(LoginActivity.this,"서버 Port가 올바르지 않습니다. : " + EdtServerPort.getText().toString() ,Toast.LENGTH_SHORT).show();
				} else {
					editor =  prefs.edit();
					editor.putString("SERVERIP"		, EdtServerIP.getText().toString());
					editor.putString("SERVERPORT"	, EdtServerPort.getText().toString());
					editor.commit();
					finish();
					Toast.makeText(LoginActivity.this,EdtServerIP.getText().toString() + ":" + EdtServerPort.getText().toString(),Toast.LENGTH_SHORT).show();
				}			
			}
		});			
		builder.setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();			
			}
		});
		builder.show();		
	}

	private void UpdateDialog() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(LoginActivity.this);
		// setCancelable(false) and the key listener, which swallows Enter, mean the dialog closes
		// only through its two buttons. OK starts the download on the current thread before the
		// dialog is dismissed.
		alt_bld.setMessage(R.string.alert_msg_app_update).setCancelable(false).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			// Trigger리스너 - Yes Logic
			public void onClick(DialogInterface dialog, int id) {
				// Action for 'Yes' Button
				download_WebLink(strURL, strAPKNM);
				dialog.cancel();
			}
		}).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			// Trigger리스너 - No Logic
			public void onClick(DialogInterface dialog, int id) {
				// Action for 'No' Button
				dialog.cancel();
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			// Trigger리스너 - Enter Key Disable
			public boolean onKey(DialogInterface dialog, int keycode, KeyEvent event) {
				if (keycode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});
		// Alert를 생성
		AlertDialog alert = alt_bld.create();
		alert.setTitle(R.string.btnUpdate);
		// 아이콘 설정
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.show();
	}
	

	/**
	 * Opens the connection, checks the target file name, streams the body to external storage in
	 * 1024-byte chunks and then calls installAPK. Any I/O failure returns early, so a partial
	 * download is never handed to the installer.
	 */
	public void  download_WebLink(String URL1,String  APKNM ) {
        try {
            Log.e("DOWNLOAD", "start");
            URL url = new URL(URL1);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoOutput(false);
            urlConnection.connect(); 
            Log.e("DOWNLOAD", "Connect");
            File SDCardRoot = Environment.getExternalStorageDirectory();
            File file = new File(SDCardRoot, APKNM);
            // Comparing canonical paths rejects names that leave the storage root. For example
            // "../x.apk" resolves outside it and is refused before any file is created.
            if (!isInsideFolder(SDCardRoot, file)) {
                Log.e("DOWNLOAD", "invalid file name : " + APKNM);
                urlConnection.disconnect();
                return;
            }
            // 읽기 오류가 나도 파일, 스트림, 연결을 닫는다.
            try (FileOutputStream fileOutput = new FileOutputStream(file);
                 InputStream inputStream = urlConnection.getInputStream()) {
                Log.e("DOWNLOAD", "fileoutput");
                int totalSize = urlConnection.getContentLength();
                int downloadedSize = 0;

                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                // this loop writing file to sdcard
                while ( (bufferLength = inputStream.read(buffer)) > 0 )
                {
                	fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength; 
                    Log.e("DOWNLOAD", "saving...");
                 }
            } finally {
                urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;		// 받지 못한 APK는 설치하지 않는다.
        } catch (IOException e) {
            e.printStackTrace();
            return;		// 받지 못한 APK는 설치하지 않는다.
        }

        Log.e("DOWNLOAD", "end");

        Log.e("DOWNLOAD", "InstallAPK Method Called");
        // installAPK looks for the file under "/sdcard/", so it only finds this download when that
        // path and the external storage directory are the same.
        installAPK(APKNM);
	}

	public	void installAPK(String APKNM){
		Log.e("InstallApk", "Start");
		File apkFile = new File("/sdcard/" + APKNM);
		try {
			if (!isInsideFolder(new File("/sdcard/"), apkFile)) {
				Log.e("InstallApk", "invalid file name : " + APKNM);
				return;
			}
		} catch (IOException e) {
			Log.e("InstallApk", "Error", e);
			return;
		}
		// ACTION_VIEW with the package-archive MIME type hands the file to whichever installer
		// handles that type. Nothing here waits for or checks the result.
		Intent webLinkIntent = new Intent(Intent.ACTION_VIEW);  
        webLinkIntent.setDataAndType(Uri.fromFile(apkFile),  "application/vnd.android.package-archive");  
        startActivity(webLinkIntent);		
	}

	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling that shares the prefix from matching. With base
		// "/sdcard", "/sdcard2/x.apk" is refused, while "/sdcard/x.apk" is accepted.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

}
