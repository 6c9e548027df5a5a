/*
 * Checks installed apps for upgrades, downloads the upgrade packages and opens them for
 * installation. A single instance, made on the first getInstance call, keeps that first Context,
 * creates a download folder under the app's external files directory and registers receivers for
 * finished downloads and package installs. doUpgrade collects installed-package data through
 * getAppInfo. checkUpgrade then sends a QueryVersionInfo message over the XMPP connection, parses
 * the reply with parseResXml and hands the result to the callback. An UpgradeInfo given to
 * download is queued with DownloadManager, and downloadReceiver matches the finished download by
 * id and opens the package installer.
 */
package com.ralsadex.smart_home.communication_lib.common;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.ralsadex.smart_home.communication_lib.impl.XmppComm;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("InlinedApi")
public class UpgradeUtil {
	private final String TAG = "UpgradeUtil";

	private Context context;
	private static UpgradeUtil upgrade = null;

	private File downloadDir;
	private List<UpgradeInfo> infoList;

	private DownloadManager downloadManager;
	/**
	 * Ids of downloads queued by download; the completion receiver ignores broadcasts for any
	 * other id.
	 */
	private HashSet<Long> downloadIds;

	private UpgradeUtil(Context context) {
		Log.i(TAG, "UpgradeUtil");
		this.context = context;
		downloadIds = new HashSet<Long>();
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		infoList = new ArrayList<UpgradeInfo>();

		File mainDir = context.getExternalFilesDir(null);
		downloadDir = new File(mainDir, "tcl_ac_upgrade");
		if (!downloadDir.exists())
			downloadDir.mkdir();

		Log.i(TAG, "downloadDir : " + downloadDir.getAbsolutePath());

		// The receiver fields are set by their initializers before this constructor body runs, so
		// they are already non-null when registered here.
		IntentFilter installFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		installFilter.addDataScheme("package");
		context.registerReceiver(installReceiver, installFilter);

		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		context.registerReceiver(downloadReceiver, filter);
	}

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static UpgradeUtil getInstance(Context context) {
		if (upgrade == null) {
			upgrade = new UpgradeUtil(context);
		}
		return upgrade;
	}

	public void download(UpgradeInfo info) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.getDownloadURL()));
		request.setTitle(info.getDescription());
		request.setDescription(info.getDescription());

		// The destination file name is the last URL path segment. For a URL ending in
		// /files/app.apk, path becomes the download folder name plus /app.apk, relative to the
		// app's external files directory.
		String[] temp = info.getDownloadURL().split("/");

		String path = downloadDir.getName() + File.separator + temp[temp.length - 1];

		request.setDestinationInExternalFilesDir(context, null, path);
		request.setVisibleInDownloadsUi(true);

		long id = downloadManager.enqueue(request);
		downloadIds.add(id);
	}

	/**
	 * Copies the URL body to the download folder on the calling thread in 1024-byte chunks. It
	 * returns the absolute file path, or null when info is null or any IOException occurs.
	 */
	public String download1(UpgradeInfo info) {
		if (info == null)
			return null;

		/* 用于接收http传过来的数据 */
		URL url = null;
		URLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;

		int len = 0;

		String downloadURL = info.getDownloadURL();

		String[] temp = downloadURL.split("/");

		String path = downloadDir.getAbsolutePath() + File.separator + temp[temp.length - 1];
		File file = new File(path);

		try {
			url = new URL(downloadURL);
			conn = url.openConnection();
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] bytes = new byte[1024];
			len = is.read(bytes);
			while (len != -1) {
				fos.write(bytes, 0, len);
				len = is.read(bytes);
			}

		} catch (IOException e) {
			e.printStackTrace();
			path = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return path;
	}

	/**
	 * Deletes children before the directory itself, because a directory must be empty before it
	 * can be deleted.
	 */
	private void deleteFile(File file) {
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				deleteFile(f);
			}
		}

		file.delete();
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra yields 0, which matches no queued id unless enqueue
			// returned 0.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (downloadIds.contains(id)) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(id);
				// Combined with the id filter, the cursor is empty unless this download succeeded.
				// In that case the id stays in downloadIds and nothing is opened.
				query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

				Cursor c = downloadManager.query(query);
				if (c.moveToFirst()) {

					String fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					File temp = new File(fileName);
					openFile(temp);
					downloadIds.remove(id);
				}
				c.close();
			}
		}
	};

	/**
	 * Does nothing when the file is missing. FLAG_ACTIVITY_NEW_TASK is required because the stored
	 * context may not be an Activity.
	 */
	public void openFile(File file) {
		if (!file.exists())
			return;

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	private BroadcastReceiver installReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// For a package data URI the scheme-specific part is the bare package name. The
			// receiver only logs it.
			String packageName = intent.getData().getSchemeSpecificPart();
			Log.i(TAG, "packageName : " + packageName + " , has installed!");

		}
	};

	/**
	 * Reads name, package, version name and icon from an archive file without installing it.
	 * Returns null when the package manager cannot parse the file.
	 */
	private AppInfo getPackageInfo(String path) {
		AppInfo result = null;
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		ApplicationInfo appInfo = null;
		if (info != null) {
			appInfo = info.applicationInfo;
			result = new AppInfo();
			result.appName = pm.getApplicationLabel(appInfo).toString();
			result.packName = appInfo.packageName;
			result.versionName = info.versionName;
			result.icon = pm.getApplicationIcon(appInfo);
		}
		return result;
	}

	/**
	 * Builds an AppInfo for every installed package but keeps only those whose package name is in
	 * packNameList. Each kept entry gets its deviceType from getSoftwareTypeByPName. The result is
	 * never null, but it may be empty.
	 */
	public List<AppInfo> getAppInfo(List<String> packNameList) {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		List<AppInfo> appinfos = new ArrayList<AppInfo>();
		for (PackageInfo info : list) {

			AppInfo app = new AppInfo();
			app.packName = info.packageName;
			app.appName = info.applicationInfo.loadLabel(pm).toString();
			app.icon = info.applicationInfo.loadIcon(pm);
			app.versionName = info.versionName;
			app.version = info.versionCode;

			if (packNameList.contains(app.packName)) {
				app.deviceType = getSoftwareTypeByPName(app.packName);
				appinfos.add(app);
				Log.i(TAG, app.toString());
			}

		}
		return appinfos;
	}

	/**
	 * Non-static inner class, so each instance holds a reference to the UpgradeUtil that created
	 * it. toString leaves out icon and deviceType.
	 */
	public class AppInfo {
		public String appName;
		public String packName;
		public String versionName;
		public String deviceType;
		public int version;
		public Drawable icon;

		@Override
		public String toString() {
			return "appName : " + appName + " , packName : " + packName + " , versionName : " + versionName
					+ " , version : " + version;
		}
	}

	public interface UpgradeCallBack {
		public void onNeedUpgrade(UpgradeInfo info);
	}

	/**
	 * Skips getAppInfo, so the caller must have set deviceType and versionName on appInfo
	 * themselves.
	 */
	public void doUpgrade(UpgradeCallBack callback, AppInfo appInfo) {
		checkUpgrade(appInfo, callback);
	}

	public void doUpgrade(UpgradeCallBack callback, List<String> packageNameList) {
		if (packageNameList == null)
			return;

		List<AppInfo> appInfoList = getAppInfo(packageNameList);
		if (appInfoList == null)
			return;

		// Apps are checked one after another, and each check makes its own request.
		for (AppInfo appInfo : appInfoList) {
			checkUpgrade(appInfo, callback);
		}

	}

	public void checkUpgrade(AppInfo appInfo, UpgradeCallBack callback) {
		UpgradeInfo info = null;
		XmppComm comm = CommFac.getXmppConnection();
		// The reply is asked about appInfo.deviceType and appInfo.versionName, which are inserted
		// into the XML as they are. A null field appears as the text null.
		String msg = "<msg msgid=\"QueryVersionInfo\" type=\"Notify\" seq=\"456\">" + "<QueryVersionInfo>"
				+ "<TerminalType>Phone</TerminalType>" + "<OSType>Android</OSType>" + "<SoftwareType>"
				+ appInfo.deviceType + "</SoftwareType>" + "<Version>" + appInfo.versionName + "</Version>"
				+ "</QueryVersionInfo>" + "</msg>";

		String res = comm.sendMessageForResult(msg, null);
		Log.i(TAG, "checkUpgrade res : " + res);

		// Only a non-empty reply is parsed. parseResXml returns a non-null UpgradeInfo whenever
		// parsing succeeds, even if no fields matched, so the callback fires for any parsable
		// reply regardless of NeedUpdate.
		if (res != null && !res.equals("")) {
			info = parseResXml(res);
		}
		Log.i(TAG, "checkUpgrade info : " + info);

		if (info != null && callback != null)
			callback.onNeedUpgrade(info);

	}

	private String getSoftwareTypeByPName(String pName) {
		String softwareType = null;

		if (pName == null || pName.trim().equals(""))
			return softwareType;

		if (pName.equals("")) {
			softwareType = "AirCondition";
		} else if (pName.equals("")) {
			softwareType = "Refrigerator";
		} else if (pName.equals("com.ralsadex.smart_appliances.phone.b_washer")) {
			softwareType = "Washer_B";
		} else if (pName.equals("com.ralsadex.smart_appliances.phone.g_washer")) {
			softwareType = "Washer_G";
		} else if (pName.equals("com.ralsadex.smart_appliances_forGWasher")) {
			softwareType = "Washer_G";
		} else if (pName.equals("")) {
			softwareType = "";
		}

		return softwareType;
	}

	/**
	 * 解析服务器返回的报文消息，获取升级信息
	 */
	public UpgradeInfo parseResXml(String xmlStr) {
		XmlPullParser parser = null;
		UpgradeInfo info = null;
		try {
			parser = XmlPullParserFactory.newInstance().newPullParser();
			// The parser tracks the most recent start tag name in tmp and assigns each non-empty
			// text event to the field matching that name. Tags it does not know are ignored, at
			// any depth.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(xmlStr.getBytes()), "UTF-8");

			info = new UpgradeInfo();
			int eventType = 0;
			String tmp = "";
			while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.START_TAG:
					tmp = parser.getName();
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					if (text != null && !text.equals("")) {
						if (tmp.equals("SoftwareType")) {
							info.setSoftwareType(text);
						} else if (tmp.equals("NeedUpdate")) {
							// Only the exact text yes sets true. Values such as Yes or true give
							// false.
							info.setNeedUpdate(text.equals("yes"));
						} else if (tmp.equals("Version")) {
							info.setVersion(text);
						} else if (tmp.equals("CompactVersion")) {
							info.setCompactVersion(text);
						} else if (tmp.equals("Description")) {
							info.setDescription(text);
						} else if (tmp.equals("DownloadURL")) {
							info.setDownloadURL(text);
						} else if (tmp.equals("Date")) {
							info.setDate(text);
						}

					}
					break;
				case XmlPullParser.END_DOCUMENT:
					return info;
				default:
					break;
				}

			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			info = null;
		} catch (IOException e) {
			e.printStackTrace();
			info = null;
		}

		return info;
	}

}
