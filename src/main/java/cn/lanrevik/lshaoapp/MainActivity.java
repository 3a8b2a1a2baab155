/*
 * Runs a full-screen WebView that loads a server page chosen by appTarget, or a "schoolUrl" saved
 * in the "LshaoCookie" preferences, and gives that page native services through the
 * NativeInterface JavaScript bridge. The bridge lets the page cache files, store key/value
 * "cookies", save Base64 images, check for updates, open links, record the screen and upload a
 * picked video to OSS. Native code reports back by calling page functions such as
 * window.alertMessage, window.onLayoutChange and sendMessage through evaluateJavascript, always on
 * the UI thread. Screen recording uses the bound HuaWeiRecordService when isHuaWeiRecord is set
 * and a MediaProjection-based ScreenRecorder otherwise. Several flows, such as file choosing,
 * projection consent and video upload, start an activity and finish in onActivityResult, keyed by
 * request code.
 */
package cn.lanrevik.lshaoapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.lanrevik.util.LanguageManager;
import cn.lanrevik.util.PhoneSystem;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.yrom.screenrecorder.AudioEncodeConfig;
import net.yrom.screenrecorder.ScreenRecorder;
import net.yrom.screenrecorder.Utils;
import net.yrom.screenrecorder.VideoEncodeConfig;

public class MainActivity extends Activity {
	// Deployment target, selects the server URLs and the cache folder:
	// 0-3: production servers, 4: local ip, 5: test server
	public static int appTarget = 3;
	/**
	 * Defaults for the page URL and the fallback URL; onCreate replaces both for appTarget 0 to 5,
	 * and any other target keeps these values.
	 */
	private String url = "http://172.20.10.13:8080/LshIndexW.html";
	private String errorUrl = "http://172.20.10.13:8080/LshIndexW.html";
	/**
	 * Static handle to the live activity, set in onCreate so other classes can reach it.
	 */
	public static MainActivity mainActivity;
	public static String SDPath = "";

	/**
	 * Holds the WebView's pending file-chooser callback from onShowFileChooser until
	 * onActivityResult answers it; while it is set, further chooser requests are refused.
	 */
	private ValueCallback mUploadMessage;
	private final int FILE_SELECTED = 10000;
	private static int UploadVideoCode = 10;
	private WebView mXWalkView;
	static final String ACTION_STOP = "net.yrom.screenrecorder.action.STOP";
	private static final int REQUEST_MEDIA_PROJECTION = 11;
	private MediaProjectionManager mMediaProjectionManager;
	private ScreenRecorder mRecorder;
	private UpdateManager updateManager;
	private CustomeProgressDialog alertMsg;
	private FrameLayout mainLayout;
	private String videoCodec;
	private String audioCodec;
	
	private boolean isHuaWeiRecord = false;
	private HuaWeiRecordService recordService;
	private ServiceConnection connection;

	/**
	 * Fires when ACTION_STOP is broadcast while a ScreenRecorder runs; it is registered only
	 * between startRecorder and stopRecorder.
	 */
	private BroadcastReceiver mStopActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The saved path is read first because stopRecorder sets mRecorder to null, and the
			// file is still needed for saveRecorder afterwards.
			File file = new File(mRecorder.getSavedPath());
			if (ACTION_STOP.equals(intent.getAction())) {
				stopRecorder();
			}
			saveRecorder(file);
		}
	};
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			// Maps the deployment target to a page URL and a fallback URL; for example, target 2
			// loads the main server but falls back to the CDN page with netType=2.
			if (appTarget == 0) {
				url = "https://server.maker.example/AppServer";
				errorUrl = "https://server.maker.example/AppServer";
			} else if (appTarget == 1) {
				url = "https://server.client-one.example/AppServer";
				errorUrl = "https://server.client-one.example/AppServer";
			} else if (appTarget == 2) {
				url = "https://server.client-two.example/LshIndexW.html";
				errorUrl = "https://cdn.client-two.example/LshIndexW.html?netType=2";
			} else if (appTarget == 3) {
				url = "https://client-two.maker.example/LshIndexW.html";
				errorUrl = "https://client-two.maker.example/LshIndexW.html";
			} else if (appTarget == 4) {
				url = "http://172.20.10.13:8080/LshIndexW.html";
				errorUrl = "http://172.20.10.13:8080/LshIndexW.html";
			} else if (appTarget == 5) {
				url = "http://203.0.113.10/LshIndexW.html";
				errorUrl = "http://203.0.113.10/LshIndexW.html";
			}
		}

		//Hide the status and navigation bars
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		getWindow().setAttributes(params);

		// Resize the layout when the soft keyboard is shown
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// Keep the screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_main);

		mainLayout = findViewById(R.id.mainLayout);
		// Tells the page when the layout resizes, for example when the soft keyboard opens under
		// SOFT_INPUT_ADJUST_RESIZE.
		mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Skips the first layout pass, where oldBottom is still 0, so the page is only
				// told about real size changes.
				if (oldBottom != 0 && bottom != 0) {
					MainActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							mXWalkView.evaluateJavascript("javascript:window.onLayoutChange()", null);
						}
					});
				}
			}
		});
		mainActivity = this;
		SDPath = getSDPath();
		// UpdateManager gets the URL chosen by appTarget, because a saved schoolUrl only replaces
		// url after this line.
		updateManager = new UpdateManager(url, this);

		// A page can set this key through setCookie to change the start URL on the next launch; an
		// empty string, the same value delCookie stores, means none is set.
		String schoolUrl = mainActivity.getSharedPreferences("LshaoCookie",Context.MODE_PRIVATE).getString("schoolUrl", "");
		if (!schoolUrl.isEmpty()) url = schoolUrl;

		mXWalkView = findViewById(R.id.xwalkWebView);

		// JavaScript, file access and popup windows are needed by the bridge-driven page.
		// LOAD_CACHE_ELSE_NETWORK serves cached resources when they exist.
		mXWalkView.getSettings().setJavaScriptEnabled(true);
		mXWalkView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mXWalkView.getSettings().setAllowFileAccess(true);
        mXWalkView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        WebView.setWebContentsDebuggingEnabled(true);
		mXWalkView.addJavascriptInterface(new JsInterface(), "NativeInterface");

		// The page starts loading before the clients and alertMsg are set up below; the callbacks
		// guard against a null alertMsg for that reason.
		mXWalkView.loadUrl(url);
        mXWalkView.clearCache(false);
        mXWalkView.clearCache(true);

        mXWalkView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
				// Shows the connecting spinner at each page start while alertMsg still exists and
				// is not already showing.
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (alertMsg != null && !alertMsg.isShowing()) {
							alertMsg.setMessage(LanguageManager.getValue("androidConnectionAlert"));
							alertMsg.show();
						}
					}
				});
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						// alertMsg is dismissed and set to null after the first finished page, so
						// later page starts and later errors no longer show a dialog.
						if (alertMsg != null) {
							alertMsg.dismiss();
							alertMsg = null;
						}
					}
				});
            }

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only main-document failures count; failed images or scripts inside the page are
				// ignored.
				if (!request.isForMainFrame()) {
					return;
				}
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						(new java.util.Timer()).schedule(new java.util.TimerTask() {
							public void run() {
								MainActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										// Five seconds after a main-frame error, errorUrl is
										// loaded; the Timer thread hops back to the UI thread
										// because the WebView may only be used there.
										mXWalkView.loadUrl(errorUrl, null);
									}
								});
							}
						}, 5000);
						if (alertMsg != null) {
							alertMsg.setMessage(LanguageManager.getValue("androidConnectionError"));
							alertMsg.show();
						}
					}
				});
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			  handler.cancel(); // Refuse pages with invalid SSL certificates
			}
		  });
        mXWalkView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onPermissionRequest(final PermissionRequest request) {
				MainActivity.this.runOnUiThread(new Runnable() {
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					public void run() {
						// Grant camera and microphone only to pages from the app's own server
						String origin = request.getOrigin().getScheme() + "://" + request.getOrigin().getAuthority() + "/";
						if (url.startsWith(origin) || errorUrl.startsWith(origin)) {
							request.grant(request.getResources());
						} else {
							request.deny();
						}
					}
				});
			}

			@Override
			public boolean onShowFileChooser(
			WebView mWebView,
			ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams) {
			// Returning false while a callback is still pending tells the WebView no chooser was
			// opened for this request.
			if (mUploadMessage != null) {
				return false;
			}
			mUploadMessage = filePathCallback;
			// Opens the FileChooser activity in single-selection mode; its result comes back to
			// onActivityResult under FILE_SELECTED.
			Intent intent = new Intent(getApplicationContext(), FileChooser.class);
			intent.putExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
			startActivityForResult(intent, FILE_SELECTED);
			return true;
			}
	     });


		// asking permission for camera and storage
		ArrayList<String> appendPermissions = new ArrayList<>();
		// Collects only the permissions not yet granted and asks for all of them in one request,
		// with request code 0.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			appendPermissions.add(Manifest.permission.CAMERA);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			appendPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			appendPermissions.add(Manifest.permission.RECORD_AUDIO);
		if (appendPermissions.size() > 0) {
			ActivityCompat.requestPermissions(this, appendPermissions.toArray(new String[appendPermissions.size()]), 0);
		}

		// Created hidden; the WebViewClient callbacks above show and update it.
		alertMsg = new CustomeProgressDialog(this);
		alertMsg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		alertMsg.setCancelable(true);
        alertMsg.setCanceledOnTouchOutside(false);
		alertMsg.hide();

		mMediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(
				Context.MEDIA_PROJECTION_SERVICE);

		// Chooses the recording backend once for the activity's lifetime; only on that path is the
		// record service bound, and recordService stays null until it connects.
		isHuaWeiRecord = PhoneSystem.isHuaWei21();
		Log.i("RecordSystem: ", isHuaWeiRecord ? "HuaWeiRecord" : "OtherRecord");
		if (isHuaWeiRecord) {
			connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// On connect, the service gets the real screen size and density and a listener
					// whose onPrepare picks the output file and starts recording.
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					HuaWeiRecordService.RecordBinder binder = (HuaWeiRecordService.RecordBinder) service;
					recordService = binder.getRecordService();
					recordService.setConfig(dm.widthPixels, dm.heightPixels, dm.densityDpi);
					recordService.setStatusListener(new HuaWeiRecordService.onStatusListener() {
						@Override
						public void onStart(HuaWeiRecordService recordService) {}
						@Override
						public void onStop(String path) {}
						@Override
						public void onError(Throwable throwable) {
							throwable.printStackTrace();
						}
						@Override
						public void onPermissionsDenied(HuaWeiRecordService recordService) {}
						@Override
						public void onPrepare(HuaWeiRecordService service) {
							// Writes to the same inkWord folder as the other recorder path, naming
							// files Screen-<yyyyMMdd-HHmmss>.mp4 without the size suffix.
							File dir = getSavingDir();
							if (!dir.exists() && !dir.mkdirs()) {
								cancelRecorder();
								return;
							}
							SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
							final File file = new File(dir, "Screen-" + format.format(new Date()) + ".mp4");
							recordService.setOutFile(file.getAbsolutePath());
							service.startRecord();
						}
					});
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
    		bindService(new Intent(this, HuaWeiRecordService.class), connection, BIND_AUTO_CREATE);
		}

		// Both encoder lookups run asynchronously and keep the first match; until they report
		// back, videoCodec and audioCodec stay null, and createVideoConfig then returns null,
		// which aborts a recording.
		Utils.findEncodersByTypeAsync("video/avc", new Utils.Callback() {
			@Override
			public void onResult(MediaCodecInfo[] infos) {
				if (infos.length > 0) {
					videoCodec = infos[0].getName();
				}
			}

		});
		Utils.findEncodersByTypeAsync("audio/mp4a-latm", new Utils.Callback() {
			@Override
			public void onResult(MediaCodecInfo[] infos) {
				if (infos.length > 0) {
					audioCodec = infos[0].getName();
				}
			}
		});
	}

	/**
	 * Returns the external storage root when it is mounted and the internal data directory
	 * otherwise; both cache folders and recordings are built on this path.
	 */
	public String getSDPath() {
		String sdDir = "";
		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		if (sdCardExist){
			sdDir = Environment.getExternalStorageDirectory().toString();//获取目录
		}
		else {
			sdDir = Environment.getDataDirectory().toString();
		}
		return sdDir;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Cancels, or a result without data, still answer the chooser with null, which clears
		// mUploadMessage so the page can open the chooser again.
		if (requestCode == FILE_SELECTED && mUploadMessage != null
				&& (resultCode != Activity.RESULT_OK || intent == null || intent.getData() == null)) {
			mUploadMessage.onReceiveValue(null);
			mUploadMessage = null;
		} else if (requestCode == FILE_SELECTED && intent != null) {
			if (resultCode == Activity.RESULT_OK) {
				if (null == mUploadMessage) {
				    return;
				}
				// The picked Uri goes back as a one-element array, matching the
				// ValueCallback<Uri[]> type that onShowFileChooser stored.
				final Uri result = intent.getData();
	            MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						mUploadMessage.onReceiveValue(new Uri[] {result});
	        			mUploadMessage = null;
					}
				});
			}
		}else if (requestCode == 1011) {
			// Results under code 1011 go to the bound record service.
			recordService.onActivityResult(requestCode, resultCode, intent);
		}
		else if (requestCode == REQUEST_MEDIA_PROJECTION) {
			// Builds and starts a ScreenRecorder after the user accepts the screen-capture prompt;
			// a null projection means consent was refused.
			MediaProjection mediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, intent);
			if (mediaProjection == null) {
				Log.e("@@", "media projection is null");
				return;
			}
			final VideoEncodeConfig video = createVideoConfig();
			final AudioEncodeConfig audio = createAudioConfig(); // audio can be null
			// With no video encoder found, the projection is stopped at once so capture does not
			// keep running without a recorder. A missing audio encoder is allowed, and the
			// recording then has no sound.
			if (video == null) {
				mediaProjection.stop();
				return;
			}
			File dir = getSavingDir();
			if (!dir.exists() && !dir.mkdirs()) {
				cancelRecorder();
				return;
			}
			// The file name holds the timestamp and the encode size, for example
			// Screen-<yyyyMMdd-HHmmss>-720x480.mp4.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
			final File file = new File(dir, "Screen-" + format.format(new Date())
					+ "-" + video.width + "x" + video.height + ".mp4");
			Log.d("@@", "Create recorder with :" + video + " \n " + audio + "\n " + file);
			mRecorder = newRecorder(mediaProjection, video, audio, file);
			startRecorder();
		}else if (requestCode==UploadVideoCode){
			// Runs only when uploadVideo stored ossData before opening the picker; the file path
			// is taken straight from a file Uri or resolved through FileUtils for content Uris.
			if(resultCode==RESULT_OK&&ossData!=null){
				Uri uri = intent.getData();
				String path;
				if ("file".equalsIgnoreCase(uri.getScheme())){
					path = uri.getPath();
				} else
					path = FileUtils.getPath(this, uri);

				// Strips a leading "/root" so "/root/storage/x.mp4" becomes "/storage/x.mp4".
				if (path.indexOf("/root")==0)
					path = path.substring(5);

				// Uploads with the temporary STS credentials the page passed to uploadVideo, to
				// bucketName under the name filename.
				OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(ossData.accessKeyId, ossData.accessKeySecret, ossData.securityToken);
				OSSClient oss = new OSSClient(this, ossData.endPoint, credentialProvider);
				try {
					PutObjectRequest put = new PutObjectRequest(ossData.bucketName, ossData.filename, path);
					put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
						@Override
						public void onProgress(PutObjectRequest request, final long currentSize, final long totalSize) {
							MainActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									// Progress is a whole percentage; for example, 512000 of
									// 2048000 bytes shows 25%.
									mXWalkView.evaluateJavascript("javascript:window.alertMessage(\"" + LanguageManager.getValue("uploading") + " " + (int)(currentSize * 100.0 / totalSize) + "%\")", null);
								}
							});
						}
					});

					oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
						@Override
						public void onSuccess(PutObjectRequest request, PutObjectResult result) {
							Log.d("PutObject", "UploadSuccess");
							Log.d("ETag", result.getETag());
							Log.d("RequestId", result.getRequestId());
							MainActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									mXWalkView.evaluateJavascript("javascript:window.alertMessage(\"" + LanguageManager.getValue("uploadSuccess") + "\", 1)", null);
									// On success the page gets the public address, bucketUrl
									// followed by filename.
									mXWalkView.evaluateJavascript("javascript:window.uploadScheduleVideoComplete(\"" + ossData.bucketUrl + ossData.filename + "\")", null);
								}
							});
						}

						@Override
						public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
							// 请求异常
							if (clientExcepion != null) {
								// 本地异常如网络异常等
								clientExcepion.printStackTrace();
							}
							if (serviceException != null) {
								// 服务异常
								Log.e("ErrorCode", serviceException.getErrorCode());
								Log.e("RequestId", serviceException.getRequestId());
								Log.e("HostId", serviceException.getHostId());
								Log.e("RawMessage", serviceException.getRawMessage());
							}
							// Both local and service failures end with the same failure message to
							// the page.
							MainActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									mXWalkView.evaluateJavascript("javascript:window.alertMessage(\"" + LanguageManager.getValue("uploadFailure") + "\", 1)", null);
								}
							});
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Calls the page's global sendMessage; key and method are quoted, but index is inserted as a
	 * raw JavaScript expression, so it must be a number or other literal.
	 */
	public void sendMessage(final String key, final String method, final String index) {
		MainActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				mXWalkView.evaluateJavascript("javascript:sendMessage(\'" + key + "\',\'" + method + "\',"+index+")", null);
			}
		});	
	}

	protected void onPause() {
		super.onPause();
		if(mXWalkView != null) {
			// pauseTimers pauses JavaScript timers for every WebView in the process, not only this
			// one; onResume undoes it.
			mXWalkView.pauseTimers();
			mXWalkView.onPause();
		}
	}

	protected void onResume() {
		super.onResume();
		if(mXWalkView != null) {
			mXWalkView.resumeTimers();
			mXWalkView.onResume();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if(mXWalkView != null) {
			mXWalkView.destroy();
		}
		// Stops a running ScreenRecorder. The service is unbound only when it has connected,
		// because recordService is set in onServiceConnected.
		stopRecorder();
		if (recordService != null && connection != null)
			unbindService(connection);
	}

    /**
     * Static flag for the two-press exit; it stays true for 2000 ms after the first back press.
     */
    private static Boolean isExit = false;
    /**
     * The first back press shows a toast and opens a two-second window. A second press inside it
     * finishes the activity and ends the process with System.exit.
     */
    private void exitBy2Click() {
        if (isExit == false ) {
            isExit = true;
            Toast.makeText(this, LanguageManager.getValue("androidExitToast"), Toast.LENGTH_SHORT).show();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            finish();
            System.exit(0);
        }
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key down and consumed; the matching key up returns false so it is not
		// passed on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { //表示按返回键 时的操作
			if (event.getAction() == KeyEvent.ACTION_UP) {
				return false;
			} else {
				exitBy2Click();
			}
			return true;    //已处理
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Holds the upload target and credentials from uploadVideo until the picked file arrives in
	 * onActivityResult under UploadVideoCode.
	 */
	class OSSData {
		String filename;
		String accessKeyId;
		String accessKeySecret;
		String securityToken;
		String endPoint;
		String bucketName;
		String bucketUrl;

		OSSData(String filename, String accessKeyId, String accessKeySecret, String securityToken,
				String endPoint, String bucketName, String bucketUrl) {
			this.filename = filename;
			this.accessKeyId = accessKeyId;
			this.accessKeySecret = accessKeySecret;
			this.securityToken = securityToken;
			this.endPoint = endPoint;
			this.bucketName = bucketName;
			this.bucketUrl = bucketUrl;
		}
	}
	private OSSData ossData = null;

	public  class JsInterface {
		final String path;

		/**
		 * Picks a cache folder name from appTarget under getSDPath and creates it up front, so
		 * each target keeps its own cached files and images.
		 */
		public JsInterface() {
			String fileName;
			if (appTarget == 1)
				fileName = "ClientOne";
			else if (appTarget == 2)
				fileName = "ClientTwo";
			else if (appTarget == 3)
				fileName = "ClientTwoCN";
			else if (appTarget == 4)
				fileName = "Test";
			else if (appTarget == 5)
				fileName = "TestServer";
			else
				fileName = "inkWord";
			path = getSDPath()+"/"+fileName+"/";
			File savePath = new File(path);
			savePath.mkdirs();
		}

		/**
		 * Keeps every page-supplied name inside path. "a/../b.json" resolves to path/b.json and is
		 * accepted, while "../x" or the folder itself fails the prefix check and throws
		 * IOException.
		 */
		private File resolveFile(String filename) throws IOException {
			File base = new File(path).getCanonicalFile();
			File file = new File(base, filename).getCanonicalFile();
			if (!file.getPath().startsWith(base.getPath() + File.separator)) {
				throw new IOException("Invalid file name: " + filename);
			}
			return file;
		}

		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
		public  void exit() {
			// Finishing is posted to the UI thread because bridge calls arrive on another thread.
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
		    		MainActivity.this.finish();
				}
			});
	    }
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
	    public void setLanguage(String languageJson) {
			// Replaces the strings that LanguageManager.getValue returns for every native message
			// used here.
			LanguageManager.refreshLanguageJson(languageJson);
	    }
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
	    public String getCachedFile(String filename) {
			// Reads only the first line of the file and returns it with its modification time as
			// {"time":..., "data":...}. The data is inserted unquoted, so it must already be valid
			// JSON for the result to parse.
			String data = "";
			long time = 0;
			try {
				File newFile = resolveFile(filename);
				time = newFile.lastModified();
				FileInputStream input = new FileInputStream(newFile); 
			    BufferedReader reader = new BufferedReader(new InputStreamReader(input)); 
			    data = reader.readLine(); 
			    input.close(); 
			} catch(Exception e) {} 
			// A missing, unreadable, empty or rejected file name all come back to the page as
			// null, because the exception is swallowed above.
			if (data == null || data.isEmpty() || time <= 0)
				return null;
	        return "{\"time\":" + time + ", \"data\":" + data +"}";
	    }
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
	    public void saveCachedFile(String filename, String content) {
			try {
				// Overwrites the file with content using the platform default charset; any
				// failure, including a rejected name, is silently ignored.
				File newFile = resolveFile(filename);
			    FileOutputStream  output = new FileOutputStream (newFile); 
			    OutputStreamWriter writer = new OutputStreamWriter(output); 
			    writer.write(content); 
			    writer.close(); 
			}catch(Exception e) {}
	    }
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
	    public void setCookie(String key,String value) {
	    	// The page's "cookies" live in the LshaoCookie preferences, the same store onCreate
	    	// reads schoolUrl from; commit writes synchronously.
	    	SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("LshaoCookie",Context.MODE_PRIVATE).edit();
	    	editor.putString(key, value);
	    	editor.commit();
	    }
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
	    public String getCookie(String key) {
			// A missing key returns an empty string, so a missing key and a deleted one look the
			// same to the page.
			SharedPreferences prefs = MainActivity.this.getSharedPreferences("LshaoCookie",Context.MODE_PRIVATE);
			String value = prefs.getString(key, "");
			if (value == null) value = "";
	    	return value;
	    }
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
	    public void delCookie(String key) {
	    	SharedPreferences.Editor editor = MainActivity.this.getSharedPreferences("LshaoCookie",Context.MODE_PRIVATE).edit();
	    	// Deleting stores an empty string rather than removing the key.
	    	editor.putString(key,"");
	    	editor.commit();
	    }
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
		public void saveImage(String image, final String imageName) throws IOException {
			if (image == null)
				return;
	        // The image arrives as Base64 text and is decoded once; the bytes are then shared by
	        // every save branch below.
	        final byte[] buffer = Base64.decode(image, Base64.DEFAULT);

			File savePath = new File(path);
			if (!savePath.exists()) {
				savePath.mkdirs();
			}
	        final File newFile = resolveFile(imageName);
			// An existing file gives the user a choice. Replace overwrites it, and the other
			// button writes a copy whose name drops the last four characters and adds "_copy.jpg",
			// so "photo.png" becomes "photo_copy.jpg".
			if (newFile.exists()) {
	    		new AlertDialog.Builder(MainActivity.this)
	            .setTitle(LanguageManager.getValue("androidSaveTitle"))
	            .setMessage(LanguageManager.getValue("androidSaveMessage1"))
	            .setPositiveButton(LanguageManager.getValue("androidSaveReplace"), new DialogInterface.OnClickListener() {
	            	@Override
	            	public void onClick(DialogInterface dialog, int which) {
		                try {
		                	FileOutputStream out = new FileOutputStream(newFile);
		                	out.write(buffer);
		                	out.close();
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(Uri.fromFile(newFile));
							sendBroadcast(intent);
		    	    		new AlertDialog.Builder(MainActivity.this)
		    	            .setTitle(LanguageManager.getValue("androidSaveTitle"))
		    	            .setMessage(LanguageManager.getValue("androidSaveMessage"))
		    	            .setPositiveButton(LanguageManager.getValue("androidSaveOk"), null)
		    	            .show();
		                } catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
	            	}
				})
	            .setNegativeButton(LanguageManager.getValue("androidSaveCopy"), new DialogInterface.OnClickListener() {
	            	@Override
	            	public void onClick(DialogInterface dialog, int which) {
						String name = imageName.substring(0, imageName.length() - 4) + "_copy.jpg";
		                try {
							File file = resolveFile(name);
		                	FileOutputStream out = new FileOutputStream(file);
		                	out.write(buffer);
		                	out.close();
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(Uri.fromFile(file));
							sendBroadcast(intent);
		    	    		new AlertDialog.Builder(MainActivity.this)
		    	            .setTitle(LanguageManager.getValue("androidSaveTitle"))
		    	            .setMessage(LanguageManager.getValue("androidSaveMessage"))
		    	            .setPositiveButton(LanguageManager.getValue("androidSaveOk"), null)
		    	            .show();
		                } catch (IOException e) {
							e.printStackTrace();
						}
	            	}
				})
	            .show();
	    		return;
			} else {
	    		try {
	                // With no clash, the file is written directly. A media-scanner broadcast then
	                // makes it visible to galleries before the confirmation dialog appears.
	                FileOutputStream out = new FileOutputStream(newFile);
	                out.write(buffer);
	                out.close();
	    		} catch (FileNotFoundException e) {
					e.printStackTrace();
					return;
				}    					
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(newFile));
				sendBroadcast(intent);
	    		new AlertDialog.Builder(MainActivity.this)
	            .setTitle(LanguageManager.getValue("androidSaveTitle"))
	            .setMessage(LanguageManager.getValue("androidSaveMessage"))
	            .setPositiveButton(LanguageManager.getValue("androidSaveOk"), null)
	            .show();
			}
	    }
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
    	public void compareVersion(final int version, final String apkUrl) {
			// The update check runs on the UI thread because UpdateManager may show dialogs.
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					updateManager.startCheckUpdate(version, apkUrl);
				}
			});
		}
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
    	public void openBrowserUrl(final String url) {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Opens the URL in whichever app handles ACTION_VIEW; a missing handler or a
					// bad URL is ignored.
					try {
						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
					}catch (Exception e){}
				}
			});
		}
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
	    public void startRecording() {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Recording needs the microphone permission. Without it, only a hint is shown;
					// with it, either the service requests capture or the MediaProjection consent
					// screen opens.
					if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
					{
						Toast.makeText(MainActivity.this, LanguageManager.getValue("permissionHint"), Toast.LENGTH_SHORT).show();
					}
					else if (isHuaWeiRecord)
						recordService.requestCreateScreenCaptureIntent(MainActivity.this);
					else
						startCaptureIntent();
				}
			});
	    }
	    
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
	    public void stopRecording() {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Each backend toasts its output path before stopping; on the ScreenRecorder
					// path the path is read before stopRecorder clears mRecorder.
					if (isHuaWeiRecord) {
						if (recordService != null && recordService.isRunning()) {
							recordService.stopRecord();
							Toast.makeText(MainActivity.this, LanguageManager.getValue("recordSuccess") + recordService.getOutFile(), Toast.LENGTH_SHORT)
									.show();
						}
					}
					else if (mRecorder != null) {
						Toast.makeText(MainActivity.this, LanguageManager.getValue("recordSuccess") + mRecorder.getSavedPath(), Toast.LENGTH_SHORT)
								.show();
						stopRecorder();
					}
				}
			});
	    }

		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
		public void uploadVideo(final String filename, final String accessKeyId, final String accessKeySecret,
				final String securityToken, final String endPoint, final String bucketName, final String bucketUrl) {
			MainActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Opens a generic picker for any openable file; the choice returns to
					// onActivityResult under UploadVideoCode.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					startActivityForResult(intent, UploadVideoCode);

					// ossData is stored right after launching the picker, still inside this
					// runnable, so it is set before the result can arrive. The target object name
					// always gets ".mp4" appended.
					ossData = new OSSData(filename + ".mp4", accessKeyId, accessKeySecret,
							securityToken, endPoint, bucketName, bucketUrl);
				}
			});
		}
	}

	// Menu event
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every menu item as handled and does nothing with it.
        return true;
    }

	private void startCaptureIntent() {
		// The consent result returns to onActivityResult under REQUEST_MEDIA_PROJECTION.
		startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
	}

	private void startRecorder() {
		if (mRecorder == null) {
			return;
		}
		// The stop receiver is registered just before recording starts, and stopRecorder
		// unregisters it only while mRecorder is set, which keeps the two calls paired.
		registerReceiver(mStopActionReceiver, new IntentFilter(ACTION_STOP));
		mRecorder.start();
	}

	/**
	 * Can run more than once, for example from stopRecording and again from the recorder's onStop
	 * callback. After the first call, mRecorder is null, so later calls do nothing.
	 */
	private void stopRecorder() {
		if (mRecorder != null) {
			unregisterReceiver(mStopActionReceiver);
			mRecorder.quit();
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + mRecorder.getSavedPath())));
		}
		mRecorder = null;
	}

	private File getSavingDir() {
		// Recordings always go to the inkWord folder, whatever appTarget is.
		return new File(getSDPath(), "inkWord");
	}

    private ScreenRecorder newRecorder(MediaProjection mediaProjection, VideoEncodeConfig video,
                                           AudioEncodeConfig audio, final File output) {
        // The third argument is the display density given to ScreenRecorder, fixed at 1 here.
        final ScreenRecorder r = new ScreenRecorder(video, audio,
				1, mediaProjection, output.getAbsolutePath());
        r.setCallback(new ScreenRecorder.Callback() {
            long startTime = 0;

            @Override
            public void onStop(Throwable error) {
            	// The stop callback may come from a non-UI thread, so cleanup is posted; a failed
            	// recording deletes its partial file, and a good one is sent to the media scanner.
            	MainActivity.this.runOnUiThread(new Runnable() {
            		public void run() {
			            stopRecorder();
            		}
            	});
                if (error != null) {
                    error.printStackTrace();
                    output.delete();
                } else {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .setData(Uri.fromFile(output));
                    sendBroadcast(intent);
                }
            }

            @Override
            public void onStart() {}

            @Override
            public void onRecording(long presentationTimeUs) {}
        });
        return r;
    }

    /**
     * Uses a fixed 720x480 AVC setup at 800 kbps, 30 fps and a 1-second I-frame interval, so the
     * output does not depend on the screen size.
     */
    private VideoEncodeConfig createVideoConfig() {
        final String codec = videoCodec;
        if (codec == null || codec.isEmpty()) {
            // no encoder found
            return null;
        }
        int width = 720;
        int height = 480;

        int bitrate = 800000; // 800 kbps
        int iframe = 1;
        String profile = "Default";
        MediaCodecInfo.CodecProfileLevel codecProfileLevel = null;
        if (profile != null) {
            codecProfileLevel = Utils.toProfileLevel(profile);
        }
        return new VideoEncodeConfig(width, height, bitrate,
                30, iframe, codec, "video/avc", codecProfileLevel);
    }

    /**
     * Mono AAC Main at 44.1 kHz and 80 kbps; a null return lets recording go on without audio.
     */
    private AudioEncodeConfig createAudioConfig() {
        final String codec = audioCodec;
        if (codec == null || codec.isEmpty()) {
            return null;
        }
        int bitrate = 80000;
        int samplerate = 44100;
        int channelCount = 1;
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectMain;
        return new AudioEncodeConfig(codec, "audio/mp4a-latm", bitrate, samplerate, channelCount, profile);
    }

	private void cancelRecorder() {
		// Does nothing unless a ScreenRecorder exists; otherwise it warns and tears the recorder
		// down through stopRecorder.
		if (mRecorder == null) return;
		Toast.makeText(this, "Permission denied! Screen recorder is cancel", Toast.LENGTH_SHORT).show();
		stopRecorder();
	}

	private void saveRecorder(File file) {
		// Toasts the saved path, then tries to open the recording in a video player.
		Toast.makeText(this,  LanguageManager.getValue("recordSuccess") + file, Toast.LENGTH_LONG).show();
		StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
		try {
			// disable detecting FileUriExposure on public file
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(Uri.fromFile(file), "video/avc");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ignored) {
			}
		}
		finally {
			StrictMode.setVmPolicy(vmPolicy);
		}
	}
}
