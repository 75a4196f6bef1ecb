/*
 * Base Android activity that gathers helpers shared by screens. In onCreate it records the screen
 * size, loads the logged-in user's data and builds the image display options. It then offers a
 * progress dialog, toast-based error reporting, JSON result checks and a device identifier. There
 * are two network paths: getRequest builds a Volley POST whose body comes from getInputParams, and
 * sendData runs postNetWork on a new thread and passes the result back through netWHandler on the
 * thread that created the activity. Both paths end in handleData on success or handleError on
 * failure, and progressDlg is the one dialog shared by showProgress and closeProgressDialog.
 */
package com.syrodex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.syrodex.photo.PhotoTakingDialog;
import com.syrodex.task.TaskBigImage;
import com.syrodex.util.Constants;
import com.syrodex.util.DeviceUuidFactory;
import com.syrodex.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommonActivity extends Activity
{
	/**
	 * Prefix that marks a local file URL; setImageToUI leaves such URLs unchanged and gives them
	 * no click-to-enlarge listener.
	 */
	public static final String File_Prefix = "file://";
	
	/**
	 * Static, so every instance shares the size of the default display last read in onCreate; both
	 * values stay 0 until the first onCreate runs.
	 */
	public static int screen_width = 0;
	public static int screen_height = 0;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The "data" object of the stored login JSON, filled by initLoginInfo; it stays null when no
	 * user is logged in.
	 */
	protected JSONObject userJson;
	
	protected static int StartPageNo = 1;
	

	/**
	 * Built in onCreate, so it is null before then; setImageToUI passes it to every displayImage
	 * call.
	 */
	protected DisplayImageOptions options;
	
	private Handler mCAHandler = new Handler()	{
		  @Override
			public void handleMessage(Message msg)	{
				if(msg.what == -1)	{
					
					willExit = false;
				}
			}
	 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
    // Sizes are in pixels and are read on every create, so a later activity overwrites the shared
    // values.
    screen_width  = getWindowManager().getDefaultDisplay().getWidth();
	  screen_height = getWindowManager().getDefaultDisplay().getHeight();
	 
	  initLoginInfo();
	  
	  // Empty or failed loads show the profile icon. Each view is cleared before loading, and
	  // images are cached on disk, scaled exactly to the view, decoded as RGB_565 with EXIF
	  // orientation applied, and faded in over 300 ms.
	  options = new DisplayImageOptions.Builder()
  		.showImageForEmptyUri(R.drawable.icon_profile)
  		.showImageOnFail(R.drawable.icon_profile)
  		.resetViewBeforeLoading(true)
  		.cacheOnDisc(true)
  		.imageScaleType(ImageScaleType.EXACTLY)
  		.bitmapConfig(Bitmap.Config.RGB_565)
  		.considerExifParams(true)
  		.displayer(new FadeInBitmapDisplayer(300))
  		.build();
	}
	
	/**
	 * Parses order as a JSON object and reads fieldName through Utils; text that is not valid JSON
	 * has its exception printed and yields the empty string.
	 */
	protected String getOrderByField(String order, String fieldName)	{
		String fieldValue = "";
		try	{
			JSONObject json = new JSONObject(order);
			fieldValue = Utils.getStringValueInJSON(json, fieldName);
		}
		catch(Exception ex)	{
			ex.printStackTrace();
		}
		return fieldValue;
	}
	
	/**
	 * Runs in onCreate before the options are built; if the application holds no login JSON,
	 * userJson keeps its previous value, which is null on a fresh instance.
	 */
	protected void initLoginInfo()	{
	  JSONObject jsonUserFull = SyrodexApplication.getSharedApplication().getLoginUserJSON();
	  if( jsonUserFull != null )	{
	  	userJson = Utils.getJSONObjectInJSON(jsonUserFull, "data");
	  }
	}
	
	/**
	 * Converts density-independent pixels to pixels, rounding half up: at density 1.5, 10 dip
	 * gives 15.0 + 0.5 = 15.5, truncated to 15; at density 2.75 it gives 27.5 + 0.5, so 28.
	 */
	public int dipToPx(int dip) {  
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();  
    return (int)(dip * displayMetrics.density + 0.5f);  
	} 
	
	private boolean willExit;
	
	private void handleExit()	{
   	if(!willExit)	{
    	willExit = true;
     	mCAHandler.sendEmptyMessageDelayed(-1,5000);
    }
    else	{
   		finish();
    }	
	}
	
	/**
	 * Maps mission type codes 0 through 6 to their display labels; any other code, including a
	 * negative one, falls back to the label for code 0.
	 */
	protected String getTaskName(int missiontype)	{
		String taskName = "手机淘宝任务";
		if( missiontype == 0 )	{
			taskName = "手机淘宝任务";
		}
		else if( missiontype == 1 )	{
			taskName = "电脑淘宝任务";
		}
		else if( missiontype == 2 )	{
			taskName = "手机天猫任务";
		}
		else if( missiontype == 3 )	{
			taskName = "京东任务";
		}
		else if( missiontype == 4 )	{
			taskName = "特别任务";
		}
		else if( missiontype == 5 )	{
			taskName = "手机浏览任务";
		}
		else if( missiontype == 6 )	{
			taskName = "电脑浏览任务";
		}
		return taskName;
	}
	
	/**
	 * Ends the activity directly without calling the superclass back handling.
	 */
	@Override
	public void onBackPressed()	{
		Log.d("Common:::onBackPressed","123");
		finish();
	}
	
	 /**
	  * The one dialog this activity tracks; it is null whenever none is showing.
	  */
	 protected ProgressDialog progressDlg = null; 
	 
   /**
    * Dismisses the dialog and drops the reference; it does nothing when no dialog is tracked.
    */
   public void closeProgressDialog()	{
     if(progressDlg!=null) {
       progressDlg.dismiss();
       progressDlg=null;
      }
	}
   
    public void showProgress(String msg)	{
    	
     // Closing first keeps only one dialog open; without it the old dialog would lose its
     // reference and stay on screen.
     closeProgressDialog();
     // When this activity is embedded in a parent activity, the dialog is attached to the parent
     // instead.
     progressDlg =  new ProgressDialog(getParent()==null ?this:getParent());
     progressDlg.setMessage(msg);
     progressDlg.show();
    }
    
    /**
     * A result counts as successful when its integer "code" is zero or more. A null object, a
     * missing or non-integer code (left at -1), or any negative code gives false; for example
     * {"code":0} passes and {"code":-2} fails.
     */
    public static boolean isSuccessful(JSONObject resultInfo) {

			boolean successful = false;
			if (resultInfo != null) {

				int errorCode = -1;
				try {
					errorCode = resultInfo.getInt("code");
				} catch (Exception e) {

					e.printStackTrace();
				}
				if ( errorCode >=0  ) {
					successful = true;
				}
			}

			return successful;
    }    
    
    /**
     * Returns true when the active network reports itself available. If it reports unavailable,
     * true is still returned when it is connected and in the CONNECTED state. No active network, a
     * missing service or any exception gives false.
     */
    public boolean getNetworkIsAvailable() {

      boolean b = false;
        try {
          ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
          if (cm != null) {

              NetworkInfo netInfo = cm.getActiveNetworkInfo();

              if (netInfo != null && !netInfo.isAvailable()) {

                 if (netInfo.isConnected() && netInfo.getState() == NetworkInfo.State.CONNECTED) {

                     b = true;
                 }
              } else {
                  b = netInfo !=null && netInfo.isAvailable();

              }
           }
         } catch (Exception e) {
              Log.v("error", e.toString());
         }
         return b;
    }
    
    
    /**
     * Builds a device identifier from a chain of fallbacks. Each fallback is tried only when the
     * value so far is null, blank or contains a run of zeros.
     */
    public String getDevicetoken()	{
			WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String deviceUUID = info.getMacAddress();
			// A missing MAC address, or one containing 00:00, falls back to the Utils lookup.
			if (deviceUUID == null || deviceUUID.trim().equals("")
					|| deviceUUID.indexOf("00:00") >= 0) {
				deviceUUID = Utils.getLocalMacAddressFromBusybox();
			}
			if (deviceUUID != null) {
				// Colons become underscores, so the later checks look for 00_00 as well as 00:00.
				deviceUUID = deviceUUID.replaceAll(":", "_");
			}
			if (deviceUUID == null || deviceUUID.trim().equals("")
					|| deviceUUID.indexOf("00:00") >= 0
					|| deviceUUID.indexOf("00_00") >= 0
					|| deviceUUID.indexOf("00-00") >= 0) {
				// Next tries the telephony device id, then the subscriber id if the device id is
				// null or contains a run of zeros.
				TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				deviceUUID = tm.getDeviceId();
				if (deviceUUID == null || deviceUUID.indexOf("00-00") >= 0
						|| deviceUUID.indexOf("000000") >= 0) {
					deviceUUID = tm.getSubscriberId();
				}
			}

			if (deviceUUID == null || deviceUUID.trim().equals("")
					|| deviceUUID.indexOf("00_00") >= 0
					|| deviceUUID.indexOf("00-00") >= 0
					|| deviceUUID.indexOf("000000") >= 0) {
				// Then falls back to a UUID from DeviceUuidFactory.
				DeviceUuidFactory df = new DeviceUuidFactory(this);
				deviceUUID = df.getDeviceUuid().toString();
			}
			if (deviceUUID == null || deviceUUID.trim().equals("")
					|| deviceUUID.indexOf("00_00") >= 0
					|| deviceUUID.indexOf("00-00") >= 0
					|| deviceUUID.indexOf("000000") >= 0) {
				// The last resort joins the build serial, fingerprint and release version; this
				// result is not checked again.
				deviceUUID =  Build.SERIAL + Build.FINGERPRINT + Build.VERSION.RELEASE;  
			}

			Log.d("Utils","Devicetoken:::=" + deviceUUID);		
    	
    	return deviceUUID;
    }


    /**
     * Closes the dialog, then chooses a toast. With no JSON, it shows messageID when that is
     * positive, otherwise the generic network error string. With JSON, a code of zero or more, or
     * exactly -500, shows nothing, and any other code shows the server's message. A missing code
     * or message throws inside the try, so the exception is printed and no toast appears.
     */
    public void handleError(JSONObject errorInfo, int messageID) {
		closeProgressDialog();
		if (errorInfo == null) {
			if (messageID > 0) {
				Toast.makeText(getApplicationContext(), messageID,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.neterror,
						Toast.LENGTH_LONG).show();
			}
		} else {
			try {
				int errorCode = errorInfo.getInt("code");
				if( errorCode >= 0 || errorCode == -500 )	{
					//OK
					
				}
				else	{
					
					String errorMsg = errorInfo.getString("message");
					if (messageID > 0) {
						if (errorMsg == null) {
							Toast.makeText(getApplicationContext(),
									messageID, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(),
									errorMsg, Toast.LENGTH_LONG).show();
						}
					} else {
						if (errorMsg != null) {
							Toast.makeText(getApplicationContext(),
									errorMsg, Toast.LENGTH_LONG).show();
						}
					}
				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
  /**
   * Default success handler: toasts the response's "message" text for a non-null result and
   * ignores null.
   */
  public void handleData(JSONObject data)	{
   	if( data != null )	{
  	  String message = Utils.getStringValueInJSON(data, "message");
  	  Toast.makeText(CommonActivity.this, message, Toast.LENGTH_LONG).show();
  	}
  }
	
	
	
	/**
	 * Message for the progress dialog that sendData shows.
	 */
	public String getTipInfo()	{
		return "正在注册中...";
	}
	
	/**
	 * Builds a Volley POST to url but does not queue it; the request only runs once the caller
	 * adds it to a request queue. A parsed response is routed by isSuccessful: {"code":0} reaches
	 * handleData, while {"code":-1} reaches handleError with messageID -1, which shows the server
	 * message.
	 */
	protected Request getRequest(String url)	{
		
		 StringRequest strReq = new StringRequest(Request.Method.POST,
	                url, new Response.Listener<String>() {
	            @Override
	            public void onResponse(String response) {
	               Log.d("TAG", response);
	               
	               // An unparseable body becomes null, which isSuccessful rejects, so handleError
	               // shows the network error toast.
	               JSONObject data = toJson(response);
								if( CommonActivity.isSuccessful(data) )	{
									handleData(data);
								}
								else	{		
									handleError(data, -1);
								}
	            }
	        }, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	                Log.e("TAG", error.getMessage(), error);
	                // Transport failures only close the progress dialog; no toast is shown.
	                handleError(error);
	            }
	        	}
	         ) {

               @Override
               protected Map<String, String> getParams() throws AuthFailureError {
                           // Volley calls getParams when it encodes the POST body, so
                           // getInputParams supplies the form fields at send time.
                           Map<String, String> params = getInputParams();
                           Log.d("123", "params="+params);
                          
                           return params;
              }
          	};
          	return strReq;
	}
	
	
	/**
	 * Returns null for null input or for text that is not a JSON object; parse errors are
	 * swallowed.
	 */
	public JSONObject toJson(String jsonStr)	{
	JSONObject json = null;
	if( jsonStr != null )	{
		try	{
			json = new JSONObject(jsonStr);
		}
		catch(Exception ex)	{
		}
	}
		return json;
	}
	
	 /**
	  * Volley error path; it only closes the progress dialog.
	  */
	 public void handleError(VolleyError error) {
	 	closeProgressDialog();
		}
 
	 
	 /**
	  * Default form fields for getRequest; null in this class.
	  */
	 protected Map<String, String> getInputParams()	{
		 return null;
	 }
	 
   /**
    * Shows the progress dialog, then runs postNetWork on a new thread so network work stays off
    * the UI thread. The result goes back through netWHandler, whose handleMessage runs on the
    * thread that created the activity.
    */
   protected void sendData(final String url)	{
   	     showProgress(getTipInfo());
         new Thread()	{
          	public void run()	{
        	  	JSONObject data = postNetWork();
        	  	Message msg = Message.obtain();
         	  // Success here is decided by Utils.isSuccessful, not by this class's isSuccessful.
         	  if(Utils.isSuccessful(data))	{
       	   	  msg.what = Constants.Send_OK;
       	    }
       	    else	{
       	   	  msg.what = Constants.Send_FAILED;
       	    }
         	  
         	  // The raw result, possibly null, travels in msg.obj to the handler.
         	  msg.obj = data;
         	  netWHandler.sendMessage(msg);
        	}
      	}.start();
  }  
   
		
		/**
		 * Send_OK means success and Send_FAILED means failure. Both paths close the progress dialog.
		 */
		private Handler netWHandler = new Handler()	{
			// Casts msg.obj back to the JSONObject that sendData posted; messages with other what
			// values are ignored.
			public void handleMessage(Message msg)	{
				super.handleMessage(msg);
				if(msg.what == Constants.Send_OK)	{
				    closeProgressDialog();
				    JSONObject data = (JSONObject)msg.obj;
			   	  handleData(data);
			   	}
			   	else if(msg.what == Constants.Send_FAILED )	{
			   		JSONObject data = (JSONObject)msg.obj;
			   		handleError(data,-1);
	     			closeProgressDialog();
	    		}
	     		super.handleMessage(msg);
			}
		};	
  
    
  
    /**
     * Default network call run on sendData's worker thread; it returns null in this class.
     */
    public JSONObject postNetWork()	{
    	return null;
    }    
  	
    /**
     * Starts the package's launcher activity. Returns false for a null package name, one that is
     * not installed or one without a launcher activity.
     */
    public boolean RunApp(String packageName){
    	    boolean bReturn = false;
    	    if( packageName != null )	{
    	    	try {
    	    		  PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
    	         
    	        
    	          Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
    	          resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	          resolveIntent.setPackage(pi.packageName);

    	          // Lists the package's launcher activities; when there are several, the first one
    	          // returned is started.
    	          List<ResolveInfo> apps = getPackageManager().queryIntentActivities(resolveIntent, 0);

    	         ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
    	         if (ri != null ) {
    	             String launcherPackage = ri.activityInfo.packageName;
    	             String className =  ri.activityInfo.name;
    	             Log.d("123", "packageName=" + launcherPackage + ",className="+className);
    	             Intent launchIntent = new Intent(Intent.ACTION_MAIN);
	               launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	                 
	               ComponentName cn = new ComponentName(launcherPackage,className); 
	                      
	               launchIntent.setComponent(cn); 
    	           startActivity(launchIntent);
    	           bReturn = true;
    	          }
    	      } catch (PackageManager.NameNotFoundException e) {
    	         e.printStackTrace(); 
    	     }
    	    }
    	     return bReturn;
   } 
    
  /**
   * Scans every installed package, logging each label, and returns the first package whose label
   * contains appName as a substring, or null when none matches. The order follows
   * getInstalledPackages.
   */
  public String getPackageByAppName(Context context, String appName){
  	PackageManager pckMan = context.getPackageManager();
  	List<PackageInfo> packageInfo = pckMan.getInstalledPackages(0);
  	for(PackageInfo pInfo : packageInfo){
  	 String targetAppName = pInfo.applicationInfo.loadLabel(pckMan).toString();
  	 Log.d("getPackage",pInfo.applicationInfo.loadLabel(pckMan).toString() + ",packageName="+ pInfo.packageName);
  	 if( targetAppName != null )	{
  		 if( targetAppName.indexOf(appName) >= 0 )	{
  		 Log.d("getPackage","找到 packageName="+ pInfo.packageName);
  		 return pInfo.packageName;
  	 }
    }
  	}
  	return null;
  }  
   
  
  /**
   * Same scan as getPackageByAppName, but matches pkg_keyword against the package name; a null
   * keyword matches nothing, so null is returned.
   */
  public String getPackageByName(Context context, String pkg_keyword ){
  	PackageManager pckMan = context.getPackageManager();
  	List<PackageInfo> packageInfo = pckMan.getInstalledPackages(0);
  	for(PackageInfo pInfo : packageInfo){
  	 Log.d("getPackage",pInfo.applicationInfo.loadLabel(pckMan).toString() + ",packageName="+ pInfo.packageName);
  	  if( pkg_keyword != null )	{
  	  	if( pInfo.packageName.indexOf(pkg_keyword) >=0 )	{
  	  		Log.d("getPackage","找到 packageName="+ pInfo.packageName);
  	  		return pInfo.packageName; 		 
  	    }
  	  }
  	}
  	return null;
  }   
  
  
  
    /**
     * Builds one map per matching package with the keys appimage (icon drawable), packageName,
     * versionCode, versionName and appName. A null keyword includes every installed package;
     * otherwise only packages whose names contain the keyword are included, and no match gives an
     * empty list.
     */
    public ArrayList<HashMap<String,Object>> getItems(Context context, String pkg_keyword){
     	PackageManager pckMan = context.getPackageManager();
     	
     	ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
    	
     	List<PackageInfo> packageInfo = pckMan.getInstalledPackages(0);
    	for(PackageInfo pInfo : packageInfo){
      if( pkg_keyword != null )	{
  	  	if( pInfo.packageName.indexOf(pkg_keyword) >=0 )	{
  	  		HashMap<String, Object> item = new HashMap<String, Object>();
    	  	item.put("appimage", pInfo.applicationInfo.loadIcon(pckMan));
          item.put("packageName",pInfo.packageName);
          item.put("versionCode",pInfo.versionCode);
          item.put("versionName",pInfo.versionName);
          item.put("appName",pInfo.applicationInfo.loadLabel(pckMan).toString());
          items.add(item);
  	 	  }
  	  }	
      else	{
  	  	HashMap<String, Object> item = new HashMap<String, Object>();
    	  item.put("appimage", pInfo.applicationInfo.loadIcon(pckMan));
        item.put("packageName",pInfo.packageName);
        item.put("versionCode",pInfo.versionCode);
        item.put("versionName",pInfo.versionName);
        item.put("appName",pInfo.applicationInfo.loadLabel(pckMan).toString());
        items.add(item);
  	  }
    	}
  	return items;
  }
    
    
  /**
   * For each key in picKeys, looks up a view id in nameToResId and skips keys with no id. The
   * key's value in json is the image URL; a null, blank or literal "null" value leaves the view
   * untouched. Any null argument makes the method do nothing.
   */
  protected void setImageToUI(JSONObject json, String[] picKeys, HashMap<String, Integer> nameToResId)	{
  	 if( json != null && nameToResId != null && picKeys != null )	{
  		int len = picKeys.length;
  		for(int i=0; i<len; i++)	{
  			Integer currentResId = (nameToResId.get(picKeys[i]) == null? -1: nameToResId.get(picKeys[i]));
  			if( currentResId >=0 )	{
  				ImageView iv = (ImageView)findViewById(currentResId);
  				
  		  	String img_url = Utils.getStringValueInJSON(json, picKeys[i]);
  		   	if( img_url != null && !img_url.equalsIgnoreCase("null") && !img_url.trim().equals("") )	{
  		     	// The tag keeps the URL as read from the JSON, before the server root is added;
  		     	// bigImgListener reads it back.
  		     	iv.setTag(img_url);
  		     	Log.d("123",picKeys[i] + ",img_url=" + img_url);
  		     	int firstPos = img_url.indexOf("/");
  		     	// Remote images are resolved against the server root and open full-size on click
  		     	if( img_url != null && !img_url.startsWith(File_Prefix)  )	{
  		     		// Drops everything up to and including the first slash; a URL with no slash
  		     		// gives firstPos -1, so the whole string is kept.
  		     		img_url= "http://203.0.113.10/" + img_url.substring(firstPos+1);
  		     		iv.setOnClickListener(bigImgListener);
  		     	
  		      }
  		      
  		     	imageLoader.displayImage(img_url, iv, options, null);
  		   	 }
  			}
  		}

  	 }
   }
  
  /**
   * Opens TaskBigImage with the clicked view's tag as imgUrl and an index of -1.
   */
  protected View.OnClickListener bigImgListener = new View.OnClickListener()	{
    
		public void onClick(View v)	{
  		String imgUrl = (String)v.getTag();
  		Intent intent = new Intent(CommonActivity.this, TaskBigImage.class);
  	  intent.putExtra("imgUrl", imgUrl);
  	  intent.putExtra("index", -1);
  	  startActivity(intent);
  	}
  	  	     	  
   };

  
  
  /**
   * Applies drawableId as the background of the views for resIds[0] through resIds[index]; with
   * five ids and index 2, the first three change. An index past the last element, a negative index
   * or a negative drawable id changes nothing, and views that are not found are skipped.
   */
  protected void setTextViewBackground(int[] resIds, int index, int drawableId)	{
  	 if( resIds != null && index >= 0 && drawableId >= 0 )	{
  	 	int len = resIds.length;
  	 	if( index <= len-1 )	{
  	 		for(int i=0;i<=index;i++)	{
  	 			TextView tv = (TextView)findViewById(resIds[i]);
  	 			if( tv != null )	{
  	 				tv.setBackgroundResource(drawableId);
  	 			}
  	 		}
  	 	}
  	 }
  }
  
  
  /**
   * Hook called when text appears in a watched field; empty in this class.
   */
  protected void restoreErrorUI()	{
  	
  }
  
  /**
   * Applies the current text state at once, then again after every edit. Non-empty text calls
   * restoreErrorUI and shows showView; empty text hides it with GONE, so it takes no space.
   */
  protected void setEditTextWatcher(EditText eText, final View showView)	{
  	if( eText != null && showView != null )	{
  		String sValue = eText.getText().toString();
  		if( sValue.length() > 0 )	{
  			restoreErrorUI();
  			showView.setVisibility(View.VISIBLE);
  		}
  		else	{
  			showView.setVisibility(View.GONE);
  		}
  		
  		eText.addTextChangedListener(new TextWatcher(){

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					  if( s.length() > 0 )	{
		  			  restoreErrorUI();
		  			  showView.setVisibility(View.VISIBLE);
		  		  }
		  		  else	{
		  			  showView.setVisibility(View.GONE);
		  		  }					
				}
  			
  		});
  		
  	}
  	
  	
  }
  
  
  /**
   * Request code of the last picture request; it is 101 until openPicWindow runs.
   */
  protected int currentReqCode = 101;

	/**
	 * Opens PhotoTakingDialog without cropping and with compression. The request code is passed
	 * both as an extra and to startActivityForResult, so the result can be matched to the request.
	 */
	protected void openPicWindow(int reqCode) {
		Intent intent = new Intent(this, PhotoTakingDialog.class);
		intent.putExtra("needCrop", false);
		intent.putExtra("compress", true);
		currentReqCode = reqCode;
		intent.putExtra("requestCode", currentReqCode);
		startActivityForResult(intent, currentReqCode);
	}
  
  protected long timeDiff = 0;
  
  /**
   * Always allows an upload in this class; compareTime is not read.
   */
  protected boolean canUploadPicture(Date compareTime)	{
  	return true;
  }
    
    @Override
   protected void onPause()	{
      super.onPause();
    }

    @Override
   protected void onResume()	{
      super.onResume();
   }
   

}
