/*
 * Fetches an update description over HTTPS, stores it as autoupdate.xml in the app's files
 * directory, parses it into an UpdateInfo, and downloads and verifies the package it points to.
 * downloadUpdateConfig first deletes leftover .apk and autoupdate.xml files. Then, only on Wi-Fi,
 * it posts a form request, writes the response to disk and calls RooUpdate.INSTANCE.initData().
 * parseUpdateData reads that same file back, so it yields null until a config download has
 * completed. downloadUpdatePackage saves the .apk beside it, checks its MD5 against
 * RooUpdate.INSTANCE.getMd5() and reports the outcome through EventBus events. Both downloads run
 * on OkHttp callback threads, not on the caller's thread.
 */
package com.baidu.imesceneinput.update;

import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.data.UpdateInfo;
import com.baidu.imesceneinput.events.UpdateEvents;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.FileUtil;
import com.baidu.imesceneinput.utils.NetStatus;
import com.baidu.imesceneinput.utils.VersionHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Update helper.
 */
public class UpdateHelper {
  private static final String TAG = "UpdateHelper";

  /**
   * Returns at once, because all network and file work happens in the enqueued callback; callers
   * get no result or error back from this method.
   */
  public static void downloadUpdateConfig() {
    // Cleanup runs before the Wi-Fi check, so old packages and config are deleted even when no new
    // config is fetched.
    clearOldFiles();
    boolean isWifi = NetStatus.checkIsWifi(SceneInputApp.getApplicationCtx());
    if (isWifi) {
      String appVersion = VersionHelper.getAppVersion();
      String imeVersion = appVersion;
      // A fresh client is built on every call, with 2-second connect, read and write limits; a
      // slow server ends in onFailure, which only logs.
      OkHttpClient client = new OkHttpClient();
      client.setConnectTimeout(2, TimeUnit.SECONDS);
      client.setReadTimeout(2, TimeUnit.SECONDS);
      client.setWriteTimeout(2, TimeUnit.SECONDS);
      // Passes only when the host is exactly upgrade.example (compareTo is case-sensitive) and the
      // platform's default verifier also accepts the certificate. Any other host fails the TLS
      // handshake, including one set through the sceneinput.update.url property.
      client.setHostnameVerifier(new HostnameVerifier() {
        @Override public boolean verify(String hostname, SSLSession session) {
          // 只接受更新服务器，且证书必须与主机名匹配
          return hostname.compareTo("upgrade.example") == 0
              && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
      });

      // imeVersion is the same string as appVersion, so product_version and comp_versions always
      // carry one value.
      FormEncodingBuilder builder = new FormEncodingBuilder();
      builder.add("product_name", "ExampleProduct");
      builder.add("product_version", imeVersion);
      builder.add("comp_names", "App_Android");
      builder.add("comp_versions", appVersion);
      builder.add("type", "auto");
      builder.add("sign_algorithm", "rsa");
      Request request = new Request.Builder().tag("downloadupdateconfig")
          .url(System.getProperty("sceneinput.update.url", "https://upgrade.example/bin/phoenix.fcgi"))
          .post(builder.build())
          .build();
      client.newCall(request).enqueue(new Callback() {
        @Override public void onFailure(Request request, IOException e) {
          BDLog.i(TAG, "onFailure");
          e.printStackTrace();
        }

        // The body is written in full to autoupdate.xml, overwriting any earlier copy. Any
        // exception while reading or writing is logged as a failed download, and initData is then
        // skipped.
        @Override public void onResponse(Response response) throws IOException {
          BDLog.i(TAG, "onResponse");
          InputStream is = null;
          byte[] buf = new byte[4096];
          FileOutputStream fos = null;
          String filePath = SceneInputApp.getApplicationCtx().getFilesDir().getAbsolutePath();

          try {
            is = response.body().byteStream();
            long csum = response.body().contentLength();

            File file = new File(filePath, "autoupdate.xml");
            fos = new FileOutputStream(file);
            long sum = 0;
            int len = 0;
            while ((len = is.read(buf)) != -1) {
              fos.write(buf, 0, len);
              sum += len;
              // The percent is derived only for logging; for example, 2048 of 8192 bytes gives 25.
              int progress = (int) (sum * 1.0f / csum * 100);
              BDLog.d(TAG, "progress=" + progress);
            }
            // The stream is flushed before initData is reached, so the XML is on disk for
            // parseUpdateData, though it is only closed later in finally.
            fos.flush();

            BDLog.i(TAG, "文件下载成功");
            BDLog.i(TAG, "size:%d", sum);

            // 分析更新信息
            RooUpdate.INSTANCE.initData();
          } catch (Exception e) {
            BDLog.w(TAG, "文件下载失败");
          } finally {
            try {
              if (is != null) is.close();
              if (fos != null) fos.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      });
    }
  }

  /**
   * Returns null when the file is missing or when any exception occurs while parsing, for example
   * a non-numeric interval making parseInt throw.
   */
  static UpdateInfo parseUpdateData() {
    UpdateInfo updateInfo;

    String filePath = SceneInputApp.getApplicationCtx().getFilesDir().getAbsolutePath();
    File file = new File(filePath, "autoupdate.xml");
    if (file.exists()) {
      InputStream is = null;
      try {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = factory.newPullParser();
        is = new FileInputStream(file);
        xmlPullParser.setInput(is, "UTF-8");
        int eventType = xmlPullParser.getEventType();
        // Set at the first updateinfo start tag and never cleared, so it splits type elements into
        // those before it and those after it.
        boolean inUpdateInfo = false;
        String tagName;
        updateInfo = null;
        // tagName is null for non-tag events; it is only compared inside the START_TAG branch.
        while (eventType != XmlPullParser.END_DOCUMENT) {
          tagName = xmlPullParser.getName();
          switch (eventType) {
            // The UpdateInfo is created at document start, so every setter below writes into this
            // one object.
            case XmlPullParser.START_DOCUMENT:
              updateInfo = new UpdateInfo();
              break;
            case XmlPullParser.START_TAG:
              if (tagName.compareTo("updateinfo") == 0) {
                inUpdateInfo = true;
              }

              // A type tag before updateinfo goes to setTypeStartOrConnect, and one at or after it
              // goes to setTypePCOrAPP.
              if (tagName.compareTo("type") == 0) {
                if (inUpdateInfo) {
                  updateInfo.setTypePCOrAPP(xmlPullParser.nextText());
                } else {
                  updateInfo.setTypeStartOrConnect(xmlPullParser.nextText());
                }
              }
              // nextText consumes the element's text and stops on its end tag, so next() then
              // moves past it; if a tag repeats, the last value wins.
              if (tagName.compareTo("interval") == 0) {
                updateInfo.setInterval(Integer.parseInt(xmlPullParser.nextText()));
              } else if (tagName.compareTo("policy") == 0) {
                updateInfo.setPolicy(xmlPullParser.nextText());
              } else if (tagName.compareTo("version") == 0) {
                updateInfo.setVersion(xmlPullParser.nextText());
              } else if (tagName.compareTo("wording") == 0) {
                updateInfo.setWording(xmlPullParser.nextText());
              } else if (tagName.compareTo("downloadurl") == 0
                  || tagName.compareTo("url") == 0) {
                // Both downloadurl and url feed the same field, and whichever appears later in the
                // file is kept.
                updateInfo.setUrl(xmlPullParser.nextText());
              } else if (tagName.compareTo("md5") == 0) {
                updateInfo.setMd5(xmlPullParser.nextText());
              }

              if (tagName.compareTo("bannerimageurl") == 0) {
                updateInfo.setBannerImgUrl(xmlPullParser.nextText());
              }
              break;
            case XmlPullParser.END_TAG:
              break;
            default:
              break;
          }
          eventType = xmlPullParser.next();
        }
      } catch (Exception e) {
        updateInfo = null;
        e.printStackTrace();
      } finally {
        try {
          if (is != null) is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    } else {
      updateInfo = null;
      BDLog.w(TAG, "XML file not exist!");
    }
    return updateInfo;
  }

  /**
   * Requires updateInfo.getUrl() to end in .apk; otherwise it posts a sticky DownloadFailedEvent
   * at once and starts nothing.
   */
  public static void downloadUpdatePackage(UpdateInfo updateInfo) {
    final String fileLoc = updateInfo.getUrl();
    if(!fileLoc.endsWith(".apk")){
      EventBus.getDefault().postSticky(new UpdateEvents.DownloadFailedEvent());
      return;
    }
    BDLog.i(TAG, "url = %s", fileLoc);
    // The saved name is the text after the last slash, so dir/app.apk yields app.apk; a URL with
    // no slash gives index -1 and therefore the whole string.
    int index = fileLoc.lastIndexOf("/");
    final String fileName = fileLoc.substring(index + 1);
    BDLog.i(TAG, "filename = %s", fileName);

    // Connect and read limits are 10 seconds, longer than for the config fetch, and no hostname
    // verifier is set on this client.
    OkHttpClient client = new OkHttpClient();
    client.setConnectTimeout(10, TimeUnit.SECONDS);
    client.setReadTimeout(10, TimeUnit.SECONDS);
    Request request = new Request.Builder().url(fileLoc).build();
    client.newCall(request).enqueue(new Callback() {
      @Override public void onFailure(Request request, IOException e) {
        BDLog.i(TAG, "安装包下载失败");
        e.printStackTrace();
        // Sticky posts keep the last result available to subscribers that register after the
        // download ends.
        EventBus.getDefault().postSticky(new UpdateEvents.DownloadFailedEvent());
      }

      @Override public void onResponse(Response response) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[2048];
        FileOutputStream fos = null;
        try {
          is = response.body().byteStream();
          long csum = response.body().contentLength();

          File file =
              new File(SceneInputApp.getApplicationCtx().getFilesDir(),
                  fileName);
          fos = new FileOutputStream(file);
          long sum = 0;
          int len = 0;
          int progress = 0;
          while ((len = is.read(buf)) != -1) {
            fos.write(buf, 0, len);
            sum += len;
            // A progress event is posted only when the integer percent rises, so there is at most
            // one per percentage step; for example, 2048 of 8192 bytes posts 25 once.
            int curProgress = (int) (sum * 1.0f / csum * 100);
            if (curProgress > progress) {
              progress = curProgress;
              BDLog.i(TAG, "progress=" + progress);
              EventBus.getDefault().post(new UpdateEvents.DownloadProgressEvent(progress));
            }
          }
          fos.flush();
          // The stream is closed before hashing so the MD5 covers the complete file, and it is set
          // to null so the finally block does not close it again.
          fos.close();
          fos = null;
          BDLog.i(TAG, "安装包下载成功");

          // 执行命令修改文件权限
          String command = "chmod 644 " + file.getAbsolutePath();
          // Runs chmod 644 so the file becomes readable by others; the spawned process is not
          // waited on.
          Runtime runtime = Runtime.getRuntime();
          runtime.exec(command);

          // check md5
          String fileMD5 = FileUtil.getFileMD5(file);
          // A null hash, or one that differs (ignoring case) from RooUpdate.INSTANCE.getMd5(),
          // jumps to the catch block and ends in DownloadFailedEvent, with the file left in place.
          if (fileMD5 == null) {
            throw new Exception("md5 null");
          }
          BDLog.i(TAG, fileMD5);
          if (fileMD5.compareToIgnoreCase(RooUpdate.INSTANCE.getMd5()) != 0) {
            throw new Exception("md5 mismatch");
          }

          // 通知下载成功
          EventBus.getDefault().postSticky(new UpdateEvents.DownloadSuccessEvent());
        } catch (Exception e) {
          BDLog.w(TAG, "文件下载失败");
          e.printStackTrace();
          EventBus.getDefault().postSticky(new UpdateEvents.DownloadFailedEvent());
        } finally {
          try {
            if (is != null) is.close();
            if (fos != null) fos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    });
  }

  /**
   * 删除历史更新数据
   */
  private static void clearOldFiles() {
    String filePath = SceneInputApp.getApplicationCtx().getFilesDir().getAbsolutePath();
    // Matches every name ending in .apk and any name ending in autoupdate.xml, the two kinds of
    // file written by the downloads above.
    FilenameFilter filter = new FilenameFilter() {
      @Override public boolean accept(File file, String s) {
        return s.endsWith(".apk") || s.endsWith("autoupdate.xml");
      }
    };

    File dir = new File(filePath);
    File[] files = dir.listFiles(filter);
    // Each delete is attempted on its own; a failure is only logged and the loop continues.
    for(File file: files){
      if(file.delete()){
        BDLog.i(TAG, file.getAbsolutePath() + " Delete Success");
      }else BDLog.w(TAG, file.getAbsolutePath() + " Delete Failed!");
    }
  }
}
