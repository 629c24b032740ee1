package com.galvotec.youtube;

import android.content.Context;

/**
 * Adds only uploadFinished to YoutubeUploadBase, and its body is empty.
 */
public class YoutubeUpload extends YoutubeUploadBase
	{
		/** Informs the YoutubeUpload class that the upload has finished.
		* 
		* @param appContext the current application context
		*/
		public static void uploadFinished(Context appContext)
			{
			}
	}
