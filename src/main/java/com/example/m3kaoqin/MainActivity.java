/*
 * Runs a card-swipe attendance screen: card data arriving through onDataReceived is parsed as a
 * hex number and matched against the local user table. A match plays a random asset sound and
 * takes a camera photo; the photo is saved as a JPEG and queued as a row in the notup table.
 * UploadLoop polls that table while a network exists and hands rows to runEngine, which posts them
 * one at a time to the selected host and deletes each row and its image when the server accepts
 * it. Background threads never touch views directly; they call Mess, and the hand handler applies
 * the change on the main thread. Login, user-list sync and an APK update check run on their own
 * threads and share the UserInfo preferences and the static dbh database.
 */
package com.example.m3kaoqin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends SerialPortActivity {
	private static final String TAG = "MainActivity";
	private AudioManager mAudioManager;
	/**
	 * Ringer mode read once in onCreate; each finished photo sets the ringer back to it.
	 */
	private int ringMode;
	private RelativeLayout layout;
	private TextView riqi;
	private SurfaceView surfaceView;
	
	private ImageView picture;
	private ImageView hc;
	private Camera camera;
	private AssetManager am;
	private MediaPlayer myMediaPlayer;
	
	TextView kh;
	TextView bj;
	TextView xm;
	TextView nl;
	
	TextView kht;
	TextView bjt;
	TextView xmt;
	TextView nlt;

	private ListView listView;
	private LinearLayout lltck;
	private TextView lltcktv;
	
	private LinearLayout stufir;
	private LinearLayout stufirt;
	
	
	private SharedPreferences sp;
	
	public TextView bugxx;
	
	public TextView cssk;
	
	private TextView tvsn;
	
	private TextView school_about;
	private TextView school_news_body;
	
	public static Bitmap previewImageBitmap;
	
	/**
	 * Static database helper opened in onCreate; holds the synced user table and the notup queue
	 * of swipes waiting for upload.
	 */
	public static DbHelper dbh;
	
	private IntentFilter intentFilter;
	
	private CompleteReceiver completeReceiver;
	
	public String mainUrl; 
	/**
	 * Sent as the L query value in the update check.
	 */
	private int lv = 4;
	/**
	 * Labels for the list built by showTipPopup.
	 */
	private String[] title = { "自动", "开启", "关闭"};
	private List<saves> lsave = new ArrayList<saves>();
	private int xb = 0;
	/**
	 * User type of the last matched card (1 for rows synced from the teacher array, 2 for the
	 * student array); saveData stores it with each swipe.
	 */
	private int utype;
	/**
	 * Created during activity construction, so it runs on the main thread; every code sent through
	 * Mess is handled here, and codes not listed, such as 4, fall into default and do nothing.
	 */
	private Handler hand = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case 1:
				Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
				
			// Shows the current time, then starts timeRunn, which posts code 2 again at once, so
			// the clock keeps refreshing for as long as messages are handled.
			case 2:
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String s = sdf.format(new Date());
				riqi.setText(s);
				new Thread(timeRunn).start();
				break;
				
			case 5:
				kh.setText("");
				bj.setText("");
				xm.setText("");
				break;
			
			// Hides the offline notice; only the offline branch of onCreate assigns lltck and
			// sends this code.
			case 6:
				lltck.setVisibility(View.GONE);
				break;
				
			// Sent after a successful login, once the new company texts are in preferences, so the
			// labels pick up the saved values.
			case 7:
				Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				if(tvsn!=null){
					tvsn.setText(sp.getString("Company_Name", ""));
					school_about.setText(sp.getString("Aboutus", ""));
					school_news_body.setText(sp.getString("Company_Desc", ""));
				}
					
				break;
				
			// Clears the card panel and photo and hides them, ready for the next swipe; UploadLoop
			// sends this about one second after the panel appears.
			case 8:
				kh.setText("");
				bj.setText("");
				xm.setText("");
				picture.setImageBitmap(null);
				stufir.setVisibility(View.INVISIBLE);
				hc.setVisibility(View.INVISIBLE);
				break;
				
			// Shows the panel after a photo is saved; while it is visible onDataReceived ignores
			// further card data.
			case 9:					
				stufir.setVisibility(View.VISIBLE);
				hc.setVisibility(View.VISIBLE);
				break;		
				
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Member_Uid of the last matched card, saved with each swipe record.
	 */
	private String uid = "";

	
	/**
	 * Builds the full-screen kiosk view, reads stored settings, starts login and sync, wires the
	 * buttons, and starts the clock, update check and upload loop.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window myWindow = this.getWindow();
		myWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the screen on so the kiosk display never sleeps.
		myWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		picture =  (ImageView) this.findViewById(R.id.picture);
		
		WebView wv = (WebView) this.findViewById(R.id.banner);
		
		// Without an active network the banner falls back to a local asset page and a notice is
		// shown for six seconds.
		boolean cd = isNetworkConnected();
		
		if (!cd) {

			lltck = (LinearLayout) this.findViewById(R.id.tanchukuang);
			lltcktv = (TextView) this.findViewById(R.id.tanchukuangTv);
			lltcktv.setText("网络未连接");
			lltck.setVisibility(View.VISIBLE);
			wv.loadUrl("file:///android_asset/movie.htm");
			new Thread(new Runnable() {
				public void run() {

					try {
						// After 6000 ms, code 6 hides the notice on the main thread.
						Thread.sleep(6000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Mess(6, "");

				}
			}).start();
		}

		bugxx = (TextView) this.findViewById(R.id.debugxx);
		// Registers the surface callback that opens the camera; the card and cssk paths need
		// camera set by then.
		initView();
		
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);  
		// Remembered here so TakePictureCallback can restore it after each picture.
		setRingMode(mAudioManager.getRingerMode());
		myMediaPlayer = new MediaPlayer();      
        am = getAssets();
		
		riqi = (TextView) this.findViewById(R.id.riqi);
		
		// One start is enough: each code 2 message starts the next clock update.
		new Thread(timeRunn).start();

		kh = (TextView) this.findViewById(R.id.kh);
		bj = (TextView) this.findViewById(R.id.bj);
		xm = (TextView) this.findViewById(R.id.xm);
		nl = (TextView) this.findViewById(R.id.nl);
		hc = (ImageView) this.findViewById(R.id.hc);
		stufir = (LinearLayout) this.findViewById(R.id.stufri);

		kht = (TextView) this.findViewById(R.id.kht);
		bjt = (TextView) this.findViewById(R.id.bjt);
		xmt = (TextView) this.findViewById(R.id.xmt);
		nlt = (TextView) this.findViewById(R.id.nlt);
		stufirt = (LinearLayout) this.findViewById(R.id.stufrit);

		wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
		wv.getSettings().setJavaScriptEnabled(true);        //启用JS

		// Links followed inside the banner load in the same WebView instead of leaving the app.
		wv.setWebViewClient(new WebViewClient() {
			 @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
                     view.loadUrl(url);
                     return true;
             }    
             
             
		});
		
		sp =  getSharedPreferences("UserInfo", MODE_PRIVATE);
		
		
		// Version 3 is passed to DbHelper, which owns the user and notup table layouts.
		dbh = new DbHelper(MainActivity.this, "UserList.db", null, 3);
		
		tvsn = (TextView)this.findViewById(R.id.school_name);
		tvsn.setText(sp.getString("Company_Name", ""));
		
		school_about = (TextView) this.findViewById(R.id.school_about);
		school_about.setText(sp.getString("Aboutus", ""));
		
		school_news_body = (TextView) this.findViewById(R.id.school_news_body);
		school_news_body.setText(sp.getString("Company_Desc", ""));
		
		String advmu = sp.getString("Member_Uid", "");
		
		TextView xgurl = (TextView) this.findViewById(R.id.xgurl);
		// With no saved choice the first host is the default, and the label shows 校区一.
		mainUrl = sp.getString("url", "school-one.example"); 
		if(mainUrl.equals("school-one.example")){
			
			xgurl.setText("设置链接:校区一");
			
		}else{
			xgurl.setText("设置链接:校区二");
		}
		
		// The banner URL always uses the first host, whatever mainUrl holds, with the stored
		// Member_Uid as cid (empty when never logged in).
		if(isNetworkConnected())
			wv.loadUrl("http://school-one.example/admin/adv/advplay/?cid="+advmu);
		
		// autoLogin only starts a thread, so synData here runs with the Member_Uid stored earlier;
		// a successful login starts another sync.
		autoLogin();
		
		synData();
		
		TextView cl = (TextView) this.findViewById(R.id.cl);
		cl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			
				
				// Login dialog; the 登陆 button passes the typed name and password to onlineKey,
				// which runs the request on its own thread.
				LayoutInflater factory = LayoutInflater
						.from(getApplicationContext());
				View lgview = factory.inflate(R.layout.login, null);
				final EditText username = (EditText) lgview
						.findViewById(R.id.txt_username);
				final EditText password = (EditText) lgview
						.findViewById(R.id.txt_password);

				AlertDialog.Builder ad = new Builder(MainActivity.this);
				ad.setView(lgview);

				ad.setTitle("账号登陆");
				final AlertDialog selfdialog = ad.create();
				selfdialog.setButton("登陆", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								onlineKey(username.getText().toString(),password.getText().toString());	
							}
						});
				selfdialog.setButton2("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
				
						selfdialog.cancel();
					}
				});
				selfdialog.show();
			}
		});

		TextView tb = (TextView) this.findViewById(R.id.tb);
		tb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				synData();

			}
		});
		
		
		TextView sj = (TextView) this.findViewById(R.id.sj);
		sj.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(MainActivity.this, ListActivity.class);

				startActivity(intent);
			}
		});
		
		
		xgurl.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				
				
				// Same toggle for both panels: INVISIBLE becomes VISIBLE, anything else becomes
				// INVISIBLE.
				LinearLayout szlj = (LinearLayout) MainActivity.this.findViewById(R.id.szlj);			
				if(szlj.getVisibility() == View.INVISIBLE)
					szlj.setVisibility(View.VISIBLE);
				else 
					szlj.setVisibility(View.INVISIBLE);
			}
		});
		
		ImageView iv = (ImageView) this.findViewById(R.id.menut);		
		iv.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				
				
				LinearLayout llrl =  (LinearLayout)MainActivity.this.findViewById(R.id.llrl);
				
				if(llrl.getVisibility() == View.INVISIBLE)
					llrl.setVisibility(View.VISIBLE);
				else 				
					llrl.setVisibility(View.INVISIBLE);
			}
		});
		
		Button fx = (Button) this.findViewById(R.id.fuxiao);
		fx.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				LinearLayout szlj = (LinearLayout) MainActivity.this.findViewById(R.id.szlj);
				// Saves the choice before updating mainUrl so later launches use the same host.
				Editor editor = sp.edit();  
				editor.putString("url", "school-one.example");
				editor.commit();  
				mainUrl = "school-one.example";
				szlj.setVisibility(View.INVISIBLE);
			
				
				xgurl.setText("设置链接:校区一");
			}
		});
		
		Button qn = (Button) this.findViewById(R.id.qingniao);
		qn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				LinearLayout szlj = (LinearLayout) MainActivity.this.findViewById(R.id.szlj);
				Editor editor = sp.edit();  
				editor.putString("url", "school-two.example");
				editor.commit();  
				mainUrl = "school-two.example";
				szlj.setVisibility(View.INVISIBLE);
				
				xgurl.setText("设置链接:校区二");
			}
		});
		
		
		cssk = (TextView) this.findViewById(R.id.cssk);
		cssk.setOnClickListener(new OnClickListener() {	
				
				@Override
				public void onClick(View v) {
					// Fills the panel with fixed values and runs the same sound and photo path as
					// a matched card; utype stays as the last lookup left it.
					uid = "733";
					kh.setText("7468354");
					bj.setText("beast bone");
					xm.setText("tester");

					try {  
		                
						int number = new Random().nextInt(3);
		             	            
		                //整理AssetFileDescriptor对象   
		                AssetFileDescriptor afd = am.openFd(number+".mp3");        
		                      
		                //播放音乐   
		                if(afd != null){   
		                	PlayMusic(afd);
		                	afd.close();
		                }
		                
		            } catch (IOException e) {   
		                e.printStackTrace();   
		            }  
					hc.setVisibility(View.VISIBLE);
					// Flash set to auto before each shot; the JPEG goes to TakePictureCallback,
					// then saveMyBitmap, then saveData.
					Parameters parameters = camera.getParameters();
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					camera.setParameters(parameters);
					camera.takePicture(sc, null,
							new TakePictureCallback());
					
					
				}
				
			});
		
			 
        // Starts the update check, listens for finished downloads and starts the upload poller,
        // which runs until the activity is destroyed.
        new Thread(updateRunn).start();
        // 注册下载广播  
        completeReceiver = new CompleteReceiver();     
        	
         registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)); 
		 
	     
	     UploadLoop uploadLoop = new UploadLoop();  
	     uploadLoop.start();

	}

	@Override
	protected void onDestroy() {     
	    super.onDestroy();    
	    // Matches the registration in onCreate; the player is released because it was created
	    // there.
	    unregisterReceiver(completeReceiver);     
	    myMediaPlayer.release();
	}    
	
	/**
	 * 同步数据
	 */
	private void synData() {
		// Reads null when no login is stored or after clearLogin removed the key, and then only a
		// toast is shown.
		String mu = sp.getString("Member_Uid", null);
		if (mu != null)
			onLineSyn(mu);
		else
			Toast.makeText(MainActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 在线同步数据
	 */
	private void onLineSyn(final String mu) {
		new Thread(new Runnable() {
			@SuppressWarnings("deprecation") 
			public void run() {

					HttpClient httpClient = new DefaultHttpClient();
					// Member_Uid goes in the query string; the POST has no body.
					String hpurl = "http://" + mainUrl + "/api/studentgetall/getStudentUser/?memberUid="+mu;			
					HttpPost  httpPost  =  new HttpPost(hpurl);	
					try {
						HttpParams par = httpPost.getParams();
						HttpConnectionParams.setConnectionTimeout(par, 10000);  
						HttpConnectionParams.setSoTimeout(par, 10000);
						HttpResponse httpResponse = httpClient.execute(httpPost);
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String result = EntityUtils.toString(httpResponse.getEntity());
							result = result.replaceAll("\r", "");
							JSONObject json = new JSONObject(result);
								// An empty JSON object counts as a failed sync and leaves the
								// table as it was.
								if (json.length()>0) {
								
								// Both arrays are read before the delete, so a reply missing
								// either key throws JSONException and keeps the old rows.
								JSONArray jsonteacher = json.getJSONArray("teacher");
								JSONArray jsonstudent = json.getJSONArray("student");
								SQLiteDatabase db = dbh.getWritableDatabase();
								// The whole user table is replaced on each sync.
								db.delete("user", null, null);
								// One ContentValues is reused; each row puts the same five keys,
								// so each put overwrites the previous row's values.
								ContentValues cv = new ContentValues();									
								for(int i=0;i<jsonteacher.length();i++){
									JSONObject jo = new JSONObject(jsonteacher.get(i).toString());
									cv.put("Name", jo.getString("Member_Real_Name"));
									cv.put("Card", jo.getString("Member_Ic_Number"));
									cv.put("Class", jo.getString("Class_Name"));
									cv.put("Uid", jo.getString("Member_Uid"));
									// Teachers are stored with type 1 and students with type 2;
									// onDataReceived copies this into utype.
									cv.put("Usertype", 1); 
									db.insert("user", null, cv);
						
								}
								for(int i=0;i<jsonstudent.length();i++){
									JSONObject jo = new JSONObject(jsonstudent.get(i).toString());
									cv.put("Name", jo.getString("Member_Real_Name"));
									cv.put("Card",jo.getString("Member_Ic_Number"));
									cv.put("Class", jo.getString("Class_Name"));	
									cv.put("Uid", jo.getString("Member_Uid"));
									cv.put("Usertype", 2); 
									db.insert("user", null, cv);
						
								}
								cv.clear();
								// 同步完成
								Mess(1, "同步完成");
							} else {

								Mess(1, "同步失败");
							}



						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} 
			}
		}).start();	
	}
	
	/**
	 * 判断网络状态
	 * 
	 * @return
	 */
	private boolean isNetworkConnected() {
		// ConnectivityManager 是Android SDK 中提供的一个类，用来查询网络状态
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connMgr.getActiveNetworkInfo();
		// True whenever the system reports an active network, with no check of its connected
		// state.
		return info != null;
	}
	
	/**
	 * 自动登陆
	 */
	private void autoLogin() {
		// Logs in again on each start when both name and password were saved by an earlier
		// successful login.
		String lUserName = sp.getString("UserName", null);
		String lPassWord = sp.getString("Password", null);
		if (lUserName != null && lPassWord != null)
			onlineKey(lUserName, lPassWord);
	}
	
	/**
	 * 在线认证
	 * 
	 * @param oUserName
	 * @param oPassword
	 */
	private void onlineKey(final String oUserName, final String oPassword) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					// Name and password are URL-encoded into the query, so "a b&c" becomes
					// "a+b%26c".
					String hpurl = "http://" + mainUrl + "/api/studentgetall/schoolLogin/?LoginName=" + URLEncoder.encode(oUserName, "UTF-8")+ "&pwd=" + URLEncoder.encode(oPassword, "UTF-8");
					HttpPost  httpPost = new HttpPost(hpurl);
					HttpParams par = httpPost.getParams();
					HttpConnectionParams.setConnectionTimeout(par, 10000);  
					HttpConnectionParams.setSoTimeout(par, 10000);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						
						String result = EntityUtils.toString(httpResponse.getEntity());
						result = result.replaceAll("\r", "");
						JSONObject jsonObject = new JSONObject(result);
						// optString gives "" when the key is absent, so a reply without error is
						// treated as success.
						String er = jsonObject.optString("error");
						if (er.equals("")) {
							String mu = jsonObject.getString("Member_Uid");
							String cu = jsonObject.getString("Company_Uid");
							String cn = jsonObject.getString("Company_Name");
							String cd = jsonObject.getString("Company_Desc");
                            // 简介
							String Aboutus = jsonObject.getString("Aboutus");
							// 保存用户信息
							Editor editor = sp.edit();  
							editor.putString("UserName", oUserName);
							editor.putString("Password", oPassword);
							editor.putString("Member_Uid", mu);
							editor.putString("Company_Uid", cu);
							editor.putString("Company_Name", cn);
							editor.putString("Company_Desc", cd);
							editor.putString("Aboutus", Aboutus);
							// commit writes synchronously, so synData below sees the new
							// Member_Uid.
							editor.commit();  
							// 提示
							Mess(7, "登录成功");
							// 开始同步
							synData();
							
						} else {
							// On failure the server's status text is shown and the stored login is
							// removed, so later automatic logins stop.
							String msg = jsonObject.getString("status");
							Mess(1, msg);
							clearLogin();
						}
					}
	
				} catch (Exception e) {
					e.printStackTrace();
					Mess(1, "登录失败");
	
				}
			}
		}).start();
		// Runs right after the thread starts, so it shows the previously stored company name; code
		// 7 refreshes it when the login finishes.
		tvsn.setText(sp.getString("Company_Name", ""));
		
	}
	
	/**
	 * Only way background threads reach the UI: the code goes in what and the text in obj, which
	 * codes 1 and 7 show as a toast.
	 */
	private void Mess(int what, String obj) {
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		hand.sendMessage(message);
	}

	private void clearLogin() {
		Editor editor = sp.edit();  

		// putString with null removes the key, so getString then returns the caller's default;
		// Company_Desc and Aboutus are left as they are.
		editor.putString("UserName", null);
		editor.putString("Password", null);
		editor.putString("Member_Uid", null);
		editor.putString("Company_Uid", null);
		editor.putString("Company_Name", null);
		editor.commit();  

	}
	
	private void initView() {
		surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
		surfaceView.getHolder().setFixedSize(surfaceView.getWidth(), surfaceView.getHeight());
		// Push-buffer type and SurfaceCallback: the camera is opened and previewed from
		// surfaceChanged.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().addCallback(new SurfaceCallback());
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Each touch-down starts autofocus; on success the flash mode is set to auto again.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			camera.autoFocus(new AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					if (success) {
						Parameters parameters = camera.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						camera.setParameters(parameters);
					}
				}
			});
		}
		return super.onTouchEvent(event);

	}

	/**
	 * Builds a list of the title labels; a tap on any item writes onoff = 0 to the issetValueXml
	 * preferences, whichever item it is.
	 */
	public void showTipPopup(){

		layout=(RelativeLayout)LayoutInflater.from(this).inflate(R.layout.bubble_dialog, null);

		listView=(ListView)layout.findViewById(R.id.lv_dialog);

		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.bubble_text, R.id.tv_text,title));

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				SharedPreferences ap = getSharedPreferences("issetValueXml", Activity.MODE_PRIVATE);
				Editor editor = ap.edit();   

				editor.putInt("onoff",0);
				editor.commit();
			}		
			
		});
    }
	
	public int getRingMode() {
		return ringMode;
	}
	
	public void setRingMode(int ringMode) {
		this.ringMode = ringMode;
	}
	
	public static Bitmap getPreviewImageBitmap() {
		return previewImageBitmap;
	}
	
	public static void setPreviewImageBitmap(Bitmap previewImageBitmap) {
		MainActivity.previewImageBitmap = previewImageBitmap;
	}
	

	/**
	 * Writes the photo under SignInPhoto with the given name plus ".jpg", schedules the panel to
	 * show, and queues the swipe in notup.
	 */
	public void saveMyBitmap(Bitmap mBitmap, String bitName){
		String pp = SDcard.isExist(SDcard.getSDPath()+ "/SignInPhoto/");
		File f = new File(pp+ "/" + bitName + ".jpg");

		FileOutputStream fOut = null;

		try {

			fOut = new FileOutputStream(f);

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		}

		// Quality 10 keeps the stored files small; they are decoded again later for upload.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 10, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Waits one second before code 9 shows the panel, so the photo is seen first.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
					//图片展示时间
					Mess(9, "");
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}.start();
		// The card number and time are read from the screen labels: kh holds the decimal card
		// number and riqi the last clock text, for example "2024-05-01 08:15:30" in yyyy-MM-dd
		// HH:mm:ss form.
		saveData(f.getPath(), kh.getText().toString(),riqi.getText().toString(), uid);
			
		}
	
	

	/**
	 * Posts code 2 once; the handler starts it again each time, which keeps the clock loop going.
	 */
	Runnable timeRunn = new Runnable() {
		public void run() {
			Mess(2, "");
		}
	};
	
	/**
	 * Asks the update server for a newer build; a non-empty result.url is downloaded as newM3.apk,
	 * and CompleteReceiver opens it for installing.
	 */
	Runnable updateRunn = new Runnable() {
		@SuppressWarnings("deprecation")
		public void run() {
			try {

				HttpClient httpClient = new DefaultHttpClient();
				String hpurl = "http://update-server.example/pad/book/kaoqin?L="+ lv;			
				HttpPost  httpPost  =  new HttpPost(hpurl);
				HttpParams par = httpPost.getParams();
				HttpConnectionParams.setConnectionTimeout(par, 10000);  
				HttpConnectionParams.setSoTimeout(par, 10000);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

						String result = EntityUtils.toString(httpResponse
								.getEntity());
						result = result.replaceAll("\r", "");
						JSONObject jo = new JSONObject(result);
						JSONObject jor =  jo.getJSONObject("result");
						String url = jor.optString("url");
						// An empty or missing url means no update, and nothing is downloaded.
						if(!url.equals("")){
							// An older file is deleted first so the download can use the same
							// name.
							File apk = new File("/sdcard/newM3.apk"); 
							if(apk.exists()  ){   
							   apk.delete();   
							}
							
							DownloadManager downloadManager;
							downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);  
						    DownloadManager.Request request = new Request( Uri.parse(url));   
						    // An empty directory name puts the file at the root of external
						    // storage, under the name CompleteReceiver opens.
						    request.setDestinationInExternalPublicDir("","newM3.apk");
						    downloadManager.enqueue(request);
						  }
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	};
	
	/**
	 * Vibrates for 100 ms at the shutter moment as feedback for the person swiping.
	 */
	Camera.ShutterCallback sc = new Camera.ShutterCallback() {


		public void onShutter() {
			Vibrator vb = (Vibrator) getSystemService(VIBRATOR_SERVICE);  
			vb.vibrate(100);
		}
	};
	
	

	/**
	 * Ties the camera's lifetime to the preview surface: opened and previewed on each surface
	 * change, released when the surface is destroyed.
	 */
	private final class SurfaceCallback implements SurfaceHolder.Callback {

		// 预览画面变化时打开相机并开始预览
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			
			// A surface change reopens the camera, so any earlier instance is released first.
			if (camera != null) camera.release();
			camera = Camera.open();
			camera.setDisplayOrientation(0);  //设置方向
			Parameters parameters = camera.getParameters();
			// Logs each supported preview frame-rate range, both values of each pair, for
			// inspection only.
			List<int[]> range = parameters.getSupportedPreviewFpsRange();
			Log.d(TAG,"range:" + range.size());
			for(int num=0;num<range.size();num++) {
				int[] r = range.get(num);
				for(int n=0;n<r.length;n++) {
					Log.d(TAG, TAG+r[n]);
				}
			}
					 		    
			parameters.setPictureFormat(ImageFormat.JPEG);// 设置照片输出的格式
			try {
				camera.setPreviewDisplay(surfaceView.getHolder());//通过SurfaceView显示取景画面
				camera.startPreview();//开始预览
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
		}

		// 预览画面销毁时释放相机
		public void surfaceDestroyed(SurfaceHolder holder) {
			
			// Stops preview and clears the callback before release, then nulls the field so a
			// later surfaceChanged opens a fresh camera.
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}
	}
	
	/**
	 * Receives the JPEG bytes from takePicture and turns them into the saved, queued attendance
	 * photo.
	 */
	private final class TakePictureCallback implements 
	Camera.PictureCallback {

// 拍照完成时调用该方法
	public void onPictureTaken(byte[] data, Camera camera) {
		// Puts back the ringer mode saved at startup.
		mAudioManager.setRingerMode(getRingMode());
		try {

			Matrix matrix = new Matrix();
			matrix.reset();
			// A zero rotation makes createBitmap a straight copy; a different angle here would
			// rotate every stored photo.
			matrix.setRotate(0);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
			data.length);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0,bitmap.getWidth(), bitmap.getHeight(),matrix, true);
		
			picture.setImageBitmap(bitmap); // 将图片显示在ImageView中	
		
			// The file name is the current time in milliseconds, so each photo gets its own file.
			String pn = String.valueOf((new Date()).getTime());
			saveMyBitmap(bitmap,pn);

			// takePicture ends the preview, so it is started again to keep the viewfinder live.
			camera.stopPreview();
			camera.startPreview();
			
		} catch (Exception e) {

			Log.e(TAG, e.toString());
		}
   }
	}

	/**
	 * Background loop: hides the panel one second after it appears, then every two seconds loads
	 * pending swipes from notup into lpd and starts runEngine.
	 */
	public class UploadLoop extends Thread {  
		public void run() {  
		
			while (!isDestroyed()) {
				
				// Read off the main thread; when the panel is showing, code 8 clears it after a
				// one-second pause.
				if (stufir.getVisibility() == View.VISIBLE){
					try {
						// 圖片停留時間
						Thread.sleep(1000);
						Mess(8, "");

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				try {
					// 同步时间
					Thread.sleep(2000);
					
			
					// Without a network nothing is read and the queue is emptied; rows stay in
					// notup for a later pass.
					if(isNetworkConnected()){
						
							
				          
						// Only reloads once the previous batch is finished, so rows that are still
						// uploading are not queued twice.
						if (lpd.size() == 0) {

							SQLiteDatabase db = dbh.getWritableDatabase();
							Cursor cs = db.query("notup", null, null, null,
									null, null, null);

							if (cs.moveToFirst()) {
								do {

									int id = cs.getInt(cs
											.getColumnIndex("id"));

									String picData = cs.getString(cs
											.getColumnIndex("picData"));
									String icNumber = cs.getString(cs
											.getColumnIndex("icNumber"));
									String icDateTime = cs.getString(cs
											.getColumnIndex("icDateTime"));
									String memberUid = cs.getString(cs
											.getColumnIndex("memberUid"));
									
									int type = cs.getInt(cs
											.getColumnIndex("Usertype"));
									
									// Adds a queue entry only; nothing is sent here.
									uploadData(id, picData, icNumber,
											icDateTime, memberUid, type);

								} while (cs.moveToNext());

							}

							// A non-empty queue starts the upload chain; runEngine returns at once
							// when a chain is already running.
							if (lpd.size() > 0) {

								runEngine();
							}

							cs.close();

						} 
					
						
					} else {

						
						// Empties the in-memory queue only; the notup rows remain, so the next
						// online pass loads them again.
						lpd.clear();
						Log.d("all", "off line :" +lpd.size());
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}


			}
		}  
	}  
	
	/**
	 * Copies one notup row into a PersonData and appends it to lpd; the id lets runEngine delete
	 * that row later.
	 */
	private void uploadData(int id, String photoPath, String icNumber,
			String icDateTime, String memberUid, int type) {

		PersonData pd = new PersonData();
		pd.picturePath = photoPath;
		pd.icNumber = icNumber;
		pd.icDateTime = icDateTime;
		pd.id = id;
		pd.memberUid = memberUid;
		pd.type = String.valueOf(type);
		
		lpd.add(pd);	
	}
	
	/**
	 * Uploads the head of lpd on a new thread, then removes it and calls itself for the next entry
	 * until the queue is empty.
	 */
	@SuppressWarnings("deprecation")
	private void runEngine() {

		// runStart marks an upload in progress, so only the chain already running takes further
		// entries.
		if (!runStart) {

			final SQLiteDatabase db = dbh.getWritableDatabase();
			final PersonData pd = lpd.get(0);
			new Thread() {
				public void run() {

					runStart = true;

					Bitmap bitmap = BitmapFactory.decodeFile(pd.picturePath);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 30 has no effect; the JPEG is
					// re-encoded as PNG before sending.
					bitmap.compress(Bitmap.CompressFormat.PNG, 30, baos);

					byte[] bitImage = baos.toByteArray();
					// Base64.DEFAULT adds line breaks; the form entity URL-encodes them along with
					// the rest of the data.
					byte[] encode = Base64.encode(bitImage, Base64.DEFAULT);
					String encodeString = new String(encode);
					String uriAPI = "http://"+mainUrl+"/api/studentgetall/getAddCard/";
					HttpPost httpRequest = new HttpPost(uriAPI);

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("icNumber", pd.icNumber));
					params.add(new BasicNameValuePair("icDateTime",pd.icDateTime));
					params.add(new BasicNameValuePair("memberUid",pd.memberUid));
					params.add(new BasicNameValuePair("picData",encodeString));
					// type is the stored Usertype as text, for example "2" for a student.
					params.add(new BasicNameValuePair("type", pd.type));
					Log.d(TAG, "loading" + pd.id);
					try {

						httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
						HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
						
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							Log.d(TAG, httpResponse.getStatusLine().getStatusCode()+"");					
								String strResult = EntityUtils.toString(httpResponse.getEntity());
								JSONObject jsonObject = new JSONObject(strResult);
							// Only an error value of "400" keeps the record; any other reply with
							// HTTP 200 deletes the image and its notup row, provided a path was
							// stored.
							if (!"400".equals(jsonObject.optString("error"))) {
								if (pd.picturePath != null&& !pd.picturePath.equals("")) {
									// 删除image文件
									SDcard.delFile(pd.picturePath);
									// 删除本地记录
									db.delete("notup", "id = ?", new String[] { pd.id + "" });

								}
							}
							Mess(1, "上传完成" + " id:" + pd.icNumber+ ", UID:" + pd.memberUid);
							// The head is removed whatever the server said; a row that was not
							// deleted is loaded again in a later pass of UploadLoop.
							synchronized (lpd) { if (lpd.size() > 0) lpd.remove(0); }
							runStart = false;

							// Each recursive call starts another thread for the next entry, so at
							// most one upload is in flight.
							if (lpd.size() > 0)
								runEngine();
							// Code 4 has no case in the handler, so this message changes nothing
							// on screen.
							Mess(4, "刷卡记录以上传");
						} else {
							// 上传失败
							Mess(1, "刷卡失败");
							// A non-200 reply leaves the row in notup, so the swipe is retried
							// after the queue empties.
							synchronized (lpd) { if (lpd.size() > 0) lpd.remove(0); }
							runStart = false;
							if (lpd.size() > 0)runEngine();
						}
						
						Log.d(TAG, lpd.size() + " < Size");

					} catch (ClientProtocolException e) {
						e.printStackTrace();
						synchronized (lpd) { if (lpd.size() > 0) lpd.remove(0); }
						runStart = false;
						if (lpd.size() > 0)runEngine();
					}  catch ( UnsupportedEncodingException e) {
						e.printStackTrace();
						synchronized (lpd) { if (lpd.size() > 0) lpd.remove(0); }
						runStart = false;
						if (lpd.size() > 0)runEngine();
					} catch (IOException e) {
						e.printStackTrace();
						synchronized (lpd) { if (lpd.size() > 0) lpd.remove(0); }
						runStart = false;
						if (lpd.size() > 0)runEngine();
					} catch (JSONException e) {
				
						e.printStackTrace();
						synchronized (lpd) { if (lpd.size() > 0) lpd.remove(0); }
						runStart = false;
						if (lpd.size() > 0)runEngine();
					}

				}
			}.start();

		}
		
	}

	/**
	 * Inserts one pending swipe into notup with the photo path, card number, time text, member uid
	 * and the utype of the last card lookup; the notup id is not set here.
	 */
	private void saveData(String photoPath, String icNumber, String icDateTime, String memberUid) {

		SQLiteDatabase db = dbh.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("icNumber", icNumber);
		cv.put("icDateTime", icDateTime);
		cv.put("memberUid", memberUid);
		cv.put("picData", photoPath);
		// utype comes from the last successful card lookup, not from a parameter.
		cv.put("Usertype", utype);
		db.insert("notup", null, cv);
		cv.clear();
		Mess(4, "刷卡成功");
	}

	/**
	 * Override of the base class's data hook: the bytes are read as a hex card number and looked
	 * up in the user table, all on the main thread.
	 */
	@Override
	protected void onDataReceived(final byte[] buffer, final int size) {
		
		// Data is dropped while the panel is showing, so one person's card is handled once until
		// code 8 hides it.
		if (stufir.getVisibility() != View.VISIBLE){			
			runOnUiThread(new Runnable() {
				public void run() {

					String sr = new String(buffer, 0, size);
					// Whitespace is removed first so, for example, "00A1B2C3\r\n" parses as hex to
					// 10597059.
					sr = replaceBlank(sr);
					long iValue;
					try {
						// Text that is not valid hex, including an empty string after trimming, is
						// silently ignored.
						iValue = Long.parseLong(sr.trim(),16);
					} catch (NumberFormatException e) {
						return;
					}
					if (kh != null) {
						
						kh.setText(String.valueOf(iValue));
						kht.setText(String.valueOf(iValue));	
						//根据卡号查询
						SQLiteDatabase db = dbh.getWritableDatabase();
						String[] keys = new String[1];
						keys[0] = String.valueOf(iValue);

						// The card is matched as the decimal text of the parsed number, so synced
						// Card values must be stored in decimal.
						Cursor cs = db.rawQuery("select * from user where Card = ?", keys);
					
						if (cs.moveToFirst()) {

							// Saves uid and utype for saveData, which runs after the photo
							// callback.
							uid = cs.getString(cs.getColumnIndex("Uid"));
							utype = cs.getInt(cs.getColumnIndex("Usertype"));
							Toast.makeText(MainActivity.this, String.valueOf(utype), Toast.LENGTH_SHORT).show();
							bj.setText(cs.getString(cs.getColumnIndex("Class")));
							xm.setText(cs.getString(cs.getColumnIndex("Name")));				
							
							try {  
			                
								int number = new Random().nextInt(3);
								Log.d("Random", String.valueOf(number));
				                
			                //整理AssetFileDescriptor对象   
			                AssetFileDescriptor afd = am.openFd(number+".mp3");        
			                      
			                //播放音乐   
			                if(afd != null){   
			                	PlayMusic(afd);
			                	afd.close();
			                }
			                
							} catch (IOException e) {   
							e.printStackTrace();   
							}  

							Parameters parameters = camera.getParameters();
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
							camera.setParameters(parameters);
							camera.takePicture(sc, null,new TakePictureCallback());
							
						} else {

							// An unknown card shows the panel with only the card number;
							// UploadLoop hides it about a second later, and no photo or record is
							// made.
							stufir.setVisibility(View.VISIBLE);	
						}
						cs.close();
					}

				}
			});
		}
		
	}

	/**
	 * Plays one asset sound on the shared player; stop and reset let it be reused from any state,
	 * and errors are only logged.
	 */
	private void PlayMusic(AssetFileDescriptor afd) {
		
		myMediaPlayer.stop();
		try {  
			myMediaPlayer.reset();  
			myMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());  
			myMediaPlayer.prepare();  
			myMediaPlayer.start(); 
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Strips all whitespace; "\\s*" already matches tabs and line breaks, and the extra replaceAll
	 * removes plain spaces again, so " A1 B2\r\n" becomes "A1B2".
	 */
	private String replaceBlank(String str) {
		  String dest = "";
		  if (str!=null) {
		   Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		   Matcher m = p.matcher(str);
		   dest = m.replaceAll("");
		  dest=dest.replaceAll(" ", "");
		  }
		  return dest;
		 }

	 /**
	  * On any download-complete broadcast with a positive id, opens the package installer on the
	  * downloaded update file.
	  */
	 class CompleteReceiver extends BroadcastReceiver {  
	        @Override  
	        public void onReceive(Context context, Intent intent) {  
	            if (dbh == null) return;  
	            // Defaults to -1 when the extra is missing, which the check below skips.
	            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);  
	            if (downloadId > 0) {  
	            	
	              Intent inpk = new Intent(Intent.ACTION_VIEW);    
	              inpk.setDataAndType(Uri.parse("file:///sdcard/newM3.apk"), "application/vnd.android.package-archive");    
	              startActivity(inpk); 
	                }   
	            }    
	        }
	
	/**
	 * In-memory upload queue shared by UploadLoop, which fills it, and the runEngine threads,
	 * which take from its head.
	 */
	private List<PersonData> lpd = Collections.synchronizedList(new ArrayList<PersonData>());
	/**
	 * True while a runEngine thread is sending; reset before each recursive call so the next entry
	 * can start.
	 */
	private boolean runStart = false;
	
}
