/*
 * Runs HTTP downloads into external storage on a three-thread pool and reports each download's
 * lifecycle to an OnDownloadListener. downloadToExternalStorage builds a DownloadTask, registers
 * it in downloadTaskMap under its taskId and starts it. The task enqueues an OkHttp call whose
 * callback streams the response body into a file and stores progress in volatile fields. A
 * main-looper handler polls those fields once per second and forwards them to each listener, so
 * onDownloading arrives on the main thread while onStart, onDownloadSuccess and onDownloadFailed
 * arrive on OkHttp's callback thread. Success, failure and cancelDownload remove the task from the
 * map, and the polling stops once the map is empty.
 */
package cn.galritra.common.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.galritra.common.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DownloadManager {

	/**
	 * Single shared instance, created on the first call to get().
	 */
	private static DownloadManager downloadManager;

	public static final String TAG = "DownloadManager";

	/**
	 * Shared by every task, but doDownload only builds and enqueues the request here; the body
	 * itself is read on OkHttp's own threads.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(3);

	public static final int MSG_UPDATE_PROGRESS = 100;
	/**
	 * Delay between progress polls, in milliseconds (1000 ms).
	 */
	public static final long POST_MSG_INTERVAL = 1 * 1000;

	/**
	 * Active tasks keyed by taskId. It is concurrent because OkHttp callback threads remove
	 * entries while the main-thread handler iterates it. A repeated taskId replaces the earlier
	 * entry.
	 */
	private final Map<String, DownloadTask> downloadTaskMap = new ConcurrentHashMap<>();

	private DownloadTask waitingPermissionDownloadTask = null;

	private DownloadManager(){
	}

	/**
	 * Synchronized so that two threads calling get() at the same time cannot create two instances.
	 */
	public static synchronized DownloadManager get(){
		if (downloadManager == null){
			downloadManager = new DownloadManager();
		}
		return downloadManager;
	}

	/**
	 * outputPath is passed to the task as its fileType, which is used only when naming the file.
	 * downloadPath becomes the directory below the external storage root.
	 */
	public void downloadToExternalStorage(Activity activity, String taskId, String url, String outputPath,
										  String timestamp, String downloadPath, String httpMethod, String outputName,
										  OnDownloadListener onDownloadListener) {
		DownloadTask downloadTask = new DownloadTask(taskId, onDownloadListener, url, null, okHttpClient, handler, timestamp, outputPath, httpMethod, downloadPath, outputName, executorService);
		// The task is registered before it starts so the response callback finds it in the map
		// when deciding whether to start the poll loop.
		downloadTaskMap.put(taskId, downloadTask);
		downloadTask.download();
	}

	public static class DownloadTask{

		public static final String HTTP_METHOD_GET = "GET";
		public static final String HTTP_METHOD_POST = "POST";

		public String taskId;
		public OnDownloadListener listener;
		public String downloadUrl;
		public String saveDir;
		private final OkHttpClient okHttpClient;
		private final Handler handler;
		/**
		 * Written by the thread reading the body and read by the main-thread handler, hence
		 * volatile; progress is a whole percent from 0 to 100.
		 */
		private volatile int progress;
		private volatile long sum;
		private volatile long total;
		private final String timestamp;
		private final String fileType;
		private boolean needCheckPermissionAndContinueDownload;
		private final String httpMethod;
		private final String filePath;
		public String outputName;

		private final ExecutorService executorService;
		private Future<?> futureDownload;
		/**
		 * Assigned when the call is enqueued, so that cancelDownload on another thread can cancel
		 * the HTTP call.
		 */
		private volatile Call call;

		public DownloadTask(String taskId,
							OnDownloadListener listener,
							String downloadUrl,
							String saveDir,
							OkHttpClient okHttpClient, Handler handler, String timestamp, String fileType, String httpMethod, String filePath, String outputName, ExecutorService executorService) {
			this.taskId = taskId;
			this.listener = listener;
			this.downloadUrl = downloadUrl;
			this.saveDir = saveDir;
			this.okHttpClient = okHttpClient;
			this.handler = handler;
			this.timestamp = timestamp;
			this.fileType = fileType;
			this.httpMethod = httpMethod;
			this.filePath = filePath;
			this.outputName = outputName;
			this.executorService = executorService;
		}

		public void download() {
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			// The Future is kept so cancelDownload can also cancel a job that is still waiting for
			// a pool thread.
			futureDownload = executorService.submit(this::doDownload);
		}

		public void doDownload() {
			String downloadUrl = this.downloadUrl;
			// An empty URL returns without any listener callback, and the task remains in
			// downloadTaskMap until cancelDownload removes it.
			if (TextUtils.isEmpty(downloadUrl)) {
				Logger.e(TAG, "download, TextUtils.isEmpty(downloadUrl)");
				return;
			}
			Request.Builder reqBuilder = new Request.Builder();
			Request request = null;
			// Any non-empty method other than GET, such as POST, is sent as a POST with a fixed
			// JSON body; a null or empty method falls back to GET.
			if (!TextUtils.isEmpty(httpMethod) && !httpMethod.equals("GET")) {
				MediaType mediaType = MediaType.parse("application/json");
				String jsonStr = "{\"tableName\":\"test\"}";
				RequestBody body = RequestBody.create(mediaType, jsonStr);
				request = reqBuilder.url(downloadUrl)
						.post(body)
						.build();
			} else {
				request = createRequestFromUrl(downloadUrl);
			}
			//异步请求
			(call = okHttpClient.newCall(request)).enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					if (listener != null) {
						listener.onDownloadFailed(timestamp, e);
					}
					DownloadManager.get().removeDownloadTask(taskId);
					Logger.e(TAG, "download failed, url: " + downloadUrl, e);
				}

				@Override
				public void onResponse(Call call, Response response){
					InputStream is = null;
					String savePath = null;
					File file = null;
					byte[] buf = new byte[2048];
					int len = 0;
					FileOutputStream fos = null;
					try {
						if (filePath != null) {
							// filePath is appended as plain text, so it must start with a
							// separator; for example "/Logs/" gives the external root followed by
							// "/Logs/".
							savePath = Environment.getExternalStorageDirectory() + filePath;
						} else {
							savePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/00RLogs/"; // 保存的文件目录
						}
						File f = new File(savePath);
						if (!f.exists()) {
							f.mkdirs();
						}
						is = response.body().byteStream();
						// Non-2xx responses jump to the catch block and are reported through
						// onDownloadFailed; the body stream opened just above is still closed in
						// finally.
						if (!response.isSuccessful()) {
							throw new IOException("HTTP " + response.code());
						}
						// contentLength is -1 when the server sends no length, which keeps
						// progress at 0 for the whole download.
						long total = response.body().contentLength();
						if (listener != null) {
							listener.onStart(total, timestamp);
						}
						// Only a response that finds exactly one active task starts the poll loop.
						// From then on the handler reschedules itself, and tasks added later are
						// reported by the same loop.
						if (downloadManager.downloadTaskMap.size() == 1) {
							handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, POST_MSG_INTERVAL);
						}
						// A caller-supplied outputName is used as given. Otherwise the name comes
						// from the URL and must resolve inside savePath, so a name such as "../x"
						// is rejected.
						if (outputName != null) {
							file = new File(savePath, outputName);
						} else {
							file = new File(savePath, getNameFromUrl(downloadUrl, fileType, httpMethod));
							if (!isInsideDir(new File(savePath), file)) {
								throw new IOException("Invalid file name: " + file.getName());
							}
						}
						fos = new FileOutputStream(file);
						long sum = 0;
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
							sum += len;
							// With 512 of 2048 bytes read this gives 512 / 2048 * 100 = 25.
							progress = total > 0 ? (int) (sum * 1.0f / total * 100) : 0;
							DownloadTask.this.sum = sum;
							DownloadTask.this.total = total;
						}
						fos.flush();
						if (listener != null) {
							listener.onDownloadSuccess(sum, total, timestamp, file.getAbsolutePath());
						}
						DownloadManager.get().removeDownloadTask(taskId);
					} catch (Exception e) {
						e.printStackTrace();
						// A non-null fos means the file was created, so the partly written file is
						// deleted.
						if (fos != null) {
							file.delete();
						}
						if (listener != null) {
							listener.onDownloadFailed(timestamp, e);
						}
						DownloadManager.get().removeDownloadTask(taskId);
						Logger.e(TAG, "download failed, url: " + downloadUrl, e);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
								Logger.e(TAG, "download, is.close() failed", e);
							}
						}
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
								Logger.e(TAG, "download, fos.close() failed", e);
							}
						}
					}
				}
			});
		}

		/**
		 * Cancelling the call while the body is streaming makes the read throw, so the callback
		 * takes the failure path and onDownloadFailed is called.
		 */
		public void cancelDownload(){
			if (futureDownload != null){
				futureDownload.cancel(true);
			}
			if (call != null){
				call.cancel();
			}
		}

		public Request createRequestFromUrl(String url) {
			HttpUrl httpUrl = HttpUrl.parse(url);
			return new Request.Builder().url(httpUrl).build();
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator stops "/a/b" from
	 * matching "/a/bc/f".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String canonicalFile = file.getCanonicalPath();
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return canonicalFile.startsWith(prefix);
	}

	private static String isExistDir() {
		File file = mkAUBODir();
		String savePath = file.getAbsolutePath();
		return savePath;
	}

	/**
	 * For a non-GET call, ".../export?file=a.csv" gives "a.csv", ".../report" with fileType "xlsx"
	 * gives "report.xlsx", and ".../report" with no type gives "report". For GET,
	 * "...?name=log.zip" gives "log.zip", and the result is null when there is no name parameter.
	 */
	private static String getNameFromUrl(String url, String fileType, String httpMethod) {
		String name;
		if (!TextUtils.isEmpty(httpMethod) && !httpMethod.equals("GET")) {
			if (url.contains("=")) {
				name = url.substring(url.lastIndexOf("=") + 1);
			} else if (!TextUtils.isEmpty(fileType)) {
				name = url.substring(url.lastIndexOf("/") + 1) + "." + fileType;
			} else {
				name = url.substring(url.lastIndexOf("/") + 1);
			}
		} else {
			HttpUrl httpUrl = HttpUrl.parse(url);
			name = httpUrl.queryParameter("name");
			Logger.d(TAG, "getNameFromUrl, name:" + name);
		}
		return name;
	}

	public interface OnDownloadListener {
		/**
		 * 下载成功
		 */
		void onDownloadSuccess(long fileSize, long totalSize, String timestamp, String fileLocalPath);

		/**
         * 下载进度
         * @param progress 下载进度
         * @param sum 已下载的长度
         * @param total 文件总共的长度
         * @param timestamp 时间戳
         */
		void onDownloading(int progress, long sum, long total, String timestamp);

		void onStart(long total, String timestamp);

		/**
         * 下载失败
         */
		void onDownloadFailed(String timestamp, Throwable throwable);
	}


	/**
	 * Writes a fixed text file into the directory returned by mkAUBODir; any failure is only
	 * logged.
	 */
	public static void testPublicFile(){
		File filePublic=mkAUBODir();
		File file = new File(filePublic,"mytest.txt");
		try (FileOutputStream fileWriter = new FileOutputStream(file)) {
			fileWriter.write("hello world\n".getBytes());
			fileWriter.flush();

			fileWriter.close();
		} catch (Exception e) {
			Log.d("test",e.getLocalizedMessage());
		}
    }

	/**
	 * Returns the File even when creation failed. Before API 26, mkdir creates only the last path
	 * level.
	 */
	public static File mkAUBODir(){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/AUBO";
		File file = new File(path);
		if(file.exists()) {
			return file;
		}
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				boolean mkdirs = file.mkdir();
				if(!mkdirs){
					Logger.e(TAG, "make 'AUBO' folder failed");
				}
			} else {
				Files.createDirectories(Paths.get(path));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	// update progress
	private final Handler handler = new Handler(Looper.getMainLooper()){
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == MSG_UPDATE_PROGRESS){
				// The next poll is queued before the empty check, so the loop keeps running until
				// removeCallbacksAndMessages clears it.
				handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, POST_MSG_INTERVAL);
				if (downloadTaskMap.isEmpty()) {
					return;
				}
				for (Map.Entry<String, DownloadTask> entry : downloadTaskMap.entrySet()){
					DownloadTask downloadTask = entry.getValue();
					if (downloadTask.listener != null){
						downloadTask.listener.onDownloading(downloadTask.progress, downloadTask.sum, downloadTask.total, downloadTask.timestamp);
					}
				}
			}
		}
	};

	private final OkHttpClient okHttpClient = new OkHttpClient();

	/**
	 * Clearing every pending message is what ends the poll loop once the last task finishes.
	 */
	private void removeDownloadTask(String taskId){
		downloadTaskMap.remove(taskId);
		if (downloadTaskMap.isEmpty()){
			handler.removeCallbacksAndMessages(null);
		}
	}


	/**
	 * An unknown taskId is logged and ignored. The task is removed here at once, so a later
	 * removal of the same id from the response callback does nothing.
	 */
	public void cancelDownload(String taskId) {
		DownloadTask downloadTask = downloadTaskMap.get(taskId);
		if (downloadTask == null){
			Logger.e(TAG, "cancelDownload failed, downloadTask == null, taskId: " + taskId);
			return;
		}
		downloadTask.cancelDownload();
		downloadTaskMap.remove(taskId);
		if (downloadTaskMap.isEmpty()){
			handler.removeCallbacksAndMessages(null);
		}
	}

}
