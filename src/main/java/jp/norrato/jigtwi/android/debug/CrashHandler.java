/*
 * Records uncaught exceptions to a private crash_report file and later uploads that file as a form
 * POST. install stores the application context and package info in static fields that
 * uncaughtException reads later, so install must run first. After writing the report,
 * uncaughtException passes the exception on to the default handler that existed when the class was
 * loaded. showCrashReport reads the file back and sends it through sendReport, which deletes the
 * file only after a response code is read. It also shows a dialog whose cancel retries the send.
 */
package jp.norrato.jigtwi.android.debug;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.norrato.jigtwi.android.R;
import jp.norrato.jigtwi.android.util.AppInfo;
import jp.norrato.jigtwi.android.util.SignatureChecker;
import jp.norrato.jigtwi.android.view.AppDialog;
import jp.norrato.jigtwi.android.view.DialogFactory;

public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static Context appContext;
	private static PackageInfo packageInfo;
	/**
	 * One shared MemoryInfo instance, filled in place by getMemoryInfo on each crash.
	 */
	private static ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	
	/* 既定のハンドラを取得 */
	private final static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	
	public static void install(Context context)
	{
		// Keeps the application context rather than the caller's, so the static field does not
		// hold a short-lived activity.
		context = context.getApplicationContext();
		
		try
		{
			// Flags 0 asks for basic package info only; on NameNotFoundException packageInfo stays
			// null and the report header uses the unknown line.
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			AssertLog.logException(e);
		}
		
		appContext = context;
		
		// リリースバージョンでは、使わない。
		if ((!SignatureChecker.isSignatureValid(context)) && AppInfo.isDebuggable(context))
		{
			// The handler is set only when the signature check fails and the app is debuggable;
			// otherwise the fields are still stored but crashes go straight to the default
			// handler.
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		}
	}
	 
	/* 
	 * 未キャッチ例外の情報をクラッシュレポートファイルに出力する
	 * 
	 * @param thread 例外が発生したスレッド
	 * @param ex 未キャッチ例外のスローオブジェクト
	 */
	@Override
	public final void uncaughtException(Thread thread, Throwable ex)
	{
		AssertLog.logException(ex);
		
		try
		{
			// MODE_PRIVATE overwrites any earlier report, so the file holds only the latest crash.
			PrintWriter out = new PrintWriter(appContext.openFileOutput("crash_report",
					Context.MODE_PRIVATE));
			
			if(packageInfo != null)
			{
				/*
				 * バージョンはここに出力
				 */
				out.printf("[BUG][%s] versionName:%s, versionCode:%d\n", packageInfo.packageName, packageInfo.versionName, packageInfo.versionCode);
				
			}
			else
			{
				out.printf("[BUG][Unkown]\n");
			}
			
			/*
			 * メモリ情報を出力
			 */
			
			try
			{
				// Values are bytes divided by 1024, and used is total minus free; e.g. 8192KB
				// total and 3072KB free gives 5120KB used.
				out.printf("Runtime Memory: total: %dKB, free: %dKB, used: %dKB\n",
						Runtime.getRuntime().totalMemory() / 1024,
						Runtime.getRuntime().freeMemory() / 1024,
						(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
			}
			catch (Exception e)
			{
				AssertLog.logException(e);
			}
			
			try
			{
				// Each memory section has its own catch, so a failure there still lets the device
				// lines and stack trace be written.
				ActivityManager actMg = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
				actMg.getMemoryInfo(memoryInfo);
				
				out.printf("availMem: %dKB, lowMemory: %b\n", memoryInfo.availMem / 1024, memoryInfo.lowMemory);
			}
			catch (Exception e)
			{
				AssertLog.logException(e);
			}
			
			out.printf("DEVICE: %s\n", android.os.Build.DEVICE);
			out.printf("MODEL: %s\n", android.os.Build.MODEL);
			out.printf("VERSION.SDK: %s\n", android.os.Build.VERSION.SDK);
			out.printf("APP_VERSION: %s\n", packageInfo.versionName);
			out.println("");
			
			// The stack trace goes last, after a blank line, below the header lines.
			ex.printStackTrace(out);
			out.close();
		}
		catch (Exception e)
		{
			AssertLog.logException(e);
		}
		
		/*
		 * 既定のUncaughtExceptionHandlerを呼び出す。
		 */
		defaultHandler.uncaughtException(thread, ex);
	}
	
	public static void showCrashReport(Context context)
	{
		// getFileStreamPath resolves the same private file that openFileOutput wrote in
		// uncaughtException.
		final File crashReportFile = context.getFileStreamPath("crash_report");
		
		if (!crashReportFile.exists())
		{
			// ファイルが存在しないとき、何もしない。
			return;
		}
		
		String date = null;
		final StringBuilder report = new StringBuilder();
		try
		{
			BufferedReader bufferedReader = new BufferedReader(new FileReader(crashReportFile));
			String str;
			
			// 1行目はレポートに含めない
			while ((str = bufferedReader.readLine()) != null)
			{
				// The first line read lands in date; readLine strips line ends, so each later line
				// gets its newline appended again.
				if (date == null)
				{
					date = str;
				}
				else
				{
					report.append(str);
					report.append("\n");
				}
			}
		}
		catch (Exception e)
		{
			// On a read failure, the report keeps whatever lines were read before the error and is
			// still sent.
			AssertLog.logException(e);
		}
		
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(R.string.sending_crash_report_title);
		dialog.setMessage(appContext.getString(R.string.sending_crash_report_text));
		
		final Resources res = context.getResources();
		
		// ダイアログ表示前に送信を試みる
		sendReport(dialog, crashReportFile, report);
		
		// The OK button's listener does nothing; only cancelling this dialog triggers a second
		// send attempt.
		AppDialog alert = DialogFactory.newOkDialog(context,
                res.getString(R.string.crash_report),
                res.getString(R.string.crash_report_message),
                new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// ダイアログのクリック時
			}
			
		});
		
		alert.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				sendReport(dialog, crashReportFile, report);
			}
		});
		
		alert.show();
	}
	
	static void sendReport(final ProgressDialog dialog, final File crashReportFile, final StringBuilder report)
	{
		// The progress dialog is shown before the request and is dismissed only once the upload
		// completes.
		dialog.show();
		
		try
		{
			URL url = new URL("http://crash-report.example/report");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty( "Connection", "Keep-Alive" );
			connection.connect();
			
			BufferedOutputStream output = new BufferedOutputStream(connection.getOutputStream());
			
			final Bundle bundle = new Bundle();
			// The whole report travels as a single form field named report.
			bundle.putString("report", report.toString());
			
			String query = buildQuery(bundle);
			
			output.write(query.getBytes("UTF-8"));
			output.flush();
			
			// Reading the response code waits for the server's reply, so the file is deleted only
			// after a full round trip; the next showCrashReport then returns early.
			connection.getResponseCode();
			
			crashReportFile.delete();
			dialog.dismiss();
		}
		catch (Exception e)
		{
			// On any failure the file stays in place, so the next showCrashReport call finds it
			// and tries again.
			e.printStackTrace();
			return;
		}
		
	}
	
	private static String buildQuery(Bundle params)
	{
		// Joins key=value pairs with &, each side URL-encoded; e.g. key report with value "a b"
		// yields report=a+b.
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		
		for(String key : params.keySet())
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sb.append("&");
			}
			
			String value = params.getString(key);
			sb.append(URLEncoder.encode(key) + "=" + URLEncoder.encode(value));
		}
		
		return sb.toString();
	}
}
