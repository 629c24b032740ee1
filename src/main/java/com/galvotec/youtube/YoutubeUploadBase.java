/*
 * Receives a shared video through its launching intent, uploads it to YouTube on a background task
 * and reports progress in a single notification, while the activity itself finishes at once. The
 * upload task builds the credential and the YouTube client, streams the file with a resumable
 * uploader whose listener updates the notification, and passes the new video ID to a polling loop.
 * The poll re-queries the video's status every ten seconds until it reaches a final state, then
 * shows success, cancels the notification or reports an error. The client, the notification
 * builder and the notification ID are shared by all these steps, so the upload must set the client
 * before any poll runs.
 */
package com.galvotec.youtube;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.miravio.tildaLib.Utils.EmzDocumentsContract;
import com.miravio.tildaLib.Utils.Logger.Logger;
import com.miravio.tildaLib.Utils.SystemUtils;
import com.brinotia.utils.AppUtils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class YoutubeUploadBase extends Activity {
	private static final String TAG = YoutubeUploadBase.class.getSimpleName();
	/**
	 * Main-thread handler used to schedule the next poll and to show toasts from background tasks.
	 */
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Assigned in the upload task and reused by every status poll.
	 */
	private YouTube mYoutube = null;
	private YoutubeManualCredential mCredential = null;
	private NotificationManager mNotifyManager;
	/**
	 * One builder is changed by the upload, listener, poll and error paths, and each rebuilds and
	 * reposts it under the same ID, so the notification is updated in place.
	 */
	private NotificationCompat.Builder mBuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context appContext = getApplicationContext();
		final Intent intent = getIntent();
		// MIME type of the shared stream, later passed as the media type of the upload content.
		final String fileType = intent.getType();
		final Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (videoUri == null) {
			finish();
			return;
		}
		
		try {
			// Converts the content Uri to a file path; a null or empty result ends the activity
			// without posting a notification.
			final String filePath = EmzDocumentsContract.getPath(this, videoUri);
			if (TextUtils.isEmpty(filePath)) {
				finish();
				return;
			}
			
			final File file = new File(filePath);
			mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setContentTitle(file.getName())
				.setContentText(appContext.getString(R.string.youtube_upload_ntf_starting))
				.setSmallIcon(R.drawable.upload_indicator)
				.setAutoCancel(false)
				.setOngoing(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setLargeIcon(((BitmapDrawable)getDrawable(R.drawable.youtube_icon)).getBitmap());
			}
			
			CRC32 crc = new CRC32();
			crc.update(filePath.getBytes());
			// The long sum of the current time and the path checksum is narrowed to int, keeping
			// its low 32 bits, so the same file uploaded at different times gets different IDs.
			final int notificationID = (int)(System.currentTimeMillis() + crc.getValue());
			mNotifyManager.notify(notificationID, mBuilder.build());
			// The upload runs off the main thread; this method goes straight on to finish() below,
			// and the task keeps using the application context and the fields.
			SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... unused) {
					InputStream inputStream = null;
					try {
						List<String> scopes = YoutubeManualCredential.getScopesList();
						// The credential is built and refreshed before the client, because the
						// client builder takes it to authorize every request.
						mCredential = new YoutubeManualCredential(appContext, YoutubeManualCredential.getScopesString(scopes));
						mCredential.refreshGoogleToken(YoutubeLiveStream.getRefreshToken(appContext));
						
						// This object is used to make YouTube Data API requests.
						HttpTransport transport = AndroidHttp.newCompatibleTransport();
						JsonFactory jsonFactory = new GsonFactory();
						mYoutube = new YouTube.Builder(transport, jsonFactory, mCredential)
							.setApplicationName(YoutubeManualCredential.getClientSecret(getApplicationContext()))
							.build();

						// An object defining the video that will be uploaded.
						Video videoObjectDefiningMetadata = new Video();
						VideoStatus status = new VideoStatus();
						status.setPrivacyStatus("public");
						videoObjectDefiningMetadata.setStatus(status);
						VideoSnippet snippet = new VideoSnippet();
						snippet.setTitle(file.getName());
						snippet.setDescription(appContext.getString(R.string.youtube_uploaded_via, "1.2.11448"));
						videoObjectDefiningMetadata.setSnippet(snippet);
						
						// This object defines the file that will be uploaded.
						inputStream = new FileInputStream(file);
						InputStreamContent mediaContent = new InputStreamContent(fileType, inputStream);
						// Insert the video. The command sends three arguments. The first
						// specifies which information the API request is setting and which
						// information the API response should return. The second argument
						// is the video resource that contains metadata about the new video.
						// The third argument is the actual video content.
						YouTube.Videos.Insert videoInsert = mYoutube.videos().insert("snippet,statistics,status", videoObjectDefiningMetadata, mediaContent);
						// Set the upload type and add an event listener.
						MediaHttpUploader uploader = videoInsert.getMediaHttpUploader();
						// Turning off direct upload makes the uploader send the file in resumable
						// chunks, which is what produces the MEDIA_IN_PROGRESS callbacks below.
						uploader.setDirectUploadEnabled(false);
						MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
								@Override
								public void progressChanged(MediaHttpUploader uploader) throws IOException {
									// Any error here is logged and swallowed, so a notification
									// problem does not abort the upload.
									try {
										switch (uploader.getUploadState()) {
										case INITIATION_STARTED:
											Logger.i(TAG, "Initiation Started");
											break;
										case INITIATION_COMPLETE:
											Logger.i(TAG, "Initiation Completed");
											break;
										case MEDIA_IN_PROGRESS:
											Logger.i(TAG, "Upload in progress");
											// The percentage is computed in integer arithmetic
											// before conversion: 2,500,000 of 10,000,000 bytes
											// gives 250,000,000 / 10,000,000 = 25. An empty file
											// makes the division throw, and the catch below logs
											// it.
											double progress = ((100L * uploader.getNumBytesUploaded()) / file.length());
											mBuilder.setProgress(100, (int)progress, false)
												.setContentText(appContext.getString(R.string.youtube_upload_ntf_progress));
											mNotifyManager.notify(notificationID, mBuilder.build());
											break;
										case MEDIA_COMPLETE:
											Logger.i(TAG, "Upload Completed!");
											// All bytes are sent, but the video is not yet
											// processed; setProgress(0, 0, false) removes the
											// progress bar.
											mBuilder.setContentText(appContext.getString(R.string.youtube_upload_ntf_complete_processing))
												.setProgress(0,0,false);
											mNotifyManager.notify(notificationID, mBuilder.build());
											break;
										case NOT_STARTED:
											Logger.i(TAG, "Upload Not Started!");
											break;
										default:
											break;
										}
									} catch (Throwable ex) {
										Logger.e(TAG, "progressChanged EXCEPTION " + ex.toString());
									}
								}
							};
						uploader.setProgressListener(progressListener);
						// Upload the video, then poll until processing is done.
						Video returnedVideo = videoInsert.setPrettyPrint(false).execute();
						// Starts polling on a new task with the ID from the insert response.
						waitForProcessing(appContext, notificationID, returnedVideo.getId());
					}
					catch (Throwable ex) {
						Logger.e(TAG, "Upload EXCEPTION " + ex.toString());
						// A null message makes uploadError show the generic failure text.
						uploadError(appContext, notificationID, null);
					}
					finally {
						// The upload closes it once the content is sent; a failure before that does not.
						try { if (inputStream != null) inputStream.close(); } catch (Throwable ignored) {}
					}
					return null;
				}
			});
		}
		catch(Throwable ex) {
			// Reached only if setting up the notification or starting the task throws; the user
			// then gets a toast and no notification update.
			Logger.e(TAG, "Upload EXCEPTION " + ex.toString());
			AppUtils.showToast(appContext, appContext.getString(R.string.youtube_upload_failed));
		}
		// Runs on every path that reaches it, so the activity never stays open; the early returns
		// above call finish() themselves.
		finish();
	}
	
	/**
	 * Hook called once after the video reaches the processed state; empty here so subclasses can
	 * override it.
	 */
	protected void uploadFinishedIntern(Context appContext) {}
	
	/**
	 * Each call runs one status query on a new background task; a non-final status schedules
	 * another call after ten seconds, so polling goes on until a final status or an error.
	 */
	private void waitForProcessing(final Context appContext, final int notificationID, final String videoID) {
		SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
			// The delay runs on the main handler rather than blocking a worker thread; when it
			// fires, the call starts a new task.
			private void retry() {
				mUIHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						waitForProcessing(appContext, notificationID, videoID);
					}
				}, TimeUnit.SECONDS.toMillis(10));
			}
			
			@Override
			protected Void doInBackground(Void... unused) {
				try {
					VideoListResponse videoListResponse = mYoutube
							.videos()
							.list("status,snippet")
							.setFields("items(snippet/thumbnails,status)")
							.setId(videoID)
							.setPrettyPrint(false)
							.execute();
					List<Video> videoList = videoListResponse.getItems();
					// An empty list means no video matched the ID, which is treated as a failure.
					if (videoList.isEmpty()) {
						uploadError(appContext, notificationID, null);
					} else {
						Video video = videoList.get(0);
						VideoStatus status = video.getStatus();
						String uploadStatus = status.getUploadStatus();
						Logger.i(TAG, "uploadStatus=" + uploadStatus);
						if ("processed".equalsIgnoreCase(uploadStatus)) {
							Intent playVideo = new Intent(appContext, YoutubeFakePlayer.class);
							// The video ID reaches the player as the intent's type rather than as
							// an extra.
							playVideo.setType(videoID);
							// Success: the bar is removed, the notification becomes dismissable
							// and tapping it opens the player.
							mBuilder.setProgress(0, 0, false)
								.setContentText(appContext.getString(R.string.youtube_upload_ntf_complete))
								.setAutoCancel(true)
								.setSmallIcon(R.drawable.uploading_done)
								.setOngoing(false)
								.setContentIntent(PendingIntent.getActivity(appContext, 0, playVideo, 0));
							mNotifyManager.notify(notificationID, mBuilder.build());
							uploadFinishedIntern(appContext);
						}
						else if ("deleted".equalsIgnoreCase(uploadStatus)) {
							// A deleted video removes the notification without any message.
							mNotifyManager.cancel(notificationID);
						}
						else if ("failed".equalsIgnoreCase(uploadStatus)) {
							uploadError(appContext, notificationID, null);
						}
						else if ("rejected".equalsIgnoreCase(uploadStatus)) {
							// A rejected upload shows its own message; any other status, such as
							// one still being processed, falls through to retry.
							uploadError(appContext, notificationID, appContext.getString(R.string.youtube_upload_rejected));
						}
						else retry();
					}
				}
				catch (Throwable ex) {
					Logger.e(TAG, "Upload EXCEPTION " + ex.toString());
					uploadError(appContext, notificationID, null);
				}
				return null;
			}
		});
	}
	
	/**
	 * Turns the shared notification into a finished, dismissable failure and shows a matching
	 * toast; a null or empty errorMsg falls back to the generic failure text.
	 */
	private void uploadError(final Context appContext, final int notificationID, final String errorMsg) {
		mBuilder.setContentText(TextUtils.isEmpty(errorMsg) ? appContext.getString(R.string.youtube_upload_failed) : errorMsg)
			.setProgress(0,0,false)
			.setAutoCancel(true)
			.setSmallIcon(R.drawable.uploading_done)
			.setOngoing(false);
		mNotifyManager.notify(notificationID, mBuilder.build());
		// The toast is posted to the main looper because every caller runs on a background task.
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				AppUtils.showToast(appContext, TextUtils.isEmpty(errorMsg) ? appContext.getString(R.string.youtube_upload_failed) : errorMsg);
			}
		});
	}
}
